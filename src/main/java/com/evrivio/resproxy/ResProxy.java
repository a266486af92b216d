/*
 * Bridges web-page plugin calls to a native resource proxy library loaded when the class
 * initialises. execute reads the action name and JSON arguments, forwards them to Start or to the
 * native methods, and relays their callback results back to the page. Start picks a cache
 * directory, remembers it in a file for the next launch, derives a content realm string, creates
 * the worker pool and calls NativeStart. The threadPool field is the shared state here:
 * DownloadURL and RunOnWorkerThread both submit to it, so they need a successful Start first.
 * Downloads stream into a temporary file, pass each chunk to DownloadProgress and end with one
 * DownloadComplete call.
 */
package com.evrivio.resproxy;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;

import com.tencent.bugly.crashreport.BuglyLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResProxy extends CordovaPlugin
{
    static final String TAG="ResProxy";

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    private void disableSSLCertificateCheck() {
        try {
            // Create a trust manager that does not validate certificate chains
            final TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }

                @Override
                public void checkClientTrusted(X509Certificate[] certs, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] certs, String authType) {
                }
            }};

            final SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, trustAllCerts, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

            // Create all-trusting host name verifier
            HostnameVerifier allHostsValid = new HostnameVerifier() {
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            };

            // Install the all-trusting host verifier
            HttpsURLConnection.setDefaultHostnameVerifier(allHostsValid);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        catch ( KeyManagementException e ) {
            e.printStackTrace();
        }
    }
	
    /**
     * Returns false only for an unrecognised action. Every known action returns true as soon as it
     * is dispatched, even though detectUpdate, preload and preloadRes answer later through their
     * callbacks. A missing string argument makes getString throw JSONException.
     */
    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
            if(action.equals("start")) {
                // The primary root from args[0] always comes first, and any entries of the
                // optional array at args[1] follow in order. For example, ["a", ["b","c"]] gives
                // {"a","b","c"}, while ["a", null] gives {"a"}.
                ArrayList<String> cdnList=new ArrayList<String>(3);
                String cdnRoot=args.getString(0);
                cdnList.add(cdnRoot);
                if(!args.isNull(1)){
                    JSONArray cdnJsonList=args.getJSONArray(1);
                    int nAuxCdns=cdnJsonList.length();
                    for(int i=0;i<nAuxCdns;++i){
                        cdnList.add(cdnJsonList.getString(i));
                    }
                }
                String [] cdnArray=new String[cdnList.size()];
                cdnList.toArray(cdnArray);
                if(Start(cdnArray,cordova.getThreadPool())){
                    callbackContext.success(); // Thread-safe.
                }else{
                    callbackContext.error("error start server");
                }
            }else if(action.equals("detectUpdate")){
                final String indexName=args.getString(0);
                DetectUpdate(indexName, new DetectUpdateCallback() {
                @Override
                public void Run(int downloadBytesNeed, String actualIndexUrl) {
                    // The web view cache is cleared only when some bytes must be downloaded. The
                    // clear is posted to the UI thread because the callback may run elsewhere and
                    // WebView methods belong to the UI thread.
                    if(downloadBytesNeed>0){
                        cordova.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                webView.clearCache();
                            }
                        });
                    }
                    // Both values go back together as one multipart result, in a fixed order:
                    // first the byte count, then the URL. For example, (1024, "u") reaches the
                    // page as 1024 followed by "u".
                    PluginResult rs1 = new PluginResult(PluginResult.Status.OK, downloadBytesNeed);
                    PluginResult rs2 = new PluginResult(PluginResult.Status.OK, actualIndexUrl);
                    PluginResult rs = new PluginResult(PluginResult.Status.OK, Arrays.asList(rs1,rs2));
                    callbackContext.sendPluginResult(rs);
                }
            });

            }else if(action.equals("preload")){
                final String indexName=args.getString(0);
                Preload(indexName,new PreloadCallback() {
                    @Override
                    public void onProgress(int loaded, int total, int phase) {
                        // A JSON-building failure is only printed, so a partly filled object can
                        // still be sent.
                        JSONObject retVal = new JSONObject();
                        try {
                            retVal.put("loaded",loaded);
                            retVal.put("total",total);
                            retVal.put("phase",phase);
                        }catch (JSONException je){
                            je.printStackTrace();
                        }
                        PluginResult rs = new PluginResult(PluginResult.Status.OK, retVal);
                        // Keeping the callback lets the page receive repeated progress messages on
                        // the same callback.
                        rs.setKeepCallback(true);
                        callbackContext.sendPluginResult(rs);
                    }

                    @Override
                    public void onComplete(String errorInfo) {

                        // Completion is sent through the error channel with errorInfo and without
                        // keepCallback, so it is the last message the page gets for this call.
                        callbackContext.error(errorInfo);
                    }
                });
            }else if(action.equals("preloadRes")){
                final String indexName=args.getString(0);
                final String resName=args.getString(1);
                PreloadRes(indexName,resName,new PreloadCallback() {
                    @Override
                    public void onProgress(int loaded, int total, int phase) {

                    }

                    @Override
                    public void onComplete(String errorInfo) {
                        // Progress is dropped for single resources, and only completion is
                        // reported, through success carrying errorInfo.
                        callbackContext.success(errorInfo);
                    }
                });
            }else if(action.equals("deleteCachedRes")){
                final String indexName=args.getString(0);
                final String resName=args.getString(1);
                DeleteCachedRes(indexName,resName);
                // Success is sent as soon as the native call returns, with no result from the
                // deletion itself.
                callbackContext.success();
            }else
                return false;
            return true;
    }
    boolean isExternalStorageEmulated(File f){
        // Before Lollipop the per-file emulation query is unavailable, so emulation is guessed
        // from the path text.
        if(android.os.Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP)
            return f.getAbsolutePath().contains("emulated");
        return Environment.isExternalStorageEmulated(f);
    }
    /**
     * Repeated calls return true once threadPool is set, so the setup runs only until one start
     * succeeds. The pool is assigned before NativeStart, so work can already be queued while
     * native startup runs. When NativeStart fails, the pool is set back to null so that a later
     * call starts over.
     */
    boolean Start(String [] cdnRoots,ExecutorService threadpool){
        if(threadPool!=null){
            //already started
            return true;
        }
        //always use a dedicated worker pool
        threadPool=Executors.newFixedThreadPool(5);
        //find cache path,load previois cache path from file first
        Context appContext=cordova.getActivity();
        File cacheDirfd=null;
        // The file sits in internal app storage and holds a single line: the cache path chosen on
        // the previous start.
        File previosCacheFile=new File(appContext.getFilesDir(),"lastCachePath.txt");
        try {
            if(previosCacheFile.exists()&&previosCacheFile.isFile()) {
                BufferedReader r=new BufferedReader(new FileReader(previosCacheFile));
                // An empty file gives a null line, and new File(null) then throws. The catch-all
                // handler swallows that and falls through to discovery, as it does for a stale or
                // unusable saved path.
                String previoisCachePath=r.readLine();
                r.close();
                File c=new File(previoisCachePath);
                if(c.exists()&&c.isDirectory()&&isStorageUseable(c)){
                    //use the previois cache if it is a writable directory and have enought space
                    cacheDirfd=c;
                }
            }
        }catch (Exception ex){

        }
        //find a cache dir
        if(cacheDirfd==null&&Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
            File []caches=appContext.getExternalCacheDirs();
            // The array, and entries for unavailable volumes, can be null, so both are checked.
            if(null!=caches){
                for(File f:caches){
                    if(f!=null&&!isExternalStorageEmulated(f)&&isStorageUseable(f)){
                        cacheDirfd=f;
                        break;
                    }
                }
            }
        }
        if(cacheDirfd==null){
            // try with global external cache
            File extCache=appContext.getExternalCacheDir();
            if(null!=extCache&&!Environment.isExternalStorageEmulated()&&isStorageUseable(extCache)){
                //use it only if it is a non-emulated usable storage
                cacheDirfd=extCache;
            }
        }
        if(cacheDirfd==null){
            //all method fails,use the internal storage
            cacheDirfd=appContext.getCacheDir();
        }else if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            // on lolipop devices,external storage may be emulated,try find internal storage by judge for
            // path start with system cache dir and emulated
            String internalCachePath=appContext.getCacheDir().getAbsolutePath();
            // Directories under the internal cache path are kept as they are. Any other chosen
            // directory on emulated storage, including a reused saved path, is replaced by
            // internal cache.
            if(!cacheDirfd.getAbsolutePath().startsWith(internalCachePath)){
                try{
                    //using try to ensure it runs nice on lolipop devices
                    boolean emulated=Environment.isExternalStorageEmulated(cacheDirfd);
                    if(emulated){
                        //fallback to default cache path for no emulated storage found
                        cacheDirfd=appContext.getCacheDir();
                    }
                }catch (Exception ex){
                    //ignore errors
                }
            }
        }
        String cacheDir=cacheDirfd.getAbsolutePath();
        try{
            //write the choosed cache path to file for next time start-up
            BufferedWriter w=new BufferedWriter(new FileWriter(previosCacheFile));
            w.write(cacheDir);
            w.newLine();
            w.close();
        }catch(Exception ex){
            BuglyLog.e(TAG,"cannot write to previois cache file:"+ex.getMessage());
        }
        // The realm starts as the version code text and is overridden by the "LobbyContentRealm"
        // meta-data string when present. For example, versionCode 42 with no meta-data entry gives
        // "42". If the package lookup throws first, it stays "".
        String contentRealm="";
        try{
            String packagename=appContext.getPackageName();
            PackageInfo pInfo=appContext.getPackageManager().getPackageInfo(packagename,0);
            Bundle metaData=appContext.getPackageManager().getApplicationInfo(packagename,PackageManager.GET_META_DATA).metaData;
            contentRealm=Integer.toString(pInfo.versionCode);
            if(metaData!=null){
                contentRealm=metaData.getString("LobbyContentRealm",contentRealm);
            }
        }catch(Exception ex){
            //fallback to empty realm
        }
        // Native startup receives the asset URL root, realm, CDN roots, cache path and the
        // AssetManager.
        boolean started=this.NativeStart("file:///android_asset/",contentRealm,cdnRoots,cacheDir,cordova.getActivity().getAssets());
        if(!started){
            //not started,let a later start try again
            threadPool=null;
        }
        return started;
    }
    /**
     * Returns true only for a readable, writable directory that passes a real write-then-read
     * round trip. Less than 200 MiB (209,715,200 bytes) of free space only logs a warning and does
     * not reject the directory.
     */
    private boolean isStorageUseable(File f) {
        if(!f.isDirectory()){
            BuglyLog.e(TAG,"path is not a directory:"+f.getAbsolutePath());
            return false;
        }
        if(!(f.canWrite()&&f.canRead())){
            BuglyLog.i(TAG,"no permissions for access device:"+f.getAbsolutePath());
            return false;
        }
        if((f.getUsableSpace()<200*1024*1024)){
            //low disk space,but also can be used
            BuglyLog.w(TAG,"insufficient space for device:"+f.getAbsolutePath());
        }
        //also do a write & read test to ensure it is really can write & read(may write to cache but read fail,some devices will do this)
        File testFile=null;
        // The flag starts true, so any IOException or mismatched content makes the method return
        // false.
        boolean writeThenMissToRead=true;
        try {
            testFile=File.createTempFile("ResProxyRWTest",".tmp",f);
            FileWriter w=new FileWriter(testFile);
            w.write("res proxy write test file\n");
            w.close();
            BufferedReader r=new BufferedReader(new FileReader(testFile));
            String fileContent=r.readLine();
            r.close();
            // readLine strips the trailing newline, so the comparison uses the text without "\n".
            if("res proxy write test file".equals(fileContent)){
                writeThenMissToRead=false;
            }
        }catch (IOException err){
        }finally {
            // The temp file is removed whether or not the test passed.
            if(testFile!=null&&testFile.exists()){
                try{
                    testFile.delete();
                }catch (Exception ex){
                    BuglyLog.e(TAG,"failed to delete temp file");
                }
            }
        }
        return !writeThenMissToRead;
    }
    native boolean NativeStart(String assetRoot,String contentRealm,String [] cdnRoots,String cacheDir,AssetManager assets);
    void DetectUpdate(String lastIndex,DetectUpdateCallback cb){
        // The callback is passed straight to native code, which decides when and on which thread
        // it runs.
        NativeDetectUpdate(lastIndex,cb);
    }
    native void NativeDetectUpdate(String indexName,DetectUpdateCallback cb);

    native void Preload(String indexName,PreloadCallback cb);
    native void PreloadRes(String filePath,String md5,PreloadCallback cb);
    native void DeleteCachedRes(String filePath,String md5);

    /**
     * Returns immediately. The download runs on the worker pool, and the result is reported
     * exactly once per call through DownloadComplete, with HTTP_OK or -1. ctxID is only echoed
     * back so the caller can match results.
     */
    void DownloadURL(String url,final String filePath,final int ctxID){
        threadPool.execute(new Runnable(){
            @Override
            public void run() {
                InputStream stm=null;
                FileOutputStream outStream=null;
                try{
                    URL u=new URL(url);
                    URLConnection conn=u.openConnection();
                    stm=conn.getInputStream();
                    //use a temp file to ensure we can write to that directory
                    String downloadTempFilePath=filePath+".downloading";
                    File outFile=new File(filePath);
                    // A bare file name has no parent, so new File(null) throws. The outer catch
                    // turns that into a -1 result.
                    File outDir=new File(outFile.getParent());
                    if(!outDir.exists()){
                        outDir.mkdirs();
                    }
                    outStream=new FileOutputStream(downloadTempFilePath);
                    int current=0;
                    // The length is -1 when the server sends none, and that value is passed to
                    // DownloadProgress unchanged.
                    int total=conn.getContentLength();
                    int n=0;
                    byte [] buffer=new byte[4096];
                    // The loop ends when read returns -1. The same buffer is refilled by the next
                    // read, so during each progress call only its first n bytes hold the current
                    // chunk.
                    n=stm.read(buffer);
                    while(n>=0){
                        outStream.write(buffer,0,n);
                        current+=n;
                        DownloadProgress(ctxID,current,total,buffer,n);
                        n=stm.read(buffer);
                    }
                    // The stream is closed before the rename so the bytes are flushed. Closing it
                    // again in finally has no further effect.
                    outStream.close();
                    File tempFile=new File(downloadTempFilePath);
                    // A failed rename still counts as success when the target file already exists,
                    // which covers concurrent downloads of the same file. Otherwise the thrown
                    // IOException leads to a -1 result.
                    if(tempFile.renameTo(outFile)){
                        DownloadComplete(ctxID,HttpURLConnection.HTTP_OK);
                    }else{
                        //rename failed,check file existance for  multi write theads rename same file
                        BuglyLog.e(TAG,"rename file returned error:["+tempFile.getAbsolutePath()+"]=>["+outFile.getAbsolutePath()+"]");
                        if(outFile.exists()&&outFile.isFile()) {
                            BuglyLog.w(TAG,"file already exists before download complete,using exist one:"+outFile.getAbsolutePath());
                            DownloadComplete(ctxID, HttpURLConnection.HTTP_OK);
                        }else{
                            BuglyLog.e(TAG,"file rename failed and out file not exists,return error for retry");
                            throw new IOException("file rename failed and out file not exists,throw error for retry");
                        }
                    }
                }catch(Exception ex){
                    // Connection errors, HTTP error responses, which make getInputStream throw,
                    // and write or rename failures all end here with code -1.
                    BuglyLog.w(TAG,"download error. url:"+url+" errorInfo:"+ex.getMessage());
                    DownloadComplete(ctxID,-1);
                }finally{
                    try{
                        if(outStream!=null) outStream.close();
                        if(stm!=null) stm.close();
                    }catch(IOException ex){
                    }
                }
            }
        });
    }
    native void DownloadProgress(int ctxID,int current,int total,byte [] buffer,int size);
    native void DownloadComplete(int ctxID,int code);

    /**
     * The field is null until Start succeeds, then holds five fixed threads. It also marks the
     * plugin as started.
     */
    ExecutorService threadPool;
    void RunOnWorkerThread(final long ptr){
        // The long value is not interpreted in Java. It is only handed back to native code on a
        // pool thread.
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                RunOnWorkerThreadCB(ptr);
            }
        });
    }
    native void RunOnWorkerThreadCB(long ptr);
    static {
        // The library is loaded during class initialisation, before any native method of this
        // class can run.
        System.loadLibrary("resproxy");
    }
}

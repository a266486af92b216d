/*
 * Implements a Cordova plugin that builds a device profile at start-up, gives the device a
 * persistent 16-byte identifier, and forwards lifecycle and JavaScript-triggered events to a
 * shared AnalyticsDataStorage queue. pluginInitialize reads channel, site and realm names from
 * manifest metadata, gathers phone, network and build identifiers through getDeviceInfo, restores
 * or derives the device ID through getUniqueID, initialises the storage with that ID, then queues
 * the profile on a background thread after adding an advertising ID. execute sends named actions
 * to handlers that turn their JSON arguments into string maps and queue them as records.
 * RecordActive is called from start-up, most actions, pause and resume, and uses a preference so
 * at most one Active record is queued per day-of-year value.
 */
package com.evrivio.sdanalytics;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CordovaAnalytics extends CordovaPlugin {

    private static final String TAG = "CordovaAnalytics" ;
    private static final String PRIVATE_ID_PREF_KEY = "xd.lobby.uuid";
    /**
     * Holds the Calendar DAY_OF_YEAR value (1 to 366) of the last queued Active record, not a full
     * date or timestamp.
     */
    private static final String LAST_ACTIVE_RECORD_PREF_KEY = "xd.lobby.lastreport";
    private static final String ID_FILE_NAME = ".sdadtracid";
    private static final String PRIVATE_ID_FILE_NAME = "lobbyuuid";
    /**
     * Accepts only six colon-separated pairs of uppercase hex digits, which is why getMac
     * uppercases its result before matching.
     */
    private static final Pattern macPattern = Pattern.compile("^([0-9A-F]{2}:){5}([0-9A-F]{2})$");

    private String m_channelName;
    private String m_siteName;
    private String m_contentRealm ;
    private String m_android_package_name;
    private String m_device_uuid;

    /**
     * Static, so every plugin instance in the process shares one storage; it is created by the
     * first pluginInitialize and reused by later ones.
     */
    private static AnalyticsDataStorage s_dataStorage;

    @Override
    public void pluginInitialize() {
        super.pluginInitialize();
        Context appContext = cordova.getActivity().getApplicationContext() ;

        if(s_dataStorage == null){
            s_dataStorage = new AnalyticsDataStorage();
        }
        // These defaults remain if the metadata lookup throws, for example when the manifest has
        // no meta-data bundle; m_contentRealm then stays null.
        m_channelName = "" ;
        m_siteName = "" ;
        m_android_package_name = appContext.getPackageName();
        try {
            ApplicationInfo aInfo = appContext.getPackageManager().
                    getApplicationInfo(m_android_package_name, PackageManager.GET_META_DATA);
            m_channelName = aInfo.metaData.getString("LobbyChannelName", "");
            m_siteName = aInfo.metaData.getString("LobbySiteName", "");
            m_contentRealm = aInfo.metaData.getString("LobbyContentRealm","");
        }catch (Exception ex) {}

        // The device map has to be built before storage init, because init takes the uuid entry
        // that getUniqueID puts into it.
        Map<String,String> deviceInfo = getDeviceInfo(cordova);
        deviceInfo.put("os","android");
        deviceInfo.put("bundleID",m_android_package_name);
        m_device_uuid = deviceInfo.get("uuid");

        s_dataStorage.init(cordova.getActivity(), m_device_uuid, "", m_channelName, m_siteName);

        // Queued after init so the storage already knows the device ID; ReportDeviceInfo returns
        // at once, and RecordActive runs on the calling thread.
        ReportDeviceInfo(appContext,deviceInfo);
        RecordActive();
    }

    /**
     * Runs on a new thread because the advertising ID lookup can block; the same map instance that
     * was passed in gets the aaid keys added before it is queued.
     */
    private void ReportDeviceInfo(final Context context, final Map<String, String> deviceInfo) {
        new Thread(new Runnable() {
            public void run() {
                getAAID(deviceInfo);
                s_dataStorage.QueueRecord(context, "DeviceInfo",deviceInfo);
            }
        }).start();
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Unknown actions return false, which Cordova reports as an invalid action, but they still
        // pass through RecordActive first.
        boolean ret = true;
        if (action.equals("getInfo")) {
            getInfo(args, callbackContext);
        }else {

            // getInfo is the only action that does not count as user activity.
            RecordActive();

            if (action.equals("onSubAppStart")) {
                onSubAppStart(args, callbackContext);
            } else if (action.equals("onLogin")) {
                onLogin(args, callbackContext);
            } else if (action.equals("onPay")) {
                onPay(args, callbackContext);
            } else if (action.equals("onConsume")) {
                onConsume(args, callbackContext);
            } else if (action.equals("onEvent")) {
                onEvent(args, callbackContext);
            } else if( action.equals("onPublicEvent")) {
                onPublicEvent(args, callbackContext);
            }
            else {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Replies with the identity fields plus each requested manifest meta-data key that exists, as
     * its toString; args[0] must be an array of key names. If the lookup or argument parsing
     * throws, the reply still goes out with the base fields and any keys added before the failure.
     * A null m_contentRealm makes org.json drop that key.
     */
    private void getInfo(JSONArray args,CallbackContext callbackContext) throws JSONException {

        JSONObject jo = new JSONObject();
        jo.put("udid",m_device_uuid);
        jo.put("channelName",m_channelName);
        jo.put("siteName",m_siteName);
        jo.put("contentRealm",m_contentRealm);
        jo.put("os","android");

        try {
            ApplicationInfo aInfo = cordova.getActivity().getApplicationContext().getPackageManager().
                    getApplicationInfo(m_android_package_name, PackageManager.GET_META_DATA);

            Bundle metaData = aInfo.metaData;

            JSONArray propList = args.getJSONArray(0);
            for(int i=0 ;i < propList.length() ; i ++)
            {
                String propKey = propList.getString(i);
                if( metaData.containsKey(propKey)){
                    Object val = metaData.get(propKey);
                    jo.put(propKey, val.toString());
                }
            }
        }catch (Exception ex) {}
        callbackContext.success(jo);
    }

    /**
     * Sets the sub-app ID on the shared storage before queueing AppStart, and tags crash reports
     * with it under the AppID key.
     */
    private void onSubAppStart(JSONArray args, CallbackContext callbackContext) throws JSONException {
        String subAppID = args.getString(0);
        s_dataStorage.setSubAppID(subAppID);
        s_dataStorage.QueueRecord(cordova.getActivity().getApplicationContext(),"AppStart");
        CrashReport.putUserData(cordova.getActivity().getApplicationContext(),"AppID",subAppID);
        callbackContext.success();

    }

    /**
     * args[0] must be an object with an accountId entry; a missing key throws JSONException out of
     * execute, and no record is queued.
     */
    private void onLogin(JSONArray args, CallbackContext callbackContext) throws JSONException {
        JSONObject jo = args.getJSONObject(0);
        String accountId = jo.getString("accountId");
        s_dataStorage.setAccountID(accountId);
        s_dataStorage.QueueRecord(cordova.getActivity().getApplicationContext(),"Logon");
        callbackContext.success();
    }

    private void onConsume(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // The price is kept as Double.toString, so an input of 6 is stored as "6.0".
        Double price = args.getDouble(0);
        String itemName = args.getString(1);

        Map<String, String> data = new HashMap<String, String>();
        data.put("ItemName",itemName);
        data.put("Price",price.toString());

        s_dataStorage.QueueRecord(cordova.getActivity().getApplicationContext(),"Consume",data);
        callbackContext.success();
    }

    private void onPay(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // The argument order is orderID, amount, chargeType, itemName; the amount is stored under
        // the Currency key and formatted as in onConsume.
        String orderID = args.getString(0);
        Double amount = args.getDouble(1);
        String chargeType = args.getString(2);
        String itemName = args.getString(3);

        Map<String, String> data = new HashMap<String, String>();
        data.put("PayMethod",chargeType);
        data.put("OrderID",orderID);
        data.put("Currency",amount.toString());
        data.put("ItemName",itemName);

        s_dataStorage.QueueRecord(cordova.getActivity().getApplicationContext(),"Pay",data);
        callbackContext.success();
    }

    /**
     * Copies every top-level key of args[0] into a string map and queues the map as an Event
     * record.
     */
    private void onEvent(JSONArray args, CallbackContext callbackContext) throws JSONException {
        JSONObject eventData = args.getJSONObject(0);

        Map<String, String> mapData = new HashMap<String, String>();

        Iterator<String> iter = eventData.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            String val = eventData.getString(key);
            mapData.put(key,val);
        }

        s_dataStorage.QueueRecord(cordova.getActivity().getApplicationContext(),"Event",mapData);
        callbackContext.success();
    }

    /**
     * Works like onEvent, but the record's event ID comes from args[0] and the data object from
     * args[1].
     */
    private void onPublicEvent(JSONArray args, CallbackContext callbackContext) throws JSONException{
        String eventID = args.getString(0);
        JSONObject eventData = args.getJSONObject(1);

        Map<String, String> mapData = new HashMap<String, String>();

        Iterator<String> iter = eventData.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            String val = eventData.getString(key);
            mapData.put(key,val);
        }

        s_dataStorage.QueueRecord(cordova.getActivity().getApplicationContext(),eventID,mapData);

        callbackContext.success();
    }

    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);
        RecordActive();
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        RecordActive();
    }

    /**
     * Only day-of-year numbers are compared: a stored 41 and a current 42 queue Active and store
     * 42. A missing key reads as -1, so the first call always queues. commit writes synchronously,
     * so a call made right after sees the new day.
     */
    private void RecordActive(){
        Context context = cordova.getActivity().getApplicationContext();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        int lastDay = pref.getInt(LAST_ACTIVE_RECORD_PREF_KEY,-1);
        int nowDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);

        if(lastDay != nowDay){
            s_dataStorage.QueueRecord(context,"Active");
            pref.edit().putInt(LAST_ACTIVE_RECORD_PREF_KEY,nowDay).commit();
        }
    }

    // The ID is kept in internal storage, preferences and external storage; any missing copy is restored.
    private String getUniqueID(CordovaInterface cordova, Map<String, String> sysInfo) {
        Context context = cordova.getActivity().getApplicationContext();

        byte[] extIDdata = null;
        byte[] retData;

        File mainFile = GetUUIDStorageFile();
        File internalDir = context.getFilesDir();
        String internalFilePath = internalDir.getAbsolutePath() + File.separator + PRIVATE_ID_FILE_NAME;
        File internalFile = new File(internalFilePath);

        // All three stores are read before any write, so the writes below can tell which copies
        // were missing.
        byte[] intdata = tryReadIDFromFile(internalFile);
        extIDdata = tryReadIDFromFile(mainFile);
        byte[] prefIDData = tryReadIDFromPref(context, PRIVATE_ID_PREF_KEY);

        // Priority is the internal file, then the preference, then the external file; the first
        // valid 16-byte copy wins even when the others hold a different ID.
        if (intdata != null) {
            retData = intdata;
        } else if (prefIDData != null) {
            retData = prefIDData;
        } else if (extIDdata != null) {
            retData = extIDdata;
        } else {
            retData = null;
        }

        if (retData == null) {
            retData = GenerateDeviceID(context, sysInfo);
        }

        // Only missing copies are written; a copy that is present but differs is left unchanged.
        if (intdata == null) {
            tryWriteIDToFile(retData, internalFile);
        }

        if (prefIDData == null) {
            tryWriteIDToPref(context, retData, PRIVATE_ID_PREF_KEY);
        }

        if (extIDdata == null) {
            tryWriteIDToFile(retData, mainFile);
        }

        // 16 bytes become 32 lowercase hex characters.
        return byte2Hex(retData);
    }

    /**
     * Needs exactly 16 bytes from a single read. A shorter file, an I/O error, or a null file all
     * give null; a null file is what GetUUIDStorageFile returns when storage is unmounted. Bytes
     * past the sixteenth are ignored.
     */
    private byte[] tryReadIDFromFile(File f){
        byte[] retVal = null;
        if (f != null && f.exists() && f.canRead()) {
            try {
                FileInputStream fs = new FileInputStream(f);
                byte[] idstorage = new byte[16];
                int nBytesRead = fs.read(idstorage, 0, 16);
                fs.close();
                if (16 == nBytesRead) {
                    retVal = idstorage;
                }
            } catch (IOException ex) {
            }
        }
        return retVal;
    }

    /**
     * Writes only when createNewFile actually creates the file, so an existing file is never
     * overwritten, even if its content is too short to read back; an IOException is printed and
     * otherwise ignored.
     */
    private void tryWriteIDToFile(byte[] id, File f){
        try {
            if (f != null) {
                String parentDir = f.getParent();
                File dir = new File(parentDir);

                if (!dir.exists()) {
                    dir.mkdirs();
                }

                if (dir.exists()) {
                    if (f.createNewFile()) {
                        FileOutputStream fs = new FileOutputStream(f);
                        fs.write(id);
                        fs.close();
                    }
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The ID is stored as Base64; anything that does not decode to exactly 16 bytes, or throws
     * while decoding, counts as absent.
     */
    private byte[] tryReadIDFromPref(Context context, String key){
        byte[] retData = null;
        try {
            String idString = PreferenceManager.getDefaultSharedPreferences(context).
                    getString(key, null);
            if (idString != null) {
                retData = Base64.decode(idString, Base64.DEFAULT);
                if (retData.length != 16) {
                    retData = null;
                }
            }
        } catch (Exception ex) {}
        return retData;
    }

    private void tryWriteIDToPref(Context context,byte [] id ,String key){
        try {
            SharedPreferences pref = PreferenceManager
                    .getDefaultSharedPreferences(context);
            if (pref != null) {
                SharedPreferences.Editor ed = pref.edit();
                ed.putString(key,
                        Base64.encodeToString(id, Base64.DEFAULT));
                // commit is synchronous, so the ID is persisted before getUniqueID returns.
                ed.commit();
            }
        }catch (Exception ex){}
    }

    /**
     * Adding 0x100 forces three hex digits, and substring(1) keeps the last two with a leading
     * zero: byte 5 gives 0x105, "105", "05", and byte -1 gives 0xff + 0x100, "1ff", "ff".
     */
    private String byte2Hex(byte[] b) {
        String result = "";
        for (int i = 0; i < b.length; i++) {
            result += Integer.toString((b[i] & 0xff) + 0x100, 16)
                    .substring(1);
        }
        return result;
    }

    /**
     * Returns null when external storage is not mounted; otherwise it returns a path in a fixed
     * subdirectory of the external storage root, whether or not the file exists yet.
     */
    private File GetUUIDStorageFile() {
        File file = null;
        String sdcardState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(sdcardState)) {
            File sdCardRootDir = Environment.getExternalStorageDirectory();
            String idFilepath = sdCardRootDir.getAbsolutePath()
                    + File.separator + "tencent" + File.separator
                    + ID_FILE_NAME;
            file = new File(idFilepath);
        }
        return file;
    }

    /**
     * Returns the 16-byte MD5 digest of the UTF-8 bytes, which matches the ID length the readers
     * require; it returns null if the algorithm or encoding is unavailable.
     */
    private byte[] hashString(String str, int leadByte) {
        byte[] retVal = null;
        try {
            MessageDigest digest;
            digest = MessageDigest.getInstance("MD5");
            retVal = digest.digest(str.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
        } catch (UnsupportedEncodingException e) {
        }
        return retVal;
    }

    /**
     * A MAC address hashes to the same ID every time, so a device with a stable MAC gets its old
     * ID back after all three stores are lost; without a MAC, or if hashing fails, the ID is 16
     * SecureRandom bytes.
     */
    private byte[] GenerateDeviceID(Context context, Map<String,String> currentInfo) {
        byte[] retVal = null;
        if (currentInfo.containsKey("mac")) {
            retVal = hashString(currentInfo.get("mac" ), 3);
        }
        if (retVal == null) {
            retVal = GenerateRandomID(context);
        }
        return retVal;
    }

    private byte[] GenerateRandomID(Context context) {
        SecureRandom random = new SecureRandom();
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return bytes;
    }

    /**
     * Order matters: the IMEI and MAC entries must be in the map before getUniqueID runs, since it
     * may hash the mac entry; the model, OS and environment keys are added afterwards.
     */
    private Map<String ,String> getDeviceInfo(CordovaInterface cordova) {
        Map<String ,String> retVal = new HashMap<String ,String>();

        GetIMEI(retVal);

        String macAddress = getMac(cordova.getActivity().getApplicationContext());
        if (macAddress != null) {
            retVal.put("mac" ,macAddress );
        }

        String uniqueID = getUniqueID(cordova,retVal);
        retVal.put("uuid" ,uniqueID );

        getDeviceModelInfo(retVal);
        getDeviceOSInfo(retVal);
        getSoftwareEnv(retVal);

        return retVal;
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void getDeviceModelInfo(Map<String, String> retVal) {
        if (!Build.MANUFACTURER.isEmpty()) {
            retVal.put("manufacturer" ,Build.MANUFACTURER );
        }
        if (!Build.MODEL.isEmpty()) {
            retVal.put("model" ,Build.MODEL );
        }
        String hwserial = null;
        if (Build.VERSION.SDK_INT >= 26) {
            if (hasPermission("android.permission.READ_PHONE_STATE")) {
                try {
                    hwserial = Build.getSerial();
                } catch (SecurityException e) {
                }
            }
        } else {
            hwserial = Build.SERIAL;
        }
        if (hwserial != null) {
            if (!hwserial.equals("unknown")) {
                retVal.put("hw_serial" ,hwserial );
            }
        }
    }

    private void getDeviceOSInfo(Map<String, String> retVal) {
        retVal.put("os_release" ,Build.VERSION.RELEASE );
        retVal.put("os_api" ,Integer.toString(Build.VERSION.SDK_INT) );
    }

    private void getSoftwareEnv(Map<String, String> retVal) {
    }

    @TargetApi(26)
    private void GetIMEI(Map<String, String> retVal) {
        TelephonyManager tm = (TelephonyManager) cordova.getActivity().getSystemService(Context.TELEPHONY_SERVICE);

        String imei = null;
        String imsi = null;
        String simSN = null;
        String android_id =  null;

        if (Build.VERSION.SDK_INT >= 26) {
            try {
                imei = tm.getImei();
                if(imei == null) {
                    imei = tm.getMeid();
                    if("000000000000000".equals(imei))
                        imei = null;
                }
            } catch (SecurityException e) {
            }
        } else {
            try {
                imei = tm.getDeviceId();
            } catch (SecurityException e) {
            }
        }

        try {
            imsi = tm.getSubscriberId();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        try {
            simSN = tm.getSimSerialNumber();
        } catch (SecurityException e) {
        }
        try {
            android_id = Settings.Secure.getString(cordova.getActivity().getContentResolver(), "android_id");
        } catch (Exception ex) {
        }

        if (imei != null) {
            retVal.put("imei" ,imei );
        }
        if (imsi != null) {
            retVal.put("imsi" ,imsi );
        }
        if (simSN != null) {
            retVal.put("sim_sn" ,simSN );
        }
        if (android_id != null) {
            retVal.put("android_id" ,android_id );
        }
    }

    /**
     * Tries the wlan0 interface first, then WifiManager if that found nothing and
     * ACCESS_WIFI_STATE is granted; either result then goes through the filter below.
     */
    String getMac(Context context) {
        String retVal = null;

        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface
                    .getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface iF = interfaces.nextElement();
                if (iF.getName().equalsIgnoreCase("wlan0")) {
                    byte[] addr = null;
                    try {
                        addr = iF.getHardwareAddress();
                    } catch (SocketException e) {
                    }

                    // An interface with no address keeps the loop going instead of ending it.
                    if (addr == null || addr.length == 0) {
                        continue;
                    }
                    StringBuilder buf = new StringBuilder();
                    for (byte b : addr) {
                        // %02X prints a byte as unsigned, so -1 becomes FF; the trailing colon is
                        // removed next, giving a form such as 1A:2B:3C:4D:5E:6F.
                        buf.append(String.format("%02X:", b));
                    }
                    if (buf.length() > 0) {
                        buf.deleteCharAt(buf.length() - 1);
                    }

                    retVal = buf.toString();
                    break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            if (retVal == null) {
                if (hasPermission("android.permission.ACCESS_WIFI_STATE")) {
                    WifiManager wifimgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    if (wifimgr.isWifiEnabled()) {
                        WifiInfo wi = wifimgr.getConnectionInfo();
                        if (wi != null) {
                            String wifiMac = wi.getMacAddress();
                            if (wifiMac != null) {
                                retVal = wifiMac;
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }

        // Reject all-zero, placeholder and malformed addresses
        if (retVal != null) {
            retVal = retVal.toUpperCase();
            if (retVal.equals("00:00:00:00:00:00")
                    || retVal.startsWith("02:00:00:")) {
                retVal = null;
            } else {
                if (!macPattern.matcher(retVal).matches()) {
                    retVal = null;
                }
            }
        }

        return retVal;
    }

    // Looked up by reflection so Google Play services stays optional
    private void getAAID(Map<String, String> retVal) {
        try {
            Class<?> clsAAIDClient = Class
                    .forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");

            Method mgetAdvertisingIdInfo = clsAAIDClient.getMethod(
                    "getAdvertisingIdInfo", Context.class);
            // getAdvertisingIdInfo is static, hence the null receiver; any failure here, including
            // the class being absent, lands in the catch below.
            Object adInfo = mgetAdvertisingIdInfo.invoke(null, cordova.getActivity().getApplicationContext());

            Method mgetId = adInfo.getClass().getMethod("getId");
            Method misLimitAdTrackingEnabled = adInfo.getClass().getMethod(
                    "isLimitAdTrackingEnabled");
            String aaid = (String) mgetId.invoke(adInfo);
            Boolean isLAT = (Boolean) misLimitAdTrackingEnabled.invoke(adInfo);
            // aaidLimited is "1" when limit-ad-tracking is on and "0" otherwise; both keys are
            // added only for a non-empty ID.
            if (aaid != null && aaid.length() > 0) {
                retVal.put("aaid" ,aaid );
                retVal.put("aaidLimited" ,isLAT ? "1" : "0" );
            }
        } catch (Exception e) {
            Log.d(TAG,"google env not present,no aaid collected");
        }
    }

    /**
     * Asks the package manager whether this app's package holds the permission, rather than
     * checking against the running activity.
     */
    boolean hasPermission(String perm) {
        return cordova.getActivity().getApplicationContext().getPackageManager().checkPermission(perm,
                m_android_package_name) == PackageManager.PERMISSION_GRANTED;
    }
}

/*
 * Connects a Cordova web app to a native game SDK reached through IGPApi. initialize obtains the
 * API, onGetApiCallback starts the SDK with an app id and key read from Cordova preferences, and
 * execute routes the JavaScript actions init, login, setRoleData, purchase, exit and
 * setEventListener. The init outcome is kept in static fields, so an init call made before or
 * after the SDK answers gets the same result. Login, logout and login errors reach JavaScript only
 * as events sent through the context saved by setEventListener, while the other actions answer
 * their own call contexts. Every action except init and setEventListener calls through mIGPApi, so
 * each needs onGetApiCallback to have run first.
 */
package lantanix.plugins.guopan;

import android.content.Intent;
import android.util.Log;

import com.flamingo.sdk.access.Callback;
import com.flamingo.sdk.access.GPApiFactory;
import com.flamingo.sdk.access.GPExitResult;
import com.flamingo.sdk.access.GPPayResult;
import com.flamingo.sdk.access.GPSDKGamePayment;
import com.flamingo.sdk.access.GPSDKInitResult;
import com.flamingo.sdk.access.GPSDKPlayerInfo;
import com.flamingo.sdk.access.GPUploadPlayerInfoResult;
import com.flamingo.sdk.access.GPUserResult;
import com.flamingo.sdk.access.IGPApi;
import com.flamingo.sdk.access.IGPExitObsv;
import com.flamingo.sdk.access.IGPPayObsv;
import com.flamingo.sdk.access.IGPSDKInitObsv;
import com.flamingo.sdk.access.IGPSDKInnerEventObserver;
import com.flamingo.sdk.access.IGPUploadPlayerInfoObsv;
import com.flamingo.sdk.access.IGPUserObsv;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GuopanSDKCordova extends CordovaPlugin {
	
    private static final String TAG = "GuopanSDKCordova";//方便调试查看
    /**
     * Sent as the sdkName entry of the onLogin event data.
     */
    private static final String SDK_NAME = "guopan";

    /**
     * Listener context for raiseJSEvent; it stays null until setEventListener is called, and
     * onReset sets it back to null, so events raised while it is null are dropped.
     */
    private CallbackContext m_eventCallbackContext = null;
    /**
     * Set when buy starts and cleared in onPayFinish; the result itself is sent through the
     * captured call context.
     */
    private CallbackContext m_purchaseCallbackContext = null;

    private boolean m_purchaseInProgress = false;
    private static boolean m_Initalized = false;
    private static CallbackContext s_InitCallbackContext = null;
    private static boolean s_sdkInitSucceeded = false;
    /**
     * Zero means no failure has been reported; together with s_sdkInitSucceeded being false, it
     * means init is still pending.
     */
    private static int s_sdkInitErrCode = 0;

    /**
     * Read from the GUOPAN_APP_ID preference with an empty default; it is returned on init success
     * and in the login data.
     */
    private String m_guopan_appid = null;

    /**
     * Assigned by initialize, either directly or inside the factory callback, before
     * onGetApiCallback uses it.
     */
    private IGPApi mIGPApi; //国盘SDK的统一入口API

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        // The flag is static and cleared in onDestroy, so the plugin instance of each activity sets
        // the SDK up once, also when the app is opened again in the same process.
        if (!m_Initalized)
        {
            m_Initalized = true;
            try {
                // The target SDK level of the app, not the device level, decides which factory
                // path is used.
                int target = cordova.getActivity().getApplicationContext().getApplicationInfo().targetSdkVersion;
                if(target >= 23)//Android M
                {
                    // On this path the API arrives later in onCallBack, so SDK setup waits until
                    // then.
                    GPApiFactory.getGPApiForMarshmellow(cordova.getActivity(), new Callback() {
                        @Override
                        public void onCallBack(IGPApi igpApi) {
                            mIGPApi = igpApi;
                            onGetApiCallback();
                        }
                    });
                }
                else {
                    // On this path the API is returned at once, and setup runs on the same thread.
                    mIGPApi = GPApiFactory.getGPApi();
                    onGetApiCallback();
                }
            } catch (Exception ex) {
                // A failure is only printed; m_Initalized stays true, so setup is not tried again
                // until onDestroy.
                ex.printStackTrace();
            }
        }
    }

    private void onGetApiCallback() {
        mIGPApi.onCreate(cordova.getActivity());
        // Both a logout and an account switch raise onLogout without data, so JavaScript handles a
        // switch the same way as a logout.
        mIGPApi.setSDKInnerEventObserver(new IGPSDKInnerEventObserver() {
            @Override
            public void onSdkLogout() {
                raiseJSEvent("onLogout", null);
            }

            @Override
            public void onSdkSwitchAccount()
            {
                raiseJSEvent("onLogout", null);
            }
        });

        m_guopan_appid = this.webView.getPreferences().getString("GUOPAN_APP_ID", "");
        String app_key = this.webView.getPreferences().getString("GUOPAN_APP_KEY", "");
        // The outcome arrives in onInitFinish, which settles the static init state that init()
        // reads.
        mIGPApi.initSdk(cordova.getActivity(), m_guopan_appid,
                app_key, new IGPSDKInitObsv() {
                    @Override
                    public void onInitFinish(GPSDKInitResult initResult) {
                        Log.d(TAG,"GPSDKInitResult mInitErrCode: " + initResult.mInitErrCode);
                        Log.d(TAG,"loginToken" + mIGPApi.getLoginToken());
                        switch (initResult.mInitErrCode) {//errCode 可以参考GPSDKInitResult的文档，这里只是一种示范
                            // Success answers a pending init call with the app id; any other code
                            // is kept and answers it, and later init calls, with error(code).
                            case 0://初始化成功
                                Log.d(TAG,"初始化回调:初始化成功");
                                s_sdkInitSucceeded = true;
                                if(s_InitCallbackContext != null)
                                {
                                    s_InitCallbackContext.success(m_guopan_appid);
                                }
                                break;
                            case 1://初始化网络错误
                                Log.d(TAG,"初始化回调:初始化网络错误");
                                break;
                            case 2://初始化配置错误
                                Log.d(TAG,"初始化回调:初始化配置错误");
                                break;
                            case 3://游戏需要更新
                                Log.d(TAG,"初始化回调:游戏需要更新");
                                break;
                        }
                        // Example: code 2 is logged in the switch, then stored, and a waiting
                        // context receives error(2); every later init call gets error(2) at once.
                        // Codes outside 0 to 3 skip the switch but are still stored here.
                        if(initResult.mInitErrCode != 0)
                        {
                            s_sdkInitErrCode = initResult.mInitErrCode;
                            if(s_InitCallbackContext != null)
                            {
                                s_InitCallbackContext.error(s_sdkInitErrCode);
                            }
                        }
                    }
                });
    }

    /**
     * Clears the static init state so that a new plugin instance sets the SDK up again and does not
     * report success from a previous SDK run.
     */
    @Override
    public void onDestroy() 
    {
        super.onDestroy();
        m_Initalized = false;
        s_sdkInitSucceeded = false;
        s_sdkInitErrCode = 0;
        s_InitCallbackContext = null;
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // The context is kept without being answered, so raiseJSEvent can send it any number of
        // results.
        if (action.equals("setEventListener"))
        {
            m_eventCallbackContext = callbackContext;
        } 
        else if (action.equals("setRoleData")) 
        {
            setRoleData(args, callbackContext);
        } 
        else if (action.equals("exit"))
        {
            exit(args, callbackContext);
        }
        else if (action.equals("login"))
        {
             Login(args, callbackContext);
        }
        else if (action.equals("purchase"))
        {
            purchase(args, callbackContext);
        }
        else if (action.equals("init"))
        {
            init(args, callbackContext);
        }
        else
        {
            // Returning false makes Cordova report the action as unknown to the JavaScript caller.
            return false;
        }

        return true;
    }

    /**
     * If init has already succeeded or failed it answers at once; otherwise the context is kept and
     * answered by onInitFinish, and a later call replaces an earlier waiting one.
     */
    private void init(final JSONArray args, final CallbackContext callbackContext) throws JSONException 
    {
        if(s_sdkInitSucceeded)
        {
            callbackContext.success(m_guopan_appid);
        }
        else if(s_sdkInitErrCode != 0)
        {
            callbackContext.error(s_sdkInitErrCode);
        }
        else
        {
            s_InitCallbackContext = callbackContext;
        }   
    }

    private void Login(final JSONArray args, final CallbackContext callbackContext) throws JSONException 
    {    
        // The outcome goes to the event listener as onLogin or onError; callbackContext is never
        // answered here.
        mIGPApi.login(cordova.getActivity(), new IGPUserObsv() {
            @Override
            public void onFinish(GPUserResult gpUserResult) {
                switch (gpUserResult.mErrCode) {
                    case 0://登录成功
                        Log.d(TAG,"登录成功");
                        // raiseJSEvent turns this map into a JSON object.
                        Map<String, String> userData = new HashMap<String, String>();
                        userData.put("sdkName", SDK_NAME);
                        userData.put("appid", m_guopan_appid);
                        userData.put("uin", mIGPApi.getLoginUin());
                        userData.put("token", mIGPApi.getLoginToken());
                        raiseJSEvent("onLogin", userData);
                        break;
                    case 1://登录失败
                        Log.d(TAG,"登录回调:登录失败");
                        // A failure becomes an onError event with code -401 and the SDK's mExt
                        // text as the message.
                        raiseJSError(-401, gpUserResult.mExt);
                        break;
                }
            }
        });
    }

    private void setRoleData(final JSONArray args, final CallbackContext callbackContext) throws JSONException 
    {
        // args holds the event name followed by the role object. A missing index or key throws
        // JSONException, which propagates out of execute.
        String eventName = args.getString(0);
        JSONObject roleInfo = args.getJSONObject(1);

        GPSDKPlayerInfo info = new GPSDKPlayerInfo();
        
        // Any other event name leaves mType at the default value of GPSDKPlayerInfo.
        if(eventName.equals("createrole")) {
            info.mType= 102;
        } 
        else if(eventName.equals("entergame")){
            info.mType= 100;
        } 
        else if(eventName.equals("levelup")) {
            info.mType= 101;
       }
        
        info.mPlayerId = roleInfo.getString("userid");//用户区分角色
        info.mPlayerNickName = roleInfo.getString("rolename");//用户区分角色
        info.mGameLevel = roleInfo.getString("rolelevel");//上传等级
        info.mServerId = roleInfo.getString("appid");
        info.mServerName = "single";
        mIGPApi.uploadPlayerInfo(info, new IGPUploadPlayerInfoObsv() {
        @Override
        public void onUploadFinish(GPUploadPlayerInfoResult gpUploadPlayerInfoResult) {
            //上报玩家信息的回调结果
        }
        });
        // Success is reported right away and does not wait for the upload result, because the
        // upload observer is empty.
        callbackContext.success();
    }

    private void purchase(final JSONArray args, final CallbackContext callbackContext) throws JSONException 
    { 
        // args[0] must provide productid, Label, price, orderid, reserved, sub_playerid,
        // sub_playername, sub_serverid and sub_rate; Label is used both as the item name and as
        // its description.
        JSONObject transInfo = args.getJSONObject(0);

        GPSDKGamePayment payment = new GPSDKGamePayment();
        
        payment.mItemId = transInfo.getString("productid");
        payment.mItemName = transInfo.getString("Label");
        payment.mPaymentDes = transInfo.getString("Label");
        String priceString = transInfo.getString("price");
        // Example: the price "6.00" gives 6.0f for both the price and the original price; a string
        // that is not numeric throws NumberFormatException.
        payment.mItemPrice =  Float.valueOf(priceString); //商品价格
        payment.mItemOrigPrice = Float.valueOf(priceString);//商品原价（原价=现价）
        payment.mItemCount = 1;
        payment.mSerialNumber = transInfo.getString("orderid");
        payment.mCurrentActivity = cordova.getActivity();//当前的activity
        payment.mReserved = transInfo.getString("reserved");
        payment.mPlayerId = transInfo.getString("sub_playerid");
        payment.mPlayerNickName = transInfo.getString("sub_playername");
        payment.mServerId = transInfo.getString("sub_serverid");
        payment.mServerName = "single";
        // The rate is read as a double and narrowed to float.
        payment.mRate= (float)transInfo.getDouble("sub_rate");

        m_purchaseInProgress = true;
        m_purchaseCallbackContext = callbackContext;

        mIGPApi.buy(payment, new IGPPayObsv() {
            @Override
            public void onPayFinish(GPPayResult gpPayResult) {
                m_purchaseCallbackContext = null;
                m_purchaseInProgress = false;

                // The defaults cover every failure not given its own code. Example: mErrCode 2
                // keeps -220 with the balance message, mErrCode 4 gives -210, and 0, 3 and 7 all
                // give errCode 0, which is answered as "OK".
                int errCode = -220;
                String errMsg = "支付失败";
                switch(gpPayResult.mErrCode){
                    case -2:  //参数错误
                        errMsg = "参数错误";
                        break;
                    case -1://无登录
                        errMsg = "无登录";
                        break;
                    case 0://支付成功
                        errCode = 0;
                        break;
                    case 1:  //用户被限制
                        errMsg = "用户被限制";
                        break;
                    case 2://余额不足
                        errMsg = "余额不足";
                        break;
                    case 3://按成功处理
                        errCode = 0;
                        break;
                    case 4://用户取消
                        errCode = -210;
                        errMsg = "用户取消";
                        break;
                    case 5:  //服务器错误
                        errMsg = "服务器错误";
                        break;
                    case 6:  //后台正在轮循购买
                        errMsg = "后台正在轮循购买";
                        break;
                    case 7://按成功处理
                        errCode = 0;
                        break;
                    case 8:  //后台购买超时
                        errMsg = "后台购买超时";
                        break;
                    case 9:  //登录态失效
                        errMsg = "登录态失效";
                        break;
                    case 1000:  //其他错误
                        errMsg = "其他错误";
                        break;
                    default://未知错误
                        errMsg = "未知错误";
                        break;
                }
                
                // This uses the captured parameter, because the field was already cleared above.
                if(callbackContext != null)
                {
                    if(0 == errCode) 
                    {
                        callbackContext.success("OK");
                    }
                    else 
                    {
                        // The error is sent as a multipart message whose first part is the numeric
                        // code and whose second part is the text.
                        PluginResult rs1 = new PluginResult(PluginResult.Status.ERROR, errCode);
                        PluginResult rs2 = new PluginResult(PluginResult.Status.ERROR, errMsg);
                        ArrayList<PluginResult> rsArray = new ArrayList<>(2);
                        rsArray.add(rs1);
                        rsArray.add(rs2);

                        PluginResult rs = new PluginResult(PluginResult.Status.ERROR, rsArray);
                        callbackContext.sendPluginResult(rs);
                    } 
                } 
            }
        });
    }

    private void exit(final JSONArray args, final CallbackContext callbackContext) 
    { 
        //to quit
        mIGPApi.exit(new IGPExitObsv() {
            @Override
            public void onExitFinish(GPExitResult gpExitResult) {
                // Code 1 ends the whole process, code 6 answers error(0), and any other code
                // leaves the context unanswered.
                switch (gpExitResult.mResultCode) {
                    case 1:
                        //用户同意了退出
                        System.exit(0);
                        break;
                    case 6:
                        callbackContext.error(0);
                        //用户调取退出界面，点击了取消
                        break;
                }
        }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // This only delegates; the SDK receives no activity results from here.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onReset() {
        super.onReset();

        // Cordova calls onReset when the page reloads or navigates, so contexts from the old page
        // are dropped. The static init outcome is kept, so an init call from the new page is
        // answered at once.
        if (m_eventCallbackContext != null)
        {
            m_eventCallbackContext = null;
        }

        if (s_InitCallbackContext != null)
        {
            s_InitCallbackContext = null;
        }
    }

    /**
     * Each event is an OK multipart message: the event name, then the data as a JSON object when
     * data is given.
     */
    private void raiseJSEvent(String eventName, Map<String, String> eventData)
    {
        if (m_eventCallbackContext != null)
        {
            PluginResult resultEventName = new PluginResult(PluginResult.Status.OK, eventName);
            ArrayList<PluginResult> rsList = new ArrayList<>(2);
            rsList.add(resultEventName);
            if (eventData != null)
            {
                PluginResult resultData = new PluginResult(PluginResult.Status.OK, new JSONObject(eventData));
                rsList.add(resultData);
            }

            PluginResult result = new PluginResult(PluginResult.Status.OK, rsList);
            // Keeping the callback lets the same listener context receive later events.
            result.setKeepCallback(true);
            m_eventCallbackContext.sendPluginResult(result);
        }
    }

    private void raiseJSError(int code, String message)
    {
        // The code is stored as a string, so JavaScript receives errCode as text, for example
        // "-401".
        Map<String, String> errData = new HashMap<>(2);
        errData.put("errCode", Integer.toString(code));
        errData.put("errMessage", message);
        raiseJSEvent("onError", errData);
    }
}

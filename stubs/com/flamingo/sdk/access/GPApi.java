// Stand-in for the Guopan channel SDK (sign-in and billing, not rebuilt): the SDK's API as a plain
// stand-in. Init checks that an app id and key are given, login makes a guest, buy answers unpaid
// and exit cancelled; only a test's own call to setAnswerCode changes an answer, and raiseLogout and
// raiseSwitchAccount raise the SDK's own events.
package com.flamingo.sdk.access;

import android.app.Activity;
import android.util.Log;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GPApi implements IGPApi {

    private static final String TAG = "GPApi";
    private static final Map<String, Integer> answerCodes = new HashMap<String, Integer>();

    private IGPSDKInnerEventObserver eventObserver;
    private String loginUin;
    private String loginToken;

    /** For tests: the code that init, login, buy or exit answers from now on; null for the usual one. */
    public static synchronized void setAnswerCode(String call, Integer code) {
        answerCodes.put(call, code);
    }

    private static synchronized int answerCode(String call, int code) {
        Integer set = answerCodes.get(call);
        return set == null ? code : set;
    }

    /** For tests: the SDK's own logout. */
    public void raiseLogout() {
        eventObserver.onSdkLogout();
    }

    /** For tests: the SDK's own account switch. */
    public void raiseSwitchAccount() {
        eventObserver.onSdkSwitchAccount();
    }

    @Override
    public void onCreate(Activity activity) {
        Log.i(TAG, "onCreate " + activity.getLocalClassName());
    }

    @Override
    public void setSDKInnerEventObserver(IGPSDKInnerEventObserver observer) {
        eventObserver = observer;
    }

    @Override
    public void initSdk(Activity activity, String appId, String appKey, IGPSDKInitObsv observer) {
        GPSDKInitResult result = new GPSDKInitResult();
        boolean configured = appId != null && !appId.isEmpty() && appKey != null && !appKey.isEmpty();
        result.mInitErrCode = answerCode("init", configured ? 0 : 2);
        observer.onInitFinish(result);
    }

    @Override
    public void login(Activity activity, IGPUserObsv observer) {
        GPUserResult result = new GPUserResult();
        result.mErrCode = answerCode("login", 0);
        if (result.mErrCode == 0) {
            loginUin = "guest" + (new SecureRandom().nextInt(900000000) + 100000000);
            loginToken = UUID.randomUUID().toString().replace("-", "");
        } else {
            result.mExt = "login failed";
        }
        observer.onFinish(result);
    }

    @Override
    public String getLoginUin() {
        return loginUin;
    }

    @Override
    public String getLoginToken() {
        return loginToken;
    }

    @Override
    public void uploadPlayerInfo(GPSDKPlayerInfo info, IGPUploadPlayerInfoObsv observer) {
        Log.i(TAG, "player info type " + info.mType + " id " + info.mPlayerId + " name " + info.mPlayerNickName
                + " level " + info.mGameLevel + " server " + info.mServerId + " " + info.mServerName);
        observer.onUploadFinish(new GPUploadPlayerInfoResult());
    }

    @Override
    public void buy(GPSDKGamePayment payment, IGPPayObsv observer) {
        Log.i(TAG, "buy " + payment.mItemCount + " x " + payment.mItemId + " at " + payment.mItemPrice
                + " order " + payment.mSerialNumber);
        GPPayResult result = new GPPayResult();
        result.mErrCode = answerCode("buy", 4);
        observer.onPayFinish(result);
    }

    @Override
    public void exit(IGPExitObsv observer) {
        GPExitResult result = new GPExitResult();
        result.mResultCode = answerCode("exit", 6);
        observer.onExitFinish(result);
    }
}

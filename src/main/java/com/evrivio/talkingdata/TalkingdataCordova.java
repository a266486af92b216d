/*
 * Bridges JavaScript calls from a Cordova web page to the TalkingData game analytics SDK. execute
 * maps each action name to a private handler, which reads positional values or a JSON object from
 * args, makes the matching TalkingData call and then reports success on the callback. The Activity
 * pause and resume lifecycle events are forwarded to the SDK as well. No state is kept between
 * calls.
 */
package com.evrivio.talkingdata;

import com.tendcloud.tenddata.TDGAAccount;
import com.tendcloud.tenddata.TDGAItem;
import com.tendcloud.tenddata.TDGAVirtualCurrency;
import com.tendcloud.tenddata.TalkingDataGA;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TalkingdataCordova extends CordovaPlugin {

    private static final String TAG = "TalkingdataCordova";

    public TalkingdataCordova(){
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    /**
     * Unknown actions return false without touching the callback. Cordova treats that false as an
     * invalid action. JSONExceptions from a handler propagate to the caller.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean ret = true;

        if (action.equals("init")){
            Init(args, callbackContext);
        }else if (action.equals("onLogin")){
            onLogin(args, callbackContext);
        }else if (action.equals("onPay")){
            onPay(args, callbackContext);
        }else if (action.equals("onConsume")){
            onConsume(args, callbackContext);
        }else if (action.equals("onEvent"))
        {
            onEvent(args, callbackContext);
        }
        else {
            ret = false;
        }

        return ret;
    }

    /**
     * Does no SDK setup here and only acknowledges the call.
     */
    private void Init(JSONArray args, CallbackContext callbackContext) throws JSONException {
        callbackContext.success();
    }

    /**
     * Expects args[0] to be an object with string fields accountId and accountName. getString
     * throws if either one is missing.
     */
    private void onLogin(JSONArray args, CallbackContext callbackContext) throws JSONException{
        JSONObject accInfo = args.getJSONObject(0);
        String accountId = accInfo.getString("accountId");
        String accountName = accInfo.getString("accountName");
        /*Set account info.*/
        TDGAAccount account = TDGAAccount.setAccount(accountId);
        // The name is only set when it differs from the id. Passing the same string for both
        // registers the account by id alone.
        if(!accountName.equals(accountId)) {
            account.setAccountName(accountName);
        }

        callbackContext.success();
    }

    /**
     * Expects args as [price, itemName]. The purchase is always recorded with a quantity of 1.
     */
    private void onConsume(JSONArray args, CallbackContext callbackContext) throws JSONException {
        Double price = args.getDouble(0);
        String itemName = args.getString(1);
        /*purchase one unit item*/
        TDGAItem.onPurchase(itemName, 1, price);

        callbackContext.success();
    }

    /**
     * Expects args as [orderID, payAmount, payType, reason]. The currency code is fixed to CNY,
     * and the virtual currency amount is ten times the paid amount, so 6.0 yields 60.0.
     */
    private void onPay(JSONArray args, CallbackContext callbackContext) throws JSONException {
        String orderID = args.getString(0);
        Double payAmount = args.getDouble(1);
        String payType = args.getString(2);
        String reason = args.getString(3);

        /*ChargeRequest*/
        TDGAVirtualCurrency.onChargeRequest(orderID,reason, payAmount, "CNY",  payAmount * 10,
                payType);

        /*In-app purchases.*/
        /*Assume orderID is unique transcation id. */
        TDGAVirtualCurrency.onChargeSuccess(orderID);

        callbackContext.success();
    }

    /**
     * Expects args as [eventId, object]. Each value is read with getString, so numbers and
     * booleans reach the SDK as their string forms.
     */
    private void onEvent(JSONArray args, CallbackContext callbackContext) throws JSONException {
        String eventId = args.getString(0);
        JSONObject argsMap = args.getJSONObject(1);
        Map<String, String> m = new HashMap<String, String>();
        Iterator<String> iter = argsMap.keys();
        while(iter.hasNext()){
            String key = iter.next();
            String val = argsMap.getString(key);
            m.put(key,val);
        }
        TalkingDataGA.onEvent(eventId,m);
        callbackContext.success();
    }

    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);
        TalkingDataGA.onPause(cordova.getActivity());
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        TalkingDataGA.onResume(cordova.getActivity());
    }
}

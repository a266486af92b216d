// Stand-in for the TalkingData game-analytics SDK's charges: it logs each request, and each
// success with the request of its order.
package com.tendcloud.tenddata;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class TDGAVirtualCurrency {

    private static final Map<String, String> requests = new HashMap<String, String>();

    public static synchronized void onChargeRequest(String orderId, String iapId, double currencyAmount,
            String currencyType, double virtualCurrencyAmount, String paymentType) {
        String request = iapId + " " + currencyAmount + " " + currencyType + " for " + virtualCurrencyAmount
                + " by " + paymentType;
        requests.put(orderId, request);
        Log.i(TalkingDataGA.TAG, "charge request " + orderId + ": " + request);
    }

    public static synchronized void onChargeSuccess(String orderId) {
        String request = requests.remove(orderId);
        Log.i(TalkingDataGA.TAG, "charge success " + orderId + ": " + (request == null ? "unknown" : request));
    }
}

// Stand-in for the TalkingData game-analytics SDK's item purchases: it logs what it is given.
package com.tendcloud.tenddata;

import android.util.Log;

public class TDGAItem {

    public static void onPurchase(String item, int itemNumber, double priceInVirtualCurrency) {
        Log.i(TalkingDataGA.TAG, "purchase " + itemNumber + " x " + item + " at " + priceInVirtualCurrency);
    }
}

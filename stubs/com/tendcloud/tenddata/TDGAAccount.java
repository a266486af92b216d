// Stand-in for the TalkingData game-analytics SDK's account: it logs what it is given.
package com.tendcloud.tenddata;

import android.util.Log;

public class TDGAAccount {

    private final String accountId;

    private TDGAAccount(String accountId) {
        this.accountId = accountId;
    }

    public static TDGAAccount setAccount(String accountId) {
        Log.i(TalkingDataGA.TAG, "account " + accountId);
        return new TDGAAccount(accountId);
    }

    public void setAccountName(String accountName) {
        Log.i(TalkingDataGA.TAG, "account " + accountId + " name " + accountName);
    }
}

// Stand-in for the Guopan channel SDK (sign-in and billing, not rebuilt).
package com.flamingo.sdk.access;

public interface IGPPayObsv {
    void onPayFinish(GPPayResult payResult);
}

// Stand-in for the Guopan channel SDK (sign-in and billing, not rebuilt).
package com.flamingo.sdk.access;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class GPApiFactory {

    private static final GPApi api = new GPApi();

    public static IGPApi getGPApi() {
        return api;
    }

    // Hands the API back later on the main thread, as the SDK does from Android M on.
    public static void getGPApiForMarshmellow(Activity activity, final Callback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCallBack(api);
            }
        });
    }
}

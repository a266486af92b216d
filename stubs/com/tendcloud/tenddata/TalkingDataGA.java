// Stand-in for the TalkingData game-analytics SDK, a service that can't be had here:
// it records what it is given in the Android log (tag TalkingDataGA).
package com.tendcloud.tenddata;

import android.app.Activity;
import android.util.Log;

import java.util.Map;

public class TalkingDataGA {

    static final String TAG = "TalkingDataGA";

    public static void onEvent(String eventId, Map<String, String> eventData) {
        Log.i(TAG, "event " + eventId + " " + eventData);
    }

    public static void onPause(Activity activity) {
        Log.i(TAG, "pause " + activity.getLocalClassName());
    }

    public static void onResume(Activity activity) {
        Log.i(TAG, "resume " + activity.getLocalClassName());
    }
}

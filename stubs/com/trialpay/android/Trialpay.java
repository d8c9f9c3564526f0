// Stand-in for the Trialpay SDK: its offer wall can't be reached here, so events are only logged.
package com.trialpay.android;

import android.app.Activity;
import android.util.Log;

public class Trialpay {

    public static void initApp(Activity activity, String appKey, String sid) {
    }

    public static void fireEvent(String touchpointName) {
        Log.d("Trialpay", "event " + touchpointName + ": no offer wall here");
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause() {
    }
}

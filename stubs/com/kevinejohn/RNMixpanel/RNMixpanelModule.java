// Stand-in for react-native-mixpanel's module: the analytics service is not rebuilt; events are only logged.
package com.kevinejohn.RNMixpanel;

import android.util.Log;

public class RNMixpanelModule {

    private static final String TAG = "RNMixpanel";

    /**
     * Only logs; nothing is sent to Mixpanel.
     */
    public static void track(String event) {
        Log.d(TAG, "track " + event);
    }

    public static void increment(String property, double by) {
        Log.d(TAG, "increment " + property + " by " + by);
    }
}

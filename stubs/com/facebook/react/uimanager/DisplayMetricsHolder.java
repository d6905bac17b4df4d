// Stand-in for React Native's DisplayMetricsHolder: the screen's display metrics.
package com.facebook.react.uimanager;

import android.content.res.Resources;
import android.util.DisplayMetrics;

public class DisplayMetricsHolder {

    private static DisplayMetrics sScreenDisplayMetrics;

    public static void initDisplayMetrics(DisplayMetrics metrics) {
        sScreenDisplayMetrics = metrics;
    }

    public static DisplayMetrics getScreenDisplayMetrics() {
        if (sScreenDisplayMetrics == null) {
            sScreenDisplayMetrics = Resources.getSystem().getDisplayMetrics();
        }
        return sScreenDisplayMetrics;
    }
}

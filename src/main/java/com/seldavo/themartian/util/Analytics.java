package com.seldavo.themartian.util;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Records the app's analytics events and properties. No analytics service is part of this
 * project, so they go to the log.
 */
public class Analytics {
    private static final String TAG = Analytics.class.getSimpleName();
    private static Analytics sharedInstance;

    public static synchronized Analytics getSharedInstance(Context context) {
        if (sharedInstance == null) {
            sharedInstance = new Analytics();
        }
        return sharedInstance;
    }

    public void trackEvent(String name, Map<String, String> properties) {
        Log.i(TAG, "Event [" + name + "]" + (properties != null ? " " + properties : ""));
    }

    public void updatePropertyNamed(String name, String value) {
        Log.i(TAG, "Property [" + name + "] = [" + value + "]");
    }
}

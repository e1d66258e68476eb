package com.seldavo.themartian.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.seldavo.themartian.adapters.PassageAdapter;

public class AlarmReceiver extends BroadcastReceiver {

    public static String NOTIFICATION_ID = "notification-id";
    public static String NOTIFICATION = "notification";
    public static String NOTIFICATION_CONTENT_TYPE = "notification-content-type";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing text extra becomes the string "null". A missing content type falls back to 0.
        PassageAdapter.userNotification(context, null, String.valueOf(intent.getStringExtra(NOTIFICATION)), 0, 2, intent.getIntExtra(NOTIFICATION_CONTENT_TYPE, 0));
    }
}

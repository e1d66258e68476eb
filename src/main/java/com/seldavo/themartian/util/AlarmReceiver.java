/*
 * Turns a received alarm broadcast into an immediate user notification, reading text and content
 * type from the intent extras and passing them to the shared helper.
 */
package com.seldavo.themartian.util;

import android.content.Context;
import android.content.Intent;

import com.seldavo.storyengine.util.BaseAlarmReceiver;
import com.seldavo.storyengine.util.NotificationHelper;

public class AlarmReceiver extends BaseAlarmReceiver {

    public static String NOTIFICATION_ID = "notification-id";
    public static String NOTIFICATION = "notification";
    public static String NOTIFICATION_CONTENT_TYPE = "notification-content-type";

    /**
     * Only the text and content type vary between alarms; the null, the 0 and the immediate type
     * passed alongside are always the same.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing text extra becomes the string "null". A missing content type falls back to 0.
        NotificationHelper.userNotification(context, new DefaultPendingIntentBuilder(), null, String.valueOf(intent.getStringExtra(EXTRA_NOTIFICATION)), 0, NotificationHelper.NOTIFICATION_TYPE_IMMEDIATE, intent.getIntExtra(EXTRA_NOTIFICATION_CONTENT_TYPE, 0));
    }
}

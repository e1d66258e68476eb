/*
 * Abstract broadcast receiver that holds the action and extra keys under which
 * NotificationHelper's scheduled notification broadcasts carry their text, id and content type.
 */
package com.seldavo.storyengine.util;

import android.content.BroadcastReceiver;

public abstract class BaseAlarmReceiver extends BroadcastReceiver {
    public static final String EXTRA_NOTIFICATION = "notification";
    public static final String EXTRA_NOTIFICATION_ID = "notification-id";
    public static final String EXTRA_NOTIFICATION_CONTENT_TYPE = "notification-content-type";
    public static final String ACTION_DEPLOY_NOTIFICATION = "com.seldavo.storyengine.ACTION_DEPLOY_NOTIFICATION";
}

/*
 * Shows or schedules story message notifications. Immediate ones are posted at once, and only
 * while no activity is visible, with a tap intent from the caller's PendingIntentBuilder. Other
 * types become wakeup alarms that broadcast ACTION_DEPLOY_NOTIFICATION with the text, id and
 * content type as extras, for a receiver to post later. A preferences file named notificationState
 * carries the last scheduled type and a running email id counter between calls.
 * cancelWaitAndDecisionNotifications reads that type to clear shown notifications before new ones
 * are scheduled.
 */
package com.seldavo.storyengine.util;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.gson.Gson;
import com.seldavo.storyengine.R;
import com.seldavo.storyengine.engine.listener.ActivityVisibilityListener;
import com.seldavo.storyengine.model.TwineMessage;

import java.util.Date;
import java.util.Map;

public class NotificationHelper {


    /**
     * Values passed as notificationType and stored as lastNotificationType; the scheduling
     * branches compare against these numbers.
     */
    public static int NOTIFICATION_TYPE_AUTO_WAIT = 0;
    public static int NOTIFICATION_TYPE_DECISION = 1;
    public static int NOTIFICATION_TYPE_IMMEDIATE = 2;
    public static int NOTIFICATION_TYPE_EMAIL = 3;

    public static int NOTIFICATION_CONTENT_TYPE_EMAIL = 0;
    public static int NOTIFICATION_CONTENT_TYPE_MESSAGE = 1;

    /**
     * Starting id for email alarms, above the ids 0 to 3 used by wait and decision alarms; the
     * stored value replaces it once one has been saved.
     */
    static int emailNotificationCounter = 10;
    /**
     * @param futureSeconds    Number of seconds in the future that this notification will occur
     * @param text             The text of the notification.
     * @param notificationType Indicates source of notification, NOTIFICATION_TYPE_*
     */
    public static void userNotification(final Context context, PendingIntentBuilder intentBuilder, TwineMessage message, final String text, final long futureSeconds, int notificationType, int notificationContentType) {
        // The text must contain a newline. It splits at the last one, and subTitle keeps that
        // newline: "Title\nBody" gives "Title" and "\nBody".
        int index = text.lastIndexOf("\n");
        String title = text.substring(0, index);
        String subTitle = text.substring(index);

        if (notificationType == NOTIFICATION_TYPE_IMMEDIATE) {
            // An immediate notification is only logged, not shown, when an activity is on screen.
            boolean isHandled = ActivityVisibilityListener.getInstance().areActivitiesVisible();
            if (!isHandled) { // If the activity is not visible
                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender()
                        .setHintAvoidBackgroundClipping(true)
                        .setBackground(BitmapFactory.decodeResource(context.getResources(), R.drawable.wear_notif_320));
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                        .setContentTitle(title)
                        .setContentText(subTitle)
                        .setAutoCancel(true)
                        .extend(wearableExtender)
                        .setDefaults(21);
                // Lollipop and later use the dedicated small icon; older versions fall back to the
                // launcher icon.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    mBuilder.setSmallIcon(R.drawable.ic_notif_small);
                } else {
                    mBuilder.setSmallIcon(R.mipmap.ic_launcher);
                }
                PendingIntent pendingIntent = intentBuilder.build(context, message, notificationContentType);
                mBuilder.setContentIntent(pendingIntent);
                // Id 0 replaces any shown notification with that id, and it is among the ids
                // cancelWaitAndDecisionNotifications clears.
                mNotificationManager.notify(0, mBuilder.build());

                Log.w(NotificationHelper.class.getSimpleName(), "Message Notification [" + title + "] was Immediately Deployed.");
            } else {
                Log.w(NotificationHelper.class.getSimpleName(), "Immediate Deployment for Message Notification [" + title + "] blocked, activities were visible; aborted.");
            }
        } else {
            long[] notificationsTime = null;

            // The stored counter is read for every type, because every type writes it back below.
            SharedPreferences preference = context.getSharedPreferences("notificationState", Context.MODE_PRIVATE);
            Gson json = new Gson();
            Map<String, ?> keys = preference.getAll();
            String emailNotificationCounterJson = (String) keys.get("emailNotificationCounter");
            if (emailNotificationCounterJson != null) {
                emailNotificationCounter = json.fromJson(emailNotificationCounterJson, int.class);
            }

            // Auto-wait reminds after 1, 6 and 24 hours and once more at the caller's delay,
            // giving four alarms with ids 0 to 3.
            if (notificationType == NOTIFICATION_TYPE_AUTO_WAIT) {

                notificationsTime = new long[4];
                notificationsTime[0] = 60 * 60;
                notificationsTime[1] = 6 * 60 * 60;
                notificationsTime[2] = 24 * 60 * 60;
                notificationsTime[3] = futureSeconds;
            } else if (notificationType == NOTIFICATION_TYPE_DECISION) {

                // Decision reminders use the same 1, 6 and 24 hour steps with no caller delay.
                notificationsTime = new long[3];
                notificationsTime[0] = 60 * 60;
                notificationsTime[1] = 6 * 60 * 60;
                notificationsTime[2] = 24 * 60 * 60;
            } else if (notificationType == NOTIFICATION_TYPE_EMAIL) {
                // An email gets one alarm at the caller's delay.
                notificationsTime = new long[1];
                notificationsTime[0] = futureSeconds;
            }

            // Runs before scheduling, so the check uses the type stored by the previous call; it
            // removes shown notifications, not pending alarms.
            NotificationHelper.cancelWaitAndDecisionNotifications(context, false);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            for (int i = 0; i < notificationsTime.length; i++) {
                int notification_id = i;
                // Email ids come from the counter, so each email gets its own alarm. With the
                // counter at 10, the id is 10 and 11 is saved for the next email.
                if (notificationType == NOTIFICATION_TYPE_EMAIL) {
                    notification_id = emailNotificationCounter + notification_id;
                    emailNotificationCounter += 1;
                }

                Intent broadcastIntent = new Intent(BaseAlarmReceiver.ACTION_DEPLOY_NOTIFICATION);

                broadcastIntent.putExtra(BaseAlarmReceiver.EXTRA_NOTIFICATION_ID, notification_id);
                broadcastIntent.putExtra(BaseAlarmReceiver.EXTRA_NOTIFICATION, text);
                broadcastIntent.putExtra(BaseAlarmReceiver.EXTRA_NOTIFICATION_CONTENT_TYPE, notificationContentType);
                // Wait and decision ids repeat on every call, and FLAG_CANCEL_CURRENT cancels an
                // earlier pending broadcast with the same id and action, so a new schedule
                // supersedes the old alarms.
                PendingIntent contentIntent = PendingIntent.getBroadcast(context, notification_id, broadcastIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                // Seconds become milliseconds on the elapsed-since-boot clock, which keeps
                // counting in sleep; the wakeup type wakes the device to deliver the broadcast.
                long delay = notificationsTime[i] * 1000;
                long deploymentDate = SystemClock.elapsedRealtime() + delay;
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, deploymentDate, contentIntent);
                Log.d(NotificationHelper.class.getSimpleName(), "Scheduled Deployment of Message Notification [" + title + "] for time [" + new Date(deploymentDate) + "].");
            }
            SharedPreferences.Editor editor = preference.edit();
            // Clearing leaves only the two keys written next, both stored as Gson JSON strings.
            editor.clear();
            editor.putString("lastNotificationType", json.toJson(notificationType));
            editor.putString("emailNotificationCounter", json.toJson(emailNotificationCounter));
            editor.apply();
        }
    }

    /**
     * Cancels the shown notifications with ids 0 to 2 when the last scheduled notifications were
     * auto-wait ones, or decision ones while the application is not starting.
     *
     * @param context            Context used to reach the stored state and the notification service
     * @param isApplicationStart Whether the call is made while the application starts
     */
    public static void cancelWaitAndDecisionNotifications(Context context, boolean isApplicationStart) {
        SharedPreferences notificationStateDict = context.getSharedPreferences("notificationState", Context.MODE_PRIVATE);
        Gson json = new Gson();
        // Absent until a non-immediate notification has been scheduled, in which case nothing is
        // cancelled.
        String lastNotificationJson = (String) notificationStateDict.getAll().get("lastNotificationType");
        if (lastNotificationJson != null) {
            int lastNotification = json.fromJson(lastNotificationJson, int.class);
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (lastNotification == NotificationHelper.NOTIFICATION_TYPE_AUTO_WAIT ||
                    (lastNotification == NotificationHelper.NOTIFICATION_TYPE_DECISION && !isApplicationStart)) {

                for (int i = 0; i < 3; i++) {
                    mNotificationManager.cancel(i);
                }
            }
        }
    }

    /**
     * Supplies the tap intent for immediate notifications; scheduled alarms do not use it.
     */
    public interface PendingIntentBuilder {
        PendingIntent build(Context context, TwineMessage message, int contentType);
    }
}

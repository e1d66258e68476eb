/*
 * Builds the PendingIntent that a story notification fires. An email-type notification opens the
 * message screen and any other type opens the game. When a message is given, its fields go along
 * as extras. Either intent sits on a stack built from the message screen's parent activities.
 */
package com.seldavo.themartian.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;

import com.seldavo.storyengine.model.TwineMessage;
import com.seldavo.storyengine.util.NotificationHelper;
import com.seldavo.themartian.activity.MainGameActivity;
import com.seldavo.themartian.activity.NasaMessageActivity;

/**
 * What a tapped notification opens: the inbox for a message notification, else the game. A
 * message's extras go along, so the inbox opens it at once.
 */
public class DefaultPendingIntentBuilder implements NotificationHelper.PendingIntentBuilder {

    @Override
    public PendingIntent build(Context context, TwineMessage message, int contentType) {
        Intent resultIntent;
        if (contentType == NotificationHelper.NOTIFICATION_CONTENT_TYPE_EMAIL) {
            resultIntent = new Intent(context, NasaMessageActivity.class);
        } else {
            resultIntent = new Intent(context, MainGameActivity.class);
            // SINGLE_TOP lets a game screen that is already on top receive the intent, instead of
            // a second copy being stacked.
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        if (message != null) {
            Bundle extras = new Bundle();
            // The keys are not the field names: the subject goes under "status", the sender under
            // "title", and the id under "messagetId".
            extras.putString("status", message.subject);
            extras.putString("title", message.sender);
            extras.putString("content", message.content);
            extras.putString("imageUrl", message.imageName);
            extras.putString("messagetId", message.tId);
            resultIntent.putExtras(extras);
        }
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(NasaMessageActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        // Every call uses request code 0, so FLAG_UPDATE_CURRENT lets a later notification for the
        // same screen replace the earlier extras, and FLAG_ONE_SHOT lets the intent fire once.
        return stackBuilder.getPendingIntent(0, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
    }
}

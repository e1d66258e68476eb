/*
 * Robolectric tests for the game's message flow, from the red-dot counter and snackbar on the game
 * screen to the inbox list, the read screen, and the notification alarms and posts. Each test
 * starts the game through Host.startGame and reads message state from the shared TwineStoryState,
 * so read flags set by any screen show up in its assertions. Most tests click link1 in row 2 to
 * bring a second message, then move time forward with Host.advance before checking views, started
 * intents, posted notifications or scheduled alarms. The two helpers at the end build and find
 * deploy-notification alarms by their text.
 */
package com.seldavo.themartian.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.seldavo.storyengine.engine.TwineStoryState;
import com.seldavo.storyengine.model.TwineMessage;
import com.seldavo.storyengine.util.BaseAlarmReceiver;
import com.seldavo.storyengine.util.NotificationHelper;
import com.seldavo.themartian.Host;
import com.seldavo.themartian.R;
import com.seldavo.themartian.util.DefaultPendingIntentBuilder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Messages in the game, the inbox and the read screen, and the notifications. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    /**
     * Kept so tests can pause, stop or destroy the game screen, which makes it not visible for the
     * notification checks.
     */
    private ActivityController<MainGameActivity> controller;
    private MainGameActivity game;
    private TwineStoryState story;

    @Before
    public void startGame() {
        controller = Host.startGame();
        game = controller.get();
        // The same state object the activities read, so isRead flags set by a click can be
        // asserted here.
        story = TwineStoryState.sharedManager(Host.app());
    }

    @Test
    public void aNewMessageRaisesTheRedDotAndTheSnackbarOpensIt() {
        Button redDot = game.findViewById(R.id.reddotmessage);
        // At start only the welcome message exists and it is unread, so the counter shows 1.
        assertEquals("1", redDot.getText().toString());

        Host.row(game, 2).findViewById(R.id.link1).performClick();
        // The second message comes after a delay, so the clock moves one second at a time until it
        // lands, without fixing the exact delay.
        while (story.getMessages().size() < 2) {
            Host.advance(Duration.ofSeconds(1));
        }
        assertEquals("2", redDot.getText().toString());

        // The snackbar's views are looked up by the support design library's ids, as the game
        // screen does not own them.
        View action = game.findViewById(android.support.design.R.id.snackbar_action);
        TextView snackText = game.findViewById(android.support.design.R.id.snackbar_text);
        assertTrue(snackText.getText().toString().contains("Lee Okafor"));
        assertTrue(snackText.getText().toString().contains("Power Is Back"));
        action.performClick();

        Intent read = shadowOf(game).getNextStartedActivity();
        assertEquals(ReadMissionStatusActivity.class.getName(), read.getComponent().getClassName());
        assertEquals("Power Is Back", read.getStringExtra("status"));
        assertTrue(story.getMessages().lastElement().isRead);
        Host.row(game, 0);
        // Opening the new message marked it read, so only the welcome message still counts and the
        // dot falls from 2 back to 1.
        assertEquals("1", redDot.getText().toString());
    }

    @Test
    public void theInboxListsTheMessagesAndOpeningOneShowsItAndMarksItRead() {
        Host.row(game, 2).findViewById(R.id.link1).performClick();
        // Forty seconds covers the second message's delay here and in the notification tests
        // below.
        Host.advance(Duration.ofSeconds(40));
        NasaMessageActivity inbox = Robolectric.buildActivity(NasaMessageActivity.class).setup().get();
        ListView list = inbox.findViewById(R.id.nasaMessageList);
        assertEquals(2, list.getAdapter().getCount());

        // Position 0 holds the newest message, so the list runs newest first.
        View newest = list.getAdapter().getView(0, null, list);
        assertEquals("Power Is Back", ((TextView) newest.findViewById(R.id.status)).getText().toString());
        // The foreground mail image is shown for the unread message.
        assertEquals(View.VISIBLE, newest.findViewById(R.id.mailImageForeground).getVisibility());
        newest.findViewById(R.id.nasamessagelayout).performClick();

        Intent open = shadowOf(inbox).getNextStartedActivity();
        assertEquals("Lee Okafor", open.getStringExtra("title"));
        assertTrue(story.getMessages().lastElement().isRead);
        // Opening a message marks only that one, so the older welcome message stays unread.
        assertFalse(story.getMessages().firstElement().isRead);

        ReadMissionStatusActivity reader = Robolectric.buildActivity(ReadMissionStatusActivity.class, open).setup().get();
        // Lets queued work run before the reader's views are checked.
        Host.idle();
        assertEquals("Power Is Back", ((TextView) reader.findViewById(R.id.status)).getText().toString());
        assertEquals("Lee Okafor", ((TextView) reader.findViewById(R.id.title)).getText().toString());
        WebView content = reader.findViewById(R.id.content);
        assertTrue(shadowOf(content).getLastLoadDataWithBaseURL().data.contains("We saw the charge climb."));
        // This message shows its image, unlike the welcome message in the next test, which has
        // none.
        assertEquals(View.VISIBLE, reader.findViewById(R.id.linkImageForeground).getVisibility());
    }

    @Test
    public void anInboxOpenedWithAMessageShowsItAtOnce() {
        TwineMessage welcome = story.getMessages().firstElement();
        // An inbox started with a message's fields as extras forwards straight to the read screen
        // and marks that message read, as the assertions below check.
        Intent intent = new Intent(Host.app(), NasaMessageActivity.class)
                .putExtra("status", welcome.subject).putExtra("title", welcome.sender)
                .putExtra("content", welcome.content).putExtra("messagetId", welcome.tId);

        NasaMessageActivity inbox = Robolectric.buildActivity(NasaMessageActivity.class, intent).setup().get();

        Intent open = shadowOf(inbox).getNextStartedActivity();
        assertEquals(ReadMissionStatusActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Welcome Aboard", open.getStringExtra("status"));
        assertTrue(story.getMessages().firstElement().isRead);
        ReadMissionStatusActivity reader = Robolectric.buildActivity(ReadMissionStatusActivity.class, open).setup().get();
        Host.idle();
        assertEquals("a message without an image shows none", View.GONE,
                reader.findViewById(R.id.linkImageForeground).getVisibility());
    }

    @Test
    public void notificationsAreScheduledAndPostedOnlyWhileNoScreenIsVisible() {
        // Three alertMark2 alarms are already scheduled when the game starts.
        assertEquals(3, notificationAlarms(R.string.alertMark2).size());

        Host.row(game, 2).findViewById(R.id.link1).performClick();
        Host.advance(Duration.ofSeconds(40));
        // The choice schedules four alertMark alarms, yet none is posted while the game screen is
        // visible.
        assertEquals(4, notificationAlarms(R.string.alertMark).size());
        NotificationManager notifications = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(notifications).size());

        // With the screen paused and stopped, an hour lets the alarms fire, and the first one is
        // posted.
        controller.pause().stop();
        Host.advance(Duration.ofHours(1));

        Notification posted = shadowOf(notifications).getNotification(0);
        assertEquals(Host.app().getString(R.string.alertMark), posted.extras.getString(Notification.EXTRA_TITLE));
        Intent[] opens = shadowOf(posted.contentIntent).getSavedIntents();
        // Only the last of the saved intents is checked, and it must open the game screen.
        assertEquals(MainGameActivity.class.getName(), opens[opens.length - 1].getComponent().getClassName());
    }

    @Test
    public void aMessageNotificationOpensTheInboxAlsoAsANewProcessFirstScreen() {
        Host.row(game, 2).findViewById(R.id.link1).performClick();
        controller.pause().stop();
        Host.advance(Duration.ofSeconds(40));

        NotificationManager notifications = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(notifications).getNotification(0);
        // A new message that arrives while no screen is visible is posted as an email notification
        // that opens the inbox.
        assertEquals(Host.app().getString(R.string.nasaEmailNotification), posted.extras.getString(Notification.EXTRA_TITLE));
        Intent[] opens = shadowOf(posted.contentIntent).getSavedIntents();
        Intent opensInbox = opens[opens.length - 1];
        assertEquals(NasaMessageActivity.class.getName(), opensInbox.getComponent().getClassName());

        controller.destroy();
        // The game is destroyed and the process restarted, so the inbox starts cold from the
        // notification's intent and must still list both messages.
        Host.newProcess();
        ActivityController<NasaMessageActivity> inbox = Robolectric.buildActivity(NasaMessageActivity.class, opensInbox).setup();
        ListView list = inbox.get().findViewById(R.id.nasaMessageList);
        assertEquals(2, list.getAdapter().getCount());
        list.getAdapter().getView(0, null, list).findViewById(R.id.nasamessagelayout).performClick();
        Robolectric.buildActivity(ReadMissionStatusActivity.class, shadowOf(inbox.get()).getNextStartedActivity())
                .setup().pause().stop();
        // After the read screen is left, pressing back in the inbox finishes it.
        inbox.get().onBackPressed();
        inbox.pause().stop();
        assertTrue(inbox.get().isFinishing());
    }

    @Test
    public void emailNotificationsScheduledAcrossARestartKeepTheirOwnAlarms() {
        // An email alarm set before a restart and another set after it, with a decision alarm in
        // between, must not replace each other, so two email alarms remain.
        schedule(R.string.nasaEmailNotification, NotificationHelper.NOTIFICATION_TYPE_EMAIL);
        Host.newProcess();
        schedule(R.string.alertMark, NotificationHelper.NOTIFICATION_TYPE_DECISION);
        schedule(R.string.nasaEmailNotification, NotificationHelper.NOTIFICATION_TYPE_EMAIL);

        assertEquals(2, notificationAlarms(R.string.nasaEmailNotification).size());
    }

    private static void schedule(int text, int type) {
        // Schedules a notification of the given type one hour (3600) ahead; the trailing newline
        // on the text must match what notificationAlarms compares.
        NotificationHelper.userNotification(Host.app(), new DefaultPendingIntentBuilder(), null,
                Host.app().getString(text) + "\n", 3600, type, NotificationHelper.NOTIFICATION_CONTENT_TYPE_EMAIL);
    }

    private static List<ScheduledAlarm> notificationAlarms(int text) {
        List<ScheduledAlarm> found = new ArrayList<>();
        AlarmManager alarms = (AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE);
        // Keeps only deploy-notification alarms whose notification extra equals the resource text
        // plus a newline, the form schedule and the game use.
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (BaseAlarmReceiver.ACTION_DEPLOY_NOTIFICATION.equals(intent.getAction())
                    && (Host.app().getString(text) + "\n").equals(intent.getStringExtra(BaseAlarmReceiver.EXTRA_NOTIFICATION))) {
                found.add(alarm);
            }
        }
        return found;
    }
}

/*
 * Drives the watch sync through the game screen and MartianSyncService with no node paired. Clicks
 * and resets are stored as JSON events in the QUEUE preferences, each under a time key, and then
 * sent. Events received through onDataChanged are merged into the story. Received events older
 * than the stored ones are dropped, even after Host.newProcess, and a received reset empties the
 * queue down to itself. ShadowLog is cleared after the game starts, so each test matches only its
 * own sync-task log lines.
 */
package com.seldavo.storyengine.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;
import com.seldavo.storyengine.engine.TwineStoryState;
import com.seldavo.themartian.Host;
import com.seldavo.themartian.R;
import com.seldavo.themartian.activity.MainGameActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystem;

/** The watch sync as the game joins it, on the stand-in data layer with no watch paired. */
@RunWith(RobolectricTestRunner.class)
public class WatchSyncTest {
    /**
     * This preferences file holds the event queue. Its keys are millisecond times written as
     * strings, and its values are event JSON.
     */
    private static final String QUEUE = "com.seldavo.storyengine.EVENT_QUEUE";
    private ActivityController<MainGameActivity> controller;
    private MainGameActivity game;
    private TwineStoryState story;

    @Before
    public void startGame() {
        controller = Host.startGame();
        game = controller.get();
        story = TwineStoryState.sharedManager(Host.app());
        ShadowLog.clear();
    }

    @Test
    public void aClickAndAReplayAreRecordedStoredAndSent() throws Exception {
        // Row 2 holds the opening decision's answer buttons; link1 is answer index 0.
        Host.row(game, 2).findViewById(R.id.link1).performClick();

        JSONObject click = new JSONObject(onlyStoredEvent());
        assertEquals("LinkClickedEvent", click.getString("EventType"));
        assertEquals("Startabcz1", click.getString("PassageName"));
        assertEquals(0, click.getInt("LinkIndex"));
        // No watch is paired, so the payload goes to zero nodes, but it is still sent.
        assertTrue(logged("SendDataTask", "Sent payload #[1] to [0] nodes."));

        story.reset(false, true);
        // A reset replaces the queue, leaving the ResetEvent as the only stored event.
        assertEquals("ResetEvent", new JSONObject(onlyStoredEvent()).getString("EventType"));
    }

    @Test
    public void aGameStateRequestSendsTheQueueAndANewPeerAsksForIt() {
        MartianSyncService service = Robolectric.buildService(MartianSyncService.class).create().get();

        // An empty message on the game-state request path starts a send of the game state.
        service.onMessageReceived(new MessageEvent(MartianSyncService.GAME_STATE_REQUEST_PATH, new byte[0]));
        assertTrue(logged("MartianSyncBehavior", "SendDataTask started."));

        // A newly connected peer, here a node with id watch, is asked for its game state in turn.
        service.onPeerConnected(() -> "watch");
        assertTrue(logged("SendMessageTask", "Successfully started SendMessageTask for path [" + MartianSyncService.GAME_STATE_REQUEST_PATH + "]"));
    }

    @Test
    public void aReceivedClickIsMergedIntoTheStoryOnce() {
        // The key is one second past the current time, so the event is newer than anything stored.
        receive(ShadowSystem.currentTimeMillis() + 1000, "{\"EventType\":\"LinkClickedEvent\",\"PassageName\":\"Startabcz1\",\"LinkIndex\":0}");
        Host.advance(Duration.ofSeconds(5));

        // Panels is played exactly once and $trips reaches 1, so the merged click is applied a
        // single time.
        assertEquals(1, Collections.frequency(history(), "Panels"));
        assertEquals("1", story.getImmutableVariableList().get("$trips"));
    }

    @Test
    public void aReceivedAnswerThatThePhoneMustCatchUpToIsPlayedAfterItsAnswersRow() {
        Host.row(game, 2).findViewById(R.id.link1).performClick();
        Host.advance(Duration.ofSeconds(40));

        // The phone is still in the long wait when the watch's answer at Morning arrives. It must
        // play on to Morning and then apply that answer.
        receive(ShadowSystem.currentTimeMillis() + 1000, "{\"EventType\":\"LinkClickedEvent\",\"PassageName\":\"Morningabcz1\",\"LinkIndex\":1}");
        Host.advance(Duration.ofSeconds(30));
        List<String> ended = history();
        Host.advance(Duration.ofHours(3));

        // Nightabcz4 appears twice in the expected history. Three more hours add nothing after the
        // losing end.
        assertEquals(Arrays.asList("Start", "Startabcz1", "WAITLINK", "Panels", "Panelsabcz1", "Night", "Nightabcz1",
                "Nightabcz4", "Nightabcz4", "Morning", "Morningabcz1", "WAITLINK", "Lee's drop & wait",
                "Lee's drop & waitabcz1"), ended);
        assertEquals(ended, history());
        assertTrue(story.CheckIfGameIsOver());
        assertFalse(story.CheckIfGameIsWon());
    }

    @Test
    public void olderEventsAreSkippedEvenAfterARestartAndAReceivedResetClearsTheQueue() {
        Host.row(game, 2).findViewById(R.id.link1).performClick();
        // The stored key is the click's time; below, it is used to send an event one millisecond
        // older.
        long clicked = Long.parseLong(storedKeys().get(0));
        Host.advance(Duration.ofSeconds(5));
        controller.pause().stop().destroy();

        Host.newProcess();
        story = TwineStoryState.sharedManager(Host.app());
        // After the restart, an older click for answer 1 is neither stored nor played, so Inside
        // never appears.
        receive(clicked - 1, "{\"EventType\":\"LinkClickedEvent\",\"PassageName\":\"Startabcz1\",\"LinkIndex\":1}");
        Host.advance(Duration.ofSeconds(5));
        assertFalse(storedKeys().contains(Long.toString(clicked - 1)));
        assertFalse(history().contains("Inside"));

        long later = ShadowSystem.currentTimeMillis() + 1000;
        receive(later, "{\"EventType\":\"ResetEvent\"}");
        // The received reset leaves only its own key in the queue and takes the story back to
        // Start alone.
        assertEquals(Collections.singletonList(Long.toString(later)), storedKeys());
        assertEquals(Collections.singletonList("Start"), history());
    }

    private void receive(long key, String event) {
        // Each call builds a new service and puts the event under its key in a DataMap at the
        // game-state path. It then delivers the map as a single changed data item.
        MartianSyncService service = Robolectric.buildService(MartianSyncService.class).create().get();
        DataMap data = new DataMap();
        data.putString(Long.toString(key), event);
        Uri uri = new Uri.Builder().scheme("wear").path(MartianSyncService.GAME_STATE_PATH).build();
        service.onDataChanged(new DataEventBuffer(Collections.singletonList(
                new DataEvent(DataEvent.TYPE_CHANGED, new DataItem(uri, data)))));
    }

    private static List<String> storedKeys() {
        return new ArrayList<>(Host.app().getSharedPreferences(QUEUE, Context.MODE_PRIVATE).getAll().keySet());
    }

    private static String onlyStoredEvent() {
        // Fails unless the queue holds exactly one event, then returns that event's JSON.
        Map<String, ?> stored = Host.app().getSharedPreferences(QUEUE, Context.MODE_PRIVATE).getAll();
        assertEquals(1, stored.size());
        return (String) stored.values().iterator().next();
    }

    private static boolean logged(String tag, String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // Log messages must match in full; a substring does not count.
            if (message.equals(item.msg)) {
                return true;
            }
        }
        return false;
    }

    private List<String> history() {
        return Host.history(story);
    }
}

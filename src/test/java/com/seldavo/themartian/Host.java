package com.seldavo.themartian;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;

import com.seldavo.storyengine.engine.TwineStoryState;
import com.seldavo.storyengine.engine.TwineTimerService;
import com.seldavo.storyengine.engine.listener.ActivityVisibilityListener;
import com.seldavo.storyengine.model.passage.TwinePassage;
import com.seldavo.storyengine.model.passage.TwinePassageFactory;
import com.seldavo.storyengine.sync.MartianSyncBehavior;
import com.seldavo.storyengine.util.MRTNDefaultsManager;
import com.seldavo.storyengine.util.NotificationHelper;
import com.seldavo.storyengine.engine.TwineParser;
import com.seldavo.themartian.activity.MainGameActivity;
import com.seldavo.themartian.adapters.PassageAdapter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystem;

/**
 * Plays the part of the Android host under Robolectric: runs the services the app starts, fires
 * its alarms as time passes, plays its media, and can start the process anew (static state
 * dropped, preferences kept). Used by the tests and by the start example.
 */
public final class Host {
    private static final long START_OF_CLOCK = 1_800_000_000_000L;
    private static TwineTimerService timerService;

    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A new process: the app's static state is dropped, stored preferences stay. */
    public static void newProcess() {
        setStatic(TwineStoryState.class, "s_sharedManager", null);
        setStatic(TwineStoryState.class, "isGameOver", false);
        setStatic(TwineStoryState.class, "isGameWon", false);
        setStatic(TwineParser.class, "s_sharedManager", null);
        setStatic(MRTNDefaultsManager.class, "sharedMyManager", null);
        setStatic(MartianSyncBehavior.class, "instance", null);
        setStatic(MainGameActivity.class, "tss", null);
        setStatic(MainGameActivity.class, "audioManager", null);
        setStatic(MainGameActivity.class, "musicAudioManager", null);
        setStatic(MainGameActivity.class, "musicShouldStop", true);
        setStatic(MainGameActivity.class, "sentinel", false);
        setStatic(PassageAdapter.class, "allowAnyButton", false);
        setStatic(TwinePassageFactory.class, "cachedJsonArray", new JSONArray());
        setStatic(NotificationHelper.class, "emailNotificationCounter", 10);
        setStatic(TwineTimerService.class, "messageCodeCounter", 1);
        setStatic(TwineTimerService.class, "secondsPassed", 0.0);
        try {
            Field ids = ActivityVisibilityListener.class.getDeclaredField("activeActivityIDs");
            ids.setAccessible(true);
            ((List<?>) ids.get(ActivityVisibilityListener.getInstance())).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        timerService = null;
        // The app's clock (System.currentTimeMillis in its classes) is Robolectric's; it starts
        // at today's date, so stored times look as they would on a device.
        if (ShadowSystem.currentTimeMillis() < START_OF_CLOCK) {
            SystemClock.setCurrentTimeMillis(START_OF_CLOCK);
        }
        // Background work of AsyncTasks and loaders runs at once, on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Robolectric decodes no media: the host prepares each player at once and gives it a
        // track that no run plays to its end (Robolectric posts a looping track's next end twice
        // at each end, so a real 4 s loop would double its events every 4 s).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 0));
    }

    /** A new process whose game screen has run until the story asks for its first answer. */
    public static ActivityController<MainGameActivity> startGame() {
        newProcess();
        ActivityController<MainGameActivity> game = Robolectric.buildActivity(MainGameActivity.class).setup();
        advance(Duration.ofSeconds(15));
        return game;
    }

    /** Runs every service start the app asked for, the way the system would, until none is left. */
    public static void runServices() {
        idle();
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (intent.getComponent() != null
                    && TwineTimerService.class.getName().equals(intent.getComponent().getClassName())) {
                handle(intent);
            }
            idle();
        }
    }

    /** Lets the given time pass, firing each alarm when it falls due. */
    public static void advance(Duration duration) {
        long end = SystemClock.elapsedRealtime() + duration.toMillis();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        while (true) {
            runServices();
            ScheduledAlarm next = null;
            long nextDue = Long.MAX_VALUE;
            for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                long due = dueAt(alarm);
                if (due < nextDue) {
                    next = alarm;
                    nextDue = due;
                }
            }
            if (next == null || nextDue > end) {
                clockForward(end - SystemClock.elapsedRealtime());
                runServices();
                return;
            }
            clockForward(nextDue - SystemClock.elapsedRealtime());
            alarms.fireAlarm(next);
        }
    }

    /** The game screen's story row at the index, as its list builds it. */
    public static View row(Activity game, int index) {
        ListView list = game.findViewById(R.id.listpassage);
        return list.getAdapter().getView(index, null, list);
    }

    public static int rowCount(Activity game) {
        return ((ListView) game.findViewById(R.id.listpassage)).getAdapter().getCount();
    }

    /** The names of the passages in the story's history, in order. */
    public static List<String> history(TwineStoryState story) {
        List<String> names = new ArrayList<>();
        for (TwinePassage passage : story.getImmutablePassageList()) {
            names.add(passage.tId);
        }
        return names;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static long dueAt(ScheduledAlarm alarm) {
        boolean wallClock = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP;
        return wallClock
                ? alarm.triggerAtTime - ShadowSystem.currentTimeMillis() + SystemClock.elapsedRealtime()
                : alarm.triggerAtTime;
    }

    private static void clockForward(long millis) {
        if (millis > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        }
    }

    private static void handle(Intent intent) {
        if (timerService == null) {
            timerService = Robolectric.buildService(TwineTimerService.class).create().get();
        }
        try {
            Method onHandleIntent = TwineTimerService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(timerService, intent);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(type.getSimpleName() + "." + name, e);
        }
    }
}

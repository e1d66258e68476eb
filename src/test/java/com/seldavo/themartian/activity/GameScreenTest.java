/*
 * Drives the launch screens and the game screen under Robolectric as a player would, with Host
 * standing in for the system: it runs started services, fires alarms as simulated time passes, and
 * clears the app's static state before each test. Each test builds activities through Robolectric
 * controllers, taps views, lets time pass with Host.advance, and then checks which activity was
 * started next, what the story list's rows hold and which dialog is showing. The game tests share
 * the controller and game fields that startGame sets, so a test can recreate the screen and keep
 * reading rows from the new instance. Story lines are read through text(), which lets a line still
 * typing in finish first.
 */
package com.seldavo.themartian.activity;

import static com.seldavo.themartian.Host.row;
import static com.seldavo.themartian.Host.rowCount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.seldavo.storyengine.engine.TwineStoryState;
import com.seldavo.storyengine.model.passage.TwinePassage;
import com.seldavo.themartian.Host;
import com.seldavo.themartian.R;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The start screens and the game screen, played as a person would. */
@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
    /**
     * Kept so a test can recreate the game screen; game must be reassigned from it after a
     * recreate, because the old instance no longer holds the visible list.
     */
    private ActivityController<MainGameActivity> controller;
    private MainGameActivity game;

    @Before
    public void newProcess() {
        // Each test starts as a fresh process, so singletons, counters and the static flags of the
        // previous test don't leak into it.
        Host.newProcess();
    }

    @Test
    public void theSplashesLeadToTheWatchPromptOnceThenToTheGame() {
        ActivityController<SplashActivity> left = Robolectric.buildActivity(SplashActivity.class).setup();
        // A splash left with back is then taken down through pause, stop and destroy; the 3 s
        // afterwards cover the same delay after which a splash that stays would open the next
        // screen.
        left.get().onBackPressed();
        left.pause().stop().destroy();
        Host.advance(Duration.ofSeconds(3));
        assertNull("a splash left by back opens nothing", shadowOf(left.get()).getNextStartedActivity());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Host.advance(Duration.ofSeconds(3));
        // getNextStartedActivity removes the intent it returns, so each start can be checked once
        // and a later null means nothing else was started.
        Intent second = shadowOf(splash).getNextStartedActivity();
        assertEquals(SecondSplashActivity.class.getName(), second.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // A fresh process has no "was_wear_shown" flag, so this first tap leads to the watch
        // prompt; the second tap must not queue a second start.
        SecondSplashActivity firstTime = Robolectric.buildActivity(SecondSplashActivity.class, second).setup().get();
        firstTime.findViewById(R.id.splashLayout).performClick();
        firstTime.findViewById(R.id.splashLayout).performClick();
        assertEquals(AndroidWearPromptActivity.class.getName(),
                shadowOf(firstTime).getNextStartedActivity().getComponent().getClassName());
        assertNull("a second tap opens nothing more", shadowOf(firstTime).getNextStartedActivity());

        // With the flag stored, the second splash needs no tap: after its delay it opens the game
        // screen directly.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("was_wear_shown", true).apply();
        SecondSplashActivity later = Robolectric.buildActivity(SecondSplashActivity.class).setup().get();
        Host.advance(Duration.ofSeconds(3));
        assertEquals(MainGameActivity.class.getName(),
                shadowOf(later).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eitherPromptButtonOpensTheGameAndTheChoiceIsStored() {
        for (int button : new int[] {R.id.alertLeftButton, R.id.alertRightButton}) {
            // A new prompt activity for each button, since a tap finishes the prompt it was made
            // on.
            AndroidWearPromptActivity prompt = Robolectric.buildActivity(AndroidWearPromptActivity.class).setup().get();
            prompt.findViewById(button).performClick();

            assertEquals(MainGameActivity.class.getName(),
                    shadowOf(prompt).getNextStartedActivity().getComponent().getClassName());
            assertTrue(prompt.isFinishing());
            assertTrue(PreferenceManager.getDefaultSharedPreferences(Host.app()).getBoolean("was_wear_shown", false));
        }
    }

    @Test
    public void storyRowsTypeInWithTypingDotsAndAnAnswerMovesTheStory() {
        startGame();
        // One second after setup the newest row is still the typing placeholder, with its dots
        // layout shown and an animation of at least three frames.
        Host.advance(Duration.ofSeconds(1));
        View typing = row(game, rowCount(game) - 1);
        ImageView dots = typing.findViewById(R.id.waitingAnim);
        assertEquals(View.VISIBLE, typing.findViewById(R.id.anim_layout).getVisibility());
        assertTrue(((AnimationDrawable) dots.getDrawable()).getNumberOfFrames() >= 3);

        // After 15 more seconds row 2 holds the first decision, whose two link buttons carry the
        // answers.
        Host.advance(Duration.ofSeconds(15));
        View decision = row(game, 2);
        Button left = decision.findViewById(R.id.link1);
        Button right = decision.findViewById(R.id.link2);
        assertEquals("Clear the solar panels", left.getText().toString());
        assertEquals("Stay inside and save power", right.getText().toString());

        // The chosen answer's reply arrives as row 3; in row 2 the tapped button stays selected
        // and the other one is disabled.
        left.performClick();
        Host.advance(Duration.ofSeconds(1));
        assertEquals("I suit up and sweep the dust off every panel.", text(3));
        assertTrue(row(game, 2).findViewById(R.id.link1).isSelected());
        assertFalse(row(game, 2).findViewById(R.id.link2).isEnabled());

        // Once the rows fill the screen, the newest line types in one character after another
        ListView list = game.findViewById(R.id.listpassage);
        // Waits in 100 ms steps until the list holds at least 8 rows; the inner loop waits for
        // each new row, and the outer one stops once the count reaches 8.
        for (int rows = rowCount(game); rows < 8; rows = rowCount(game)) {
            while (rowCount(game) == rows) {
                Host.advance(Duration.ofMillis(100));
            }
        }
        // List children are only the rows on screen; walking back from the last child skips rows
        // whose content view is hidden, such as a typing placeholder, to find the newest shown
        // line.
        int newest = list.getChildCount() - 1;
        while (list.getChildAt(newest).findViewById(R.id.passageContent).getVisibility() != View.VISIBLE) {
            newest--;
        }
        TextView typed = list.getChildAt(newest).findViewById(R.id.passageContent);
        // Child indexes count from the first visible row, so adding getFirstVisiblePosition gives
        // the adapter position, e.g. first visible 3 and child 4 give item 7, whose rawContent is
        // the full line.
        String line = ((TwinePassage) list.getItemAtPosition(list.getFirstVisiblePosition() + newest)).rawContent;
        assertTrue(typed.getText().length() < line.length());
        // Idling the looper directly lets the typing run for 2 s without Host.advance, so no alarm
        // fires or service runs in between.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(line, typed.getText().toString());
    }

    @Test
    public void aGameScreenClosedBeforeItShowsClosesCleanly() {
        // Created and destroyed without being started or resumed, so teardown runs on a screen
        // that never showed.
        ActivityController<MainGameActivity> closed = Robolectric.buildActivity(MainGameActivity.class).create().destroy();
        assertTrue(closed.get().isDestroyed());
    }

    @Test
    public void theWaitRowChecksInWithTheCheckInLinkOrADefaultLine() {
        startGame();
        Host.advance(Duration.ofSeconds(15));
        row(game, 2).findViewById(R.id.link1).performClick();
        // Thirty seconds after the answer the newest row is a wait; its fast-forward control is
        // INVISIBLE here and only turns VISIBLE in the rewind test, for a wait already seen.
        Host.advance(Duration.ofSeconds(30));
        int wait = rowCount(game) - 1;
        assertEquals(View.VISIBLE, row(game, wait).findViewById(R.id.markWaiting).getVisibility());
        assertEquals(View.INVISIBLE, row(game, wait).findViewById(R.id.fastForward).getVisibility());

        // The first check-in through the speech mark answers with the story's own line.
        row(game, wait).findViewById(R.id.markSpeech).performClick();
        Host.advance(Duration.ofSeconds(10));
        assertEquals("Radio check. Mission control hears me loud and clear.", text(wait + 1));

        int secondWait = rowCount(game) - 1;
        // A second of idling before the tap on the second wait; this time the reply must be one of
        // the default check-in lines from the engine's resources.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        row(game, secondWait).findViewById(R.id.markSpeech).performClick();
        Host.advance(Duration.ofSeconds(5));
        String[] defaults = Host.app().getResources().getStringArray(com.seldavo.storyengine.R.array.kDefaultCheckinMsgs);
        assertTrue(Arrays.asList(defaults).contains(text(secondWait + 1)));
    }

    @Test
    public void theEndOpensItsMessageThenThePopupWhoseCloseRewindsAndReplayRestarts() {
        startGame();
        Host.advance(Duration.ofSeconds(15));
        row(game, 2).findViewById(R.id.link1).performClick();
        // Three hours let every timed wait on this path run out, so the last row offers its
        // answers; link2 there leads to the losing end.
        Host.advance(Duration.ofHours(3));
        row(game, rowCount(game) - 1).findViewById(R.id.link2).performClick();
        Host.advance(Duration.ofSeconds(30));

        // The end first opens its message screen, whose title comes as the "title" extra.
        Intent message = shadowOf(game).getNextStartedActivity();
        assertEquals(ReadMissionStatusActivity.class.getName(), message.getComponent().getClassName());
        assertEquals("Urgent: Signal Lost", message.getStringExtra("title"));
        ActivityController<ReadMissionStatusActivity> reader = Robolectric.buildActivity(ReadMissionStatusActivity.class, message).setup();
        reader.get().findViewById(R.id.closeButton).performClick();
        reader.pause().stop().destroy();
        // The game controller was never paused, so onResume is called by hand to bring the game
        // back after the reader closes; the next second lets the end popup appear.
        game.onResume();
        Host.advance(Duration.ofSeconds(1));

        Dialog unanswered = ShadowDialog.getLatestDialog();
        // A screen turned while the popup is up shows it again
        game = controller.recreate().get();
        Host.advance(Duration.ofSeconds(1));
        Dialog popup = ShadowDialog.getLatestDialog();
        assertNotSame(unanswered, popup);
        assertEquals(Host.app().getString(R.string.gameOverTitleLose),
                ((TextView) popup.findViewById(R.id.game_over_title)).getText().toString());
        // The left button of the losing popup closes it and rewinds.
        popup.findViewById(R.id.alertLeftButton).performClick();
        Host.advance(Duration.ofSeconds(1));

        // Rewind: an earlier answer can be chosen again, after a confirm prompt
        Button otherAnswer = row(game, 2).findViewById(R.id.link2);
        assertTrue(otherAnswer.isEnabled());
        // After the rewind the other answer in row 2 is enabled again; tapping it asks for
        // confirmation, and the right button of that prompt confirms.
        otherAnswer.performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(Host.app().getString(R.string.rewindTitle),
                ((TextView) confirm.findViewById(R.id.game_over_title)).getText().toString());
        confirm.findViewById(R.id.alertRightButton).performClick();
        Host.advance(Duration.ofSeconds(40));
        assertEquals("I stay inside and switch off everything I can.", text(3));
        // Taking the other branch clears the game-over state.
        assertFalse(TwineStoryState.sharedManager(Host.app()).CheckIfGameIsOver());

        // The wait already seen can now be skipped
        int wait = rowCount(game) - 1;
        View fastForward = row(game, wait).findViewById(R.id.fastForward);
        // This wait was already seen before the rewind, so fast-forward now shows, and skipping it
        // brings the next line within 10 s.
        assertEquals(View.VISIBLE, fastForward.getVisibility());
        fastForward.performClick();
        Host.advance(Duration.ofSeconds(10));
        assertEquals("Morning. The storm is gone and the sky is pink again.", text(wait + 1));

        // Replay from the end popup starts the story again
        row(game, rowCount(game) - 1).findViewById(R.id.link1).performClick();
        Host.advance(Duration.ofSeconds(30));
        message = shadowOf(game).getNextStartedActivity();
        reader = Robolectric.buildActivity(ReadMissionStatusActivity.class, message).setup();
        reader.get().onBackPressed();
        game.onResume();
        Host.advance(Duration.ofSeconds(1));
        popup = ShadowDialog.getLatestDialog();
        assertEquals(Host.app().getString(R.string.gameOverTitleWin),
                ((TextView) popup.findViewById(R.id.game_over_title)).getText().toString());
        // The right button of the winning popup replays: the list falls back to two rows starting
        // with the story's first line, and no further activity is started.
        popup.findViewById(R.id.alertRightButton).performClick();
        Host.advance(Duration.ofSeconds(1));
        assertEquals(2, rowCount(game));
        assertEquals("Log entry, sol 6. The dust storm has passed over the habitat.", text(0));
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    private void startGame() {
        // Keeps the controller for a later recreate and checks that the story list exists before
        // any test reads rows.
        controller = Robolectric.buildActivity(MainGameActivity.class).setup();
        game = controller.get();
        assertNotNull(game.findViewById(R.id.listpassage));
    }

    /**
     * The row is built from the adapter first; the 10 s of looper idling then let any typing in it
     * finish, without firing alarms, which only Host.advance does.
     */
    private String text(int index) {
        View row = row(game, index);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        return ((TextView) row.findViewById(R.id.passageContent)).getText().toString();
    }
}

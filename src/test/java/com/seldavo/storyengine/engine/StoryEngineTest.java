/*
 * Plays the app's own story asset through TwineStoryState with time moved by Host.advance. Each
 * test starts like a first run: it resets the story and lets 15 seconds pass, which leaves it at
 * the opening decision. Answers are given with onLinkClicked, then the test checks history,
 * variables, messages and specialists. Restart tests save, call Host.newProcess and fetch the
 * shared manager again, calling startTimersOnStoryState before moving time so that pending waits
 * go on. The helpers map passages and messages to their ids and fail early when no current passage
 * is loaded.
 */
package com.seldavo.storyengine.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.gson.Gson;
import com.seldavo.storyengine.model.Specialist;
import com.seldavo.storyengine.model.TwineMessage;
import com.seldavo.storyengine.model.TwineOperation;
import com.seldavo.storyengine.model.passage.TwineLinkWaitPassage;
import com.seldavo.storyengine.model.passage.TwinePassage;
import com.seldavo.storyengine.model.passage.TwineWaitPassage;
import com.seldavo.storyengine.util.MRTNDefaultsManager;
import com.seldavo.themartian.Host;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The engine with the app's own story, started and driven as the app does it. */
@RunWith(RobolectricTestRunner.class)
public class StoryEngineTest {
    private TwineStoryState story;

    @Before
    public void startStory() {
        Host.newProcess();
        story = TwineStoryState.sharedManager(Host.app());
        MRTNDefaultsManager.sharedManager(Host.app()).createDefaultsWithCurrentState();
        // What the game screen does on the first run
        story.reset(true, false);
        // These 15 seconds take the story from Start through Startabcz1 to the WAITLINK decision,
        // the history that the restart test lists.
        Host.advance(Duration.ofSeconds(15));
    }

    @Test
    public void theStoryAssetIsParsedIntoPassagesMessagesAndSpecialists() {
        assertEquals("Startabcz1", story.passageForTitle("Start").links.get(0).target);
        TwineMessage message = story.getMessageForTitle("MSG_power");
        assertEquals("Flight Director", message.sender);
        assertEquals("Power Is Back", message.subject);
        // The image name keeps its image: prefix and full asset URL, and the content has its
        // entities decoded.
        assertEquals("image:file:///android_asset/images/panel.png", message.imageName);
        assertTrue(message.content.contains("Good work & keep"));
        // The two specialists are the Flight Director and the Botanist, both looked up in the
        // specialist test.
        assertEquals(2, story.getSpecialists().size());
    }

    @Test
    public void aDecisionWaitsForTheAnswerAndTheAnswerDrivesTheStory() {
        TwinePassage decision = story.getCurrentPassage();
        // The answer buttons belong to a link-wait passage, and its two links are the two answers.
        assertTrue(decision instanceof TwineLinkWaitPassage);
        assertEquals(2, decision.links.size());

        decision.onLinkClicked(Host.app(), 0, false);
        Host.advance(Duration.ofSeconds(20));

        // Variables are read back as strings. Answer 0 sets $power to 2, so the Night ladder takes
        // its if branch, abcz1, and not the else branch, abcz3.
        assertEquals("2", story.getImmutableVariableList().get("$power"));
        assertEquals("1", story.getImmutableVariableList().get("$trips"));
        List<String> seen = history();
        assertTrue(seen.contains("Panelsabcz1"));
        assertTrue("the if branch holds", seen.contains("Nightabcz1"));
        assertFalse(seen.contains("Nightabcz3"));
    }

    @Test
    public void theOtherAnswerFallsThroughTheLadderToTheElseBranch() {
        story.getCurrentPassage().onLinkClicked(Host.app(), 1, false);
        Host.advance(Duration.ofSeconds(20));

        // Answer 1 leaves $power at 1, so neither the if nor the elseif holds and only the else
        // branch is played.
        assertEquals("1", story.getImmutableVariableList().get("$power"));
        assertTrue(history().contains("Nightabcz3"));
        assertFalse(history().contains("Nightabcz1"));
        assertFalse(history().contains("Nightabcz2"));
    }

    @Test
    public void aLongWaitHoldsTheStoryUntilItsTimeAndSendsMessagesMeanwhile() {
        story.getCurrentPassage().onLinkClicked(Host.app(), 0, false);
        Host.advance(Duration.ofSeconds(40));

        // Forty seconds after answer 0, the story sits in a wait passage and MSG_power has arrived
        // after the opening MSG_flight.
        assertTrue(story.getCurrentPassage() instanceof TwineWaitPassage);
        assertEquals(2, story.getMessages().size());
        assertEquals("MSG_power", story.getMessages().lastElement().tId);

        // The wait has not ended 100 minutes 40 seconds after the answer, but it has ended by 130
        // minutes 40 seconds.
        Host.advance(Duration.ofMinutes(100));
        assertTrue(story.getCurrentPassage() instanceof TwineWaitPassage);

        Host.advance(Duration.ofMinutes(30));
        assertTrue(history().contains("Morningabcz1"));
    }

    @Test
    public void theCheckInLinkAndTheDefaultCheckIn() {
        story.getCurrentPassage().onLinkClicked(Host.app(), 1, false);
        Host.advance(Duration.ofSeconds(30));
        // Answer 1 reaches Nightabcz4 within 30 seconds; link 1 of that passage is its check-in
        // link.
        TwinePassage beforeWait = story.passageForTitle("Nightabcz4");

        beforeWait.onLinkClicked(Host.app(), 1, false);
        Host.advance(Duration.ofSeconds(10));
        assertTrue(history().contains("Checkin"));
        assertTrue(story.getCurrentPassage() instanceof TwineWaitPassage);

        // makeDefaultCheckIn appends a generated passage to the end of the passage list. Its id
        // starts with Checkingeneratedcheckin and it has some text.
        story.makeDefaultCheckIn();
        TwinePassage checkIn = story.getImmutablePassageList().get(story.getImmutablePassageList().size() - 1);
        assertTrue(checkIn.tId.startsWith("Checkingeneratedcheckin"));
        assertTrue(checkIn.rawContent.length() > 0);
    }

    @Test
    public void aSpecialistLineUnlocksTheSpecialistAndSendsItsIntroMessage() {
        assertEquals("MSG_flight", story.getMessages().firstElement().tId);
        // The Flight Director is open from the start, with its intro MSG_flight first in the list.
        // The Botanist stays locked until a story line unlocks it.
        assertFalse(specialist("Flight Director").isLocked);
        assertTrue(specialist("Botanist").isLocked);

        playToMorning();

        assertFalse(specialist("Botanist").isLocked);
        // Unlocking also sets a variable named after the specialist to 1 and sends that
        // specialist's intro message.
        assertEquals("1", story.getImmutableVariableList().get("$Botanist"));
        assertEquals("MSG_botanist", story.getMessages().lastElement().tId);
    }

    @Test
    public void anEndPassageWithEndInItsNameWinsAndSendsItsMessage() {
        playToMorning();
        story.getCurrentPassage().onLinkClicked(Host.app(), 0, false);
        Host.advance(Duration.ofSeconds(30));

        // Link 0 from Morning reaches an end passage that counts as won, which sends MSG_rescue.
        assertTrue(story.CheckIfGameIsOver());
        assertTrue(story.CheckIfGameIsWon());
        assertEquals("MSG_rescue", story.getMessages().lastElement().tId);
    }

    @Test
    public void anyOtherEndPassageLoses() {
        playToMorning();
        story.getCurrentPassage().onLinkClicked(Host.app(), 1, false);
        Host.advance(Duration.ofSeconds(30));

        // Link 1 reaches the losing end passage, whose name holds entities in the asset. The
        // passage is found under its decoded name, and its message is urgent.
        assertTrue("a name with entities is found", history().contains("Lee's drop & wait"));
        assertTrue(story.CheckIfGameIsOver());
        assertFalse(story.CheckIfGameIsWon());
        assertTrue(story.getMessages().lastElement().isUrgent);
    }

    @Test
    public void aRestartResumesWhereThePlayerWas() {
        story.getCurrentPassage().onLinkClicked(Host.app(), 0, false);
        Host.advance(Duration.ofSeconds(40));
        // saveCurrentState takes the state to save as its argument. The history after the restart
        // must equal this list.
        story.saveCurrentState(story);
        List<String> before = history();

        Host.newProcess();
        TwineStoryState restarted = TwineStoryState.sharedManager(Host.app());

        assertEquals(before, historyOf(restarted));
        // The restored current passage is still the wait. Only after startTimersOnStoryState does
        // a two-hour advance bring Morningabcz1.
        assertTrue(restarted.getCurrentPassage() instanceof TwineWaitPassage);
        restarted.startTimersOnStoryState();
        Host.advance(Duration.ofHours(2));
        assertTrue(historyOf(restarted).contains("Morningabcz1"));
    }

    @Test
    public void aRestartAtADecisionKeepsWaitingForItsAnswer() {
        // Saves right at the opening decision. After the restart and 15 seconds, the history has
        // not grown past WAITLINK, and the answer still works.
        story.saveCurrentState(story);

        Host.newProcess();
        TwineStoryState restarted = TwineStoryState.sharedManager(Host.app());
        restarted.startTimersOnStoryState();
        Host.advance(Duration.ofSeconds(15));

        assertEquals(Arrays.asList("Start", "Startabcz1", "WAITLINK"), historyOf(restarted));
        restarted.getCurrentPassage().onLinkClicked(Host.app(), 0, false);
        Host.advance(Duration.ofSeconds(20));
        assertEquals("2", restarted.getImmutableVariableList().get("$power"));
    }

    @Test
    public void aSaveInTheOlderFormatIsResumedAndThenSavedWhole() {
        story.saveCurrentState(story);
        // Overwrites passageHistory with a plain Gson array of the passages, the older save
        // format, before the restart.
        Host.app().getSharedPreferences("saveState", 0).edit()
                .putString("passageHistory", new Gson().toJson(story.getImmutablePassageList())).apply();

        Host.newProcess();
        TwineStoryState restarted = TwineStoryState.sharedManager(Host.app());
        restarted.startTimersOnStoryState();
        Host.advance(Duration.ofSeconds(15));
        restarted.getCurrentPassage().onLinkClicked(Host.app(), 0, false);
        Host.advance(Duration.ofSeconds(20));
        restarted.saveCurrentState(restarted);
        List<String> played = historyOf(restarted);

        // The history after a further restart must match what was played, so the save written
        // after resuming holds all of it.
        Host.newProcess();
        assertEquals(played, historyOf(TwineStoryState.sharedManager(Host.app())));
    }

    @Test
    public void aMessagePendingOverARestartArrivesBesideLaterOnesAndAResetCancelsEveryPendingOne() {
        story.getCurrentPassage().onLinkClicked(Host.app(), 0, false);
        // The process is replaced 5 seconds after the answer, while MSG_power is still to come.
        Host.advance(Duration.ofSeconds(5));

        Host.newProcess();
        // Two messages are scheduled through TwineTimerService, each with a 60 second delay, and
        // both must land beside MSG_power.
        scheduleMessage("MSG_rescue");
        scheduleMessage("MSG_lost");
        Host.advance(Duration.ofSeconds(60));
        TwineStoryState restarted = TwineStoryState.sharedManager(Host.app());
        assertTrue(messagesOf(restarted).containsAll(Arrays.asList("MSG_power", "MSG_rescue", "MSG_lost")));

        // A third scheduled message is handed to the service, then reset(false, true) comes before
        // its 60 seconds are up. Afterwards no MSG_rescue is in the list, neither the delivered
        // one nor the pending one.
        scheduleMessage("MSG_rescue");
        Host.runServices();
        restarted.reset(false, true);
        Host.advance(Duration.ofSeconds(60));
        assertFalse(messagesOf(restarted).contains("MSG_rescue"));
    }

    private static void scheduleMessage(String name) {
        Host.app().startService(new Intent(Host.app(), TwineTimerService.class)
                .setAction(TwineTimerService.ACTION_SCHEDULE_MESSAGE)
                .putExtra(TwineTimerService.EXTRA_MESSAGE_NAME, name)
                .putExtra(TwineTimerService.EXTRA_DELAY_SECONDS, 60L));
    }

    private static List<String> messagesOf(TwineStoryState state) {
        List<String> names = new ArrayList<>();
        for (TwineMessage message : state.getMessages()) {
            names.add(message.tId);
        }
        return names;
    }

    @Test
    public void aSaveThatCannotBeReadStartsTheStoryAfresh() {
        // A save whose currentPassage is not valid JSON leaves the restarted state with no current
        // passage. A fresh reset then starts at Start.
        Host.app().getSharedPreferences("saveState", 0).edit().putString("currentPassage", "{broken").apply();

        Host.newProcess();
        TwineStoryState restarted = TwineStoryState.sharedManager(Host.app());

        assertNull(restarted.getCurrentPassage());
        restarted.reset(true, false);
        assertEquals("Start", restarted.getCurrentPassage().tId);
    }

    @Test
    public void aCheckInFollowsTheCheckInLinkOnceReleasedAndItsWaitLeavesTheStoryAsWritten() {
        story.getCurrentPassage().onLinkClicked(Host.app(), 0, false);
        Host.advance(Duration.ofSeconds(40));

        // During the long wait, checkInOnCharacter follows the Checkin link within 10 seconds.
        story.checkInOnCharacter();
        Host.advance(Duration.ofSeconds(10));
        assertTrue(history().contains("Checkin"));

        TwinePassage checkIn = story.passageForTitle("Checkin");
        // copyIntoWaitPassage takes the elapsed seconds off the link time on a copy: 3600 − 600 =
        // 3000. Checkin's own link keeps 3600.
        assertEquals(3000.0, story.copyIntoWaitPassage(checkIn, 600).links.get(0).durationInSeconds, 0);
        assertEquals(3600.0, checkIn.links.get(0).durationInSeconds, 0);
    }

    @Test
    public void textValuesUnsetNamesAndPassagesWithoutLinksDoNotStopTheStory() {
        TwineOperation text = new TwineOperation();
        // The operation carries only a text value, yet the Night ladder still has to pick a
        // branch; it picks the else branch, Nightabcz3.
        text.value = "high";
        story.updateVariablesWithDictionary(Collections.singletonMap("$power", text));
        story.setCurrentPassage(story.passageForTitle("Nightabcz1"));
        assertTrue("text counts as 0", history().contains("Nightabcz3"));

        TwinePassage note = new TwinePassage();
        note.tId = "Note";
        // $rover is never set and the passage has no links. Adding it still succeeds, and its text
        // is left unchanged.
        note.rawContent = "Signal from $rover.";
        assertTrue(story.addPassageToHistory(note));
        assertEquals("Signal from $rover.", note.rawContent);
    }

    private void playToMorning() {
        story.getCurrentPassage().onLinkClicked(Host.app(), 0, false);
        // Three hours cover the long wait, leaving the story at the Morning decision.
        Host.advance(Duration.ofHours(3));
    }

    private Specialist specialist(String title) {
        // Specialists are matched by title among the map's values; a missing one fails the test
        // with its title.
        for (Object value : story.getSpecialists().values()) {
            if (title.equals(((Specialist) value).title)) {
                return (Specialist) value;
            }
        }
        throw new AssertionError(title);
    }

    private List<String> history() {
        return historyOf(story);
    }

    private static List<String> historyOf(TwineStoryState state) {
        // Failing here points at a state that did not load, before Host.history reads it.
        assertNotNull(state.getCurrentPassage());
        return Host.history(state);
    }
}

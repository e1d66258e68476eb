/*
 * Keeps the running state of a branching story for an Android app as one shared instance: the
 * parsed story dictionary of passages and messages, the passage history, story variables,
 * delivered messages and the game-over flags. Passages enter through setCurrentPassage, which
 * evaluates their conditions against the variables, applies variable changes, schedules messages
 * and unlocks specialists, then appends the passage with addPassageToHistory. resolveLinkAction
 * then asks TwineTimerService to deliver the next passage, a reply or a timer target after a
 * delay, and link clicks go back to that service. State is written as JSON through Gson into
 * several SharedPreferences files: saveSelf writes a snapshot built by saveSelfToState at most
 * once per ten seconds, reset paths write at once, and loadUpStateWithDefaults restores or
 * reparses on startup depending on a stored version string. Registered StoryEventListener objects
 * and a broadcast of ACTION_STORY_STATE_UPDATED learn of each change.
 */
package com.seldavo.storyengine.engine;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.seldavo.storyengine.R;
import com.seldavo.storyengine.engine.listener.ActivityVisibilityListener;
import com.seldavo.storyengine.model.Specialist;
import com.seldavo.storyengine.model.TwineConditional;
import com.seldavo.storyengine.model.TwineMessage;
import com.seldavo.storyengine.model.TwineOperation;
import com.seldavo.storyengine.model.link.TwineLink;
import com.seldavo.storyengine.model.passage.TwineLinkWaitPassage;
import com.seldavo.storyengine.model.passage.TwinePassage;
import com.seldavo.storyengine.model.passage.TwinePassageFactory;
import com.seldavo.storyengine.model.passage.TwineWaitPassage;
import com.seldavo.storyengine.util.MRTNDefaultsManager;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Used through sharedManager; the protected constructors also create short-lived snapshot
 * instances that only carry fields between memory and storage and are never initialized.
 */
public class TwineStoryState {
    /**
     * Action of the broadcast sent by updateListeners after every round of onStoryUpdate
     * callbacks, so components without a registered listener can still refresh.
     */
    public static final String ACTION_STORY_STATE_UPDATED = "com.seldavo.storyengine.engine.ACTION_STORY_STATE_UPDATED";

    /**
     * Codes stored by setNextPassageType and read by getNextPassageType; the numbers are not in
     * declaration order, and NEW_PASSAGE_PROCESSED (0) is the value after construction and after
     * reset, while makeDefaultCheckIn sets the message code.
     */
    public static final int NEW_PASSAGE_TYPE_DECISION = 1;
    public static final int NEW_PASSAGE_TYPE_WAIT = 3;
    public static final int NEW_PASSAGE_TYPE_MESSAGE = 2;
    public static final int NEW_PASSAGE_TYPE_TEXT = 4;
    public static final int NEW_PASSAGE_PROCESSED = 0;
    /**
     * Set by setCurrentPassage for any non-null passage, even one whose conditions then fail, or
     * directly by bypassCurrentPassage on restore; reset sets it to null before looking up Start
     * again.
     */
    private TwinePassage currentPassage;
    /**
     * Looked up from the target of the last clicked link at click time; in this class it is only
     * carried through snapshots, saves and restores.
     */
    private TwinePassage nextPassage;

    public synchronized TwinePassage getCurrentPassage() {
        return currentPassage;
    }

    /**
     * Final so the view from getImmutablePassageList keeps following later changes;
     * addPassageToHistory refuses a passage already present by equals, so each entry appears once.
     */
    private final Vector<TwinePassage> passageHistory = new Vector<TwinePassage>();

    /**
     * In-memory list of passage titles offered for fast-forward, mirrored into the
     * "fastForwardHistory" preferences; saveFastForwardPassages reloads it from there whenever it
     * is empty.
     */
    private Vector<String> fastForwardHistory = new Vector<>();
    /**
     * One-shot gate for resetToLinkAtIndex: rewind opens it, and resetToLinkAtIndex closes it
     * again before doing any work.
     */
    private boolean allowRewind;
    /**
     * Callbacks run in registration order on whichever thread changes the state.
     */
    private final List<StoryEventListener> listeners = new ArrayList<>();
    /**
     * Holds one of the NEW_PASSAGE_ constants for the reader of getNextPassageType.
     */
    private int newPassageType;

    /**
     * A listener already in the list is not added twice, so it never gets duplicate callbacks.
     */
    public final void registerListener(StoryEventListener listener) {
        if (!this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }

    public final void removeListener(StoryEventListener listener) {
        listeners.remove(listener);
    }

    /**
     * Each method is called synchronously from the state change that causes it, so a slow listener
     * delays the story engine itself.
     */
    public interface StoryEventListener {
        void onStoryReset(boolean wasExternallyTriggered);

        void onStoryUpdate();

        void onStoryEnd();

        /**
         * Fired only when the click method is called with shouldNotify set; the immediate variant
         * always reports shouldFastForward as true.
         */
        void onLinkClicked(TwinePassage passage, int linkIndex, boolean shouldFastForward);

        /**
         * futureSeconds is the delay from the passage's messagesToShow, truncated to whole
         * seconds; message is null when the title is not in the story dictionary.
         */
        void onNewMessage(TwineMessage message, long futureSeconds);
    }

    /**
     * Preferences name handed to loadUpStateWithDefaults as userDefaultsPath;
     * forceReparseStoryWithName opens preferences under that path.
     */
    private static final String kSuiteName = "group.com.seldavo.LLTwineEngine";
    /**
     * Name of the preferences file holding one Gson-serialized Specialist per key "Specialist"
     * plus an index; initialize installs it as specialistKey.
     */
    private static final String SPECIALISTS_KEY = "specialistsDict";
    /**
     * Only copied between the live state, snapshots and the saved file in this class.
     */
    private Date appLastClosedAtDate;
    /**
     * Static, so the flags are shared by the live instance and every snapshot; saveCurrentState
     * and loadCurrentState read and write these shared values directly.
     */
    private static boolean isGameOver;
    private static boolean isGameWon;
    /**
     * Moment after which checkInOnCharacter may follow the check-in link in slot 1; set by
     * resolveLinkAction when an auto-link passage carries such a link.
     */
    private Date checkInReleaseDate;
    /**
     * Expected delivery time of the next scheduled passage; startTimersOnStoryState uses it to
     * work out how much of a link's wait has already passed.
     */
    private Date passageReleaseDate;
    /**
     * Set when a non-auto link has been handed to the timer service, so a repeated
     * resolveLinkAction does not schedule it again; only resetToLinkAtIndex and the setter clear
     * it.
     */
    private boolean isWaitingForLink;
    /**
     * Set when an auto link's long wait was replaced by the two-second minimum; resolveLinkAction
     * never clears it, only resetToLinkAtIndex and the setter do.
     */
    private boolean isLongWaitLink;

    public boolean isWaitingForLink() {
        return isWaitingForLink;
    }

    public boolean isLongWaitLink() {
        return isLongWaitLink;
    }

    public synchronized void setIsWaitingForLink(boolean newIsWaitingForLink) {
        isWaitingForLink = newIsWaitingForLink;
    }

    public void setIsLongWaitLink(boolean newIsLongWaitLink) {
        isLongWaitLink = newIsLongWaitLink;
    }

    /**
     * Preferences path from the last load; it is not used to open the save files, which have fixed
     * names.
     */
    private String userDefaultsPath;
    /**
     * Handed to the parser by loadStoryByName; in this class it only gets a value from a restored
     * snapshot.
     */
    private Date lastModified;
    /**
     * Null means no save has happened, which makes the first saveSelf write at once.
     */
    private Date lastSavedDate = null;
    /**
     * The name, URL and durations of the last load are kept so reset can reparse the same story
     * with the same parameters.
     */
    private String storyName;
    private String storyURL;
    private double defaultLinkDuration;
    private double defaultMessageDuration;
    private double multiplier;
    /**
     * Maps each passage or message title to its TwinePassage or TwineMessage; passageForTitle and
     * getMessageForTitle cast the value to the type they expect.
     */
    private Map<String, Object> storyDict = new HashMap<>();
    /**
     * Titles of delivered messages in arrival order; addToMessages keeps it free of duplicates.
     */
    private Vector<String> allMessages = new Vector<>();
    /**
     * Raised by addToMessages, lowered only when saveMessageReadState marks a message read, and
     * zeroed by resetToPassageNamed on a Start reset.
     */
    private int unreadMessageCount = 0;
    private double minLinkDuration;
    /**
     * Static copy of the story's maxLinkDur; an auto link waiting longer than this is treated as a
     * long wait by resolveLinkAction and copyIntoWaitPassage.
     */
    private static double longestTypingSpeed;
    /**
     * Stays null until initialize sets it, and every specialist method opens its preferences file
     * by this name.
     */
    private String specialistKey = null;

    /**
     * Read-only view over the live history, so it reflects later additions and removals.
     */
    public List<TwinePassage> getImmutablePassageList() {
        return Collections.unmodifiableList(passageHistory);
    }

    public synchronized List<TwinePassage> getMutableCopyPassageList(){
        final List<TwinePassage> result = new ArrayList<>();
        result.addAll(passageHistory);
        return result;
    }

    /**
     * The view wraps the map that is current when it is taken; reset and resetToPassageNamed
     * install a new map, so an earlier view keeps showing the old values.
     */
    public Map<String, String> getImmutableVariableList(){
        return Collections.unmodifiableMap(variables);
    }

    public static double getLongestTypingSpeed(){
        return longestTypingSpeed;
    }

    public void setSpecialistKey(String theKey) {
        specialistKey = theKey;
    }

    /**
     * Every passage that was ever in the history, in order of first appearance;
     * UpdateTotalPassageHistory adds to it before rewinds, no method here removes entries, and
     * loadDataFromState replaces the whole list.
     */
    private Vector<Object> totalPassageHistory = new Vector<Object>();
    /**
     * Variable names mapped to text values; numbers are stored as decimal text so
     * updateVariablesWithDictionary and updateConditionsWithVariableValues can parse them back.
     */
    private Map<String, String> variables = new HashMap<String, String>();

    //Singleton
    private static TwineStoryState s_sharedManager = null;

    /**
     * Application context, so the long-lived singleton never holds an activity.
     */
    private final Context context;

    /**
     * Durations are in seconds; FIRST_TIME_PASSAGE_DELAY is in milliseconds and gives a new player
     * three seconds before the first link resolves.
     */
    private static final double DEFAULT_LINK_DURATION = 3.0;
    private static final double MIN_LINK_DURATION = 2.0;
    private static final String STORY_CDN ="https://cdn.example/stories/";
    private static final int FIRST_TIME_PASSAGE_DELAY = 3000;

    /**
     * Class-locked lazy creation, so initialize runs exactly once; later calls ignore their
     * context argument and return the same instance.
     */
    public static synchronized TwineStoryState sharedManager(Context context) {
        if (s_sharedManager == null) {
            s_sharedManager = new TwineStoryState(context.getApplicationContext());
            s_sharedManager.initialize();
        }

        return s_sharedManager;
    }

    /**
     * Sets only the basic fields; specialistKey stays null and nothing is loaded, which is why
     * snapshot instances built with it are used only as data holders.
     */
    protected TwineStoryState(Context context, String suiteName){
        userDefaultsPath = suiteName;
        isWaitingForLink = false;
        this.context = context.getApplicationContext();
        allowRewind = false;
        newPassageType = NEW_PASSAGE_PROCESSED;
    }

    /**
     * Snapshot constructor with an empty preferences path.
     */
    protected TwineStoryState(Context context) {
        this(context, "");
    }

    /**
     * Startup sequence: register for activity visibility, install the specialist key before any
     * specialist access, build the story name and URL, restore or parse the story, then reparse if
     * the language changed.
     */
    private void initialize() {
        ActivityVisibilityListener.getInstance().registerReceiver(context);

        setSpecialistKey(SPECIALISTS_KEY);

        // A default message delay of one hour (60 × 60 = 3600 seconds); maxLinkDur 9.9 becomes
        // longestTypingSpeed, so auto links over 9.9 seconds count as long waits.
        StorySettings storySettings = new StorySettings();
        storySettings.version = 1.0;
        storySettings.dfltLinkDur = DEFAULT_LINK_DURATION;
        storySettings.dfltMsgDur = 60.0 * 60.0;
        storySettings.readingMultiplier = 1.0;
        storySettings.minLinkDur = MIN_LINK_DURATION;
        storySettings.maxLinkDur = 9.9;

        // Did the language change?
        boolean languageChanged = MRTNDefaultsManager.sharedManager(context).didLanguageChange();

        // Get the story files based on their language extension
        String localizedExtension = context.getResources().getString(R.string.localized_file_extension);
        String title =  context.getResources().getString(R.string.storyName);
        String urlTitle = title.replace(" ", "+");
        // The story name passed on is the storyName resource plus the localized extension; the
        // URL takes the same name with spaces turned into "+".
        title = title + localizedExtension;
        String finalURL = STORY_CDN + urlTitle + localizedExtension;

        // Saved history and variables are restored first; when the language changed, only the
        // story dictionary is then parsed again from the localized file, leaving the restored
        // history in place.
        loadUpStateWithDefaults(kSuiteName, title, finalURL, storySettings.dfltLinkDur, storySettings.dfltMsgDur, storySettings.readingMultiplier, storySettings.minLinkDur, storySettings.maxLinkDur);

        if (languageChanged) {
            // Reparse the story with the new localized text.
            forceReparseStoryWithName(title, finalURL, storySettings.dfltLinkDur, storySettings.dfltMsgDur, storySettings.readingMultiplier, storySettings.minLinkDur, storySettings.maxLinkDur);
        }
    }

    /*
        Attempt to add a passage to the history list; returns whether it was added.
    * */

    public synchronized boolean addPassageToHistory(TwinePassage psg) {
        // A null passage ends the game as a loss and returns false; a passage already present
        // returns false with no change; otherwise it is stored, and either its empty first-link
        // target ends the game or its links are scheduled, saved and announced, returning true.
        TwineLink currentLink = null;
        if (psg == null) {
            endTheGame(false);
            Log.w(getClass().getSimpleName(), "Attempted to add a null passage to the Story State; ignoring.");
            return false;
        } else if (passageHistory.contains(psg)) {
            System.out.println("TwineStoryState::addPassageToHistory - WARNING! Attempting to add duplicate passage to history.");

            return false;
        } else {
            // Variable values are placed into the text before the passage is stored, so listeners
            // see substituted content.
            includeInlineVariablesInPassage(psg);

            passageHistory.add(psg);

            // Only the first link decides whether the passage ends the story or keeps it going.
            if (psg.links.size() > 0 && psg.links.elementAt( 0 ) != null) {
                currentLink = psg.links.elementAt(0);
            } else {
                System.out.println("TwineStoryState::addPassageToHistory - WARNING! passage.links[0] has no/invalid data.");

                System.out.println("TwineStoryState::addPassageToHistory - passage:"+psg.tId+" may be an end of game passage or have malformed link.");
            }

            // An empty target on the first link marks an end passage; the passage stays in
            // history, and a title containing "end_" counts as a win.
            if (currentLink != null && currentLink.target.isEmpty()) {
                //Need to end the game.
                Log.w(getClass().getSimpleName(), "Found an end link in latest history passage; ending the game.");
                endTheGame(psg.tId.contains("end_"));
                return false;
            } else {
                // Zero seconds have passed because the passage has only just arrived.
                resolveLinkAction(psg, 0.0);
                saveSelf();
                updateListeners();

                Log.d(getClass().getSimpleName(), "Successfully added passage [" + psg.tId + "] to history.");
                return true;
            }
        }
    }

    /**
     * Takes one of three paths: an auto first link schedules its target after the link's duration
     * minus timePassed; a non-auto first link schedules the current passage once, with a delay
     * based on its text length; otherwise a passage with more than two links whose last link is a
     * timer link schedules that target.
     */
    public void resolveLinkAction(TwinePassage psg, double timePassed) {
        // A passage with no links, kept in history by addPassageToHistory, schedules nothing.
        TwineLink currentLink = psg.links.size() > 0 ? psg.links.elementAt(0) : null;
        Date nowDate = new Date();
        double typingSpeed;

        /*Check the conditions of the link.  If we're auto-linking, then we can go ahead and short circuit and queue up
         * The next passage, otherwise we need to set waiting for link to true and queue up a timer */
        if (currentLink != null && currentLink.isAutoLink()) {

            // The actual waiting is done by TwineTimerService; this method only computes the delay
            // and hands it over.
            Intent intent = new Intent(context, TwineTimerService.class);
            intent.setAction(TwineTimerService.ACTION_SCHEDULE_NEXT_PASSAGE);
            intent.putExtra(TwineTimerService.EXTRA_PASSAGE_NAME, currentLink.target);

            // Long-wait test: a passage that is not already a wait passage, with a check-in link
            // in slot 1 or an auto link longer than longestTypingSpeed, is released after
            // MIN_LINK_DURATION instead. Example: a 30-second link with a limit of 9.9 gets a
            // 2-second delay and sets isLongWaitLink.
            if(!TwineWaitPassage.class.getSimpleName().equals(psg.getType())
                    && ((psg.links.size() >= 2 && psg.links.elementAt(1).isCheckInLink())
                    || (psg.links.elementAt(0).durationInSeconds > TwineStoryState.getLongestTypingSpeed()))){
                typingSpeed = MIN_LINK_DURATION;
                isLongWaitLink = true;
            } else {
                typingSpeed = currentLink.durationInSeconds;
            }
            // Math.round of a double yields a long, so the delay is whole seconds; for example 2.0
            // minus 0.4 seconds passed rounds to 2.
            intent.putExtra(TwineTimerService.EXTRA_DELAY_SECONDS, Math.round(typingSpeed - timePassed));
            // nowDate now holds the expected release time rather than the current time.
            nowDate.setTime(System.currentTimeMillis() + Math.round(typingSpeed - timePassed)*1000);

            // If an earlier release time is still ahead and this is a long wait, the service is
            // told how much of the wait has already elapsed. Example: a 60-second link whose old
            // release lies 45 seconds past the new one gives 60 − 45 = 15 seconds passed.
            if(passageReleaseDate != null && passageReleaseDate.after(nowDate) && isLongWaitLink) {
                typingSpeed = (currentLink.durationInSeconds - (passageReleaseDate.getTime()-nowDate.getTime())/1000);
                intent.putExtra(TwineTimerService.EXTRA_SECONDS_PASSED, typingSpeed);
            } else {
                intent.putExtra(TwineTimerService.EXTRA_SECONDS_PASSED, 0L);
            }
            // The new release time replaces the old one for the next call to
            // startTimersOnStoryState.
            passageReleaseDate = nowDate;

            context.startService(intent);

            //Do the same with the check in if we are an autolink
            if (psg.links.size()>1){
                // A check-in link in slot 1 moves both release dates to its own due time; both
                // fields then refer to the same Date object.
                TwineLink secondLink = psg.links.elementAt(1);
                if (secondLink.isCheckInLink()){
                    // The cast to long drops the fraction before the conversion to milliseconds,
                    // so 90.7 seconds yields a release 90 seconds ahead.
                    nowDate.setTime(System.currentTimeMillis() + (long)(secondLink.durationInSeconds - timePassed) * 1000);

                    checkInReleaseDate = nowDate;
                    passageReleaseDate = nowDate;
                }
            }
        }
        else if(currentLink != null && !isWaitingForLink && !currentLink.isAutoLink()){
            // Set before scheduling, so a second call while the reply is pending falls through to
            // the later branches instead of scheduling twice.
            isWaitingForLink = true;

            Intent intent = new Intent(context, TwineTimerService.class);
            intent.setAction(TwineTimerService.ACTION_SCHEDULE_NEXT_PASSAGE);
            // Unlike the auto-link branch, the service gets the current passage's own id rather
            // than a link target.
            intent.putExtra(TwineTimerService.EXTRA_PASSAGE_NAME, currentPassage.tId);

            // get the current passage, figure out the text length to delay for.
            int charCount = 1;
            // A passage without content counts as one character, so the delay is never based on a
            // length of zero.
            if(currentPassage != null && currentPassage.content != null)
            {
                charCount = currentPassage.content.length();
            }
            // TwineParser turns the character count into a reading delay, which is rounded to
            // whole seconds.
            intent.putExtra(TwineTimerService.EXTRA_DELAY_SECONDS, Math.round(TwineParser.getInstance(context).getDefaultLinkDurationForCharCount(charCount)));

            context.startService(intent);
        }
        /* Case for end of game link */
        else if (psg.links.size() > 2) {
            // Only the last link is inspected; when it is not a timer link nothing is scheduled.
            TwineLink timerLink = psg.links.lastElement();

            if(timerLink.isTimerLink()){

                Intent intent = new Intent(context, TwineTimerService.class);
                intent.setAction(TwineTimerService.ACTION_SCHEDULE_NEXT_PASSAGE);
                intent.putExtra(TwineTimerService.EXTRA_PASSAGE_NAME, timerLink.target);
                intent.putExtra(TwineTimerService.EXTRA_DELAY_SECONDS, Math.round(timerLink.durationInSeconds - timePassed));
                nowDate.setTime(System.currentTimeMillis() + Math.round(timerLink.durationInSeconds - timePassed)*1000);
                context.startService(intent);
            }
        }
    }

    /**
     * Returns the story to its beginning: cancels pending alarms, clears history, variables and
     * end flags, optionally reparses the story, empties the stored message sets, locks all
     * specialists, unselects all links, makes Start current and tells listeners.
     */
    public synchronized void reset(boolean wasExternallyTriggered, boolean clearParsedStory) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, TwineTimerService.class);
        intent.setAction(TwineTimerService.PENDING_ACTION_NEXT_PASSAGE);
        // A PendingIntent is matched by action, target class and request code, not by extras. To
        // cancel an alarm, these must match what it was set with: code 0 for the next-passage
        // action, and for the message action every code from 1 that TwineTimerService has handed
        // out (it stores the next one); the message codes then start again at 1.
        PendingIntent alarmPendingIntent = PendingIntent.getService(context, TwineTimerService.REQUEST_CODE_NEXT_PASSAGE, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        // Cancelling the PendingIntent itself and also through AlarmManager stops both a stored
        // alarm and any later use of the same intent.
        alarmPendingIntent.cancel();
        am.cancel(alarmPendingIntent);

        intent = new Intent(context, TwineTimerService.class);
        intent.setAction(TwineTimerService.PENDING_ACTION_MESSAGE);
        int nextMessageCode = TwineTimerService.nextMessageCode(context);
        for (int code = TwineTimerService.REQUEST_CODE_MESSAGE; code < nextMessageCode; code++) {
            alarmPendingIntent = PendingIntent.getService(context, code, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            alarmPendingIntent.cancel();
            am.cancel(alarmPendingIntent);
        }
        // Message request codes start again from the first one, so the next scheduled message
        // reuses it.
        TwineTimerService.setNextMessageCode(context, TwineTimerService.REQUEST_CODE_MESSAGE);

        // History and variables are emptied before Start is evaluated, so its conditions read a
        // fresh state.
        passageHistory.clear();
        variables = new HashMap<String, String>();
        isGameOver = false;
        isGameWon = false;
        currentPassage = null;

        // With clearParsedStory the dictionary is emptied and parsed again from the stored name,
        // URL and durations; longestTypingSpeed is passed back as the maximum link duration.
        if (clearParsedStory){
            storyDict.clear();
        }

        if (storyDict == null || clearParsedStory) {
            forceReparseStoryWithName(storyName, storyURL, defaultLinkDuration, defaultMessageDuration, multiplier, minLinkDuration, longestTypingSpeed);
        }

        // Snapshot and write happen at once, bypassing the ten-second limit in saveSelf.
        TwineStoryState tempStoryState = saveSelfToState();

        saveCurrentState(tempStoryState);

        // Both stored message sets are replaced by empty ones, and the in-memory title list is
        // emptied next.
        saveUnreadMessages(new HashSet<String>());
        saveReadMessages(new HashSet<String>());

        allMessages.clear();

        // Lock all specialists again.
        Map<String, Object> spec = getSpecialists();
        // getSpecialists returns new objects read from storage, so the locked copies take effect
        // only when written back below.
        Object[] keyList = spec.keySet().toArray();

        for (int i = 0; i < keyList.length; i++) {
            Specialist tempSpecialist = (Specialist)spec.get(keyList[i]);
            tempSpecialist.isLocked = true;
            spec.put((String)keyList[i], tempSpecialist);
        }

        // Reset selectedIndex of all the links.
        Object[] keys = storyDict.keySet().toArray();
        for (int i = 0; i < keys.length; i++)
        {
            if ( storyDict.get(keys[i]) instanceof TwinePassage)
            {
                TwinePassage psg = (TwinePassage)storyDict.get(keys[i]);

                for (int q = 0; q < psg.links.size(); q++)
                {
                    TwineLink lnk = psg.links.elementAt(q);
                    lnk.setSelected(false);
                }
            }
        }

        SharedPreferences settings = context.getSharedPreferences(specialistKey, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = settings.edit();
        Gson gson = new Gson();

        // Entries are rewritten under keys "Specialist0" onward in the order of this key array, so
        // a specialist can end up under a different number than before.
        for (int i = 0; i < keyList.length; i++) {
            Specialist tempSpecialist = (Specialist)spec.get(keyList[i]);
            prefEditor.putString("Specialist" + i,  gson.toJson(tempSpecialist));
        }
        prefEditor.apply();

        // History is empty at this point, so setCurrentPassage treats Start as a normal passage
        // rather than a reset marker.
        setCurrentPassage(passageForTitle("Start"));

        for (StoryEventListener listener : listeners) {
            listener.onStoryReset(wasExternallyTriggered);
        }

        // Cleared after the onStoryReset callbacks, so a type set by a listener during the reset
        // is overwritten.
        newPassageType = NEW_PASSAGE_PROCESSED;
    }

    /**
     * Prepares a rewind: opens the one-shot gate for resetToLinkAtIndex, clears the end flags and
     * stores that fast-forward is allowed without adding a title.
     */
    public synchronized void rewind(){
        setAllowRewind(true);
        isGameOver = false;
        isGameWon = false;
        allowFastForward = true;

        saveFastForwardPassages(null, true);
    }

    // The current passage has been set; time to run all the update logic and decide
    // on the appropriate action for the current story state.
    // TODO: Split functional logic out into smaller methods
    public synchronized void setCurrentPassage(TwinePassage psg) {
        // A null passage ends the game, a win only if the current title contains "end_". Otherwise
        // the passage becomes current, and unless it is a Start reached with history, its
        // conditions decide: true or absent conditions apply its effects and add it to history,
        // false conditions move on to another passage through a recursive call.
        Log.d(getClass().getSimpleName(), "setCurrentPassage() called...");

        if (psg == null) {
            if (currentPassage != null && currentPassage.tId != null) {
                endTheGame(currentPassage.tId.contains("end_"));
            } else {
                endTheGame(false);
            }

            updateListeners();
            Log.w(getClass().getSimpleName(), "Current Passage was set to null; game is ending.");
        } else {
            currentPassage = psg;
            int numberOfItemsInPassageHistory = passageHistory.size();

            // If the game is being reset, skip the passage evaluation logic
            if (currentPassage.tId.equalsIgnoreCase("Start") && numberOfItemsInPassageHistory > 1) {
                // Only a Start arriving with two or more passages already in history is skipped;
                // with one passage it is still evaluated.
                Log.w(getClass().getSimpleName(), "Current Passage set to \"Start\"; game is resetting.");
            } else {
                //If it contains conditions, we need to evaluate them.  If it does not, it can be automatically put onto history.
                if (psg.conditions.size() > 0) {
                    // Conditions name variables; their current values are copied in before the
                    // test.
                    Log.d(getClass().getSimpleName(), "Evaluating conditions for new currentPassage...");

                    updateConditionsWithVariableValues(psg.conditions);

                    // The helper returns the conditional that decided the test, or null when none
                    // did, which counts as false.
                    TwineConditional theStatement = TwineConditional.checkIfStatementIsTrueWithConditions(psg.conditions);
                    if (theStatement != null && theStatement.isTrue()) {
                        //Propagate the changes that this will cause(ie: messages, variable changes, etc...)
                        triggerMessagesVariablesEventsOnPassage(psg);

                        //Add the passage to the end of the queue.
                        addPassageToHistory(psg);
                    } else {
                        // Conditions within this passage dictate we move to the next conditional passage
                        TwinePassage possibleNextPassage = null;
                        // The flag records that the title did not end in a number after the
                        // delimiter, which sends the lookup to the link or conditional fallback.
                        boolean logicRuleFlag = false;
                        String nextPassageTitle;
                        // The title is split after the first occurrence of this delimiter and the
                        // remainder must be an integer. Example: "doorabcz2" gives prefix
                        // "doorabcz" and number 2, so "doorabcz3" is tried next.
                        String delim = "abcz";

                        // Case for diamond logic where passages have conditions but have no conditional title
                        // Assumption: logic titles are contiguous
                        String passageNumberRemovedFromPsgTitle = currentPassage.tId.substring(0, currentPassage.tId.indexOf(delim)+delim.length());
                        // Without the delimiter indexOf returns −1, so the prefix becomes the
                        // first three characters; "Cave7" gives "Cav" and "e7", which fails to
                        // parse and sets the flag.
                        try {
                            int passageNumber = Integer.valueOf(currentPassage.tId.substring(passageNumberRemovedFromPsgTitle.length()));
                            nextPassageTitle = passageNumberRemovedFromPsgTitle + (passageNumber+1);
                            possibleNextPassage = passageForTitle(nextPassageTitle);
                        } catch (NumberFormatException e) {
                            logicRuleFlag = true;
                        }

                        // When the next numbered passage exists it becomes the candidate;
                        // otherwise the single link's target or the first conditional's named
                        // fallback is used.
                        if (possibleNextPassage != null && !logicRuleFlag) { //In this case, we are dealing with diamond logic rule
                            //do nothing
                        } else {
                            //Case where we have old-style logic rules which give an empty string as a title but have a links section
                            if (currentPassage.links.size() == 1) {
                                // A passage with exactly one link follows it; with none or
                                // several, the first condition must exist and carry the fallback
                                // title.
                                nextPassageTitle = currentPassage.links.firstElement().target;
                                possibleNextPassage = passageForTitle(nextPassageTitle);
                            } else {
                                TwineConditional conditional = currentPassage.conditions.elementAt(0);
                                nextPassageTitle = conditional.nextLogicPassageTitle;
                                possibleNextPassage = passageForTitle(nextPassageTitle);
                            }
                        }
                        // A failed lookup passes null, which ends the game; a successful one
                        // repeats the whole evaluation, so a chain of false conditions recurses
                        // once per passage.
                        setCurrentPassage(possibleNextPassage);
                    }

                } else {
                    Log.d(getClass().getSimpleName(), "No conditions to evaluate for currentPassage; adding to history.");

                    triggerMessagesVariablesEventsOnPassage(psg);

                    addPassageToHistory(psg);
                }

                // Also runs after each recursive call returns, so a chain of failed conditions
                // notifies listeners once per level.
                updateListeners();
            }
        }
    }

    /**
     * Marks the link chosen, records its target as nextPassage and asks the timer service to
     * deliver the target after the link's duration, which is sent unrounded; listeners are told
     * only when shouldNotify is set, and the state is then saved within the ten-second limit.
     */
    public void onLinkClicked(TwinePassage passage, TwineLink link, int linkIndex, boolean shouldFastForward, boolean shouldNotify) {
        nextPassage = passageForTitle(link.target);
        link.setSelected(true);

        Intent intent = new Intent(context, TwineTimerService.class);
        intent.setAction(TwineTimerService.PENDING_ACTION_NEXT_PASSAGE);
        intent.putExtra(TwineTimerService.EXTRA_PASSAGE_NAME, link.target);
        intent.putExtra(TwineTimerService.EXTRA_DELAY_SECONDS, link.durationInSeconds);
        intent.putExtra(TwineTimerService.EXTRA_FAST_FORWARD, shouldFastForward);

        context.startService(intent);

        if (shouldNotify) {
            for (StoryEventListener listener : listeners) {
                listener.onLinkClicked(passage, linkIndex, shouldFastForward);
            }
        }

        saveSelf();
    }

    /**
     * Same bookkeeping as onLinkClicked, but TwineTimerService.deployPassage delivers the target
     * at once instead of after a delay.
     */
    public void onLinkClickedImmediate(TwinePassage passage, TwineLink link, int linkIndex, boolean shouldNotify ){
        nextPassage = passageForTitle(link.target);
        link.setSelected(true);

        TwineTimerService.deployPassage(context, link.target);

        if (shouldNotify) {
            for (StoryEventListener listener : listeners) {
                listener.onLinkClicked(passage, linkIndex, true);
            }
        }

        saveSelf();
    }

    /**
     * Delivers a message whose timer fired: a new title is appended to allMessages and counted
     * unread, its dictionary entry is stored again under the same key, and the state is saved; a
     * repeated title is only logged.
     */
    public void dealWithMessageTimerFiring(String msgTitle) {
        //Make sure that adding to messages does not return false, if it does, we are in trouble.
        if (addToMessages(msgTitle)) {
            TwineMessage msg = getMessageForTitle(msgTitle);

            // The put happens only for a key the dictionary already has, so a title without an
            // entry does not add a new one.
            if (storyDict != null) {
                if (storyDict.containsKey(msgTitle) && msg != null) {
                    storyDict.put(msgTitle, msg);
                }
            } else {
                System.out.println("TwineStoryState::dealWithMessageTimerFiring - ERROR!, storyDict is nil.");
            }
            saveSelf();
        } else System.out.println("TwineStoryState::dealWithMessageTimerFiring - WARNING!, Attempted to add duplicate message:"+msgTitle);
    }

    public void printDebugInfo() {
    }

    /**
     * Builds a snapshot for saving: the history is copied into the snapshot's own list, while the
     * maps, message list, total history and dates are the same objects the live state uses.
     */
    public synchronized TwineStoryState saveSelfToState() {
        if (lastModified == null) {
            System.out.println("WHO DID IT?!?");
        }

        // Made with the snapshot constructor, so no startup, loading or registration runs.
        TwineStoryState tempState = new TwineStoryState(context);

        tempState.currentPassage = currentPassage;
        tempState.nextPassage = nextPassage;

        tempState.passageHistory.clear();
        tempState.passageHistory.addAll(passageHistory);

        tempState.totalPassageHistory = totalPassageHistory;
        // Shared rather than copied, so a variable change after this call also shows up in the
        // snapshot.
        tempState.variables = variables;
        tempState.userDefaultsPath = userDefaultsPath;
        tempState.appLastClosedAtDate = appLastClosedAtDate;
        tempState.checkInReleaseDate = checkInReleaseDate;
        tempState.passageReleaseDate = passageReleaseDate;
        tempState.lastModified = lastModified;
        tempState.storyDict = storyDict;
        tempState.allMessages = allMessages;
        tempState.unreadMessageCount = unreadMessageCount;
        tempState.lastSavedDate = lastSavedDate;
        // These are static, so assigning them through the snapshot only sets the shared flags to
        // their current values.
        tempState.isGameOver =  isGameOver;
        tempState.isGameWon = isGameWon;

        return tempState;
    }

    /**
     * Writes a snapshot only when the last write is at least ten seconds old; a skipped write is
     * not retried, so changes wait for the next call after the interval. Example: a call four
     * seconds after a save writes nothing.
     */
    private void saveSelf() {
        Date nowDate = new Date();
        nowDate.setTime(System.currentTimeMillis());
        long millisSinceLastSave = 1000000;    //if a nil date, than just set a large value so we know we need to save.
        if (lastSavedDate != null) {
            millisSinceLastSave = nowDate.getTime() - lastSavedDate.getTime();
        }

        System.out.println("timeDifference:" + millisSinceLastSave);
        // With no earlier save the difference is set to 1,000,000 ms, well above the 10,000 ms
        // limit, so the first call always writes.
        if (millisSinceLastSave >= 10 * 1000) {    //only save if the last save is at least 10 seconds old
            TwineStoryState tempStoryState = saveSelfToState();
            if (tempStoryState.lastModified == null) {
                System.out.println("WHO DID IT?!?");
            }
            saveCurrentState(tempStoryState);
            // The time is recorded only after a write, so skipped calls do not push the next write
            // further back.
            lastSavedDate = nowDate;
        }
    }

    /**
     * Makes a passage current without conditions, effects or history, for restoring a saved
     * passage as it was; listeners are still notified.
     */
    private void bypassCurrentPassage(TwinePassage psg) {

        this.currentPassage = psg;
        updateListeners();
    }

    /**
     * Copies a snapshot into the live state: the history element by element, the other fields by
     * reference, then makes the saved passage current without re-running it; listeners get
     * onStoryUpdate twice, once from bypassCurrentPassage and once from the loop at the end.
     */
    public synchronized void loadDataFromState(TwineStoryState theState) {
        if (theState != null) {

            passageHistory.clear();
            passageHistory.addAll(theState.passageHistory);

            // Singular wait link at the end of the passage history takes the links of the passage before it
            if(     passageHistory.size() > 1
                    && passageHistory.lastElement().content.equalsIgnoreCase("WAITLINK")) {
                // The last passage takes the very same links vector as the one before it, so a
                // selection change on either affects both.
                passageHistory.lastElement().links
                        = passageHistory.elementAt(passageHistory.size()-2).links;
            }

            totalPassageHistory = theState.totalPassageHistory;

            // Going around setCurrentPassage keeps the restored passage from being evaluated or
            // appended to history a second time.
            bypassCurrentPassage(theState.currentPassage);
            nextPassage = theState.nextPassage;

            variables = theState.variables;
            userDefaultsPath = theState.userDefaultsPath;
            appLastClosedAtDate = theState.appLastClosedAtDate;
            checkInReleaseDate = theState.checkInReleaseDate;
            passageReleaseDate = theState.passageReleaseDate;
            lastModified = theState.lastModified;
            allMessages = theState.allMessages;
            unreadMessageCount = theState.unreadMessageCount;
            lastSavedDate = theState.lastSavedDate;
            isGameOver = isGameOver;
            isGameWon = isGameWon;

            for (StoryEventListener listener : listeners) {
                listener.onStoryUpdate();
            }
        }
    }

    /**
     * Works only when the current passage's first link title contains "AUTO" in any letter case;
     * that link is clicked with fast-forward and notification. It expects a current passage with
     * at least one link.
     */
    public synchronized boolean fastForward() {
        if (currentPassage.links.firstElement().title.toUpperCase().contains("AUTO")) {
            onLinkClicked(currentPassage, currentPassage.links.firstElement(), 0, true, true);
            return true;
        }

        return false;
    }

    /**
     * As fastForward, but the target is delivered at once through onLinkClickedImmediate.
     */
    public synchronized boolean fastForwardImmediate() {
        if (currentPassage.links.firstElement().title.toUpperCase().contains("AUTO")) {
            onLinkClickedImmediate(currentPassage, currentPassage.links.firstElement(), 0, true);
            return true;
        }

        return false;
    }

    /**
     * Returns the dictionary passage for the title, or null when the title is absent or the
     * dictionary is missing; a null title is logged and then looked up like any other.
     */
    public TwinePassage passageForTitle(String title) {
        if (title == null) {
            System.out.println("TwineStoryState::passageForTitle - ERROR! No title passed in!");
        }

        if (storyDict != null) {
            if (storyDict.containsKey(title)) {
                return (TwinePassage) storyDict.get(title);
            }
        } else {
            System.out.println("TwineStoryState::passageForTitle - ERROR! storyDictionary is nil!");
        }
        return null;
    }

    /**
     * Only saves within the ten-second limit.
     */
    private void showEndGameView() {
        saveSelf();
    }

    /**
     * For each entry: a non-empty value string is stored as it is; otherwise an existing integer
     * variable is replaced by newValueAfterOperationOnNumber applied to it, and a missing variable
     * is set to the operation's number. Example: an existing "5" has 5 passed in and the result
     * stored as text.
     */
    public void updateVariablesWithDictionary(Map<String,TwineOperation> newVariables) {
        if (newVariables == null || newVariables.size() == 0) {
            System.out.println("TwineStoryState::updateVariablesWithDictionary - dictonary is nil or empty!");
            return;
        } else {
            System.out.println("TwineStoryState::updateVariablesWithDictionary - dictionary has %lu entries." + newVariables.size());

            Object[] keys = newVariables.keySet().toArray();
            for (int i=0; i < keys.length; i++) {
                TwineOperation op = newVariables.get(keys[i]);
                // Text values overwrite the variable whatever the operation type is.
                if (op.value != null && !op.value.isEmpty()) {
                    variables.put((String)keys[i], op.value );
                } else {
                    // An existing variable that does not parse as an integer is left unchanged,
                    // because the exception is caught and ignored.
                    if (variables.containsKey(keys[i])) {
                        try {
                            int oldValue = Integer.parseInt(variables.get(keys[i]));
                            int newValue = op.newValueAfterOperationOnNumber(oldValue);
                            variables.put((String)keys[i], newValue+"");
                        } catch (NumberFormatException nfe) {

                        }
                    } else {
                        // A variable not yet set takes the number itself, whatever the operation
                        // type, so an increment by 3 on a new variable stores "3".
                        variables.put((String)keys[i], op.number+"");
                    }
                }
            }
        }
    }

    /**
     * Events have no effect beyond printing each name to standard output.
     */
    private void triggerEvents(Vector<Object> eventsNamesArray) {
        for (int i = 0; i < eventsNamesArray.size(); i++) {
            System.out.println(eventsNamesArray.elementAt(i));
        }
    }

    /*The conditions on a passage itself have variable names where the value for them are infact phrase values.
    * This is the method that goes through and changes those variable Name values into real values for each conditional.*/
    private synchronized void updateConditionsWithVariableValues(Vector<TwineConditional> conditionalArray) {
        // The conditionals are changed in place, so the looked-up values stay on the passage
        // objects until the next evaluation.
        for (int i=0; i < conditionalArray.size(); i++) {
            Object obj = conditionalArray.elementAt(i);
            if (obj instanceof String) { //Conditionals given as strings are skipped

            } else { //assume it is a class instance of conditionals
                TwineConditional tempConditional = ((TwineConditional) obj);
                // A condition without a variable name keeps whatever value it already had.
                if (tempConditional.variableName != null) {
                    // A visited condition becomes 1 if the named passage is in passageHistory,
                    // else 0. Other conditions read the variable as an integer, or 0 when it is
                    // unset or holds text.
                    if (tempConditional.operator == TwineConditional.LLTwineConditionalOperator.LLTwineConditionalOperatorVisited) {
                        if (passageHistory.contains(passageForTitle(tempConditional.variableName))) {
                            tempConditional.variableValue = 1;
                        } else {
                            tempConditional.variableValue = 0;
                        }
                    } else {
                        if (variables.get(tempConditional.variableName) != null) {
                            try {
                                tempConditional.variableValue = Integer.parseInt(variables.get(tempConditional.variableName));
                            } catch (NumberFormatException nfe) {
                                tempConditional.variableValue = 0;
                            }
                        } else {
                            tempConditional.variableValue = 0;
                        }
                    }
                }
            }
        }
    }

    /**
     * Cuts the history back to the passage at index once rewind has opened the gate: the current
     * history first goes into the total history, every later passage has its links unselected and
     * its delivered messages taken back, then listeners see a reset and the state is saved.
     * Example: five passages and index 2 remove the passages at 3 and 4.
     */
    public synchronized void resetToLinkAtIndex(int index) {
        //Don't want to do this unless we explicitly allow it

        if (allowRewind) {
            // The gate closes before the work starts, so each rewind permits exactly one cut.
            isGameOver = false;
            isGameWon = false;
            setAllowRewind(false);
            Object obj;
            TwinePassage curPsg;

            // Passages about to be removed are kept in the total history first.
            UpdateTotalPassageHistory();

            // Remove every passage after the index, unselecting its links and taking back its messages.
            for (int x = index + 1; x < passageHistory.size(); x++) {
                // An index of −1 removes every passage.
                obj = passageHistory.elementAt(x);

                if (obj instanceof TwinePassage) {
                    curPsg = (TwinePassage)obj;
                    for (int i=0; i < curPsg.links.size(); i++) {
                        TwineLink lnk = curPsg.links.elementAt(i);
                        lnk.setSelected(false);
                    }

                    // The loop bound is the number of messages the passage schedules; the key
                    // array is rebuilt each pass, but the key set does not change, so m picks the
                    // m-th name.
                    for (int m=0; m < curPsg.messagesToShow.values().size(); m++) {
                        Object[] names = curPsg.messagesToShow.keySet().toArray();
                        String msg = (String)names[m];

                        // Determine the message to mark as unread.  We need to update the story dictionary.
                        if (allMessages != null) {
                            for (int j = 0; j < allMessages.size(); j++) {
                                if (allMessages.elementAt(j).equals(msg)) {
                                    TwineMessage message = getMessageForTitle(allMessages.elementAt(j));
                                    // Marking unread clears isRead but does not raise
                                    // unreadMessageCount, because saveMessageReadState changes the
                                    // count only when marking read.
                                    saveMessageReadState(message.tId, false);
                                    // Only the first matching title is removed, which is the only
                                    // one, since addToMessages refuses duplicates.
                                    allMessages.remove(j);
                                    break;
                                }
                            }
                        }
                    }
                }

                // Removing at x and then stepping x back keeps x on the same slot, so each pass
                // removes the next later passage until the size shrinks to index + 1.
                passageHistory.remove(x);
                x--;
            }

            for (StoryEventListener listener : listeners) {
                listener.onStoryReset(false);
            }

            // Saved within the ten-second limit, so a rewind soon after another save reaches
            // storage only with a later save.
            saveSelf();

            // Cleared after saving, since the save files do not include these flags; the next
            // resolveLinkAction can then schedule again.
            isWaitingForLink = false;
            isLongWaitLink = false;
        }
    }

    /**
     * Remembers the load parameters, clears the end flags, parses the story from the name and URL
     * and stores the resulting dictionary; history and variables are left as they are.
     */
    public void loadStoryByName(String theName, String theURL, double dfltLinkDur, double dfltMsgDur, double repeatRate, double minLinkDur, double maxLinkDur) {
        storyName = theName;
        storyURL = theURL;
        defaultMessageDuration = dfltMsgDur;
        defaultLinkDuration = dfltLinkDur;
        multiplier = repeatRate;
        minLinkDuration = minLinkDur;
        longestTypingSpeed = maxLinkDur;
        isGameOver = false;
        isGameWon = false;

        // The last-modified date comes from restored state and is null on a fresh install.
        storyDict = TwineParser.getInstance(context).parseTwineStoryAtPath(theName, theURL, dfltLinkDur, dfltMsgDur, repeatRate, minLinkDur, maxLinkDur, lastModified);

        saveStoryDictionary(storyDict);
    }

    /**
     * Applies a passage's side effects in a fixed order: variable changes, message scheduling,
     * event names, specialists; a specialist's own variable is therefore set after the passage's
     * changes and wins over a change of the same name.
     */
    private void triggerMessagesVariablesEventsOnPassage (TwinePassage psg) {
        if (psg.variablesToChange.size() > 0) {
            updateVariablesWithDictionary(psg.variablesToChange);
        }

        //Need to set up our messages as well
        if (psg.messagesToShow.size() > 0) {
            scheduleMessagesToShow(psg.messagesToShow);
        }

        if (psg.eventsToBeTriggered.size() > 0) {
            triggerEvents(psg.eventsToBeTriggered);
        }

        if (psg.specialistsToAdd.size() > 0) {
            addSpecialists(psg.specialistsToAdd);
        }
    }

    // Pass in dict of Messages Name and delay
    private void scheduleMessagesToShow(Map<String,Object> dict) {

        // Each value is a delay in seconds read from its text form. Example: "90.6" gives the
        // service a rounded 91 seconds and listeners a truncated 90.
        Iterator it = (dict.keySet()).iterator();
        while (it.hasNext()) {
            String messageName = (String) it.next();

            Intent intent = new Intent(context, TwineTimerService.class);
            intent.setAction(TwineTimerService.ACTION_SCHEDULE_MESSAGE);

            intent.putExtra(TwineTimerService.EXTRA_MESSAGE_NAME, messageName);


            intent.putExtra(TwineTimerService.EXTRA_DELAY_SECONDS, Math.round(Double.parseDouble(dict.get(messageName).toString())));
            // The lookup trims the name, while the service receives the name untrimmed.
            TwineMessage myMessage = getMessageForTitle(messageName.trim());

            // Listeners hear about the message when it is scheduled, not when it is delivered.
            updateNewMessageListeners(myMessage, (long)Double.parseDouble(dict.get(messageName).toString()));

            context.startService(intent);
        }
    }


    /**
     * Each element is cast to String and treated as the title of the message that introduces a
     * specialist.
     */
    private void addSpecialists(Vector<Object> arr) {
        for (int i = 0; i < arr.size(); i++) {
            String msgName = (String)arr.elementAt(i);
            addSpecialist(msgName);
        }
    }

    /**
     * Unlocks the specialist described by a message: all stored specialists are loaded, the one
     * whose title equals the message subject is reused or a new one is made, its fields come from
     * the message, it replaces the first stored entry whose name or title contains that title, and
     * everything is written back; then the "$" variable is set and any intro message is delivered.
     */
    public void addSpecialist(String msgTitle) {
        Vector<Specialist> specialistArray = new Vector<Specialist>();

        Gson gson = new Gson();
        SharedPreferences settings = context.getSharedPreferences(specialistKey, Context.MODE_PRIVATE);
        Map<String,?> keys = settings.getAll();
        for(String key: keys.keySet()) {
            String currentState = settings.getString(key, "");
            System.out.println(key + " :  " + currentState);

            // Every key in this preferences file is expected to hold one Specialist in JSON form.
            Specialist specialist = gson.fromJson(currentState, Specialist.class);
            specialistArray.add(specialist);
        }

        TwineMessage specialistMSG = getMessageForTitle(msgTitle);
        Specialist theSpecialist = new Specialist();


        // A specialist whose title equals the subject exactly keeps its other stored fields;
        // otherwise a blank one is filled in.
        for (int i=0; i < specialistArray.size(); i++) {
            if (specialistArray.elementAt(i).title.contentEquals(specialistMSG.subject))
            {
                theSpecialist = specialistArray.elementAt(i);
                break;
            }
        }

        theSpecialist.name = specialistMSG.sender;
        theSpecialist.title = specialistMSG.subject;
        // The intro message title is taken from the message's imageName field, and the image name
        // is then fixed to a placeholder.
        theSpecialist.introEmailTitle = specialistMSG.imageName;
        theSpecialist.imageName = "fillerSpecImage";
        theSpecialist.isLocked = false;


        boolean textFound = false;
        for (int i=0; i < specialistArray.size(); i++)
        {
            // The match is by substring of name or title, so a title contained in another
            // specialist's name replaces that entry instead.
            if (specialistArray.elementAt(i).name.contains(theSpecialist.title) || specialistArray.elementAt(i).title.contains(theSpecialist.title))
            {
                specialistArray.set( i, theSpecialist);
                textFound = true;
                break;
            }
        }

        // With no match nothing is replaced, so the unlocked specialist is neither added nor
        // saved, though the variable and intro message below still apply.
        if (!textFound)
        {
            System.out.println("addSpecialist - ERROR! Attempting to insert an object with no key in the dictionary");
        }

        SharedPreferences.Editor prefEditor = settings.edit();


        // All entries are rewritten under "Specialist0" onward in load order, replacing the
        // existing numbering.
        for (int i = 0; i < specialistArray.size(); i++) {
            prefEditor.putString("Specialist" + i,  gson.toJson(specialistArray.elementAt(i)) );
        }
        prefEditor.apply();

        // update Variables
        String variableName = "$" +theSpecialist.title;
        // Goes through updateVariablesWithDictionary, so the "$"-prefixed name is handled like any
        // other variable change.
        TwineOperation addVariable = new TwineOperation();
        addVariable.opType = TwineOperation.LLTwineOperationType.LLTwineOperationSet;
        addVariable.number = 1;
        Hashtable <String, TwineOperation> specialistVariableDict = new Hashtable<String, TwineOperation>();
        specialistVariableDict.put( variableName , addVariable);
        updateVariablesWithDictionary(specialistVariableDict);


        // The intro message is delivered at once through the timer-firing path rather than
        // scheduled.
        if (theSpecialist.introEmailTitle != null)
        {
            dealWithMessageTimerFiring(theSpecialist.introEmailTitle);
        }
    }

    /**
     * Reads every stored specialist into a map keyed by its preferences key; the objects are new
     * on each call, so changes to them must be written back to take effect.
     */
    public Map<String, Object> getSpecialists(){
        Map<String, Object> specialistDict = new HashMap<>();
        Gson gson = new Gson();
        SharedPreferences settings = context.getSharedPreferences(specialistKey, Context.MODE_PRIVATE);
        Map<String,?> keys = settings.getAll();
        for(String key: keys.keySet()){
            String currentState = settings.getString(key, "");
            System.out.println(key + " :  " + currentState);

            Specialist specialist = gson.fromJson(currentState, Specialist.class);

            specialistDict.put(key, specialist);
        }

        return specialistDict;
    }

    /**
     * Restarts the timer for the current passage after a load: the seconds still left until
     * passageReleaseDate are subtracted from the first link's duration to get the time already
     * passed. Example: a 10-second link due in 4 seconds passes 6 seconds, so an auto link is
     * rescheduled 4 seconds out.
     */
    public void startTimersOnStoryState() {
        Date nowDate = new Date();
        nowDate.setTime(System.currentTimeMillis());

        // First time user.  resolve the first link to get things going.
        if(passageReleaseDate == null){
            // A player with no stored release time gets one three seconds ahead, so the first link
            // resolves shortly after start.
            passageReleaseDate = new Date();
            passageReleaseDate.setTime(System.currentTimeMillis() + FIRST_TIME_PASSAGE_DELAY);
        }

        if (currentPassage != null ){
            // Requires a current passage with at least one link; the division by 1000.0f keeps
            // fractions of a second.
            resolveLinkAction(currentPassage, currentPassage.links.elementAt(0).durationInSeconds - (passageReleaseDate.getTime()-nowDate.getTime())/1000.0f);
        } else {
            Log.w(getClass().getSimpleName(), "Unable to start timers for current passage; passage was null.");
        }
    }


    /**
     * Stores the load parameters, then picks a path from a stored version string: with none stored
     * it is recorded and the story is parsed fresh; with a different one the saved dictionary is
     * re-saved, state restored and timers restarted; with the same one the dictionary and state
     * are restored without restarting timers. A missing or unreadable save parses the story fresh
     * instead.
     */
    public void loadUpStateWithDefaults( String suiteName, String theName, String theURL, double dfltLinkDur, double dfltMsgDur, double repeatRate, double minLinkDur, double maxLinkDur) {
        userDefaultsPath = suiteName;
        storyName = theName;
        storyURL = theURL;

        defaultMessageDuration = dfltMsgDur;
        defaultLinkDuration = dfltLinkDur;
        multiplier = repeatRate;
        minLinkDuration = minLinkDur;
        longestTypingSpeed = maxLinkDur;

        isGameOver = false;
        isGameWon = false;

        // The version parts are read from these preferences, which this class itself never writes.
        SharedPreferences sharedDefaults = context.getSharedPreferences("sharedDefaults", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedDefaultsEdit = sharedDefaults.edit();
        String bundleVers = sharedDefaults.getString("bundleVars", "");

        String appVersionString = sharedDefaults.getString("appVersionString", "");
        // The combined string joins the two parts with a "b"; for example "2.1" and "7" give
        // "2.1b7".
        String currentCombo = appVersionString+"b"+bundleVers;
        String versionAndBuild = sharedDefaults.getString("versionAndBuild", "");

        if (versionAndBuild.isEmpty()) {
            //This is the first time running.
            sharedDefaultsEdit.putString("versionAndBuild", currentCombo);
            sharedDefaultsEdit.apply();

            loadStoryByName(theName, theURL, dfltLinkDur, dfltMsgDur, repeatRate, minLinkDur, maxLinkDur);
        } else {
            if (!versionAndBuild.contentEquals(currentCombo)) {
                System.out.println("Using data from a previous version:" + versionAndBuild);
                //We are running from data created from a previous version of the engine

                storyDict = loadStoryDictionary();
                // The loaded dictionary is written straight back, rewriting every stored entry in
                // the current format.
                saveStoryDictionary(storyDict);
                TwineStoryState tempState = loadCurrentState();
                // A save with no current passage, or one that cannot be parsed, reloads the story
                // from scratch instead of restoring state.
                if (tempState != null && tempState.currentPassage != null) {
                    loadDataFromState(tempState);
                    bypassCurrentPassage(tempState.currentPassage);
                    startTimersOnStoryState();
                } else {
                    loadStoryByName(theName, theURL, dfltLinkDur, dfltMsgDur, repeatRate, minLinkDur, maxLinkDur);
                }
            } else {
                // The dictionary comes from storage rather than the story file, so text edits in
                // the file are not picked up on this path.
                storyDict = loadStoryDictionary();
                TwineStoryState tempState = loadCurrentState();
                if (tempState != null && tempState.currentPassage != null) {
                    loadDataFromState(tempState);
                    bypassCurrentPassage(tempState.currentPassage);
                } else {
                    loadStoryByName(theName, theURL, dfltLinkDur, dfltMsgDur, repeatRate, minLinkDur, maxLinkDur);
                }
            }
        }
    }

    /**
     * Parses the story again with the current time as its last-modified date and replaces the
     * stored dictionary; history, variables and messages are left alone.
     */
    public void forceReparseStoryWithName(String theName, String theURL, double dfltLinkDur, double dfltMsgDur, double repeatRate, double minLinkDur, double maxLinkDur) {
        SharedPreferences sharedDefaults = context.getSharedPreferences(userDefaultsPath, Context.MODE_PRIVATE);
        Date _lastModified = new Date();

        storyDict = TwineParser.getInstance(context).parseTwineStoryAtPath(theName, theURL, dfltLinkDur, dfltMsgDur, repeatRate, minLinkDur, maxLinkDur, _lastModified);
        saveStoryDictionary(storyDict);
    }

    /**
     * Restarts the story at a named passage: history and variables are cleared, then either the
     * auto links from Start are replayed for their variable changes, or for Start itself messages
     * and link selections are cleared, and the state is written before the passage is set.
     */
    public synchronized void resetToPassageNamed(String passageName) {

        System.out.println("TwineParser::resetToPassageNamed:" + passageName);

        // The current history is kept in the total history before it is cleared.
        UpdateTotalPassageHistory();

        passageHistory.clear();
        variables = new HashMap<String, String>();

        // Need to start the game out correctly.
        if (!passageName.contentEquals("Start")) {
            // Start must exist and have a first link.
            TwinePassage curPsg = passageForTitle("Start");
            TwineLink curLnk = curPsg.links.elementAt(0);

            // Start's own variable changes are skipped; each passage reached is applied, including
            // the first whose link is not an auto link. Example: Start links automatically to A, A
            // to B, and B's link needs a click, so A's and B's changes apply.
            while (curLnk.isAutoLink()) {
                curPsg = passageForTitle(curLnk.target);
                updateVariablesWithDictionary(curPsg.variablesToChange);
                curLnk = curPsg.links.elementAt(0);
            }
        } else {// Case: reset
            // Only a reset to Start clears the delivered messages and the unread count.
            allMessages.clear();
            unreadMessageCount = 0;

            // Reset selectedIndex of all the links.
            Object[] keys = storyDict.keySet().toArray();
            for (int i = 0; i < keys.length; i++) {
                if (storyDict.get(keys[i]) instanceof TwinePassage){
                    TwinePassage psg = (TwinePassage)storyDict.get(keys[i]);

                    for (int q = 0; q < psg.links.size(); q++) {
                        TwineLink lnk = psg.links.elementAt(q);
                        lnk.setSelected(false);
                    }
                }
            }

        }

        // Written at once, while the old current passage is still set, so saveCurrentState does
        // not skip it.
        TwineStoryState tempState = saveSelfToState();
        saveCurrentState(tempState);
        setCurrentPassage(passageForTitle(passageName));
    }

    /**
     * Re-applies startup variables and refreshes history text after a language switch; unlike
     * resetToPassageNamed it neither clears variables nor history first.
     */
    public synchronized void resetOnLanguageSwitched(String passageName) {
        System.out.println("TwineParser::resetOnLanguageSwitched:" + passageName);
        Map<String,Object> oldTheStory;
        Map<String,Object> newTheStory;

        oldTheStory = new HashMap<String, Object>();
        newTheStory = new HashMap<String, Object>();

        // Need to start the game out correctly.
        if (!passageName.contentEquals("Start")) {

            // Collected first and applied in one pass, so a later passage's change to the same
            // name overwrites an earlier one.
            HashMap<String, TwineOperation> tempVars = new HashMap<String, TwineOperation>();
            TwinePassage curPsg = passageForTitle("Start");
            TwineLink curLnk = curPsg.links.elementAt(0);
            // Start's changes are always taken and its first link always followed; after that each
            // passage whose own first link is an auto link adds its changes. Example: Start to A
            // with an auto link, A to B without one, takes Start's and A's changes but not B's.
            do {
                tempVars.putAll(curPsg.variablesToChange);
                curPsg = passageForTitle(curLnk.target);
                curLnk = curPsg.links.elementAt(0);
            } while (curLnk.isAutoLink());

            // Update all variables based on Start-up auto link jump through
            updateVariablesWithDictionary(tempVars);

            Vector<TwinePassage> tempHistory = new Vector<TwinePassage>();

            // Null entries are dropped; the old passage objects stay in history, while the
            // dictionary passage with the same id has its content reset to its raw text.
            for (int i = 0; i < passageHistory.size(); i++) {

                if (passageHistory.elementAt(i) != null) {

                    TwinePassage psg = passageHistory.elementAt(i);
                    TwinePassage newPsg = passageForTitle(psg.tId);

                    newPsg.content = newPsg.rawContent;
                    tempHistory.add( psg );
                }
            }

            passageHistory.clear();
            passageHistory.addAll(tempHistory);
        }

        // The snapshot is written at once before the named passage is set and evaluated.
        TwineStoryState tempState = saveSelfToState();
        saveCurrentState(tempState);
        setCurrentPassage(passageForTitle(passageName));
    }

    /**
     * Returns the dictionary entry cast to TwineMessage, or null for a null title, an absent title
     * or a missing dictionary.
     */
    public TwineMessage getMessageForTitle(String theTitle) {
        if (theTitle == null) {
            System.out.println("TwineStoryState::getMessageForTitle - ERROR! No message title!");
            return null;
        } else {
            if (storyDict != null) {
                return (TwineMessage) storyDict.get(theTitle);
            } else {
                System.out.println("TwineStoryState::getMessageForTitle - ERROR! storyDictionary is nil!!");
                return null;
            }
        }
    }

    /**
     * A missing key yields the default empty set.
     */
    private Set<String> loadUnreadMessages() {
        SharedPreferences uMsg = context.getSharedPreferences("unreadMessages", Context.MODE_PRIVATE);
        return uMsg.getStringSet("set", new HashSet<String>());
    }

    /**
     * Sets the read flag on a message and stores it again under its key; only marking read lowers
     * the unread count, so marking unread does not raise it.
     */
    private void saveMessageReadState(String theTitle, boolean isRead) {
        TwineMessage message = getMessageForTitle(theTitle);
        message.isRead = isRead;

        if (isRead) {
            unreadMessageCount--;
        }

        if (storyDict != null) {
            if (storyDict.containsKey(theTitle)) {
                storyDict.put(theTitle, message);
            }
        } else {
            System.out.println("TwineStoryState::saveMessageReadState - Exception storyDict is nil.");
        }
    }

    private void saveUnreadMessages(Set<String> msg) {

        SharedPreferences unreadMessages = context.getSharedPreferences("unreadMessages", Context.MODE_PRIVATE);
        SharedPreferences.Editor unreadMSGEdit = unreadMessages.edit();
        // Clearing first means the file holds nothing but the new set.
        unreadMSGEdit.clear();
        unreadMSGEdit.putStringSet("unreadMessages", msg);
        unreadMSGEdit.apply();
    }

    private Set<String> loadAllMessages() {
        SharedPreferences prefs = context.getSharedPreferences("allMessages", Context.MODE_PRIVATE);
        return prefs.getStringSet("set", new HashSet<String>());
    }

    private void saveAllMessages(Set<String> msg) {

        SharedPreferences prefs = context.getSharedPreferences("allMessages", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.putStringSet("allMessages", msg);
        editor.apply();
    }

    private Set<String> loadReadMessages() {
        SharedPreferences prefs = context.getSharedPreferences("readMessages", Context.MODE_PRIVATE);
        return prefs.getStringSet("set", new HashSet<String>());
    }

    private void saveReadMessages(Set<String> msg) {

        SharedPreferences prefs = context.getSharedPreferences("readMessages", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.putStringSet("readMessages", msg);
        editor.apply();
    }

    /**
     * Rewrites the whole dictionary file: each passage or message becomes its Gson JSON behind an
     * 8-character type prefix, and values of any other type are skipped with an error line.
     */
    private void saveStoryDictionary(Map<String, Object> theDict) {
        Gson gson = new Gson();
        SharedPreferences prefs = context.getSharedPreferences("storyDict", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        // Gson serializes the runtime class, so subclass fields are written even though loading
        // rebuilds plain TwinePassage objects.
        Object[] keys = theDict.keySet().toArray();
        Object theObj;

        for (int i = 0; i < keys.length; i++) {
            theObj = theDict.get(keys[i]);

                if (theObj instanceof TwineMessage)
            {
                // "Message:" and "Passage:" both have eight characters, which loadStoryDictionary
                // relies on when it strips them.
                editor.putString((String)keys[i], "Message:"+gson.toJson( theObj ));
            } else if (theObj instanceof TwinePassage)
            {
                editor.putString((String)keys[i], "Passage:"+gson.toJson( theObj ));
            } else {
                System.err.println("Trying to save a class that we don't know ");
            }
        }
        editor.apply();
    }

    /**
     * Rebuilds the dictionary from storage: values starting with "Passage:" become passages and
     * everything else becomes messages.
     */
    private HashMap<String, Object> loadStoryDictionary() {
        HashMap<String, Object> story = new HashMap<String, Object>();
        Gson gson = new Gson();
        SharedPreferences prefs = context.getSharedPreferences("storyDict", Context.MODE_PRIVATE);
        Map<String, ?> keys = prefs.getAll();
        for (String key : keys.keySet()) {
            String object = prefs.getString(key, "");

            // Any value without the passage prefix is parsed as a message, so the prefix test
            // alone decides the type.
            if (object.startsWith("Passage:"))
            {
                String passage = object.substring(8);
                TwinePassage tempPassage = gson.fromJson(passage, TwinePassage.class);
                story.put(key, tempPassage);
            } else {
                String message = object.substring(8);
                TwineMessage tempMessage = gson.fromJson(message, TwineMessage.class);
                story.put(key, tempMessage);
            }
        }
        return story;
    }

    /**
     * Writes a snapshot to the "saveState" file, but only when it has a current passage. Passages
     * go through TwinePassageFactory and the other fields through Gson; a failure on the current
     * passage or the history abandons the write before apply, so the earlier contents stay.
     */
    public synchronized void saveCurrentState(TwineStoryState theState) {
        if (theState.currentPassage != null) {
            Gson gson = new Gson();
            SharedPreferences saveState = context.getSharedPreferences("saveState", Context.MODE_PRIVATE);
            SharedPreferences.Editor saveStateEdit = saveState.edit();
            // The clear takes effect only on apply, so the early returns below leave the file
            // unchanged.
            saveStateEdit.clear();

            try{
                saveStateEdit.putString("currentPassage", TwinePassageFactory.toJson(theState.currentPassage));
            } catch (Exception e) {
                Log.e(getClass().getSimpleName(), "Could not save current passage due to unexpected exception; aborting.", e);
                return;
            }

            try{
                // A next passage that cannot be written is only logged, and the rest of the save
                // goes on.
                saveStateEdit.putString("nextPassage", TwinePassageFactory.toJson(theState.nextPassage));
            } catch (Exception e) {
                Log.e(getClass().getSimpleName(), "Could not save current passage due to unexpected exception; aborting.", e);
            }

            String json;
            try {
                json = TwinePassageFactory.passageAddToJson(theState.passageHistory);
            } catch (Exception e) {
                Log.e(getClass().getSimpleName(), "Could not save passage history due to unexpected exception; aborting.", e);
                return;
            }
            saveStateEdit.putString("passageHistory", json);
            saveStateEdit.putString("totalPassageHistory", gson.toJson(theState.totalPassageHistory));
            saveStateEdit.putString("variables", gson.toJson(theState.variables));
            saveStateEdit.putString("userDefaultsPath", gson.toJson(theState.userDefaultsPath));
            saveStateEdit.putString("appLastClosedAtDate", gson.toJson(theState.appLastClosedAtDate));
            saveStateEdit.putString("checkInReleaseDate", gson.toJson(theState.checkInReleaseDate));
            saveStateEdit.putString("passageReleaseDate", gson.toJson(theState.passageReleaseDate));
            saveStateEdit.putString("lastModified", gson.toJson(theState.lastModified));
            saveStateEdit.putString("allMessages", gson.toJson(theState.allMessages));
            saveStateEdit.putString("unreadMessageCount", gson.toJson(theState.unreadMessageCount));
            saveStateEdit.putString("lastSavedDate", gson.toJson(theState.lastSavedDate));
            // The static flags are written as they are, not read from the snapshot.
            saveStateEdit.putString("isGameOver", gson.toJson(isGameOver));
            saveStateEdit.putString("isGameWon", gson.toJson(isGameWon));
            saveStateEdit.apply();
        }
    }

    /** Logs passage history to the console */
    @SuppressWarnings("unused")
    private void logPassageList(List<TwinePassage> passages, String prependMessage) {
        // Null entries appear as a placeholder line so positions in the log still match the
        // history.
        final StringBuilder outputBuilder = new StringBuilder();
        outputBuilder.append(prependMessage);

        for (TwinePassage passage : passages) {
            if (passage == null) {
                outputBuilder.append("null :: null\n");
                continue;
            }

            if (passage instanceof TwineLinkWaitPassage){
                outputBuilder.append("LinkWaitPassage :: " + ((TwineLinkWaitPassage)passage).getRootName() + "\n");
            } else if (passage instanceof TwineWaitPassage) {
                outputBuilder.append("WaitPassage :: " + ((TwineWaitPassage)passage).getRootName() + "\n");
            } else{
                outputBuilder.append("Passage :: " + passage.getRootName() + "\n");
            }
        }

        Log.w(getClass().getSimpleName(), outputBuilder.toString());
    }

    /**
     * Builds a snapshot from the "saveState" file: missing keys leave defaults, an unreadable
     * current passage or history returns null, and an unreadable next passage is ignored. A file
     * with no current passage gives a snapshot whose current passage is null, which callers treat
     * as no save.
     */
    private synchronized TwineStoryState loadCurrentState() {
        TwineStoryState tempState = new TwineStoryState(context);
        SharedPreferences saveState = context.getSharedPreferences("saveState", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        Map<String, ?> keys = saveState.getAll();

        // Values are read through getAll and cast to String, since every value in this file was
        // written with putString.
        String currentState = (String) keys.get("currentPassage");
        if (currentState != null) {
            try {
                tempState.currentPassage = TwinePassageFactory.passageFromJson(currentState);
            } catch (Exception e) {
                Log.e(getClass().getSimpleName(), "Unable to load current passage due to unexpected exception; aborting.", e);
                // Returning null makes loadUpStateWithDefaults parse the story fresh instead of
                // restoring.
                return null;
            }
        }

        currentState = (String) keys.get("nextPassage");
        if (currentState != null) {
            try{
                tempState.nextPassage = TwinePassageFactory.passageFromJson(currentState);
            } catch (Exception e) {
            }
        }

        currentState = (String) keys.get("passageHistory");
        if (currentState != null) {
            final List<TwinePassage> loadedPassages;
            try {
                loadedPassages = TwinePassageFactory.listFromJson(currentState);
            } catch (Exception e) {
                Log.e(getClass().getSimpleName(), "Unable to load passage history due to unexpected exception; aborting.", e);
                return null;
            }

            tempState.passageHistory.clear();
            tempState.passageHistory.addAll(loadedPassages);
        }

        currentState = (String) keys.get("totalPassageHistory");
        if (currentState != null) {
            // The total history is parsed into plain TwinePassage objects by Gson.
            Type type = new TypeToken<Vector<TwinePassage>>() {}.getType();
            Vector<TwinePassage> load = gson.fromJson(currentState, type);
            tempState.totalPassageHistory = new Vector<>();
            tempState.totalPassageHistory.addAll(load);
        }

        currentState = (String) keys.get("variables");
        if (currentState != null) {
            Type type = new TypeToken<Map<String,String>>(){}.getType();
            tempState.variables = gson.fromJson(currentState, type);
        }

        currentState = (String) keys.get("userDefaultsPath");
        if (currentState != null) {
            tempState.userDefaultsPath = gson.fromJson(currentState, String.class);
        }

        currentState = (String) keys.get("appLastClosedAtDate");
        if(currentState != null){
            tempState.appLastClosedAtDate = gson.fromJson(currentState, Date.class);
        }

        currentState = (String) keys.get("checkInReleaseDate");
        if(currentState != null){
            tempState.checkInReleaseDate = gson.fromJson(currentState, Date.class);
        }

        currentState = (String) keys.get("passageReleaseDate");
        if(currentState != null){
            tempState.passageReleaseDate = gson.fromJson(currentState, Date.class);
        }

        currentState = (String) keys.get("lastModified");
        if(currentState != null){
            tempState.lastModified = gson.fromJson(currentState, Date.class);
        }

        currentState = (String) keys.get("unreadMessageCount");
        if(currentState != null){
            // Integer.TYPE is the primitive int class, matching the int field.
            tempState.unreadMessageCount = gson.fromJson(currentState, Integer.TYPE);
        }


        currentState = (String) keys.get("lastSavedDate");
        if(currentState != null){
            tempState.lastSavedDate = gson.fromJson(currentState, Date.class);
        }

        currentState = (String) keys.get("allMessages");
        if (currentState != null){
            Type type = new TypeToken<Vector<String>>() {}.getType();
            tempState.allMessages = gson.fromJson(currentState, type);
        }

        currentState = (String) keys.get("isGameOver");
        if(currentState != null){
            // The end flags go straight into the shared static fields rather than into the
            // snapshot.
            isGameOver = gson.fromJson(currentState, boolean.class);
        }

        currentState = (String) keys.get("isGameWon");
        if(currentState != null){
            isGameWon = gson.fromJson(currentState, boolean.class);
        }

        // Listeners are told of an update before the caller has applied the snapshot.
        for (StoryEventListener listener : listeners) {
            listener.onStoryUpdate();
        }

        return tempState;
    }

    private void includeInlineVariablesInPassage(TwinePassage psg) {
        // Replace the first variable name found in the passage content with its saved value.

        if (psg.rawContent.contains("$")) {
            // With a "$" present the result goes back into rawContent and content is left as it
            // was; only text without "$" is copied into content.
            String newContent = psg.rawContent;

            // A name is "$" followed by letters only, so "$gold2" matches "$gold", and a lone "$"
            // before a space matches just "$".
            Pattern pattern = Pattern.compile("\\$[A-Za-z]*", Pattern.CASE_INSENSITIVE);
            Matcher m = pattern.matcher(psg.rawContent);


            if (m.find()) {
                String toReplace = psg.rawContent.substring(m.start(), m.end());
                // Only the first name found is looked up, though String.replace swaps every
                // occurrence of it. Keys keep the "$": "$gold" in "You have $gold" is looked up as
                // "$gold", the same form addSpecialist stores. A name with no value stays as written.
                if (variables.get(toReplace) != null) {
                    newContent = newContent.replace(toReplace, variables.get(toReplace));
                }
            }
            psg.rawContent = newContent;

        } else {
            psg.content = psg.rawContent; // Just copy over because there aren't variables here to parse out.
        }
    }

    /**
     * Sets both end flags, saves within the ten-second limit and notifies listeners;
     * printDebugInfo is empty, and no pending timer is cancelled here.
     */
    public void endTheGame(boolean win) {
        isGameOver = true;
        isGameWon = win;
        printDebugInfo();
        showEndGameView();
        updateListeners();
    }

    public boolean CheckIfGameIsOver() {
        return isGameOver;
    }

    public boolean CheckIfGameIsWon() {
        return isGameWon;
    }

    /**
     * Requires a current passage. With at most one link, or before the check-in time, a random
     * default reply is shown; once the time has come, the check-in link is followed.
     */
    public void checkInOnCharacter() {
        if (currentPassage.links.size() <= 1) {
            System.out.println("Default check in response");
            makeDefaultCheckIn();
        } else {
            Date now = new Date();
            now.setTime(System.currentTimeMillis());
            // The link in slot 1 is followed once checkInReleaseDate has come. Before that, when
            // it was never set, or with one link or fewer, a random default check-in is shown.
            if (checkInReleaseDate != null && checkInReleaseDate.compareTo(now) <= 0) {
                TwineLink link = currentPassage.links.elementAt(1);
                TwinePassage nextPsg = passageForTitle(link.target);
                // Goes through setCurrentPassage, so the target's conditions and effects apply as
                // for any other passage.
                setCurrentPassage(nextPsg);
            } else {
                System.out.println("Check in not available yet... giving default check in");
                makeDefaultCheckIn();
            }
        }
    }

    /**
     * Builds a one-off passage with a random reply text and the current passage's links, makes it
     * current through the normal path, then marks the next passage type as a message.
     */
    public void makeDefaultCheckIn() {
        List<String> defaultCheckins = new ArrayList<>();
        defaultCheckins.add(context.getString(R.string.defaultCheckInMsg0));
        defaultCheckins.add(context.getString(R.string.defaultCheckInMsg1));
        defaultCheckins.add(context.getString(R.string.defaultCheckInMsg2));
        defaultCheckins.add(context.getString(R.string.defaultCheckInMsg3));
        defaultCheckins.add(context.getString(R.string.defaultCheckInMsg4));
        defaultCheckins.add(context.getString(R.string.defaultCheckInMsg5));
        defaultCheckins.add(context.getString(R.string.defaultCheckInMsg6));
        defaultCheckins.add(context.getString(R.string.defaultCheckInMsg7));

        Random random = new Random();
        // nextInt over eight entries gives an index from 0 to 7.
        final int randomIndex = random.nextInt(defaultCheckins.size());

        TwinePassage tmp = new TwinePassage();
        tmp.rawContent = defaultCheckins.get(randomIndex);
        // The generated passage shares the links vector itself, so a selection on it also marks
        // the original passage's links.
        tmp.links= currentPassage.links;
        // Example: "Cave" becomes "Cavegeneratedcheckin417"; the fast-forward methods cut the
        // title at "generatedcheckin" to get back "Cave".
        tmp.tId = currentPassage.tId + "generatedcheckin" + random.nextInt(1000);

        setCurrentPassage(tmp);
        // Set after setCurrentPassage returns, so listeners notified during it still see the
        // previous type.
        setNextPassageType(TwineStoryState.NEW_PASSAGE_TYPE_MESSAGE);
    }

    /**
     * Adds each non-null history passage not yet present, keeping the order of first appearance;
     * nothing is removed.
     */
    public synchronized void UpdateTotalPassageHistory(){
        for (int i = 0; i < passageHistory.size(); i++) {
            if(!totalPassageHistory.contains(passageHistory.elementAt(i)) && passageHistory.elementAt(i) != null ){
                totalPassageHistory.add(passageHistory.elementAt(i));
            }
        }
    }


    /**
     * Appends a new message title and counts it unread; a null title, a duplicate or a missing
     * list returns false and changes nothing.
     */
    public boolean addToMessages(String msgTitle){
        if (msgTitle == null) {
            System.out.println("TwineStoryState::addToMessages - ERROR! No message title!");
            return false;
        } else {
            if (allMessages != null) {
                //Sanity check
                if (allMessages.contains(msgTitle)) {
                    System.out.println("TwineStoryState::addToMessages - ERROR! Attempting to add duplicate message!");
                    return false;
                } else {
                    allMessages.add(msgTitle);
                    unreadMessageCount++;
                    // Listeners get onStoryEnd for each new message.
                    updateEndListeners();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Maps the delivered titles to message objects in arrival order, skipping titles with no
     * dictionary entry.
     */
    public Vector<TwineMessage> getMessages(){
        Vector<TwineMessage> toReturn = new Vector<TwineMessage>();

        for (int i=0; i < allMessages.size(); i++)
        {
            TwineMessage unr = getMessageForTitle(allMessages.elementAt(i));
            if (unr != null)
            {
                toReturn.add(unr);
            } else {
                System.out.println("TwineStoryState::getMessages - Warning attempting to add a nil object to an array.");
            }
        }
        return toReturn;
    }

    /**
     * Sets the read flag on the live message, puts that object into a copy of the dictionary
     * freshly loaded from storage and writes the whole copy back.
     */
    public void saveMessagesReadState(String theTitle, boolean isRead){
        Set<String> unreadData = loadAllMessages();

        if (unreadData != null) {
            unreadData.add(theTitle);
        }

        HashMap<String, Object> theDict = loadStoryDictionary();
        // The message comes from the in-memory dictionary, not the loaded copy, so the stored
        // entry becomes the live object.
        TwineMessage message = getMessageForTitle(theTitle);
        message.isRead = isRead;
        if (theDict != null) {
            if (theDict.containsKey(theTitle)){
                theDict.put(theTitle, message);
            }
        }

        saveStoryDictionary(theDict);
    }

    /**
     * Returns the text value, or null for a variable that was never set.
     */
    public Object getValueOfVariable(String theName) {
        return variables.get(theName);
    }

    /**
     * Makes a wait-passage copy only for a long wait, by the same test as resolveLinkAction apart
     * from the type check, and returns null otherwise; the copy shares the source's vectors and
     * maps except in the case below. The source must have at least one link.
     */
    public TwineWaitPassage copyIntoWaitPassage(TwinePassage source, double timePassed){
        TwineWaitPassage toReturn = null;
        if( (source.links.size() >= 2 && source.links.elementAt(1).isCheckInLink())
                || (source.links.elementAt(0).durationInSeconds > TwineStoryState.getLongestTypingSpeed()) ) {

            toReturn = new TwineWaitPassage();
            toReturn.tId = source.tId;
            toReturn.rawContent = source.rawContent;
            toReturn.content = source.content;
            toReturn.links = source.links;
            if(source.links.size() == 1 && source.links.get(0).isAutoLink()) {
                // The copy gets a link of its own, so only the copy is shortened; the source
                // passage keeps its full duration.
                TwineLink ownLink = new Gson().fromJson(new Gson().toJson(source.links.get(0)), TwineLink.class);
                toReturn.links = new Vector<>(Collections.singletonList(ownLink));
                // Example: a 3600-second link with 600 seconds passed leaves 3000 seconds on the
                // copy, while the source still shows 3600.
                toReturn.links.get(0).durationInSeconds -= timePassed;
            }
            toReturn.conditions = source.conditions;
            toReturn.variablesToChange = source.variablesToChange;
            toReturn.messagesToShow = source.messagesToShow;
            toReturn.eventsToBeTriggered = source.eventsToBeTriggered;
            toReturn.specialistsToAdd = source.specialistsToAdd;
            toReturn.notificationSent = source.notificationSent;
        }

        return toReturn;
    }

    /**
     * Wraps a passage whose raw text is "waitlink" in any letter case and returns null for any
     * other; the wrapper shares every vector and map of the source.
     */
    public TwineLinkWaitPassage copyIntoLinkWaitPassage(TwinePassage source){
        TwineLinkWaitPassage toReturn = null;
        if (source.rawContent.equalsIgnoreCase("waitlink")) {
            // Wrapping the parent of an existing wait-link passage keeps wrappers from nesting.
            if (source instanceof TwineLinkWaitPassage){
                // If we are creating another WAITLINK from a known WaitLink passage, wrap its parent instead
                final TwineLinkWaitPassage linkWaitPassage = (TwineLinkWaitPassage)source;
                toReturn = new TwineLinkWaitPassage(linkWaitPassage.getParent());
            } else {
                toReturn = new TwineLinkWaitPassage(source);
            }

            // Logged when the root name is the marker text itself, since the wrapper should report
            // its parent's name.
            if ("WAITLINK".equalsIgnoreCase(toReturn.getRootName())) {
                Log.e(getClass().getSimpleName(), "ERROR: LinkWaitPassage created with \"WAITLINK\" root name, parent is not set correctly; something is busted!");
            }
            toReturn.tId = source.tId;
            toReturn.rawContent = source.rawContent;
            toReturn.content = source.content;
            toReturn.links = source.links;
            toReturn.conditions = source.conditions;
            toReturn.variablesToChange = source.variablesToChange;
            toReturn.messagesToShow = source.messagesToShow;
            toReturn.eventsToBeTriggered = source.eventsToBeTriggered;
            toReturn.specialistsToAdd = source.specialistsToAdd;
            toReturn.notificationSent = source.notificationSent;
        }
        return toReturn;
    }


    /**
     * Calls onStoryUpdate on every listener, then sends the update broadcast, which any receiver
     * registered for the action can catch.
     */
    public void updateListeners() {
        for (StoryEventListener listener : listeners) {
            listener.onStoryUpdate();
        }

        // broadcast intent
        final Intent intent = new Intent(ACTION_STORY_STATE_UPDATED);
        // The intent names only an action, so delivery depends on which receivers are registered
        // for it.
        context.sendBroadcast(intent);

        Log.d(getClass().getSimpleName(), "Called onStoryUpdate() on [" + listeners.size() + "] listeners.");
    }

    /**
     * In this class it is called by addToMessages whenever a new message is accepted.
     */
    public void updateEndListeners() {
        for (StoryEventListener listener : listeners) {
            listener.onStoryEnd();
        }
    }

    /**
     * The message can be null when its title has no dictionary entry.
     */
    public void updateNewMessageListeners(final TwineMessage message, final long futureSeconds) {
        for (StoryEventListener listener : listeners) {
            listener.onNewMessage(message, futureSeconds);
        }
    }

    /**
     * Removes the newest wait-link passage found among at most the last six history entries,
     * together with the factory's cached entry at the same index; listeners are notified even when
     * none was found.
     */
    public synchronized void removeLastWaitLinkPassage(){
        int passageHistoryIndx = passageHistory.size()-1;
        // The counter runs from 5 down to 0 inclusive, so six positions are checked; a history of
        // ten checks indexes 9 down to 4.
        int numPassagesLookedBack = 5;

        while (passageHistoryIndx >= 0 && numPassagesLookedBack >= 0){

            // The type is matched by simple class name through getType rather than by instanceof.
            if (TwineLinkWaitPassage.class.getSimpleName().equals(passageHistory.get(passageHistoryIndx).getType())){
                passageHistory.removeElementAt(passageHistoryIndx);
                // Remove the cached value as well
                TwinePassageFactory.removeElementFromCache(passageHistoryIndx);
                break;
            }
            passageHistoryIndx--;
            numPassagesLookedBack--;
        }

        updateListeners();
    }

    /**
     * Keeps only the newest wait-link passage for each root name: the walk starts at the end, the
     * first one seen for a name is kept and every earlier one with that name is removed along with
     * its cached entry.
     */
    public synchronized void removeDuplicateWaitLinkPassages(){
        final List<String> namesFound = new ArrayList<>();

        // Walking backward means a removal never shifts the entries still to be visited.
        for (int passageHistoryIndx = passageHistory.size()-1; passageHistoryIndx >= 0; passageHistoryIndx--){
            if (passageHistory.get(passageHistoryIndx) instanceof TwineLinkWaitPassage){
                TwineLinkWaitPassage linkWaitPassage = (TwineLinkWaitPassage)passageHistory.get(passageHistoryIndx);
                if (namesFound.contains(linkWaitPassage.getRootName())){
                    // The factory cache is removed at the same index, so the cache and the history
                    // stay aligned.
                    passageHistory.removeElementAt(passageHistoryIndx);
                    // Remove the cached value as well
                    TwinePassageFactory.removeElementFromCache(passageHistoryIndx);
                } else {
                    namesFound.add(linkWaitPassage.getRootName());
                }
            }
        }

        updateListeners();
    }

    public synchronized void setAllowRewind(boolean rewind){
        allowRewind = rewind;
    }

    /**
     * In-memory copy of the "allowFastForward" flag; checkFastForwardPassage refreshes it from
     * storage, and rewind and resetFastForwardHistory set it.
     */
    private boolean allowFastForward;
    /**
     * True only when fast-forward is allowed and the stored title list holds the title, with any
     * generated check-in suffix removed; the stored list is read rather than the in-memory one.
     */
    public synchronized boolean checkFastForwardPassage(String psgTitle){
        SharedPreferences prefs;
        prefs = context.getSharedPreferences("fastForwardHistory", Context.MODE_PRIVATE);

        Gson gson = new Gson();
        Map<String, ?> keys = prefs.getAll();
        // Example: "Cavegeneratedcheckin417" is cut to "Cave", so generated replies match their
        // original passage.
        int genCheckIn = psgTitle.indexOf("generatedcheckin");
        if (genCheckIn != -1){ // -1 is returned by indexOf() if there is no match
            psgTitle = psgTitle.substring(0,genCheckIn);
        }
        // A stored flag overrides the in-memory value; with none stored the last in-memory value
        // is used.
        String currentState = (String) keys.get("allowFastForward");
        if(currentState != null){
            allowFastForward = gson.fromJson(currentState, boolean.class);
        }
        if (allowFastForward){
            currentState = (String) keys.get("fastForwardHistory");
            if(currentState != null){
                Type type = new TypeToken<Vector<String>>() {}.getType();
                Vector<String> savedHistory = gson.fromJson(currentState, type);
                return savedHistory.contains(psgTitle);
            }
        }
        return false;
    }

    /**
     * Adds a title to the fast-forward list and rewrites the whole file with the list and the
     * flag; a null title rewrites only the flag, and a title already listed returns early, so its
     * flag argument is then not stored.
     */
    public synchronized void saveFastForwardPassages(String psgTitle, boolean fastForward) {
        SharedPreferences fastForwardHistory;
        fastForwardHistory = context.getSharedPreferences("fastForwardHistory", Context.MODE_PRIVATE);

        Gson gson = new Gson();

        //failsafe for when fastForwardHistory gets wiped;
        if (TwineStoryState.this.fastForwardHistory.size() == 0){
            // The stored list replaces the in-memory one only when memory is empty, so it survives
            // a fresh start.
            Map<String, ?> keys = fastForwardHistory.getAll();
            String currentState = (String) keys.get("fastForwardHistory");
            if(currentState != null){
                Type type = new TypeToken<Vector<String>>() {}.getType();
                TwineStoryState.this.fastForwardHistory = gson.fromJson(currentState, type);
            }
        }

        if ( psgTitle != null){
            int genCheckIn = psgTitle.indexOf("generatedcheckin");
            if (genCheckIn != -1){ // -1 is returned by indexOf() if there is no match
                psgTitle = psgTitle.substring(0,genCheckIn);
            }

            // The same generated-suffix trimming as checkFastForwardPassage keeps one entry per
            // original passage.
            if(TwineStoryState.this.fastForwardHistory.contains(psgTitle)){
                return; // not doing anything since the object to be added is already in the fast foward history
            }

            TwineStoryState.this.fastForwardHistory.add(psgTitle);
        }

        // Clearing and rewriting both keys keeps the list and the flag in step in storage.
        SharedPreferences.Editor fastForwardHistoryEditor = fastForwardHistory.edit();
        fastForwardHistoryEditor.clear();
        fastForwardHistoryEditor.putString("fastForwardHistory", gson.toJson(TwineStoryState.this.fastForwardHistory));
        fastForwardHistoryEditor.putString("allowFastForward", gson.toJson(fastForward));
        fastForwardHistoryEditor.apply();
    }

    /**
     * Clears the list in memory and in storage, disables fast-forward and stores the empty list
     * with the false flag.
     */
    public synchronized void resetFastForwardHistory(){
        fastForwardHistory.clear();

        Gson gson = new Gson();
        SharedPreferences fastForwardHistory = context.getSharedPreferences("fastForwardHistory", Context.MODE_PRIVATE);
        SharedPreferences.Editor fastForwardHistoryEditor = fastForwardHistory.edit();
        fastForwardHistoryEditor.clear();
        fastForwardHistoryEditor.apply();

        allowFastForward = false;
        // apply updates the in-memory preferences at once, so the reload inside
        // saveFastForwardPassages finds no list and the empty one is written.
        saveFastForwardPassages(null, allowFastForward);
    }

    public synchronized boolean isFastForwardAllowed(){
        return allowFastForward;
    }

    /**
     * Takes one of the NEW_PASSAGE_ constants; no range check is made.
     */
    public synchronized void setNextPassageType(int passageType){
        newPassageType = passageType;
    }

    public synchronized int getNextPassageType(){
        return newPassageType;
    }
}

/*
 * Holds the running state of a Twine-style story as a process-wide singleton: the story dictionary
 * of passages and messages, the passage history, variables, delivered messages and the timers that
 * release the next passage. setCurrentPassage is the main entry point: it evaluates a passage's
 * conditions, applies its variable, message, event and specialist effects, appends it to the
 * history and, through resolveLinkAction, asks TwineTimerService to deliver the next passage or
 * message after a delay. State is stored in several SharedPreferences files as Gson JSON, through
 * throttled snapshots from saveSelfToState and saveCurrentState, and loadUpStateWithDefaults
 * restores it at start-up. The rewind, reset, language-switch and fast-forward paths rebuild or
 * trim the history. Registered StoryEventListeners, and a broadcast, are told of each change.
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
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Maintains the current and ongoing state of the story. Fires messages from
 * {@link com.seldavo.storyengine.model.passage.TwinePassage} when appropriate,
 * populates passage history, and notifies listeners when events occur.
 */
public class TwineStoryState {

    /**
     * Action of the broadcast that updateListeners sends after each round of onStoryUpdate calls,
     * so components without a registered listener can still react to state changes.
     */
    public static final String ACTION_STORY_STATE_UPDATED = "com.seldavo.storyengine.engine.ACTION_STORY_STATE_UPDATED";
    /**
     * Values stored in newPassageType through setNextPassageType; NEW_PASSAGE_PROCESSED (0) is
     * what the constructors and reset put back, and makeDefaultCheckIn sets
     * NEW_PASSAGE_TYPE_MESSAGE.
     */
    public static final int NEW_PASSAGE_PROCESSED = 0;
    public static final int NEW_PASSAGE_TYPE_DECISION = 1;
    public static final int NEW_PASSAGE_TYPE_MESSAGE = 2;
    public static final int NEW_PASSAGE_TYPE_WAIT = 3;
    public static final int NEW_PASSAGE_TYPE_TEXT = 4;
    /**
     * Name of the SharedPreferences file holding one Gson-encoded Specialist per key; initialize
     * installs it through setSpecialistKey.
     */
    private static final String SPECIALISTS_KEY = "specialistsDict";
    /**
     * Passed by initialize as the first argument of loadUpStateWithDefaults, so it ends up in the
     * userDefaultsPath field rather than in the story name.
     */
    private static final String kSuiteName = "group.com.seldavo.LLTwineEngine";
    /**
     * Milliseconds added to the current time when startTimersOnStoryState finds no
     * passageReleaseDate, so on a first run the passage is released about three seconds later.
     */
    private static final int FIRST_TIME_PASSAGE_DELAY = 3000;
    private static final double DEFAULT_LINK_DURATION = 3.0;
    /**
     * Seconds that resolveLinkAction waits in place of a long first-link duration, or when a
     * check-in link follows.
     */
    private static final double MIN_LINK_DURATION = 2.0;
    /**
     * Prefix of the story download path; initialize appends the story name, with spaces replaced
     * by "+", and the localized file extension.
     */
    private static final String STORY_CDN = "https://cdn.example/stories/";


    /**
     * Created lazily by sharedManager; the snapshot instances built by saveSelfToState and
     * loadCurrentState are never stored here.
     */
    private static TwineStoryState s_sharedManager = null;

    /**
     * Static, so the game-over and win flags are shared by the singleton and every snapshot;
     * saveCurrentState and loadCurrentState read and write them directly.
     */
    private static boolean isGameOver;
    private static boolean isGameWon;
    /**
     * Static threshold in seconds, taken from the maxLinkDuration argument of the load methods; a
     * first link longer than this counts as a long wait in resolveLinkAction and
     * copyIntoWaitPassage.
     */
    private static double longestTypingSpeed;
    private final Context context;
    /**
     * Notified in registration order; registerListener keeps out duplicates by equals.
     */
    private final List<StoryEventListener> listeners = new ArrayList<>();
    /**
     * Ordered passages the reader has seen; saved as JSON under "passageHistory" and trimmed by
     * the rewind and wait-link removal methods.
     */
    private final Vector<TwinePassage> passageHistory = new Vector<>();
    private double minLinkDuration;
    private double multiplier;
    /**
     * Set when resolveLinkAction schedules a timer for a non-auto link, which keeps further calls
     * from scheduling another one; cleared by resetToLinkAtIndex or by the setter.
     */
    private boolean isWaitingForLink;

    private double defaultMessageDuration;
    private double defaultLinkDuration;
    /**
     * Passage ids recorded for fast-forward, mirrored in the "fastForwardHistory" preferences file
     * and filled from it lazily by saveFastForwardPassages.
     */
    private Vector<String> fastForwardHistory = new Vector<>();
    /**
     * Name of the preferences file the specialist methods use; it stays null until
     * setSpecialistKey runs, which initialize does.
     */
    private String specialistKey = null;
    private Date lastModified;
    private String storyURL;

    private String storyName;
    private String userDefaultsPath = "";

    /**
     * Last passage set through setCurrentPassage or restored from saved state; many methods read
     * its links without a null check.
     */
    private TwinePassage currentPassage;
    /**
     * Target passage looked up by the link-click methods; it is saved and restored with the state.
     */
    private TwinePassage nextPassage;
    /**
     * True once resolveLinkAction has shortened a long auto link to MIN_LINK_DURATION; it also
     * decides whether that method works out a seconds-passed adjustment.
     */
    private boolean isLongWaitLink;
    /**
     * Collects every passage that has been in the history; UpdateTotalPassageHistory fills it
     * before resetToLinkAtIndex and resetToPassageNamed cut the history.
     */
    private Vector<Object> totalPassageHistory = new Vector<>();
    /**
     * Maps a variable name, including its leading "$", to its value as text; numeric values are
     * parsed back with Integer.parseInt when used.
     */
    private Map<String, String> variables = new HashMap<>();
    /**
     * Maps a title to a TwinePassage or a TwineMessage; passageForTitle and getMessageForTitle
     * cast entries to the type they expect.
     */
    private Map<String, Object> storyDict = new HashMap<>();
    /**
     * Titles of delivered messages in arrival order; addToMessages keeps them unique.
     */
    private Vector<String> allMessages = new Vector<>();
    private int unreadMessageCount = 0;
    private Date lastSavedDate = null;
    private Date appLastClosedAtDate;
    private Date checkInReleaseDate;
    /**
     * When the next passage is due; resolveLinkAction sets it, and startTimersOnStoryState uses it
     * to work out how long a restored passage has already been shown.
     */
    private Date passageReleaseDate;
    private boolean allowFastForward;
    private boolean allowRewind;
    /**
     * One of the NEW_PASSAGE_* values.
     */
    private int newPassageType;

    /**
     * Neither constructor loads a story or sets a specialist key; only sharedManager follows
     * construction with initialize, while snapshots use this form directly.
     */
    protected TwineStoryState(final Context context) {

        isWaitingForLink = false;
        // Holding the application context lets this long-lived instance outlive any activity that
        // created it.
        this.context = context.getApplicationContext();
        this.allowRewind = false;
        newPassageType = NEW_PASSAGE_PROCESSED;
    }

    /**
     * Same as the single-argument form, but also records the preferences path.
     */
    protected TwineStoryState(final Context context, final String userDefaultsPath) {
        this.userDefaultsPath = userDefaultsPath;
        isWaitingForLink = false;
        this.context = context.getApplicationContext();
        this.allowRewind = false;
        newPassageType = NEW_PASSAGE_PROCESSED;
    }

    public boolean isWaitingForLink() {
        return isWaitingForLink;
    }

    public boolean isLongWaitLink() {
        return isLongWaitLink;
    }

    public synchronized void setIsWaitingForLink(final boolean isWaitingForLink) {
        this.isWaitingForLink = isWaitingForLink;
    }

    public void setIsLongWaitLink(final boolean isLongWaitLink) {
        this.isLongWaitLink = isLongWaitLink;
    }

    public synchronized TwinePassage getCurrentPassage() {
        return currentPassage;
    }

    /**
     * Read-only live view of the history: later additions and removals show through it, and trying
     * to change the view throws UnsupportedOperationException.
     */
    public List<TwinePassage> getImmutablePassageList() {
        return Collections.unmodifiableList(passageHistory);
    }

    /**
     * Copies the history while holding the instance lock, so the caller gets a list that later
     * history changes do not affect.
     */
    public synchronized List<TwinePassage> getMutableCopyPassageList() {
        final List<TwinePassage> list = new ArrayList<>();
        list.addAll(passageHistory);
        return list;
    }

    /**
     * Read-only live view over the current map; after reset or a state load replaces the variables
     * map, a view obtained earlier still shows the old one.
     */
    public Map<String, String> getImmutableVariableList() {
        return Collections.unmodifiableMap(variables);
    }

    /**
     * Register a {@link com.seldavo.storyengine.engine.TwineStoryState.StoryEventListener} to respond to story state updates.
     *
     * @param listener The listener to be registered.
     */
    public final void registerListener(final StoryEventListener listener) {
        // contains uses equals, so a listener equal to one already registered is ignored.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public final void removeListener(final StoryEventListener listener) {
        listeners.remove(listener);
    }

    public static double getLongestTypingSpeed() {
        return longestTypingSpeed;
    }

    public void setSpecialistKey(final String theKey) {
        specialistKey = theKey;
    }

    /**
     * Synchronized on the class, so concurrent first calls build and initialize a single instance;
     * initialize runs inside this lock and loads or parses the story before the first caller gets
     * the object.
     */
    public static synchronized TwineStoryState sharedManager(final Context context) {
        if (s_sharedManager == null) {
            s_sharedManager = new TwineStoryState(context.getApplicationContext());
            s_sharedManager.initialize();
        }
        return s_sharedManager;
    }

    private void initialize() {
        ActivityVisibilityListener.getInstance().registerReceiver(context);
        setSpecialistKey(SPECIALISTS_KEY);

        // Default timing settings: links 3 s, messages 3600 s, reading multiplier 1, minimum link
        // 2 s, and 9.9 s, which becomes longestTypingSpeed.
        final StorySettings storyProperties = new StorySettings();
        storyProperties.version = 1.0;
        storyProperties.dfltLinkDur = 3.0;
        storyProperties.dfltMsgDur = 3600.;
        storyProperties.readingMultiplier = 1.;
        storyProperties.minLinkDur = 2.0;
        storyProperties.maxLinkDur = 9.9;
        // Read before loading, so a language change found now triggers a full reparse after the
        // saved state has been restored.
        boolean languageChanged = MRTNDefaultsManager.sharedManager(context).didLanguageChange();
        String storyNameSpace = context.getResources().getString(R.string.localized_file_extension);
        String name = context.getResources().getString(R.string.storyName);
        // The URL form swaps spaces for "+", so "My Story" becomes "My+Story" before the extension
        // is added; the preferences name keeps the spaces.
        String reformattedStr = name.replace(" ", "+");
        String userDefaultsPath = name + storyNameSpace;
        String pathURL = STORY_CDN + reformattedStr + storyNameSpace;

        // Arguments are matched to the parameters (userDefaultsPath, name, theUrl): the suite name
        // goes into the userDefaultsPath field and the name-plus-extension string becomes the
        // story name.
        loadUpStateWithDefaults(kSuiteName,
                userDefaultsPath,
                pathURL,
                storyProperties.dfltLinkDur,
                storyProperties.dfltMsgDur,
                storyProperties.readingMultiplier,
                storyProperties.minLinkDur,
                storyProperties.maxLinkDur);

        // The reparse replaces storyDict with freshly parsed passages and messages while keeping
        // the restored history and variables.
        if (languageChanged) {
            forceReparseStoryWithName(userDefaultsPath, pathURL, storyProperties.dfltLinkDur, storyProperties.dfltMsgDur, storyProperties.readingMultiplier, storyProperties.minLinkDur, storyProperties.maxLinkDur);
        }

    }

    /**
     * Please use this instead of passageHistory.add()
     */
    public synchronized boolean addPassageToHistory(final TwinePassage passage) {
        // Returns true only when the passage was appended and its link action scheduled; the null,
        // duplicate and end-link cases return false.
        boolean result = false;

        // Treat null passages as an error & end the game.
        if (passage == null) {
            // A null passage ends the game as a loss, and nothing is added.
            endTheGame(false);
            Log.w(getClass().getSimpleName(), "Attempted to add a null passage to the Story State; ignoring.");
        }
        // Do not allow duplicate entries!
        else {
            // Duplicates are found with equals; a duplicate is left out and false is returned
            // without notifying listeners.
            final boolean doesHistoryContainPassage = passageHistory.contains(passage);
            if (doesHistoryContainPassage) {
                System.out.println("TwineStoryState::addPassageToHistory - WARNING! Attempting to add duplicate passage to history.");
            } else {
                // Variable names in rawContent are filled in before the passage appears in the
                // history.
                includeInlineVariablesInPassage(passage);
                passageHistory.add(passage);

                TwineLink currentLink = null;

                // Only the first link decides whether the story ends here and which timer is
                // scheduled.
                if (passage.links.size() > 0 && passage.links.elementAt(0) != null) {
                    currentLink = passage.links.elementAt(0);
                } else {
                    System.out.println("TwineStoryState::addPassageToHistory - WARNING! passage.links[0] has no/invalid data.");
                    System.out.println("TwineStoryState::addPassageToHistory - passage:" + passage.tId + " may be an end of game passage or have malformed link.");
                }

                // End game if link destination is empty - do not proceed with the rest of the method.
                if (currentLink != null && currentLink.target.isEmpty()) {
                    // The passage is already in the history at this point; the game counts as won
                    // when its id contains "end_", and false is returned.
                    Log.w(getClass().getSimpleName(), "Found an end link in latest history passage; ending the game.");
                    endTheGame(passage.tId.contains("end_"));
                } else {
                    // Deploy the message or timer for the passage's link
                    resolveLinkAction(passage, 0);
                    // saveSelf writes at most once every ten seconds, so not every added passage
                    // is stored right away.
                    saveSelf();
                    updateListeners();

                    Log.d(getClass().getSimpleName(), "Successfully added passage [" + passage.tId + "] to history.");
                    result = true;
                }
            }
        }

        return result;
    }


    /**
     * Schedules the next timed step for a passage through TwineTimerService, with secondsPassed
     * (time already spent on the passage) taken off the delay. An auto first link schedules its
     * target. A non-auto first link, when no such wait is pending, schedules the current passage
     * after a reading-time delay. Otherwise, on a passage with more than two links, a timer link
     * in last place schedules its target.
     */
    public void resolveLinkAction(final TwinePassage passage, final double secondsPassed) {
        // A passage with no links, kept in history by addPassageToHistory, schedules nothing.
        TwineLink link = passage.links.size() > 0 ? passage.links.elementAt(0) : null;
        // This Date object becomes passageReleaseDate and may also become checkInReleaseDate
        // below, so both fields can end up pointing to the same object.
        final Date date = new Date();
        if ((link != null) && (link.isAutoLink())) {
            final Intent onClickIntent = new Intent(context, TwineTimerService.class);
            onClickIntent.setAction(TwineTimerService.ACTION_SCHEDULE_NEXT_PASSAGE);
            onClickIntent.putExtra(TwineTimerService.EXTRA_PASSAGE_NAME, link.target);
            // Deploy the timer, adjusting for amount of time user spent on the passage
            double wait;
            // Long-wait test: on a passage that is not a TwineWaitPassage, a check-in link in
            // second place, or a first-link duration above longestTypingSpeed, makes the timer
            // fire after MIN_LINK_DURATION and sets isLongWaitLink. With the defaults, a 30 s link
            // waits 2 s and a 5 s link keeps its 5 s.
            if (!TwineWaitPassage.class.getSimpleName().equals(passage.getType()) &&
                    ((passage.links.size() >= 2 && passage.links.elementAt(1).isCheckInLink())
                            || passage.links.elementAt(0).durationInSeconds > TwineStoryState.getLongestTypingSpeed())) {
                wait = MIN_LINK_DURATION;
                isLongWaitLink = true;
            } else {
                wait = link.durationInSeconds;
            }
            // The delay is rounded to whole seconds: a wait of 5 with secondsPassed 1.6 gives
            // round(3.4) = 3.
            onClickIntent.putExtra(TwineTimerService.EXTRA_DELAY_SECONDS, Math.round(wait - secondsPassed));
            date.setTime(System.currentTimeMillis() + Math.round(wait - secondsPassed) * 1000L);
            // When a long wait falls due before the previous release date, the service is told how
            // much of the link is already spent. Example: the release is 100 s away and the new
            // date 2 s away, so 98 s remain; a 120 s link gives 120 - 98 = 22 seconds passed.
            if (passageReleaseDate != null && date.before(passageReleaseDate) && isLongWaitLink) {
                final long long_secondsPassed = (passageReleaseDate.getTime() - date.getTime()) / 1000;
                final double link_secondsPassed = (link.durationInSeconds - long_secondsPassed);
                onClickIntent.putExtra(TwineTimerService.EXTRA_SECONDS_PASSED, link_secondsPassed);
            } else {
                onClickIntent.putExtra(TwineTimerService.EXTRA_SECONDS_PASSED, 0L);
            }

            // Update last release date
            passageReleaseDate = date;
            context.startService(onClickIntent);
            // A check-in link in second place moves the release date out to its own duration.
            if (passage.links.size() > 1) {
                final TwineLink checkInLink = passage.links.elementAt(1);
                if (checkInLink.isCheckInLink()) {
                    // setTime changes the same Date already stored as passageReleaseDate, and both
                    // fields then share it. The cast truncates before scaling, so a duration of
                    // 90.7 s becomes 90000 ms.
                    date.setTime(System.currentTimeMillis() + (long) (checkInLink.durationInSeconds - secondsPassed) * 1000);
                    checkInReleaseDate = date;
                    passageReleaseDate = date;
                }
            }
        } else if (link != null && !isWaitingForLink && !link.isAutoLink()) {
            // Set before scheduling, so a later call made while this wait is pending falls through
            // to the timer-link branch instead of scheduling again.
            isWaitingForLink = true;
            final Intent onClickIntent = new Intent(context, TwineTimerService.class);
            onClickIntent.setAction(TwineTimerService.ACTION_SCHEDULE_NEXT_PASSAGE);
            // The scheduled name is the current passage's id, not the link target, and the delay
            // is the parser's default duration for the length of the current passage.
            onClickIntent.putExtra(TwineTimerService.EXTRA_PASSAGE_NAME, currentPassage.tId);
            // A body length of 1 is used when there is no current passage content.
            int bodyLength = 1;
            if ((currentPassage != null) && (currentPassage.content != null)) {
                bodyLength = currentPassage.content.length();
            }
            onClickIntent.putExtra(TwineTimerService.EXTRA_DELAY_SECONDS, Math.round(TwineParser.getInstance(context).getDefaultLinkDurationForCharCount(bodyLength)));
            context.startService(onClickIntent);
        } else if (passage.links.size() > 2) {
            link = passage.links.lastElement(); // the timer link, if any, is the last one
            if (link.isTimerLink()) {
                final Intent onClickIntent = new Intent(context, TwineTimerService.class);
                onClickIntent.setAction(TwineTimerService.ACTION_SCHEDULE_NEXT_PASSAGE);
                onClickIntent.putExtra(TwineTimerService.EXTRA_PASSAGE_NAME, link.target);
                // Unlike the auto-link branch, this branch leaves passageReleaseDate as it was.
                onClickIntent.putExtra(TwineTimerService.EXTRA_DELAY_SECONDS, Math.round(link.durationInSeconds - secondsPassed));
                date.setTime(System.currentTimeMillis() + Math.round(link.durationInSeconds - secondsPassed) * 1000L);
                context.startService(onClickIntent);
            }
        }
    }

    /**
     * Returns the story to its opening. It cancels pending passage and message alarms, clears the
     * history, variables and game flags, optionally reparses the dictionary, locks every
     * specialist and unselects every link. It then sets "Start" as the current passage and tells
     * listeners about the reset.
     */
    public synchronized void reset(final boolean wasExternallyTriggered, final boolean shouldDestroyDictionary) {

        final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        final Intent nextPassageIntent = new Intent(context, TwineTimerService.class);
        nextPassageIntent.setAction(TwineTimerService.PENDING_ACTION_NEXT_PASSAGE);
        // A PendingIntent is built with the same request code and action as the delivery alarm;
        // cancelling it and passing it to AlarmManager.cancel removes any alarm that matches.
        final PendingIntent pendingIntent = PendingIntent.getService(context, TwineTimerService.REQUEST_CODE_NEXT_PASSAGE, nextPassageIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        pendingIntent.cancel();
        am.cancel(pendingIntent);

        final Intent messageDelayIntent = new Intent(context, TwineTimerService.class);
        messageDelayIntent.setAction(TwineTimerService.PENDING_ACTION_MESSAGE);
        final PendingIntent pendingMessageIntent = PendingIntent.getService(context, TwineTimerService.REQUEST_CODE_MESSAGE, messageDelayIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        pendingMessageIntent.cancel();
        am.cancel(pendingMessageIntent);

        this.passageHistory.clear();
        this.variables = new HashMap<>();
        isGameOver = false;
        isGameWon = false;
        currentPassage = null;

        // With shouldDestroyDictionary the parsed story is dropped and parsed again from storyName
        // and storyURL with the stored timing settings, with longestTypingSpeed as the maximum
        // link duration.
        if (shouldDestroyDictionary) {
            storyDict.clear();
        }

        if (this.storyDict == null || shouldDestroyDictionary) {
            forceReparseStoryWithName(storyName, storyURL, defaultLinkDuration, defaultMessageDuration, multiplier, minLinkDuration, longestTypingSpeed);
        }

        final TwineStoryState storyToSave = this.saveSelfToState();
        this.saveCurrentState(storyToSave);

        // The unread and read sets are replaced with empty sets and the delivered-message list is
        // emptied, so no message counts as received after a reset.
        saveUnreadMessages(new HashSet<String>());
        saveReadMessages(new HashSet<String>());
        allMessages.clear();

        // Next, reset the specialists
        final Map<String, Object> specsDict = this.getSpecialists();
        // Keys are copied to an array first because the loop writes back into the same map.
        final Object[] specArray = specsDict.keySet().toArray();
        for (int i = 0; i < specArray.length; i++) {
            final Specialist theSpec = (Specialist) specsDict.get(specArray[i]);
            theSpec.isLocked = true;
            specsDict.put((String) specArray[i], theSpec);
        }

        // Reset links in the story dictionary
        final Object[] nodeDictArray = storyDict.keySet().toArray();
        // Every link in every passage of the dictionary is unselected, so earlier choices no
        // longer show as taken.
        for (int i = 0; i < nodeDictArray.length; i++) {
            if (storyDict.get(nodeDictArray[i]) instanceof TwinePassage) {

                TwineLink pLink;
                final TwinePassage tmpPassage = (TwinePassage) storyDict.get(nodeDictArray[i]);
                for (int j = 0; j < tmpPassage.links.size(); j++) {
                    pLink = tmpPassage.links.elementAt(j);
                    pLink.setSelected(false);
                }
            }
        }

        // Write the specialists back to the preferences
        final SharedPreferences specPrefs = context.getSharedPreferences(specialistKey, Context.MODE_PRIVATE);
        // Each specialist is written as "Specialist" plus its position in the key array; the
        // editor is not cleared, so keys outside that range stay as they were.
        final SharedPreferences.Editor specEdit = specPrefs.edit();
        final Gson specJson = new Gson();

        for (int i = 0; i < specArray.length; i++) {
            final Specialist theSpec = (Specialist) specsDict.get(specArray[i]);
            specEdit.putString("Specialist" + i, specJson.toJson(theSpec));
        }
        specEdit.apply();

        // Setting the start passage sends it through setCurrentPassage, which applies its effects,
        // adds it to the empty history and schedules its first timer.
        setCurrentPassage(this.passageForTitle("Start"));
        for (final StoryEventListener listener : listeners) {
            listener.onStoryReset(wasExternallyTriggered);
        }
        // Reset after the listeners have run, so the passage type falls back to
        // NEW_PASSAGE_PROCESSED.
        newPassageType = NEW_PASSAGE_PROCESSED;
    }

    /**
     * Opens one rewind: resetToLinkAtIndex acts only while allowRewind is true, and it clears the
     * flag. Fast-forward is enabled and the flag is saved without adding a passage id.
     */
    public synchronized void rewind() {
        setAllowRewind(true);
        isGameOver = false;
        isGameWon = false;
        allowFastForward = true;
        saveFastForwardPassages(null, allowFastForward);
    }

    /**
     * Moves the story forward. A null passage ends the game, which counts as won when the previous
     * passage id contains "end_". A passage whose conditions hold, or that has none, gets its
     * effects applied and is appended to the history. When its conditions fail, the next logic
     * passage is found and this method calls itself on it.
     */
    public synchronized void setCurrentPassage(final TwinePassage currentPassage) {
        Log.d(getClass().getSimpleName(), "setCurrentPassage() called...");

        // Handle story ending.
        if (currentPassage == null) {
            if (this.currentPassage != null && this.currentPassage.tId != null) {
                endTheGame(this.currentPassage.tId.contains("end_"));
            } else {
                endTheGame(false);
            }
            updateListeners();
            Log.w(getClass().getSimpleName(), "Current Passage was set to null; game is ending.");
        } else {
            this.currentPassage = currentPassage;
            final int size = passageHistory.size();
            // Setting "Start" while the history holds more than one passage only logs: the passage
            // is stored as current, but nothing is added and listeners are not updated here.
            if (this.currentPassage.tId.equalsIgnoreCase("Start") && size > 1) {
                Log.w(getClass().getSimpleName(), "Current Passage set to \"Start\"; game is resetting.");
            } else {
                if (currentPassage.conditions.size() > 0) {
                    Log.d(getClass().getSimpleName(), "Evaluating conditions for new currentPassage...");

                    // Conditions are filled in with current variable values or visited flags
                    // before they are tested.
                    updateConditionsWithVariableValues(currentPassage.conditions);
                    final TwineConditional metConditional = TwineConditional.checkIfStatementIsTrueWithConditions(currentPassage.conditions);
                    if (metConditional != null && metConditional.isTrue()) {
                        TwineStoryState.this.triggerMessagesVariablesEventsOnPassage(currentPassage);
                        this.addPassageToHistory(currentPassage);
                    } else {
                        TwinePassage nextPassage = null;
                        boolean nextPassageFailed = false;
                        // Logic passages are numbered after an "abcz" marker; try the next number
                        final String currentPassgeId = currentPassage.tId.substring(0, currentPassage.tId.indexOf("abcz") + "abcz".length());
                        try {
                            int currentPassageCount = Integer.valueOf(currentPassage.tId.substring(currentPassgeId.length()));
                            currentPassageCount++;
                            final String nextLogicPassageTitle = currentPassgeId + currentPassageCount;
                            nextPassage = passageForTitle(nextLogicPassageTitle);
                        } catch (NumberFormatException e) {
                            nextPassageFailed = true;
                        }
                        if (nextPassage == null || nextPassageFailed) {
                            // Fallback: a single link is followed directly; otherwise the first
                            // condition's nextLogicPassageTitle is used. A title that is not found
                            // gives null, which the recursive call turns into the end of the game.
                            if (currentPassage.links.size() == 1) {
                                nextPassage = passageForTitle(currentPassage.links.firstElement().target);
                            } else {
                                final TwineConditional firstConditional = currentPassage.conditions.elementAt(0);
                                nextPassage = passageForTitle(firstConditional.nextLogicPassageTitle);
                            }
                        }
                        setCurrentPassage(nextPassage);
                    }
                } else {
                    Log.d(getClass().getSimpleName(), "No conditions to evaluate for currentPassage; adding to history.");

                    this.triggerMessagesVariablesEventsOnPassage(currentPassage);
                    this.addPassageToHistory(currentPassage);
                }

                // Also runs after the recursive call, so a chain of failed logic passages notifies
                // listeners once per level.
                updateListeners();
            }
        }
    }

    /**
     * Marks the chosen link and asks TwineTimerService to deliver its target after the link's
     * duration, passed as a double, along with the fast-forward flag. Listeners get onLinkClicked
     * only when retry is true; a throttled save follows.
     */
    public void onLinkClicked(final TwinePassage passage, final TwineLink link, final int linkIndex, final boolean fastForwarded, final boolean retry) {
        // nextPassage is null when the target is not a passage in storyDict.
        this.nextPassage = passageForTitle(link.target);
        link.setSelected(true);

        // Deploy the passage
        final Intent onClickIntent = new Intent(context, TwineTimerService.class);
        onClickIntent.setAction(TwineTimerService.PENDING_ACTION_NEXT_PASSAGE);
        onClickIntent.putExtra(TwineTimerService.EXTRA_PASSAGE_NAME, link.target);

        onClickIntent.putExtra(TwineTimerService.EXTRA_DELAY_SECONDS, link.durationInSeconds);
        onClickIntent.putExtra(TwineTimerService.EXTRA_FAST_FORWARD, fastForwarded);
        context.startService(onClickIntent);
        if (retry) {
            for (final StoryEventListener listener : listeners) {
                listener.onLinkClicked(passage, linkIndex, fastForwarded);
            }
        }
        this.saveSelf();
    }

    /**
     * Same as onLinkClicked, but the target is delivered at once through deployPassage and
     * listeners are told the click was fast-forwarded.
     */
    public void onLinkClickedImmediate(final TwinePassage passage, final TwineLink link, int linkIndex, final boolean retry) {
        this.nextPassage = this.passageForTitle(link.target);
        link.setSelected(true);

        TwineTimerService.deployPassage(context, link.target);
        if (retry) {
            for (final StoryEventListener listener : listeners) {
                listener.onLinkClicked(passage, linkIndex, true);
            }
        }
        this.saveSelf();
    }

    /**
     * Handles a message delivery: the title is added to the delivered list once, and a repeat
     * delivery of the same title is only logged.
     */
    public void dealWithMessageTimerFiring(final String msgTitle) {
        // Add the new message to the message list
        final boolean successfullyAdded = addToMessages(msgTitle);

        if (successfullyAdded) {
            final TwineMessage msg = getMessageForTitle(msgTitle);
            if (storyDict != null) {
                // The message object came from storyDict, so putting it back rewrites the same
                // entry; absent keys are not added.
                if (storyDict.containsKey(msgTitle) && msg != null) {
                    storyDict.put(msgTitle, msg);
                }
            } else {
                System.out.println("TwineStoryState::dealWithMessageTimerFiring - ERROR!, storyDict is nil.");
            }
            saveSelf();
        } else {
            System.out.println("TwineStoryState::dealWithMessageTimerFiring - WARNING!, Attempted to add duplicate message:" + msgTitle);
        }
    }

    public void printDebugInfo() {
    }


    /**
     * Builds a separate instance for storage. The history is copied into the new instance's own
     * Vector, while totalPassageHistory, variables, storyDict and allMessages are shared by
     * reference, so later changes to them also show in the snapshot. The snapshot has no listeners
     * and has not been initialized.
     */
    public synchronized TwineStoryState saveSelfToState() {
        if (lastModified == null) System.out.println("WHO DID IT?!?");
        final TwineStoryState stateToReturn = new TwineStoryState(context);

        stateToReturn.currentPassage = currentPassage;
        stateToReturn.nextPassage = nextPassage;
        stateToReturn.passageHistory.clear();
        stateToReturn.passageHistory.addAll(passageHistory);
        stateToReturn.totalPassageHistory = totalPassageHistory;
        stateToReturn.variables = variables;
        stateToReturn.userDefaultsPath = userDefaultsPath;
        stateToReturn.appLastClosedAtDate = appLastClosedAtDate;
        stateToReturn.checkInReleaseDate = checkInReleaseDate;
        stateToReturn.passageReleaseDate = passageReleaseDate;

        stateToReturn.lastModified = lastModified;
        stateToReturn.storyDict = storyDict;
        stateToReturn.allMessages = allMessages;
        stateToReturn.unreadMessageCount = unreadMessageCount;
        stateToReturn.lastSavedDate = lastSavedDate;
        isGameOver = TwineStoryState.isGameOver;
        isGameWon = TwineStoryState.isGameWon;

        return stateToReturn;
    }


    /**
     * Limits saving to once every ten seconds: a call 4 s after the previous save computes 4000 ms
     * and is skipped, while one 12 s after it saves. With no previous save, the starting value of
     * 1,000,000 ms forces the write.
     */
    private void saveSelf() {
        final Date now = new Date();
        now.setTime(System.currentTimeMillis());
        long timeDifference = 1000000;
        if (lastSavedDate != null) {
            timeDifference = now.getTime() - lastSavedDate.getTime();
        }
        System.out.println("timeDifference:" + timeDifference);
        if (timeDifference >= 10000) {
            final TwineStoryState storyState = this.saveSelfToState();
            if (storyState.lastModified == null) System.out.println("WHO DID IT?!?");
            this.saveCurrentState(storyState);
            lastSavedDate = now;
        }
    }

    /**
     * Replaces the current passage without evaluating conditions, applying effects or touching the
     * history, then notifies listeners; used when restoring saved state.
     */
    private void bypassCurrentPassage(final TwinePassage psg) {
        currentPassage = psg;
        updateListeners();
    }


    /**
     * The loaded state replaces the current state.
     *
     * @param story The Twine story to load in state from
     */
    public synchronized void loadDataFromState(final TwineStoryState story) {
        // A null state leaves everything unchanged.
        if (story != null) {
            passageHistory.clear();
            passageHistory.addAll(story.passageHistory);

            // When the restored history ends with a "WAITLINK" passage, that passage is given the
            // link list (the same Vector object) of the passage before it.
            if (passageHistory.size() > 1 && passageHistory.lastElement().content.equalsIgnoreCase("WAITLINK")) {
                passageHistory.lastElement().links = passageHistory.elementAt(passageHistory.size() - 2).links;
            }
            totalPassageHistory = story.totalPassageHistory;
            // bypassCurrentPassage already notifies listeners and broadcasts; the loop below
            // notifies them again after the remaining fields have been copied.
            bypassCurrentPassage(story.currentPassage);
            nextPassage = story.nextPassage;
            variables = story.variables;
            userDefaultsPath = story.userDefaultsPath;
            appLastClosedAtDate = story.appLastClosedAtDate;
            checkInReleaseDate = story.checkInReleaseDate;
            passageReleaseDate = story.passageReleaseDate;
            lastModified = story.lastModified;
            allMessages = story.allMessages;
            unreadMessageCount = story.unreadMessageCount;
            lastSavedDate = story.lastSavedDate;
            isGameOver = TwineStoryState.isGameOver;
            isGameWon = TwineStoryState.isGameWon;
            for (final StoryEventListener listener : listeners) {
                listener.onStoryUpdate();
            }
        }
    }

    /**
     * Follows the first link of the current passage when its title contains "AUTO" in any case,
     * for example "auto-3s". Needs a current passage with at least one link, because firstElement
     * throws NoSuchElementException on an empty list.
     */
    public synchronized boolean fastForward() {
        boolean result = false;
        String linkName = this.currentPassage.links.firstElement().title;
        linkName = linkName.toUpperCase();
        if (linkName.contains("AUTO")) {
            this.onLinkClicked(currentPassage, currentPassage.links.firstElement(), 0, true, true);
            result = true;
        }
        return result;
    }

    /**
     * Same test, but the target is delivered without delay through onLinkClickedImmediate.
     */
    public synchronized boolean fastForwardImmediate() {
        boolean result = false;
        String linkName = this.currentPassage.links.firstElement().title;
        linkName = linkName.toUpperCase();
        if (linkName.contains("AUTO")) {
            this.onLinkClickedImmediate(currentPassage, currentPassage.links.firstElement(), 0, true);
            result = true;
        }
        return result;
    }


    /**
     * Returns the passage stored under the title, or null when there is none. A null title is
     * logged and still looked up, which HashMap allows. An entry holding a TwineMessage would fail
     * the cast with ClassCastException, so titles must name passages.
     */
    public TwinePassage passageForTitle(final String title) {
        TwinePassage toReturn = null;

        if (title == null) {
            System.out.println("TwineStoryState::passageForTitle - ERROR! No title passed in!");
        }
        if (storyDict != null) {
            if (storyDict.containsKey(title)) {
                toReturn = (TwinePassage) storyDict.get(title);
            }
        } else {
            System.out.println("TwineStoryState::passageForTitle - ERROR! storyDictionary is nil!");
        }
        return toReturn;
    }

    /**
     * Ending the game here only triggers the throttled saveSelf.
     */
    private void showEndGameView() {
        saveSelf();
    }

    /**
     * Applies operations to variables. An operation whose value is empty or null is numeric: an
     * existing variable is parsed, changed by newValueAfterOperationOnNumber and stored as text,
     * while a missing one is set to the operation's number whatever its type. A non-empty value
     * replaces the variable as text. Example: with no "$met" present, number 1 stores "1".
     */
    public void updateVariablesWithDictionary(final Map<String, TwineOperation> varDict) {
        if (varDict == null || varDict.size() == 0) {
            System.out.println("TwineStoryState::updateVariablesWithDictionary - dictonary is nil or empty!");
        } else {
            System.out.println("TwineStoryState::updateVariablesWithDictionary - dictionary has %lu entries." + varDict.size());

            final Object[] keyArray = varDict.keySet().toArray();
            for (int i = 0; i < keyArray.length; i++) {
                final TwineOperation operationObject = varDict.get(keyArray[i]);

                if (operationObject.value == null || operationObject.value.isEmpty()) {

                    //if the variable already exists
                    if (variables.containsKey(keyArray[i])) {
                        // do the math
                        try {
                            // A current value that is not an integer, such as "yes", makes
                            // parseInt throw; the exception is swallowed and the variable keeps
                            // its text.
                            final int currentValue = Integer.parseInt(variables.get(keyArray[i]));
                            final int newValue = operationObject.newValueAfterOperationOnNumber(currentValue);
                            variables.put((String) keyArray[i], "" + newValue);

                        } catch (final NumberFormatException e) {
                        }
                    }
                    // create variable if it doesn't exist
                    else
                        variables.put((String) keyArray[i], "" + operationObject.number);
                } else {
                    variables.put((String) keyArray[i], operationObject.value);
                }
            }
        }
    }


    /**
     * Events are only printed to standard output, one per line.
     */
    private void triggerEvents(final Vector<Object> dict) {
        for (int i = 0; i < dict.size(); i++) {
            System.out.println(dict.elementAt(i));
        }
    }

    /**
     * Fills each condition's variableValue before testing. Visited conditions get 1 when the named
     * passage is in the history and 0 otherwise. Other conditions take the variable's integer
     * value, with unset or non-numeric variables counting as 0. Entries that are Strings at run
     * time are skipped.
     */
    private synchronized void updateConditionsWithVariableValues(final Vector<TwineConditional> conditionsArray) {
        for (int i = 0; i < conditionsArray.size(); i++) {
            final Object potentialConditional = conditionsArray.elementAt(i);
            if (!(potentialConditional instanceof String)) {
                final TwineConditional conditional = (TwineConditional) potentialConditional;
                if (conditional.variableName != null) {
                    if (conditional.operator == TwineConditional.LLTwineConditionalOperator.LLTwineConditionalOperatorVisited) {
                        if (passageHistory.contains(passageForTitle(conditional.variableName))) {
                            conditional.variableValue = 1;
                        } else {
                            conditional.variableValue = 0;
                        }
                    } else {
                        if (variables.get(conditional.variableName) != null) {
                            // A variable that holds text counts as 0, as an unset one does.
                            try {
                                conditional.variableValue = Integer.parseInt(variables.get(conditional.variableName));
                            } catch (NumberFormatException e) {
                                conditional.variableValue = 0;
                            }
                        } else {
                            conditional.variableValue = 0;
                        }
                    }
                }
            }
        }
    }

    /**
     * Cuts the history back to the entry at indexToKeepItAt. Only one cut happens per rewind(),
     * because allowRewind is cleared here. Every passage in the history is first copied into
     * totalPassageHistory.
     */
    public synchronized void resetToLinkAtIndex(final int indexToKeepItAt) {
        if (allowRewind) {
            isGameOver = false;
            isGameWon = false;
            setAllowRewind(false);
            this.UpdateTotalPassageHistory();
            // x-- then x++ leaves x at indexToKeepItAt + 1, and each removal shifts the next
            // passage into that slot. With index 2 and six passages, entries 3, 4 and 5 are
            // removed in turn, and the loop stops when the size reaches 3.
            for (int x = indexToKeepItAt + 1; x < passageHistory.size(); x--, x++) {
                final Object potentialPassage = passageHistory.elementAt(x);
                if (potentialPassage instanceof TwinePassage) {
                    final TwinePassage curPsg = (TwinePassage) potentialPassage;
                    // Links of removed passages are unselected so their choices can be taken
                    // again.
                    for (int i = 0; i < curPsg.links.size(); i++) {
                        curPsg.links.elementAt(i).setSelected(false);
                    }

                    // Messages that a removed passage scheduled are dropped from the delivered
                    // list and marked unread; saveMessageReadState with false leaves
                    // unreadMessageCount unchanged. The key array is rebuilt each step, so the
                    // order is the map's iteration order.
                    for (int m = 0; m < curPsg.messagesToShow.values().size(); m++) {
                        final String msg = (String) curPsg.messagesToShow.keySet().toArray()[m];
                        if (allMessages == null) continue;
                        for (int j = 0; j < allMessages.size(); j++) {
                            if (allMessages.elementAt(j).equals(msg)) {
                                final TwineMessage message = getMessageForTitle(allMessages.elementAt(j));
                                saveMessageReadState(message.tId, false);
                                allMessages.remove(j);
                                break;
                            }
                        }
                    }
                }
                passageHistory.remove(x);
            }

            // Listeners are told of a reset that was not triggered externally; then the throttled
            // save runs and both wait flags are cleared so a new link timer can be scheduled.
            for (final StoryEventListener listener : listeners) {
                listener.onStoryReset(false);
            }

            saveSelf();
            isWaitingForLink = false;
            isLongWaitLink = false;

        }
    }

    /**
     * Stores the timing settings, clears the game flags, parses the story from the given name and
     * URL, and stores the resulting dictionary. maxLinkDuration becomes the static
     * longestTypingSpeed, and this.lastModified is passed to the parser.
     */
    public void loadStoryByName(final String name, final String theURL, final double linkDuration, final double messageDuration, final double multiplier, final double minLinkDuration, final double maxLinkDuration) {
        this.storyName = name;
        this.storyURL = theURL;

        defaultMessageDuration = messageDuration;
        defaultLinkDuration = linkDuration;
        this.multiplier = multiplier;
        this.minLinkDuration = minLinkDuration;
        longestTypingSpeed = maxLinkDuration;

        isGameOver = false;
        isGameWon = false;
        storyDict = TwineParser.getInstance(context).parseTwineStoryAtPath(name, theURL, linkDuration, messageDuration, multiplier, minLinkDuration, maxLinkDuration, this.lastModified);
        this.saveStoryDictionary(storyDict);
    }


    /**
     * Applies a passage's effects in a fixed order: variables first, then message timers, events
     * and specialists. Specialists come last and may change variables and deliver a message
     * themselves.
     */
    private void triggerMessagesVariablesEventsOnPassage(final TwinePassage passage) {
        if (passage.variablesToChange.size() > 0) {
            this.updateVariablesWithDictionary(passage.variablesToChange);
        }

        if (passage.messagesToShow.size() > 0) {
            scheduleMessagesToShow(passage.messagesToShow);
        }

        if (passage.eventsToBeTriggered.size() > 0) {
            triggerEvents(passage.eventsToBeTriggered);
        }

        if (passage.specialistsToAdd.size() > 0) {
            addSpecialists(passage.specialistsToAdd);
        }
    }

    /**
     * Each entry maps a message name to its delay in seconds, read through toString and
     * Double.parseDouble. The timer gets the rounded value and listeners the truncated one: "12.6"
     * gives 13 for the timer and 12 as the received time. Listeners get the message looked up by
     * the trimmed name, while the timer gets the name as given.
     */
    private void scheduleMessagesToShow(final Map<String, Object> dict) {
        final Set<String> messages = dict.keySet();
        for (final String messageName : messages) {
            final Intent messageDelayIntent = new Intent(context, TwineTimerService.class);
            messageDelayIntent.setAction(TwineTimerService.ACTION_SCHEDULE_MESSAGE);
            messageDelayIntent.putExtra(TwineTimerService.EXTRA_MESSAGE_NAME, messageName);
            messageDelayIntent.putExtra(TwineTimerService.EXTRA_DELAY_SECONDS, Math.round(Double.parseDouble(dict.get(messageName).toString())));
            updateNewMessageListeners(getMessageForTitle(messageName.trim()), (long) Double.parseDouble(dict.get(messageName).toString()));
            context.startService(messageDelayIntent);
        }
    }

    /**
     * Each entry must be a String naming the message that introduces the specialist; any other
     * type throws ClassCastException.
     */
    private void addSpecialists(final Vector<Object> array) {
        for (int i = 0; i < array.size(); i++) {
            final String msgName = (String) array.elementAt(i);
            addSpecialist(msgName);
        }
    }


    /**
     * Unlocks the specialist described by a message. Every stored specialist is decoded; the one
     * whose title equals the message subject is reused, otherwise a new one is made. It takes the
     * message's sender, subject and imageName, is written over the first stored entry whose name
     * or title contains its title, and sets the variable "$" plus that title.
     */
    public void addSpecialist(final String titleOfMessage) {

        final Vector<Specialist> specialistArray = new Vector<>();
        final Gson gson = new Gson();
        final SharedPreferences prefs = context.getSharedPreferences(
                specialistKey, Context.MODE_PRIVATE);

        final Map<String, ?> keys = prefs.getAll();

        for (final String key : keys.keySet()) {
            final String astronaut = prefs.getString(key, "");
            System.out.println(key + " :  " + astronaut);

            final Specialist simpleSpecialist = gson.fromJson(astronaut, Specialist.class);
            specialistArray.add(simpleSpecialist);
        }
        // The message must exist in storyDict; a null result fails at the subject comparison
        // below.
        final TwineMessage specialistMSG = this.getMessageForTitle(titleOfMessage);
        Specialist theSpecialist = new Specialist();
        int i;
        for (i = 0; i < specialistArray.size(); i++) {
            if (specialistArray.elementAt(i).title.contentEquals(specialistMSG.subject)) {
                theSpecialist = specialistArray.elementAt(i);
                break;
            }
        }
        theSpecialist.name = specialistMSG.sender;
        theSpecialist.title = specialistMSG.subject;
        theSpecialist.introEmailTitle = specialistMSG.imageName;
        theSpecialist.imageName = "fillerSpecImage";
        theSpecialist.isLocked = false;

        boolean successfullyInserted = false;

        // Look for the matching item to determine its slot
        for (i = 0; i < specialistArray.size(); i++) {
            // Matching by contains means a title such as "Medic" also matches an entry titled
            // "Chief Medic"; the first match, in the order prefs.getAll returned the keys, wins.
            if (specialistArray.elementAt(i).name.contains(theSpecialist.title)
                    || specialistArray.elementAt(i).title.contains(theSpecialist.title)) {
                specialistArray.set(i, theSpecialist);
                successfullyInserted = true;
                break;
            }
        }

        // When nothing matches, the specialist is not stored; a log line is the only trace.
        if (!successfullyInserted) {
            System.out.println("addSpecialist - ERROR! Attempting to insert an object with no key in the dictionary");
        }

        final SharedPreferences.Editor editor = prefs.edit();

        // All entries are rewritten under "Specialist" plus their position in the order read; the
        // editor is not cleared first.
        for (i = 0; i < specialistArray.size(); i++) {
            editor.putString("Specialist" + i, gson.toJson(specialistArray.elementAt(i)));
        }
        editor.apply();
        // Update the corresponding variable
        final String varKey = "$" + theSpecialist.title;
        // The operation has no value, so updateVariablesWithDictionary treats it as numeric:
        // "$Medic" is created as "1", or an existing numeric value is passed through the set
        // operation.
        final TwineOperation oper = new TwineOperation();
        oper.opType = TwineOperation.LLTwineOperationType.LLTwineOperationSet;
        oper.number = 1;
        final Hashtable<String, TwineOperation> varDict = new Hashtable<>();
        varDict.put(varKey, oper);
        this.updateVariablesWithDictionary(varDict);

        // If this Specialist has an intro e-mail, deal with it
        if (theSpecialist.introEmailTitle != null) {
            // The intro message is delivered at once, as if its timer had fired, and addToMessages
            // keeps it from being added twice.
            this.dealWithMessageTimerFiring(theSpecialist.introEmailTitle);
        }
    }

    /**
     * Decodes every entry of the specialist preferences file into a Specialist object, keyed by
     * its preference key.
     */
    public Map<String, Object> getSpecialists() {
        final Map<String, Object> specialistsDict = new HashMap<>();
        final Gson gson = new Gson();
        final SharedPreferences prefs = context.getSharedPreferences(
                specialistKey, Context.MODE_PRIVATE);

        final Map<String, ?> keys = prefs.getAll();

        for (final String key : keys.keySet()) {
            final String astronaut = prefs.getString(key, "");
            System.out.println(key + " :  " + astronaut);

            final Specialist simpleSpecialist = gson.fromJson(astronaut, Specialist.class);
            specialistsDict.put(key, simpleSpecialist);
        }
        return specialistsDict;
    }

    /**
     * Restarts the current passage's timer after a load. Time already spent is the first link's
     * duration minus the seconds until passageReleaseDate: a 10 s link with the release 4 s away
     * counts 6 s passed, which leaves a 4 s delay for an auto link that is not shortened. Without
     * a release date, one is set 3 s ahead.
     */
    public void startTimersOnStoryState() {
        // Find the elapsed time, accounting for time user had app closed.
        final Date date = new Date();
        date.setTime(System.currentTimeMillis());
        if (passageReleaseDate == null) {
            final Date date2 = new Date();
            date2.setTime(System.currentTimeMillis() + FIRST_TIME_PASSAGE_DELAY);
            passageReleaseDate = date2;
        }
        // Needs a current passage with at least one link, because elementAt(0) throws on an empty
        // list.
        if (currentPassage != null) {
            this.resolveLinkAction(currentPassage, (currentPassage.links.elementAt(0).durationInSeconds - (passageReleaseDate.getTime() - date.getTime()) / 1000.0f));
        } else {
            Log.w(getClass().getSimpleName(), "Unable to start timers for current passage; passage was null.");
        }
    }

    /**
     * Restores or builds the story at start-up, keyed on the app version and bundle string in
     * "sharedDefaults". With no stored combination, it records the current one and parses afresh.
     * When the combination differs, the stored dictionary is reloaded and saved again, and the
     * saved state is restored with timers restarted. When it is equal, the state is restored
     * without restarting timers. Missing state leads to a fresh parse.
     */
    public void loadUpStateWithDefaults(final String userDefaultsPath, final String name, final String theUrl, final double linkDuration, final double messageDuration, final double multiplier, final double minLinkDuration, final double maxLinkDuration) {
        this.userDefaultsPath = userDefaultsPath;
        storyName = name;
        storyURL = theUrl;
        defaultMessageDuration = messageDuration;
        defaultLinkDuration = linkDuration;
        this.multiplier = multiplier;
        this.minLinkDuration = minLinkDuration;
        longestTypingSpeed = maxLinkDuration;

        isGameOver = false;
        isGameWon = false;


        final SharedPreferences dfltPrefs = context.getSharedPreferences("sharedDefaults", Context.MODE_PRIVATE);
        final String bundleVars = dfltPrefs.getString("bundleVars", "");
        final String appVersionString = dfltPrefs.getString("appVersionString", "");
        // The combination is appVersionString + "b" + bundleVars, so "3" and "7" give "3b7".
        final String currentCombo = appVersionString + "b" + bundleVars;

        final String storedCombo = dfltPrefs.getString("versionAndBuild", "");

        if (storedCombo.isEmpty()) {
            final SharedPreferences.Editor editor = dfltPrefs.edit();
            editor.putString("versionAndBuild", currentCombo);
            editor.apply();
            loadStoryByName(name, theUrl, linkDuration, messageDuration, multiplier, minLinkDuration, maxLinkDuration);
        } else if (!storedCombo.contentEquals(currentCombo)) {
            System.out.println("Using data from a previous version:" + storedCombo);
            storyDict = this.loadStoryDictionary();

            this.saveStoryDictionary(storyDict);

            final TwineStoryState opt = this.loadCurrentState();// Load up old state
            // Saved state is used only if it has a current passage; loadCurrentState returns null
            // on a decoding failure, which also leads to a fresh parse.
            if (opt != null && opt.currentPassage != null) {
                this.loadDataFromState(opt);
                this.bypassCurrentPassage(opt.currentPassage);
                this.startTimersOnStoryState();
            } else {
                this.loadStoryByName(name, theUrl, linkDuration, messageDuration, multiplier, minLinkDuration, maxLinkDuration);
            }
        } else {
            storyDict = this.loadStoryDictionary();
            final TwineStoryState opt = this.loadCurrentState();
            if (opt != null && opt.currentPassage != null) {
                this.loadDataFromState(opt);
                this.bypassCurrentPassage(opt.currentPassage);
            } else {
                this.loadStoryByName(name, theUrl, linkDuration, messageDuration, multiplier, minLinkDuration, maxLinkDuration);
            }
        }
    }

    /**
     * Parses the story again with the current time as lastModified, replacing and storing
     * storyDict; the lastModified field is left as it was.
     */
    public void forceReparseStoryWithName(final String name, final String theURL, final double linkDuration, final double messageDuration, final double multiplier, final double minLinkDuration, final double maxLinkDuration) {
        context.getSharedPreferences(userDefaultsPath, Context.MODE_PRIVATE);
        final Date _lastModified = new Date();
        storyDict = TwineParser.getInstance(context).parseTwineStoryAtPath(name, theURL, linkDuration, messageDuration, multiplier, minLinkDuration, maxLinkDuration, _lastModified);
        this.saveStoryDictionary(storyDict);
    }

    /**
     * Restarts the history at passageName. Everything seen is added to totalPassageHistory, the
     * history and variables are cleared, and the variables are rebuilt. For "Start", delivered
     * messages, the unread count and link selections are cleared instead. The passage is then set
     * as current.
     */
    public synchronized void resetToPassageNamed(final String passageName) {
        System.out.println("TwineParser::resetToPassageNamed:" + passageName);
        this.UpdateTotalPassageHistory();
        this.passageHistory.clear();
        this.variables = new HashMap<>();
        if (!passageName.contentEquals("Start")) {
            TwinePassage curPsg = passageForTitle("Start");
            TwineLink currLink = curPsg.links.elementAt(0);
            // Follows the chain of auto first links from "Start", applying the variables of each
            // passage reached but not those of "Start". Example: Start auto→A, A auto→B, B manual:
            // A's and B's changes are applied, and the loop stops at B.
            while (currLink.isAutoLink()) {
                curPsg = passageForTitle(currLink.target);
                this.updateVariablesWithDictionary(curPsg.variablesToChange);
                currLink = curPsg.links.elementAt(0);
            }
        } else {
            allMessages.clear();
            unreadMessageCount = 0;
            final Object[] nodeDictArray = storyDict.keySet().toArray();
            for (int i = 0; i < nodeDictArray.length; i++) {
                if (storyDict.get(nodeDictArray[i]) instanceof TwinePassage) {
                    final TwinePassage tmpPassage = (TwinePassage) storyDict.get(nodeDictArray[i]);
                    for (int j = 0; j < tmpPassage.links.size(); j++) {
                        tmpPassage.links.elementAt(j).setSelected(false);
                    }
                }
            }
        }
        final TwineStoryState storyState = this.saveSelfToState();
        this.saveCurrentState(storyState);
        this.setCurrentPassage(this.passageForTitle(passageName));
    }

    /**
     * Rebuilds state after the story was reparsed for a new language, then sets passageName as
     * current. Variables are not cleared first, so the replayed changes apply on top of the
     * existing values.
     */
    public synchronized void resetOnLanguageSwitched(final String passageName) {
        System.out.println("TwineParser::resetOnLanguageSwitched:" + passageName);
        final Map<String, String> tempCorrectVars = new HashMap<>();
        final Map<String, String> tempWrongVars = new HashMap<>();

        if (!passageName.contentEquals("Start")) {
            // Collect the variables set by the automatic passages following "Start"
            final HashMap<String, TwineOperation> tempVars = new HashMap<>();
            TwinePassage curPsg = passageForTitle("Start");
            TwineLink firstLink = curPsg.links.elementAt(0);
            // Collects the variables of "Start" and of each passage reached by auto first links,
            // except the passage where the chain stops. Example: Start auto→A, A auto→B, B manual
            // gives the changes of Start and A. putAll lets a later passage override an earlier
            // change to the same variable before all are applied at once.
            do {
                tempVars.putAll(curPsg.variablesToChange);
                curPsg = passageForTitle(firstLink.target);
                firstLink = curPsg.links.elementAt(0);
            } while (firstLink.isAutoLink());
            this.updateVariablesWithDictionary(tempVars);

            // Refresh the content of the history passages in the reparsed story
            final Vector<TwinePassage> newHistory = new Vector<>();
            // For each non-null history entry, the reparsed passage with the same id has its
            // content reset to rawContent; the history keeps its existing passage objects and
            // drops null entries.
            for (int i = 0; i < passageHistory.size(); i++) {
                if (passageHistory.elementAt(i) != null) {
                    final TwinePassage psg = passageHistory.elementAt(i);
                    // Each history id must exist in the reparsed story, because the result is used
                    // without a null check.
                    final TwinePassage newPsg = passageForTitle(psg.tId);
                    newPsg.content = newPsg.rawContent;
                    newHistory.add(psg);
                }
            }
            passageHistory.clear();
            passageHistory.addAll(newHistory);
        }
        final TwineStoryState storyState = this.saveSelfToState();
        this.saveCurrentState(storyState);
        this.setCurrentPassage(this.passageForTitle(passageName));

    }

    /**
     * Returns the message stored under the title, or null. A passage entry would fail the cast, so
     * titles must name messages.
     */
    public TwineMessage getMessageForTitle(final String title) {
        TwineMessage ttMessageToReturn = null;

        if (title == null) {
            System.out.println("TwineStoryState::getMessageForTitle - ERROR! No message title!");
        } else {
            if (storyDict != null) {
                ttMessageToReturn = (TwineMessage) storyDict.get(title);
            } else {
                System.out.println("TwineStoryState::getMessageForTitle - ERROR! storyDictionary is nil!!");
            }
        }
        return ttMessageToReturn;
    }

    /**
     * Each message set lives in its own preferences file ("unreadMessages", "allMessages",
     * "readMessages"); the load methods read the key "set" and return an empty set when it is
     * missing.
     */
    private Set<String> loadUnreadMessages() {
        final SharedPreferences uMsg = context.getSharedPreferences("unreadMessages",
                Context.MODE_PRIVATE);
        return uMsg.getStringSet("set", new HashSet<String>());
    }

    /**
     * The message must exist. Only marking a message as read changes unreadMessageCount, lowering
     * it by one; marking it unread leaves the count as it is.
     */
    private void saveMessageReadState(final String msgTitle, final boolean isRead) {

        final TwineMessage ttMessage = this.getMessageForTitle(msgTitle);
        ttMessage.isRead = isRead;
        if (isRead) {
            unreadMessageCount--;
        }


        if (storyDict != null) {
            if (storyDict.containsKey(msgTitle)) {
                storyDict.put(msgTitle, ttMessage);
            }
        } else {
            System.out.println("TwineStoryState::saveMessageReadState - Exception storyDict is nil.");
        }
    }

    /**
     * Each save clears its file before storing the set under a key named after the file.
     */
    private void saveUnreadMessages(final Set<String> msg) {
        final SharedPreferences uMsg = context.getSharedPreferences("unreadMessages",
                Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = uMsg.edit();
        editor.clear();
        editor.putStringSet("unreadMessages", msg);
        editor.apply();
    }

    private Set<String> loadAllMessages() {
        final SharedPreferences uMsg = context.getSharedPreferences("allMessages",
                Context.MODE_PRIVATE);
        return uMsg.getStringSet("set", new HashSet<String>());
    }

    private void saveAllMessages(final Set<String> msg) {
        final SharedPreferences uMsg = context.getSharedPreferences("allMessages",
                Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = uMsg.edit();
        editor.clear();
        editor.putStringSet("allMessages", msg);
        editor.apply();
    }

    private Set<String> loadReadMessages() {
        final SharedPreferences uMsg = context.getSharedPreferences("readMessages",
                Context.MODE_PRIVATE);
        return uMsg.getStringSet("set", new HashSet<String>());
    }

    private void saveReadMessages(final Set<String> msg) {
        final SharedPreferences uMsg = context.getSharedPreferences("readMessages",
                Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = uMsg.edit();
        editor.clear();
        editor.putStringSet("readMessages", msg);
        editor.apply();
    }


    /**
     * Replaces the whole "storyDict" preferences file. Each entry is saved as Gson JSON behind an
     * 8-character type prefix, "Message:" or "Passage:", which loadStoryDictionary uses to choose
     * the class. Values of any other type are reported and left out.
     */
    private void saveStoryDictionary(final Map<String, Object> storyDict1) {

        final Gson gson = new Gson();

        final SharedPreferences sharedpreferences = context.getSharedPreferences(
                "storyDict", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.clear();
        final Object[] nodeDictArray = storyDict1.keySet().toArray();
        for (int i = 0; i < nodeDictArray.length; i++) {
            final Object temp = storyDict1.get(nodeDictArray[i]);
            if (temp instanceof TwineMessage) {
                editor.putString((String) nodeDictArray[i], "Message:" + gson.toJson(temp));
            } else if (temp instanceof TwinePassage) {
                editor.putString((String) nodeDictArray[i], "Passage:" + gson.toJson(temp));
            } else {
                System.err.println("Trying to save a class that we don't know ");
            }
        }
        editor.apply();
    }

    /**
     * Rebuilds the dictionary from the preferences file: entries starting with "Passage:" decode
     * as TwinePassage and all others as TwineMessage, each after its first 8 characters are
     * dropped. Passages come back as plain TwinePassage, whatever subclass was saved.
     */
    private HashMap<String, Object> loadStoryDictionary() {

        final Map<String, Object> storyDict1 = new HashMap<>();
        final Gson json = new Gson();

        final SharedPreferences prefs = context.getSharedPreferences(
                "storyDict", Context.MODE_PRIVATE);

        final Map<String, ?> keys = prefs.getAll();

        for (final String key : keys.keySet()) {
            String curString = prefs.getString(key, "");


            if (curString.startsWith("Passage:")) {
                curString = curString.substring(8);
                final TwinePassage simplePassage = json.fromJson(curString, TwinePassage.class);
                storyDict1.put(key, simplePassage);
            } else {
                curString = curString.substring(8);
                final TwineMessage simpleMessage = json.fromJson(curString, TwineMessage.class);
                storyDict1.put(key, simpleMessage);
            }
        }


        return (HashMap<String, Object>) storyDict1;
    }


    /**
     * Writes a snapshot to the "saveState" file only when it has a current passage. The editor
     * clears the file, but changes reach storage only at apply, so a failure on the current
     * passage or the history returns before apply and leaves the previous save intact. A failure
     * on nextPassage is logged and saving continues.
     */
    public synchronized void saveCurrentState(final TwineStoryState story) {
        if (story.currentPassage != null) {
            final Gson json = new Gson();
            final SharedPreferences prefs = context.getSharedPreferences(
                    "saveState", Context.MODE_PRIVATE);

            final SharedPreferences.Editor editor = prefs.edit();
            editor.clear();

            try {
                editor.putString("currentPassage", TwinePassageFactory.toJson(story.currentPassage));
            } catch (final Exception e) {
                Log.e(getClass().getSimpleName(), "Could not save current passage due to unexpected exception; aborting.", e);
                return;
            }

            try {
                editor.putString("nextPassage", TwinePassageFactory.toJson(story.nextPassage));
            } catch (final Exception e) {
                Log.e(getClass().getSimpleName(), "Could not save current passage due to unexpected exception; aborting.", e);
            }

            try {
                final String toSave = TwinePassageFactory.passageAddToJson(story.passageHistory);
                editor.putString("passageHistory", toSave);
            } catch (final Exception e) {
                Log.e(getClass().getSimpleName(), "Could not save passage history due to unexpected exception; aborting.", e);
                return;
            }

            // The remaining fields are plain Gson JSON; the game flags come from the static
            // fields, not from the snapshot.
            editor.putString("totalPassageHistory", json.toJson(story.totalPassageHistory));
            editor.putString("variables", json.toJson(story.variables));
            editor.putString("userDefaultsPath", json.toJson(story.userDefaultsPath));
            editor.putString("appLastClosedAtDate", json.toJson(story.appLastClosedAtDate));
            editor.putString("checkInReleaseDate", json.toJson(story.checkInReleaseDate));
            editor.putString("passageReleaseDate", json.toJson(story.passageReleaseDate));

            editor.putString("lastModified", json.toJson(story.lastModified));
            editor.putString("allMessages", json.toJson(story.allMessages));
            editor.putString("unreadMessageCount", json.toJson(story.unreadMessageCount));

            editor.putString("lastSavedDate", json.toJson(story.lastSavedDate));
            editor.putString("isGameOver", json.toJson(TwineStoryState.isGameOver));
            editor.putString("isGameWon", json.toJson(TwineStoryState.isGameWon));

            editor.apply();
        }
    }

    /**
     * Logs one line per passage, labelled with its class and root name, and "null :: null" for
     * null entries.
     */
    private void logPassageList(final List<TwinePassage> passages, final String prependMessage) {
        final StringBuilder outputBuilder = new StringBuilder();
        outputBuilder.append(prependMessage);

        for (final TwinePassage passage : passages) {

            if (passage == null) {
                outputBuilder.append("null :: null\n");
            } else if (passage instanceof TwineLinkWaitPassage) {
                outputBuilder.append("LinkWaitPassage :: " + passage.getRootName() + "\n");
            } else if (passage instanceof TwineWaitPassage) {
                outputBuilder.append("WaitPassage :: " + passage.getRootName() + "\n");
            } else {
                outputBuilder.append("Passage :: " + passage.getRootName() + "\n");
            }

        }

        Log.w(getClass().getSimpleName(), outputBuilder.toString());
    }

    /**
     * Reads the "saveState" file into a new, separate instance. Returns null when the current
     * passage or the history cannot be decoded; a bad next passage is ignored, and missing keys
     * leave defaults. The game flags go straight into the static fields, so loading changes them
     * even if the state is not used.
     */
    private synchronized TwineStoryState loadCurrentState() {

        final TwineStoryState stateToReturn = new TwineStoryState(context);
        final SharedPreferences prefs = context.getSharedPreferences(
                "saveState", Context.MODE_PRIVATE);
        final Gson json = new Gson(); //create an instance of GSON

        final Map<String, ?> keys = prefs.getAll();

        final String cp = (String) keys.get("currentPassage");
        if (cp != null) {
            try {
                stateToReturn.currentPassage = TwinePassageFactory.passageFromJson(cp);
            } catch (final Exception e) {
                Log.e(getClass().getSimpleName(), "Unable to load current passage due to unexpected exception; aborting.", e);
                return null;
            }
        }

        final String np = (String) keys.get("nextPassage");
        if (np != null) {
            try {
                stateToReturn.nextPassage = TwinePassageFactory.passageFromJson(np);
            } catch (final Exception e) {
                // a next passage that cannot be loaded is ignored
            }
        }

        final String ph = (String) keys.get("passageHistory");
        if (ph != null) {
            try {
                final List<TwinePassage> loadedPassages = TwinePassageFactory.listFromJson(ph);
                stateToReturn.passageHistory.clear();
                stateToReturn.passageHistory.addAll(loadedPassages);
            } catch (final Exception e) {
                Log.e(getClass().getSimpleName(), "Unable to load passage history due to unexpected exception; aborting.", e);
                return null;
            }
        }


        final String tph = (String) keys.get("totalPassageHistory");
        if (tph != null) {
            // The TypeToken keeps the generic element type, so Gson builds a Vector of passages
            // rather than of maps.
            final Type t = new TypeToken<Vector<TwinePassage>>() {
            }.getType();
            final Vector<TwinePassage> temp = json.fromJson(tph, t);
            stateToReturn.totalPassageHistory = new Vector<>();
            stateToReturn.totalPassageHistory.addAll(temp);
        }

        final String v = (String) keys.get("variables");
        if (v != null) {
            final Type t = new TypeToken<Map<String, String>>() {
            }.getType();
            stateToReturn.variables = json.fromJson(v, t);
        }

        final String udp = (String) keys.get("userDefaultsPath");
        if (udp != null) {
            stateToReturn.userDefaultsPath = json.fromJson(udp, String.class);
        }
        final String aca = (String) keys.get("appLastClosedAtDate");
        if (aca != null) {
            stateToReturn.appLastClosedAtDate = json.fromJson(aca, Date.class);
        }

        final String crd = (String) keys.get("checkInReleaseDate");
        if (crd != null) {
            stateToReturn.checkInReleaseDate = json.fromJson(crd, Date.class);
        }

        final String prd = (String) keys.get("passageReleaseDate");
        if (prd != null) {
            stateToReturn.passageReleaseDate = json.fromJson(prd, Date.class);
        }

        final String lm = (String) keys.get("lastModified");
        if (lm != null) {
            stateToReturn.lastModified = json.fromJson(lm, Date.class);
        }

        final String umc = (String) keys.get("unreadMessageCount");
        if (umc != null) {
            stateToReturn.unreadMessageCount = json.fromJson(umc, Integer.TYPE);
        }

        final String lsd = (String) keys.get("lastSavedDate");
        if (lsd != null) {
            stateToReturn.lastSavedDate = json.fromJson(lsd, Date.class);
        }

        final String am = (String) keys.get("allMessages");
        if (am != null) {
            final Type t = new TypeToken<Vector<String>>() {
            }.getType();
            stateToReturn.allMessages = json.fromJson(am, t);
        }

        final String go = (String) keys.get("isGameOver");
        if (go != null) {
            TwineStoryState.isGameOver = json.fromJson(go, Boolean.TYPE);
        }
        final String gw = (String) keys.get("isGameWon");
        if (gw != null) {
            TwineStoryState.isGameWon = json.fromJson(gw, Boolean.TYPE);
        }

        // Listeners are notified here, before the caller copies the loaded state into this
        // instance.
        for (final StoryEventListener listener : listeners) {
            listener.onStoryUpdate();
        }

        return stateToReturn;
    }

    /**
     * Fills a variable into rawContent. The pattern matches "$" followed by letters, so "$gold5"
     * matches "$gold". Only the first match is looked up, and String.replace then swaps every
     * occurrence of that name: "$gold and $gold" with "$gold" = "7" becomes "7 and 7". The result
     * replaces rawContent. Without a "$", content is set to rawContent.
     */
    private void includeInlineVariablesInPassage(final TwinePassage curPassage) {
        if (curPassage.rawContent.contains("$")) {
            String newContent = curPassage.rawContent;

            final Pattern p = Pattern.compile("\\$[A-Za-z]*", Pattern.CASE_INSENSITIVE);

            final Matcher m = p.matcher(curPassage.rawContent); // get a matcher object

            if (m.find()) {
                // toReplace = $Variable
                final String toReplace = curPassage.rawContent.substring(m.start(), m.end());
                // A name with no value stays as written.
                if (variables.get(toReplace) != null) {
                    newContent = newContent.replace(toReplace, variables.get(toReplace));
                }
            }
            curPassage.rawContent = newContent;
        } else {
            curPassage.content = curPassage.rawContent;
        }
    }


    /**
     * Sets the static end flags, makes a throttled save and notifies listeners; the flags stay set
     * until a later reset, rewind or load clears them.
     */
    public void endTheGame(final boolean hasWon) {
        isGameOver = true;
        isGameWon = hasWon;

        printDebugInfo();
        showEndGameView();

        updateListeners();
    }

    public boolean CheckIfGameIsOver() {
        return isGameOver;
    }

    ;

    public boolean CheckIfGameIsWon() {
        return isGameWon;
    }

    ;


    /**
     * Needs a current passage. With one link or none, a default check-in is made. With more, the
     * link in second place is followed once checkInReleaseDate has passed; if that date is later
     * or unset, a default check-in is shown.
     */
    public void checkInOnCharacter() {
        // Logic: If there's only one link, it's not a check-in link. If the check-in link is available, go to it; otherwise, make a default check-in.
        if (currentPassage.links.size() <= 1) {
            System.out.println("Default check in response");
            this.makeDefaultCheckIn();
        } else {
            final Date now = new Date();
            now.setTime(System.currentTimeMillis());
            // The check-in link in slot 1 is followed once its release date has come. Before that,
            // or when it was never set, a default check-in is shown.
            if (checkInReleaseDate != null && checkInReleaseDate.compareTo(now) <= 0) {
                final TwineLink checkInLink = currentPassage.links.elementAt(1);

                final TwinePassage passage = this.passageForTitle(checkInLink.target);
                this.setCurrentPassage(passage);
            } else {
                System.out.println("Check in not available yet... giving default check in");
                this.makeDefaultCheckIn();
            }
        }
    }

    /**
     * Shows one of eight localized check-in texts, picked at random, as a new passage that shares
     * the current links Vector. Its id is the current id plus "generatedcheckin" and a number from
     * 0 to 999, for example "ch2generatedcheckin417"; the fast-forward methods strip that suffix.
     * The passage type is set after setCurrentPassage, so listeners called inside it still see the
     * previous type.
     */
    public void makeDefaultCheckIn() {
        // Generate a new passage with a default check-in message
        final List<String> defaultCheckins = new ArrayList<>();

        defaultCheckins.add(context.getString(R.string.defaultCheckInMsg0));
        defaultCheckins.add(context.getString(R.string.defaultCheckInMsg1));
        defaultCheckins.add(context.getString(R.string.defaultCheckInMsg2));
        defaultCheckins.add(context.getString(R.string.defaultCheckInMsg3));
        defaultCheckins.add(context.getString(R.string.defaultCheckInMsg4));
        defaultCheckins.add(context.getString(R.string.defaultCheckInMsg5));
        defaultCheckins.add(context.getString(R.string.defaultCheckInMsg6));
        defaultCheckins.add(context.getString(R.string.defaultCheckInMsg7));

        // Randomize the check in message
        final Random random = new Random();
        final int randomIndex = random.nextInt(defaultCheckins.size());
        final TwinePassage passage = new TwinePassage();
        passage.rawContent = defaultCheckins.get(randomIndex);
        passage.links = currentPassage.links;

        // Same passage name but different # at the end to ensure it is unique
        passage.tId = currentPassage.tId + "generatedcheckin" + random.nextInt(1000);
        setCurrentPassage(passage);
        setNextPassageType(NEW_PASSAGE_TYPE_MESSAGE);
    }

    /**
     * Appends history passages that are not yet present (by equals), in history order, skipping
     * null entries.
     */
    public synchronized void UpdateTotalPassageHistory() {
        for (int i = 0; i < passageHistory.size(); i++) {
            if (!totalPassageHistory.contains(passageHistory.elementAt(i)) && passageHistory.elementAt(i) != null) {
                totalPassageHistory.add(passageHistory.elementAt(i));
            }
        }
    }

    /**
     * Adds a title once and raises unreadMessageCount; a null or repeated title returns false and
     * changes nothing. Each added message calls onStoryEnd on every listener.
     */
    public boolean addToMessages(final String title) {
        boolean result = false;
        if (title == null) {
            System.out.println("TwineStoryState::addToMessages - ERROR! No message title!");
        } else if (allMessages != null) {
            if (allMessages.contains(title)) {
                System.out.println("TwineStoryState::addToMessages - ERROR! Attempting to add duplicate message!");
            } else {
                allMessages.add(title);
                unreadMessageCount++;
                updateEndListeners();
                result = true;
            }
        }
        return result;
    }

    /**
     * Turns delivered titles into messages in delivery order, leaving out titles that have no
     * message.
     */
    public Vector<TwineMessage> getMessages() {
        final Vector<TwineMessage> toReturn = new Vector<>();

        for (int i = 0; i < allMessages.size(); i++) {
            final TwineMessage unr = getMessageForTitle(allMessages.elementAt(i));
            if (unr != null) {
                toReturn.add(unr);
            } else {
                System.out.println("TwineStoryState::getMessages - Warning attempting to add a nil object to an array.");
            }
        }
        return toReturn;
    }

    /**
     * Sets the read state on the live message and writes it into a freshly loaded copy of the
     * stored dictionary, which is then saved; the in-memory storyDict already holds that same
     * message object. The title must name a message.
     */
    public void saveMessagesReadState(final String title, final boolean state) {
        final Set<String> messages = loadAllMessages();
        if (messages != null) {
            messages.add(title);
        }
        final HashMap<String, Object> storyDict = this.loadStoryDictionary();
        final TwineMessage item = getMessageForTitle(title);
        item.isRead = state;
        if ((storyDict != null) && (storyDict.containsKey(title))) {
            storyDict.put(title, item);
        }
        saveStoryDictionary(storyDict);
    }

    /**
     * The value as text, or null when the variable is unset.
     */
    public Object getValueOfVariable(final String variable) {
        final Object toReturn = variables.get(variable);
        return toReturn;
    }

    /**
     * Returns a TwineWaitPassage copy when the passage needs a long wait, by the same test
     * resolveLinkAction uses, and null otherwise. Most fields share the source's objects. A single
     * auto link is deep-copied through Gson, so only the copy's duration is cut: a 30 s link with
     * 12 s elapsed gives 18 s.
     */
    public TwineWaitPassage copyIntoWaitPassage(final TwinePassage currentPassage, final double elapsedTime) {

        TwineWaitPassage result = null;

        // Check whether we actually need a wait passage
        if ((currentPassage.links.size() >= 2 && currentPassage.links.elementAt(1).isCheckInLink())
                || (currentPassage.links.elementAt(0).durationInSeconds > TwineStoryState.getLongestTypingSpeed())) {

            result = new TwineWaitPassage();
            result.tId = currentPassage.tId;
            result.rawContent = currentPassage.rawContent;

            result.content = currentPassage.content;
            result.links = currentPassage.links;

            // A single AUTO link has its remaining duration reduced by the elapsed time, on a link
            // of the copy's own, so the source passage keeps its full duration
            if (currentPassage.links.size() == 1 && currentPassage.links.get(0).isAutoLink()) {
                final TwineLink ownLink = new Gson().fromJson(new Gson().toJson(currentPassage.links.get(0)), TwineLink.class);
                result.links = new Vector<>(Collections.singletonList(ownLink));
                final double linkDuration = result.links.get(0).durationInSeconds;
                result.links.get(0).durationInSeconds = linkDuration - elapsedTime;
            }

            result.conditions = currentPassage.conditions;
            result.variablesToChange = currentPassage.variablesToChange;
            result.messagesToShow = currentPassage.messagesToShow;
            result.eventsToBeTriggered = currentPassage.eventsToBeTriggered;
            result.specialistsToAdd = currentPassage.specialistsToAdd;
            result.notificationSent = currentPassage.notificationSent;
        }

        return result;
    }


    /**
     * Returns a TwineLinkWaitPassage for a passage whose rawContent is "waitlink" in any case, and
     * null otherwise. A link-wait source passes on its own parent, so chained copies keep the
     * first real passage as their parent; the other fields are shared with the source.
     */
    public TwineLinkWaitPassage copyIntoLinkWaitPassage(final TwinePassage currentPassage) {

        TwineLinkWaitPassage result = null;

        if (currentPassage.rawContent.equalsIgnoreCase("waitlink")) {

            // Reuse the parent of an existing link-wait passage
            if (currentPassage instanceof TwineLinkWaitPassage) {
                final TwineLinkWaitPassage twineLinkWaitPassage = (TwineLinkWaitPassage) currentPassage;
                result = new TwineLinkWaitPassage(twineLinkWaitPassage.getParent());
            }
            // Otherwise the passage itself becomes the parent
            else {
                result = new TwineLinkWaitPassage(currentPassage);
            }

            // A "WAITLINK" root name means the parent was not set correctly
            if ("WAITLINK".equalsIgnoreCase(result.getRootName())) {
                Log.e(getClass().getSimpleName(), "ERROR: LinkWaitPassage created with \"WAITLINK\" root name, parent is not set correctly; something is busted!");
            }

            result.tId = currentPassage.tId;
            result.rawContent = currentPassage.rawContent;

            result.content = currentPassage.content;
            result.links = currentPassage.links;

            result.conditions = currentPassage.conditions;
            result.variablesToChange = currentPassage.variablesToChange;
            result.messagesToShow = currentPassage.messagesToShow;
            result.eventsToBeTriggered = currentPassage.eventsToBeTriggered;
            result.specialistsToAdd = currentPassage.specialistsToAdd;
            result.notificationSent = currentPassage.notificationSent;
        }

        return result;
    }

    /**
     * Calls onStoryUpdate on every listener and sends ACTION_STORY_STATE_UPDATED with no extras.
     */
    public void updateListeners() {
        for (final StoryEventListener listener : listeners) {
            listener.onStoryUpdate();
        }
        // Notify other components
        final Intent intent = new Intent(ACTION_STORY_STATE_UPDATED);
        context.sendBroadcast(intent);
        Log.d(getClass().getSimpleName(), "Called onStoryUpdate() on [" + listeners.size() + "] listeners.");
    }

    public void updateEndListeners() {
        for (final StoryEventListener listener : listeners) {
            listener.onStoryEnd();
        }
    }

    public void updateNewMessageListeners(final TwineMessage message, final long receivedTime) {
        for (final StoryEventListener listener : listeners) {
            listener.onNewMessage(message, receivedTime);
        }
    }

    /**
     * Removes the newest TwineLinkWaitPassage among the last six history entries, and the entry at
     * the same index in the factory cache. With ten passages, indices 9 down to 4 are checked.
     * Listeners are updated even when nothing is removed.
     */
    public synchronized void removeLastWaitLinkPassage() {

        // Look back from the latest passage over at most six passages
        int i = passageHistory.size() - 1;
        for (int j = 5; (i >= 0) && (j >= 0); i--, j--) {
            if (TwineLinkWaitPassage.class.getSimpleName().equals(passageHistory.get(i).getType())) {
                passageHistory.removeElementAt(i);
                TwinePassageFactory.removeElementFromCache(i);
                break;
            }
        }

        updateListeners();
    }

    /**
     * Keeps only the newest link-wait passage for each root name. Walking from the end means a
     * removal does not shift entries still to be visited, and the matching cache index is removed
     * as well.
     */
    public synchronized void removeDuplicateWaitLinkPassages() {

        final List<String> namesFound = new ArrayList<>();

        for (int i = passageHistory.size() - 1; i >= 0; i--) {
            if (passageHistory.get(i) instanceof TwineLinkWaitPassage) {
                final TwineLinkWaitPassage lwp = (TwineLinkWaitPassage) passageHistory.get(i);
                // If this is a duplicate, remove it
                if (namesFound.contains(lwp.getRootName())) {
                    passageHistory.removeElementAt(i);
                    TwinePassageFactory.removeElementFromCache(i);
                } else {
                    namesFound.add(lwp.getRootName());
                }
            }
        }

        updateListeners();
    }

    public synchronized void setAllowRewind(final boolean allowRewind) {
        this.allowRewind = allowRewind;
    }

    /**
     * Tells whether a passage id was recorded for fast-forward. A generated check-in suffix is
     * stripped first, so "ch2generatedcheckin417" checks "ch2". The stored allowFastForward flag,
     * when present, overwrites the field; when it is false the answer is false.
     */
    public synchronized boolean checkFastForwardPassage(String passageId) {

        final SharedPreferences prefs = context.getSharedPreferences(
                "fastForwardHistory", Context.MODE_PRIVATE);
        final Gson json = new Gson(); //create an instance of GSON

        final Map<String, ?> keys = prefs.getAll();
        boolean contains = false;
        final int generatedCheckInPostfixIndex = passageId.indexOf("generatedcheckin");
        if (generatedCheckInPostfixIndex != -1) {
            passageId = passageId.substring(0, generatedCheckInPostfixIndex);
        }

        final String afs = (String) keys.get("allowFastForward");
        if (afs != null) {
            allowFastForward = json.fromJson(afs, Boolean.TYPE);
        }

        if (allowFastForward) {
            final String ffp = (String) keys.get("fastForwardHistory");
            if (ffp != null) {
                final Type t = new TypeToken<Vector<String>>() {
                }.getType();
                final Vector<String> cp = json.fromJson(ffp, t);
                contains = cp.contains(passageId);
            }
        }

        return contains;
    }

    /**
     * Records a passage id, stripped of any generated check-in suffix, and stores the list along
     * with the flag. The in-memory list is filled from preferences when it is empty. A null id
     * only stores the current list and flag. A repeated id returns early, so the flag given in
     * that call is not written.
     */
    public synchronized void saveFastForwardPassages(String passageId, final boolean allowFastForward) {

        final SharedPreferences prefs = context.getSharedPreferences(
                "fastForwardHistory", Context.MODE_PRIVATE);
        final Gson json = new Gson(); //create an instance of GSON

        if (fastForwardHistory.size() == 0) {
            final String ffp = (String) prefs.getAll().get("fastForwardHistory");
            if (ffp != null) {
                final Type t = new TypeToken<Vector<String>>() {
                }.getType();
                fastForwardHistory = json.fromJson(ffp, t);
            }
        }
        if (passageId != null) {
            final int generatedCheckInPostfixIndex = passageId.indexOf("generatedcheckin");
            if (generatedCheckInPostfixIndex != -1) {
                passageId = passageId.substring(0, generatedCheckInPostfixIndex);
            }
            if (fastForwardHistory.contains(passageId)) {
                return;
            }
            fastForwardHistory.add(passageId);
        }

        final SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.putString("fastForwardHistory", json.toJson(fastForwardHistory));
        editor.putString("allowFastForward", json.toJson(allowFastForward));

        editor.apply();
    }

    /**
     * Empties the list and its file, then writes an empty list with fast-forward turned off.
     */
    public synchronized void resetFastForwardHistory() {
        fastForwardHistory.clear();
        final Gson json = new Gson(); //create an instance of GSON

        final SharedPreferences prefs = context.getSharedPreferences(
                "fastForwardHistory", Context.MODE_PRIVATE);

        final SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.apply();
        allowFastForward = false;
        saveFastForwardPassages(null, allowFastForward);
    }

    public synchronized boolean isFastForwardAllowed() {
        return allowFastForward;
    }

    public synchronized void setNextPassageType(final int newPassageType) {
        this.newPassageType = newPassageType;
    }

    public synchronized int getNextPassageType() {
        return this.newPassageType;
    }

    /**
     * Callbacks this state makes to registered listeners, run on the thread that caused the
     * change.
     */
    public interface StoryEventListener {
        public void onStoryUpdate();

        /**
         * Called from addToMessages each time a new message title is added.
         */
        public void onStoryEnd();

        /**
         * Called by reset with its argument, and by resetToLinkAtIndex with false.
         */
        public void onStoryReset(boolean wasExternallyTriggered);

        /**
         * Called only when a link-click method gets retry set to true.
         */
        public void onLinkClicked(TwinePassage passage, int linkIndex, boolean fastForwarded);

        /**
         * Called from scheduleMessagesToShow, with the truncated delay in seconds as the received
         * time.
         */
        public void onNewMessage(TwineMessage message, long receivedTime);
    }

}

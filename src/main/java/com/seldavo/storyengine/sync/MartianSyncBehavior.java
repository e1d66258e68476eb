/*
 * Keeps a time-ordered queue of story sync events, stores it in private SharedPreferences, replays
 * it into the shared TwineStoryState and sends it to wearable peers. Each key is an event's
 * creation time in milliseconds as a decimal string. lastUpdatedMillis is stored separately and
 * marks the newest event already applied; loading, merging and new local events all compare
 * against it. getInstance builds the single instance, which registers as a story listener, loads
 * stored events and listens for story-state broadcasts. Local clicks and resets add events and
 * push the whole queue, while received queues are merged, replayed and saved.
 */
package com.seldavo.storyengine.sync;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.wearable.DataMap;
import com.seldavo.storyengine.engine.TwineStoryState;
import com.seldavo.storyengine.engine.listener.StoryStateIntentListener;
import com.seldavo.storyengine.model.TwineMessage;
import com.seldavo.storyengine.model.passage.TwinePassage;
import com.seldavo.storyengine.sync.event.LinkClickedEvent;
import com.seldavo.storyengine.sync.event.ResetEvent;
import com.seldavo.storyengine.sync.event.TwineSyncEvent;
import com.seldavo.storyengine.sync.event.TwineSyncEventFactory;
import com.seldavo.storyengine.sync.task.SendDataTask;
import com.seldavo.storyengine.sync.task.SendMessageTask;
import com.seldavo.storyengine.util.ExecutorFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the queue of story sync events, persists it and exchanges it with connected peers.
 */
public class MartianSyncBehavior implements MartianSyncService.SyncEventListener, TwineStoryState.StoryEventListener {

  /**
   * This file holds only event entries, so clearing it in save or reset leaves the watermark in
   * the default preferences untouched.
   */
  private static final String prefsFile = "com.seldavo.storyengine.EVENT_QUEUE";
  private static final String MARTIAN_SYNC_LAST_UPDATE = "MartianSyncBehaviorLastUpdate";

  /**
   * Watermark in epoch milliseconds: events keyed at or below it count as already applied. It is 0
   * until loaded, so every stored event passes the filter then.
   */
  private long lastUpdatedMillis = 0;
  private final TwineStoryState storyState;
  private final Context context;
  /**
   * TreeMap orders keys as strings, which matches time order only while the keys have the same
   * number of digits.
   */
  private final SortedMap<String, TwineSyncEvent> eventQueue = new TreeMap<>();

  private static MartianSyncBehavior instance;

  private MartianSyncBehavior(Context context) {
    this.storyState = TwineStoryState.sharedManager(context);
    this.context = context;
  }

  /**
   * An existing instance is returned whatever context is passed; with no instance and a null
   * context the result is null. Only the application context is kept.
   */
  public static MartianSyncBehavior getInstance(Context context) {
    if (instance != null) {
      return instance;
    } else if (context == null) {
      return null;
    } else {
      final MartianSyncBehavior syncBehavior = new MartianSyncBehavior(context.getApplicationContext());
      syncBehavior.storyState.registerListener(syncBehavior);
      syncBehavior.load();

      IntentFilter intentFilter = new IntentFilter(TwineStoryState.ACTION_STORY_STATE_UPDATED);
      // intentListener is already set here, because field initializers run before the constructor
      // body.
      syncBehavior.context.registerReceiver(syncBehavior.intentListener, intentFilter);
      instance = syncBehavior;
      return instance;
    }
  }

  /**
   * Rewrites the stored queue from scratch, so entries removed from memory also leave storage. An
   * event whose toJSON returns null is counted out and not stored. apply() writes to disk in the
   * background.
   */
  public synchronized void save() {
    Log.d(getClass().getSimpleName(),"Saving full change set, [" + eventQueue.size() + "] events.");
    final SharedPreferences sharedPrefs = context
        .getSharedPreferences(prefsFile, Context.MODE_PRIVATE);
    final SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
    prefsEditor.clear();
    int count = 0;
    for (final String key : eventQueue.keySet()) {
      final TwineSyncEvent event = eventQueue.get(key);
      final JSONObject eventJson = event.toJSON();
      if (eventJson != null) {
        prefsEditor.putString(key, eventJson.toString());
        count += 1;
      }
    }
    prefsEditor.apply();
    Log.d(getClass().getSimpleName(),"Successfully saved [" + count + "] of [" + eventQueue.size() + "] events.");
  }

  /**
   * Adds or replaces a single entry without clearing the rest; an event whose JSON is null is not
   * written.
   */
  protected synchronized void saveEvent(final String key, final TwineSyncEvent event) {
    Log.d(getClass().getSimpleName(),"Saving event for key [" + (key != null ? key : "null") + "].");
    final SharedPreferences sharedPrefs = context
        .getSharedPreferences(prefsFile, Context.MODE_PRIVATE);
    final SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
    final JSONObject eventJson = event.toJSON();
    if (eventJson != null) {
      prefsEditor.putString(key, eventJson.toString());
      prefsEditor.apply();
    }
  }

  /**
   * The watermark is loaded first because it filters which stored events enter the queue.
   */
  public synchronized void load() {
    loadLastUpdatedMillis();

    final long timeStarted = System.currentTimeMillis();
    Log.d(getClass().getSimpleName(),"Started loading events at [" + timeStarted + "].");

    final SharedPreferences sharedPrefs = context
        .getSharedPreferences(prefsFile, Context.MODE_PRIVATE);
    final Map<String,?> prefsMap = sharedPrefs.getAll();
    int count = 0;
    for (String key : prefsMap.keySet()) {
      try {
        String rawEventJson = sharedPrefs.getString(key, null);
        if (rawEventJson != null) {
          JSONObject eventJson = new JSONObject(rawEventJson);
          TwineSyncEvent event = TwineSyncEventFactory.fromJSON(eventJson);
          // A key that is not a decimal number makes parseLong throw NumberFormatException, which
          // neither catch block here handles.
          Long createdTimeMillis = Long.parseLong(key);
          // Example: with lastUpdatedMillis 500, stored keys 400 and 600 give a queue holding only
          // 600.
          if (event != null && createdTimeMillis != null && createdTimeMillis > lastUpdatedMillis) { // only add events after latest update
            eventQueue.put(key, event);
            count += 1;
          }
        }
      } catch (JSONException e) {
        Log.w(getClass().getSimpleName(),
            "Encountered an unexpected JSONException while attempting to parse event entry" +
                " for key [" + key + "]; skipping entry.", e);
      } catch (ClassCastException e) {
        // If this occurs it should ONLY be because an invalid entry was pulled from shared prefs!
      }
    }

    final long timeFinished = System.currentTimeMillis();
    Log.d(getClass().getSimpleName(),"Finished loading [" + count + "] of [" + prefsMap.size() +
        "] events at [" + timeFinished + "], elapsed time was [" +
        ((timeFinished - timeStarted) / 1000.0) + "] seconds.");
  }

  /**
   * Runs only when the clock is past the watermark or force is set. A local reset replaces the
   * queue with one ResetEvent keyed by the current time; an external one clears storage but leaves
   * the in-memory queue.
   */
  private synchronized void reset(boolean force, boolean externalReset) { // Clears all stored records; use sparingly.
    final long currentTimeMillis = System.currentTimeMillis();
    if (currentTimeMillis > lastUpdatedMillis || force) {

      final SharedPreferences sharedPrefs = context
          .getSharedPreferences(prefsFile, Context.MODE_PRIVATE);
      sharedPrefs.edit().clear().apply(); // reset shared prefs.

      if (!externalReset) { // an external reset does not create a new ResetEvent
        final String key = Long.toString(currentTimeMillis, 10);
        final ResetEvent event = new ResetEvent();
        eventQueue.clear();
        eventQueue.put(key, event);
        saveEvent(key, event);
      }
      // Moving the watermark to now keeps later merges from replaying events created before the
      // reset.
      setLastUpdatedMillis(currentTimeMillis);
    }
    Log.d(getClass().getSimpleName(), "Event Queue was reset!");
  }

  private synchronized void loadLastUpdatedMillis() {
    final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    lastUpdatedMillis = sharedPreferences.getLong(MARTIAN_SYNC_LAST_UPDATE, 0);
    Log.i(getClass().getSimpleName(), "Loaded last action time from prefs: [" +
            lastUpdatedMillis + "]");
  }

  private synchronized void setLastUpdatedMillis(final long updatedMillis) {
    this.lastUpdatedMillis = updatedMillis;

    final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    sharedPreferences.edit().putLong(MARTIAN_SYNC_LAST_UPDATE, lastUpdatedMillis).apply();
    Log.i(getClass().getSimpleName(), "Updated last action time to: [" +
        this.lastUpdatedMillis + "]");

  }

  /**
   * This sends ALL stored events. Use sparingly.
   */
  protected synchronized void sendData() {
    // The whole queue, not a delta, is sent on the game-state data path; a peer receives it
    // through onGameStateReceived.
    final SendDataTask sendDataTask = new SendDataTask(context, MartianSyncService.GAME_STATE_PATH);
    final Map<String,String> jsonMap = new HashMap<>();
    for (final String key : eventQueue.keySet()) {
      final TwineSyncEvent event = eventQueue.get(key);
      final JSONObject eventJson = event.toJSON();
      if (eventJson != null) {
        jsonMap.put(key, eventJson.toString());
      }
    }
    sendDataTask.executeOnExecutor(ExecutorFactory.getSharedExecutor(), jsonMap);
        Log.d(getClass().getSimpleName(),
            "SendDataTask started.");
    printEventQueue();
  }

  // Executes every event newer than the last update, a failing one up to 20 times
  protected synchronized void mergeIntoStoryState(final TwineStoryState storyState, final SortedMap<String, TwineSyncEvent> eventQueue) {
    synchronized (storyState) {
      // Iterating a copy means changes to the passed map while events execute cannot disturb the
      // loop.
      final SortedMap<String, TwineSyncEvent> copyQueue = new TreeMap<>(eventQueue);
      for (final String key : copyQueue.keySet()) {
        final TwineSyncEvent event = copyQueue.get(key);
        if (event != null) {
          try {
            final Long eventTimeMillis = Long.parseLong(key);
            if (eventTimeMillis != null && eventTimeMillis > lastUpdatedMillis) {
              // A true result means the event succeeded. A failing event is tried again, up to 20
              // runs.
              for (int i = 0; i < 20; i++) {
                if (event.execute(storyState)) {
                  break;
                }
              }
              // The watermark moves past the event even when all 20 tries returned false, so it is
              // not replayed. Example: watermark 500, keys 400, 600, 700 run 600 then 700 and
              // leave it at 700.
              setLastUpdatedMillis(eventTimeMillis);
            }
          } catch (final Exception e) {
            Log.e(getClass().getSimpleName(), "Encountered an unexpected exception while" +
                " attempting to execute event for key [" + key + "];" +
                " skipping, the story may become desynced.", e);
          }
        }
      }
    }
  }

  /**
   * Executes only the next pending event of the queue, one step at a time.
   */
  @Deprecated
  protected synchronized void stepMergeIntoStoryState(final TwineStoryState storyState, final SortedMap<String, TwineSyncEvent> eventQueue) {
    synchronized (storyState) {
      final SortedMap<String, TwineSyncEvent> copyQueue = new TreeMap<>(eventQueue);
      // Stops after the first key newer than the watermark, so at most one event runs per call.
      for (final String key : copyQueue.keySet()) {
        final TwineSyncEvent event = copyQueue.get(key);
        try {
          final Long eventTimeMillis = Long.parseLong(key);
          if (eventTimeMillis != null && eventTimeMillis > lastUpdatedMillis) {
            if (!event.execute(storyState)) {
              setLastUpdatedMillis(eventTimeMillis);
            }
            break;
          }
        } catch (final Exception e) {
          Log.e(getClass().getSimpleName(), "Encountered an unexpected exception while" +
              " attempting to execute event for key [" + key + "];" +
              " skipping, the story may become desynced.", e);
        }
      }
    }
  }

  @Override
  public synchronized void onGameStateReceived(final DataMap dataMap) {
    Log.d(getClass().getSimpleName(), "Handling received data with [" +
        dataMap.size() + "] entries.");
    // Keys are taken in time order, so a reset clears only the events received before it.
    for (final String key : new TreeSet<>(dataMap.keySet())) {
      final String eventData = dataMap.getString(key);
      if (eventData != null) {
        try {
          final Long eventTimeMillis = Long.parseLong(key);
          // An event at exactly the watermark is queued, but mergeIntoStoryState uses a strict
          // comparison and does not run it again.
          if (eventTimeMillis != null && eventTimeMillis >= lastUpdatedMillis) { // also takes the last action played
            JSONObject eventJson = new JSONObject(eventData);
            TwineSyncEvent event = TwineSyncEventFactory.fromJSON(eventJson);
            if (event != null) {
              String type = eventJson.getString(TwineSyncEvent.EVENT_TYPE);
              if (ResetEvent.TYPE.equals(type)) {
                eventQueue.clear();
              }
              eventQueue.put(key, event);
            } else {
              Log.w(getClass().getSimpleName(), "Unable to parse game state data for key [" +
                  (key != null ? key : "null") + "], parsed event was null; skipping entry.");
            }
          }
        } catch (JSONException e) {
          Log.w(getClass().getSimpleName(), "Encountered an unexpected JSONException while" +
              " attempting to parse game state data for key [" + (key != null ? key : "null") +
              "]; skipping entry.", e);
        }
      }
    }
    // Merge runs before save, so storage ends up matching the queue after the received events are
    // added.
    mergeIntoStoryState(storyState, eventQueue);
    save();
  }

  @Override
  public synchronized void onGameStateRequested(byte[] messageData) {
    // Any request, whatever its bytes, is answered with the full queue.
    sendData();
  }

  @Override
  public void onNewPeerConnected() {
    Log.i(getClass().getSimpleName(),
        "New peer connected, sending Game State Request.");
    // The peer's service handles this path by calling onGameStateRequested, which sends its queue
    // back here.
    final SendMessageTask messageTask = new SendMessageTask(
        context, MartianSyncService.GAME_STATE_REQUEST_PATH);
    messageTask.execute("GameStateRequest");
  }

  @Override
  public void onStoryUpdate() {
    // Only logs the queue; a broadcast story update changes no sync state.
    printEventQueue();
  }

  @Override
  public synchronized void onStoryReset(boolean externalRequest) {
    Log.i(getClass().getSimpleName(), "Creating new ResetEvent.");
    // force is always true here, so a reset happens even when the clock is not past the watermark.
    reset(true, externalRequest);
    sendData();
  }

  @Override
  public synchronized void onLinkClicked(TwinePassage passage, final int clickedIndex, boolean fastForward) {
    Log.i(getClass().getSimpleName(),
        "Creating new LinkClickedEvent for passage [" +
            passage.getRootName() + "]");
    final long createdTimeMillis = System.currentTimeMillis();
    // Skipped when the clock is not past the watermark or the click is a fast-forward; the queue
    // is still sent either way.
    if (createdTimeMillis > lastUpdatedMillis && !fastForward) { // We do not track fast forwarding
      // Using the creation time as the key places the event in time order and sets the watermark
      // it compares against.
      final String key = Long.toString(createdTimeMillis, 10);
      final LinkClickedEvent event = new LinkClickedEvent(passage.getRootName(), clickedIndex);
      eventQueue.put(key, event);
      saveEvent(key, event);
      setLastUpdatedMillis(createdTimeMillis);
    }
    sendData();
  }

  @Override
  public void onStoryEnd() {

  }

  @Override
  public void onNewMessage(TwineMessage message, long delayInSeconds) {

  }

  /**
   * Registered in getInstance for ACTION_STORY_STATE_UPDATED broadcasts and routes them to
   * onStoryUpdate.
   */
  private final StoryStateIntentListener intentListener = new StoryStateIntentListener() {
    @Override
    protected void onUpdateReceived() {
      super.onUpdateReceived();
      MartianSyncBehavior.this.onStoryUpdate();
    }
  };

  private void printEventQueue() {
    final StringBuilder outputBuilder = new StringBuilder("Current Event Queue ([" + eventQueue.size() + "] entries):\n");
    for (final String key : eventQueue.keySet()) {
      // LinkClickedEvent entries log their own toString; all other events log only their class
      // name.
      final String eventString = eventQueue.get(key).getClass().getSimpleName();
      if (LinkClickedEvent.class.getSimpleName().equals(eventString)) {
        outputBuilder.append("[" + key + "] :: " + eventQueue.get(key).toString() + "\n");
      } else {
        outputBuilder.append("[" + key + "] :: " + eventString + "\n");
      }
    }
    Log.i(getClass().getSimpleName(), outputBuilder.toString());
  }
}

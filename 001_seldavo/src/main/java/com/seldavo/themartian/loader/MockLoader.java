/*
 * Rebuilds the story's passage list on each story event and hands it to a LoaderCallbacks on the
 * UI thread, without being a framework Loader itself. Events arrive either through the
 * StoryEventListener methods or through a broadcast receiver that is added by
 * registerIntentListener and removed by unregisterIntentListener. Each event runs loadInBackground
 * on the calling thread, which reads the passages from the shared TwineStoryState and appends a
 * game-over or typing placeholder. deliverResult then caches the list and posts it to the
 * Activity's UI thread, with this object's monitor guarding the cached list.
 */
package com.seldavo.themartian.loader;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.util.Log;

import com.seldavo.storyengine.engine.TwineStoryState;
import com.seldavo.storyengine.engine.listener.StoryStateIntentListener;
import com.seldavo.storyengine.model.TwineMessage;
import com.seldavo.storyengine.model.link.TwineLink;
import com.seldavo.storyengine.model.passage.TwinePassage;
import com.seldavo.storyengine.model.passage.TwineTypingPassage;
import com.seldavo.storyengine.model.passage.TwineWaitPassage;
import com.seldavo.themartian.adapter.MobilePassageAdapter;
import com.seldavo.themartian.passage.GameOverPassage;

import java.util.List;

public class MockLoader implements TwineStoryState.StoryEventListener {

    /**
     * Latest list given to deliverResult; the posted runnable reads it when it runs, so it may
     * deliver a newer list than the one that queued it.
     */
    private List<TwinePassage> cachedData = null;

    private final Context context;

    /**
     * Receives every result; onLoadFinished gets a null loader because this class is not a Loader.
     */
    private final LoaderManager.LoaderCallbacks<List<TwinePassage>> callbacks;

    private MobilePassageAdapter adapter = null;

    public MockLoader(@NonNull Context context, @NonNull LoaderManager.LoaderCallbacks<List<TwinePassage>> callbacks) {
        this.context = context;
        this.callbacks = callbacks;
    }

    public synchronized void setAdapter(MobilePassageAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Returns false instead of throwing if registration fails.
     */
    public boolean registerIntentListener(Context context) {

        boolean result = false;

        try {
            IntentFilter intentFilter = new IntentFilter(
                    TwineStoryState.ACTION_STORY_STATE_UPDATED);
            context.registerReceiver(intentListener, intentFilter);
            result = true;
        }
        catch (Exception e) { }

        return result;
    }

    /**
     * Android throws IllegalArgumentException for a receiver that was never registered; that case
     * is caught and reported as false.
     */
    public boolean unregisterIntentListener(Context context) {

        boolean result = false;

        try {
            context.unregisterReceiver(intentListener);
            result = true;
        }
        catch (Exception e) { }

        return result;
    }

    public List<TwinePassage> loadInBackground() {

        final long start = System.currentTimeMillis();
        Log.d(getClass().getSimpleName(), "loadInBackground() started...");

        TwineStoryState storyState = TwineStoryState.sharedManager(context);
        List<TwinePassage> storyPassageList = storyState.getMutableCopyPassageList();

        // A null list is logged and returned as is, so deliverResult passes null on to
        // onLoadFinished.
        if (null == storyPassageList) {
            // No passages available; the fetch timed out.
            Log.e(getClass().getSimpleName(),
                    "Timed out while attempting to fetch passage history; returning null.");
        } else {
            // Game over wins: the GameOverPassage is appended and no typing placeholder is
            // considered.
            if (storyState.CheckIfGameIsOver()) {

                storyPassageList.add(new GameOverPassage());
            } else {

                // The emptiness checks keep get(size - 1) and links.get(0) in range, so only a
                // last passage with at least one link can get a placeholder.
                if (!storyPassageList.isEmpty() &&
                        !storyPassageList.get(storyPassageList.size() - 1).links.isEmpty()) {

                    TwinePassage currentPassage =
                            storyPassageList.get(storyPassageList.size() - 1);
                    TwineLink currentLink = currentPassage.links.get(0);
                    TwineLink secondLink = currentPassage.links.size() > 1 ?
                            currentPassage.links.get(1) : null;

                    // && binds tighter than ||, so the placeholder is added when the last passage
                    // is not a wait passage and its first link is an auto link, or whenever its
                    // first link is a timer link; for example, a wait passage whose first link is
                    // a timer link still gets one.
                    if (!TwineWaitPassage.class.getSimpleName().equals(currentPassage.getType()) &&
                            currentLink.isAutoLink() || currentLink.isTimerLink()) {
                        storyPassageList.add(new TwineTypingPassage());
                    }
                }
            }

            Log.d(getClass().getSimpleName(),
                    "loadInBackground() finished in ["
                            + (System.currentTimeMillis() - start)
                            + "] ms; [" + storyPassageList.size() + "] entries loaded.");
        }

        return storyPassageList;
    }

    /**
     * When context is not an Activity the list is only cached and no callback runs.
     */
    public synchronized void deliverResult(final List<TwinePassage> data) {

        this.cachedData = data;

        if (context instanceof Activity) {

            Activity activity = (Activity) context;

            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    // Holding the same monitor as deliverResult keeps cachedData from being
                    // replaced while onLoadFinished reads it.
                    synchronized (MockLoader.this) {
                        callbacks.onLoadFinished(null, cachedData);
                    }
                }
            });
        }
    }

    @Override
    public void onStoryUpdate() {

        Log.d(getClass().getSimpleName(), "Story State update received.");

        // Every event, whatever its arguments, triggers the same full reload and delivery.
        deliverResult(loadInBackground());
    }

    @Override
    public void onStoryReset(boolean hasActiveSession) {
        deliverResult(loadInBackground());
    }

    @Override
    public void onLinkClicked(TwinePassage passage, int linkIndex, boolean fastForward) {
        deliverResult(loadInBackground());
    }

    @Override
    public void onStoryEnd() {
        deliverResult(loadInBackground());
    }

    @Override
    public void onNewMessage(TwineMessage message, long defaultTimeSeconds) {
    }

    /**
     * After the base handling, each update broadcast goes through onStoryUpdate, so broadcasts and
     * direct callbacks reload the same way.
     */
    private final StoryStateIntentListener intentListener = new StoryStateIntentListener() {
        @Override
        protected void onUpdateReceived() {
            super.onUpdateReceived();
            MockLoader.this.onStoryUpdate();
        }
    };
}

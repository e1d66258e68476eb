/*
 * Hosts a wearable screen that lists story passages in a ListView through MobilePassageAdapter and
 * keeps that list in step with the shared TwineStoryState. onCreate attaches the adapter and
 * registers a MockLoader as both story listener and intent listener, then pushes one update and
 * starts the story timers; onDestroy removes those two registrations. Passage lists arrive in
 * onLoadFinished from loaders built by onCreateLoader. Each load refills the adapter, scrolls to
 * the newest entry and, when the list is empty, runs a first-run check backed by
 * SharedPreferences. onResume and onPause send launch and background events to Analytics.
 */
package com.seldavo.themartian.activity;

import android.app.LoaderManager;
import android.content.Loader;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.wearable.activity.WearableActivity;
import android.util.Log;
import android.widget.ListView;

import com.seldavo.storyengine.engine.TwineStoryState;
import com.seldavo.storyengine.model.passage.TwinePassage;
import com.seldavo.storyengine.sync.MartianSyncBehavior;
import com.seldavo.storyengine.ui.loader.TwinePassageLoader;
import com.seldavo.themartian.R;
import com.seldavo.themartian.adapter.MobilePassageAdapter;
import com.seldavo.themartian.loader.MockLoader;
import com.seldavo.themartian.loader.WearPassageLoader;
import com.seldavo.themartian.util.Analytics;

import java.util.List;

public class MainGameActivity extends WearableActivity implements LoaderManager.LoaderCallbacks<List<TwinePassage>> {

    private MobilePassageAdapter passageAdapter;
    /**
     * Read and written under the activity's lock in onCreate and onResume, so both of those touch
     * it inside synchronized blocks.
     */
    private boolean shouldScrollToLatestItem = true;

    private MockLoader mockLoader = null;

    /**
     * Cached copy of the first-run preference: null means it has not been read yet, so
     * isFirstRun() reads SharedPreferences once and later calls return the cached value.
     */
    private Boolean isFirstRun = null;
    private synchronized boolean isFirstRun() {
        if (isFirstRun == null) {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            isFirstRun = prefs.getBoolean(getString(R.string.first_run_pref), true);
        }
        return isFirstRun;
    }
    /**
     * The cache is updated before the write because apply() persists asynchronously, and later
     * isFirstRun() calls read the cache rather than the preferences.
     */
    private synchronized void setIsFirstRun(boolean isFirstRun) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        this.isFirstRun = isFirstRun;
        prefs.edit().putBoolean(getString(R.string.first_run_pref), this.isFirstRun).apply();
    }

    /**
     * On the first run, resets the story if there are no passages and no current passage yet.
     */
    private synchronized void checkIsFirstRunState () {
        if (isFirstRun()) {
            final TwineStoryState storyState = TwineStoryState.sharedManager(this);
            final List<TwinePassage> passageList = storyState.getImmutablePassageList();
            // The story is reset only when the list is present but empty and no current passage
            // exists; a null list skips the reset.
            if (passageList != null && passageList.size() <= 0 &&
                storyState.getCurrentPassage() == null) {
                storyState.reset(true, false);
                Log.e(getClass().getSimpleName(), "STORY WAS RESET FOR FIRST TIME RUN.");
            }
            // Cleared whether or not a reset happened, so this check does its work only once until
            // the preference is cleared.
            setIsFirstRun(false); // set back to false
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_game);

        MartianSyncBehavior.getInstance(this);

        passageAdapter = new MobilePassageAdapter(this, R.layout.view_passage);
        ListView passageList = (ListView)findViewById(R.id.passage_list);
        if (passageList != null) {
            passageList.setAdapter(passageAdapter);
        }

        synchronized (this) {
            shouldScrollToLatestItem = true;
        }

        final TwineStoryState storyState = TwineStoryState.sharedManager(this);
        mockLoader = new MockLoader(this, this);
        mockLoader.setAdapter(passageAdapter);
        storyState.registerListener(mockLoader);
        mockLoader.registerIntentListener(this); // register for changes in the intent
        // The current story state is pushed to the adapter before the story timers are started on
        // the next line.
        mockLoader.onStoryUpdate(); // make sure to call it first
        storyState.startTimersOnStoryState();
    }


    @Override
    protected void onDestroy() {
        mockLoader.unregisterIntentListener(this);
        final TwineStoryState storyState = TwineStoryState.sharedManager(this);
        storyState.removeListener(mockLoader);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics
            .getSharedInstance(getApplicationContext())
            .trackEvent("Watch Launch", null);
        synchronized (this) {
            if (shouldScrollToLatestItem) {
                final ListView passageList = (ListView)findViewById(R.id.passage_list);
                // Scrolls to the last row; with 5 passages getCount()-1 gives 4.
                passageList.setSelection(passageAdapter.getCount()-1);
            }
        }
        // Pushes the story state again each time the screen returns to the foreground.
        mockLoader.onStoryUpdate();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Analytics
            .getSharedInstance(getApplicationContext())
            .trackEvent("Watch Entered Background", null);
    }

    ///////////////////////////////////////////////
    // LoaderCallbacks
    ///////////////////////////////////////////////

    @Override
    public Loader<List<TwinePassage>> onCreateLoader(int id, Bundle args) {
        // Only the two known loader IDs produce a loader; any other id yields null.
        return (TwinePassageLoader.LOADER_ID == id) ? new TwinePassageLoader(this)
                : (WearPassageLoader.LOADER_ID == id) ? new WearPassageLoader(this)
                : null;
    }

    @Override
    public void onLoadFinished(Loader<List<TwinePassage>> loader, List<TwinePassage> data) {
        // Each load replaces the whole list rather than merging into it, so the adapter always
        // mirrors the latest data set.
        passageAdapter.clear();
        if (data != null) {
            passageAdapter.addAll(data);
        }
        passageAdapter.notifyDataSetChanged();

        if (shouldScrollToLatestItem) {
            final ListView passageList = (ListView)findViewById(R.id.passage_list);
            passageList.setSelection(passageAdapter.getCount()-1);
        }
        // check to see if this is the first run
        if (data == null || data.isEmpty()) {
            // A null or empty load is the only trigger for the first-run check, since a run with
            // passages needs no reset.
            checkIsFirstRunState();
        }
    }

    @Override
    public void onLoaderReset(Loader<List<TwinePassage>> loader) {
        // nothing to do
    }


}

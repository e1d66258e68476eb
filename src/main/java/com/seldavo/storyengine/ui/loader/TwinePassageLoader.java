package com.seldavo.storyengine.ui.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.IntentFilter;
import android.util.Log;

import com.seldavo.storyengine.engine.TwineStoryState;
import com.seldavo.storyengine.engine.listener.StoryStateIntentListener;
import com.seldavo.storyengine.model.TwineMessage;
import com.seldavo.storyengine.model.link.TwineLink;
import com.seldavo.storyengine.model.passage.TwinePassage;
import com.seldavo.storyengine.model.passage.TwineTypingPassage;
import com.seldavo.storyengine.model.passage.TwineWaitPassage;

import java.util.List;

/**
 * A concrete implementation of an {@link AsyncTaskLoader} for loading {@link TwinePassage}
 * entries.  This AsyncTaskLoader handles configuring itself so it can react to updates
 * that are published via the shared {@link TwineStoryState} instance.
 *
 * @see AsyncTaskLoader for further information regarding {@link android.content.Loader} instances.
 */
public class TwinePassageLoader extends AsyncTaskLoader<List<TwinePassage>>
		implements TwineStoryState.StoryEventListener {
	/// The ID of this instance of this {@link Loader} to track it by.
	public static final int LOADER_ID = LoaderIndexer.getNextID();
	/// The cached {@link List} of data loaded by this {@link Loader}.
	private        List<TwinePassage>       cachedData;
	/// Whether the update receiver is registered, so a reset unregisters only what was registered.
	private        boolean                  receiverRegistered = false;
	/// The typing duration (in milliseconds); currently unused.
	private static final long               TYPING_DURATION = 10;
	/// The local {@link StoryStateIntentListener} instance, which
	/// sets up this {@link Loader} to receive and respond to
	/// Story State update broadcasts.
	private final        StoryStateIntentListener intentListener  = new StoryStateIntentListener(){
		// The super call runs first, then the reload, so the base handling is done before new data
		// is requested.
		@Override
		protected void onUpdateReceived(){
			super.onUpdateReceived();
			// Updates arrive both by this broadcast and by the direct StoryEventListener
			// callbacks. Each route can trigger a load.
			TwinePassageLoader.this.onStoryUpdate();
		}
	};

	/**
	 * Initialize this {@link Loader} instance so it can load the {@link TwinePassage}
	 * elements out of the passed in {@link Context}.
	 *
	 * @param context A {@link Context} to load the resulting elements into.
	 */
	public TwinePassageLoader(Context context){
		super(context);
	}

	/**
	 * Load a {@link List} of {@link TwinePassage} elements from the shared {@link TwineStoryState}.
	 *
	 * This method will also add a {@link TwineTypingPassage} instance to the end of the {@link List},
	 * if necessary.  This is determined by the first link of the last passage in the {@link List}:
	 * if it is an automatic link (outside of a wait passage) or a timer link, the
	 * {@link TwineTypingPassage} element is added.
	 * @return A {@link List} containing all of the {@link TwinePassage} elements, or null on timeout.
	 */
	@Override
	public List<TwinePassage> loadInBackground(){
		final long startedTimeMillis = System.currentTimeMillis();
		Log.d(getClass().getSimpleName(), "loadInBackground() started...");

		final TwineStoryState storyState       = TwineStoryState.sharedManager(getContext());
		// A typing entry may be appended to this list below, so it must not be a list the story
		// state itself holds.
		List<TwinePassage> storyPassageList = storyState.getMutableCopyPassageList();
		// If storyPassageList is null, we encountered a timeout; hand
		// back nothing, and someone else can try again.
		if(storyPassageList == null){
			Log.e(getClass().getSimpleName(), "Timed out while attempting to fetch passage history; returning null.");
			storyPassageList = null;
		}else{
			// All we have to do here is decide if we're going to add in a typing element here.
			// This will allow it to be displayed by any Adapter that can render it.
			if(storyPassageList.isEmpty() || storyPassageList.get(storyPassageList.size() - 1).links.isEmpty()){
				// pass, no items to check for links
			}else{
				// Only the last passage's first link decides whether a typing entry is added.
				final TwinePassage currentPassage = storyPassageList.get(storyPassageList.size() - 1);
				final TwineLink    currentLink    = currentPassage.links.get(0);
				final TwineLink    linkTwo        = currentPassage.links.size() > 1 ? currentPassage.links.get(1):null;

				// The wait passage is detected by comparing against the simple class name.
				// Renaming TwineWaitPassage or changing getType() silently changes this check.
				// Auto links inside a wait passage add no typing entry.
				if(!TwineWaitPassage.class.getSimpleName().equals(currentPassage.getType()) && (currentLink.isAutoLink())){
					storyPassageList.add(new TwineTypingPassage());
				}else if(currentLink.isTimerLink()){
					// Timer links add a typing entry even inside a wait passage.
					storyPassageList.add(new TwineTypingPassage());
				}
			}

			Log.d(getClass().getSimpleName(), "loadInBackground() finished in [" + (System.currentTimeMillis() - startedTimeMillis)
					+ "] ms; [" + (storyPassageList != null? storyPassageList.size():"null") + "] entries loaded.");
		}
		return(storyPassageList);
	}

	/**
	 * Attempts to deliver the loaded {@link List} to the registered consumer.  If this
	 * {@link Loader} has been reset, the cached data is cleared.  Otherwise the data is
	 * cached, and delivered only if this {@link Loader} is started.
	 *
	 * @param data The proposed new {@link List} of passages to deliver.
	 */
	@Override
	public synchronized void deliverResult(List<TwinePassage> data){
		// After a reset, results are dropped rather than delivered.
		if(isReset()){
			cachedData = null;

		}else{
			// Cached even while stopped, so the next onStartLoading delivers it without reloading.
			cachedData = data;
			if(isStarted()){
				super.deliverResult(cachedData);
				Log.d(getClass().getSimpleName(), "Delivered cached result; [" + (cachedData != null?cachedData.size():"0") + "] entries.");
			}else{
				Log.w(getClass().getSimpleName(), "Result delivery requested, but loader was not started!");
			}
		}
	}

	/**
	 * Delivers any cached data, registers for story state updates, and starts a load
	 * if the content changed or nothing is cached yet.
	 */
	@Override
	protected void onStartLoading(){
		// Cached data is shown immediately, before any reload below replaces it.
		if(cachedData != null){
			deliverResult(cachedData);
		}

		// Register ourselves with the StoryState, to get updates if something happens.
		final TwineStoryState storyState = TwineStoryState.sharedManager(getContext());
		// Paired with removeListener in onReset.
		storyState.registerListener(this);

		final IntentFilter intentFilter = new IntentFilter(TwineStoryState.ACTION_STORY_STATE_UPDATED);
		// Paired with unregisterReceiver in onReset.
		getContext().registerReceiver(intentListener, intentFilter);
		receiverRegistered = true;
		// If we have to deliver new data, OR if we have nothing cached, we have to load it.
		if(takeContentChanged() || cachedData == null){
			// takeContentChanged also clears the flag, so a change recorded while stopped triggers
			// exactly one load here.
			forceLoad();
		}
	}

	/**
	 * Handle a request to reset the {@link Loader}: stops loading, clears the cached
	 * data, and unregisters the update receiver and story state listener.
	 */
	@Override
	protected void onReset(){
		// Loading stops before the cache is cleared and the listeners are removed.
		onStopLoading();
		cachedData = null;

		if(receiverRegistered){
			getContext().unregisterReceiver(intentListener);
			receiverRegistered = false;
		}
		final TwineStoryState storyState = TwineStoryState.sharedManager(getContext());
		storyState.removeListener(this);
	}

	/**
	 * Clears the cached data when a load is canceled.
	 *
	 * @param data The data of the canceled load.
	 */
	@Override
	public void onCanceled(List<TwinePassage> data){
		super.onCanceled(data);
		// Clearing the cache forces a fresh load on the next start.
		cachedData = null;
	}

	@Override
	public void onStoryUpdate(){
		Log.d(getClass().getSimpleName(), "Story State update received.");
		// forceLoad runs even while stopped. In that case deliverResult caches the result without
		// delivering it.
		forceLoad();
	}

	@Override
	public void onStoryReset(boolean wasInternallyGenerated) {
		// onContentChanged reloads now if the loader is started. Otherwise it sets the flag that
		// onStartLoading consumes.
		onContentChanged();
	}

	@Override
	public void onLinkClicked(TwinePassage sourcePassage, int linkIndex, boolean wasInternallyGenerated) {
		onContentChanged();
	}

	@Override
	public void onStoryEnd() {
		onContentChanged();

	}
	/**
	 * New messages do not change the passage list, so no reload is triggered.
	 */
	@Override
	public void onNewMessage(TwineMessage messageObj, long delaySeconds) {
	}
}

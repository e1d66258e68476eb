package com.seldavo.storyengine.engine.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.seldavo.storyengine.engine.TwineStoryState;

/**
 * Activities or Fragments listening to updates from the StoryState
 * can use this as a starting template and then override onUpdateReceived to
 * design exactly what they want to do with new updates.
 *
 */
public class StoryStateIntentListener extends BroadcastReceiver {
	/**
	 * Reacts only to the story-state-updated action and ignores null and other intents. The
	 * intent's extras are not passed to onUpdateReceived.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null
				&& TwineStoryState.ACTION_STORY_STATE_UPDATED.equals(intent
						.getAction())) {
			onUpdateReceived();
		}
	}

	/**
	 * Implement this to report updates received from TWINE.
	 */
	protected void onUpdateReceived() {
		// Empty by default.
	}
}

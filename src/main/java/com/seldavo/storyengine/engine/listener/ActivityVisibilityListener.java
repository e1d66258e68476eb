package com.seldavo.storyengine.engine.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a reusable class that allows us to get the visibility
 * of any activities for notifications and handling purposes.
 *
 * NOTE: Do not create this directly, use ActivityVisibilityListener.getInstance to
 * return an existing instance.
 *
 * You should call registerReceiver and unregisterReceiver in your own lifecylce
 * events to ensure you're only listening for these changes when you're the foreground
 * activity, and that you end any previous listeners on yourself.
 *
 * Call setActivityVisiblity and pass in the current context and an arbitrary ID
 * for the Activity being reported, then correctly call the boolean indicating
 * whether the activity is showing or hidden.
 *
 * Calling areActivitiesVisible will return true if any activities are registered
 * as currently being visible.
 *
 */
public class ActivityVisibilityListener extends BroadcastReceiver {

	public static final String ACTION_REPORT_ACTIVITY_VISIBILITY = "com.seldavo.storyengine.ACTION_REPORT_ACTIVITY_VISIBILITY";

	public static final String EXTRA_IS_VISIBLE = "IsVisible";

	public static final String EXTRA_ACTIVITY_ID = "ActivityID";

	/**
	 * Single shared instance of this listener for managing the visibility of activities.
	 */
	private static final ActivityVisibilityListener instance = new ActivityVisibilityListener();

	/**
	 * Always returns the single instance created when the class loads.
	 */
	public static synchronized ActivityVisibilityListener getInstance() {
		return instance;
	}

	/**
	 * IDs currently reported visible, without duplicates. Guarded by this instance's lock.
	 */
	private final List<String> activeActivityIDs = new ArrayList<String>();

	private ActivityVisibilityListener() {
		// Empty constructor to guarantee we don't have other instances.
	}

	/**
	 * Repeated visible reports for the same ID are ignored.
	 */
	private synchronized void addVisibleActivity(String activityID) {
		if (!activeActivityIDs.contains(activityID)) {
			activeActivityIDs.add(activityID);
			Log.v(getClass().getSimpleName(), "Added activityID ["+activityID+"]");
		}
	}

	/**
	 * Removing an ID that is not listed does nothing.
	 */
	private synchronized void removeVisibleActivity(String activityID) {
		boolean wasIDRemoved = activeActivityIDs.remove(activityID);

		if (wasIDRemoved) {
			Log.v(getClass().getSimpleName(), "Removing activityID ["+activityID+"]");
		}
	}

	/**
	 * Logs the currently visible activity IDs.
	 *
	 * @return True if any activities are registered as visible.
	 */
	public synchronized boolean areActivitiesVisible() {
		StringBuilder logBuilder = new StringBuilder("Currently Visible Activities:\n");
		for (String activityID : activeActivityIDs) {
			logBuilder.append(activityID + "\n");
		}
		Log.v(getClass().getSimpleName(), logBuilder.toString());
		return !activeActivityIDs.isEmpty();
	}

	/**
	 * Should call this in onResume of the class you care about.
	 * @param context The context to register on from within your class.
	 * @return True/False, depending on whether we've successfully been registered/
	 */
	public boolean registerReceiver(Context context) {
		boolean isRegistered = false;

		try {
			IntentFilter intentFilter = new IntentFilter(
					ActivityVisibilityListener.ACTION_REPORT_ACTIVITY_VISIBILITY);

			// Any exception is swallowed and reported as false.
			context.registerReceiver(this, intentFilter);

			isRegistered = true;
		} catch (Exception e) {

		}

		return isRegistered;
	}

	/**
	 * Should call this in onPause of the class you care about.
	 * @param context The context to unregister from within your class.
	 * @return True/False, depending on whether we've successfully been unregistered.
	 */
	public boolean unregisterReceiver(Context context) {
		// Clears all visible IDs before unregistering, even if unregistering then fails.
		// areActivitiesVisible returns false until new reports arrive.
		synchronized (this) {
			activeActivityIDs.clear();
		}

		boolean isUnregistered = false;

		try {
			context.unregisterReceiver(this);

			isUnregistered = true;
		} catch (Exception e) {

		}

		return isUnregistered;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Both extras must be present, otherwise the broadcast is ignored. A missing visibility
		// flag therefore never counts as hidden.
		if (intent != null
				&& ACTION_REPORT_ACTIVITY_VISIBILITY.equals(intent
						.getAction()) && intent.hasExtra(EXTRA_IS_VISIBLE) && intent.hasExtra(EXTRA_ACTIVITY_ID)) {

			if (intent.getBooleanExtra(EXTRA_IS_VISIBLE, false )) {
				addVisibleActivity(intent.getStringExtra(EXTRA_ACTIVITY_ID));
			} else {
				removeVisibleActivity(intent.getStringExtra(EXTRA_ACTIVITY_ID));
			}
		}
	}

	/**
	 * Call this with the passed in id to report it's visibility stats.
	 *
	 * @param context The Context to use for broadcasting this information.
	 * @param activityID ID of the activity to report about.
	 * @param isVisible boolean to indicate whether the activity is now visible.
	 */
	public static void setActivityVisiblity(Context context, String activityID, boolean isVisible) {
		// Sent as a broadcast that only a registered instance records, so reports sent while no
		// instance is registered are not kept.
		Intent intent = new Intent(ACTION_REPORT_ACTIVITY_VISIBILITY);
		intent.putExtra(EXTRA_ACTIVITY_ID, activityID);
		intent.putExtra(EXTRA_IS_VISIBLE, isVisible);

		context.sendBroadcast(intent);
	}

}

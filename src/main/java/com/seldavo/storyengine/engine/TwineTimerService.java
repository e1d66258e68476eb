package com.seldavo.storyengine.engine;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.seldavo.storyengine.model.passage.TwineLinkWaitPassage;
import com.seldavo.storyengine.model.passage.TwinePassage;
import com.seldavo.storyengine.model.passage.TwineWaitPassage;

/**
 * Handles intents one at a time on a worker thread. Schedule actions arm an AlarmManager alarm
 * that later calls back into this service with the matching PENDING action.
 */
public class TwineTimerService extends IntentService {

	public static final String ACTION_SCHEDULE_MESSAGE = "ActionScheduleMessage";

	public static final String ACTION_SCHEDULE_NEXT_PASSAGE = "ActionDelayNextPassage";

	public static final String EXTRA_TRIGGER_AT_MILLISECONDS = "ExtraTriggerAtMilliseconds";

	/**
	 * Time, in seconds, to wait before delivering a message. This should only
	 * be used if a more precise trigger time is not supplied with an
	 * EXTRA_TRIGGER_AT_MILLISECONDS extra. This value comes in as a long.
	 */
	public static final String EXTRA_DELAY_SECONDS = "ExtraDelaySeconds";

	/**
	 * Time, in milliseconds, to wait before delivering a message. This should
	 * only be used if a more precise trigger time is not supplied with an
	 * EXTRA_TRIGGER_AT_MILLISECONDS extra.
	 * 
	 */
	public static final String EXTRA_DELAY_MILLISECONDS = "ExtraDelayMilliseconds";

	/** true/false to denote whether this link is being fast-forwarded */
	public static final String EXTRA_FAST_FORWARD = "ExtraFastForward";

	public static final String EXTRA_MESSAGE_NAME = "ExtraMessageName";
	
	/**
	 * The amount of seconds that has passed during a fast forward event.
	 */
	public static final String EXTRA_SECONDS_PASSED = "SecondsPassed";

	public static final String EXTRA_PASSAGE_NAME = "ExtraPassageName";

	/**
	 * All next-passage alarms share one request code, so with FLAG_CANCEL_CURRENT a new one
	 * replaces any pending one. Each message alarm takes a fresh code from messageCodeCounter, so
	 * message alarms coexist.
	 */
	public static final int REQUEST_CODE_NEXT_PASSAGE = 0;
	public static final int REQUEST_CODE_MESSAGE = 1;
	public static final String PENDING_ACTION_NEXT_PASSAGE = "PendingActionNextPassage";
	public static final String PENDING_ACTION_MESSAGE = "PendingActionMessage";
	public static final long MILLISECONDS_IN_SECOND = 1000l;

	/**
	 * Request code for the next scheduled message. It is incremented without
	 * synchronization, so scheduled messages are not guaranteed to keep their order.
	 * It is stored, so a new process does not reuse the code of a message still pending.
	 */
	static int messageCodeCounter = REQUEST_CODE_MESSAGE;

	/** The next message code: this process's, or the stored one when an earlier process went further. */
	static int nextMessageCode(Context context) {
		return Math.max(messageCodeCounter, context.getSharedPreferences("timerState", MODE_PRIVATE)
				.getInt("messageCodeCounter", REQUEST_CODE_MESSAGE));
	}

	/** Sets the next message code, in this process and in storage. */
	static void setNextMessageCode(Context context, int code) {
		messageCodeCounter = code;
		context.getSharedPreferences("timerState", MODE_PRIVATE).edit().putInt("messageCodeCounter", code).apply();
	}
	
	/**
	 * Static, so the last fast-forward value lasts across intents and feeds copyIntoWaitPassage
	 * for long wait links.
	 */
	private static double secondsPassed = 0.0;

	/**
	 * Creates an IntentService.
	 * 
	 */
	public TwineTimerService() {
		super(TwineTimerService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			if (ACTION_SCHEDULE_NEXT_PASSAGE.equals(intent.getAction())) {
				boolean shouldFastForward = intent.getBooleanExtra(
						EXTRA_FAST_FORWARD, false);

				// Computed before the fast-forward check, so a SECONDS_PASSED extra is recorded
				// even when the passage deploys at once.
				long triggerAtMillis = getTriggerAtMillisFromIntent(intent);

				if (shouldFastForward) {
					handleNextPassageIntent(intent);
				} else {

					Intent i = new Intent(this, TwineTimerService.class);
					i.setAction(PENDING_ACTION_NEXT_PASSAGE);
					i.putExtra(EXTRA_PASSAGE_NAME,
							intent.getStringExtra(EXTRA_PASSAGE_NAME));

					PendingIntent pendingIntent = PendingIntent.getService(
							this, REQUEST_CODE_NEXT_PASSAGE, i,
							PendingIntent.FLAG_CANCEL_CURRENT);

					AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
					alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis,
							pendingIntent);
					
					Log.w(getClass().getSimpleName(),
							"Scheduled Passage ["
									+ intent.getStringExtra(EXTRA_PASSAGE_NAME)
									+ "] for deployment in ["
									+ ((triggerAtMillis - System
											.currentTimeMillis()) / (float) MILLISECONDS_IN_SECOND)
									+ "] seconds; ["
									+ intent.getLongExtra(EXTRA_DELAY_SECONDS,
											0l) + "] seconds expected.");
				}
			} else if (ACTION_SCHEDULE_MESSAGE.equals(intent.getAction())) {

				Intent i = new Intent(this, TwineTimerService.class);
				i.setAction(PENDING_ACTION_MESSAGE);
				i.putExtra(EXTRA_MESSAGE_NAME,
						intent.getStringExtra(EXTRA_MESSAGE_NAME));

				int messageCode = nextMessageCode(this);
				setNextMessageCode(this, messageCode + 1);
				PendingIntent pendingIntent = PendingIntent.getService(this,
						messageCode, i,
						PendingIntent.FLAG_CANCEL_CURRENT);
				long triggerAtMillis = getTriggerAtMillisFromIntent(intent);

				AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				alarmManager
						.set(AlarmManager.RTC_WAKEUP, triggerAtMillis,       
						     pendingIntent);
				
			} else if (PENDING_ACTION_NEXT_PASSAGE.equals(intent.getAction())) {

				handleNextPassageIntent(intent);

			} else if (PENDING_ACTION_MESSAGE.equals(intent.getAction())) {

				String messageName = intent.getStringExtra(EXTRA_MESSAGE_NAME);
				
				// Only an empty name is skipped. A missing extra (null) still reaches
				// dealWithMessageTimerFiring.
				if (!"".equals(messageName)) {
					TwineStoryState storyState = TwineStoryState.sharedManager(this);
					storyState.dealWithMessageTimerFiring(messageName);
					
					
				}
			}
		}
	}

	/**
	 * Correctly adjusts the time this will trigger at and returns it. Returns
	 * 0 if there was a problem and it can't figure out the time.
	 * 
	 * @param intent
	 *            Original intent triggering this request.
	 * @return The absolute time to set the alarm for.
	 */
	private long getTriggerAtMillisFromIntent(Intent intent) {
		// The absolute trigger time wins, then the delay in seconds, then the delay in
		// milliseconds. For example, a 30-second delay at now=1,000,000 gives 1,030,000. With none
		// of them the result stays 0, a time already past, so RTC_WAKEUP fires at once.
		long result = 0l;
		
		if (intent == null) {
			result = 0l;
		} else {
			if (intent.hasExtra(EXTRA_SECONDS_PASSED)) {
				secondsPassed = intent.getDoubleExtra(EXTRA_SECONDS_PASSED, 0.0);
			}
			
			if (intent.hasExtra(EXTRA_TRIGGER_AT_MILLISECONDS)) {
				result = intent.getLongExtra(EXTRA_TRIGGER_AT_MILLISECONDS,
						0l);
			} else if (intent.hasExtra(EXTRA_DELAY_SECONDS)) {
				result = System.currentTimeMillis()
						+ (intent.getLongExtra(EXTRA_DELAY_SECONDS, 0l) * MILLISECONDS_IN_SECOND);
			} else if (intent.hasExtra(EXTRA_DELAY_MILLISECONDS)) {
				result = System.currentTimeMillis()
						+ intent.getLongExtra(EXTRA_DELAY_MILLISECONDS, 0l);
			}
		}

		return result;
	}

	private void handleNextPassageIntent(Intent intent) {
		String passageName = intent.getStringExtra(EXTRA_PASSAGE_NAME);
		
		deployPassage(this, passageName);
		
	}
	
	/**
	 * Essentially fast forwards through topics.
	 * @param context Any context we could need to work.
	 * @param passageName The name of the passage to fast forward to. Can be blank (but perhaps shouldn't be...)
	 */
	public static void deployPassage(Context context, String passageName) {
		TwineStoryState storyState = TwineStoryState.sharedManager(context);
		
		synchronized (storyState) {
			if (storyState.isWaitingForLink()) {
				// Set it to a new WAITLINK passage.
				TwinePassage currentPassage = storyState.getCurrentPassage();
				
				// Keeps an existing WAITLINK passage from being wrapped again.
				if (currentPassage != null && !"WAITLINK".equalsIgnoreCase(currentPassage.getRootName())) {
					storyState.setCurrentPassage(new TwineLinkWaitPassage(currentPassage));
				}

				storyState.setIsWaitingForLink(false);
				
				storyState.setNextPassageType(TwineStoryState.NEW_PASSAGE_TYPE_DECISION);
				
				Log.w(TwineTimerService.class.getSimpleName(), "Deployed new TwineWaitLinkPassage for [" + (currentPassage != null ? currentPassage.tId : null) + "].");

				// Only the decision's own timer names it (by its root name, or by "WAITLINK" after a
				// restart): any other passage is a click that came before its answers were shown,
				// and is deployed after them.
				if (currentPassage != null && !currentPassage.getRootName().equals(passageName)
						&& !currentPassage.tId.equals(passageName)) {
					deployPassage(context, passageName);
				}
			} else if (storyState.isLongWaitLink()) {
				// Now we're waiting for a link that will take longish to display.
				TwinePassage currentPassage = storyState.getCurrentPassage();
				
				
				
				// Uses the seconds from the most recent intent that carried SECONDS_PASSED, which
				// may be an earlier one.
				TwineWaitPassage waitPassage = storyState.copyIntoWaitPassage(currentPassage, secondsPassed);
				
				storyState.setCurrentPassage(waitPassage);
				
				storyState.setIsLongWaitLink(false);
				
				storyState.setNextPassageType(TwineStoryState.NEW_PASSAGE_TYPE_WAIT);
				
				Log.w(TwineTimerService.class.getSimpleName(), "Deployed new TwineWaitPassage for [" + currentPassage.tId + "].");
				
			} else {
				// An empty name changes no passage but still logs and prunes.
				if (!"".equals(passageName)) {
					TwinePassage passage = storyState.passageForTitle(passageName);
					
					if (passage.rawContent.contains("[")) {
						// LINK passage.
						storyState.setNextPassageType(TwineStoryState.NEW_PASSAGE_TYPE_MESSAGE);
					} else {
						// SHORT passage.
						storyState.setNextPassageType(TwineStoryState.NEW_PASSAGE_TYPE_TEXT);
					}
					
					TwineWaitPassage lastWaitPassage = storyState.copyIntoWaitPassage(passage, 0.0);
					
					// If we didn't get any sort of passage here...
					TwineWaitPassage currentWaitPassage = storyState.copyIntoWaitPassage(storyState.getCurrentPassage(), 0.0);
					if (lastWaitPassage == null && currentWaitPassage != null) {
						// Then save this passage as a source of fast forward content.
						// Save the short passage to fast forward through...
						storyState.saveFastForwardPassages(storyState.getCurrentPassage().tId, storyState.isFastForwardAllowed());
					}
					
					storyState.setCurrentPassage(passage);
				}

				Log.w(TwineTimerService.class.getSimpleName(), "Deployed Passage [" + passageName + "].");
			}
			
			storyState.removeDuplicateWaitLinkPassages();
		}
	}
}

/*
 * Binds the story's passage list to a scrolling list and chooses one of three row layouts from
 * each passage's type string: a typing placeholder with looping dots, a wait row with mark and
 * fast-forward buttons, or a text row with typewriter animation and up to two decision buttons.
 * Every getView call also refreshes the unread-message badge, may raise a snackbar or open the
 * latest status message, and plays any pending new-passage sound. Rows share state through the
 * adapter's fields: hasAnimatedMap and lastString decide which text animates, the scroll flags
 * come from the OnScrollListener callbacks, and the static allowAnyButton (set by allowAllButtons,
 * cleared by engageDecisionButton) switches old decision buttons into a rewind path through
 * showRewindConfirmationPrompt.
 */
package com.seldavo.themartian.adapters;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seldavo.storyengine.engine.TwineStoryState;
import com.seldavo.storyengine.model.Specialist;
import com.seldavo.storyengine.model.TwineMessage;
import com.seldavo.storyengine.model.link.TwineLink;
import com.seldavo.storyengine.model.passage.TwineLinkWaitPassage;
import com.seldavo.storyengine.model.passage.TwinePassage;
import com.seldavo.storyengine.model.passage.TwineTypingPassage;
import com.seldavo.storyengine.model.passage.TwineWaitPassage;
import com.seldavo.storyengine.util.MRTNGlobalDefines;
import com.seldavo.storyengine.util.NotificationHelper;
import com.seldavo.themartian.R;
import com.seldavo.themartian.activity.MainGameActivity;
import com.seldavo.themartian.activity.ReadMissionStatusActivity;
import com.seldavo.themartian.util.DefaultPendingIntentBuilder;
import com.seldavo.themartian.util.TextEffects;
import com.seldavo.themartian.util.TypeWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Also acts as the list's scroll listener, so listScrolling and isUserScrolling change only when
 * it is registered on the list.
 */
public class PassageAdapter extends BaseAdapter implements MRTNGlobalDefines,
		OnScrollListener {

	/**
	 * Static, so every instance and every listener uses the context passed to the most recently
	 * constructed adapter; several methods cast it to MainGameActivity.
	 */
	private static Context context = null;
	/**
	 * Maps a passage tId to true once its typewriter animation has started, so that passage is not
	 * animated again until resetAnimations clears the map.
	 */
	private final HashMap<String, Boolean> hasAnimatedMap = new HashMap<String, Boolean>();
	/**
	 * Frame drawables for the waiting dots, found by name in the constructor and in that order.
	 */
	List<Integer> waitingAnimationResourceIds = new ArrayList<Integer>();
	private List<TwinePassage> storyPassageList = new ArrayList<TwinePassage>();
	private LayoutInflater inflater;
	/**
	 * Preference key holding how many messages have already been announced by snackbar;
	 * showRewindConfirmationPrompt sets it back to 0.
	 */
	String SNACKBARPREF = "messageNumber";
	SharedPreferences preferences;
	private TwineStoryState tss;
	/**
	 * Starts as the screen width in pixels and is replaced by the text view's measured width after
	 * a layout pass.
	 */
	private int viewWidth;
	/**
	 * Raw content of the text row bound most recently; a non-scrolling bind animates only when its
	 * content equals this.
	 */
	private String lastString;
	/**
	 * True when the list holds more items than are visible, as computed in onScroll.
	 */
	private boolean listScrolling;
	/**
	 * True while the user drags the list or it flings, from onScrollStateChanged.
	 */
	private boolean isUserScrolling;
	/**
	 * Static rewind-mode flag. While true, earlier decision buttons stay enabled and open the
	 * rewind prompt, and the typing dots and fast-forward button are hidden.
	 */
	private static boolean allowAnyButton;
	/**
	 * Time in milliseconds of the last accepted mark click, used for the 300 ms debounce.
	 */
	long lastTime = 0;

	public PassageAdapter(Context context, List<TwinePassage> data) {
		PassageAdapter.context = context;
		tss = TwineStoryState.sharedManager(context);
		inflater = LayoutInflater.from(context);
		this.storyPassageList = data;
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		viewWidth = context.getResources().getDisplayMetrics().widthPixels;

		// The field initializer leaves the list empty, so this probe always runs. It asks for
		// typinganim1, typinganim2 and so on until getIdentifier returns 0. For example, with four
		// such drawables the fifth lookup returns 0 and the list holds four ids.
		if (waitingAnimationResourceIds.size() == 0) {
			int i = 0;
			int resId = 0;

			while (true) {
				i++;
				String filename = "typinganim" + String.valueOf(i);

				resId = context.getResources().getIdentifier(filename, "drawable",
						context.getPackageName());
				/* stop at the first one that doesn't exist. */
				if (resId == 0)
					break;
				waitingAnimationResourceIds.add(resId);
			}
		}
		// The constructor also clears the static rewind flag, so a new adapter always starts
		// outside rewind mode.
		lastString = "";
		listScrolling = false;
		isUserScrolling = false;
		allowAnyButton = false;
	}

	/**
	 * Copies the given passages into the adapter's list. A non-empty current list is cleared in
	 * place, and an empty or null one is replaced by a new ArrayList. A null argument leaves the
	 * list empty. notifyDataSetChanged is not called here.
	 */
	public void setData(List<TwinePassage> storyPassageList) {
		if (this.storyPassageList != null && this.storyPassageList.size() > 0) {
			this.storyPassageList.clear();
		} else {
			this.storyPassageList = new ArrayList<TwinePassage>();
		}
		/* if the data to update is null, then just set the list to empty */
		if (storyPassageList != null) {
			this.storyPassageList.addAll(storyPassageList);

		}
	}

	/**
	 * Lets every passage animate again on its next qualifying bind.
	 */
	public void resetAnimations() {
		hasAnimatedMap.clear();
	}

	@Override
	public int getCount() {
		return storyPassageList.size();
	}

	@Override
	public Object getItem(int position) {
		return storyPassageList.get(position);
	}

	/**
	 * The id is only the position, so ids change whenever the data is replaced.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Rows are chosen in this order: typing passages return early with the dots, wait passages
	 * return early with the mark and fast-forward buttons, and everything else goes on to the text
	 * and decision-button setup below.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		/* retrieve the view to set up or create a new one if null **/
		final View view = (convertView != null) ? convertView : inflater
				.inflate(R.layout.twinepassage, parent, false);

		// These run on every row bind. updateSounds marks the pending type as processed, so each
		// new-passage sound plays once, and the snackbar is guarded by the count stored under
		// SNACKBARPREF.
		updateMessageText();
		updateSounds();
		
		// Recycled views keep their old visibility, so both link buttons and the wait panel are
		// hidden first and shown again only where a branch needs them.
		final Button leftLinkButton = (Button) view.findViewById(R.id.link1);
		leftLinkButton.setVisibility(View.GONE);
		final Button rightLinkButton = (Button) view.findViewById(R.id.link2);
		rightLinkButton.setVisibility(View.GONE);
		final FrameLayout animLayout = (FrameLayout) view
				.findViewById(R.id.anim_layout);
		final ImageView animView = (ImageView) view
				.findViewById(R.id.waitingAnim);
		final LinearLayout markWaitingLayout = (LinearLayout) view
				.findViewById(R.id.markWaiting);
		final TypeWriter passageContent = (TypeWriter) view
				.findViewById(R.id.passageContent);
		markWaitingLayout.setVisibility(View.GONE);

		// Determine if it is a typing passage.
		if (TwineTypingPassage.class.getSimpleName().equals(
				storyPassageList.get(position).getType())) {
			//This is used to show a wait until message starts
			//for a typing passage.
			passageContent.setVisibility(View.GONE);

			/* Animate waiting animation */
			// Getting the animationDrawable
			AnimationDrawable animFourDots = getWaitingAnimationDrawable(waitingAnimationResourceIds);
			// getWaitingAnimationDrawable returns null when no frames were found, and the null
			// check below hides the layout in that case.
			animView.setImageDrawable(animFourDots);

			// The dots stay hidden when there are no frames, when the game is over, in rewind
			// mode, or when an end-game popup is pending.
			if (animFourDots == null || tss.CheckIfGameIsOver() || allowAnyButton
					|| preferences.getBoolean("showEndGamePopup", false)) {
				animLayout.setVisibility(View.GONE);
			} else {
				animLayout.setVisibility(View.VISIBLE);
				animFourDots.start();
			}

			leftLinkButton.setVisibility(View.GONE);
			rightLinkButton.setVisibility(View.GONE);
			return view;

		} else {
			// Wait passages carry no text; they show the mark button, which advances the story,
			// and an optional fast-forward button.
			if (TwineWaitPassage.class.getSimpleName().equals(
					storyPassageList.get(position).getType())) {
				/* No content passage */
				animLayout.setVisibility(View.GONE);
				passageContent.setVisibility(View.GONE);
				markWaitingLayout.setVisibility(View.VISIBLE);
				
				ImageButton markSpeech = (ImageButton) view.findViewById(R.id.markSpeech);
				markSpeech.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Ignore clicks that follow the previous one within 300 ms
						if (System.currentTimeMillis() - lastTime >= 300L) {
							
							
							// Acts only when this wait row is the last row and a passage precedes
							// it. If that previous passage has more than one link, link 1 is
							// clicked with no check-in; otherwise a default check-in is made.
							if (position > 0 && storyPassageList.size() > position && (position == storyPassageList.size() -1)) {
								TwinePassage currentPassageWait = storyPassageList.get(position - 1);
								
								//If there is no wait then this will be a 0
								//and this will work as a fast forward.
								if (currentPassageWait.links != null && currentPassageWait.links.size() > 1){
									//Ugly way of getting the link and fast forward the wait.
									//In theory has to have wait.
									currentPassageWait.onLinkClicked(context, 1, false);
								}else{
									tss.makeDefaultCheckIn();
								}
								
							}
							
							
							//If is the last passage then play reply sound
							if ((storyPassageList.size() - position) <= 1) {
								MainGameActivity.getAudioManager().playSound(kSfxBUTTON);
							} 
							// Updated only for accepted clicks, so a burst of taps within 300 ms
							// of the first one is ignored.
							lastTime = System.currentTimeMillis();
						}
				    }
				});

				TwinePassage passage = storyPassageList.get(position);
				// The sent flag lives on the passage object, so later rebinds of this row do not
				// schedule another notification. The delay is the first link's durationInSeconds.
				if (passage instanceof TwineWaitPassage) {
					//Only sent once per wait passage.
					TwineWaitPassage w = (TwineWaitPassage) passage;
					if(!w.notificationSent){
							w.notificationSent = true;
							NotificationHelper.userNotification( 
									context, 
									new DefaultPendingIntentBuilder(), 
									null, 
									context.getResources().getString(R.string.alertMark) + "\n", 
									(long) passage.links.elementAt(0).durationInSeconds, 
									NotificationHelper.NOTIFICATION_TYPE_AUTO_WAIT, 
									NotificationHelper.NOTIFICATION_CONTENT_TYPE_MESSAGE);
					}
				}
				
				ImageButton fastForward = (ImageButton) view.findViewById(R.id.fastForward);
				// Shown only when the story state allows fast-forward for this passage and rewind
				// mode is off. INVISIBLE rather than GONE keeps its space in the layout.
				if (tss.checkFastForwardPassage(passage.tId) && !allowAnyButton) {
					fastForward.setVisibility(View.VISIBLE);
					
					fastForward.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// The fast-forward runs only for the last row and cancels pending wait
							// and decision notifications first; the sound plays on any click.
							if (position > 0 && storyPassageList.size() > position && (position == storyPassageList.size() -1)) {
							
								NotificationHelper.cancelWaitAndDecisionNotifications(context, false);
								tss.fastForward();
							}
							MainGameActivity.getAudioManager().playSound(kSfxFFWD);
					    }
					});
				}else{
					fastForward.setVisibility(View.INVISIBLE);
				}
				leftLinkButton.setVisibility(View.GONE);
				rightLinkButton.setVisibility(View.GONE);
				return view;
			}
		}

		/* Get some prefs we will need later */
		boolean isGameOver = preferences.getBoolean("isGameOver", false);
		boolean isGameWon = preferences.getBoolean("isGameWon", false);

		// Set end game popup if tss is gameover
		if (isGameOver) {
			String title;
			String content;

			// Counts as a win if either the live story state or the stored preference says so.
			if (tss.CheckIfGameIsWon() || isGameWon) {
				title = context.getResources().getString(
						R.string.gameOverTitleWin);
				content = context.getResources().getString(
						R.string.gameOverContentWin);
			} else {
				title = context.getResources().getString(
						R.string.gameOverTitleLose);
				content = context.getResources().getString(
						R.string.gameOverContentLose);
			}

			// Show popup
			((MainGameActivity) context).showEndPopup(title, content,
					tss.getCurrentPassage());

		}

		animLayout.setVisibility(View.GONE);

		// force stays true only when no later row is a plain text or wait passage; typing and
		// link-wait rows after it do not count. For example, with [text, typing, link-wait], the
		// text row at position 0 keeps force true.
		boolean force = true;

		// Only the last text passage in the list may be animated.
		for (int i = position + 1; i < storyPassageList.size(); i++) {
			if (TwinePassage.class.getSimpleName().equals(
					storyPassageList.get(i).getType())
					|| TwineWaitPassage.class.getSimpleName().equals(
							storyPassageList.get(i).getType())) {

				// another passage is found after the current one so
				// force is false.
				force = false;
				break;
			}
		}

		/* The animateText method needs to know the width of the view for parsing */
		ViewTreeObserver viewTreeObserver = passageContent
				.getViewTreeObserver();
		// The listener removes itself after the first layout and stores the width in a shared
		// field. animateText below reads viewWidth synchronously, so the measured width only
		// applies to later binds.
		if (viewTreeObserver.isAlive()) {
			viewTreeObserver
					.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						@SuppressWarnings("deprecation")
						@Override
						public void onGlobalLayout() {
							/* Remove the listener before proceeding */
							passageContent.getViewTreeObserver()
									.removeGlobalOnLayoutListener(this);

							/* Update the view width in case it changed */
							viewWidth = passageContent.getWidth();
						}
					});
		}

		/* Hidden passages don't have storyContent */
		if (!TwineLinkWaitPassage.class.getSimpleName().equals(
				storyPassageList.get(position).getType())) {

			/* Check is the text should be animated or not */
			Boolean alreadyAnimated = hasAnimatedMap.get(storyPassageList
					.get(position).tId);
			boolean animate;
			//We check if we need to animate the text
			//Force tells us if is the last visible passage
			//alreadyAnimated says if the animation is already done.
			
			if (force && !(alreadyAnimated != null && alreadyAnimated)) {
				if(!listScrolling){
					//If is not scrolling, animate only when the text
					//is the same as the last one shown.
					animate = storyPassageList.get(position).rawContent.contentEquals(lastString);
				}else {
					//If is scrolling means that we move quickly to the last passage and we need to animate
					//it
					animate = true;
				}
			} else {
				animate = false;
			}
			// Padding margin
			int m = (int) context.getResources().getDimension(
					R.dimen.menu_spacing);
			passageContent.setCharacterDelay(15);
			passageContent.animateText(storyPassageList.get(position).rawContent,
					animate, context, viewWidth - m * 2);
			// Recorded as animated even if it is stopped at once; a user scroll or fling skips
			// straight to the finished text.
			if (animate) {
				hasAnimatedMap.put(storyPassageList.get(position).tId, true);
				if(isUserScrolling){
					//Added for smoth scrolling and skip animation quickly
					passageContent.stopAnimation();
				}
			}
			//Update the last string
			lastString = storyPassageList.get(position).rawContent;
			
			animLayout.setVisibility(View.GONE);
			passageContent.setVisibility(View.VISIBLE);
			
			//Text starting with a bracket gets its own color and is centered
			String storyContent = storyPassageList.get(position).rawContent;
			// Content that begins with "[" after trimming is centered and gets a fixed color. All
			// other text uses light_blue, vertically centered.
			if (storyContent.trim().startsWith("[")) {
				passageContent.setTextColor(-3862174);
				passageContent.setGravity(Gravity.CENTER);
			} else {
				passageContent.setTextColor(context.getResources()
						.getColor(R.color.light_blue));
				passageContent.setGravity(Gravity.CENTER_VERTICAL);
			}
		} else {
			/* Make things chill on hidden wait passages */
			passageContent.setVisibility(View.GONE);
		}

		// Resets the enabled and selected state that a recycled view may carry from another
		// passage.
		leftLinkButton.setEnabled(true);
		leftLinkButton.setSelected(false);
		rightLinkButton.setEnabled(true);
		rightLinkButton.setSelected(false);
		final TwinePassage passage;
		passage = storyPassageList.get(position);

		// When the third link targets the passage in the next row, the choice has already been
		// followed, so both buttons are locked unless rewind mode is on.
		if (storyPassageList.size() > position + 1
				&& passage.links.size() > 2
				&& passage.links.elementAt(2).target.equals(storyPassageList
						.get(position + 1).tId)) {
			leftLinkButton.setEnabled(allowAnyButton);
			leftLinkButton.setSelected(false);
			rightLinkButton.setEnabled(allowAnyButton);
			rightLinkButton.setSelected(false);
		}

		// If the first link is selected.
		// We get this link title.
		final TwineLink leftLink = passage.links.elementAt(0);
		if (leftLink.isSelected()) {
			leftLinkButton.setEnabled(allowAnyButton);
			leftLinkButton.setSelected(true);
			rightLinkButton.setEnabled(allowAnyButton);
			rightLinkButton.setSelected(false);
		}

		/* Wait for link passage */
		boolean isWaitPassage = TwineLinkWaitPassage.class.getSimpleName()
				.equals(passage.getType());
		//If is a wait passage and left link title is not null
		//The idea is that the passage don't have an autolink.
		if (isWaitPassage && leftLink.title != null
				&& !leftLink.isAutoLink()
				&& !leftLink.isCheckInLink()) {
			/*Only sent once, when the button is shown.*/
			TwinePassage w = storyPassageList.get(position > 0 ? position - 1
					: position);
			if(!w.notificationSent){
					w.notificationSent = true;
					NotificationHelper.userNotification( 
							context, 
							new DefaultPendingIntentBuilder(), 
							null, 
							context.getResources().getString(R.string.alertMark2) + "\n", 
							0, 
							NotificationHelper.NOTIFICATION_TYPE_DECISION, 
							NotificationHelper.NOTIFICATION_CONTENT_TYPE_MESSAGE);
			}			
		
			leftLinkButton.setVisibility(View.VISIBLE);
			leftLinkButton.setText(Html.fromHtml(leftLink.title));
			leftLinkButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clicks count only on the last row, or on any row in rewind mode; in rewind
					// mode the user must confirm first.
					if (position == (storyPassageList.size() - 1)
							|| allowAnyButton) {
						if (allowAnyButton) {
							showRewindConfirmationPrompt(leftLinkButton,
									rightLinkButton, LEFT_LINK_INDEX, passage, position);
						} else {
							engageDecisionButton(leftLinkButton,
									rightLinkButton, LEFT_LINK_INDEX, passage, position);
						}
					}
				}

			});
		} else {
			leftLinkButton.setVisibility(View.GONE);
		}

		// The right button needs a second link; otherwise it is hidden.
		if (isWaitPassage && passage.links.size() >= 2) {
			final TwineLink rightLink = passage.links.elementAt(1);

			if (rightLink.isSelected()) {
				rightLinkButton.setSelected(true);
				rightLinkButton.setEnabled(allowAnyButton);
				leftLinkButton.setEnabled(allowAnyButton);
				leftLinkButton.setSelected(false);
			}

			if (rightLink.title != null && !rightLink.isCheckInLink()
					&& !rightLink.isAutoLink()) {

				rightLinkButton.setVisibility(View.VISIBLE);
				rightLinkButton.setText(Html.fromHtml(rightLink.title));
				rightLinkButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (position == (storyPassageList.size() - 1)
								|| allowAnyButton) {
							if (allowAnyButton) {
								// Choosing the right link in rewind mode clears the stored
								// end-game flags before the prompt appears, so they stay cleared
								// even if the prompt is cancelled.
								SharedPreferences.Editor editor = preferences.edit();
								editor.putBoolean("showEndGamePopup", false);
								editor.putBoolean("isGameOver", false);
								editor.putBoolean("isGameWon", false);
								editor.apply();
								
								showRewindConfirmationPrompt(rightLinkButton,
										leftLinkButton, RIGHT_LINK_INDEX, passage, position);
							} else {
								engageDecisionButton(rightLinkButton,
										leftLinkButton, RIGHT_LINK_INDEX, passage, position);
							}
						}

					}
				});

			}

		} else {
			rightLinkButton.setVisibility(View.GONE);
		}

		return view;
	}

	/**
	 * Returns an animation drawable that uses the supplied list of resourceIds.
	 * Returns null if there are no frames.
	 */
	private AnimationDrawable getWaitingAnimationDrawable(
			List<Integer> resourceIds) {
		// A new drawable is built on every typing-row bind. For each frame, the first decode with
		// inJustDecodeBounds only fills o with dimensions; the second decode, with inSampleSize 2,
		// yields a bitmap at half the width and height. Each frame lasts 50 ms, and the animation
		// loops.
		AnimationDrawable animation = new AnimationDrawable();
		BitmapFactory.Options o;

		/* Add all frames to the AnimationDrawable */
		for (int i = 0; i < resourceIds.size(); i++) {

			o = new BitmapFactory.Options();
			o.inPreferredConfig = Bitmap.Config.ARGB_8888;
			o.inJustDecodeBounds = true;
			o.inScaled = true;

			BitmapFactory.decodeResource(context.getResources(),
					resourceIds.get(i), o);
			o.inSampleSize = 2;
			o.inJustDecodeBounds = false;
			Drawable image = new BitmapDrawable(context.getResources(),
					BitmapFactory.decodeResource(context.getResources(),
							resourceIds.get(i), o));

			animation.addFrame(image, 50);
			animation.setOneShot(false);

		}

		// An empty resource list yields null instead of an empty animation.
		if (animation.getNumberOfFrames() == 0) {
			animation = null;
		}

		return animation;
	}

	@SuppressWarnings("deprecation")
	private void updateMessageText() {
		int unreadMessages = 0;

		Vector<TwineMessage> messages = tss.getMessages();
		
		// This lookup needs the context to be a MainGameActivity; the badge code is skipped when
		// the view is not found.
		Button redDot = (Button)((MainGameActivity) context)
				.findViewById(R.id.reddotmessage);
		
		//The red dot view may be missing.
		if(redDot != null){
			
			for (int i = 0; i < messages.size(); i++) {
				if (!messages.get(i).isRead) {
					unreadMessages++;
				}
			}
			
			if (unreadMessages == 0) {
				redDot.setVisibility(View.GONE);
				redDot.clearAnimation();
			} else {
				redDot.setVisibility(View.VISIBLE);
				redDot.setText(TextEffects.setBoldText(String
						.valueOf(unreadMessages)));
				Animation anim = AnimationUtils.loadAnimation(context,
						R.anim.icon_pulse);
				redDot.startAnimation(anim);
			}
		
		}

		int messageCount = preferences.getInt(SNACKBARPREF, 0);

		//Check if we have more messages.
		if (messageCount < messages.size()) {
			// When the game is over and the newest message is unread, the status screen opens
			// directly and the message is saved as read, but the stored count is left as it was.
			if (tss.CheckIfGameIsOver() && !messages.lastElement().isRead) {
				Intent myIntent = new Intent(context,
						ReadMissionStatusActivity.class);
				MainGameActivity.setMusicShouldStop(false);
				String status = messages.lastElement().sender;
				String title = messages.lastElement().subject;
				String content = messages.lastElement().content;
				String imageUrl = messages.lastElement().imageName;
				String messagetId = messages.lastElement().tId;
				myIntent.putExtra("status", status);
				myIntent.putExtra("title", title);
				myIntent.putExtra("content", content);
				myIntent.putExtra("imageUrl", imageUrl);

				tss.saveMessagesReadState(messagetId, true);
				MainGameActivity.getAudioManager().playSound(kSfxOpenEmail);
				context.startActivity(myIntent);

				//Else only show the snackbar when there is more than
				//one message in the box.
			} else if (messages.size() > 1){
				ShowSnackBar(messages.lastElement());
				SharedPreferences.Editor editor = preferences.edit();
				editor.putInt(SNACKBARPREF, messages.size());
				editor.apply();
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Idle clears the flag; touch scrolling and flinging set it.
		isUserScrolling = (scrollState == OnScrollListener.SCROLL_STATE_FLING) || 
				(scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		// Only the list with id listpassage counts. For example, 10 items with 6 visible gives
		// true, and 4 of 4 visible gives false.
		switch (view.getId()) {
		case R.id.listpassage:
			listScrolling = (visibleItemCount != totalItemCount);
			break;
		}
	}

	/**
	 * Builds a two-line styled text, "From" with the specialist name and "Subject" with the
	 * message subject. The labels are white and bold, and the values use main_text_color. len
	 * records where each appended segment starts, so each span covers only that segment.
	 */
	public void ShowSnackBar(final TwineMessage message) {
		View coordinatorLayoutView = ((MainGameActivity) context)
				.findViewById(R.id.snackBarCoordinatorLayout);

		final SpannableStringBuilder sb = new SpannableStringBuilder(context
				.getResources().getString(R.string.snackBarFrom)
				+ " ");

		// Span to set white and bold
		sb.setSpan(new ForegroundColorSpan(Color.WHITE), 0, sb.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		sb.setSpan(new StyleSpan(Typeface.BOLD), 0, sb.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		int len = sb.length();

		// Now the color of the text
		String specialistName = getSpecialistName(tss.getSpecialists(), message);
		sb.append(specialistName + "\n");
		// Span to set text color to some RGB value
		sb.setSpan(new ForegroundColorSpan(context.getResources().getColor(
				R.color.main_text_color)), len, sb.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		len = sb.length();

		sb.append(context.getResources().getString(R.string.snackBarSubject)
				+ " ");
		sb.setSpan(new ForegroundColorSpan(Color.WHITE), len, sb.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		sb.setSpan(new StyleSpan(Typeface.BOLD), len, sb.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		len = sb.length();

		sb.append(message.subject);
		sb.setSpan(new ForegroundColorSpan(context.getResources().getColor(
				R.color.main_text_color)), len, sb.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		final Snackbar snackbar = Snackbar.make(coordinatorLayoutView, sb,
				Snackbar.LENGTH_LONG).setAction("Open", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(context,
						ReadMissionStatusActivity.class);
				myIntent.putExtra("status", message.subject);
				myIntent.putExtra("title", message.sender);
				myIntent.putExtra("content", message.content);
				myIntent.putExtra("imageUrl", message.imageName);

				// Marked read both on the object and in saved state before the status screen
				// opens.
				message.isRead = true;
				tss.saveMessagesReadState(message.tId, message.isRead);
				MainGameActivity.getAudioManager().playSound(kSfxOpenEmail);
				context.startActivity(myIntent);
				MainGameActivity.setMusicShouldStop(false);
			}
		});

		// Changing snackbar background
		ViewGroup group = (ViewGroup) snackbar.getView();
		group.setBackgroundDrawable(context.getResources().getDrawable(
				R.drawable.snackbarbackground));
		snackbar.setActionTextColor(Color.WHITE);
		snackbar.show();
	}

	/**
	 * Scans every specialist and returns the name of the first one whose title equals the message
	 * sender, or an empty string when none matches. Each map value must be a Specialist, or the
	 * cast throws.
	 */
	public String getSpecialistName(Map<String, Object> specialist,
			TwineMessage t) {
		Object[] list = specialist.keySet().toArray();

		for (int i = 0; i < list.length; i++) {
			Specialist s = (Specialist) specialist.get(list[i]);
			if (s.title.equals(t.sender)) {
				return s.name;
			}
		}

		return "";
	}

	/**
	 * Looks only at the first running process's first package and compares it with a fixed package
	 * name, ignoring case.
	 */
	public boolean checkRunningApp() {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> taskInfo = am.getRunningAppProcesses();
		String[] packages = taskInfo.get(0).pkgList;

		return packages[0].equalsIgnoreCase("com.seldavo.themartian");
	}

	/**
	 * Turns on rewind mode for every adapter instance, since the flag is static;
	 * engageDecisionButton and the constructor turn it off.
	 */
	public static void allowAllButtons() {
		allowAnyButton = true;
	}

	/*
	 * Plays the sound for the pending passage type and resets the type to 0.
	 *      1 --> Display_Choice_04
	 *      2 --> MARTIAN_Answer_prompt_01
	 *      3, 4 --> message
	 */
	public void updateSounds() {

		// The local tss comes from the same sharedManager call as the field. Each handled type
		// plays its sound and is then set to PROCESSED; any other value, including PROCESSED,
		// plays nothing.
		TwineStoryState tss = TwineStoryState.sharedManager(context);
		switch (tss.getNextPassageType()) {
		case TwineStoryState.NEW_PASSAGE_TYPE_DECISION:
			MainGameActivity.getAudioManager().playSound(kSfxDECISIONMESSAGE);
			tss.setNextPassageType(TwineStoryState.NEW_PASSAGE_PROCESSED);
			break;
		case TwineStoryState.NEW_PASSAGE_TYPE_MESSAGE:
			MainGameActivity.getAudioManager().playSound(kSfxSTATUSMESSAGE);
			tss.setNextPassageType(TwineStoryState.NEW_PASSAGE_PROCESSED);
			break;
		case TwineStoryState.NEW_PASSAGE_TYPE_WAIT:
		case TwineStoryState.NEW_PASSAGE_TYPE_TEXT:
			MainGameActivity.getAudioManager().playSound(kSfxMARKMESSAGE);
			tss.setNextPassageType(TwineStoryState.NEW_PASSAGE_PROCESSED);
			break;
		default:
			break;

		}
	}

	/**
	 * Shows a non-cancelable dialog. Cancel only dismisses it. Confirm takes the chosen link,
	 * rewinds the story to this position, notifies listeners, resets the announced-message count
	 * and clears the end-game values.
	 */
	public void showRewindConfirmationPrompt(final Button clickedLinkButton,
			final Button unclickedLinkButton, final int LinkIndex,
			final TwinePassage passage, final int position) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		AlertDialog.Builder builder = new AlertDialog.Builder(context,
				R.style.CustomDialog);
		builder.setCancelable(false);

		/* Set Content view to our custom layout */
		View v = inflater.inflate(R.layout.gameover, null);
		builder.setView(v);

		TextView endGameTitle = (TextView) v
				.findViewById(R.id.game_over_title);
		endGameTitle.setText(context.getResources().getString(
				R.string.rewindTitle));

		TextView gameOverContent = (TextView) v
				.findViewById(R.id.alertController);
		gameOverContent.setText(context.getResources().getString(
				R.string.rewindMessage));

		final AlertDialog dialog = builder.create();

		/*
		 * Set up our left button to dismiss the popup.
		 */

		Button alertLeftButton = (Button) v.findViewById(R.id.alertLeftButton);
		alertLeftButton.setText(context.getResources().getString(
				R.string.cancelOption));

		alertLeftButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MainGameActivity.getAudioManager().playSound(kSfxBUTTON);
				dialog.dismiss();
			}
		});

		/*
		 * Set up our right button to take the decision and rewind the story
		 */

		Button alertRightButton = (Button) v
				.findViewById(R.id.alertRightButton);
		alertRightButton.setText(context.getResources().getString(
				R.string.yesOption));
		alertRightButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// engageDecisionButton runs before resetToLinkAtIndex, so the link click and the
				// clearing of rewind mode happen before the story is reset to this position.
				engageDecisionButton(clickedLinkButton, unclickedLinkButton,
						LinkIndex, passage, position);
				MainGameActivity.getAudioManager().playSound(kSfxBUTTON);
				tss.resetToLinkAtIndex(position);
				tss.updateListeners();
				dialog.dismiss();
				preferences.edit().putInt(
						SNACKBARPREF, 0).apply();
				// clear the end game state
				MainGameActivity.endGameValues(context, false, false, false);
			}
		});
		/* present the popup */
		dialog.show();
		// The status sound plays as the prompt appears, apart from the button sounds.
		MainGameActivity.getAudioManager().playSound(kSfxSTATUSMESSAGE);
	}

	/**
	 * Leaves rewind mode, forwards the click to the passage, keeps the clicked button enabled and
	 * selected, and disables the other. It then cancels pending wait and decision notifications
	 * and clears the waiting-for-link flag in the story state.
	 */
	public void engageDecisionButton(Button clickedLinkButton,
			Button unclickedLinkButton, int LinkIndex, TwinePassage passage,
			int position) {
		allowAnyButton = false;
		passage.onLinkClicked(context, LinkIndex, false);
		MainGameActivity.getAudioManager().playSound(kSfxBUTTON);

		clickedLinkButton.setSelected(true);
		clickedLinkButton.setEnabled(true);
		unclickedLinkButton.setSelected(false);
		unclickedLinkButton.setEnabled(false);
		//If the wait after the decision is not necessary anymore.
		NotificationHelper.cancelWaitAndDecisionNotifications(context, false);
		//We need to reset this here otherwise an old wait can be use if the game is rewinded.
		tss.setIsWaitingForLink(false);
	}

}

/*
 * Binds a list of story passages to rows, and each row takes one of three forms. A typing passage
 * shows a looping dots animation. A wait passage shows a watch with check-in and fast-forward
 * buttons. Any other passage shows typed-out text with up to two choice buttons. Before binding,
 * each getView call also refreshes the unread-message badge, the message snackbar and pending
 * sound cues from the shared TwineStoryState. Choices go through engageDecisionButton. After
 * allowAllButtons, earlier choices become clickable again and first pass through a rewind prompt
 * that resets the story to that row. Static helpers schedule or cancel reminder notifications
 * using the context kept by the most recent constructor call.
 */
package com.seldavo.themartian.adapters;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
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
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.seldavo.storyengine.engine.TwineStoryState;
import com.seldavo.storyengine.model.Specialist;
import com.seldavo.storyengine.model.TwineMessage;
import com.seldavo.storyengine.model.link.TwineLink;
import com.seldavo.storyengine.model.passage.TwineLinkWaitPassage;
import com.seldavo.storyengine.model.passage.TwinePassage;
import com.seldavo.storyengine.model.passage.TwineTypingPassage;
import com.seldavo.storyengine.model.passage.TwineWaitPassage;
import com.seldavo.storyengine.util.MRTNGlobalDefines;
import com.seldavo.themartian.R;
import com.seldavo.themartian.activity.MainGameActivity;
import com.seldavo.themartian.activity.NasaMessageActivity;
import com.seldavo.themartian.activity.ReadMissionStatusActivity;
import com.seldavo.themartian.util.AlarmReceiver;
import com.seldavo.themartian.util.TextEffects;
import com.seldavo.themartian.util.TypeWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Acts both as the list adapter and as the list's scroll listener, because the scroll flags it
 * collects decide whether a newly bound text passage plays its typing animation.
 */
public class PassageAdapter extends BaseAdapter implements MRTNGlobalDefines, AbsListView.OnScrollListener {
    private LayoutInflater inflater;
    private List<TwinePassage> storyPassageList = new ArrayList<>();
    /**
     * Maps a passage tId to true once its text has been animated. A row rebound after scrolling
     * then shows its text at once instead of replaying it. resetAnimations empties the map.
     */
    private final HashMap<String, Boolean> hasAnimatedMap = new HashMap<>();
    private TwineStoryState tss;
    /**
     * Starts as the screen width in pixels. After layout it is replaced by the measured width of
     * the passage text view, and it is used, minus margins, as the wrap width for text animation.
     */
    private int viewWidth;
    /**
     * listScrolling is true when the list holds more rows than fit on screen, as set in onScroll.
     * isUserScrolling is true only during a touch scroll or fling.
     */
    private boolean listScrolling, isUserScrolling;
    /**
     * Raw content of the most recently bound text passage, used when the list does not scroll to
     * decide whether the last passage animates.
     */
    private String lastString;
    /**
     * Static, so every instance and the static cancelAllNotifications share it, and each
     * constructor call replaces it.
     */
    private static Context context = null;
    /**
     * Rewind mode. While true, link buttons on earlier rows stay enabled and open a confirmation
     * prompt, and the typing animation and fast-forward button stay hidden. It is set by
     * allowAllButtons and cleared by the constructor and engageDecisionButton.
     */
    private static boolean allowAnyButton = false;
    /**
     * Drawable ids of the waiting animation frames, in numbered order, filled by the constructor.
     */
    List<Integer> waitingAnimationResourceIds = new ArrayList<>();
    /**
     * Preference key holding how many messages have already been announced by a snackbar.
     */
    String SNACKBARPREF = "messageNumber";
    SharedPreferences preferences;

    /**
     * Keeps the list reference it is given rather than a copy, so setData later clears and refills
     * that same list object. Leaves rewind mode off and the scroll flags false.
     */
    public PassageAdapter(Context context, List<TwinePassage> storyPassageList) {
        this.context = context;
        tss = TwineStoryState.sharedManager(context);
        inflater = LayoutInflater.from(context);
        this.storyPassageList = storyPassageList;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        viewWidth = context.getResources().getDisplayMetrics().widthPixels;

        //Generate an array with the draw id of the waiting animations
        if (waitingAnimationResourceIds.size() == 0) {
            // Frame names start at typinganim1, because the counter is incremented before its
            // first use.
            int iterator = 0;
            while (true) {
                iterator++;
                String filename = "typinganim" + String.valueOf(iterator);
                int resourceIds = context.getResources().getIdentifier(filename, "drawable",
                        context.getPackageName());

                // getIdentifier returns 0 for a missing name, so the loop stops at the first gap.
                // For example, if typinganim1 to typinganim4 exist, four ids are stored and the
                // lookup of typinganim5 ends the loop.
                if (resourceIds == 0)
                    break;
                else
                    waitingAnimationResourceIds.add(resourceIds);
            }
        }
        lastString = "";
        listScrolling = false;
        isUserScrolling = false;
        allowAnyButton = false;
    }

    /**
     * Replaces the rows in place when the current list has items. Otherwise it starts a fresh
     * list. A null argument leaves the adapter empty.
     */
    public void setData(List<TwinePassage> data) {
        // Clearing keeps the same list object, which is the one handed to the constructor.
        if (storyPassageList != null && storyPassageList.size() > 0) {
            storyPassageList.clear();
        } else {
            storyPassageList = new ArrayList<>();
        }
        if (data != null) {
            storyPassageList.addAll(data);
        }
    }

    /**
     * Lets every passage animate once more the next time it is bound as the last text row.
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

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {

            convertView = inflater.inflate(R.layout.twinepassage, parent, false);
        }

        //Process states and game events
        updateMessageText();
        updateSounds();

        // Both buttons start hidden because convertView may be a recycled row that showed links;
        // each branch below re-shows only what it needs.
        final Button link1 = (Button) convertView.findViewById(R.id.link1);
        link1.setVisibility(View.GONE);

        final Button link2 = (Button) convertView.findViewById(R.id.link2);
        link2.setVisibility(View.GONE);

        final LinearLayout animLayout = (LinearLayout) convertView.findViewById(R.id.waitingAnim);
        LinearLayout markWaitingLayout = (LinearLayout) convertView.findViewById(R.id.markWaiting);
        final TypeWriter passageContent = (TypeWriter) convertView.findViewById(R.id.passageContent);
        // Also reset here since a recycled wait row leaves the watch icon visible.
        markWaitingLayout.setVisibility(View.GONE);

        //Check type of the passage
        if (TwineTypingPassage.class.getSimpleName().equals(storyPassageList.get(position).getType())) {
            //Is a typing text passage
            passageContent.setVisibility(View.GONE);
            // A new AnimationDrawable is built on every bind, decoding all frames again. When
            // there are no frames it is null and the layout gets no background.
            AnimationDrawable animFourDots = getWaitingAnimationDrawable(waitingAnimationResourceIds);
            animLayout.setBackgroundDrawable(animFourDots);
            // The dots show only when frames exist, the game is not over, rewind mode is off and
            // the end-game popup flag is not set; in every other case the layout is hidden.
            if(animFourDots != null && !tss.CheckIfGameIsOver() && !allowAnyButton &&
                    !preferences.getBoolean("showEndGamePopup", false)){
                animLayout.setVisibility(View.VISIBLE);
                animFourDots.start();
            }
            else {
                animLayout.setVisibility(View.GONE);
            }
            //We are waiting for the next passage so hide the buttons
            link1.setVisibility(View.GONE);
            link2.setVisibility(View.GONE);
        } else if (TwineWaitPassage.class.getSimpleName().equals(storyPassageList.get(position).getType())) {
            //Is a twine wait passage. Show the watch icon and hide the buttons
            animLayout.setVisibility(View.GONE);
            passageContent.setVisibility(View.GONE);
            markWaitingLayout.setVisibility(View.VISIBLE);
            // The check-in button advances the passage just before this wait row.
            ImageButton markSpeech = (ImageButton) convertView.findViewById(R.id.markSpeech);
            markSpeech.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Acts only on the last row and only when a row precedes it. In a list of 6
                    // rows, only a tap on row 5 does anything, and it uses row 4. Row 4 takes link
                    // index 1 when it has two or more links; otherwise the state makes a default
                    // check-in.
                    if (position > 0 && storyPassageList.size() > position) {
                        if (position == storyPassageList.size() - 1) {
                            TwinePassage passageToAdvance = storyPassageList.get(position - 1);
                            if (passageToAdvance.links != null && passageToAdvance.links.size() > 1) {
                                passageToAdvance.onLinkClicked(context, 1, false);
                            } else {
                                //ask for default passage
                                tss.makeDefaultCheckIn();
                            }
                        }
                    }
                    // The sound plays on every tap, even when the row is not the last and nothing
                    // advances.
                    MainGameActivity.getAudioManager().playSound(kSfxBUTTON);
                }
            });

            //Look up the passage in the main list for the notification and fast forward state; one
            //not found there is read from this row
            int positionInMainList = tss.getImmutablePassageList().indexOf(storyPassageList.get(position));
            // Assumes the row is a TwineWaitPassage, which the type check above implies. Using the
            // main-list instance means the notificationSent flag persists beyond this row object.
            TwineWaitPassage currentWaitPassage = (TwineWaitPassage) (positionInMainList != -1
                    ? tss.getImmutablePassageList().get(positionInMainList) : storyPassageList.get(position));
            // The flag makes the reminder schedule once per wait passage. Rows not found in the
            // main list never schedule one.
            if (positionInMainList != -1 && !currentWaitPassage.notificationSent) {
                currentWaitPassage.notificationSent = true;
                final String mainText = context.getResources().getString(R.string.alertMark)
                        + "\n";
                // Type 0 schedules alarms at 1 hour, 6 hours, 1 day and the first link's wait
                // duration. Content 1 makes the reminder open the main game screen. The text ends
                // in a newline because userNotification splits it at the last newline.
                userNotification(context, null, mainText, (long) currentWaitPassage
                        .links.elementAt(0).durationInSeconds, 0, 1);
            }
            ImageButton fastForward = (ImageButton) convertView.findViewById(R.id.fastForward);
            // Fast-forward is offered only when the state allows it for this passage's tId and
            // rewind mode is off. INVISIBLE rather than GONE keeps the row layout from shifting.
            if (tss.checkFastForwardPassage(currentWaitPassage.tId) && !allowAnyButton) {
                fastForward.setVisibility(View.VISIBLE);
                fastForward.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same last-row rule as the check-in button.
                        if (position > 0 && storyPassageList.size() > position) {
                            if (position == storyPassageList.size() - 1) {
                                //Cancel all notifications since we are fast forwarding the passage
                                PassageAdapter.cancelAllNotifications(false);
                                //Fast forward
                                TwinePassage passageToAdvance = storyPassageList.get(position - 1);
                                // Takes link index 1 of the previous passage when it has two or
                                // more links; otherwise the state fast-forwards.
                                if (passageToAdvance.links != null && passageToAdvance.links.size() > 1) {
                                    passageToAdvance.onLinkClicked(context, 1, false);
                                } else {
                                    //ask for default passage
                                    tss.fastForward();
                                }
                            }
                        }
                        MainGameActivity.getAudioManager().playSound(kSfxFFWD);
                    }
                });
            } else {
                fastForward.setVisibility(View.INVISIBLE);
            }

            link1.setVisibility(View.GONE);
            link2.setVisibility(View.GONE);
        } else {
            //Is a text passage process what it contains


            //Check state for with this passage ended the game
            boolean gameOver = preferences.getBoolean("isGameOver", false);
            // Both flags are read from default preferences on every bind of a text row. While
            // isGameOver stays true, every such bind asks the activity to show the end popup
            // again.
            boolean gameWon = preferences.getBoolean("isGameWon", false);

            // The winning text is chosen when either the state or the stored flag says the game
            // was won; otherwise the losing text is used.
            if (gameOver) {
                String alertTitle;
                String alertMessage;
                if (tss.CheckIfGameIsWon() || gameWon) {
                    alertTitle = context.getResources().getString(R.string.gameOverTitleWin);
                    alertMessage = context.getResources().getString(R.string.gameOverContentWin);
                } else {
                    alertTitle = context.getResources().getString(R.string.gameOverTitleLose);
                    alertMessage = context.getResources().getString(R.string.gameOverContentLose);
                }
                ((MainGameActivity) context).showEndPopup(alertTitle, alertMessage);
            }

            //We are on a text passage or waiting for a link, no need for the waiting text animation
            animLayout.setVisibility(View.GONE);

            //Check whether a later text or wait passage follows this one
            boolean shouldAnimate = false;
            boolean isLastStoryPassage = true;
            // Scans the rows after this one. Only plain text and wait rows count, so typing and
            // link-wait rows after it leave it the last. For example, [text, typing] marks row 0
            // as last, while [text, wait] does not.
            int iterator = position + 1;
            while (iterator < storyPassageList.size()) {
                if (TwinePassage.class.getSimpleName().equals(storyPassageList.get(iterator).getType()) ||
                        TwineWaitPassage.class.getSimpleName().equals(storyPassageList.get(iterator).getType())) {
                    isLastStoryPassage = false;
                    break;
                }
                iterator++;
            }

            //Get the passage content view width every time it changes so the text animation uses the proper width.
            ViewTreeObserver viewTreeObserver = passageContent.getViewTreeObserver();
            // A new one-shot listener is added on every bind. It removes itself on the first
            // layout pass and then records the measured width.
            if(viewTreeObserver.isAlive())
            {
                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
                {
                    public void onGlobalLayout()
                    {
                        passageContent.getViewTreeObserver()
                                .removeGlobalOnLayoutListener(this);
                        // Updates the shared field, so later binds of any row wrap to this width.
                        viewWidth = passageContent.getWidth();
                    }
                });
            }

            // Link-wait rows hide the text but still get their buttons set up below.
            if (!TwineLinkWaitPassage.class.getSimpleName().equals(storyPassageList.get(position).getType())) {

                //Play animation can happen in the last passage data parsed and if its not a link wait passage.
                Boolean isPassageAnimated = hasAnimatedMap.get(storyPassageList.get(position).tId);
                /* Only the last text passage that has not been animated yet may animate */
                if (isLastStoryPassage && ((isPassageAnimated == null || !isPassageAnimated))) {
                    // When every row fits on screen, the last passage animates only if its content
                    // equals lastString, that is, when it is bound again with no other text row
                    // bound in between. If getView(5) binds "Hi", lastString becomes "Hi", and the
                    // next getView(5) animates. When the list scrolls, an unanimated last passage
                    // always animates.
                    if (!listScrolling) {
                        shouldAnimate = storyPassageList.get(position).rawContent.contentEquals(lastString);
                    } else {
                        shouldAnimate = true;
                    }
                }
                //Get margins for calculating the width of the text.
                int margins = (int) context.getResources().getDimension(R.dimen.menu_spacing);
                //Animate new text if needed
                passageContent.setCharacterDelay(15);
                //The width of the passage content is equal to the width of the screen - margins.
                passageContent.animateText(storyPassageList.get(position).rawContent, shouldAnimate, context, viewWidth - (margins * 2));
                //Put the last animated id passage into the hashmap for tracking.
                if(shouldAnimate) {
                    // Recorded before any stop below, so an animation cut short by scrolling is
                    // not replayed later.
                    hasAnimatedMap.put(storyPassageList.get(position).tId, true);
                    // A user scroll stops the animation just started.
                    if(isUserScrolling) {
                        //Stop list animation when is scrolling
                        passageContent.stopAnimation();
                    }
                }

                // Set for every non-link-wait text row bound, animated or not.
                lastString = storyPassageList.get(position).rawContent;
                animLayout.setVisibility(View.GONE);
                passageContent.setVisibility(View.VISIBLE);
                // Text starting with a bracket, ignoring leading whitespace, is centred in a fixed
                // ARGB colour. All other text uses the light blue resource and vertical centring.
                String passageContentText = storyPassageList.get(position).rawContent;

                //Bracketed content gets its own color and centered text
                if (passageContentText.trim().startsWith("[")) {
                    passageContent.setTextColor(0xFFC51162);
                    passageContent.setGravity(Gravity.CENTER);

                } else {
                    passageContent.setTextColor(context.getResources().getColor(R.color.light_blue));
                    passageContent.setGravity(Gravity.CENTER_VERTICAL);
                }
            } else {
                passageContent.setVisibility(View.GONE);
            }

            //Setting the links of the passage
            //Each link sets a custom link click listener in order to manage the buttons
            link1.setEnabled(true);
            // Buttons start enabled and unselected because a recycled row may carry the state of
            // another passage.
            link1.setSelected(false);
            link2.setEnabled(true);
            link2.setSelected(false);

            // The links vector needs at least one element, since elementAt(0) below has no size
            // check.
            final TwinePassage passage = storyPassageList.get(position);

            //Process first link of the passage, all passages must contain at least one link
            final TwineLink firstLink = passage.links.elementAt(0);
            // An already chosen first link marks link1 selected. Both buttons stay clickable only
            // in rewind mode.
            if (firstLink.isSelected()) {
                link1.setEnabled(allowAnyButton);
                link1.setSelected(true);
                link2.setEnabled(allowAnyButton);
                link2.setSelected(false);
            }
            //Set links visibility
            final boolean isLinkWaitPassage = TwineLinkWaitPassage.class.getSimpleName().equals(passage.getType());
            // && binds tighter than ||, so link1 hides when this is the last row and not a
            // link-wait row, or when the first link has no title, is an auto link or is a check-in
            // link.
            if (isLastStoryPassage && !isLinkWaitPassage ||
                    (firstLink.title == null || firstLink.isAutoLink() || firstLink.isCheckInLink())) {
                link1.setVisibility(View.GONE);
            } else {
                // Looks up the previous row, or this row at position 0, in the main list to decide
                // whether the decision reminder was already sent.
                int positionInMainList = tss.getImmutablePassageList().indexOf(storyPassageList.get(position > 0 ? position - 1 : position));
                if (positionInMainList != -1) {
                    TwinePassage currentPassage = (TwinePassage) tss.getImmutablePassageList().get(positionInMainList);
                    // Sends at most once per passage. Type 1 schedules alarms at 1 hour, 6 hours
                    // and 1 day, and content 1 opens the main game screen.
                    if (!currentPassage.notificationSent) {
                        currentPassage.notificationSent = true;
                        final String mainText = context.getResources().getString(R.string.alertMark2)
                                + "\n";
                        // The text ends in a newline because userNotification splits it at the
                        // last newline.
                        PassageAdapter.userNotification(context,null, mainText, 0, 1, 1);
                    }
                }
                // The link title is rendered as HTML.
                link1.setVisibility(View.VISIBLE);
                link1.setText(Html.fromHtml(firstLink.title));
                link1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A click counts only on the last row or in rewind mode. Rewind mode asks
                        // for confirmation first, and the passed buttons tell which one becomes
                        // selected.
                        boolean allowLink = position == storyPassageList.size() - 1 || allowAnyButton;
                        if (allowLink) {
                            if(allowAnyButton){
                                showRewindConfirmationPrompt(link1, link2, 0, passage, position);
                            }
                            else {
                                engageDecisionButton(link1, link2, 0, passage, position);
                            }
                        }
                    }
                });
            }

            //Process second link of the passage
            //Unless this is the last text passage and not a link wait passage
            if (!isLastStoryPassage || isLinkWaitPassage) {
                // A passage with one link leaves link2 hidden.
                if (passage.links.size() >= 2) {
                    final TwineLink secondLink = passage.links.elementAt(1);
                    // An already chosen second link marks link2 selected and link1 unselected,
                    // with both clickable only in rewind mode.
                    if (secondLink.isSelected()) {
                        link2.setSelected(true);
                        link2.setEnabled(allowAnyButton);
                        link1.setEnabled(allowAnyButton);
                        link1.setSelected(false);
                    }
                    // Same filter as link1: auto and check-in links, and links without a title,
                    // get no button.
                    if (secondLink.title != null && !secondLink.isCheckInLink() && !secondLink.isAutoLink()) {
                        link2.setVisibility(View.VISIBLE);
                        link2.setText(Html.fromHtml(secondLink.title));
                        link2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                boolean allowLink = position == storyPassageList.size() - 1 || allowAnyButton;
                                if (allowLink){
                                    if (allowAnyButton) {
                                        // This second-link path clears the three end-game flags
                                        // before the prompt opens, so they stay cleared even if
                                        // the prompt is cancelled.
                                        SharedPreferences.Editor editor = preferences.edit();
                                        editor.putBoolean("showEndGamePopup", false);
                                        editor.putBoolean("isGameOver", false);
                                        editor.putBoolean("isGameWon", false);
                                        editor.apply();
                                        showRewindConfirmationPrompt(link2, link1, 1, passage, position);
                                    } else {
                                        engageDecisionButton(link2, link1, 1, passage, position);
                                    }
                                }
                            }
                        });
                    }
                } else {
                    link2.setVisibility(View.GONE);
                }
            } else {
                link2.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    /**
     * Builds a looping animation with one 50 ms frame per id, so four frames cycle every 200 ms.
     * It returns null when the id list is empty.
     */
    private AnimationDrawable getWaitingAnimationDrawable(List<Integer> waitingAnimationResourceIds) {
        AnimationDrawable animation = new AnimationDrawable();
        BitmapFactory.Options bmOptions;
        for (int i = 0; i < waitingAnimationResourceIds.size(); i++) {
            bmOptions = new BitmapFactory.Options();
            bmOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // This first decode reads only the bitmap size; its result is discarded.
            bmOptions.inJustDecodeBounds = true;
            bmOptions.inScaled = true;
            BitmapFactory.decodeResource(context.getResources(), waitingAnimationResourceIds.get(i), bmOptions);
            // Sample size 2 decodes each frame at half width and half height, a quarter of the
            // pixels.
            bmOptions.inSampleSize = 2;
            bmOptions.inJustDecodeBounds = false;
            Drawable drawable = new BitmapDrawable(context.getResources(), BitmapFactory.decodeResource(context.getResources(), waitingAnimationResourceIds.get(i), bmOptions));
            animation.addFrame(drawable, 50);
            // Looping is set on each pass; the value is the same every time.
            animation.setOneShot(false);
        }
        if (animation.getNumberOfFrames() == 0) {
            return null;
        }
        return animation;
    }

    /**
     * Updates the unread badge in the activity and announces new messages. The context must be a
     * MainGameActivity, since it is cast without a check.
     */
    private void updateMessageText() {
        Vector<TwineMessage> messages = tss.getMessages();
        Button redDot = (Button) ((MainGameActivity) context).findViewById(R.id.reddotmessage);

        // A null badge means the activity layout has no such view, and badge updating is skipped.
        if (redDot != null) {
            int unreadMessages = 0;
            for (int i = 0; i < messages.size(); i++) {
                if (!messages.get(i).isRead)
                    unreadMessages++;
            }


            // With no unread messages the pulse is cleared and the badge hidden. Otherwise the
            // bold count is shown and the pulse restarts on every bind.
            if (unreadMessages == 0) {
                redDot.setVisibility(View.GONE);
                redDot.clearAnimation();
            } else {
                redDot.setVisibility(View.VISIBLE);
                redDot.setText(TextEffects.setBoldText(String.valueOf(unreadMessages)));

                Animation anim = AnimationUtils.loadAnimation(context, R.anim.icon_pulse);
                redDot.startAnimation(anim);
            }
        }

        // The stored count is 0 at first and is later only set to the current message count or
        // reset to 0, so a larger list means new messages. For example, stored 2 and 3 messages
        // now triggers one announcement.
        int lastNumberOfMessages = preferences.getInt(SNACKBARPREF, 0);
        if (lastNumberOfMessages < messages.size()) {
            // When the game is over and the newest message is unread, that message opens full
            // screen at once and is saved as read. This branch leaves the stored count unchanged.
            if (tss.CheckIfGameIsOver() && !messages.lastElement().isRead) {
                Intent myIntent = new Intent(context, ReadMissionStatusActivity.class);
                // Called before the new activity starts, with the value false, so leaving the game
                // screen does not stop the music.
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
            } else if (messages.size() > 1) {
                // Snackbars appear only when at least two messages exist. Storing the new size
                // afterwards keeps the same message from being announced on the next bind.
                ShowSnackBar(messages.lastElement());
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt(SNACKBARPREF, messages.size());
                editor.apply();
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Idle ends user scrolling. Only touch scrolling and fling set the flag that stops a fresh
        // text animation.
        isUserScrolling = (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL
                || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        switch(view.getId()){
            case R.id.listpassage:
                // Only the list with id listpassage updates the flag. Eight visible of eight gives
                // false, and eight visible of twenty gives true.
                listScrolling = visibleItemCount != totalItemCount;
                break;
        }
    }

    /**
     * Shows a long snackbar whose text reads the from label, the sender's name, a line break, the
     * subject label and the subject. The labels are white and bold, and the values use the main
     * text colour. Its Open action shows the full message and saves it as read.
     */
    public void ShowSnackBar(TwineMessage aMessage) {
        View coordinatorLayoutView = ((MainGameActivity) context).findViewById(R.id.snackBarCoordinatorLayout);
        final TwineMessage message = aMessage;

        String from = context.getResources().getString(R.string.snackBarFrom);
        SpannableStringBuilder formatedString = new SpannableStringBuilder(from + " ");
        formatedString.setSpan(new ForegroundColorSpan(Color.WHITE),
                0, formatedString.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        formatedString.setSpan(new StyleSpan(Typeface.BOLD),
                0, formatedString.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Each span starts at the length before the append, so it covers only the newly appended
        // piece.
        int currentPoint = formatedString.length();

        // Gives an empty name when no specialist title matches the sender.
        String direction = getSpecialistName(tss.getSpecialists(), aMessage);
        formatedString.append(direction + "\n");
        formatedString.setSpan(new ForegroundColorSpan(context.getResources().
                getColor(R.color.main_text_color)), currentPoint, formatedString.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        String subject = context.getResources().getString(R.string.snackBarSubject);
        currentPoint = formatedString.length();
        formatedString.append(subject + " ");
        formatedString.setSpan(new ForegroundColorSpan(Color.WHITE), currentPoint,
                formatedString.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        formatedString.setSpan(new StyleSpan(Typeface.BOLD),
                currentPoint, formatedString.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        currentPoint = formatedString.length();
        formatedString.append(message.subject);
        formatedString.setSpan(new ForegroundColorSpan(context.getResources()
                .getColor(R.color.main_text_color)), currentPoint, formatedString.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        Snackbar snackbar = Snackbar.make(coordinatorLayoutView, formatedString, Snackbar.LENGTH_LONG)
                .setAction("Open", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Open the message and mark it as read
                        String status = message.subject;
                        String title = message.sender;
                        String content = message.content;
                        String imageUrl = message.imageName;

                        Intent myIntent = new Intent(context, ReadMissionStatusActivity.class);
                        myIntent.putExtra("status", status);
                        myIntent.putExtra("title", title);
                        myIntent.putExtra("content", content);
                        myIntent.putExtra("imageUrl", imageUrl);

                        // Updates the in-memory message so the badge count drops on the next bind,
                        // and also persists the read state.
                        message.isRead = true;
                        tss.saveMessagesReadState(message.tId, message.isRead);

                        MainGameActivity.getAudioManager().playSound(kSfxOpenEmail);
                        context.startActivity(myIntent);
                        MainGameActivity.setMusicShouldStop(false);
                    }
                });

        // The default snackbar background is replaced with a drawable.
        ViewGroup group = (ViewGroup) snackbar.getView();
        group.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.snackbarbackground));
        snackbar.setActionTextColor(Color.WHITE);
        snackbar.show();
    }

    /**
     * Type 2 posts an immediate notification, while types 0, 1 and 3 schedule alarms for
     * AlarmReceiver. The message must contain a newline: the title is the text before the last
     * newline, and the body starts at that newline, so "Check in\n" gives the title "Check in" and
     * the body "\n".
     */
    public static void userNotification(Context context, TwineMessage aMessage, String message,
                                        long waitTimeInSeconds, int userNotificationType,
                                        int userNotificationContent) {
        int separator = message.lastIndexOf("\n");
        String contentTitle = message.substring(0, separator);
        String contentText = message.substring(separator);

        //Type 2 shows a notification right away, the other types schedule alarms
        if (userNotificationType == 2) {

            // An immediate notification is posted only when the main game activity is not started.
            // It always uses id 0, so it replaces any earlier one with that id.
            if (!MainGameActivity.isActivityStarted()) {

                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender()
                        .setHintAvoidBackgroundClipping(true)
                        .setBackground(BitmapFactory.decodeResource(context.getResources(), R.drawable.wear_notif_320));

                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                        .setContentTitle(contentTitle)
                        .setContentText(contentText)
                        .setAutoCancel(true)
                        .extend(wearableExtender)
                        .setDefaults(21);

                // Lollipop and later use a dedicated small icon; older versions use the launcher
                // icon.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mBuilder.setSmallIcon(R.drawable.ic_notif_small);
                } else {
                    mBuilder.setSmallIcon(R.mipmap.ic_launcher);
                }

                // Content 0 opens NasaMessageActivity. Any other value reopens the main game, as a
                // new task or by reusing the instance already on top.
                Intent resultIntent;
                if (userNotificationContent == 0) {
                    resultIntent = new Intent(context, NasaMessageActivity.class);

                } else {
                    resultIntent = new Intent(context, MainGameActivity.class);
                    resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                }
                // A message, when given, is passed as extras, including its tId.
                if (aMessage != null) {
                    String status = aMessage.subject;
                    String title = aMessage.sender;
                    String content = aMessage.content;
                    String imageUrl = aMessage.imageName;
                    String messagetId = aMessage.tId;
                    Bundle mBundle = new Bundle();
                    mBundle.putString("status", status);
                    mBundle.putString("title", title);
                    mBundle.putString("content", content);
                    mBundle.putString("imageUrl", imageUrl);
                    mBundle.putString("messagetId", messagetId);
                    resultIntent.putExtras(mBundle);
                }
                // Tapping builds a back stack from NasaMessageActivity's declared parents ending
                // at the chosen screen.
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                stackBuilder.addParentStack(NasaMessageActivity.class);
                stackBuilder.addNextIntent(resultIntent);
                // The pending intent can fire only once, and it refreshes the extras of a matching
                // existing one.
                PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
                mBuilder.setContentIntent(resultPendingIntent);
                mNotificationManager.notify(0, mBuilder.build());
            }

        } else {
            //1 hour, 6 hours, 1 day and wait timeDuration
            long[] notificationsTime = null;
            // Entries are delays in seconds from now. Type 0 gives four alarms, type 1 three and
            // type 3 one.
            if (userNotificationType == 0) {
                notificationsTime = new long[]{3600, 21600, 86400, waitTimeInSeconds};
            } else if (userNotificationType == 1) {
                notificationsTime = new long[]{3600, 21600, 86400};
            } else if (userNotificationType == 3){
                notificationsTime = new long[]{waitTimeInSeconds};
            }

            // The type is stored as JSON after clearing the file so cancelAllNotifications can
            // tell which notifications to remove.
            Gson gson = new Gson();
            SharedPreferences.Editor prefsEditor = context.getSharedPreferences("notificationState", Context.MODE_PRIVATE).edit();
            prefsEditor.clear();
            prefsEditor.putString("lastNotificationType", gson.toJson(userNotificationType));
            prefsEditor.apply();


            //Cancel if there are any active notifications
            cancelAllNotifications(false);

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            for (int i = 0; i < notificationsTime.length; i++) {

                // Slot i is both the notification id and the broadcast request code.
                // FLAG_CANCEL_CURRENT replaces an earlier pending intent in the same slot, so the
                // earlier alarm there no longer fires.
                Intent notificationIntent = new Intent(context, AlarmReceiver.class);
                //Notification id
                notificationIntent.putExtra(AlarmReceiver.NOTIFICATION_ID, i);
                //Message
                notificationIntent.putExtra(AlarmReceiver.NOTIFICATION, message);
                //Content View

                notificationIntent.putExtra(AlarmReceiver.NOTIFICATION_CONTENT_TYPE, userNotificationContent);
                PendingIntent pendingNotificationIntent = PendingIntent.getBroadcast(context,
                        i, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                // Delays count from boot time including sleep and wake the device. For example,
                // 3600 seconds becomes 3,600,000 ms after now.
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() +
                        notificationsTime[i] * 1000, pendingNotificationIntent);
            }
        }
    }

    /**
     * Removes posted notifications 0, 1 and 2 according to the last stored type. Alarms already
     * scheduled are left as they are. Needs an adapter to have been constructed, since it uses the
     * static context.
     */
    public static void cancelAllNotifications(boolean isApplicationStart) {
        SharedPreferences prefs = context.getSharedPreferences("notificationState", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        // No stored type means nothing was ever scheduled, or the file was cleared, and nothing is
        // cancelled.
        String lastNotificationType = (String) prefs.getAll().get("lastNotificationType");
        if (lastNotificationType != null) {
            int notificationType = gson.fromJson(lastNotificationType, int.class);
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Type 0 always cancels. Type 1 cancels except at application start. Other types
            // cancel nothing.
            if (notificationType == 0 ||
                    (notificationType == 1 && !isApplicationStart)) {
                for (int i = 0; i < 3; i++) {
                    mNotificationManager.cancel(i);
                }
            }
        }
    }

    /**
     * Searches the specialist map by value for the first one whose title equals the message sender
     * and returns that specialist's name. Every value must be a Specialist. The result is an empty
     * string when nothing matches.
     */
    public String getSpecialistName(Map<String, Object> specialistsObject, TwineMessage aMessage) {
        String specialistName;
        Object[] specialistsIds;
        specialistsIds = specialistsObject.keySet().toArray();
        Specialist specialist;
        for (int i = 0; i < specialistsIds.length; i++) {
            specialist = (Specialist) specialistsObject.get(specialistsIds[i]);
            if (specialist.title.equals(aMessage.sender)) {
                specialistName = specialist.name;
                return specialistName;
            }
        }
        return "";
    }

    //Checks whether the first running process belongs to this app
    public boolean checkRunningApp() {
        // Reads the first package of the first running process and compares it with the app's
        // package name, ignoring case.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> RunningTask = am.getRunningAppProcesses();
        ActivityManager.RunningAppProcessInfo ar = RunningTask.get(0);
        String activityOnTop = ar.pkgList[0];

        return activityOnTop.equalsIgnoreCase("com.seldavo.themartian");
    }

    /**
     * Turns on rewind mode for all adapters. It takes effect for rows bound after this call.
     */
    public static void allowAllButtons(){
        allowAnyButton = true;
    }

    /**
     * Plays one cue for the pending new-passage type and then marks it processed. Because getView
     * calls this for every row, the cue plays once per new passage instead of once per row. Wait
     * and text passages share one sound, and other values play nothing and are left unchanged.
     */
    public void updateSounds() {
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
        }

    }

    public void showRewindConfirmationPrompt(final Button clickedLinkButton, final Button unclickedLinkButton,
                                             final int linkIndex, final TwinePassage passage, final int position) {
        LayoutInflater layoutInflaterAndroid = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The dialog reuses the game-over layout with rewind texts, and it can be closed only with
        // its two buttons.
        AlertDialog.Builder alert = new AlertDialog.Builder(context, R.style.CustomDialog);
        alert.setCancelable(false);
        View mView = layoutInflaterAndroid.inflate(R.layout.gameover, null);
        alert.setView(mView);

        TextView title = (TextView) mView.findViewById(R.id.game_over_title);
        title.setText(context.getResources().getString(R.string.rewindTitle));
        TextView contentView = (TextView) mView.findViewById(R.id.alertController);
        contentView.setText(context.getResources().getString(R.string.rewindMessage));
        final AlertDialog dialog = alert.create();

        Button nButton = (Button) mView.findViewById(R.id.alertLeftButton);
        nButton.setText(context.getResources().getString(R.string.cancelOption));
        // Cancel only plays a sound and closes the dialog, so the story stays as it was.
        nButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainGameActivity.getAudioManager().playSound(kSfxBUTTON);
                dialog.dismiss();
            }
        });

        Button pButton = (Button) mView.findViewById(R.id.alertRightButton);
        pButton.setText(context.getResources().getString(R.string.yesOption));
        pButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The choice is applied first. The story is then reset to this row, listeners are
                // told, the snackbar count returns to 0 so messages are announced again, and the
                // end-game values are cleared.
                engageDecisionButton(clickedLinkButton, unclickedLinkButton, linkIndex, passage, position);
                MainGameActivity.getAudioManager().playSound(kSfxBUTTON);
                tss.resetToLinkAtIndex(position);
                tss.updateListeners();
                dialog.dismiss();
                preferences.edit().putInt(SNACKBARPREF, 0).apply();
                MainGameActivity.endGameValues(false, false, false);
            }
        });

        dialog.show();

        // The status sound plays as the prompt opens.
        MainGameActivity.getAudioManager().playSound(kSfxSTATUSMESSAGE);

    }

    /**
     * Leaves rewind mode before forwarding the chosen link index to the passage, then shows the
     * chosen button selected and disables the other. Pending notifications and the waiting
     * link-wait row are then cleared from the state.
     */
    public void engageDecisionButton(final Button clickedLinkButton, final Button unclickedLinkButton, int
            linkIndex, final TwinePassage passage, final int position) {
        allowAnyButton = false;
        passage.onLinkClicked(context, linkIndex, false);
        MainGameActivity.getAudioManager().playSound(kSfxBUTTON);

        //Set clicked button selected state
        clickedLinkButton.setSelected(true);
        // The chosen button stays enabled so its selected look is kept, while the other is
        // disabled.
        clickedLinkButton.setEnabled(true);
        unclickedLinkButton.setSelected(false);
        unclickedLinkButton.setEnabled(false);

        //Cancel all pending notifications
        cancelAllNotifications(false);
        // Removes the trailing link-wait row from the story state and leaves the waiting state, so
        // the list no longer expects a choice.
        tss.removeLastWaitLinkPassage();
        tss.setIsWaitingForLink(false);
    }
}

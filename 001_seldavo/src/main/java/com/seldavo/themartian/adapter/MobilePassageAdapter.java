/*
 * Renders each TwinePassage as one row of a single shared layout that holds several sections.
 * Every section is hidden first and then at most one is shown for the passage kind: two decision
 * buttons for link-wait passages, game-over buttons, a tappable away panel for wait passages, an
 * animated typing indicator, or plain text. Passage kinds are told apart by comparing getType()
 * with class simple names, except GameOverPassage, which is tested with instanceof. Taps go to the
 * shared TwineStoryState (link choice, rewind, reset, default check-in) or to the previous passage
 * itself. The button helpers lock out the choice that was not taken.
 */
package com.seldavo.themartian.adapter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.support.annotation.LayoutRes;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldavo.storyengine.engine.TwineStoryState;
import com.seldavo.storyengine.model.link.TwineLink;
import com.seldavo.storyengine.model.passage.TwineLinkWaitPassage;
import com.seldavo.storyengine.model.passage.TwinePassage;
import com.seldavo.storyengine.model.passage.TwineTypingPassage;
import com.seldavo.storyengine.model.passage.TwineWaitPassage;
import com.seldavo.themartian.R;
import com.seldavo.themartian.passage.GameOverPassage;

import java.util.List;

public class MobilePassageAdapter extends ArrayAdapter<TwinePassage> {

    /**
     * The one layout inflated for every row, whatever the passage kind.
     */
    private final int layoutResource;

    public MobilePassageAdapter(Context context, @LayoutRes int layoutResource) {
        super(context, layoutResource);
        this.layoutResource = layoutResource;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(getContext());

        if (convertView == null) {
            // A new view is inflated only when no recycled one is offered. A recycled view keeps
            // the visibility, listeners, colors and button states its previous passage set, which
            // is why every section is reset below before anything is shown.
            convertView = inflater.inflate(layoutResource, parent, false);
        }

        // positions outside the list are returned untouched
        if (position < 0 || position >= getCount() || getCount() == 0) {
            // Rows outside the list come back inflated but unconfigured, and a recycled view keeps
            // whatever content it last showed.
            return convertView;
        }

        final View textPassageLayout = convertView.findViewById(R.id.text_passage_layout);
        if (textPassageLayout != null) {
            textPassageLayout.setVisibility(View.GONE);
        }

        final View buttonLayout = convertView.findViewById(R.id.button_layout);
        if (buttonLayout != null) {
            buttonLayout.setVisibility(View.GONE);
        }

        final View gameoverLayout = convertView.findViewById(R.id.gameover_button_layout);
        if (gameoverLayout != null) {
            gameoverLayout.setVisibility(View.GONE);
        }

        final View awayLayout = convertView.findViewById(R.id.away_layout);
        if (awayLayout != null) {
            awayLayout.setVisibility(View.GONE);
        }

        final View typingLayout = convertView.findViewById(R.id.typing_layout);
        if (typingLayout != null) {
            typingLayout.setVisibility(View.GONE);
            final ImageView typingAnimationView = (ImageView)convertView.findViewById(R.id.typing_animation);
            if (typingAnimationView != null) {
                final AnimationDrawable animatedDrawable = (AnimationDrawable)typingAnimationView.getDrawable();
                if (animatedDrawable != null) {
                    // Stops an animation left running by a recycled typing row, so it does not
                    // keep playing when the view is reused for another kind.
                    animatedDrawable.stop();
                }
            }
        }

        final TwinePassage passage = getItem(position);

        final TextView passageText = (TextView)convertView.findViewById(R.id.passage_text);

        final Button decisionButtonOne = (Button)convertView.findViewById(R.id.decision_button_1);
        final Button decisionButtonTwo = (Button)convertView.findViewById(R.id.decision_button_2);

        // If we are on a link passage...
        if (TwineLinkWaitPassage.class.getSimpleName().equals(passage.getType())) {
            // get the links and display them on the buttons.
            List<TwineLink> links = passage.links;
            // With zero or one link the row shows nothing, because every section was hidden above.
            if (links.size() >= 2) {
                // only the first two links are shown
                if (buttonLayout != null) {
                    buttonLayout.setVisibility(View.VISIBLE);
                }
                // Clears the selection and disabled state left by a recycled row before the saved
                // choice is restored below.
                initButtons(decisionButtonOne, decisionButtonTwo);
                if (decisionButtonOne != null && decisionButtonTwo != null) {
                    TwineLink linkOne = links.get(0);
                    decisionButtonOne.setText(linkOne.title);
                    // super.onClick reports the choice to the story state, then the buttons are
                    // updated at once without waiting for a reload.
                    decisionButtonOne.setOnClickListener(new OnLinkClickedListener(passage, 0, linkOne) {
                        @Override
                        public void onClick(View v) {
                            super.onClick(v);
                            selectFirstButton(decisionButtonOne, decisionButtonTwo);
                        }
                    });
                    // A link already marked selected in the model redraws the same locked state,
                    // so a made choice survives scrolling and rebinding.
                    if (linkOne.isSelected()) {
                        selectFirstButton(decisionButtonOne, decisionButtonTwo);
                    }
                    TwineLink linkTwo = links.get(1);
                    decisionButtonTwo.setText(linkTwo.title);
                    decisionButtonTwo.setOnClickListener(new OnLinkClickedListener(passage, 1, linkTwo) {
                        @Override
                        public void onClick(View v) {
                            super.onClick(v);
                            selectSecondButton(decisionButtonOne, decisionButtonTwo);
                        }
                    });
                    if (linkTwo.isSelected()) {
                        selectSecondButton(decisionButtonOne, decisionButtonTwo);
                    }
                }
            }
        } else {

            final Button gameoverButton1 = (Button)convertView.findViewById(R.id.gameover_button_1);
            final Button gameoverButton2 = (Button)convertView.findViewById(R.id.gameover_button_2);
            // This branch uses instanceof, while the other kinds compare getType() strings.
            if (passage instanceof GameOverPassage) {
                if (gameoverLayout != null) {
                    gameoverLayout.setVisibility(View.VISIBLE);
                }
                if (gameoverButton1 != null && gameoverButton2 != null) {
                    initButtons(gameoverButton1, gameoverButton2);

                    // we know this is the game over passage, so there are two hard coded options
                    // Try Again (hidden)
                    gameoverButton1.setVisibility(View.GONE);
                    // The first button is hidden but still gets a listener, which turns on
                    // rewinding in the shared story state.
                    gameoverButton1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // for the game over state, we want the user to be able to rewind or reset
                            final TwineStoryState storyState = TwineStoryState.sharedManager(getContext());
                            storyState.setAllowRewind(true);
                        }
                    });
                    // New Game (Start Over)
                    gameoverButton2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final TwineStoryState storyState = TwineStoryState.sharedManager(getContext());
                            storyState.reset(false, true);
                        }
                    });
                }
            } else if (TwineWaitPassage.class.getSimpleName().equals(passage.getType())) {
                if (awayLayout != null) {
                    awayLayout.setVisibility(View.VISIBLE);
                    awayLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // only the last passage reacts; follow the previous passage's second link if present
                            int size = getCount();
                            // Acts only if this row is still the last one when tapped and a
                            // previous row exists: with 6 items only position 5 reacts, and it
                            // reads position 4.
                            if (position > 0 && size > position && position == (size - 1)) {
                                final TwinePassage passage = getItem(position - 1);
                                if (passage != null && passage.links != null && passage.links.size() > 1) {
                                    // Follows the previous passage's second link (index 1) only
                                    // when that passage has more than one link.
                                    passage.onLinkClicked(getContext(), 1, false);
                                } else {
                                    // make Dr. Johanssen check in manually
                                    final TwineStoryState storyState = TwineStoryState.sharedManager(getContext());
                                    storyState.makeDefaultCheckIn();
                                }
                            }
                        }

                    });
                }
            } else if (TwineTypingPassage.class.getSimpleName().equals(passage.getType())) {
                if (typingLayout != null) {
                    typingLayout.setVisibility(View.VISIBLE);
                    final ImageView typingAnimationView = (ImageView)convertView.findViewById(R.id.typing_animation);
                    AnimationDrawable animationDrawable = (AnimationDrawable)typingAnimationView.getDrawable();
                    if (animationDrawable != null) {
                        // Started here, and stopped again by the reset above when the row is
                        // rebound.
                        animationDrawable.start();
                    }
                }
            }
            // ...otherwise, this layout is just text.
            else if (passageText != null && passage.content != null) {
                // Needs both a text view and non-null content; otherwise the row stays blank.
                passageText.setText(passage.content);
                if (textPassageLayout != null) {
                    textPassageLayout.setVisibility(View.VISIBLE);
                }
                // Trimming lets leading spaces still count, so "  [Signal lost]" is drawn red and
                // centered. Both branches set color and gravity because a recycled view keeps the
                // old values.
                if (passage.content.trim().startsWith("[")) { // bracketed content is centered and red
                    passageText.setTextColor(getContext().getResources().getColor(R.color.red));
                    passageText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                } else {
                    passageText.setTextColor(getContext().getResources().getColor(R.color.blue));
                    passageText.setGravity(Gravity.START);
                }
            }
        }

        return convertView;
    }

    /**
     * Both buttons are re-enabled and unselected, undoing any lock-out a recycled row carried.
     */
    private void initButtons(Button buttonOne, Button buttonTwo) {
        buttonOne.setEnabled(true);
        buttonOne.setSelected(false);
        buttonTwo.setEnabled(true);
        buttonTwo.setSelected(false);
    }

    /**
     * The chosen button stays enabled and selected while the other is disabled, so only one choice
     * can appear taken.
     */
    private void selectFirstButton(Button buttonOne, Button buttonTwo) {
        buttonOne.setSelected(true);
        buttonOne.setEnabled(true);
        buttonTwo.setSelected(false);
        buttonTwo.setEnabled(false);
    }

    private void selectSecondButton(Button buttonOne, Button buttonTwo) {
        buttonOne.setSelected(false);
        buttonOne.setEnabled(false);
        buttonTwo.setSelected(true);
        buttonTwo.setEnabled(true);
    }

    /**
     * Captures the passage, link index and link at bind time, so a tap reports the passage this
     * row showed when it was bound.
     */
    private class OnLinkClickedListener implements View.OnClickListener {

        private final TwinePassage passage;
        private final int linkIndex;
        private final TwineLink link;

        public OnLinkClickedListener(TwinePassage passage, int linkIndex, TwineLink link) {
            this.passage = passage;
            this.linkIndex = linkIndex;
            this.link = link;
        }

        @Override
        public void onClick(View v) {
            // Taps on a link that is already selected are ignored, so repeated taps do not report
            // the same choice again.
            if (link != null && passage != null && !link.isSelected()) {
                final TwineStoryState storyState = TwineStoryState.sharedManager(getContext());
                storyState.onLinkClicked(passage, link, linkIndex, false, true);
            }
        }

    }

}

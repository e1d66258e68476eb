/*
 * Shows the inbox: a list of story messages from the shared TwineStoryState under bolded header
 * texts. When started with extras describing a message, it marks that message read, plays a sound
 * and opens ReadMissionStatusActivity at once with the same status, title, content and image link,
 * leaving the inbox underneath. Back notifies the story state's listeners and, through
 * MainGameActivity's shared flag, keeps the music playing into the next screen.
 */
package com.seldavo.themartian.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.seldavo.storyengine.engine.TwineStoryState;
import com.seldavo.storyengine.model.TwineMessage;
import com.seldavo.storyengine.util.MRTNGlobalDefines;
import com.seldavo.themartian.R;
import com.seldavo.themartian.adapters.NasaMessageAdapter;
import com.seldavo.themartian.util.Immersive;
import com.seldavo.themartian.util.TextEffects;

import java.util.ArrayList;

public class NasaMessageActivity extends Activity implements MRTNGlobalDefines {

    String LOG_TAG = this.getClass().getSimpleName();
    /**
     * ARGB grey tint for the pressed arrow. The white used below restores the normal look.
     */
    private int menuIconGrayColor = 0xFF9E9E9E;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE); // this has to be called before the parent onCreate is called
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);

        final View decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    Immersive.toggleButtons(decorView);
                }
            }
        });

        Immersive.toggleButtons(decorView);

        setContentView(R.layout.activity_nasa_message);

        ImageView nasaButton = (ImageView) findViewById(R.id.animatedButton);
        // The glow animation starts on the button as soon as the layout is set and is not stopped
        // in this class.
        Animation redboxAnim = AnimationUtils.loadAnimation(this, R.anim.glow_fade);
        nasaButton.startAnimation(redboxAnim);

        TextView nasaTitleText = (TextView) findViewById(R.id.nasa_title_text);

        // Each header view is null-checked, so a layout without one of these ids is skipped rather
        // than failing; the text already in the layout is set again in bold.
        if(nasaTitleText != null){
            SpannableStringBuilder text = TextEffects.setBoldText(String.valueOf(nasaTitleText.getText()));

            nasaTitleText.setText(text);
        }

        TextView versionText = (TextView) findViewById(R.id.versionName);

        if (versionText != null) {
            // A fixed string replaces whatever the layout holds, then is read back and bolded like
            // the other headers.
            versionText.setText("1.0.15");
            SpannableStringBuilder text = TextEffects.setBoldText(String.valueOf(versionText.getText()));
            versionText.setText(text);
        }

        TextView timeStampText = (TextView) findViewById(R.id.unixTimeStamp);

        if(timeStampText != null){
            SpannableStringBuilder text = TextEffects.setBoldText(String.valueOf(timeStampText.getText()));
            timeStampText.setText(text);
        }

        TextView ipAddressText = (TextView) findViewById(R.id.ip_address_text);

        if(ipAddressText != null){
            SpannableStringBuilder text = TextEffects.setBoldText(String.valueOf(ipAddressText.getText()));
            ipAddressText.setText(text);
        }

        final ImageView arrowButton = (ImageView) findViewById(R.id.arrow);

        arrowButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Grey while pressed and white on release; returning false leaves the touch
                // unconsumed so other handling of it still runs.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    arrowButton.setColorFilter(menuIconGrayColor);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    //and when we're done with our action, revert the button back to original
                    arrowButton.setColorFilter(Color.WHITE);
                }
                return false;
            }
        });

        LinearLayout backLayout = (LinearLayout) findViewById(R.id.backLayout);
        backLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Greys the arrow for a tap anywhere on the row before going back.
                arrowButton.setColorFilter(menuIconGrayColor);
                onBackPressed();
            }
        });

        //SETUP LIST WITH INBOX MESSAGES
        final TwineStoryState tss = TwineStoryState.sharedManager(this);

        // Starts empty; setData below supplies the messages held by the story state.
        NasaMessageAdapter nasaMessageAdapter = new NasaMessageAdapter(this, new ArrayList<TwineMessage>());


        TextView commandCenter = (TextView) findViewById(R.id.commandCenter);
        commandCenter.setText(TextEffects.setTextEffects(getString(R.string.inboxTitle), getResources().getColor(R.color.main_title_red)));
        final ListView nasaMessageListView = (ListView) findViewById(R.id.nasaMessageList);
        nasaMessageListView.setAdapter(nasaMessageAdapter);

        //SAVE MESSAGE AS READ AND LAUNCH READ MESSAGE ACTIVITY
        nasaMessageAdapter.setData(tss.getMessages());

        Intent intent = getIntent();
        final Bundle extras;

        if (intent != null && intent.getExtras() != null) {
            extras = intent.getExtras();

            // The reader gets copies of the extras this inbox was started with, and the inbox
            // stays open beneath it.
            final Intent myIntent = new Intent(NasaMessageActivity.this, ReadMissionStatusActivity.class);

            //keep the music playing while the next activity opens
            MainGameActivity.setMusicShouldStop(false);

            final String status = extras.getString("status");
            final String title = extras.getString("title");
            String content = extras.getString("content");
            final String imageUrl = extras.getString("imageUrl");
            // Read under the key "messagetId" as spelled; it is used only to save the read state
            // and is not passed to the reader.
            final String messagetId = extras.getString("messagetId");

            myIntent.putExtra("status", status);
            myIntent.putExtra("title", title);
            myIntent.putExtra("content", content);
            myIntent.putExtra("imageUrl", imageUrl);
            // Saved after the list was filled from getMessages above, so the list shown here was
            // built before this message was marked read.
            tss.saveMessagesReadState(messagetId, true);
            MainGameActivity.getAudioManager().playSound(kSfxOpenEmail);
            startActivity(myIntent);
        }
    }



    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // The managers are null until MainGameActivity has been created in this process.
        if (MainGameActivity.getAudioManager() != null) {
            MainGameActivity.getAudioManager().playSound(kSfxOpenTeamMenu);
        }

        // Tells the story state's listeners to update when the inbox closes; the message reader
        // calls updateEndListeners instead.
        TwineStoryState.sharedManager(this).updateListeners();
        // Cleared after super so that the onPause following the finish leaves the music playing.
        MainGameActivity.setMusicShouldStop(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A set flag means this screen's last onPause stopped the music, so it starts again;
        // otherwise a screen that handed over cleared it, and it is set back to true so the next
        // pause stops the music.
        if (MainGameActivity.getMusicShouldStop()) {
            if (MainGameActivity.getMusicAudioManager() != null) {
                MainGameActivity.getMusicAudioManager().playMusic(kBGMUSIC);
            }
        } else {
            MainGameActivity.setMusicShouldStop(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (MainGameActivity.getMusicShouldStop() && MainGameActivity.getMusicAudioManager() != null) {
            MainGameActivity.getMusicAudioManager().stopMusic();
        }
    }
}

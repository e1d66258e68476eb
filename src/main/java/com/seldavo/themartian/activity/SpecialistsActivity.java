/*
 * Shows the team specialists screen in full-screen mode. It splits the specialists held by the
 * shared TwineStoryState into unlocked and locked lists and inflates one row per specialist into
 * two containers. Unlocked rows show a specialist's title and name, while locked rows show the
 * title with a description picked by ranking from a string array. Back navigation, visibility
 * reporting, analytics and the shared music-stop flag use the same lifecycle steps as the settings
 * screen.
 */
package com.seldavo.themartian.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seldavo.storyengine.engine.TwineStoryState;
import com.seldavo.storyengine.engine.listener.ActivityVisibilityListener;
import com.seldavo.storyengine.model.Specialist;
import com.seldavo.storyengine.util.MRTNGlobalDefines;
import com.seldavo.themartian.R;
import com.seldavo.themartian.util.Analytics;
import com.seldavo.themartian.util.Immersive;
import com.seldavo.themartian.util.TextEffects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SpecialistsActivity extends Activity implements MRTNGlobalDefines {

    String LOG_TAG = getClass().getSimpleName();

    /**
     * Tint for the back arrow while it is pressed and after the back row is tapped.
     */
    private int menuIconGrayColor = 0xFF9E9E9E;

    private ArrayList<String> specialistDescription = null;

    // The UUID of this instance for storing the global activity visibility
    private final String instanceUUID = UUID.randomUUID().toString();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both window changes come before setContentView, which requestWindowFeature requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        final View decorView = getWindow().getDecorView();
        // Applies Immersive.toggleButtons again whenever the fullscreen bit is cleared from the
        // system UI flags, besides the first call just after.
        decorView
                .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                            Immersive.toggleButtons(decorView);
                        }
                    }
                });
        Immersive.toggleButtons(decorView);

        setContentView(R.layout.activity_specialist);

        final ImageView arrowButton = (ImageView) findViewById(R.id.arrow);
        // Returning false leaves the touch unconsumed so later handlers still get it; only the
        // arrow tint changes, gray on press and white on release.
        arrowButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    arrowButton.setColorFilter(menuIconGrayColor);
                }else if(event.getAction() == MotionEvent.ACTION_UP) {
                    arrowButton.setColorFilter(Color.WHITE);
                }
                return false;
            }
        });

        LinearLayout backLayout = (LinearLayout) findViewById(R.id.backLayout);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                arrowButton.setColorFilter(menuIconGrayColor);
                onBackPressed();
            }
        });

        final ImageView nasaButton = (ImageView) findViewById(R.id.animatedButton);
        Animation redboxAnim = AnimationUtils.loadAnimation(this, R.anim.glow_fade);
        nasaButton.startAnimation(redboxAnim);

        // findViewById gives null if the layout lacks these ids, so each label is checked before
        // its text is rewritten in bold.
        TextView nasa_title_text = (TextView) findViewById(R.id.nasa_title_text);
        if (nasa_title_text != null) {
            SpannableStringBuilder ssb = TextEffects.setBoldText(String.valueOf(nasa_title_text.getText()));
            nasa_title_text.setText(ssb);
        }

        TextView versionName = (TextView) findViewById(R.id.versionName);
        if (versionName != null) {
            versionName.setText("1.1.2");
            SpannableStringBuilder ssb = TextEffects.setBoldText(String.valueOf(versionName.getText()));
            versionName.setText(ssb);
        }

        TextView unixTimeStamp = (TextView) findViewById(R.id.unixTimeStamp);
        if (unixTimeStamp != null) {
            SpannableStringBuilder ssb = TextEffects.setBoldText(String.valueOf(unixTimeStamp.getText()));
            unixTimeStamp.setText(ssb);
        }

        TextView ip_address_text = (TextView) findViewById(R.id.ip_address_text);
        if (ip_address_text != null) {
            SpannableStringBuilder ssb = TextEffects.setBoldText(String.valueOf(ip_address_text.getText()));
            ip_address_text.setText(ssb);
        }

        // Not null-checked, so the layout must provide this title view.
        TextView teamSpecialists = (TextView) findViewById(R.id.teamSpecialists);
        teamSpecialists.setText(TextEffects.setTextEffects(getString(R.string.specialistsTitle),getResources().getColor(R.color.main_title_red)));

        specialistDescription = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.specialistsDescription)));

        // A null specialists map leaves both lists empty, and then no rows are added.
        TwineStoryState tss = TwineStoryState.sharedManager(this);
        List<Specialist> specialistsListLocked = new ArrayList<Specialist>();
        List<Specialist> specialistsListUnlocked = new ArrayList<Specialist>();
        Map<String, Object> data = tss.getSpecialists();
        if (null != data) {
            // Values are visited in the map's key order, and each must be a Specialist or the cast
            // throws ClassCastException. isLocked decides which list it joins, and both lists keep
            // that order.
            Object[] list = data.keySet().toArray();
            for (int i = 0; i < list.length; i++) {
                Specialist specialist = (Specialist) data.get(list[i]);
                if (specialist.isLocked) {
                    specialistsListLocked.add(specialist);
                } else {
                    specialistsListUnlocked.add(specialist);
                }
            }
        }

        LinearLayout unlockedSpecs = (LinearLayout) findViewById(R.id.unlockedSpecialist);

        // One inflater serves both loops. Items are inflated without a parent, and addView then
        // gives each the container's default layout params.
        LayoutInflater li = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for( int i = 0; i < specialistsListUnlocked.size(); i++ ) {
            View tempView = li.inflate(R.layout.specialistsitemunlocked, null);
            TextView specialistName = (TextView) tempView.findViewById(R.id.specialistName);
            specialistName.setText(specialistsListUnlocked.get(i).title);
            TextView specialistFunc = (TextView) tempView.findViewById(R.id.specialistFunc);
            specialistFunc.setText(specialistsListUnlocked.get(i).name);
            // Inserting at index i keeps list order, so the third unlocked specialist goes to
            // position 2.
            unlockedSpecs.addView(tempView, i);
        }
        LinearLayout lockedSpecs = (LinearLayout) findViewById(R.id.lockedSpecialist);
        // ranking is used directly as an index into this array, so it must lie from 0 to the array
        // length minus one; a ranking of 2 shows the third description.
        String[] specialistDescriptions = getApplicationContext().getResources().getStringArray(R.array.specialistsDescription);
        for( int i = 0; i < specialistsListLocked.size(); i++ ) {
            View tempView = li.inflate(R.layout.specialistsitemlocked, null);
            TextView specialistName = (TextView) tempView.findViewById(R.id.specialistLockedName);
            specialistName.setText(specialistsListLocked.get(i).title);
            TextView specialistFunc = (TextView) tempView.findViewById(R.id.specialistLockedFunc);
            specialistFunc.setText(specialistDescriptions[specialistsListLocked.get(i).ranking]);
            lockedSpecs.addView(tempView, i);
        }
    }

    /**
     * Finishing leads to onPause, and clearing the flag before it keeps the music playing after
     * this screen closes. The shared story state is then told to update its listeners.
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        MainGameActivity.getAudioManager().playSound(kSfxOpenTeamMenu);
        TwineStoryState.sharedManager(this).updateListeners();
        // Keep the Main Activity from stopping the music
        MainGameActivity.setMusicShouldStop(false);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Set the visibility for the instance
        ActivityVisibilityListener.setActivityVisiblity(this, instanceUUID, true);
    }

    /**
     * Marks this instance, keyed by its UUID, as hidden; onStart and onResume mark it visible
     * again.
     */
    @Override
    public void onStop() {
        super.onStop();
        ActivityVisibilityListener.setActivityVisiblity(this, instanceUUID, false);
    }

    /**
     * A true flag means the last pause stopped the music, so kBGMUSIC starts again. A false flag
     * leaves the music alone and is set back to true.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Track app open in Analytics
        Analytics.getSharedInstance(getApplicationContext()).trackEvent("Launch",null);

        ActivityVisibilityListener.getInstance().registerReceiver(getApplicationContext());
        ActivityVisibilityListener.setActivityVisiblity(this, instanceUUID, true);

        // Restart the music stopped in onPause
        if (MainGameActivity.getMusicShouldStop()) {
            MainGameActivity.getMusicAudioManager().playMusic(kBGMUSIC);

        } else {
            // Prevent onResume from calling playing music for the first time
            MainGameActivity.setMusicShouldStop(true);
        }
    }

    /**
     * Unregisters the receiver added in onResume and stops the music unless back navigation
     * cleared the flag.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // track app entered background in Analytics
        Analytics.getSharedInstance(getApplicationContext()).trackEvent("Application Entered Background",null);

        ActivityVisibilityListener.getInstance().unregisterReceiver(getApplicationContext());

        // Only stop the music when it is flagged to stop
        if (MainGameActivity.getMusicShouldStop()) {
            MainGameActivity.getMusicAudioManager().stopMusic();
        }
    }
}

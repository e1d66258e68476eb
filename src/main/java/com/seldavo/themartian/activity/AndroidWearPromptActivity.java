/*
 * Shows a two-button prompt with a sound, and from either button opens MainGameActivity, finishes
 * itself and records in the default shared preferences that the prompt has been seen. The stored
 * flag is read in onCreate into wearActivityShown, and the buttons write it only while it is still
 * false, so repeated taps save at most once per instance.
 */
package com.seldavo.themartian.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.seldavo.storyengine.util.MRTNGlobalDefines;
import com.seldavo.themartian.R;
import com.seldavo.themartian.audio.LLAudioManager;
import com.seldavo.themartian.util.Immersive;

public class AndroidWearPromptActivity extends AppCompatActivity implements MRTNGlobalDefines {

    String LOG_TAG = this.getClass().getSimpleName();
    boolean wearActivityShown;
    SharedPreferences prefs;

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

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Without a stored value the field keeps its default of false.
        if (prefs.contains(watchActivityShown)) {
            wearActivityShown = prefs.getBoolean(watchActivityShown, false);
        }

        setContentView(R.layout.wearprompt);

        // A local audio manager owned by this screen; loadSounds has to run before the playSound
        // calls below and in the click handlers.
        final LLAudioManager audioManager = new LLAudioManager(this);
        audioManager.loadSounds();

        TextView alertController = (TextView) findViewById(R.id.alertController);
        alertController.setText(R.string.alertController);

        Button leftAlertButton = (Button) findViewById(R.id.alertLeftButton);
        leftAlertButton.setText(R.string.leftAlertButton);
        leftAlertButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                audioManager.playSound(kSfxBUTTON);

                // switchActivity calls finish, but the rest of this handler still runs, so the
                // flag is saved after the next screen has been started.
                switchActivity();

                if (!wearActivityShown){
                    wearActivityShown = true;

                    SharedPreferences.Editor prefsEditor =
                            prefs
                                    .edit()
                                    .putBoolean(watchActivityShown, wearActivityShown);

                    // apply writes asynchronously; the in-memory field is already true, so this
                    // instance does not save again.
                    prefsEditor.apply();

                }
            }
        });

        Button rightAlertButton = (Button) findViewById(R.id.alertRightButton);
        rightAlertButton.setText(R.string.rightAlertButton);
        rightAlertButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                audioManager.playSound(kSfxBUTTON);

                // Same sequence as the left button: both choices lead to the same screen and the
                // same saved flag.
                switchActivity();

                if (!wearActivityShown) {
                    wearActivityShown = true;

                    SharedPreferences.Editor prefsEditor =
                            prefs
                                    .edit()
                                    .putBoolean(watchActivityShown, wearActivityShown);

                    prefsEditor.apply();
                }
            }
        });

        // Played once when the prompt is created, after both buttons are set up.
        audioManager.playSound(kSfxSTATUSMESSAGE);
    }

    /**
     * Finishing removes the prompt from the back stack, so back from the game does not return
     * here.
     */
    private void switchActivity() {
        Intent myIntent = new Intent(AndroidWearPromptActivity.this, MainGameActivity.class);
        AndroidWearPromptActivity.this.startActivity(myIntent);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }
}

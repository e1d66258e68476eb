package com.seldavo.themartian.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.seldavo.storyengine.util.MRTNGlobalDefines;
import com.seldavo.themartian.R;
import com.seldavo.themartian.util.Immersive;

/**
 * Timed splash that opens MainGameActivity after SPLASH_TIMEOUT or on a tap, whichever comes
 * first.
 */
public class SecondSplashActivity extends Activity implements MRTNGlobalDefines {
    /**
     * Milliseconds, so three seconds.
     */
    int SPLASH_TIMEOUT = 3000;
    String LOG_TAG = this.getClass().getSimpleName();
    SharedPreferences prefs;
    boolean wearActivityShown;

    Handler handler = null;
    private boolean splashWasSkipped = false;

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
        if (prefs.contains(watchActivityShown)) {
            wearActivityShown = prefs.getBoolean(watchActivityShown, false);
        }

        setContentView(R.layout.activity_second_splash);

        ImageView image = (ImageView) findViewById(R.id.bgImage);

        image.setBackgroundDrawable(getResources().getDrawable(R.drawable.splashimage));

        // Bound to the main looper so the delayed switch runs on the UI thread.
        handler = new Handler(Looper.getMainLooper());

        LinearLayout splashLayout = (LinearLayout) findViewById(R.id.splashLayout);
        splashLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Set before switching so the pending timeout callback, or a second tap, does
                // nothing.
                if (!splashWasSkiped()) {
                    setSplashWasSkiped(true);
                    switchActivity();
                }
            }
        });

        // The callback stays queued after a skip until onDestroy removes it; until then the skip
        // flag keeps it from opening the next screen a second time.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Start the next screen when the splash timeout expires
                if(!splashWasSkiped()){
                    switchActivity();
                }
            }
        }, SPLASH_TIMEOUT);
    }

    private void switchActivity() {
        // The watch prompt is shown once, in place of the game; it opens the game itself.
        Intent myIntent = new Intent(SecondSplashActivity.this,
                wearActivityShown ? MainGameActivity.class : AndroidWearPromptActivity.class);
        SecondSplashActivity.this.startActivity(myIntent);
        // finish() keeps the splash out of the back stack.
        finish();
    }

    public boolean splashWasSkiped() {
        return splashWasSkipped;
    }

    public void setSplashWasSkiped(boolean skipped) {
        splashWasSkipped = skipped;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // A splash left before its timeout, by back or by a tap, opens nothing afterwards.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}

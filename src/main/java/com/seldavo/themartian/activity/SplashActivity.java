/*
 * Splash screen that moves to SecondSplashActivity after a timeout or on the first tap, whichever
 * comes first, and then finishes itself. A Handler on the main thread runs the delayed switch, and
 * the splashWasSkipped flag keeps a tap from switching twice. onDestroy clears the handler's
 * pending work.
 */
package com.seldavo.themartian.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.seldavo.themartian.R;
import com.seldavo.themartian.util.Immersive;

public class SplashActivity extends Activity {

	/**
	 * Delay in milliseconds before the automatic switch: 3000 ms is 3 seconds.
	 */
	private int SPLASH_TIMEOUT = 3000;
	Handler handler = null;
	private boolean splashWasSkipped = false;
	String LOG_TAG = getClass().getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		final View decorView = getWindow().getDecorView();
		decorView.setOnSystemUiVisibilityChangeListener(
		    new View.OnSystemUiVisibilityChangeListener() {
		        @Override
		        public void onSystemUiVisibilityChange(int visibility) {
		            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
		            	Immersive.toggleButtons(decorView);
		            }
		        }
		    });
		Immersive.toggleButtons(decorView);
		setContentView(R.layout.activity_splash);
		// Bound to the main looper, so the delayed runnable runs on the UI thread.
		handler = new Handler(Looper.getMainLooper());
		
		//tapping the splash screen skips it
		LinearLayout splashLayout = (LinearLayout) findViewById(R.id.splashLayout);
		splashLayout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// A second tap finds the splash skipped already and opens nothing more.
				if (!splashWasSkiped()) {
					setSplashWasSkiped(true);
					switchActivity();
				}
			}
			
		});
		
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
			
				// This method will be executed once the timer is over
				if (!splashWasSkiped()) {
					switchActivity();
				}
			
			}
		
		}, SPLASH_TIMEOUT);
		
		
	}
	
	private void switchActivity (){
		Intent myIntent = new Intent(SplashActivity.this, SecondSplashActivity.class);
		startActivity(myIntent);
		// finish takes the splash off the back stack, so back from the next screen does not return
		// here.
		finish();
	}
	public boolean splashWasSkiped() {
		return splashWasSkipped;
	}

	public void setSplashWasSkiped(boolean splashWasSkiped) {
		this.splashWasSkipped = splashWasSkiped;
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

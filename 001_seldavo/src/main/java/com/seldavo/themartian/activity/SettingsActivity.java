/*
 * Full-screen settings menu in which onCreate wires each row of the layout to an action: a web
 * page through connectToURL, the store listing through reviewGame, or an email draft through
 * reportIssueEmail, each click followed by a beep from the audio manager that MainGameActivity
 * holds. Two switches show and change the music and sound-effect state in those same managers,
 * retinting their track on every change. Leaving through back plays a sound, refreshes the main
 * screen's passage list from the shared story state and clears the music-stop flag. onPause and
 * onResume read that flag, so music keeps playing across the return to the main screen.
 */
package com.seldavo.themartian.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.SpannableStringBuilder;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seldavo.storyengine.engine.TwineStoryState;
import com.seldavo.storyengine.util.MRTNGlobalDefines;
import com.seldavo.themartian.R;
import com.seldavo.themartian.util.Immersive;
import com.seldavo.themartian.util.InternetReachabilityDelegate;
import com.seldavo.themartian.util.TextEffects;

public class SettingsActivity extends Activity implements MRTNGlobalDefines{
	
	/**
	 * Opaque gray (alpha byte 0xFF) used to tint the back arrow while it is pressed; white
	 * restores it on release.
	 */
	private int menuIconGrayColor = 0xFF9E9E9E;
	String LOG_TAG = getClass().getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this runs ahead of
		// setContentView, and the full-screen flags are on the window before the layout is
		// inflated.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		final View decorView = getWindow().getDecorView();
		// When the system bars reappear, which clears the fullscreen bit in the reported
		// visibility, Immersive.toggleButtons is applied to the decor view again.
		decorView.setOnSystemUiVisibilityChangeListener(
		    new View.OnSystemUiVisibilityChangeListener() {
		        @Override
		        public void onSystemUiVisibilityChange(int visibility) {
		            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
		            	Immersive.toggleButtons(decorView);
		            }
		        }
		    });
		// Applies the same treatment once at start, before any visibility change has been
		// reported.
		Immersive.toggleButtons(decorView);
		setContentView(R.layout.activity_settings);
		
		final ImageView arrowButton = (ImageView) findViewById(R.id.arrow);
		// Tints the arrow gray on press and white on release; returning false leaves the event
		// unconsumed, so the view's normal touch handling still runs.
		arrowButton.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// arrow
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					arrowButton.setColorFilter(menuIconGrayColor);
				}
				else if (event.getAction() == MotionEvent.ACTION_UP) {
					arrowButton.setColorFilter(Color.WHITE);
				}
				return false;
			}
		});
		LinearLayout backLayout = (LinearLayout) findViewById(R.id.backLayout);
		backLayout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// A click anywhere on the back row tints the arrow as if pressed, then runs the
				// same back path as the hardware back key.
				arrowButton.setColorFilter(menuIconGrayColor);
				onBackPressed();
			}
		});
		
		// getColor(int) without a theme is deprecated on newer APIs; the annotation on this
		// declaration silences that warning for the call below.
		@SuppressWarnings("deprecation")
		TextView commandCenter = (TextView) findViewById(R.id.missionControl);
		commandCenter.setText(TextEffects.setTextEffects(getString(R.string.missionControl), getResources().getColor(R.color.main_title_red)));
		
		LinearLayout watchTrailer = (LinearLayout) findViewById(R.id.watchTrailer);
		watchTrailer.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Each link row calls connectToURL and then beeps; the boolean result is ignored,
				// so the beep plays whether or not a page could be opened.
				connectToURL("https://www.youtube.com/watch?v=Ue4PCI0NamI"); //watch the trailer on youtube
				MainGameActivity.getAudioManager().playSound(kSfxBEEP);
			}
		});
		
		LinearLayout buyTickets = (LinearLayout) findViewById(R.id.buyTickets);
		buyTickets.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				connectToURL("http://www.fandango.com/themartian_183474/movieoverview"); //buy tickets
				MainGameActivity.getAudioManager().playSound(kSfxBEEP);
			}
		});
		
		LinearLayout readTheBook = (LinearLayout) findViewById(R.id.readTheBook);
		readTheBook.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				connectToURL("http://hyperurl.co/nxq79j"); //buy the book
				MainGameActivity.getAudioManager().playSound(kSfxBEEP);
			}
		});
		
		LinearLayout moreLittleGames = (LinearLayout) findViewById(R.id.moreLittleGames);
		moreLittleGames.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				connectToURL("http://www.game-studio.example"); //more games, studio webpage
				MainGameActivity.getAudioManager().playSound(kSfxBEEP);
			}
		});
		
		LinearLayout rateGame = (LinearLayout) findViewById(R.id.rateTheGame);
		rateGame.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// reviewGame opens the store listing for this app's own package name.
				reviewGame();
				MainGameActivity.getAudioManager().playSound(kSfxBEEP);
			}
		});
		
		LinearLayout privacyPolicy = (LinearLayout) findViewById(R.id.privacyPolicy);
		privacyPolicy.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				
				String url = "http://publisher-privacy.example/us/privacy.html";
				connectToURL(url); //privacy policy page
				MainGameActivity.getAudioManager().playSound(kSfxBEEP);
			}
		});
		
		LinearLayout reportIssue = (LinearLayout) findViewById(R.id.reportIssue);
		reportIssue.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				reportIssueEmail();
				MainGameActivity.getAudioManager().playSound(kSfxBEEP);
			}
		});

		// Starts the glow_fade animation on the header button as soon as the screen is built.
		ImageView nasaButton = (ImageView) findViewById(R.id.animatedButton);

		Animation redboxAnim = AnimationUtils.loadAnimation(this, R.anim.glow_fade);
		nasaButton.startAnimation(redboxAnim);
		
		TextView nasaTitleText =  (TextView) findViewById(R.id.nasa_title_text);
		// Each header text is optional: findViewById returns null when the layout lacks that id,
		// and the bolding step is then skipped. Otherwise the text already in the view is read
		// back and set again, wrapped by TextEffects.setBoldText.
		if (nasaTitleText != null) {
			SpannableStringBuilder nasaHeaderString = TextEffects.setBoldText(String.valueOf(nasaTitleText.getText()));
			nasaTitleText.setText(nasaHeaderString);
		}

		TextView versionText = (TextView) findViewById(R.id.versionName);
		if (versionText != null) {
			// The version string is set first so that the bolding step below reads it back from
			// the view and wraps it.
			versionText.setText("1.0.15");
			SpannableStringBuilder versionTextString = TextEffects.setBoldText(String.valueOf(versionText.getText()));
			versionText.setText(versionTextString);
		}

		TextView timeStampText =  (TextView) findViewById(R.id.unixTimeStamp);
		if (timeStampText != null) {
			SpannableStringBuilder timeStampTextString = TextEffects.setBoldText(String.valueOf(timeStampText.getText()));
			timeStampText.setText(timeStampTextString);
		}

		TextView ipAddressText =  (TextView) findViewById(R.id.ip_address_text);
		if (ipAddressText != null) {
			SpannableStringBuilder ipAddressTextString = TextEffects.setBoldText(String.valueOf(ipAddressText.getText()));
			ipAddressText.setText(ipAddressTextString);
		}

		TextView version = (TextView) findViewById(R.id.version);
		// Unlike the header views above, this view has no null check, so the layout must contain
		// R.id.version.
		version.setText("1.0.15");
		
		//start toggle switch stuff
		boolean isMusicOn = false;
    	if (!MainGameActivity.getMusicAudioManager().isPlayingMusic()) isMusicOn = true;
    	
    	
		// Each switch gets its starting state before its listener is attached, so this setChecked
		// does not fire onCheckedChanged and does not write back to the audio managers.
		SwitchCompat switchMusicOn = (SwitchCompat) findViewById(R.id.switchMusicOn);
		switchMusicOn.setChecked(isMusicOn);
		//set current state of the music switch
		if (isMusicOn) {
			// The track tint marks the state, main_title_blue when on and main_text_blue when off,
			// while the thumb stays white in both cases. SRC_IN keeps the drawable's shape and
			// alpha and replaces only its color.
			switchMusicOn.getTrackDrawable().setColorFilter(
					getResources().getColor(R.color.main_title_blue), android.graphics.PorterDuff.Mode.SRC_IN);
			switchMusicOn.getThumbDrawable().setColorFilter(
					getResources().getColor(android.R.color.white), android.graphics.PorterDuff.Mode.SRC_IN);
		}
		else{
			switchMusicOn.getTrackDrawable().setColorFilter(
					getResources().getColor(R.color.main_text_blue), android.graphics.PorterDuff.Mode.SRC_IN);
			switchMusicOn.getThumbDrawable().setColorFilter(
					getResources().getColor(android.R.color.white), android.graphics.PorterDuff.Mode.SRC_IN);
		}
		// On every user toggle the tint is redone, the music manager's enabled flag is set to the
		// new state, and a beep plays.
		switchMusicOn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if(isChecked)
                {   //turned on
                	switchMusicOn.getTrackDrawable().setColorFilter(
                			getResources().getColor(R.color.main_title_blue), android.graphics.PorterDuff.Mode.SRC_IN);
                	switchMusicOn.getThumbDrawable().setColorFilter(
                			getResources().getColor(android.R.color.white), android.graphics.PorterDuff.Mode.SRC_IN);
                }
                else
                {   //turned off
                	switchMusicOn.getTrackDrawable().setColorFilter(
                			getResources().getColor(R.color.main_text_blue), android.graphics.PorterDuff.Mode.SRC_IN);
                	switchMusicOn.getThumbDrawable().setColorFilter(
                			getResources().getColor(android.R.color.white), android.graphics.PorterDuff.Mode.SRC_IN);
                }
                // Only the music manager's state changes here; the beep on the next line goes
                // through the separate sound-effect manager.
                MainGameActivity.getMusicAudioManager().setMusicEnabled(isChecked);
                MainGameActivity.getAudioManager().playSound(kSfxBEEP);
            }
        });
		
		
		boolean isSfxOn = false;
    	//sfx are on unless the audio manager is muted
    	if (!MainGameActivity.getAudioManager().isMuted()) isSfxOn = true; 
    	
		SwitchCompat switchSfxOn = (SwitchCompat) findViewById(R.id.switchSfxOn);
		switchSfxOn.setChecked(isSfxOn);
		//set state of the switch 
		if (isSfxOn) {
			switchSfxOn.getTrackDrawable().setColorFilter(
					getResources().getColor(R.color.main_title_blue), android.graphics.PorterDuff.Mode.SRC_IN);
			switchSfxOn.getThumbDrawable().setColorFilter(
					getResources().getColor(android.R.color.white), android.graphics.PorterDuff.Mode.SRC_IN);
		}
		else{
			switchSfxOn.getTrackDrawable().setColorFilter(
					getResources().getColor(R.color.main_text_blue), android.graphics.PorterDuff.Mode.SRC_IN);
			switchSfxOn.getThumbDrawable().setColorFilter(
					getResources().getColor(android.R.color.white), android.graphics.PorterDuff.Mode.SRC_IN);
		}
		// Uses the same tint rules as the music switch. The new state goes to the sound-effect
		// manager's setSfxEnabled together with the name "beep", and this listener plays no
		// separate beep.
		switchSfxOn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
            	if(isChecked)
                {   //turned on
            		switchSfxOn.getTrackDrawable().setColorFilter(
                			getResources().getColor(R.color.main_title_blue), android.graphics.PorterDuff.Mode.SRC_IN);
                	switchSfxOn.getThumbDrawable().setColorFilter(
                			getResources().getColor(android.R.color.white), android.graphics.PorterDuff.Mode.SRC_IN);
                }
                else
                {   //turned off
                	switchSfxOn.getTrackDrawable().setColorFilter(
                			getResources().getColor(R.color.main_text_blue), android.graphics.PorterDuff.Mode.SRC_IN);
                	switchSfxOn.getThumbDrawable().setColorFilter(
                			getResources().getColor(android.R.color.white), android.graphics.PorterDuff.Mode.SRC_IN);
                }
            	MainGameActivity.getAudioManager().setSfxEnabled(isChecked, "beep");
            }
        });
		
		//end toggle switch stuff
		
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed finishes the activity, but onPause is dispatched only after this
		// method returns. The flag set at the end is therefore already false when onPause checks
		// it.
		super.onBackPressed();
		MainGameActivity.getAudioManager().playSound(kSfxOpenTeamMenu);
		// Pushes the shared story state's current passage list into the main screen's adapter and
		// notifies the state's listeners before the main screen returns to the front.
		MainGameActivity.refreshPassageAdapter(TwineStoryState.sharedManager(
				getApplicationContext()).getImmutablePassageList());
		TwineStoryState.sharedManager(this).updateListeners();
		
		//set it so that when we come back to the main menu, it shouldn't stop the music
		MainGameActivity.setMusicShouldStop(false);
	}

	private void reviewGame(){
		
		// The market: URI is handled by an installed store app; if none can take it, startActivity
		// throws ActivityNotFoundException and the catch block opens the web listing for the same
		// package id.
		Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // fall back to the web store when no market app is installed
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            uri = Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName());
            goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(goToMarket);
        }
	}
	
	/**
	 * Returns true when the reachability check does not report NotReachable and a view intent was
	 * queued; otherwise it returns false and nothing is opened. Because the intent is started
	 * inside a Runnable, true does not prove that a browser opened.
	 */
	public boolean connectToURL(String url){
        boolean result=false;
        InternetReachabilityDelegate internet = new InternetReachabilityDelegate();
        if (internet.getCurrentInternetReachabilityStatus(SettingsActivity.this) != InternetReachabilityDelegate.NetworkStatus.NotReachable) {
            final Uri uri = Uri.parse(url);
            // runOnUiThread runs the block at once when called on the UI thread, as it is from the
            // click handlers, and posts it otherwise.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (uri != null) {
                        Intent openBrowser = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(openBrowser);
                    }
                }
            });
            result = true;
        }

        return result;
    }
	
	private void reportIssueEmail(){
		// ACTION_SENDTO with a bare mailto: URI narrows the handlers to email apps; the recipient
		// and subject travel as extras.
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		String[] to = {"feedback@game-studio.example"};
		String subject = "Issue on The Martian v1.0.15";
		intent.setData(Uri.parse("mailto:")); // only email apps should handle this
		intent.putExtra(Intent.EXTRA_EMAIL, to);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		
		// resolveActivity returns null when no app can take the intent. The check keeps
		// startActivity from throwing ActivityNotFoundException, and in that case the tap does
		// nothing beyond the beep.
		if (intent.resolveActivity(getPackageManager()) != null) {
		    startActivity(intent);
		}
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        // Music-stop handshake with MainGameActivity: when the flag is true, background music is
        // started here. When it is false, the music kept running, and the flag is reset to true so
        // that a later pause of this screen stops the music.
        if (MainGameActivity.getMusicShouldStop()) {
        	MainGameActivity.getMusicAudioManager().playMusic(kBGMUSIC);
        }
        else
        {
        	MainGameActivity.setMusicShouldStop(true);
        }
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Music stops only while the flag is true. onBackPressed clears the flag first, so going
		// back to the main screen leaves the music running, while any other pause stops it.
		if (MainGameActivity.getMusicShouldStop()) {
			MainGameActivity.getMusicAudioManager().stopMusic();
		}
		
	}
	
}

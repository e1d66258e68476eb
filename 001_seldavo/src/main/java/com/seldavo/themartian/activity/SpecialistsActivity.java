/*
 * Full-screen team screen that lists the specialists held by the shared story state in two groups.
 * onCreate splits the map from getSpecialists by isLocked, then inflates one row per specialist
 * into one of two containers. Unlocked rows show title and name; locked rows show title and a
 * description picked from a string-array resource by the specialist's ranking. Back navigation,
 * the arrow tint and the music-stop handshake in onResume and onPause follow the same steps as the
 * settings screen.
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
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seldavo.storyengine.engine.TwineStoryState;
import com.seldavo.storyengine.model.Specialist;
import com.seldavo.storyengine.util.MRTNGlobalDefines;
import com.seldavo.themartian.R;
import com.seldavo.themartian.util.Immersive;
import com.seldavo.themartian.util.TextEffects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class SpecialistsActivity extends Activity implements MRTNGlobalDefines{
	
	/**
	 * Opaque gray tint for the back arrow while it is pressed.
	 */
	private int menuIconGrayColor = 0xFF9E9E9E;
	private ArrayList<String> specialistDescription = null;
	String LOG_TAG = getClass().getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The feature request and full-screen flags must come before setContentView, since window
		// features cannot be requested once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		final View decorView = getWindow().getDecorView();
		// Reapplies Immersive.toggleButtons whenever the reported visibility no longer has the
		// fullscreen bit.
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
		setContentView(R.layout.activity_specialist);
		
		final ImageView arrowButton = (ImageView) findViewById(R.id.arrow);
		// Returns false so the touch is not consumed and normal handling continues after the tint
		// change.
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
				arrowButton.setColorFilter(menuIconGrayColor);
				onBackPressed();
			}
		});

		ImageView nasaButton = (ImageView) findViewById(R.id.animatedButton);

		Animation redboxAnim = AnimationUtils.loadAnimation(this, R.anim.glow_fade);
		nasaButton.startAnimation(redboxAnim);
		
		TextView nasaTitleText =  (TextView) findViewById(R.id.nasa_title_text);
		// Header views are optional: findViewById returns null when the layout lacks the id, and
		// that view is skipped.
		if (nasaTitleText != null) {
			SpannableStringBuilder nasaHeaderString = TextEffects.setBoldText(String.valueOf(nasaTitleText.getText()));
			nasaTitleText.setText(nasaHeaderString);
		}

		TextView versionText = (TextView) findViewById(R.id.versionName);
		if (versionText != null) {
			// Set first so the bolding step reads the version back from the view.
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
		
		// Silences the deprecation warning for getColor(int) on this declaration.
		@SuppressWarnings("deprecation")
		TextView teamSpecialists = (TextView) findViewById(R.id.teamSpecialists);
		teamSpecialists.setText(TextEffects.setTextEffects(getString(R.string.specialistsTitle), getResources().getColor(R.color.main_title_red)));
		
		specialistDescription = new ArrayList<String>(
				Arrays.asList(getResources()
						.getStringArray(R.array.specialistsDescription)));
		
		TwineStoryState tss = TwineStoryState.sharedManager(this);
		List<Specialist> specialistsListLocked = new ArrayList<Specialist>();
		List<Specialist> specialistsListUnlocked = new ArrayList<Specialist>();
		
		// When getSpecialists returns null, both lists stay empty and no rows are added.
		Map<String, Object> data = tss.getSpecialists();
		Specialist s;
		
		// Split the specialists into locked and unlocked ones.
		if (data != null) {

			// Keys are copied to an array and each value is cast to Specialist, so the map must
			// hold only Specialist values. Rows follow the map's key iteration order, and no
			// sorting is done.
			Object[] list = data.keySet().toArray();
			for (int i = 0; i < list.length; i++) {
				s = (Specialist) data.get(list[i]);
				
				if (s.isLocked) {
					specialistsListLocked.add(s);
				} else {
					specialistsListUnlocked.add(s);
				}
			}
		}
		
		LinearLayout unlockedSpecs = (LinearLayout) findViewById(R.id.unlockedSpecialist); 
		
		//traverse thru unlocked
		LayoutInflater li = (LayoutInflater) this.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View tempView = null;
		TextView specialistName = null;
		TextView specialistFunc = null;
		
		for (int i = 0; i < specialistsListUnlocked.size(); i++){
			tempView = li.inflate(R.layout.specialistsitemunlocked, null);
			specialistName = (TextView) tempView.findViewById(R.id.specialistName);
			specialistName.setText(specialistsListUnlocked.get(i).title);
			specialistFunc = (TextView) tempView.findViewById(R.id.specialistFunc);
			specialistFunc.setText(specialistsListUnlocked.get(i).name);
			// addView at index i places the rows, in list order, ahead of any children the
			// container already has from its layout.
			unlockedSpecs.addView(tempView, i);
		}
		
		LinearLayout lockedSpecs = (LinearLayout) findViewById(R.id.lockedSpecialist);
		
		// Descriptions are indexed by ranking, so each locked specialist's ranking must lie
		// between 0 and the array length minus one; otherwise an ArrayIndexOutOfBoundsException
		// ends onCreate.
		String[] specialistDescriptions = this.getApplicationContext()
				.getResources().getStringArray(R.array.specialistsDescription);
		
		//traverse thru locked
		for (int i = 0; i < specialistsListLocked.size(); i++) {
			tempView = li.inflate(R.layout.specialistsitemlocked, null);
			specialistName = (TextView) tempView.findViewById(R.id.specialistLockedName);
			specialistName.setText(specialistsListLocked.get(i).title);
			specialistFunc = (TextView) tempView.findViewById(R.id.specialistLockedFunc);
			// Locked rows show this description in place of the specialist's name.
			specialistFunc.setText(specialistDescriptions[specialistsListLocked.get(i).ranking]);
			lockedSpecs.addView(tempView, i);
		}
	}

	@Override
	public void onBackPressed() {
		// The activity finishes here, and the flag cleared at the end is read by onPause only
		// after this method returns.
		super.onBackPressed();
		MainGameActivity.getAudioManager().playSound(kSfxOpenTeamMenu);
		MainGameActivity.refreshPassageAdapter(TwineStoryState.sharedManager(
				getApplicationContext()).getImmutablePassageList());
		TwineStoryState.sharedManager(this).updateListeners();
		
		//set it so that when we come back to the main menu, it shouldn't stop the music
		MainGameActivity.setMusicShouldStop(false);
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        // When the flag is true, music restarts; otherwise it is reset to true so that a later
        // pause of this screen stops the music.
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
		// Stops music unless onBackPressed has just cleared the flag on the way back to the main
		// screen.
		if (MainGameActivity.getMusicShouldStop()) {
			MainGameActivity.getMusicAudioManager().stopMusic();
		}
		
	}
	
	
}

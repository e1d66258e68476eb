/*
 * Shows the settings screen in full-screen mode. It has link rows that log an analytics event,
 * open an outside page or the store listing and play a beep, two switches that turn music and
 * sound effects on or off, a reset entry that opens a confirmation dialog, and an email issue
 * report. Audio is read and changed through static managers on MainGameActivity. A static
 * music-stop flag there is shared with other screens, so leaving this one by back neither stops
 * nor restarts the background music. Visibility is reported and the visibility receiver is
 * registered and unregistered in matched lifecycle pairs.
 */
package com.seldavo.themartian.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.SpannableStringBuilder;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seldavo.storyengine.engine.TwineStoryState;
import com.seldavo.storyengine.engine.listener.ActivityVisibilityListener;
import com.seldavo.storyengine.util.MRTNGlobalDefines;
import com.seldavo.themartian.R;
import com.seldavo.themartian.dialog.DialogBuilder;
import com.seldavo.themartian.util.Analytics;
import com.seldavo.themartian.util.Immersive;
import com.seldavo.themartian.util.InternetReachabilityDelegate;
import com.seldavo.themartian.util.TextEffects;

import java.util.UUID;

/**
 * Constants such as kSfxBEEP, kBGMUSIC, the link fields and mailAddress are not declared in this
 * class, so they come from the implemented MRTNGlobalDefines interface.
 */
public class SettingsActivity extends Activity implements MRTNGlobalDefines{

    String LOG_TAG= getClass().getSimpleName();

    // Current (Active) Story Tag Var
    private final String STORY_TAG = "1445388505";

    /**
     * Tint for the back arrow while it is pressed and after the back row is tapped; white is put
     * back on release.
     */
    private int menuIconGrayColor = 0xFF9E9E9E;

    // The UUID of this instance for storing the global activity visibility
    private final String instanceUUID = UUID.randomUUID().toString();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before any content is set, so both window changes come
        // ahead of super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        final View decorView = getWindow().getDecorView();
        // Whenever the fullscreen bit is cleared from the system UI flags, for example when the
        // bars are revealed, Immersive.toggleButtons is applied to the decor view again; the call
        // just after the listener applies it once at start.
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

        setContentView(R.layout.activity_settings);

        final ImageView arrowButton = (ImageView) findViewById(R.id.arrow);
        // Returning false leaves the touch unconsumed, so later handlers still receive it; this
        // listener only swaps the arrow between gray on press and white on release.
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
                // Sets the pressed tint before leaving, so the arrow turns gray even when the tap
                // landed on the row and not on the arrow, whose touch listener would not fire.
                arrowButton.setColorFilter(menuIconGrayColor);
                onBackPressed();
            }
        });


        TextView commandCenter = (TextView) findViewById(R.id.missionControl);
        commandCenter.setText(TextEffects.setTextEffects(getString(R.string.missionControl), getResources().getColor(R.color.main_title_red)));

        // Every link row runs the same steps: log a named analytics event, open the target, then
        // play the beep. The beep plays even when connectToURL finds no network and opens nothing.
        LinearLayout watchTrailer = (LinearLayout)findViewById(R.id.watchTrailer);
        watchTrailer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.getSharedInstance(getApplicationContext()).trackEvent("Open Trailer", null);
                connectToURL(watchTrailerLink);
                MainGameActivity.getAudioManager().playSound(kSfxBEEP);
            }
        });

        LinearLayout buyTickets = (LinearLayout)findViewById(R.id.buyTickets);
        buyTickets.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.getSharedInstance(getApplicationContext()).trackEvent("Open Tickets Purchase", null);
                connectToURL(buyTicketsLink);
                MainGameActivity.getAudioManager().playSound(kSfxBEEP);
            }
        });

        LinearLayout readTheBook = (LinearLayout)findViewById(R.id.readTheBook);
        readTheBook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.getSharedInstance(getApplicationContext()).trackEvent("Open Book Purchase", null);
                connectToURL(readTheBookLink);
                MainGameActivity.getAudioManager().playSound(kSfxBEEP);
            }
        });

        LinearLayout moreLittleGames = (LinearLayout)findViewById(R.id.moreLittleGames);
        moreLittleGames.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.getSharedInstance(getApplicationContext()).trackEvent("Open More Little Games", null);
                connectToURL(moreLittleGamesLink);
                MainGameActivity.getAudioManager().playSound(kSfxBEEP);
            }
        });

        LinearLayout rateGame = (LinearLayout)findViewById(R.id.rateTheGame);
        rateGame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.getSharedInstance(getApplicationContext()).trackEvent("Open Rate Game", null);
                // reviewGame opens the store app if one handles the link and otherwise falls back
                // to the web listing.
                reviewGame();
                MainGameActivity.getAudioManager().playSound(kSfxBEEP);
            }
        });

        LinearLayout privacyPolicy = (LinearLayout)findViewById(R.id.privacyPolicy);
        privacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.getSharedInstance(getApplicationContext()).trackEvent("Open Privacy Policy", null);
                String url = "http://www.privacy.example/us/privacy.html";
                connectToURL(url);
                MainGameActivity.getAudioManager().playSound(kSfxBEEP);
            }
        });

        // Unlike the other rows, this one logs no analytics event before composing the email.
        LinearLayout reportIssue = (LinearLayout)findViewById(R.id.reportIssue);
        reportIssue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reportIssueEmail();
                MainGameActivity.getAudioManager().playSound(kSfxBEEP);
            }
        });

        // The glow_fade animation starts on the animated image as soon as the layout is built.
        final ImageView nasaButton = (ImageView) findViewById(R.id.animatedButton);
        Animation redboxAnim = AnimationUtils.loadAnimation(this, R.anim.glow_fade);
        nasaButton.startAnimation(redboxAnim);

        TextView nasa_title_text = (TextView) findViewById(R.id.nasa_title_text);
        // findViewById returns null when the layout lacks an id, so each of these labels is
        // checked before its current text is replaced with a bold version from TextEffects.
        if (nasa_title_text != null) {
            SpannableStringBuilder ssb = TextEffects.setBoldText(String.valueOf(nasa_title_text.getText()));
            nasa_title_text.setText(ssb);
        }

        TextView versionName = (TextView) findViewById(R.id.versionName);
        if (versionName != null) {
            // The fixed version text is set first, then read back and replaced with its bold form.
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

        // This view is not null-checked, so the layout must contain it or the next call throws.
        TextView version = (TextView)findViewById(R.id.version);
        version.setText("1.1.2");

        final SwitchCompat switchMusicOn = (SwitchCompat) findViewById(R.id.switchMusicOn);
        boolean isMusicChecked = ((MainGameActivity.getMusicAudioManager().isPlayingMusic()==false));
        switchMusicOn.setChecked(isMusicChecked);
        if(isMusicChecked) {
            // The track color shows the state: title blue when checked and text blue when not. The
            // thumb stays white in both cases.
            switchMusicOn.getTrackDrawable().setColorFilter(getResources().getColor(R.color.main_title_blue), PorterDuff.Mode.SRC_IN);
            switchMusicOn.getThumbDrawable().setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_IN);
        }else{
            switchMusicOn.getTrackDrawable().setColorFilter(getResources().getColor(R.color.main_text_blue), PorterDuff.Mode.SRC_IN);
            switchMusicOn.getThumbDrawable().setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_IN);
        }
        // The tint is set only once above, so each change recolors the track before it passes the
        // new state to the music manager and confirms it with a beep.
        switchMusicOn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    switchMusicOn.getTrackDrawable().setColorFilter(getResources().getColor(R.color.main_title_blue), PorterDuff.Mode.SRC_IN);
                    switchMusicOn.getThumbDrawable().setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_IN);
                }else{
                    switchMusicOn.getTrackDrawable().setColorFilter(getResources().getColor(R.color.main_text_blue), PorterDuff.Mode.SRC_IN);
                    switchMusicOn.getThumbDrawable().setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_IN);
                }
                MainGameActivity.getMusicAudioManager().setMusicEnabled(isChecked);
                MainGameActivity.getAudioManager().playSound(kSfxBEEP);

            }
        });

        final SwitchCompat switchSfxOn = (SwitchCompat) findViewById(R.id.switchSfxOn);
        // The effects switch starts checked when the audio manager reports it is not muted.
        boolean isChecked = ((MainGameActivity.getAudioManager().isMuted()==false));
        switchSfxOn.setChecked(isChecked);
        if(isChecked) {
            switchSfxOn.getTrackDrawable().setColorFilter(getResources().getColor(R.color.main_title_blue), PorterDuff.Mode.SRC_IN);
            switchSfxOn.getThumbDrawable().setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_IN);
        }else{
            switchSfxOn.getTrackDrawable().setColorFilter(getResources().getColor(R.color.main_text_blue), PorterDuff.Mode.SRC_IN);
            switchSfxOn.getThumbDrawable().setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_IN);
        }
        // setSfxEnabled gets kSfxBEEP with the new state. Unlike the music switch, this listener
        // plays no separate beep.
        switchSfxOn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    switchSfxOn.getTrackDrawable().setColorFilter(getResources().getColor(R.color.main_title_blue), PorterDuff.Mode.SRC_IN);
                    switchSfxOn.getThumbDrawable().setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_IN);
                }else{
                    switchSfxOn.getTrackDrawable().setColorFilter(getResources().getColor(R.color.main_text_blue), PorterDuff.Mode.SRC_IN);
                    switchSfxOn.getThumbDrawable().setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_IN);
                }
                MainGameActivity.getAudioManager().setSfxEnabled(isChecked, kSfxBEEP);
            }
        });

        TextView reset_text = (TextView) findViewById(R.id.reset_text);
        // The click handler is attached only when the layout has the reset label. The dialog comes
        // from DialogBuilder with this activity as context and is shown at once.
        if(reset_text != null){
            reset_text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog dialog = DialogBuilder.buildResetSettingDialog( SettingsActivity.this );
                    dialog.show();
                }
            });
        }

    }

    /**
     * super.onBackPressed finishes the activity, and its onPause runs after this method returns.
     * Clearing the flag here makes that onPause skip stopMusic, so the music carries on into the
     * screen below. The shared TwineStoryState is also told to update its listeners.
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

    private void reviewGame(){

        // The market: scheme link is built from this app's package name. If no installed app
        // handles it, ActivityNotFoundException sends control to the web listing built from the
        // same name.
        Uri uri = Uri.parse("market://details?id=" + this.getPackageName());
        Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(myAppLinkToMarket);
        } catch (ActivityNotFoundException e) {
            uri = Uri.parse("http://play.google.com/store/apps/details?id=" + this.getPackageName());
            myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(myAppLinkToMarket);
        }
    }

    /**
     * Connects to the URL through a browser
     *
     * @param link
     * - Link to the website
     */
    public boolean connectToURL(final String link) {
        // The result tells only whether the network looked reachable, not whether a page opened:
        // with NotReachable it stays false and nothing starts. Opening is posted through
        // runOnUiThread, so startActivity runs on the UI thread whatever thread calls this.
        boolean linkExists = false;
        InternetReachabilityDelegate reachability = new InternetReachabilityDelegate();
        if (reachability.getCurrentInternetReachabilityStatus(SettingsActivity.this) != InternetReachabilityDelegate.NetworkStatus.NotReachable) {
            linkExists = true;
            final Uri uri = Uri.parse(link);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (uri != null) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }
                }
            });
        }
        return linkExists;
    }

    private void reportIssueEmail(){

        // ACTION_SENDTO with a bare mailto: URI limits the handlers to email apps; recipients,
        // subject and body are passed as extras.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);

        String[] recipients = {mailAddress};

        // The body footer gives device model, API level, version and STORY_TAG beneath a marker
        // line.
        String addedText = "\n\n--- Do Not Delete! --- " +
                "\nDevice:" + Build.MODEL +
                "\nOS:" + Build.VERSION.SDK_INT +
                "\nVersion:1.1.2 (1010200)" +
                "\nStory:" + STORY_TAG;

        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Issue on The Martian v1.1.2");
        emailIntent.putExtra(Intent.EXTRA_TEXT, addedText);

        // resolveActivity is null when no installed app handles the intent. Checking first avoids
        // the ActivityNotFoundException that startActivity would throw, so with no email app the
        // tap only beeps.
        if (emailIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(emailIntent);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Set the visibility for the instance
        ActivityVisibilityListener.setActivityVisiblity(this, instanceUUID, true);
    }

    /**
     * Marks this instance, keyed by its UUID, as no longer visible; onStart and onResume set it
     * visible again.
     */
    @Override
    public void onStop() {
        super.onStop();
        ActivityVisibilityListener.setActivityVisiblity(this, instanceUUID, false);
    }

    /**
     * Logs a Launch event on every resume, registers the visibility receiver that onPause removes,
     * and marks the instance visible. A true flag means the last pause stopped the music, so
     * kBGMUSIC is started again. A false flag means the previous screen left the music running, so
     * nothing plays and the flag is reset to true for the next pause.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Track app open in Analytics
        Analytics.getSharedInstance(getApplicationContext()).trackEvent("Launch", null);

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
     * The receiver registered in onResume is removed here, which keeps the two calls balanced.
     * stopMusic runs only while the flag is true, and onBackPressed clears it first so that
     * leaving by back does not silence the music.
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

/*
 * Runs the main game screen: full-screen immersive mode, sound effects and background music,
 * styled title labels, three menu buttons, and a list of story passages. Passages flow from
 * TwinePassageLoader through the LoaderManager callbacks into PassageAdapter, and the loader
 * restarts on every resume so the list follows the stored story. The shared story state calls this
 * activity back as a listener: new messages become user notifications and resets clear the
 * adapter's animations. Static fields hold the audio managers, font, music flag and dialog guard,
 * and other screens such as ReadMissionStatusActivity reach them through static accessors.
 * End-of-game flags go into default shared preferences through endGameValues, and onStop reads one
 * of them back.
 */
package com.seldavo.themartian.activity;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.a;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.seldavo.storyengine.engine.TwineStoryState;
import com.seldavo.storyengine.engine.listener.ActivityVisibilityListener;
import com.seldavo.storyengine.model.TwineMessage;
import com.seldavo.storyengine.model.passage.TwinePassage;
import com.seldavo.storyengine.sync.MartianSyncBehavior;
import com.seldavo.storyengine.ui.loader.TwinePassageLoader;
import com.seldavo.storyengine.util.MRTNDefaultsManager;
import com.seldavo.storyengine.util.MRTNGlobalDefines;
import com.seldavo.storyengine.util.NotificationHelper;
import com.seldavo.themartian.R;
import com.seldavo.themartian.adapters.PassageAdapter;
import com.seldavo.themartian.audio.LLAudioManager;
import com.seldavo.themartian.audio.MusicAudioManager;
import com.seldavo.themartian.util.Analytics;
import com.seldavo.themartian.util.DefaultPendingIntentBuilder;
import com.seldavo.themartian.util.Immersive;
import com.seldavo.themartian.util.TextEffects;
import com.pujia.i;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MainGameActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<List<TwinePassage>>, MRTNGlobalDefines, TwineStoryState.StoryEventListener {
    String LOG_TAG = getClass().getSimpleName();
    Bundle savedInstanceState = null;
    PassageAdapter passageAdapter = null;
    /**
     * Static and shared by every instance; set in onCreate and read by the game-over dialog
     * buttons and onDestroy.
     */
    private static TwineStoryState tss;
    /**
     * Static, so other screens reach the player created by the latest onCreate; it stays null
     * until this screen has been created once.
     */
    private static MusicAudioManager musicAudioManager = null;
    private static LLAudioManager audioManager = null;
    private static Typeface font = null;
    /**
     * True means onPause stops the music and onResume starts it. A button sets it to false just
     * before opening another screen, so this screen's onPause keeps the music playing and the next
     * onResume only sets it back to true.
     */
    private static boolean musicShouldStop = true;
    /**
     * Tint shown on a menu icon while it is pressed; ACTION_UP sets it back to white.
     */
    private static final int menuIconGrayColor = 0xFF9E9E9E;
    /**
     * Random key for each instance, so ActivityVisibilityListener tracks this instance's
     * visibility apart from any other instance.
     */
    private final String instanceUUID = UUID.randomUUID().toString();

    public static boolean getMusicShouldStop(){
        return MainGameActivity.musicShouldStop;
    }

    public static void setMusicShouldStop(boolean pause){
        MainGameActivity.musicShouldStop = pause;
    }

    /**
     * Cached preference value; null means the preference has not been read yet.
     */
    private Boolean isFirstRun = null;

    /**
     * Reads the preference once and caches it. A key that was never written defaults to true, so a
     * fresh install counts as a first run.
     */
    private synchronized boolean isFirstRun() {
        if (isFirstRun == null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            isFirstRun = prefs.getBoolean(getString(R.string.first_run_pref), true);
        }
        return isFirstRun;
    }

    /**
     * Updates the cache before apply() stores the value asynchronously, so reads made before the
     * write finishes still see the new value.
     */
    private synchronized void setIsFirstRun(boolean isFirstRun){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        this.isFirstRun = isFirstRun;
        prefs.edit().putBoolean(getString(R.string.first_run_pref), this.isFirstRun).apply();
    }

    /**
     * Does something only on the first run, and resets the story only when the passage list is
     * non-null and empty and there is no current passage. It marks the first run done whether or
     * not the reset happened, so it never resets again. onLoadFinished calls it when the loaded
     * data is null or empty.
     */
    private synchronized void checkIsFirstRunState(){
        if(this.isFirstRun()){
            TwineStoryState storyState = TwineStoryState.sharedManager(this);
            List<TwinePassage> passageList = storyState.getImmutablePassageList();
            if(passageList != null && passageList.size() <= 0 && storyState.getCurrentPassage() == null){
                storyState.reset(true, false);
                Log.e(this.getClass().getSimpleName(), "STORY WAS RESET FOR FIRST TIME RUN.");
            }
            this.setIsFirstRun(false);
        }
    }

    /**
     * Created first in onCreate; its onResume, onPause and onDestroy run at the start of this
     * activity's matching callbacks.
     */
    private i activityHelper;

    @Override protected void onCreate(Bundle savedInstanceState) {
        activityHelper = new i(this, true, a.b1);
        // The title feature and full-screen flags are set before super.onCreate and
        // setContentView, because Android requires window features to be requested before content
        // is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);

        final View decorView = getWindow().getDecorView();
        decorView
                .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        // Acts only when the fullscreen bit is cleared, which means the system
                        // bars have become visible again; the same toggle also runs once at
                        // startup below.
                        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                            // Toggle buttons
                            Immersive.toggleButtons(decorView);
                        }
                    }
                });

        Immersive.toggleButtons(decorView);

        this.savedInstanceState = savedInstanceState;

        // The font is static, so only the first creation loads it from assets and later instances
        // reuse it.
        loadFont(this);

        setContentView(R.layout.activity_main_game);
        MRTNDefaultsManager.sharedManager(this).createDefaultsWithCurrentState();
        MartianSyncBehavior.getInstance(this);

        // A new sound player and music player are built on every creation and replace the static
        // ones that other screens read.
        audioManager = new LLAudioManager(this);
        audioManager.loadSounds();

        musicAudioManager = new MusicAudioManager(this);
        musicAudioManager.playMusic(kBGMUSIC);

        TextView lifeFeed = (TextView) this.findViewById(R.id.lifeFeed);

        SpannableStringBuilder lifeFeedText = TextEffects.setTextEffects(getString(R.string.baseTitle), getResources().getColor(R.color.main_title_red));
        lifeFeed.setText(lifeFeedText);
        ImageView nasaButton = (ImageView) this.findViewById(R.id.animatedButton);
        final Animation redboxAnim = AnimationUtils.loadAnimation(this, R.anim.glow_fade);
        nasaButton.startAnimation(redboxAnim);

        TextView nasaTitleText = (TextView) findViewById(R.id.nasa_title_text);

        // Each optional label is restyled only if the current layout contains it, so layouts
        // without these views still load.
        if(null != nasaTitleText){
            lifeFeedText = TextEffects.setBoldText(String.valueOf(nasaTitleText.getText()));
            nasaTitleText.setText(lifeFeedText);
        }

        TextView versionText = (TextView) findViewById(R.id.versionName);

        // The version label is set first and then read back, so it gets the same bold styling as
        // the other labels.
        if(null != versionText){
            versionText.setText("1.1.2");

            lifeFeedText = TextEffects.setBoldText(String.valueOf(versionText.getText()));
            versionText.setText(lifeFeedText);
        }

        TextView unixTimeStampText = (TextView) findViewById(R.id.unixTimeStamp);

        if(null != unixTimeStampText){
            lifeFeedText = TextEffects.setBoldText(String.valueOf(unixTimeStampText.getText()));
            unixTimeStampText.setText(lifeFeedText);
        }

        TextView ipAddressText = (TextView) findViewById(R.id.ip_address_text);

        if(null != ipAddressText){
            lifeFeedText = TextEffects.setBoldText(String.valueOf(ipAddressText.getText()));
            ipAddressText.setText(lifeFeedText);
        }

        final ImageButton emailButton = (ImageButton) this.findViewById(R.id.email);
        emailButton.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                // ACTION_DOWN tints the icon gray; ACTION_UP restores white, plays the menu sound
                // and opens the message screen.
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    emailButton.setColorFilter(menuIconGrayColor);
                } else if(event.getAction() == MotionEvent.ACTION_UP) {
                    // Cleared before startActivity, because this activity's onPause runs as the
                    // new screen opens. A touch that never reaches ACTION_UP leaves it set.
                    MainGameActivity.setMusicShouldStop(false);
                    emailButton.setColorFilter(Color.WHITE);
                    Intent myIntent = new Intent(getApplicationContext(), NasaMessageActivity.class);
                    MainGameActivity.getAudioManager().playSound(kSfxOpenTeamMenu);
                    startActivity(myIntent);
                }
                // Returning false leaves the touch unconsumed, so the button's default touch
                // handling still runs.
                return false;
            }
        });

        final ImageButton specialistButton = (ImageButton) this.findViewById(R.id.specialist);
        specialistButton.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    specialistButton.setColorFilter(menuIconGrayColor);
                } else if(event.getAction() == MotionEvent.ACTION_UP) {
                    // Same order as the email button: the music flag is cleared before
                    // startActivity.
                    MainGameActivity.setMusicShouldStop(false);
                    specialistButton.setColorFilter(Color.WHITE);
                    Intent myIntent = new Intent(getApplicationContext(), SpecialistsActivity.class);
                    MainGameActivity.getAudioManager().playSound(kSfxOpenTeamMenu);
                    startActivity(myIntent);
                }
                return false;
            }
        });

        final ImageButton settingsButton = (ImageButton) this.findViewById(R.id.settings);
        settingsButton.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    settingsButton.setColorFilter(menuIconGrayColor);
                } else if(event.getAction() == MotionEvent.ACTION_UP) {
                    MainGameActivity.setMusicShouldStop(false);
                    settingsButton.setColorFilter(Color.WHITE);
                    Intent myIntent = new Intent(getApplicationContext(), SettingsActivity.class);
                    MainGameActivity.getAudioManager().playSound(kSfxOpenTeamMenu);
                    startActivity(myIntent);
                }
                return false;
            }
        });

        // The adapter starts with an empty list and is also the list's scroll listener; real data
        // arrives in onLoadFinished.
        passageAdapter = new PassageAdapter(this, new ArrayList<TwinePassage>());
        final ListView listPassageView = (ListView) findViewById(R.id.listpassage);
        listPassageView.setOnScrollListener(passageAdapter);
        listPassageView.setAdapter(passageAdapter);

        LoaderManager loaderManager = getLoaderManager();
        // initLoader reuses a loader that already exists for this ID; otherwise onCreateLoader
        // builds a new TwinePassageLoader.
        loaderManager.initLoader(TwinePassageLoader.LOADER_ID, savedInstanceState, this);

        // The story state is wired up after the adapter exists, so listener callbacks fired by
        // updateListeners, such as onStoryReset, find passageAdapter set.
        tss = TwineStoryState.sharedManager(this);
        tss.setSpecialistKey(kSpecialistsKey);
        // Pending wait and decision notifications are cancelled as soon as the game screen opens.
        NotificationHelper.cancelWaitAndDecisionNotifications(this, true);
        tss.registerListener(this);
        tss.startTimersOnStoryState();
        tss.updateListeners();
    }

    @Override protected void onStart() {
        super.onStart();

        // Adds this activity to the ActivityVisibilityListener
        ActivityVisibilityListener.setActivityVisiblity(this, this.instanceUUID, true);
    }
    /**
     * Visibility is marked in both onStart and onResume; onStop clears it.
     */
    @Override protected void onResume() {
        activityHelper.onResume();
        super.onResume();

        Analytics.getSharedInstance(getApplicationContext()).trackEvent("Launch", null);

        // We register the receiver to be notified of when the application becomes active or goes into the background.
        ActivityVisibilityListener.getInstance().registerReceiver(getApplicationContext());

        // Adds this activity to the ActivityVisibilityListener
        ActivityVisibilityListener.setActivityVisiblity(this, this.instanceUUID, true);

        // Starts the music unless a menu button just opened another screen; in that case the flag
        // is only set back to true for the next pause.
        if(MainGameActivity.getMusicShouldStop()) {

            MainGameActivity.getMusicAudioManager().playMusic(kBGMUSIC);
        } else {
            MainGameActivity.setMusicShouldStop(true);
        }

        LoaderManager loaderManager = getLoaderManager();
        // restartLoader drops the previous load and runs a new one, so the list reloads after
        // every return to this screen.
        loaderManager.restartLoader(TwinePassageLoader.LOADER_ID, null, this);
    }

    @Override
    protected void onPause() {
        activityHelper.onPause();
        super.onPause();

        Analytics.getSharedInstance(getApplicationContext()).trackEvent("Application Entered Background", null);

        // We de-register the receiver as we don't want to be notified when the application is in the background.
        ActivityVisibilityListener.getInstance().unregisterReceiver(getApplicationContext());

        if(MainGameActivity.getMusicShouldStop()) {
            MainGameActivity.getMusicAudioManager().stopMusic();
        }
    }
    @Override public void onStop() {
        // Removes this activity from the ActivityVisibilityListener
        ActivityVisibilityListener.setActivityVisiblity(this, this.instanceUUID, false);
        // Saves the story state before the end-game flags are checked.
        tss.saveCurrentState(tss);

        Context context = getApplicationContext();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // A game-over popup that is still pending turns into a stored game-over flag:
        // showEndGamePopup true sets isGameOver true, and otherwise nothing is written.
        if(sharedPreferences.getBoolean("showEndGamePopup", false)) {
            editor.putBoolean("isGameOver", true);
            editor.apply();
        }

        super.onStop();
    }
    @Override public void onStoryEnd() { }
    @Override public void onDestroy() {
        activityHelper.onDestroy();

        super.onDestroy();

        // tss is static and set in onCreate, so the check only protects the listener removal.
        if(tss != null){
            tss.removeListener(this);
        }
        // A game-over dialog that goes with this instance can no longer be answered; the next
        // instance may show it again.
        sentinel = false;
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main_game, menu);
        return true;
    }
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    @Override public Loader<List<TwinePassage>> onCreateLoader(int id, Bundle args) {
        return new TwinePassageLoader(getApplicationContext());
    }
    /**
     * The adapter is refreshed first; a null or empty result then triggers the first-run check,
     * which may reset the story.
     */
    @Override public void onLoadFinished(Loader<List<TwinePassage>> loader, List<TwinePassage> data) {
        refreshPassageAdapter(data);

        if(data == null || data.isEmpty()) {
            checkIsFirstRunState();
        }
    }
    @Override public void onLoaderReset(Loader<List<TwinePassage>> loader) {
        loader.forceLoad();
    }

    @Override public void onStoryUpdate() { }
    @Override public void onStoryReset(boolean didEnd) {
        passageAdapter.resetAnimations();
    }
    /**
     * setData alone does not redraw the list; notifyDataSetChanged makes the ListView rebind its
     * rows.
     */
    private void refreshPassageAdapter(List<TwinePassage> data) {
        passageAdapter.setData(data);
        passageAdapter.notifyDataSetChanged();
    }

    // UI Events and local notifications
    @Override public void onNewMessage(TwineMessage message, long offset) {
        // The sender's name comes from the story's specialist list and goes on a new line after
        // the notification title; offset is passed through unchanged.
        String specialistName =  passageAdapter.getSpecialistName(tss.getSpecialists(), message);

        NotificationHelper.userNotification(
                getApplicationContext(),
                new DefaultPendingIntentBuilder(),
                message,
                getApplicationContext().getResources().getString(R.string.nasaEmailNotification) + "\n" + specialistName,
                offset,
                NotificationHelper.NOTIFICATION_TYPE_EMAIL,
                NotificationHelper.NOTIFICATION_CONTENT_TYPE_EMAIL);
    }
    @Override public void onLinkClicked(TwinePassage passage, int linkIndex, boolean shouldFastForward) { }

    @Override public void onBackPressed() {
        super.onBackPressed();
        MainGameActivity.getAudioManager().playSound(kSfxOpenTeamMenu);
    }

    /**
     * Static, so it blocks a second game-over dialog across all instances. Because the dialog is
     * not cancelable, only its two buttons clear it, or the screen's destruction.
     */
    static boolean sentinel = false;
    /**
     * Shows at most one game-over dialog at a time; a call made while sentinel is true does
     * nothing. passage must be non-null because its tId is recorded.
     */
    public void showEndPopup(final String title,final String content, final TwinePassage passage) {

        if(!sentinel){
            Analytics.getSharedInstance(getApplicationContext()).updatePropertyNamed("gameEnded", passage.tId);

            LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            AlertDialog.Builder alertBuilder =  new AlertDialog.Builder(this,R.style.CustomDialog);
            // Not cancelable, so only the two buttons or onDestroy clear sentinel.
            alertBuilder.setCancelable(false);
            final  View inflateView = inflater.inflate(R.layout.gameover,null);
            alertBuilder.setView(inflateView);

            TextView alertTitle = (TextView) inflateView.findViewById(R.id.game_over_title);
            alertTitle.setText(title);
            TextView alertContent = (TextView)  inflateView.findViewById(R.id.alertController);
            alertContent.setText(content);

            final AlertDialog dialog = alertBuilder.create();
            Button closeButton = (Button) inflateView.findViewById(R.id.alertLeftButton);
            closeButton.setText(getResources().getString(R.string.gameOverLeftButton));
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    audioManager.playSound(kSfxBUTTON);
                    PassageAdapter.allowAllButtons();
                    // Stores showEndGamePopup true, isGameOver false and whether the game was won.
                    // On the next onStop the true popup flag becomes isGameOver true. A won game
                    // stores (true, false, true) here.
                    MainGameActivity.endGameValues(MainGameActivity.this, true, false, tss.CheckIfGameIsWon());
                    tss.rewind();
                    dialog.dismiss();
                    sentinel = false;
                }
            });

            Button replayButton = (Button) inflateView.findViewById(R.id.alertRightButton);
            replayButton.setText(getResources().getString(R.string.gameOverRightButton));
            replayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    audioManager.playSound(kSfxBUTTON);
                    // Resets the story, then clears the end-game flags to false so onStop will not
                    // mark the game over.
                    tss.reset(false, true);
                    tss.saveFastForwardPassages(null, true);
                    MainGameActivity.endGameValues(MainGameActivity.this, false, false, false);
                    dialog.dismiss();
                    sentinel = false;
                }
            });

            dialog.show();
            audioManager.playSound(kSfxSTATUSMESSAGE);
            // The flag is set after show(), so it stays true until a button or onDestroy clears
            // it.
            sentinel = true;
        }
    }

    public static LLAudioManager getAudioManager() {
        return audioManager;
    }
    public static MusicAudioManager getMusicAudioManager() { return musicAudioManager; }

    private Typeface loadFont(Context context) {
        if (font == null) {
            font = Typeface.createFromAsset(context.getAssets(), "fonts/" + getResources().getString(R.string.font));
        }
        return font;
    }

    public static Typeface getFont() {
        return font;
    }

    /**
     * Writes all three flags in one apply() call, so they are stored together.
     * ReadMissionStatusActivity passes (true, true, won) when the story is over.
     */
    public static void endGameValues(Context context, boolean showPopup, boolean isGameOver, boolean isGameWon) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("showEndGamePopup", showPopup);
        editor.putBoolean("isGameOver", isGameOver);
        editor.putBoolean("isGameWon", isGameWon);
        editor.apply();
    }
}

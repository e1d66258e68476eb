/*
 * Shows one mission message full screen: a status line, a title and an HTML body taken from the
 * launching intent's extras, plus an optional image that Picasso loads once its container has been
 * laid out. On creation it asks the shared story state whether the game is over and, if so, stores
 * the end-game flags through MainGameActivity.endGameValues. It shares MainGameActivity's static
 * music flag and audio managers and checks the managers for null, since they exist only after that
 * screen has been created. Leaving by back clears the music flag, so this screen's onPause does
 * not stop the music and the next resumed screen only resets the flag.
 */
package com.seldavo.themartian.activity;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldavo.storyengine.engine.TwineStoryState;
import com.seldavo.storyengine.engine.listener.ActivityVisibilityListener;
import com.seldavo.storyengine.util.MRTNGlobalDefines;
import com.seldavo.themartian.R;
import com.seldavo.themartian.audio.LLAudioManager;
import com.seldavo.themartian.audio.MusicAudioManager;
import com.seldavo.themartian.util.Analytics;
import com.seldavo.themartian.util.Immersive;
import com.squareup.picasso.Picasso;

import java.util.UUID;

public class ReadMissionStatusActivity extends AppCompatActivity implements MRTNGlobalDefines {
	TwineStoryState tss;
    public static final String IMAGE_SOURCE_HOST = "IMAGE_SOURCE_HOST";
    String LOG_TAG = getClass().getSimpleName();
    /**
     * Random key for each instance, used to register and unregister this instance with
     * ActivityVisibilityListener.
     */
    private final String instanceUUID = UUID.randomUUID().toString();

    @Override 
    protected void onCreate(Bundle savedInstanceState) {
		// Window features are requested before super.onCreate and setContentView, because Android
		// rejects them once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);

        final View decorView = getWindow().getDecorView();
        decorView
                .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                            // Toggle buttons
                            Immersive.toggleButtons(decorView);
                        }
                    }
                });

        Immersive.toggleButtons(decorView);
        setContentView(R.layout.readmessage);

        tss = TwineStoryState.sharedManager(getApplicationContext());
        // For a game that is over, both showPopup and isGameOver are stored true, with the win
        // result from the story; a lost game stores (true, true, false).
        boolean gameOver = tss.CheckIfGameIsOver();

        if(gameOver) {
            boolean gameWon = tss.CheckIfGameIsWon();
            MainGameActivity.endGameValues(this, true, true, gameWon);
        }

        ImageButton closeButton = (ImageButton) findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        final Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {

            String status = intent.getStringExtra("status");
            String title = intent.getStringExtra("title");
            // The content extra must be present whenever any extras exist, because replace is
            // called on it without a null check.
            String text = intent.getStringExtra("content");
            String imageUrl = intent.getStringExtra("imageUrl");

            TextView statusView = (TextView) findViewById(R.id.status);
            statusView.setText(status);
            statusView.setTextColor(Color.WHITE);

            TextView titleView = (TextView) findViewById(R.id.title);
            titleView.setText(title);
            titleView.setTextColor(getResources().getColor(R.color.nasaMessageSubTitle));

            WebView webView = (WebView) findViewById(R.id.content);
            webView.getSettings().setDefaultTextEncodingName("utf-8");
            // Each newline becomes two HTML line breaks, so "A\nB" shows as A, a blank line, then
            // B; the text is otherwise inserted as raw HTML.
            text = text.replace("\n", "<br><br>");

            StringBuilder sb = new StringBuilder();
            sb.append("<html><meta charset=\"UTF-8\"><body text=\"white\" align=\"justify\">");
            sb.append(text);
            sb.append("</body></html>");
            text = sb.toString();
            String mimeType = "text/html";
            String encoding = "utf-8";
            // Loading with an about:blank base URL renders the built string directly and uses the
            // utf-8 encoding set above.
            webView.loadDataWithBaseURL("about:blank", text, mimeType, encoding, "about:blank");
            // Set transparent background
            webView.setBackgroundColor(Color.TRANSPARENT);
            final ImageView linkImageBackground = (ImageView)findViewById(R.id.linkImageBackground);
            final ImageView linkImageForeground = (ImageView)findViewById(R.id.linkImageForeground);
            // Both image views stay hidden unless an image extra exists and layout finishes.
            linkImageBackground.setVisibility(View.GONE);
            linkImageForeground.setVisibility(View.GONE);
            if (imageUrl != null) {
                try {
                    final FrameLayout frameLayout = (FrameLayout)findViewById(R.id.fr);
                    final String prependString = "image:";
                    // Drops the fixed "image:" prefix, so a value "image:X" loads X; a value
                    // shorter than the prefix throws and is caught below.
                    final String link = imageUrl.substring(prependString.length());
                    ViewTreeObserver viewTreeObserver = frameLayout.getViewTreeObserver();
                    // A listener can be added only while the observer is alive.
                    if (viewTreeObserver.isAlive()) {
                        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @SuppressWarnings("deprecation")
                            @Override
                            public void onGlobalLayout() {
                                // Removed first so the image is sized and loaded only once, on the
                                // first layout pass.
                                frameLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                int width = frameLayout.getWidth();
                                // Integer math multiplies before dividing, so a width of 1080
                                // gives 3240 / 4 = 810; writing width * (3/4) would always give 0.
                                int height = width * 3/4;
                                linkImageForeground.setVisibility(View.VISIBLE);
                                linkImageBackground.setVisibility(View.VISIBLE);
                                // resize to the frame's width and 3:4 height, then centerCrop, so
                                // the image fills that box without distortion.
                                Picasso.with(getApplicationContext()).load(Uri.parse(link)).resize(width, height).centerCrop().into(linkImageForeground);
                            }
                        });
                    }
                } catch (Exception e) {
                    // do nothing, just prevent crashing
                }
            }
        }
    }

    /**
     * After the default back handling, the story's end listeners are updated and the close sound
     * plays if the sound player exists.
     */
    @Override public void onBackPressed() {
        super.onBackPressed();
        if(tss != null){
            tss.updateEndListeners();
        }

        LLAudioManager audioManager = MainGameActivity.getAudioManager();

        if(audioManager != null) {
            MainGameActivity.getAudioManager().playSound(kSfxCloseEmail);
        }

        // Cleared last so this screen's onPause keeps the music running while the previous screen
        // resumes.
        MainGameActivity.setMusicShouldStop(false);
	}

    @Override
    protected void onStart() {
        super.onStart();

        // Adds this activity to the ActivityVisibilityListener
        ActivityVisibilityListener.setActivityVisiblity(this, this.instanceUUID, true);
    }

    @Override public void onStop() {
        // Unlike MainGameActivity, the visibility entry is removed after super.onStop.
        super.onStop();

        // Removes this activity from the ActivityVisibilityListener
        ActivityVisibilityListener.setActivityVisiblity(this, this.instanceUUID, false);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Analytics.getSharedInstance(getApplicationContext()).trackEvent("Launch", null);

        // We register the receiver to be notified of when the application becomes active or goes into the background.
        ActivityVisibilityListener.getInstance().registerReceiver(getApplicationContext());

        // Adds this activity to the ActivityVisibilityListener
        ActivityVisibilityListener.setActivityVisiblity(this, this.instanceUUID, true);

        // Same music rule as MainGameActivity, with a null check because the music player is
        // created only by that screen.
        if(MainGameActivity.getMusicShouldStop()) {

            MusicAudioManager musicAudioManager = MainGameActivity.getMusicAudioManager();

            if(musicAudioManager != null) {
                MainGameActivity.getMusicAudioManager().playMusic(kBGMUSIC);
            }
        } else {
            MainGameActivity.setMusicShouldStop(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        Analytics.getSharedInstance(getApplicationContext()).trackEvent("Application Entered Background", null);

        // We de-register the receiver as we don't want to be notified when the application is in the background.
        ActivityVisibilityListener.getInstance().unregisterReceiver(getApplicationContext());

        // As in onResume, the manager is null until MainGameActivity has been created.
        if(MainGameActivity.getMusicShouldStop() && MainGameActivity.getMusicAudioManager() != null) {
            MainGameActivity.getMusicAudioManager().stopMusic();
        }
    }

}

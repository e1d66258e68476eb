/*
 * Shows one mission message full screen. The status, title and body come from intent extras, the
 * body is rendered as HTML in a WebView, and an optional image is loaded with Picasso once the
 * frame has been laid out. On creation it also asks the shared TwineStoryState whether the game is
 * over and, if so, passes that result to MainGameActivity. Music follows a flag shared through
 * MainGameActivity: back clears it so onPause leaves the music on, and onResume sets it again.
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
import com.seldavo.storyengine.util.MRTNGlobalDefines;
import com.seldavo.themartian.R;
import com.seldavo.themartian.util.Immersive;
import com.squareup.picasso.Picasso;

public class ReadMissionStatusActivity extends AppCompatActivity implements MRTNGlobalDefines {

    public static final String IMAGE_SOURCE_HOST = "IMAGE_SOURCE_HOST";
    String LOG_TAG = this.getClass().getSimpleName();
    /**
     * Set in onCreate; onBackPressed checks it for null before telling it to notify its end
     * listeners.
     */
    TwineStoryState tss;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE); // this has to be called before the parent onCreate is called
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);

        final View decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // A clear fullscreen bit means the system bars are showing again, so
                // Immersive.toggleButtons is run to hide them.
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    Immersive.toggleButtons(decorView);
                }
            }
        });

        Immersive.toggleButtons(decorView);

        setContentView(R.layout.readmessage);
        tss = TwineStoryState.sharedManager(getApplicationContext());
        boolean isGameOver = tss.CheckIfGameIsOver();
        // The won state is asked for only when the game is over; otherwise MainGameActivity is
        // told nothing here.
        if(isGameOver){
            boolean isGameWon = tss.CheckIfGameIsWon();
            MainGameActivity.endGameValues(true, true, isGameWon);
        }

        ImageButton closeButton = (ImageButton)findViewById(R.id.closeButton);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        // Without extras the views keep their layout contents and no image is requested.
        if (extras != null) {

            String status = intent.getStringExtra("status");
            String title = intent.getStringExtra("title");
            String content = intent.getStringExtra("content");
            String imageUrl = intent.getStringExtra("imageUrl");

            TextView statusView = (TextView) findViewById(R.id.status);
            statusView.setText(status);
            statusView.setTextColor(Color.WHITE);

            TextView titleView = (TextView) findViewById(R.id.title);
            titleView.setText(title);
            titleView.setTextColor(getResources().getColor(R.color.nasaMessageSubTitle));

            WebView contentView = (WebView) findViewById(R.id.content);
            // Each newline becomes two breaks, e.g. "a\nb" becomes "a<br><br>b", which shows as a
            // paragraph gap. The content goes into the HTML as is, so % and # are read as text.
            content = content.replace("\n", "<br><br>");
            // A null base URL and a fixed wrapper give white, justified text, and the fully
            // transparent ARGB background set next lets the layout behind show through the
            // WebView.
            contentView.loadDataWithBaseURL(null, "<html><body text=\"white\" align=\"justify\">" + content + "</body></html>", "text/html", "utf-8", null);
            contentView.setBackgroundColor(0x00000000);

            final ImageView linkImageBackground = (ImageView) findViewById(R.id.linkImageBackground);
            final ImageView linkImageForeground = (ImageView) findViewById(R.id.linkImageForeground);
            linkImageBackground.setVisibility(View.GONE);
            linkImageForeground.setVisibility(View.GONE);

            if (imageUrl != null) {
                try {

                    final FrameLayout fr = (FrameLayout) findViewById(R.id.fr);
                    final String link = imageUrl.substring("image:".length());
                    final ViewTreeObserver vto = fr.getViewTreeObserver();

                    if (vto.isAlive()) {
                        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // Removed first so the image loads once, on the first layout pass,
                                // when fr has a real width instead of 0.
                                fr.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                int viewWidth = fr.getWidth();
                                // Three quarters of the width with integer division, e.g. 1080
                                // gives 3240 / 4 = 810, and 1081 also gives 810.
                                int viewHeight = 3 * viewWidth / 4;

                                linkImageForeground.setVisibility(View.VISIBLE);
                                linkImageBackground.setVisibility(View.VISIBLE);

                                Picasso
                                    .with(getApplicationContext())
                                    .load(Uri.parse(link))
                                    .resize(viewWidth, viewHeight)
                                    .centerCrop()
                                    .into(linkImageForeground);
                            }
                        });
                    }
                } catch (Exception ignored) {

                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // super finishes the activity first; the flag cleared afterwards is still in place when
        // onPause runs, so the music keeps playing into the screen underneath.
        super.onBackPressed();
        if(tss != null){
            tss.updateEndListeners();
        }
        MainGameActivity.getAudioManager().playSound(kSfxCloseEmail);
        MainGameActivity.setMusicShouldStop(false);
    }

    @Override
    protected void onResume() {
        // A set flag means this screen's last onPause stopped the music, so it starts again; a
        // cleared flag came from a screen that handed over and is just set back to true so a later
        // pause stops the music.
        super.onResume();
        if (MainGameActivity.getMusicShouldStop()) {
            MainGameActivity.getMusicAudioManager().playMusic(kBGMUSIC);
        } else {
            MainGameActivity.setMusicShouldStop(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (MainGameActivity.getMusicShouldStop()) {
            MainGameActivity.getMusicAudioManager().stopMusic();
        }
    }

}

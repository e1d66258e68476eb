/*
 * Shows a single image full screen, taking its link from the IMAGE_SOURCE_HOST extra after a fixed
 * six-character prefix, and closes when the image frame is tapped. Picasso loads the image once
 * the frame has been laid out and sizes it from the frame's width. It uses MainGameActivity's
 * shared music flag: back clears it so onPause leaves the music on, and onResume either restarts
 * the music or sets the flag again.
 */
package com.seldavo.themartian.activity;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.seldavo.storyengine.util.MRTNGlobalDefines;
import com.seldavo.themartian.R;
import com.seldavo.themartian.util.Immersive;
import com.squareup.picasso.Picasso;

public class ImageDisplayActivity extends AppCompatActivity implements MRTNGlobalDefines {

    public static final String IMAGE_SOURCE_HOST = "IMAGE_SOURCE_HOST";
    String LOG_TAG = this.getClass().getSimpleName();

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

        setContentView(R.layout.imagedisplay);

        // Null when the extra is missing; then nothing is loaded, both image views stay GONE and
        // no tap handler is set on the frame.
        String display = getIntent().getStringExtra(IMAGE_SOURCE_HOST);

        final ImageView linkImageBackground = (ImageView) findViewById(R.id.linkImageBackground);
        final ImageView linkImageForeground = (ImageView) findViewById(R.id.linkImageForeground);
        linkImageBackground.setVisibility(View.GONE);
        linkImageForeground.setVisibility(View.GONE);

        if (display != null) {
            try {
                // Drops the first six characters whatever they are, e.g. "image:file.png" gives
                // "file.png"; a shorter string throws and the catch below skips the rest,
                // including the click listener.
                final String link = display.substring("image:".length());
                final FrameLayout fr = (FrameLayout) findViewById(R.id.fr);

                final ViewTreeObserver vto = fr.getViewTreeObserver();

                if (vto.isAlive()) {
                    vto.addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // Runs only once; before the first layout fr.getWidth() would be
                                // 0.
                                fr.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                int viewWidth = fr.getWidth();
                                // Three quarters of the width, truncated: 640 gives 480.
                                int viewHeight = 3 * viewWidth / 4;

                                linkImageForeground.setVisibility(View.VISIBLE);
                                linkImageBackground.setVisibility(View.VISIBLE);

                                // The image is scaled to fill viewWidth by viewHeight and cropped
                                // around its centre into the foreground view.
                                Picasso
                                    .with(getApplicationContext())
                                    .load(Uri.parse(link))
                                    .centerCrop()
                                    .resize(viewWidth, viewHeight)
                                    .into(linkImageForeground);
                            }
                        }
                    );
                }

                // Tapping the frame behaves like the back key, so the sound and music handling in
                // onBackPressed apply to both.
                fr.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });


            } catch (Exception ex) {
                // try/catch block used to handle out
                // of bounds exception for substring
            }
        }
    }

    @Override
    public void onBackPressed() {
        // After super finishes the screen, a sound plays and the flag is cleared so that the
        // coming onPause keeps the music going.
        super.onBackPressed();

        MainGameActivity.getAudioManager().playSound(kSfxOpenTeamMenu);
        MainGameActivity.setMusicShouldStop(false);
    }

    @Override
    protected void onResume() {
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

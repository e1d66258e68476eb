/*
 * Checks the screens opened from a running game: the team list, the settings screen with its sound
 * switches, link rows, report mail and reset dialog, and the image viewer. Before each test
 * Host.startGame starts a new process and runs the game screen until the story asks for its first
 * answer, so the story singleton and the game's static audio managers exist for these screens to
 * act on. Sound is observed through internal fields, the music player and the sound pool's record
 * of played sounds, read with ReflectionHelpers. Outside links are checked by the intents the
 * settings screen starts, and dialogs through Robolectric's latest shown dialog.
 */
package com.seldavo.themartian.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seldavo.storyengine.engine.TwineStoryState;
import com.seldavo.themartian.Host;
import com.seldavo.themartian.R;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** The team, settings and image screens, opened from a running game. */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {
    private MainGameActivity game;

    @Before
    public void startGame() {
        // The controller is not kept: these tests only need the running game and its row 2
        // decision.
        game = Host.startGame().get();
    }

    @Test
    public void theTeamScreenListsUnlockedAndLockedSpecialists() {
        SpecialistsActivity team = Robolectric.buildActivity(SpecialistsActivity.class).setup().get();

        LinearLayout unlocked = team.findViewById(R.id.unlockedSpecialist);
        LinearLayout locked = team.findViewById(R.id.lockedSpecialist);
        // One specialist is unlocked at this point of the story and one is locked; a locked row
        // shows a name and a description in its own views.
        assertEquals(1, unlocked.getChildCount());
        assertEquals("Flight Director", text(unlocked.getChildAt(0), R.id.specialistName));
        assertEquals("Lee Okafor", text(unlocked.getChildAt(0), R.id.specialistFunc));
        assertEquals(1, locked.getChildCount());
        assertEquals("Botanist", text(locked.getChildAt(0), R.id.specialistLockedName));
        assertEquals("Knows how to keep plants alive.", text(locked.getChildAt(0), R.id.specialistLockedFunc));
    }

    @Test
    public void theSoundSwitchesStopTheMusicAndMuteTheEffectsAndAreStored() {
        // The music player is taken from the game's static manager and must be playing once the
        // game runs.
        MediaPlayer player = ReflectionHelpers.getField(MainGameActivity.getMusicAudioManager(), "mediaPlayer");
        assertTrue(player.isPlaying());
        SoundPool effectsPool = ReflectionHelpers.getField(MainGameActivity.getAudioManager(), "soundPool");
        // The shadow pool records each played sound in this list, so clearing it and tapping an
        // answer shows whether an effect played.
        List<?> played = ReflectionHelpers.getField(shadowOf(effectsPool), "playedSounds");
        played.clear();
        Host.row(game, 2).findViewById(R.id.link1).performClick();
        assertFalse("an answer plays its effect", played.isEmpty());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SwitchCompat music = settings.findViewById(R.id.switchMusicOn);
        SwitchCompat effects = settings.findViewById(R.id.switchSfxOn);
        assertTrue(music.isChecked());
        assertTrue(effects.isChecked());

        // Turning the music switch off takes the player to the END state, the state a released
        // player is in.
        music.performClick();
        effects.performClick();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        played.clear();
        // The trailer row plays an effect in the normal case; with effects off nothing is
        // recorded.
        settings.findViewById(R.id.watchTrailer).performClick();
        assertTrue("the next effect is muted", played.isEmpty());

        // both settings keep their "off" flag
        assertTrue(Host.app().getSharedPreferences("setting3", Context.MODE_PRIVATE).getBoolean("musicEnabled", false));
        assertTrue(Host.app().getSharedPreferences("setting4", Context.MODE_PRIVATE).getBoolean("sfxEnabled", false));
        // A new settings screen reads the stored flags back and shows both switches off.
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertFalse(((SwitchCompat) again.findViewById(R.id.switchMusicOn)).isChecked());
        assertFalse(((SwitchCompat) again.findViewById(R.id.switchSfxOn)).isChecked());
    }

    @Test
    public void linkRowsOpenTheirPagesOnlyWhileOnline() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        // With Robolectric's default active network the trailer row opens its page through
        // ACTION_VIEW.
        settings.findViewById(R.id.watchTrailer).performClick();
        Intent page = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://www.youtube.com/watch?v=Ue4PCI0NamI", page.getDataString());

        settings.findViewById(R.id.rateTheGame).performClick();
        // The rate row opens the store's details page for the app's own package.
        assertEquals("market://details?id=com.seldavo.themartian",
                shadowOf(settings).getNextStartedActivity().getDataString());

        ConnectivityManager connectivity = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the privacy row starts nothing.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        settings.findViewById(R.id.privacyPolicy).performClick();
        assertNull(shadowOf(settings).getNextStartedActivity());
    }

    @Test
    public void reportIssueOpensAMailToTheFeedbackAddress() {
        // A mail app registered for ACTION_SENDTO with a mailto URI, so the report intent has a
        // handler to resolve to.
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "org.example.mail";
        mailApp.activityInfo.name = "Compose";
        shadowOf(Host.app().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mailApp);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        settings.findViewById(R.id.reportIssue).performClick();

        Intent mail = shadowOf(settings).getNextStartedActivity();
        // The mail goes to the feedback address as its first recipient, and its body carries the
        // app's version.
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("feedback@studio.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Version:1.1.2"));
    }

    @Test
    public void theResetDialogStartsTheStoryAgainOrCloses() {
        TwineStoryState story = TwineStoryState.sharedManager(Host.app());
        // Answering the first link and waiting 10 s grows the history to more than three passages,
        // so a reset is visible in its size.
        story.getCurrentPassage().onLinkClicked(Host.app(), 0, false);
        Host.advance(Duration.ofSeconds(10));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        settings.findViewById(R.id.reset_text).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button closes the dialog and leaves the history as it was; Host.idle runs
        // whatever the click posted.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertFalse(dialog.isShowing());
        assertTrue(story.getImmutablePassageList().size() > 3);

        settings.findViewById(R.id.reset_text).performClick();
        // The positive button cuts the history down to its single "Start" passage.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(1, story.getImmutablePassageList().size());
        assertEquals("Start", story.getCurrentPassage().tId);
    }

    @Test
    public void theImageViewerShowsItsImageAndATapClosesIt() {
        // The image source extra is the asset path with an "image:" prefix.
        Intent intent = new Intent(Host.app(), ImageDisplayActivity.class)
                .putExtra(ImageDisplayActivity.IMAGE_SOURCE_HOST, "image:file:///android_asset/images/panel.png");
        ImageDisplayActivity viewer = Robolectric.buildActivity(ImageDisplayActivity.class, intent).setup().get();
        Host.idle();

        assertEquals(View.VISIBLE, viewer.findViewById(R.id.linkImageForeground).getVisibility());
        // A tap on the frame finishes the viewer.
        viewer.findViewById(R.id.fr).performClick();
        assertTrue(viewer.isFinishing());
    }

    private static String text(View item, int id) {
        return ((TextView) item.findViewById(id)).getText().toString();
    }
}

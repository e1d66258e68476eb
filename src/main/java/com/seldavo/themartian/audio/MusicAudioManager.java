/*
 * Plays looping background music from an .m4a asset through a single MediaPlayer, which starts
 * once asynchronous preparation finishes in onPrepared. A flag loaded from preferences gates
 * playMusic, which also builds a player only when none exists. stopMusic releases the player and
 * clears the flag so a later playMusic can build a new one. setMusicEnabled plays or stops the
 * music and then saves the flag.
 */
package com.seldavo.themartian.audio;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.seldavo.storyengine.util.MRTNGlobalDefines;

import java.io.IOException;

public class MusicAudioManager implements MediaPlayer.OnPreparedListener, MRTNGlobalDefines {
	
	//==============================================================================
	/* Lifecycle */
	
	static MusicAudioManager sharedAudioManager = null;
	/**
	 * Null whenever no player is held, which is the condition playMusic checks before building a
	 * new one.
	 */
	MediaPlayer mediaPlayer = null;
	boolean isPlayingMusic = false;
    String prefName = "musicEnabled";
    SharedPreferences preferences = null;
	Context context;
	
	public MusicAudioManager(Context ctx) {
		// With a null context, context and preferences stay null and the flag keeps its default of
		// false.
		if(ctx != null) {
			context = ctx;
	        preferences = ctx.getSharedPreferences(kSettingMusic, Context.MODE_PRIVATE);
	        isPlayingMusic = preferences.getBoolean(prefName, false);
		}
	}
	
	public boolean isPlayingMusic() {
		return isPlayingMusic;
	}
	
	public void setMusicEnabled(boolean musicEnabled) {
		this.isPlayingMusic = !musicEnabled;
		// playMusic only builds a player while the flag is false, which the assignment just above
		// sets for the enabling case.
		if(musicEnabled == true){
			playMusic(kBGMUSIC);
		} else {
			stopMusic();
		}
		
		musicEnabled = !musicEnabled;
		this.isPlayingMusic = musicEnabled;
				
		// Clearing first leaves only this one flag in the preferences file.
		SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.putBoolean(prefName, this.isPlayingMusic);
        editor.apply();
	}
	
	public void stopMusic(){
		// Does nothing when no player exists, so the flag is left unchanged in that case.
		if(mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
			isPlayingMusic = false;
		}
	}
	
	/**
	 * Does nothing while music is disabled or a player already exists, so the track plays once.
	 */
	public void playMusic(String fileName){
		if(isPlayingMusic == false && mediaPlayer == null){
			mediaPlayer = new MediaPlayer();
			 //play through the music stream
			 mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			 
			 if(mediaPlayer != null){
				 AssetFileDescriptor afd;
				 
				 try {
					// On an IOException, such as a missing asset, nothing plays, but the
					// unprepared player stays in mediaPlayer, so later playMusic calls return
					// early until stopMusic releases it.
					afd = context.getAssets().openFd(fileName+".m4a");
					mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
					afd.close();
					 // prepareAsync returns at once, and playback begins in onPrepared through the
					 // listener set just below.
					 mediaPlayer.prepareAsync();
					 mediaPlayer.setLooping(true);
					 mediaPlayer.setOnPreparedListener(this);
				} catch (IOException e) {
				}
			 }
		}
	}
	//==============================================================================
	/* Public methods */
	
	/**
	 * Called when the media file is ready for playback.
	 *
	 * @param mp the MediaPlayer that is ready for playback
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		// Starts playback only while this manager still holds a player.
		if(mediaPlayer != null){
			mediaPlayer.start();
		}
	}
	
}

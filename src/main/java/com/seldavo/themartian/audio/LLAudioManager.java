/*
 * Plays short sound effects from a SoundPool filled with .ogg assets and keeps a saved mute flag.
 * The constructor reads the mute setting and stores the context, and loadSounds must run before
 * playSound, since it loads the sounds and also fetches the AudioManager that playSound reads the
 * volume from. playSound maps a name to its index in soundFiles, which is the key under which
 * loadSounds stored the pool's sound id. setSfxEnabled updates and saves the mute flag, then
 * either plays a sound or stops the last one.
 */
package com.seldavo.themartian.audio;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

import com.seldavo.storyengine.util.MRTNGlobalDefines;

import java.io.IOException;

public class LLAudioManager  implements MRTNGlobalDefines {
	SoundPool soundPool = null;
	Context context = null;
	AudioManager audioManager = null;
	/**
	 * Stream id returned by the last play call; -1 means nothing has played yet, and stopSound
	 * only stops this one stream.
	 */
	int playingSoundId = -1;
	boolean isMuted = false;
    String prefName = "sfxEnabled";
    SharedPreferences pref = null;
	
	private SparseIntArray soundPoolMap = new SparseIntArray();
	/**
	 * Each name's index in this array is its key in soundPoolMap, so the order matters; the asset
	 * name is this text with .ogg appended.
	 */
	String[] soundFiles = new String[] {
			kBGMUSIC,
			kSfxMARKMESSAGE,
			kSfxDECISIONMESSAGE,
			kSfxSTATUSMESSAGE,
			kSfxBUTTON,
			kSfxCHECKIN,
			kSfxNotification,
			kSfxOpenEmail,
			kSfxCloseEmail,
			kSfxOpenTeamMenu,
			kSfxSNACKBAR,
			kSfxBEEP,
			kSfxFFWD
	};
	
	//==============================================================================
	/* Lifecycle */
	public LLAudioManager(Context ctx){
		
		 // The pool can play as many streams at once as there are sound names.
		 soundPool = new SoundPool(soundFiles.length, AudioManager.STREAM_MUSIC,0);
	     pref = ctx.getSharedPreferences(kSettingSfx, Context.MODE_PRIVATE);
	     //not muted unless stored otherwise
	     isMuted = pref.getBoolean(prefName, false);
	      
		 setContext(ctx);
	}
	
	
	//==============================================================================
	/* Public methods */
	public void setContext(Context ctx){
		context = ctx;
	}
	
	public void loadSounds(){
		AssetFileDescriptor afd = null;
		if(context != null) {
			audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
			// An asset that fails to open throws IOException and is skipped, leaving no key for
			// its index, which playSound then treats as not loaded.
			for(int i =0; i<soundFiles.length; i++){
				try {
					afd = context.getAssets().openFd(soundFiles[i]+".ogg");
					soundPoolMap.put(i, soundPool.load(afd.getFileDescriptor(), afd.getStartOffset(), 
							afd.getLength(), 1));
					afd.close();
				} catch (IOException e) {
					//continue loading the rest of the files
				}
				
			}
		}
	}
	
	public void playSound(String filename){
		if(isMuted == false) {
			int soundNumber = -1;
			boolean found = false;
			int numFiles = soundFiles.length;
			for(int i = 0; i < numFiles; i++) {
				if(filename.equals(soundFiles[i])) {
					soundNumber = i;
					found = true;
					break;
				}
			}
			// Unknown names and sounds whose asset failed to load are ignored without any error.
			if(found == false || soundPoolMap.indexOfKey(soundNumber) < 0) {
				return;
			}
			// Volume is the music stream's current level divided by its maximum, so level 6 of 15
			// gives 0.4 on both channels.
			float volume = (float) audioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC)
					/ audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			playingSoundId = soundPool.play(soundPoolMap.get(soundNumber),
					volume, volume, 1, 0, 1f);
		}
	}
	
	public void stopSound() {
		if(playingSoundId != -1)
			soundPool.stop(playingSoundId);
	}
	
	public void setSfxEnabled(boolean enabled, String filename){
		isMuted = !enabled;

        SharedPreferences.Editor editor = pref.edit();
        // Clearing first leaves only the mute flag in this preferences file, and the stored value
        // is the muted state, which the constructor reads back the same way.
        editor.clear();
        editor.putBoolean(prefName, isMuted);
        editor.apply();
        
		// Enabling plays the given sound, while disabling only stops the most recently started
		// stream.
		if(enabled) {
			playSound(filename);
		} else {
			stopSound();
		}
	}
	
	public boolean isMuted(){
		return isMuted;
	}
}

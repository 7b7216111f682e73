/*
 * Wraps a SoundPool for short sounds: SetRes loads a resource under an index the caller chooses,
 * playSound plays it and remembers the stream id, and pauseSound and stopSound act on that last
 * stream. stopSound and clear release the pool, after which the instance cannot play again.
 */
package com.dh.mm.android.platfrom.xc;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import java.util.HashMap;

public class MusicTool {
	private SoundPool soundPool;
	HashMap<Integer,Integer> soundMap;
	private Context father;
	public boolean isPlay=false;
	int streamId;
	public MusicTool(Context c) {
		father=c;
		initSound(c);
	}

	private void initSound(Context c) {
		// At most 10 streams play at once, on the music stream.
		soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 5);
		soundMap = new HashMap<Integer, Integer>();
	}
	
	/**
	 * Loads a sound resource under the given index.
	 */
	public void SetRes(int index,int resid){
		soundMap.put(index, soundPool.load(father, resid, 1));
	}
	
	/**
	 * Plays the sound stored under the given index.
	 */
	public void playSound(int sound,int loop){
		AudioManager mgr = (AudioManager)father.getSystemService(Context.AUDIO_SERVICE);
		float streamVolumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// A nonzero maximum divided by itself is 1.0, so sounds play at full volume.
		float volume = streamVolumeMax/streamVolumeMax;
		// Only the newest stream id is kept, so pause and stop reach the sound played last; loop 0
		// plays once and -1 repeats until stopped.
		streamId=soundPool.play(
				soundMap.get(sound), 
				volume,
				volume,                                                          
				1,
				loop,
				1.0f);
		isPlay=true;
		Log.d("aaaa", "play: "+soundMap.get(sound));
	}
	
	/**
	 * Pauses playback.
	 */
	public void pauseSound(int sound){
		soundPool.pause(streamId);		
	}
	
	/**
	 * Stops playback and releases the sound pool.
	 */
	public void stopSound(int sound){
		if(isPlay){
			soundPool.stop(streamId);
			Log.d("aaaa", "stop: "+soundMap.get(sound));
			clear();
			isPlay=false;
		}
	}
	
	/**
	 * Releases the sound pool.
	 */
	public void clear(){
		soundPool.release();
		soundPool = null;
		soundMap.clear();
		soundMap = null;
	}
}

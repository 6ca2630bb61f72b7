/*
 * Wraps a SoundPool. Callers register samples under their own index with addSound, then play them
 * once or looped at the music stream's current volume. Looped sounds are stopped by the stream id
 * that the looped calls return.
 */
package com.rennenia.butelka;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.widget.Toast;

import java.util.HashMap;

public class SoundEffect {
	private SoundPool mSoundPool;
    private HashMap<Integer, Integer> mSoundPoolMap;
    private AudioManager mAudioManager;
    private Context mContext;
    private Boolean isSilent=false;
    public int iterator=0;
    
    public SoundEffect(Context theContext) {
      mContext = theContext;
      // At most 4 streams play at once, on the music stream.
      mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
      mSoundPoolMap = new HashMap<Integer, Integer>();  
      mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }
    
    public void setSilent(Boolean yes){
    	isSilent=yes;
    }
    public void addSound(int Index,int SoundID)
    {
           mSoundPoolMap.put(Index, mSoundPool.load(mContext, SoundID, 1));
    }
    public void stopAllSound(){
    	 // Pauses every active stream rather than stopping it.
    	 mSoundPool.autoPause();
    }
    public void release(){
    	 mSoundPool.release();
    }
    public void playSound(int index) {
           // Volume is the current music volume as a fraction of its maximum, for example 9 of 15
           // gives 0.6 on both channels; silent mode plays at 0.
           float streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
           if(!isSilent)
           streamVolume = streamVolume / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
           else streamVolume=0;
           // The index must have been registered with addSound. Otherwise the map lookup returns
           // null and unboxing throws NullPointerException.
           mSoundPool.play(mSoundPoolMap.get(index), streamVolume, streamVolume, 1, 0, 1f);
    }
    public int playLoopedSound(int index) {
        float streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if(!isSilent)
        streamVolume = streamVolume / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        else streamVolume=0;
        // Loop count -1 repeats until stopped, so keep the returned stream id for stopSound.
        return mSoundPool.play(mSoundPoolMap.get(index), streamVolume, streamVolume, 1, -1, 1f);
    }
    public int playLoopedSound(int index,float mRate) {
        float streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if(!isSilent)
        streamVolume = streamVolume / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        else streamVolume=0;
        return mSoundPool.play(mSoundPoolMap.get(index), streamVolume, streamVolume, 1, -1, mRate);
    }
    public void stopSound(int i)
    {

try{
mSoundPool.stop(i);
}catch(Exception e)
{Toast.makeText(mContext, "Error "+e, Toast.LENGTH_SHORT).show();
}

    }
}

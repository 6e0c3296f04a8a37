package jp.ralnevan.am.g12020256.lite;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays, stops and sets the volume of sounds by name, using a SoundPool filled in the background
 * by SoundLoadTask.
 */
public class VoiceManager
{
  private static final String TAG = VoiceManager.class.getSimpleName();
  Map sounds = new HashMap();
  // Stream ids of the last play of each sound, which stop and setVolume act on
  Map streams = new HashMap();
  SoundPool soundPool;
  
  @TargetApi(21)
  public VoiceManager(Context paramContext)
  {
    // One stream per generated sound resource
    int i = R.raw.class.getFields().length;
    // Before API 21 the legacy constructor is used: 3 is the music stream type and 0 is the
    // quality argument.
    if (Build.VERSION.SDK_INT < 21)
    {
      this.soundPool = new SoundPool(i, 3, 0);
    }
    else
    {
      // Usage 14 and content type 2 are the AudioAttributes values for game and music.
      AudioAttributes attributes = new AudioAttributes.Builder().setUsage(14).setContentType(2).build();
      this.soundPool = new SoundPool.Builder().setAudioAttributes(attributes).setMaxStreams(i).build();
    }
    // Loading runs on a pool thread. Until the callback swaps in the loaded map, sounds is empty,
    // so play, stop and setVolume do nothing.
    new SoundLoadTask(this.soundPool, "_gen_", this.sounds, paramContext, new VoiceManagerCallback(this)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
  }
  
  // Drops the two-character prefix of a voice key
  public static String stripVoPrefix(String paramString)
  {
    // Example: "xy01" becomes "01". A one-character key throws StringIndexOutOfBoundsException.
    if (!TextUtils.isEmpty(paramString)) {
      return paramString.substring(2, paramString.length());
    }
    // Null and empty keys are returned unchanged.
    Log.d(TAG, "voKey is Empty");
    return paramString;
  }
  
  public SoundPool getSoundPool()
  {
    return this.soundPool;
  }
  
  /**
   * The same volume goes to both channels, at priority 1, with no loop and normal rate.
   */
  public void play(String paramString, float paramFloat)
  {
    if (this.sounds.containsKey(paramString)) {
      this.streams.put(paramString, Integer.valueOf(this.soundPool.play(((Integer)this.sounds.get(paramString)).intValue(), paramFloat, paramFloat, 1, 0, 1.0F)));
    }
  }
  
  public void setVolume(String paramString, float paramFloat)
  {
    if (this.streams.containsKey(paramString)) {
      this.soundPool.setVolume(((Integer)this.streams.get(paramString)).intValue(), paramFloat, paramFloat);
    }
  }
  
  public void stop(String paramString)
  {
    if (this.streams.containsKey(paramString)) {
      this.soundPool.stop(((Integer)this.streams.get(paramString)).intValue());
    }
  }
}

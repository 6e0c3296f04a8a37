package jp.ralnevan.am.g12020256.lite;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.AsyncTask;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays, stops and sets the volume of the sound effects by name, from a SoundPool filled in the
 * background by SoundLoadTask with every raw sound.
 */
public class SoundManager
{
  Map sounds = new HashMap();
  // Stream ids of the last play of each sound, which stopSound and setSoundVolume act on
  Map streams = new HashMap();
  SoundPool pool;

  public SoundManager(Context paramContext)
  {
    int i = R.raw.class.getFields().length;
    AudioAttributes attributes = new AudioAttributes.Builder().setUsage(14).setContentType(2).build();
    this.pool = new SoundPool.Builder().setAudioAttributes(attributes).setMaxStreams(i).build();
    new SoundLoadTask(this.pool, "", this.sounds, paramContext, new SoundHolderCallback(this)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
  }

  public void playSound(String paramString, float paramFloat)
  {
    if (this.sounds.containsKey(paramString)) {
      this.streams.put(paramString, Integer.valueOf(this.pool.play(((Integer)this.sounds.get(paramString)).intValue(), paramFloat, paramFloat, 1, 0, 1.0F)));
    }
  }

  public void stopSound(String paramString)
  {
    if (this.streams.containsKey(paramString)) {
      this.pool.stop(((Integer)this.streams.get(paramString)).intValue());
    }
  }

  public void setSoundVolume(String paramString, float paramFloat)
  {
    if (this.streams.containsKey(paramString)) {
      this.pool.setVolume(((Integer)this.streams.get(paramString)).intValue(), paramFloat, paramFloat);
    }
  }
}

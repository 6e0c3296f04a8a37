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

  public SoundManager(Context context)
  {
    int streamCount = R.raw.class.getFields().length;
    AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
    this.pool = new SoundPool.Builder().setAudioAttributes(attributes).setMaxStreams(streamCount).build();
    new SoundLoadTask(this.pool, "", this.sounds, context, new SoundHolderCallback(this)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  public void playSound(String name, float volume)
  {
    if (this.sounds.containsKey(name)) {
      this.streams.put(name, Integer.valueOf(this.pool.play(((Integer)this.sounds.get(name)).intValue(), volume, volume, 1, 0, 1.0F)));
    }
  }

  public void stopSound(String name)
  {
    if (this.streams.containsKey(name)) {
      this.pool.stop(((Integer)this.streams.get(name)).intValue());
    }
  }

  public void setSoundVolume(String name, float volume)
  {
    if (this.streams.containsKey(name)) {
      this.pool.setVolume(((Integer)this.streams.get(name)).intValue(), volume, volume);
    }
  }
}

/*
 * Plays voice clips through one SoundPool sized to the app's raw resources. The constructor builds
 * the pool for the device's API level and starts SoundLoadTask on the thread pool.
 * VoiceManagerCallback later replaces soundPool and sounds with what the task hands back. play
 * records the stream id for each name, and stop and setVolume then use it.
 */
package jp.ralnevan.am.g12020256.lite;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class VoiceManager
{
  private static final String TAG = VoiceManager.class.getSimpleName();
  /**
   * Maps a name to its SoundPool sample id; play looks names up here, so a name not present is
   * skipped without error.
   */
  Map sounds = new HashMap();
  // Stream ids of the last play of each sound, which stop and setVolume act on
  Map streams = new HashMap();
  SoundPool soundPool;
  
  /**
   * TargetApi only quiets the lint check; the SDK_INT test below keeps older devices on the legacy
   * constructor.
   */
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public VoiceManager(Context context)
  {
    // One stream per generated sound resource
    int streamCount = R.raw.class.getFields().length;
    // Before API 21 the legacy constructor is used; 0 is the quality argument.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
    {
      this.soundPool = new SoundPool(streamCount, AudioManager.STREAM_MUSIC, 0);
    }
    else
    {
      AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
      this.soundPool = new SoundPool.Builder().setAudioAttributes(attributes).setMaxStreams(streamCount).build();
    }
    new SoundLoadTask(this.soundPool, "_gen_", this.sounds, context, new VoiceManagerCallback(this)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }
  
  // Drops the two-character prefix of a voice key
  public static String stripVoPrefix(String voKey)
  {
    // A null or empty key comes back unchanged; a one-character key throws
    // StringIndexOutOfBoundsException.
    if (!TextUtils.isEmpty(voKey)) {
      return voKey.substring(2);
    }
    Log.d(TAG, "voKey is Empty");
    return voKey;
  }
  
  public SoundPool getSoundPool()
  {
    return this.soundPool;
  }
  
  public void play(String name, float volume)
  {
    if (this.sounds.containsKey(name)) {
      // Plays at priority 1 with loop 0 (no repeat) at normal rate 1.0. The new stream id replaces
      // any earlier one for the name, so stop and setVolume reach only the latest play.
      this.streams.put(name, Integer.valueOf(this.soundPool.play(((Integer)this.sounds.get(name)).intValue(), volume, volume, 1, 0, 1.0F)));
    }
  }
  
  public void setVolume(String name, float volume)
  {
    if (this.streams.containsKey(name)) {
      this.soundPool.setVolume(((Integer)this.streams.get(name)).intValue(), volume, volume);
    }
  }
  
  public void stop(String name)
  {
    if (this.streams.containsKey(name)) {
      this.soundPool.stop(((Integer)this.streams.get(name)).intValue());
    }
  }
}

/*
 * Hands the SoundPool and name-to-sample map given to onSoundsLoaded to its VoiceManager,
 * replacing that manager's soundPool and sounds fields.
 */
package jp.ralnevan.am.g12020256.lite;

import android.media.SoundPool;

import java.util.Map;

final class VoiceManagerCallback implements SoundLoadListener
{
  final VoiceManager manager;
  
  VoiceManagerCallback(VoiceManager manager)
  {
    this.manager = manager;
  }
  
  public final void onSoundsLoaded(SoundPool pool, Map sounds)
  {
    this.manager.soundPool = pool;
    this.manager.sounds = sounds;
  }
}

/*
 * Takes the SoundPool and sound map passed to onSoundsLoaded and stores them on the SoundManager
 * it was built with, replacing that manager's pool and sounds.
 */
package jp.ralnevan.am.g12020256.lite;

import android.media.SoundPool;

import java.util.Map;

final class SoundHolderCallback implements SoundLoadListener
{
  final SoundManager holder;
  
  SoundHolderCallback(SoundManager manager)
  {
    holder = manager;
  }
  
  public void onSoundsLoaded(SoundPool pool, Map sounds)
  {
    holder.pool = pool;
    holder.sounds = sounds;
  }
}

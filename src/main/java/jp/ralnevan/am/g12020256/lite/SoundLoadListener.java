package jp.ralnevan.am.g12020256.lite;

import android.media.SoundPool;

import java.util.Map;

/**
 * Told by SoundLoadTask when its sounds are loaded: the pool and the sound name to sound id map.
 */
interface SoundLoadListener
{
  void onSoundsLoaded(SoundPool pool, Map sounds);
}

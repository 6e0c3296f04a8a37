/*
 * Sets MainActivity's shared bgmResult flag to true when the background-music player calls
 * onPrepared, so later BgmControlCallback replies report success.
 */
package jp.ralnevan.am.g12020256.lite;

import android.media.MediaPlayer;

final class BgmPreparedListener implements MediaPlayer.OnPreparedListener
{
  final BgmControlCallback parent;
  
  BgmPreparedListener(BgmControlCallback parent)
  {
    this.parent = parent;
  }
  
  public final void onPrepared(MediaPlayer player)
  {
    this.parent.activity.bgmResult = true;
  }
}

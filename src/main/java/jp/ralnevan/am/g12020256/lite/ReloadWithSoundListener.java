/*
 * Plays the page's menu sound effect through a script call, then reloads MainActivity's web view.
 */
package jp.ralnevan.am.g12020256.lite;

import android.view.View;

final class ReloadWithSoundListener implements View.OnClickListener
{
  final MainActivity activity;
  
  ReloadWithSoundListener(MainActivity activity)
  {
    this.activity = activity;
  }
  
  public final void onClick(View view)
  {
    this.activity.webView.loadUrl("javascript:VENUSAPP.ui.sound.play('se', 'se_menu');");
    try
    {
      // onClick runs on the UI thread, so this 500 ms pause holds that thread between the script
      // call and the reload.
      Thread.sleep(500L);
    }
    catch (InterruptedException e)
    {
      e.printStackTrace();
    }
    this.activity.webView.reload();
  }
}

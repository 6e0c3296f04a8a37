package jp.ralnevan.am.g12020256.lite;

import android.view.View;

final class ReloadClickListener implements View.OnClickListener
{
  final MainActivity activity;
  
  ReloadClickListener(MainActivity paramMainActivity)
  {
    this.activity = paramMainActivity;
  }
  
  /**
   * Reloads the current page without the menu sound.
   */
  public final void onClick(View paramView)
  {
    this.activity.webView.reload();
  }
}

/*
 * Reloads the current page in MainActivity's web view when the attached view is clicked.
 */
package jp.ralnevan.am.g12020256.lite;

import android.view.View;

final class ReloadClickListener implements View.OnClickListener
{
  final MainActivity activity;
  
  ReloadClickListener(MainActivity activity)
  {
    this.activity = activity;
  }
  
  public final void onClick(View view)
  {
    this.activity.webView.reload();
  }
}

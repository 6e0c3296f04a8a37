/*
 * Forwards a tap on the footer home button to the page by running the page script's home-tap
 * handler in MainActivity's web view.
 */
package jp.ralnevan.am.g12020256.lite;

import android.view.View;

final class FooterHomeClickListener implements View.OnClickListener
{
  final MainActivity activity;
  
  FooterHomeClickListener(MainActivity activity)
  {
    this.activity = activity;
  }
  
  public final void onClick(View view)
  {
    this.activity.webView.loadUrl("javascript:VENUSAPP.ui.nativeFooter.tapHomeBtn();");
  }
}

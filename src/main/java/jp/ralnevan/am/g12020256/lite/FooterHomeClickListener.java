package jp.ralnevan.am.g12020256.lite;

import android.view.View;

final class FooterHomeClickListener implements View.OnClickListener
{
  final MainActivity activity;
  
  FooterHomeClickListener(MainActivity paramMainActivity)
  {
    this.activity = paramMainActivity;
  }
  
  /**
   * Forwards a home button tap to the page's JavaScript footer handler.
   */
  public final void onClick(View paramView)
  {
    this.activity.webView.loadUrl("javascript:VENUSAPP.ui.nativeFooter.tapHomeBtn();");
  }
}

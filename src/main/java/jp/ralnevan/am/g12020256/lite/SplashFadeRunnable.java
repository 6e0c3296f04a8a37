/*
 * Fades MainActivity's splash view from full to zero opacity over 800 ms and passes the end of the
 * fade to SplashHideListener.
 */
package jp.ralnevan.am.g12020256.lite;

import android.view.animation.AlphaAnimation;

final class SplashFadeRunnable implements Runnable
{
  final SplashAnimationListener listener;
  
  SplashFadeRunnable(SplashAnimationListener listener)
  {
    this.listener = listener;
  }
  
  public final void run()
  {
    AlphaAnimation fadeOut = new AlphaAnimation(1.0F, 0.0F);
    fadeOut.setDuration(800L);
    this.listener.activity.splashView.startAnimation(fadeOut);
    // fillAfter holds the view at zero opacity once the fade ends, instead of letting it snap back
    // to full.
    fadeOut.setFillAfter(true);
    fadeOut.setAnimationListener(new SplashHideListener(this));
  }
}

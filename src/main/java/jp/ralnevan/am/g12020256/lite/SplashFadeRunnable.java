package jp.ralnevan.am.g12020256.lite;

import android.view.animation.AlphaAnimation;

final class SplashFadeRunnable implements Runnable
{
  final SplashAnimationListener listener;
  
  SplashFadeRunnable(SplashAnimationListener paramSplashAnimationListener)
  {
    this.listener = paramSplashAnimationListener;
  }
  
  /**
   * Fades the splash view from opaque to transparent over 800 ms.
   */
  public final void run()
  {
    AlphaAnimation localAlphaAnimation = new AlphaAnimation(1.0F, 0.0F);
    localAlphaAnimation.setDuration(800L);
    this.listener.activity.splashView.startAnimation(localAlphaAnimation);
    // Fill-after keeps the view transparent after the fade ends instead of letting it return to
    // opaque.
    localAlphaAnimation.setFillAfter(true);
    localAlphaAnimation.setAnimationListener(new SplashHideListener(this));
  }
}

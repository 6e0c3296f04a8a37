package jp.ralnevan.am.g12020256.lite;

import android.view.animation.Animation;

final class SplashHideListener implements Animation.AnimationListener
{
  final SplashFadeRunnable task;
  
  SplashHideListener(SplashFadeRunnable paramSplashFadeRunnable)
  {
    this.task = paramSplashFadeRunnable;
  }
  
  /**
   * After the fade, the whole image layout is set to GONE (8), so it neither covers the screen nor
   * takes space.
   */
  public final void onAnimationEnd(Animation paramAnimation)
  {
    this.task.listener.activity.findViewById(R.id.imageLayout).setVisibility(8);
  }
  
  public final void onAnimationRepeat(Animation paramAnimation) {}
  
  public final void onAnimationStart(Animation paramAnimation) {}
}

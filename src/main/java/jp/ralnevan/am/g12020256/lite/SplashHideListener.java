package jp.ralnevan.am.g12020256.lite;

import android.view.View;
import android.view.animation.Animation;

final class SplashHideListener implements Animation.AnimationListener
{
  final SplashFadeRunnable task;
  
  SplashHideListener(SplashFadeRunnable task)
  {
    this.task = task;
  }
  
  /**
   * After the fade, the whole image layout is set to GONE, so it neither covers the screen nor
   * takes space.
   */
  public final void onAnimationEnd(Animation animation)
  {
    this.task.listener.activity.findViewById(R.id.imageLayout).setVisibility(View.GONE);
  }
  
  public final void onAnimationRepeat(Animation animation) {}
  
  public final void onAnimationStart(Animation animation) {}
}

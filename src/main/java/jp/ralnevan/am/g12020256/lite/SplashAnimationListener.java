/*
 * Starts the splash sequence's next stage: when the splash animation ends, it waits 1280 ms on the
 * activity's uiHandler and then runs SplashFadeRunnable.
 */
package jp.ralnevan.am.g12020256.lite;

import android.view.animation.Animation;

final class SplashAnimationListener implements Animation.AnimationListener
{
  final MainActivity activity;
  
  SplashAnimationListener(MainActivity activity)
  {
    this.activity = activity;
  }
  
  public final void onAnimationEnd(Animation animation)
  {
    this.activity.uiHandler.postDelayed(new SplashFadeRunnable(this), 1280L);
  }
  
  public final void onAnimationRepeat(Animation animation) {}
  
  public final void onAnimationStart(Animation animation) {}
}

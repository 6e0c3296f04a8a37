/*
 * Receives acceptance of a one-button confirm; showConfirm also calls it on cancel.
 */
package com.ralnevan.android.shellappsdk.widget;

public abstract interface ConfirmCallback
{
  public abstract void onAccept();
}

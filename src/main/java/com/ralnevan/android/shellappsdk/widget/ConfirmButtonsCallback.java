/*
 * Receives a two-button confirm's outcome: positive click, or negative click/cancel.
 */
package com.ralnevan.android.shellappsdk.widget;

public abstract interface ConfirmButtonsCallback
{
  public abstract void onPositive();

  public abstract void onNegative();
}

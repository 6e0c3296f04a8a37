package com.ralnevan.android.shellappsdk.widget;

/**
 * An interface to receive the state of the Android soft keyboard.
 *
 */
public interface SoftKeyboardListener
{
    /**
     * This method is called when software keyboard becomes shown or hidden.
     * @param isShown
     */
    public void onKeyboardVisibilityChanged(boolean isShown);
}

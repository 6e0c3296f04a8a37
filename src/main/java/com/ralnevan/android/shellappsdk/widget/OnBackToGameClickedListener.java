package com.ralnevan.android.shellappsdk.widget;

/**
 * Listener for the close button of the dashboard.
 * 
 */
public interface OnBackToGameClickedListener
{
    /**
     * This is called when the user clicks the close button of the DashboardView.
     * 
     * @param view
     *            The DashboardView which called this method.
     */
    public void onBackToGameClicked(DashboardView view);
}

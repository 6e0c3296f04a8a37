/*
 * Cancels the owning widget dialog when the dashboard's close button is clicked.
 */
package com.ralnevan.android.shellappsdk.widget;

class WidgetBackToGameListener implements OnBackToGameClickedListener
{
    final WidgetDialog dialog;

    WidgetBackToGameListener(WidgetDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void onBackToGameClicked(DashboardView view)
    {
        this.dialog.cancel();
    }

}

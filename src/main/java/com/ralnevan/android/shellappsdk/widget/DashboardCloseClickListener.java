/*
 * Forwards a click on the dashboard's close button to the dashboard, which passes it on to its
 * back-to-game listener if one is set.
 */
package com.ralnevan.android.shellappsdk.widget;

import android.view.View;

class DashboardCloseClickListener implements View.OnClickListener
{
    final DashboardView dashboard;

    DashboardCloseClickListener(DashboardView dashboard)
    {
        this.dashboard = dashboard;
    }

    @Override
    public void onClick(View v)
    {
        dashboard.notifyBackToGame();
    }
}

/*
 * Hides the dashboard footer while the soft keyboard is shown and shows it again when the keyboard
 * goes away; both steps are skipped when the layout has no footer view.
 */
package com.ralnevan.android.shellappsdk.widget;

import android.view.View;

class DashboardKeyboardListener implements SoftKeyboardListener
{
    final DashboardView dashboard;

    DashboardKeyboardListener(DashboardView parent)
    {
        this.dashboard = parent;
    }

    @Override
    public void onKeyboardVisibilityChanged(boolean isShown)
    {
        if (isShown)
        {
            if (this.dashboard.footer != null)
            {
                this.dashboard.footer.setVisibility(View.GONE);
            }
        }
        else
        {
            if (this.dashboard.footer != null)
            {
                this.dashboard.footer.setVisibility(View.VISIBLE);
            }
        }
    }
}

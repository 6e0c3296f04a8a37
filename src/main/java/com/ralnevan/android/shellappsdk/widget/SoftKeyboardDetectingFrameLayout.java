package com.ralnevan.android.shellappsdk.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

import com.ralnevan.android.shellappsdk.util.AppLog;

/**
 * A FrameLayout child class which detects whether the soft keyboard is shown.
 */
public class SoftKeyboardDetectingFrameLayout extends FrameLayout
{
    private Rect visibleRect = new Rect();
    private boolean keyboardShown;
    private SoftKeyboardListener listener;

    public SoftKeyboardDetectingFrameLayout(Context context)
    {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int h = View.MeasureSpec.getSize(heightMeasureSpec);
        final Activity a = (Activity)getContext();
        a.getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleRect);
        // visibleRect.top is the status bar height
        int statusBarHeight = visibleRect.top;
        int availableHeight = a.getWindowManager().getDefaultDisplay().getHeight() - statusBarHeight;
        boolean isShown = (availableHeight - h > 100);

        if (isShown != keyboardShown)
        {
            keyboardShown = isShown;
            AppLog.debug("SoftKeyboardDetectingFrameLayout",
                    "onMeasure: h=" + h + ", isShown=" + isShown);
            if (listener != null)
            {
                listener.onKeyboardVisibilityChanged(isShown);
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Sets the listener. Only one listener is kept; a new one replaces the previous one.
     * 
     * @param listener
     *            The listener you would like to use.
     */
    public void setListener(SoftKeyboardListener listener)
    {
        this.listener = listener;
    }
}

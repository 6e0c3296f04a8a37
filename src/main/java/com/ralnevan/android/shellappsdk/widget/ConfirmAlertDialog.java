package com.ralnevan.android.shellappsdk.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.Button;

import com.ralnevan.android.shellappsdk.util.AppLog;

/**
 * Cancels itself when shown without a laid-out positive button. Swallows the key events flagged by
 * shouldSuppressMenuKey.
 */
public class ConfirmAlertDialog extends AlertDialog
{
  final ConfirmDialogController controller;

  public ConfirmAlertDialog(ConfirmDialogController controller, Context context)
  {
    super(context);
    this.controller = controller;
    setupShowListener();
  }

  // Cancels the dialog if its positive button was not actually laid out when shown
  private void setupShowListener() {
    setOnShowListener(new DialogInterface.OnShowListener() {
      public void onShow(DialogInterface dialog) {
        ConfirmAlertDialog alertDialog = (ConfirmAlertDialog)dialog;
        Button b = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // Cancel rather than dismiss, so the caller's cancel listener still reports an outcome.
        if ((b == null) || (b.getHeight() == 0)) {
          AppLog.warn("ConfirmDialogController", "Seems to failed showing AlertDialog, mostly because Activity is currently going to paused/stopped state; canceling dialog");
          dialog.cancel();
        }
      }
    });
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event)
  {
    // Consumed here, so neither the dialog nor its buttons see the event.
    if (ConfirmDialogController.shouldSuppressMenuKey(event))
    {
      return true;
    }

    return super.dispatchKeyEvent(event);
  }
}

/*
 * Shows confirm dialogs for an Activity: the show methods post creation to the UI thread, where
 * the create methods build a ConfirmAlertDialog with one or two buttons. Button clicks go to the
 * listener, and cancellation goes to a separate cancel listener. The short show methods supply
 * that cancel listener, mapping a cancel to onAccept for one button and to onNegative for two. A
 * dialog is cancelled by the back key, a search key release or its own show-time check, but never
 * by an outside touch. A null listener is tolerated and only logged.
 */
package com.ralnevan.android.shellappsdk.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.view.KeyEvent;

import com.ralnevan.android.shellappsdk.util.AppLog;

public class ConfirmDialogController
{
  /**
   * True only for one device model, and only for a long press of the menu key.
   */
  static boolean shouldSuppressMenuKey(KeyEvent event)
  {
    boolean shouldSuppress = false;
    // The model must match exactly, case included; on any other device this returns false even for
    // a long-press menu key.
    String model = Build.MODEL;
    if ((model.equals("SC-03D")) && (event.getKeyCode() == KeyEvent.KEYCODE_MENU) && ((event.getFlags() & KeyEvent.FLAG_LONG_PRESS) != 0))
    {
      shouldSuppress = true;
      AppLog.debug("ConfirmDialogController", model + ":Suppressing LONG PRESS MENU key event.");
    }

    return shouldSuppress;
  }

  public void showConfirm(final Activity activity, String title, String message, String okayCaption, final ConfirmCallback listener)
  {
    // A cancel counts as acceptance, so with this method the listener hears onAccept whether the
    // user presses the button or backs out.
    showConfirmWithListener(activity, title, message, okayCaption, listener, new DialogInterface.OnCancelListener()
    {
      public void onCancel(DialogInterface dialog) {
        if (listener != null)
          listener.onAccept();
        else
          AppLog.debug("ConfirmDialogController", "Listener is not set.");
      }
    });
  }

  public void showConfirmWithListener(final Activity activity, final String title, final String message, final String okayCaption, final ConfirmCallback listener, final DialogInterface.OnCancelListener cancelListener)
  {
    // Creation is posted to the activity's UI thread, so callers on other threads may use these
    // methods.
    activity.runOnUiThread(new Runnable() {
      public void run() {
        ConfirmDialogController.this.createConfirmDialog(activity, title, message, okayCaption, listener, cancelListener);
      }
    });
  }

  public void showTwoButtonConfirm(final Activity activity, String title, String message, String okayCaption, String cancelCaption, final ConfirmButtonsCallback listener)
  {
    // Here a cancel is treated the same as the negative button.
    showTwoButtonConfirmWithListener(activity, title, message, okayCaption, cancelCaption, listener, new DialogInterface.OnCancelListener()
    {
      public void onCancel(DialogInterface dialog) {
        if (listener != null)
          listener.onNegative();
        else
          AppLog.debug("ConfirmDialogController", "Listener is not set.");
      }
    });
  }

  public void showTwoButtonConfirmWithListener(final Activity activity, final String title, final String message, final String okayCaption, final String cancelCaption, final ConfirmButtonsCallback listener, final DialogInterface.OnCancelListener cancelListener)
  {
    activity.runOnUiThread(new Runnable() {
      public void run() {
        ConfirmDialogController.this.createTwoButtonDialog(activity, title, message, okayCaption, cancelCaption, listener, cancelListener);
      }
    });
  }

  protected void createConfirmDialog(Activity activity, String title, String message, String okayCaption, final ConfirmCallback listener, DialogInterface.OnCancelListener cancelListener)
  {
    AppLog.debug("ConfirmDialogController", title + " : " + message);

    // ConfirmAlertDialog adds a show-time check that cancels the dialog if its positive button has
    // no height, and it also suppresses the menu key.
    AlertDialog dialog = new ConfirmAlertDialog(this, activity);
    dialog.setTitle(title);
    dialog.setMessage(message);
    // Only outside touches are disabled; the back key still cancels the dialog and reaches
    // cancelListener.
    dialog.setCanceledOnTouchOutside(false);
    // A button click dismisses the dialog rather than cancelling it, so cancelListener does not
    // also fire after the click.
    dialog.setButton(DialogInterface.BUTTON_POSITIVE, okayCaption, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
        if (listener != null)
          listener.onAccept();
        else
          AppLog.debug("ConfirmDialogController", "Listener is not set.");
      }
    });
    // This may be null when a WithListener variant is called directly, and a cancel then notifies
    // nobody.
    dialog.setOnCancelListener(cancelListener);

    dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
      public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // The search key is consumed on release and turned into a cancel, so it ends in cancelListener.
        if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getAction() == KeyEvent.ACTION_UP))
        {
          dialog.cancel();
          return true;
        }
        // Other keys return false so default handling, such as back cancelling the dialog, still
        // applies.
        return false;
      }
    });
    dialog.show();
  }

  /**
   * Same setup as createConfirmDialog plus a second, negative button. Its click and a cancel are
   * separate events, each with its own callback.
   */
  protected void createTwoButtonDialog(Activity activity, String title, String message, String okayCaption, String cancelCaption, final ConfirmButtonsCallback listener, DialogInterface.OnCancelListener cancelListener)
  {
    AppLog.debug("ConfirmDialogController", title + " : " + message);

    AlertDialog dialog = new ConfirmAlertDialog(this, activity);
    dialog.setTitle(title);
    dialog.setMessage(message);
    dialog.setCanceledOnTouchOutside(false);
    dialog.setButton(DialogInterface.BUTTON_POSITIVE, okayCaption, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
        if (listener != null)
          listener.onPositive();
        else
          AppLog.debug("ConfirmDialogController", "Listener is not set.");
      }
    });
    // Whether a cancel matches the negative click depends on the caller: showTwoButtonConfirm maps
    // both to onNegative, but a cancelListener passed to the WithListener variant may do something
    // else.
    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancelCaption, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
        if (listener != null)
          listener.onNegative();
        else
          AppLog.debug("ConfirmDialogController", "Listener is not set.");
      }
    });
    dialog.setOnCancelListener(cancelListener);

    dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
      public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getAction() == KeyEvent.ACTION_UP))
        {
          dialog.cancel();
          return true;
        }
        return false;
      }
    });
    dialog.show();
  }
}

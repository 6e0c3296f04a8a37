/*
 * Replaces the WebView's JavaScript confirm() box with an AlertDialog whose OK and Cancel buttons
 * answer the page's JsResult.
 */
package com.ralnevan.android.shellappsdk.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.ralnevan.android.shellappsdk.util.AppLog;
import com.ralnevan.android.shellappsdk.webkit.RalnevanWebChromeClient;

public class ConfirmWebChromeClient extends RalnevanWebChromeClient
{
  @Override
  public boolean onJsConfirm(WebView view, String url, String message, JsResult result)
  {
    AppLog.debug("BaseWebChromeClient", "Handling onJsConfirm(" + url + ", " + message + ")");

    // A non-Activity context is logged instead of thrown, which leaves activity null so the
    // fallback branch runs.
    Activity activity = null;
    try {
      activity = (Activity)view.getContext();
    } catch (ClassCastException e) {
      AppLog.info("BaseWebChromeClient", "Cannot create custom JsConfirm dialog.", e);
    }

    boolean handled = true;
    if ((activity != null) && (!activity.isFinishing())) {
      // The dialog is not cancelable, so the JsResult is answered only through one of the two
      // buttons.
      AlertDialog dialog = new AlertDialog.Builder(activity)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      { public void onClick(DialogInterface dialog, int which) {
          result.confirm();
        }
      })
      .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
      { public void onClick(DialogInterface dialog, int which) {
          result.cancel();
        }
      })
      .setCancelable(false)
      .create();
      dialog.show();
    } else {
      AppLog.error("BaseWebChromeClient", "Failed to show a dialog");
      // Returning false lets the WebView handle the confirm itself.
      handled = false;
    }

    return handled;
  }
}

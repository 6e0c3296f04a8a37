/*
 * Shows or hides the native footer, or switches it to a reload-only layout, from flags the page
 * sends over the JS bridge. reloadOnly is checked before isVisible, so isVisible is ignored
 * whenever reloadOnly reads exactly true or false. The reload button itself is not changed here.
 * The reply reports whether any flag was recognized.
 */
package jp.ralnevan.am.g12020256.lite;

import android.view.View;

import com.ralnevan.android.shellappsdk.webkit.JSBridgeCallback;
import com.ralnevan.android.shellappsdk.webkit.JSBridgeResponse;

import org.json.JSONException;
import org.json.JSONObject;

final class FooterVisibilityCallback
  implements JSBridgeCallback
{
  final MainActivity activity;

  FooterVisibilityCallback(MainActivity activity)
  {
    this.activity = activity;
  }

  public final void handleMessage(String messageName, JSONObject data, JSBridgeResponse response)
  {
    String isVisible = "";
    String reloadOnly = "";
    boolean handled = true;
    JSONObject result = new JSONObject();
    try
    {
      if (!data.isNull("isVisible"))
        isVisible = data.getString("isVisible");
      if (!data.isNull("reloadOnly"))
        reloadOnly = data.getString("reloadOnly");
      // reloadOnly "true" makes the five navigation buttons INVISIBLE, so they keep their
      // space. A hidden footer is shown again.
      if ("true".equals(reloadOnly))
      {
        activity.mypageButton.setVisibility(View.INVISIBLE);
        activity.costumeButton.setVisibility(View.INVISIBLE);
        activity.gachaButton.setVisibility(View.INVISIBLE);
        activity.shopButton.setVisibility(View.INVISIBLE);
        activity.menuButton.setVisibility(View.INVISIBLE);
        if (activity.footerLayout.getVisibility() == View.INVISIBLE)
          activity.footerLayout.setVisibility(View.VISIBLE);
      }
      else if ("false".equals(reloadOnly))
      {
        // reloadOnly false brings the five navigation buttons back and, as in the true case, shows
        // the footer again if it was hidden.
        activity.mypageButton.setVisibility(View.VISIBLE);
        activity.costumeButton.setVisibility(View.VISIBLE);
        activity.gachaButton.setVisibility(View.VISIBLE);
        activity.shopButton.setVisibility(View.VISIBLE);
        activity.menuButton.setVisibility(View.VISIBLE);
        if (activity.footerLayout.getVisibility() == View.INVISIBLE)
          activity.footerLayout.setVisibility(View.VISIBLE);
      }
      else if ("true".equals(isVisible))
      {
        // Reached only when reloadOnly is absent or reads neither true nor false.
        activity.footerLayout.setVisibility(View.VISIBLE);
      }
      else if ("false".equals(isVisible))
      {
        activity.footerLayout.setVisibility(View.INVISIBLE);
      }
      else
      {
        // Neither flag reads exactly true or false, so nothing changes and the reply says false.
        handled = false;
      }
      result.put("result", handled);
      response.submit(result);
      return;
    }
    catch (JSONException e)
    {
      // On a JSON error no reply is submitted.
      e.printStackTrace();
    }
  }
}

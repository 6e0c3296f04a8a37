/*
 * Shows or hides the battle view from the page's JS bridge, and each switch gives the footer the
 * opposite visibility. When the view is shown, optional origin values move its left and top edges
 * first.
 */
package jp.ralnevan.am.g12020256.lite;

import android.view.View;

import com.ralnevan.android.shellappsdk.webkit.JSBridgeCallback;
import com.ralnevan.android.shellappsdk.webkit.JSBridgeResponse;

import org.json.JSONException;
import org.json.JSONObject;

final class OverlayVisibilityCallback
  implements JSBridgeCallback
{
  final MainActivity activity;

  OverlayVisibilityCallback(MainActivity activity)
  {
    this.activity = activity;
  }

  public final void handleMessage(String messageName, JSONObject data, JSBridgeResponse response)
  {
    JSONObject result = new JSONObject();
    try
    {
      String isVisible;
      if (!data.isNull("isVisible"))
        isVisible = data.getString("isVisible");
      else
        isVisible = "";
      if ("true".equals(isVisible))
      {
        float origin;
        if (!data.isNull("originX"))
        {
          // Float.parseFloat throws NumberFormatException on non-numeric text, and this method
          // does not catch it, so no reply is sent.
          origin = Float.parseFloat(data.getString("originX"));
          // Origins are scaled by battleScale, and the left edge also gets 20 pixels: originX 100
          // with scale 1.5 gives 150 + 20 = 170. A zero or negative origin leaves that edge where
          // it is.
          if (origin > 0.0F)
            activity.battleView.setLeft(Math.round(origin * activity.battleScale) + 20);
        }
        if (!data.isNull("originY"))
        {
          origin = Float.parseFloat(data.getString("originY"));
          if (origin > 0.0F)
            activity.battleView.setTop(Math.round(origin * activity.battleScale));
        }
      }
      // The switch happens only when the view's state would change.
      if ((("true".equals(isVisible)) && (activity.battleView.getVisibility() != View.VISIBLE)) || (("false".equals(isVisible)) && (activity.battleView.getVisibility() != View.INVISIBLE)))
      {
        activity.battleView.setVisibility(Boolean.parseBoolean(isVisible) ? View.VISIBLE : View.INVISIBLE);
        activity.footerLayout.setVisibility(!Boolean.parseBoolean(isVisible) ? View.VISIBLE : View.INVISIBLE);
      }
      // A flag other than exactly true or false changes nothing but still gets result true.
      result.put("result", true);
      response.submit(result);
      return;
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
  }
}

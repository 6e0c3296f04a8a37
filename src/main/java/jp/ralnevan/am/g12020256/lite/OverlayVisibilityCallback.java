package jp.ralnevan.am.g12020256.lite;

import com.ralnevan.android.shellappsdk.webkit.JSBridgeCallback;
import com.ralnevan.android.shellappsdk.webkit.JSBridgeResponse;

import org.json.JSONException;
import org.json.JSONObject;

final class OverlayVisibilityCallback
  implements JSBridgeCallback
{
  final MainActivity activity;

  OverlayVisibilityCallback(MainActivity paramMainActivity)
  {
    this.activity = paramMainActivity;
  }

  public final void handleMessage(String paramString, JSONObject paramJSONObject, JSBridgeResponse paramJSBridgeResponse)
  {
    JSONObject localJSONObject = new JSONObject();
    try
    {
      String str;
      if (!paramJSONObject.isNull("isVisible"))
        str = paramJSONObject.getString("isVisible");
      else
        str = "";
      // The position changes only when isVisible is "true" and the origin is positive; 0 or a
      // negative value keeps the current edge.
      if ("true".equals(str))
      {
        float f;
        if (!paramJSONObject.isNull("originX"))
        {
          // Float.parseFloat throws NumberFormatException for non-numeric text, and that exception
          // is not caught here.
          f = Float.parseFloat(paramJSONObject.getString("originX"));
          if (f > 0.0F)
            activity.battleView.setLeft(Math.round(f * activity.battleScale) + 20);
        }
        if (!paramJSONObject.isNull("originY"))
        {
          f = Float.parseFloat(paramJSONObject.getString("originY"));
          if (f > 0.0F)
            activity.battleView.setTop(Math.round(f * activity.battleScale));
        }
      }
      // Visibility changes only when the requested state differs from the current one. The footer
      // is always set to the opposite of the overlay.
      if ((("true".equals(str)) && (activity.battleView.getVisibility() != 0)) || (("false".equals(str)) && (activity.battleView.getVisibility() != 4)))
      {
        activity.battleView.setVisibility(Boolean.valueOf(str).booleanValue() ? 0 : 4);
        activity.footerLayout.setVisibility(!Boolean.valueOf(str).booleanValue() ? 0 : 4);
      }
      localJSONObject.put("result", true);
      paramJSBridgeResponse.submit(localJSONObject);
      return;
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
  }
}

package jp.ralnevan.am.g12020256.lite;

import com.ralnevan.android.shellappsdk.webkit.JSBridgeCallback;
import com.ralnevan.android.shellappsdk.webkit.JSBridgeResponse;

import org.json.JSONException;
import org.json.JSONObject;

final class FooterVisibilityCallback
  implements JSBridgeCallback
{
  final MainActivity activity;

  FooterVisibilityCallback(MainActivity paramMainActivity)
  {
    this.activity = paramMainActivity;
  }

  /**
   * reloadOnly takes precedence: when it is "true" or "false", isVisible is ignored.
   */
  public final void handleMessage(String paramString, JSONObject paramJSONObject, JSBridgeResponse paramJSBridgeResponse)
  {
    String str = "";
    paramString = "";
    boolean flag = true;
    JSONObject localJSONObject = new JSONObject();
    try
    {
      if (!paramJSONObject.isNull("isVisible"))
        str = paramJSONObject.getString("isVisible");
      if (!paramJSONObject.isNull("reloadOnly"))
        paramString = paramJSONObject.getString("reloadOnly");
      // reloadOnly "true" makes the five navigation buttons INVISIBLE (4), so they keep their
      // space. A hidden footer is shown again.
      if ("true".equals(paramString))
      {
        activity.mypageButton.setVisibility(4);
        activity.costumeButton.setVisibility(4);
        activity.gachaButton.setVisibility(4);
        activity.shopButton.setVisibility(4);
        activity.menuButton.setVisibility(4);
        if (activity.footerLayout.getVisibility() == 4)
          activity.footerLayout.setVisibility(0);
      }
      else if ("false".equals(paramString))
      {
        // reloadOnly "false" shows the five buttons again and also shows a hidden footer.
        activity.mypageButton.setVisibility(0);
        activity.costumeButton.setVisibility(0);
        activity.gachaButton.setVisibility(0);
        activity.shopButton.setVisibility(0);
        activity.menuButton.setVisibility(0);
        if (activity.footerLayout.getVisibility() == 4)
          activity.footerLayout.setVisibility(0);
      }
      else if ("true".equals(str))
      {
        activity.footerLayout.setVisibility(0);
      }
      else if ("false".equals(str))
      {
        activity.footerLayout.setVisibility(4);
      }
      else
      {
        // Neither key holds "true" or "false": nothing changes and the result is false.
        flag = false;
      }
      localJSONObject.put("result", flag);
      paramJSBridgeResponse.submit(localJSONObject);
      return;
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
  }
}

package jp.ralnevan.am.g12020256.lite;

import com.ralnevan.android.shellappsdk.webkit.JSBridgeCallback;
import com.ralnevan.android.shellappsdk.webkit.JSBridgeResponse;

import org.json.JSONException;
import org.json.JSONObject;

final class ButtonEnabledCallback
  implements JSBridgeCallback
{
  final MainActivity activity;

  ButtonEnabledCallback(MainActivity paramMainActivity)
  {
    this.activity = paramMainActivity;
  }

  /**
   * Every key is optional. A button changes only when its value is exactly "true" or "false"; any
   * other value leaves it as it is. The result is always true unless reading a key throws.
   */
  public final void handleMessage(String paramString, JSONObject paramJSONObject, JSBridgeResponse paramJSBridgeResponse)
  {
    String str1 = "";
    String str2 = "";
    String str3 = "";
    String str4 = "";
    String str5 = "";
    paramString = "";
    JSONObject localJSONObject = new JSONObject();
    try
    {
      if (!paramJSONObject.isNull("isBtnHomeEnabled"))
        str1 = paramJSONObject.getString("isBtnHomeEnabled");
      if (!paramJSONObject.isNull("isBtnCostumeEnabled"))
        str2 = paramJSONObject.getString("isBtnCostumeEnabled");
      if (!paramJSONObject.isNull("isBtnGachaEnabled"))
        str3 = paramJSONObject.getString("isBtnGachaEnabled");
      if (!paramJSONObject.isNull("isBtnShopEnabled"))
        str4 = paramJSONObject.getString("isBtnShopEnabled");
      if (!paramJSONObject.isNull("isBtnMenuEnabled"))
        str5 = paramJSONObject.getString("isBtnMenuEnabled");
      if (!paramJSONObject.isNull("isBtnReloadEnabled"))
        paramString = paramJSONObject.getString("isBtnReloadEnabled");
      if (("true".equals(str1)) || ("false".equals(str1)))
        activity.mypageButton.setEnabled(Boolean.valueOf(str1));
      if (("true".equals(str2)) || ("false".equals(str2)))
        activity.costumeButton.setEnabled(Boolean.valueOf(str2));
      if (("true".equals(str3)) || ("false".equals(str3)))
        activity.gachaButton.setEnabled(Boolean.valueOf(str3));
      if (("true".equals(str4)) || ("false".equals(str4)))
        activity.shopButton.setEnabled(Boolean.valueOf(str4));
      if (("true".equals(str5)) || ("false".equals(str5)))
        activity.menuButton.setEnabled(Boolean.valueOf(str5));
      if (("true".equals(paramString)) || ("false".equals(paramString)))
        activity.reloadButton.setEnabled(Boolean.valueOf(paramString));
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

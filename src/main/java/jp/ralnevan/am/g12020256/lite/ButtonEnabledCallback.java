/*
 * Enables or disables the six native footer buttons on MainActivity from flags the page sends over
 * the JS bridge. Each flag is read as a string and applied to its button only when it reads
 * exactly true or false. The reply then reports success.
 */
package jp.ralnevan.am.g12020256.lite;

import com.ralnevan.android.shellappsdk.webkit.JSBridgeCallback;
import com.ralnevan.android.shellappsdk.webkit.JSBridgeResponse;

import org.json.JSONException;
import org.json.JSONObject;

final class ButtonEnabledCallback
  implements JSBridgeCallback
{
  final MainActivity activity;

  ButtonEnabledCallback(MainActivity activity)
  {
    this.activity = activity;
  }

  public final void handleMessage(String messageName, JSONObject data, JSBridgeResponse response)
  {
    // A flag left unset here matches neither true nor false below, so its button keeps its current
    // state.
    String homeEnabled = "";
    String costumeEnabled = "";
    String gachaEnabled = "";
    String shopEnabled = "";
    String menuEnabled = "";
    String reloadEnabled = "";
    JSONObject result = new JSONObject();
    try
    {
      // getString turns a JSON boolean into its text, so both true and "true" reach the checks
      // below.
      if (!data.isNull("isBtnHomeEnabled"))
        homeEnabled = data.getString("isBtnHomeEnabled");
      if (!data.isNull("isBtnCostumeEnabled"))
        costumeEnabled = data.getString("isBtnCostumeEnabled");
      if (!data.isNull("isBtnGachaEnabled"))
        gachaEnabled = data.getString("isBtnGachaEnabled");
      if (!data.isNull("isBtnShopEnabled"))
        shopEnabled = data.getString("isBtnShopEnabled");
      if (!data.isNull("isBtnMenuEnabled"))
        menuEnabled = data.getString("isBtnMenuEnabled");
      if (!data.isNull("isBtnReloadEnabled"))
        reloadEnabled = data.getString("isBtnReloadEnabled");
      // The match is case-sensitive: values such as "TRUE", "1" or "yes" are ignored rather than
      // read as false.
      if (("true".equals(homeEnabled)) || ("false".equals(homeEnabled)))
        activity.mypageButton.setEnabled(Boolean.parseBoolean(homeEnabled));
      if (("true".equals(costumeEnabled)) || ("false".equals(costumeEnabled)))
        activity.costumeButton.setEnabled(Boolean.parseBoolean(costumeEnabled));
      if (("true".equals(gachaEnabled)) || ("false".equals(gachaEnabled)))
        activity.gachaButton.setEnabled(Boolean.parseBoolean(gachaEnabled));
      if (("true".equals(shopEnabled)) || ("false".equals(shopEnabled)))
        activity.shopButton.setEnabled(Boolean.parseBoolean(shopEnabled));
      if (("true".equals(menuEnabled)) || ("false".equals(menuEnabled)))
        activity.menuButton.setEnabled(Boolean.parseBoolean(menuEnabled));
      if (("true".equals(reloadEnabled)) || ("false".equals(reloadEnabled)))
        activity.reloadButton.setEnabled(Boolean.parseBoolean(reloadEnabled));
      // The reply is true whenever parsing succeeds, even if no button changed.
      result.put("result", true);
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

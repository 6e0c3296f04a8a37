package jp.ralnevan.am.g12020256.lite;

import com.ralnevan.android.shellappsdk.webkit.JSBridgeCallback;
import com.ralnevan.android.shellappsdk.webkit.JSBridgeResponse;

import it.partytrack.sdk.Track;

import org.json.JSONException;
import org.json.JSONObject;

final class PartyTrackPaymentCallback implements JSBridgeCallback
{
  final MainActivity activity;
  
  PartyTrackPaymentCallback(MainActivity paramMainActivity)
  {
    this.activity = paramMainActivity;
  }
  
  /**
   * Reports a payment from itemName, itemPrice, itemPriceCurrency and itemNum. If any field is
   * missing or not numeric, JSONException is thrown before Track.payment, and no response is
   * submitted.
   */
  public final void handleMessage(String paramString, JSONObject paramJSONObject, JSBridgeResponse paramJSBridgeResponse)
  {
    try
    {
      Track.payment(paramJSONObject.getString("itemName"), paramJSONObject.getInt("itemPrice"), paramJSONObject.getString("itemPriceCurrency"), paramJSONObject.getInt("itemNum"));
      JSONObject localJSONObject = new JSONObject();
      localJSONObject.put("msg", "partytrack payment 送信完了");
      paramJSBridgeResponse.submit(localJSONObject);
      return;
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
  }
}

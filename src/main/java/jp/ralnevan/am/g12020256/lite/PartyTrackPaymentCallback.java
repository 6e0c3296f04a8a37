/*
 * Reports a purchase to PartyTrack from a JS bridge message and answers with a fixed msg text.
 */
package jp.ralnevan.am.g12020256.lite;

import com.ralnevan.android.shellappsdk.webkit.JSBridgeCallback;
import com.ralnevan.android.shellappsdk.webkit.JSBridgeResponse;

import it.partytrack.sdk.Track;

import org.json.JSONException;
import org.json.JSONObject;

final class PartyTrackPaymentCallback implements JSBridgeCallback
{
  final MainActivity activity;
  
  PartyTrackPaymentCallback(MainActivity activity)
  {
    this.activity = activity;
  }
  
  public final void handleMessage(String messageName, JSONObject data, JSBridgeResponse response)
  {
    try
    {
      // All four keys must be present, and itemPrice and itemNum must read as integers. Otherwise
      // JSONException is thrown before Track.payment is called, and no reply is submitted.
      Track.payment(data.getString("itemName"), data.getInt("itemPrice"), data.getString("itemPriceCurrency"), data.getInt("itemNum"));
      JSONObject result = new JSONObject();
      result.put("msg", "partytrack payment 送信完了");
      response.submit(result);
      return;
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
  }
}

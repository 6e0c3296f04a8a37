package jp.ralnevan.am.g12020256.lite;

import com.ralnevan.android.shellappsdk.webkit.JSBridgeCallback;
import com.ralnevan.android.shellappsdk.webkit.JSBridgeResponse;

import it.partytrack.sdk.Track;

import org.json.JSONException;
import org.json.JSONObject;

final class PartyTrackDisableCallback implements JSBridgeCallback
{
  final MainActivity activity;
  
  PartyTrackDisableCallback(MainActivity paramMainActivity)
  {
    this.activity = paramMainActivity;
  }
  
  /**
   * Turns off advertisement optimization in the tracking SDK, then replies with a message. If
   * building the reply fails, no response is submitted.
   */
  public final void handleMessage(String paramString, JSONObject paramJSONObject, JSBridgeResponse paramJSBridgeResponse)
  {
    try
    {
      Track.disableAdvertisementOptimize();
      JSONObject localJSONObject = new JSONObject();
      localJSONObject.put("msg", "partytrack disable 処理完了");
      paramJSBridgeResponse.submit(localJSONObject);
      return;
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
  }
}

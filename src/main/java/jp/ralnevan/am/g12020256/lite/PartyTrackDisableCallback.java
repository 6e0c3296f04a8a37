/*
 * Turns off advertisement optimization in the PartyTrack SDK when the page asks over the JS
 * bridge, ignoring the message data. The reply carries only a fixed msg text saying the processing
 * completed. If building it throws a JSON error, nothing is submitted.
 */
package jp.ralnevan.am.g12020256.lite;

import com.ralnevan.android.shellappsdk.webkit.JSBridgeCallback;
import com.ralnevan.android.shellappsdk.webkit.JSBridgeResponse;

import it.partytrack.sdk.Track;

import org.json.JSONException;
import org.json.JSONObject;

final class PartyTrackDisableCallback implements JSBridgeCallback
{
  final MainActivity activity;
  
  PartyTrackDisableCallback(MainActivity activity)
  {
    this.activity = activity;
  }
  
  public final void handleMessage(String messageName, JSONObject data, JSBridgeResponse response)
  {
    try
    {
      Track.disableAdvertisementOptimize();
      JSONObject result = new JSONObject();
      result.put("msg", "partytrack disable 処理完了");
      response.submit(result);
      return;
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
  }
}

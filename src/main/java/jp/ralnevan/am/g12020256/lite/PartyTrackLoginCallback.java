/*
 * Sends a PartyTrack event when the page reports a login over the JS bridge.
 */
package jp.ralnevan.am.g12020256.lite;

import com.ralnevan.android.shellappsdk.webkit.JSBridgeCallback;
import com.ralnevan.android.shellappsdk.webkit.JSBridgeResponse;

import it.partytrack.sdk.Track;

import org.json.JSONException;
import org.json.JSONObject;

final class PartyTrackLoginCallback implements JSBridgeCallback
{
  final MainActivity activity;
  
  PartyTrackLoginCallback(MainActivity activity)
  {
    this.activity = activity;
  }
  
  public final void handleMessage(String messageName, JSONObject data, JSBridgeResponse response)
  {
    try
    {
      // control is required: without it JSONException is thrown and no reply goes out.
      String control = data.getString("control");
      JSONObject result = new JSONObject();
      // Only EVENT_LOGIN sends the event and adds bool true; any other control gets an empty reply
      // object.
      if ("EVENT_LOGIN".equals(control))
      {
        Track.event(31495);
        result.put("bool", true);
      }
      response.submit(result);
      return;
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
  }
}

package jp.ralnevan.am.g12020256.lite;

import com.ralnevan.android.shellappsdk.webkit.JSBridgeCallback;
import com.ralnevan.android.shellappsdk.webkit.JSBridgeResponse;

import it.partytrack.sdk.Track;

import org.json.JSONException;
import org.json.JSONObject;

final class PartyTrackLoginCallback implements JSBridgeCallback
{
  final MainActivity activity;
  
  PartyTrackLoginCallback(MainActivity paramMainActivity)
  {
    this.activity = paramMainActivity;
  }
  
  /**
   * Records the event only when control is EVENT_LOGIN, and then answers {"bool": true}. Any other
   * control gets an empty object. A missing control key sends no response.
   */
  public final void handleMessage(String paramString, JSONObject paramJSONObject, JSBridgeResponse paramJSBridgeResponse)
  {
    try
    {
      paramString = paramJSONObject.getString("control");
      paramJSONObject = new JSONObject();
      if ("EVENT_LOGIN".equals(paramString))
      {
        Track.event(31495);
        paramJSONObject.put("bool", true);
      }
      paramJSBridgeResponse.submit(paramJSONObject);
      return;
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
  }
}

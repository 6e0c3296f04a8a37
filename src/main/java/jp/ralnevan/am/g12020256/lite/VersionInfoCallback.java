/*
 * Answers a JS bridge request with the app's versionCode and versionName as held on MainActivity
 * and ignores the message data. A JSON error leaves the request without a reply.
 */
package jp.ralnevan.am.g12020256.lite;

import com.ralnevan.android.shellappsdk.webkit.JSBridgeCallback;
import com.ralnevan.android.shellappsdk.webkit.JSBridgeResponse;

import org.json.JSONException;
import org.json.JSONObject;

final class VersionInfoCallback
  implements JSBridgeCallback
{
  final MainActivity activity;

  VersionInfoCallback(MainActivity activity)
  {
    this.activity = activity;
  }

  public final void handleMessage(String messageName, JSONObject data, JSBridgeResponse response)
  {
    try
    {
      JSONObject result = new JSONObject();
      result.put("versionCode", activity.versionCode);
      result.put("versionName", activity.versionName);
      response.submit(result);
      return;
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
  }
}

package jp.ralnevan.am.g12020256.lite;

import com.ralnevan.android.shellappsdk.webkit.JSBridgeCallback;
import com.ralnevan.android.shellappsdk.webkit.JSBridgeResponse;

import org.json.JSONException;
import org.json.JSONObject;

final class VersionInfoCallback
  implements JSBridgeCallback
{
  final MainActivity activity;

  VersionInfoCallback(MainActivity paramMainActivity)
  {
    this.activity = paramMainActivity;
  }

  /**
   * Replies with the activity's version code and name; the message content is ignored.
   */
  public final void handleMessage(String paramString, JSONObject paramJSONObject, JSBridgeResponse paramJSBridgeResponse)
  {
    try
    {
      JSONObject localJSONObject = new JSONObject();
      localJSONObject.put("versionCode", activity.versionCode);
      localJSONObject.put("versionName", activity.versionName);
      paramJSBridgeResponse.submit(localJSONObject);
      return;
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
  }
}

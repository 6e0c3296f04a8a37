package jp.ralnevan.am.g12020256.lite;

import com.ralnevan.android.shellappsdk.webkit.JSBridgeCallback;
import com.ralnevan.android.shellappsdk.webkit.JSBridgeResponse;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

final class SeControlCallback
  implements JSBridgeCallback
{
  final MainActivity activity;

  SeControlCallback(MainActivity paramMainActivity)
  {
    this.activity = paramMainActivity;
  }

  /**
   * Handles one sound-effect command. The response, id, volume and reply object are activity
   * fields, so they persist from earlier messages; the result flag starts false for each one.
   */
  public final void handleMessage(String paramString, JSONObject paramJSONObject, JSBridgeResponse paramJSBridgeResponse)
  {
    try
    {
      activity.seResponse = paramJSBridgeResponse;
      // A missing control key throws JSONException, and no response is sent.
      paramString = paramJSONObject.getString("control");
      // Without id, the id from the previous message is reused.
      if (!paramJSONObject.isNull("id"))
        activity.seId = paramJSONObject.getString("id");
      // seVol is divided by 100 before use, so 80 gives 0.8. Without it, the previous volume is
      // kept.
      if (!paramJSONObject.isNull("seVol"))
        activity.seVolume = ((float)paramJSONObject.getDouble("seVol"));
      activity.seReply.put("control", paramString);
      activity.seReply.put("id", activity.seId);
      activity.seResult = false;
      // Keys are lower-cased with the default locale before the sound manager looks them up.
      if ("play".equals(paramString))
      {
        activity.soundManager.playSound(activity.seId.toLowerCase(Locale.getDefault()), activity.seVolume / 100.0F);
        activity.seResult = true;
      }
      if ("stop".equals(paramString))
      {
        activity.soundManager.stopSound(activity.seId.toLowerCase(Locale.getDefault()));
        activity.seResult = true;
      }
      if ("setMute".equals(paramString))
      {
        // Muting sets the volume to 0 but leaves seVolume unchanged, so unmuting restores it.
        if (Boolean.valueOf(paramJSONObject.getBoolean("isMute")).booleanValue())
          activity.soundManager.setSoundVolume(activity.seId.toLowerCase(Locale.getDefault()), 0.0F);
        else
          activity.soundManager.setSoundVolume(activity.seId.toLowerCase(Locale.getDefault()), activity.seVolume / 100.0F);
        activity.seResult = true;
      }
      if ("setVolume".equals(paramString))
      {
        activity.soundManager.setSoundVolume(activity.seId.toLowerCase(Locale.getDefault()), activity.seVolume / 100.0F);
        activity.seResult = true;
      }
      activity.seReply.put("result", activity.seResult);
      activity.seResponse.submit(activity.seReply);
      return;
    }
    catch (JSONException e)
    {
      e.printStackTrace();
      return;
    }
    catch (IllegalStateException e)
    {
      e.printStackTrace();
      return;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}

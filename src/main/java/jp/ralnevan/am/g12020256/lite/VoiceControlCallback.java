package jp.ralnevan.am.g12020256.lite;

import com.ralnevan.android.shellappsdk.webkit.JSBridgeCallback;
import com.ralnevan.android.shellappsdk.webkit.JSBridgeResponse;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

final class VoiceControlCallback
  implements JSBridgeCallback
{
  final MainActivity activity;

  VoiceControlCallback(MainActivity paramMainActivity)
  {
    this.activity = paramMainActivity;
  }

  /**
   * Handles one voice command through bgmManager. The response, id, volume and reply object are
   * activity fields, so they persist from earlier messages; the result flag starts false for each.
   */
  public final void handleMessage(String paramString, JSONObject paramJSONObject, JSBridgeResponse paramJSBridgeResponse)
  {
    try
    {
      activity.lastBridgeResponse = paramJSBridgeResponse;
      // A missing control key throws JSONException, and no response is sent.
      paramString = paramJSONObject.getString("control");
      if (!paramJSONObject.isNull("id"))
        activity.lastEvent = SoundManager2.stripVoPrefix(paramJSONObject.getString("id"));
      if (!paramJSONObject.isNull("voiVol"))
        activity.zoomScale = ((float)paramJSONObject.getDouble("voiVol"));
      activity.lastResult.put("control", paramString);
      activity.lastResult.put("id", activity.lastEvent);
      activity.loadingDone = false;
      // Keys are lower-cased with the default locale before lookup.
      if ("play".equals(paramString))
      {
        activity.bgmManager.play(activity.lastEvent.toLowerCase(Locale.getDefault()), activity.zoomScale / 100.0F);
        activity.loadingDone = true;
      }
      if ("stop".equals(paramString))
      {
        activity.bgmManager.stop(activity.lastEvent.toLowerCase(Locale.getDefault()));
        activity.loadingDone = true;
      }
      if ("setMute".equals(paramString))
      {
        // Muting sets the volume to 0 but leaves zoomScale unchanged, so unmuting restores it.
        if (Boolean.valueOf(paramJSONObject.getBoolean("isMute")).booleanValue())
          activity.bgmManager.setVolume(activity.lastEvent.toLowerCase(Locale.getDefault()), 0.0F);
        else
          activity.bgmManager.setVolume(activity.lastEvent.toLowerCase(Locale.getDefault()), activity.zoomScale / 100.0F);
        activity.loadingDone = true;
      }
      if ("setVolume".equals(paramString))
      {
        activity.bgmManager.setVolume(activity.lastEvent.toLowerCase(Locale.getDefault()), activity.zoomScale / 100.0F);
        activity.loadingDone = true;
      }
      activity.lastResult.put("result", activity.loadingDone);
      activity.lastBridgeResponse.submit(activity.lastResult);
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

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
   * Handles one voice command through voiceManager. The response, id, volume and reply object are
   * activity fields, so they persist from earlier messages; the result flag starts false for each.
   */
  public final void handleMessage(String paramString, JSONObject paramJSONObject, JSBridgeResponse paramJSBridgeResponse)
  {
    try
    {
      activity.voiceResponse = paramJSBridgeResponse;
      // A missing control key throws JSONException, and no response is sent.
      paramString = paramJSONObject.getString("control");
      if (!paramJSONObject.isNull("id"))
        activity.voiceId = VoiceManager.stripVoPrefix(paramJSONObject.getString("id"));
      if (!paramJSONObject.isNull("voiVol"))
        activity.voiceVolume = ((float)paramJSONObject.getDouble("voiVol"));
      activity.voiceReply.put("control", paramString);
      activity.voiceReply.put("id", activity.voiceId);
      activity.voiceResult = false;
      // Keys are lower-cased with the default locale before lookup.
      if ("play".equals(paramString))
      {
        activity.voiceManager.play(activity.voiceId.toLowerCase(Locale.getDefault()), activity.voiceVolume / 100.0F);
        activity.voiceResult = true;
      }
      if ("stop".equals(paramString))
      {
        activity.voiceManager.stop(activity.voiceId.toLowerCase(Locale.getDefault()));
        activity.voiceResult = true;
      }
      if ("setMute".equals(paramString))
      {
        // Muting sets the volume to 0 but leaves voiceVolume unchanged, so unmuting restores it.
        if (Boolean.valueOf(paramJSONObject.getBoolean("isMute")).booleanValue())
          activity.voiceManager.setVolume(activity.voiceId.toLowerCase(Locale.getDefault()), 0.0F);
        else
          activity.voiceManager.setVolume(activity.voiceId.toLowerCase(Locale.getDefault()), activity.voiceVolume / 100.0F);
        activity.voiceResult = true;
      }
      if ("setVolume".equals(paramString))
      {
        activity.voiceManager.setVolume(activity.voiceId.toLowerCase(Locale.getDefault()), activity.voiceVolume / 100.0F);
        activity.voiceResult = true;
      }
      activity.voiceReply.put("result", activity.voiceResult);
      activity.voiceResponse.submit(activity.voiceReply);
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

/*
 * Drives voice clips for the page. Each JS bridge message names a control and may carry an id and
 * volume, which are stored on MainActivity and applied through its voiceManager. The id loses its
 * two-character prefix before it is stored, and every command acts on it lowercased. Any exception
 * ends the call without a reply.
 */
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

  VoiceControlCallback(MainActivity activity)
  {
    this.activity = activity;
  }

  /**
   * Handles one voice command through voiceManager. The response, id, volume and reply object are
   * activity fields, so they persist from earlier messages; the result flag starts false for each.
   */
  public final void handleMessage(String messageName, JSONObject data, JSBridgeResponse response)
  {
    try
    {
      activity.voiceResponse = response;
      // control is required; without it JSONException skips the reply.
      String control = data.getString("control");
      // stripVoPrefix drops the first two characters, so id "voA01" is stored as "A01" and used as
      // "a01". A one-character id throws StringIndexOutOfBoundsException, which the last catch
      // absorbs without a reply.
      if (!data.isNull("id"))
        activity.voiceId = VoiceManager.stripVoPrefix(data.getString("id"));
      if (!data.isNull("voiVol"))
        activity.voiceVolume = ((float)data.getDouble("voiVol"));
      activity.voiceReply.put("control", control);
      activity.voiceReply.put("id", activity.voiceId);
      activity.voiceResult = false;
      if ("play".equals(control))
      {
        // voiceManager.play skips names it has not loaded, and stop and setVolume skip names never
        // played, but result is still set true.
        activity.voiceManager.play(activity.voiceId.toLowerCase(Locale.getDefault()), activity.voiceVolume / 100.0F);
        activity.voiceResult = true;
      }
      if ("stop".equals(control))
      {
        activity.voiceManager.stop(activity.voiceId.toLowerCase(Locale.getDefault()));
        activity.voiceResult = true;
      }
      if ("setMute".equals(control))
      {
        // Muting sets the volume to 0 but leaves voiceVolume unchanged, so unmuting restores it.
        if (data.getBoolean("isMute"))
          activity.voiceManager.setVolume(activity.voiceId.toLowerCase(Locale.getDefault()), 0.0F);
        else
          activity.voiceManager.setVolume(activity.voiceId.toLowerCase(Locale.getDefault()), activity.voiceVolume / 100.0F);
        activity.voiceResult = true;
      }
      if ("setVolume".equals(control))
      {
        activity.voiceManager.setVolume(activity.voiceId.toLowerCase(Locale.getDefault()), activity.voiceVolume / 100.0F);
        activity.voiceResult = true;
      }
      // An unknown control still gets a reply, with result false.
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

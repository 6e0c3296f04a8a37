/*
 * Drives sound effects for the page. Each JS bridge message names a control and may carry an id
 * and volume, which are stored on MainActivity and passed to its soundManager. play, stop, setMute
 * and setVolume each act on the lowercased id. The reply object kept on the activity is filled
 * with control, id and result and submitted through the stored response.
 */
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

  SeControlCallback(MainActivity activity)
  {
    this.activity = activity;
  }

  /**
   * Handles one sound-effect command. The response, id, volume and reply object are activity
   * fields, so they persist from earlier messages; the result flag starts false for each one.
   */
  public final void handleMessage(String messageName, JSONObject data, JSBridgeResponse response)
  {
    try
    {
      activity.seResponse = response;
      // control is required; without it JSONException skips the reply.
      String control = data.getString("control");
      // A message without an id acts on the id from the previous message.
      if (!data.isNull("id"))
        activity.seId = data.getString("id");
      if (!data.isNull("seVol"))
        activity.seVolume = ((float)data.getDouble("seVol"));
      // seReply is one shared object, so each call overwrites control, id and result and no stale
      // result survives.
      activity.seReply.put("control", control);
      activity.seReply.put("id", activity.seId);
      activity.seResult = false;
      if ("play".equals(control))
      {
        // seVol is divided by 100, so seVol 40 plays at 0.4; ids are lowercased with the default
        // locale before lookup.
        activity.soundManager.playSound(activity.seId.toLowerCase(Locale.getDefault()), activity.seVolume / 100.0F);
        activity.seResult = true;
      }
      if ("stop".equals(control))
      {
        activity.soundManager.stopSound(activity.seId.toLowerCase(Locale.getDefault()));
        activity.seResult = true;
      }
      if ("setMute".equals(control))
      {
        // Muting sets the volume to 0 but leaves seVolume unchanged, so unmuting restores it.
        if (data.getBoolean("isMute"))
          activity.soundManager.setSoundVolume(activity.seId.toLowerCase(Locale.getDefault()), 0.0F);
        else
          activity.soundManager.setSoundVolume(activity.seId.toLowerCase(Locale.getDefault()), activity.seVolume / 100.0F);
        activity.seResult = true;
      }
      if ("setVolume".equals(control))
      {
        activity.soundManager.setSoundVolume(activity.seId.toLowerCase(Locale.getDefault()), activity.seVolume / 100.0F);
        activity.seResult = true;
      }
      // An unknown control still gets a reply, with result false.
      activity.seReply.put("result", activity.seResult);
      activity.seResponse.submit(activity.seReply);
      return;
    }
    catch (JSONException e)
    {
      // None of the catches submits a reply, so the page gets no answer when a step fails.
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

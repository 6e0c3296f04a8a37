/*
 * Handles background-music commands from the page's JS bridge by driving one MediaPlayer kept on
 * MainActivity. Each message may carry a control name and a volume, and both are stored on the
 * activity so later messages reuse them. prepare creates or resets the player, and play, setMute,
 * setVolume and reset then act on it. Every path answers through response with a result flag,
 * including each caught exception. BgmPreparedListener sets the shared bgmResult flag when the
 * player reports that it is prepared.
 */
package jp.ralnevan.am.g12020256.lite;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.ralnevan.android.shellappsdk.webkit.JSBridgeCallback;
import com.ralnevan.android.shellappsdk.webkit.JSBridgeResponse;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

final class BgmControlCallback implements JSBridgeCallback
{
  final MainActivity activity;
  
  BgmControlCallback(MainActivity activity)
  {
    this.activity = activity;
  }
  
  public final void handleMessage(String messageName, JSONObject data, JSBridgeResponse response)
  {
    // Also the answer when a step throws, with result false.
    JSONObject result = new JSONObject();
    try
    {
      // Cleared first, so a message without a control key matches no branch below and gets result
      // false.
      this.activity.bgmControl = "";
      if (!data.isNull("control"))
      {
        this.activity.bgmControl = data.getString("control");
        result.put("control", this.activity.bgmControl);
      }
      // Stored whatever the control is, so a volume sent with prepare or play persists, and a
      // later setMute false or setVolume uses it.
      if (!data.isNull("bgmVol")) {
        this.activity.bgmVolume = (float)data.getDouble("bgmVol");
      }
      this.activity.bgmResult = false;
      result.put("result", false);
      if ("prepare".equals(this.activity.bgmControl))
      {
        // Only prepare reads url; a missing url throws JSONException and the reply stays at result
        // false.
        this.activity.bgmUrl = data.getString("url");
        // When bool is absent, bgmLooping keeps the value from the previous prepare.
        if (!data.isNull("bool")) {
          this.activity.bgmLooping = data.getBoolean("bool");
        }
        // reset returns an existing player to its idle state, which setDataSource requires; a new
        // player is created only when none exists yet.
        if (this.activity.mediaPlayer != null)
        {
          this.activity.mediaPlayer.reset();
        }
        else
        {
          this.activity.mediaPlayer = new MediaPlayer();
        }
        this.activity.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        this.activity.mediaPlayer.setDataSource(this.activity.bgmUrl);
        // bgmVolume is divided by 100 to give MediaPlayer's per-channel gain, so bgmVol 80 gives
        // 0.8 on both left and right.
        float f = this.activity.bgmVolume / 100.0F;
        this.activity.mediaPlayer.setVolume(f, f);
        this.activity.mediaPlayer.setLooping(this.activity.bgmLooping);
        // prepare is synchronous: it returns once the source is ready, or throws IOException or
        // IllegalStateException, and the catches answer those with result false.
        this.activity.mediaPlayer.prepare();
        this.activity.mediaPlayer.setOnPreparedListener(new BgmPreparedListener(this));
        // The reply carries bgmResult as it stands now; BgmPreparedListener sets it true only when
        // its callback runs.
        result.put("result", this.activity.bgmResult);
        response.submit(result);
        return;
      }
      // play, setMute, setVolume and reset need a player from an earlier prepare. Without one they
      // throw NullPointerException, which the last catch answers with result false.
      if ("play".equals(this.activity.bgmControl))
      {
        this.activity.mediaPlayer.start();
        this.activity.bgmResult = true;
      }
      if ("setMute".equals(this.activity.bgmControl))
      {
        if (data.getBoolean("bool")) {
          this.activity.mediaPlayer.setVolume(0.0F, 0.0F);
        } else {
          this.activity.mediaPlayer.setVolume(this.activity.bgmVolume / 100.0F, this.activity.bgmVolume / 100.0F);
        }
        this.activity.bgmResult = true;
      }
      if ("setVolume".equals(this.activity.bgmControl))
      {
        this.activity.mediaPlayer.setVolume(this.activity.bgmVolume / 100.0F, this.activity.bgmVolume / 100.0F);
        this.activity.bgmResult = true;
      }
      if ("reset".equals(this.activity.bgmControl))
      {
        this.activity.mediaPlayer.reset();
        this.activity.bgmResult = true;
      }
      // Only the four named controls set true; any other control name still gets a reply, with
      // result false.
      result.put("result", this.activity.bgmResult);
      response.submit(result);
      return;
    }
    catch (JSONException e)
    {
      e.printStackTrace();
      response.submit(result);
      return;
    }
    catch (IllegalStateException e)
    {
      e.printStackTrace();
      response.submit(result);
      return;
    }
    catch (IOException e)
    {
      e.printStackTrace();
      response.submit(result);
      return;
    }
    catch (Exception e)
    {
      e.printStackTrace();
      response.submit(result);
    }
  }
}

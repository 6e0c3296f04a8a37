package jp.ralnevan.am.g12020256.lite;

import android.media.MediaPlayer;

import com.ralnevan.android.shellappsdk.webkit.JSBridgeCallback;
import com.ralnevan.android.shellappsdk.webkit.JSBridgeResponse;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

final class BgmControlCallback implements JSBridgeCallback
{
  final MainActivity activity;
  
  BgmControlCallback(MainActivity paramMainActivity)
  {
    this.activity = paramMainActivity;
  }
  
  /**
   * Handles one BGM command per message. bgmControl, bgmVolume, bgmLooping and bgmResult are
   * activity fields, so their values carry over between calls.
   */
  public final void handleMessage(String paramString, JSONObject paramJSONObject, JSBridgeResponse paramJSBridgeResponse)
  {
    // Also the answer when a step throws, with result false.
    JSONObject localJSONObject = new JSONObject();
    try
    {
      // Cleared on every call, so a message without control runs no branch and answers with result
      // false.
      this.activity.bgmControl = "";
      if (!paramJSONObject.isNull("control"))
      {
        this.activity.bgmControl = paramJSONObject.getString("control");
        localJSONObject.put("control", this.activity.bgmControl);
      }
      if (!paramJSONObject.isNull("bgmVol")) {
        // bgmVol is divided by 100 before use, so 50 gives 0.5. It is stored for later setMute and
        // setVolume calls.
        this.activity.bgmVolume = (float)paramJSONObject.getDouble("bgmVol");
      }
      this.activity.bgmResult = false;
      localJSONObject.put("result", false);
      if ("prepare".equals(this.activity.bgmControl))
      {
        this.activity.bgmUrl = paramJSONObject.getString("url");
        if (!paramJSONObject.isNull("bool")) {
          this.activity.bgmLooping = paramJSONObject.getBoolean("bool");
        }
        // An existing player is reset rather than replaced, so it can take a new data source.
        if (this.activity.mediaPlayer != null)
        {
          this.activity.mediaPlayer.reset();
        }
        else
        {
          this.activity.mediaPlayer = new MediaPlayer();
        }
        this.activity.mediaPlayer.setAudioStreamType(3);
        this.activity.mediaPlayer.setDataSource(this.activity.bgmUrl);
        float f = this.activity.bgmVolume / 100.0F;
        this.activity.mediaPlayer.setVolume(f, f);
        this.activity.mediaPlayer.setLooping(this.activity.bgmLooping);
        // prepare() is synchronous; a url that cannot be read throws IOException.
        this.activity.mediaPlayer.prepare();
        this.activity.mediaPlayer.setOnPreparedListener(new BgmPreparedListener(this));
        localJSONObject.put("result", this.activity.bgmResult);
        paramJSBridgeResponse.submit(localJSONObject);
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
        // Muting sets the volume to 0 but leaves bgmVolume unchanged, so unmuting restores the
        // stored level.
        if (Boolean.valueOf(paramJSONObject.getBoolean("bool")).booleanValue()) {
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
      localJSONObject.put("result", this.activity.bgmResult);
      paramJSBridgeResponse.submit(localJSONObject);
      return;
    }
    catch (JSONException e)
    {
      e.printStackTrace();
      paramJSBridgeResponse.submit(localJSONObject);
      return;
    }
    catch (IllegalStateException e)
    {
      e.printStackTrace();
      paramJSBridgeResponse.submit(localJSONObject);
      return;
    }
    catch (IOException e)
    {
      e.printStackTrace();
      paramJSBridgeResponse.submit(localJSONObject);
      return;
    }
    catch (Exception e)
    {
      e.printStackTrace();
      paramJSBridgeResponse.submit(localJSONObject);
    }
  }
}

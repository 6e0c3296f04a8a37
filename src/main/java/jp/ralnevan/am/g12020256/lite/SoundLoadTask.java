package jp.ralnevan.am.g12020256.lite;

import android.content.Context;
import android.media.SoundPool;
import android.os.AsyncTask;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads each raw sound whose resource name starts with the prefix into the pool, keyed by the
 * name without the prefix, and hands the pool and the new map to the listener on the UI thread.
 */
final class SoundLoadTask extends AsyncTask<Void, Void, Map>
{
  private final SoundPool pool;
  private final String prefix;
  private final Map sounds;
  private final Context context;
  private final SoundLoadListener listener;

  SoundLoadTask(SoundPool pool, String prefix, Map sounds, Context context, SoundLoadListener listener)
  {
    this.pool = pool;
    this.prefix = prefix;
    this.sounds = sounds;
    this.context = context;
    this.listener = listener;
  }

  protected final Map doInBackground(Void... params)
  {
    Map loaded = new HashMap(this.sounds);
    for (Field field : R.raw.class.getFields())
    {
      String name = field.getName();
      if (name.startsWith(this.prefix))
      {
        try
        {
          loaded.put(name.substring(this.prefix.length()), Integer.valueOf(this.pool.load(this.context, field.getInt(null), 1)));
        }
        catch (IllegalAccessException e)
        {
          e.printStackTrace();
        }
      }
    }
    return loaded;
  }

  protected final void onPostExecute(Map loaded)
  {
    this.listener.onSoundsLoaded(this.pool, loaded);
  }
}

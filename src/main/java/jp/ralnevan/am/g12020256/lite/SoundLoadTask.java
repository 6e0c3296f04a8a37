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

  SoundLoadTask(SoundPool paramSoundPool, String paramString, Map paramMap, Context paramContext, SoundLoadListener paramSoundLoadListener)
  {
    this.pool = paramSoundPool;
    this.prefix = paramString;
    this.sounds = paramMap;
    this.context = paramContext;
    this.listener = paramSoundLoadListener;
  }

  protected final Map doInBackground(Void... paramVarArgs)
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

  protected final void onPostExecute(Map paramMap)
  {
    this.listener.onSoundsLoaded(this.pool, paramMap);
  }
}

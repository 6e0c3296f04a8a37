/*
 * Downloads an image over HTTP on an AsyncTask background thread and decodes it into a Bitmap. The
 * result is null when the URL is malformed or when fetching or decoding fails. Subclasses receive
 * the result in onPostExecute.
 */
package com.ralnevan.android.shellappsdk.remotenotification;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.ralnevan.android.shellappsdk.util.AppLog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

class BitmapLoader extends AsyncTask {
	protected Bitmap loadBitmap(String... params) {
		Bitmap bitmap = null;
		HttpURLConnection connection = null;
		try {
			URL url = new URL(params[0]);
			connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.connect();
			InputStream input = connection.getInputStream();
			// decodeStream returns null for data it cannot decode, so a null bitmap can come back
			// without any exception.
			bitmap = BitmapFactory.decodeStream(input);
		} catch (MalformedURLException e) {
			AppLog.error("GcmIntentService", "Image URL is malformed: " + params[0]);
			e.printStackTrace();
		} catch (Exception e) {
			AppLog.error("GcmIntentService", "Image not found at URL: " + params[0]);
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return bitmap;
	}

	@Override
	protected Object doInBackground(Object... params) {
		// Only params[0] is read. The cast works because callers pass a String array, as in
		// execute(new String[]{...}).
		return loadBitmap((String[])params);
	}
}

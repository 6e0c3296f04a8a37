package jp.obtarel.nbpfshellappsdk.http.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cookie store for the HTTP client that keeps its cookies in the context's SharedPreferences, so a
 * new instance for the same context starts with the cookies an earlier one stored. Expired cookies
 * are dropped when the store is loaded and whenever it is read or written.
 */
public class HttpHelper implements CookieStore {

	private static final String PREFERENCES_NAME = "jp.obtarel.nbpfshellappsdk.http.util.HttpHelper";
	private static final String COOKIES_KEY = "cookies";

	private final SharedPreferences preferences;

	/**
	 * Keyed by lower-case name, lower-case domain and path, the fields HttpCookie.equals compares,
	 * so an equal cookie replaces the one stored before it.
	 */
	private final Map<String, StoredCookie> cookies = new LinkedHashMap<String, StoredCookie>();

	/**
	 * A cookie, the URI it was received from and its expiry time in milliseconds (-1 for a cookie
	 * without max-age).
	 */
	private static class StoredCookie {
		URI uri;
		HttpCookie cookie;
		long expiry;
	}

	public HttpHelper(Context context) {
		this.preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		load();
	}

	/**
	 * Adds every cookie in the list as received from uri.
	 */
	public void addCookies(URI uri, List<HttpCookie> cookies) {
		for (HttpCookie cookie : cookies) {
			add(uri, cookie);
		}
	}

	@Override
	public synchronized void add(URI uri, HttpCookie cookie) {
		if (cookie == null) {
			throw new NullPointerException("cookie is null");
		}
		// As in the in-memory store, an equal cookie is replaced, and max-age 0 only removes it.
		cookies.remove(keyOf(cookie));
		if (cookie.getMaxAge() != 0) {
			StoredCookie stored = new StoredCookie();
			stored.uri = effectiveUri(uri);
			stored.cookie = cookie;
			stored.expiry = cookie.getMaxAge() < 0 ? -1 : System.currentTimeMillis() + cookie.getMaxAge() * 1000L;
			cookies.put(keyOf(cookie), stored);
		}
		save();
	}

	/**
	 * Cookies whose domain matches the host of uri, and cookies received from that host.
	 */
	@Override
	public synchronized List<HttpCookie> get(URI uri) {
		if (uri == null) {
			throw new NullPointerException("uri is null");
		}
		removeExpired();
		URI effectiveUri = effectiveUri(uri);
		List<HttpCookie> result = new ArrayList<HttpCookie>();
		for (StoredCookie stored : cookies.values()) {
			if (HttpCookie.domainMatches(stored.cookie.getDomain(), uri.getHost())
					|| (stored.uri != null && stored.uri.equals(effectiveUri))) {
				result.add(stored.cookie);
			}
		}
		return Collections.unmodifiableList(result);
	}

	@Override
	public synchronized List<HttpCookie> getCookies() {
		removeExpired();
		List<HttpCookie> result = new ArrayList<HttpCookie>();
		for (StoredCookie stored : cookies.values()) {
			result.add(stored.cookie);
		}
		return Collections.unmodifiableList(result);
	}

	@Override
	public synchronized List<URI> getURIs() {
		removeExpired();
		List<URI> result = new ArrayList<URI>();
		for (StoredCookie stored : cookies.values()) {
			if (stored.uri != null && !result.contains(stored.uri)) {
				result.add(stored.uri);
			}
		}
		return Collections.unmodifiableList(result);
	}

	@Override
	public synchronized boolean remove(URI uri, HttpCookie cookie) {
		if (cookie == null) {
			throw new NullPointerException("cookie is null");
		}
		boolean removed = cookies.remove(keyOf(cookie)) != null;
		save();
		return removed;
	}

	@Override
	public synchronized boolean removeAll() {
		boolean removed = !cookies.isEmpty();
		cookies.clear();
		save();
		return removed;
	}

	@Override
	public String toString() {
		return getCookies().toString();
	}

	private static String keyOf(HttpCookie cookie) {
		String domain = cookie.getDomain() == null ? "" : cookie.getDomain().toLowerCase();
		return cookie.getName().toLowerCase() + ";" + domain + ";" + cookie.getPath();
	}

	/**
	 * Cookies are kept per host, so the URI is cut down to its scheme and host.
	 */
	private static URI effectiveUri(URI uri) {
		if (uri == null) {
			return null;
		}
		try {
			return new URI(uri.getScheme(), uri.getHost(), null, null);
		} catch (URISyntaxException e) {
			return uri;
		}
	}

	/**
	 * A cookie counts as expired by its own max-age, so one whose max-age a caller set to 0 after
	 * storing it is dropped here as well.
	 */
	private void removeExpired() {
		boolean changed = false;
		for (Iterator<StoredCookie> it = cookies.values().iterator(); it.hasNext(); ) {
			if (it.next().cookie.hasExpired()) {
				it.remove();
				changed = true;
			}
		}
		if (changed) {
			save();
		}
	}

	private void save() {
		for (Iterator<StoredCookie> it = cookies.values().iterator(); it.hasNext(); ) {
			if (it.next().cookie.hasExpired()) {
				it.remove();
			}
		}
		JSONArray array = new JSONArray();
		try {
			for (StoredCookie stored : cookies.values()) {
				HttpCookie cookie = stored.cookie;
				JSONObject json = new JSONObject();
				json.put("uri", stored.uri == null ? null : stored.uri.toString());
				json.put("expiry", stored.expiry);
				json.put("name", cookie.getName());
				json.put("value", cookie.getValue());
				json.put("domain", cookie.getDomain());
				json.put("path", cookie.getPath());
				json.put("portlist", cookie.getPortlist());
				json.put("secure", cookie.getSecure());
				json.put("httpOnly", cookie.isHttpOnly());
				json.put("discard", cookie.getDiscard());
				json.put("version", cookie.getVersion());
				array.put(json);
			}
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		preferences.edit().putString(COOKIES_KEY, array.toString()).apply();
	}

	/**
	 * Restores the stored cookies, giving each the max-age that remains until its expiry. Cookies
	 * whose expiry has passed are not restored.
	 */
	private void load() {
		String stored = preferences.getString(COOKIES_KEY, null);
		if (stored == null) {
			return;
		}
		long now = System.currentTimeMillis();
		boolean dropped = false;
		try {
			JSONArray array = new JSONArray(stored);
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);
				long expiry = json.getLong("expiry");
				if (expiry >= 0 && expiry <= now) {
					dropped = true;
					continue;
				}
				HttpCookie cookie = new HttpCookie(json.getString("name"), json.optString("value", null));
				cookie.setDomain(json.optString("domain", null));
				cookie.setPath(json.optString("path", null));
				cookie.setPortlist(json.optString("portlist", null));
				cookie.setSecure(json.optBoolean("secure"));
				cookie.setHttpOnly(json.optBoolean("httpOnly"));
				cookie.setDiscard(json.optBoolean("discard"));
				cookie.setVersion(json.optInt("version"));
				cookie.setMaxAge(expiry < 0 ? -1 : (expiry - now) / 1000);

				StoredCookie storedCookie = new StoredCookie();
				String uri = json.optString("uri", null);
				storedCookie.uri = uri == null ? null : new URI(uri);
				storedCookie.cookie = cookie;
				storedCookie.expiry = expiry;
				cookies.put(keyOf(cookie), storedCookie);
			}
		} catch (JSONException e) {
			throw new RuntimeException(e);
		} catch (URISyntaxException e) {
			throw new RuntimeException(e);
		}
		if (dropped) {
			save();
		}
	}
}

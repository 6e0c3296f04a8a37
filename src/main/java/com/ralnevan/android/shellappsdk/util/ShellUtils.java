package com.ralnevan.android.shellappsdk.util;

import android.net.Uri;

import com.ralnevan.android.shellappsdk.AppConfig;
import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.UserAgentConfig;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import jp.obtarel.nbpfshellappsdk.http.HttpClient;
import jp.obtarel.nbpfshellappsdk.http.HttpRequest;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers for intent URIs, signed request tokens, JSON and map conversion, and HTTP
 * headers.
 */
public class ShellUtils {

	public static final Charset UTF8 = Charset.forName("UTF-8");

	/**
	 * Build an intent: URI to forward
	 */
	public static Uri buildIntentUri(RalnevanContext context, RalnevanSession session) {
		// For example, package "com.example.game" gives the fragment
		// "Intent;scheme=ralnevan-client;package=com.example.game;end". isRalnevanUri recognises this
		// shape.
		String fragment = String.format("Intent;" +
				/* scheme= */ "scheme=%s;" +
				/* package= */ "package=%s;" +
				/* end */ "end", 
				"ralnevan-client",
				context.getApplicationInfo().getPackageName());
		return new Uri.Builder()
		        // the refresh token is carried in the authority part
				.scheme("intent")
				.authority(session.getRefreshToken())
				.fragment(fragment)
		        .build();
	}

	/**
	 * Return the origin of a URL, i.e. its scheme and authority.
	 */
	public static String getOrigin(Uri url) {
		return url.getScheme() + "://" + url.getAuthority();
	}

	/**
	 * Builds an HS256 token whose claims carry req. Each call calls nextSequence once for jti. The
	 * alg is fixed to HS256, so the checked exceptions are only rethrown unchecked.
	 */
	public static String createSignedRequestToken(RalnevanContext ralnevanContext, RalnevanSession ralnevanSession, JSONObject req) {
		AppConfig credentials = ralnevanContext.getCredentialStore();

		String token;
		try {
			JSONObject header = new JSONObject();
			header.put("alg", "HS256");
			header.put("kid", credentials.getClientId());

			JSONObject claimsSet = new JSONObject();
			claimsSet.put("jti", ralnevanSession.nextSequence());
			claimsSet.put("iss", ralnevanContext.getApplicationInfo().getPackageName());
			claimsSet.put("aud", ralnevanSession.getStore().getConnectOrigin());
			claimsSet.put("sub", ralnevanSession.getRefreshToken());
			claimsSet.put("iat", ralnevanContext.getCurrentTimeSeconds());
			claimsSet.put("request", req);

			byte[] password = credentials.getClientSecret().getBytes(UTF8);
			JWT jwt = new JWT(header, claimsSet);
			token = jwt.sign(password);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		} catch (JWTFormatException e) {
			throw new RuntimeException(e);
		}
		return token;
	}

	public static String lastElement(List<String> list) {
		// A null list gives null, but an empty list throws IndexOutOfBoundsException.
		return list ==  null ? null : list.get(list.size() - 1);
	}

	public static Map parseNameValuePairs(String query) {
		List pairs = UrlUtils.parseQueryPairs(query);
		Map nameValuePairs = new HashMap();
		// Duplicate names keep the value of the last pair.
		for (Pair pair : (List<Pair>) pairs) {
			nameValuePairs.put(pair.getFirst(), pair.getSecond());
		}
		return nameValuePairs;
	}

	public static Map jsonToMap(JSONObject json) {
		Map map = new HashMap();
		Iterator<String> keysItr = json.keys();
		while (keysItr.hasNext()) {
			String key = keysItr.next();
			String value;
			try {
				// getString turns every value into a string, so nested objects end up as their
				// JSON text.
				value = json.getString(key);
			} catch (JSONException e) {
				throw new RuntimeException(e);
			}
			map.put(key, value);
		}
		return map;
	}

	public static HttpRequest buildHttpHeaders(RalnevanSession shellSession, HttpClient client) {
		// Carries only the User-Agent and X-Requested-With headers.
		HttpRequest httpReq = new HttpRequest();
		httpReq.addHeader("User-Agent", shellSession.getUserAgent());
		String xRequestedWith = UserAgentConfig.getInstance().getXRequestedWithHttpClient();
		httpReq.addHeader("X-Requested-With", xRequestedWith);
		return httpReq;
	}

	public static JSONObject errorJson(String error, String errorDescription) {
		JSONObject json = new JSONObject();
		try {
			json.put("error", error);
			json.put("error_description", errorDescription);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		return json;
	}

	public static JSONObject mapToJson(Map map) {
		return new JSONObject(map);
	}

	public static void appendQueryParams(Uri.Builder builder, Map<String, String> params) {
		for (Map.Entry<String, String> entry : params.entrySet()) {
			builder.appendQueryParameter(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Check if the specified url points to the Ralnevan App.  This is the case if one of the following holds:
	 * <ol>
	 * <li> Scheme = intent, Host = originUri, Fragment contains "scheme=ralnevan-client;"
	 * <li> Scheme = ralnevan-client, Host = originUri
	 * </ol>
	 * @param originUri
	 * @param url  URL to test (must be absolute)
	 * @return true if the specified url is Ralnevan App.
	 */
	public static boolean isRalnevanUri(String originUri, Uri url) {
		// && binds tighter than ||, so this is (intent case) || (ralnevan-client case). The host
		// comparison is exact, and a relative url fails both cases.
		return "intent".equals(url.getScheme())
				&& originUri.equals(url.getHost())
				&& url.getFragment() != null
				&& url.getFragment().contains("scheme=ralnevan-client;")
			|| "ralnevan-client".equals(url.getScheme())
				&& originUri.equals(url.getHost());
	}
}

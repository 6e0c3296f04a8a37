/*
 * Every method is static, and the class keeps no state of its own: cookies live in the WebView
 * CookieManager singleton or in the HttpHelper passed in. setCookies turns each HttpCookie into a
 * Set-Cookie string for the CookieManager, and getCookieMap reads that manager's cookie string
 * back into a name-to-value map. clearCookies expires cookies in the CookieManager by rewriting
 * them with a past expiry, and expireCookies sets the max age of matching HttpHelper cookies to
 * zero. Invalid names, values or hosts are only logged, and the cookie is still written.
 */
package com.ralnevan.android.shellappsdk.util;

import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import jp.obtarel.nbpfshellappsdk.http.util.HttpHelper;

import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.client.utils.DateUtils;

/**
 * Moves cookies between java.net.HttpCookie, the WebView CookieManager and the persistent HttpHelper store.
 */
public class CookieUtils {
	/**
	 * For example, name "sid", value "abc", max age 3600, domain ".example.com", path "/" and
	 * secure give "sid=abc; Expires=<now plus one hour, formatted by DateUtils>;
	 * Domain=.example.com; Path=/; Secure". A negative max age (a session cookie) writes no
	 * Expires.
	 */
	private static String buildSetCookieHeader(Uri url, HttpCookie httpCookie) {
		// check that name and value only use allowed characters
		if (!httpCookie.getName().matches("[0-9A-Za-z!#$%&'*+\\-.^_`|~]+")) {
			AppLog.warn("CookieUtils", "Cookie name is invalid: " + httpCookie.getName());
		}
		if (!httpCookie.getValue().matches("[0-9A-Za-z!#$%&'()*+\\-./:<=>?@\\[\\]^_`{|}~]*")) {
			AppLog.warn("CookieUtils", "Cookie value is invalid: " + httpCookie.getValue());
		}

		// build Set-Cookie header string
		StringBuffer buf = new StringBuffer();
		buf.append(httpCookie.getName());
		buf.append('=');
		buf.append(httpCookie.getValue());
		if (httpCookie.getMaxAge() >= 0) {
			Date expires = new Date(System.currentTimeMillis() + httpCookie.getMaxAge() * 1000L);
			if (expires != null) {
				buf.append("; Expires=");
				buf.append(DateUtils.formatDate(expires));
			}
		}
		String domain = httpCookie.getDomain();
		if (domain != null) {
			// only domains starting with "." are written; a host cookie must match the url's host
			if (domain.startsWith(".")) {
				buf.append("; Domain=");
				buf.append(domain);
			} else if (!domain.equals(url.getHost())) {
				AppLog.warn("CookieUtils", "Host cookie is specified, but host doesn't match specified url: domain=" + domain + ", url=" + url);
			}
		}
		String path = httpCookie.getPath();
		if (path != null) {
			buf.append("; Path=");
			buf.append(path);
		}
		if (httpCookie.getSecure()) {
			buf.append("; Secure");
		}
		// Version, Port, Discard, Comment and CommentURL are not written
		return buf.toString();
	}

	/**
	 * For example, "a=1; b; c=x=y" gives {a="1", b=""}: "c=x=y" splits into three parts and is
	 * dropped. A repeated name keeps its last value, and a null cookie string gives an empty map.
	 */
	public static Map getCookieMap(CookieManager cm, String url) {
		String cookie = cm.getCookie(url);
		if (cookie == null) {
			return new HashMap();
		}
		Map map = new HashMap();
		String[] cookies = cookie.split(";");
		for (String str : cookies) {
			String[] s = str.split("=");
			if (s.length == 1) {
				// entries without "=" are stored with an empty value
				map.put(s[0].trim(), "");
			}
			if (s.length == 2) {
				map.put(s[0].trim(), s[1].trim());
			}
		}
		return map;
	}

	public static void clearCookies(String url) {
		CookieManager cm = CookieManager.getInstance();
		AppLog.verbose("CookieUtils", "cookies pre: " + cm.getCookie(url));
		Map cookies = getCookieMap(cm, url);
		Iterator itr = cookies.keySet().iterator();
		while (itr.hasNext()) {
			String key = (String) itr.next();
			// Rewriting each name with an expiry in the past lets removeExpiredCookie drop it in
			// the next step.
			cm.setCookie(url, key + "=null;expires=Thu, 01 Jan 1970 00:00:00 GMT");
		}
		cm.removeExpiredCookie();
		AppLog.verbose("CookieUtils", "cookies post: " + cm.getCookie(url));
	}

	public static void setCookies(String url, List cookies) {
		CookieManager cm = CookieManager.getInstance();
		for (Iterator it = cookies.iterator(); it.hasNext(); ) {
			HttpCookie httpCookie = (HttpCookie) it.next();
			String set_cookie_header = buildSetCookieHeader(Uri.parse(url), httpCookie);
			cm.setCookie(url, set_cookie_header);
			AppLog.verbose("CookieUtils", "adding cookie to CookieManager: " + url + ", " + set_cookie_header);
		}
		// CookieSyncManager.getInstance throws IllegalStateException unless
		// CookieSyncManager.createInstance has been called earlier in the process.
		CookieSyncManager.getInstance().sync();
	}

	/**
	 * The loop only logs. A url that is not a valid URI prints a stack trace and stores nothing.
	 */
	public static void storeCookies(String url, List cookies, HttpHelper cookieStore) {
		for (Iterator it = cookies.iterator(); it.hasNext(); ) {
			HttpCookie httpCookie = (HttpCookie) it.next();
			AppLog.verbose("CookieUtils", "adding cookie to PersistentCookieStore: " + httpCookie);
		}
		try {
            cookieStore.addCookies(new URI(url), cookies);
        } catch (URISyntaxException e) {
	        e.printStackTrace();
        }
	}

	public static void expireCookies(String url, HttpHelper cookieStore) {
		// Expires the stored cookies whose domain equals the host of url.
		List cookies = null;
        try {
            cookies = cookieStore.get(new URI(url));
        } catch (URISyntaxException e) {
	        e.printStackTrace();
	        return;
        }
		AppLog.verbose("CookieUtils", "cookies pre: " + cookies);
        String host = Uri.parse(url).getHost();
		// setMaxAge(0) changes the cookie objects that get returned; the post log then reads
		// getCookies from the store.
		for (Iterator iterator = cookies.iterator(); iterator.hasNext(); ) {
			HttpCookie cookie = (HttpCookie) iterator.next();
			if (matchesDomain(cookie, host)) {
				cookie.setMaxAge(0);
			}
		}
		AppLog.verbose("CookieUtils", "cookies post: " + cookieStore.getCookies());
	}
	
	/**
	 * Exact, case-sensitive comparison: domain ".example.com" does not match host "example.com",
	 * and a null domain never matches.
	 */
	private static boolean matchesDomain(HttpCookie cookie, String host) {
		String domain = cookie.getDomain();
		if (domain == null) {
			return false;
		} else {
			return host.equals(domain);
		}
	}
}

/*
 * Checks HttpHelper as a lasting cookie store: cookies added through one instance are seen by new
 * instances on the same context, expired ones drop out, and lookups return only the asked domain's
 * cookies.
 */
package jp.obtarel.nbpfshellappsdk.http.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.ralnevan.android.shellappsdk.util.CookieUtils;

import java.net.HttpCookie;
import java.net.URI;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpHelperTest {

    @Test
    public void keepsCookiesAcrossInstancesAndDropsExpiredOnes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        URI uri = new URI("https://connect.example/");
        HttpCookie lasting = new HttpCookie("sid", "abc");
        lasting.setDomain("connect.example");
        lasting.setPath("/");
        lasting.setMaxAge(3600);
        HttpCookie brief = new HttpCookie("tmp", "1");
        brief.setDomain("connect.example");
        brief.setPath("/");
        // A max age of 2 seconds, so the 2.1-second sleep below outlives it while the one-hour
        // cookie remains.
        brief.setMaxAge(2);
        new HttpHelper(context).addCookies(uri, Arrays.asList(lasting, brief));

        // A new instance sees both cookies, so they outlive the instance that added them.
        assertEquals(2, new HttpHelper(context).get(uri).size());
        Thread.sleep(2100);

        HttpHelper reloaded = new HttpHelper(context);
        assertEquals(1, reloaded.get(uri).size());
        assertEquals("abc", reloaded.get(uri).get(0).getValue());
        assertEquals(0, reloaded.get(new URI("https://other.example/")).size());
    }

    @Test
    public void expiringCookiesForAUrlThatIsNoUriLeavesTheStoreAlone() throws Exception {
        HttpHelper store = new HttpHelper(RuntimeEnvironment.getApplication());
        HttpCookie sid = new HttpCookie("sid", "abc");
        sid.setDomain("connect.example");
        sid.setPath("/");
        sid.setMaxAge(3600);
        store.addCookies(new URI("https://connect.example/"), Arrays.asList(sid));

        // The space in the host makes the URL no valid URI; expireCookies must then leave the
        // stored cookie alone, as the count of 1 shows.
        CookieUtils.expireCookies("https://connect example/", store);
        assertEquals(1, store.get(new URI("https://connect.example/")).size());
    }
}

/*
 * Fetches a page by URL and pulls out the text of the first element with
 * itemprop="softwareVersion" using a regular expression, delivering it in a ScrapeResult. The
 * request carries no cookies or session headers, and HTTP failures go straight to onFailure.
 */
package com.ralnevan.android.shellappsdk.request;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.util.AppLog;
import jp.obtarel.nbpfshellappsdk.http.HttpClient;
import jp.obtarel.nbpfshellappsdk.http.HttpRequest;
import jp.obtarel.nbpfshellappsdk.http.ResponseHandler;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GooglePlayScraper {

    public interface GooglePlayScraperCallback {
        void onSuccess(ScrapeResult result);

        void onFailure(Throwable error);
    }

    public static class ScrapeResult {

        private String version;

        ScrapeResult(String version) {
            this.version = version;
        }

        public String getVersion() {
            return version;
        }
    }

    /**
     * The context is not kept; the scraper holds no state between calls.
     */
    public GooglePlayScraper(RalnevanContext context) {
    }

    private String extractItemProp(String html, String itemprop) {
        // The property name is quoted, the rest of the tag is skipped, and the text up to the next
        // '<' is captured. For example, <span itemprop="softwareVersion"> 2.3.1 </span> yields
        // "2.3.1". If a child tag comes first, as in <div itemprop="softwareVersion"><span>, the
        // capture is "".
        Pattern pattern = Pattern.compile("itemprop=\"" + Pattern.quote(itemprop) + "\"[^>]*>([^<]*)<");
        Matcher matcher = pattern.matcher(html);

        if (matcher.find()) {
            String text = matcher.group(1);

            if (text != null) {
                text = text.trim();
            }

            return text;
        }
        else {
            // No matching element gives null, which the caller passes on as the version.
            return null;
        }
    }

    public void scrape(String url, final GooglePlayScraperCallback callback) {
        HttpClient httpClient = new HttpClient();
        // No cookie store and no session headers: the page is fetched without the Ralnevan session.
        httpClient.setCookieStore(null);
        httpClient.setBaseUrl(url);

        HttpRequest httpRequest = new HttpRequest();
        httpRequest.setMethod("GET");

        AppLog.verbose("GooglePlayScraper", "requesting: " + url);
        httpClient.execute(httpRequest, new ResponseHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);

                // onSuccess is called even when no version was found, with a null version in the
                // result.
                String version = extractItemProp(content, "softwareVersion");
                ScrapeResult result = new ScrapeResult(version);
                callback.onSuccess(result);
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                AppLog.verbose("GooglePlayScraper", "received error: " + error + ", content=" + content);
                callback.onFailure(error);
            }
        });
    }

}

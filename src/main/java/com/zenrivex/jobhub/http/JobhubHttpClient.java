/*
 * Keeps one AsyncHttpClient, built in the static initializer, that all callers share.
 * executeRequest attaches the stored session cookie, calls the handler's onPreExecute, and then
 * builds and sends the request. getCookie turns the name=value string kept in preferences into a
 * Cookie.
 */
package com.zenrivex.jobhub.http;

import com.ning.http.client.AndroidAsyncHandler;
import com.ning.http.client.AsyncHttpClient;
import com.ning.http.client.AsyncHttpClientConfig;
import com.ning.http.client.Cookie;
import com.ning.http.client.Request;
import com.ning.http.client.RequestBuilder;
import com.zenrivex.jobhub.utils.JobhubConstants;

import java.io.IOException;
import java.util.concurrent.Future;

import me.imid.common.utils.PreferenceUtils;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class JobhubHttpClient {
    public static final String METHOD_GET = "GET";
    public static final String METHOD_POST = "POST";
    /**
     * Milliseconds, used as both the connection and the request timeout, so 65 seconds each.
     */
    private static final int TIMEOUT = 65000;
    private static final AsyncHttpClient HTTP_CLIENT;

    // The stored cookie has the form name=value; quotes in the value are dropped. It is read on
    // every call, so a removed or new cookie counts at once.
    public static final Cookie getCookie() {
        Cookie result = null;
        String cookie = PreferenceUtils.getPrefString(JobhubConstants.PREF_KEY_COOKIE, null);
        if (cookie != null) {
            // The split is at the first "=", so "sid=\"ab=c\"" gives the name sid and the value
            // ab=c.
            String name = cookie.substring(0, cookie.indexOf("="));
            String value = cookie.substring(cookie.indexOf("=") + 1, cookie.length()).replaceAll("\"", "");
            // Only the name and value are set; the other fields are null, 0 or false.
            result = new Cookie(null, name, value, null, 0, false);
        }
        return result;

    }

    public static <T> Future<T> executeRequest(RequestBuilder requestBuilder,
            AndroidAsyncHandler<T> handler) throws IOException {
        // With no handler, nothing is sent and onPreExecute is never called.
        if (handler == null) {
            return null;
        }
        Cookie cookie = getCookie();
        if (cookie != null) {
            requestBuilder.addCookie(cookie);
        }
        // onPreExecute runs on the caller's thread before the request is built or sent.
        handler.onPreExecute();
        // The build happens after the cookie is added, so the built request includes it.
        Request request = requestBuilder.build();
        return HTTP_CLIENT.executeRequest(request, handler);
    }

    static {
        // Responses may be compressed, connections are pooled, and hostnames are checked with
        // Apache's browser-compatible verifier.
        AsyncHttpClientConfig config = new AsyncHttpClientConfig.Builder().setCompressionEnabled(true)
                .setConnectionTimeoutInMs(TIMEOUT).setAllowPoolingConnection(true)
                .setRequestTimeoutInMs(TIMEOUT)
                .setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER).build();

        HTTP_CLIENT = new AsyncHttpClient(config);
    }

}

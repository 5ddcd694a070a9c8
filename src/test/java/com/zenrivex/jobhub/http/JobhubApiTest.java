/*
 * Checks JobhubApi's error handling and cookie use against SiteServer. Probe is a
 * JobhubAsyncHandler that stores either the String passed to onPostExecute or the Throwable passed
 * to onUnCaughtThrowable in one volatile field; await pumps the main looper until that field is
 * set. siteCookie fetches a fresh session cookie from URL_CALLBACK for tests that need a logged-in
 * client. parse feeds doInBackground a proxied Response, so that body parsing is tested without
 * any network.
 */
package com.zenrivex.jobhub.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.ning.http.client.Cookie;
import com.ning.http.client.Response;
import com.zenrivex.jobhub.R;
import com.zenrivex.jobhub.TestSupport;
import com.zenrivex.jobhub.error.JobhubException;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;

import me.imid.common.data.AppData;
import me.imid.common.utils.PreferenceUtils;

@RunWith(RobolectricTestRunner.class)
public class JobhubApiTest {

    /** Holds the handler's outcome: the value or the failure. */
    public static class Probe extends JobhubApi.JobhubAsyncHandler<String> {
        /**
         * Volatile so that a write from another thread is seen by the polling test thread. Null
         * means no outcome yet, so a success with a null result would make await time out.
         */
        volatile Object out;

        @Override
        public String parseData(String val) {
            return val;
        }

        @Override
        public void onPostExecute(String result) {
            out = result;
        }

        @Override
        protected void onUnCaughtThrowable(Throwable t) {
            // super runs first, so out is set only after the base handling has finished, and the
            // test can check that handling's effects as soon as await returns.
            super.onUnCaughtThrowable(t);
            out = t;
        }

        public Object await() throws Exception {
            TestSupport.await(new TestSupport.Condition() {
                @Override
                public boolean holds() {
                    return out != null;
                }
            });
            return out;
        }

        int ret() throws Exception {
            // Throws ClassCastException if the outcome was a success string rather than a
            // JobhubException.
            return ((JobhubException) await()).getRet();
        }
    }

    /** A real session cookie ("jobhub_sid=...") from the site's login callback. */
    public static String siteCookie() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(JobhubApi.URL_CALLBACK).openConnection();
        assertEquals(200, c.getResponseCode());
        // Keeps only name=value from the first Set-Cookie header and drops the attributes after
        // the first semicolon.
        return c.getHeaderField("Set-Cookie").split(";")[0];
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
    }

    @Test
    public void onlyExpiredLoginToastsAndRemovesCookieThenANewLoginIsSent() throws Exception {
        // With an unknown session, the news call fails with 40400 but must neither toast nor drop
        // the stored cookie. The user call with the same cookie gets 50302, which does both.
        PreferenceUtils.setPrefString("pref_key_cookie", "jobhub_sid=unknown");
        Probe p = new Probe();
        JobhubApi.getJobNewsContent("none", p);
        assertEquals(40400, p.ret());
        assertEquals("no such news item", ((Exception) p.out).getMessage());
        assertNull(ShadowToast.getLatestToast());
        assertNotNull(PreferenceUtils.getPrefString("pref_key_cookie", null));

        Probe user = new Probe();
        JobhubApi.getSinaEmail(user);
        assertEquals(50302, user.ret());
        assertEquals(AppData.getContext().getString(R.string.token_expire),
                ShadowToast.getTextOfLatestToast());
        assertNull(PreferenceUtils.getPrefString("pref_key_cookie", null));

        // A fresh session stored after the removal is used by the next call, which then succeeds.
        PreferenceUtils.setPrefString("pref_key_cookie", siteCookie());
        Probe again = new Probe();
        JobhubApi.getSinaEmail(again);
        assertEquals("student@example.com", again.await());
    }

    @Test(expected = JSONException.class)
    public void replyWithoutMsgIsAnError() throws Exception {
        assertEquals("abc", parse("{\"ret\":0,\"msg\":\"ok\",\"val\":\"abc\"}"));
        // The same body without msg makes doInBackground throw JSONException, which the expected
        // attribute turns into a pass.
        parse("{\"ret\":0,\"val\":\"abc\"}");
    }

    private static String parse(final String body) throws Exception {
        // A dynamic proxy of the Response interface: getResponseBody returns the given body and
        // every other method returns null.
        Response r = (Response) Proxy.newProxyInstance(Response.class.getClassLoader(),
                new Class<?>[] {Response.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object o, Method m, Object[] args) {
                        return m.getName().equals("getResponseBody") ? body : null;
                    }
                });
        // Calls doInBackground directly on the test thread, bypassing the HTTP client.
        return new Probe().doInBackground(r);
    }

    @Test
    public void clientSendsStoredCookieWithoutQuotes() throws Exception {
        // With no stored cookie, getCookie gives null and the user call fails with 40000.
        assertNull(JobhubHttpClient.getCookie());
        Probe anon = new Probe();
        JobhubApi.getSinaEmail(anon);
        assertEquals(40000, anon.ret());

        String[] kv = siteCookie().split("=", 2);
        // The value is stored inside double quotes. getCookie must return the name and the
        // unquoted value, and the site then accepts the cookie.
        PreferenceUtils.setPrefString("pref_key_cookie", kv[0] + "=\"" + kv[1] + "\"");
        Cookie c = JobhubHttpClient.getCookie();
        assertEquals(kv[0], c.getName());
        assertEquals(kv[1], c.getValue());
        Probe user = new Probe();
        JobhubApi.getSinaEmail(user);
        assertEquals("student@example.com", user.await());
    }
}

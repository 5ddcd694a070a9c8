// Stand-in for the job site the app talks to (https://www.jobs-portal.example): its JSON API,
// job detail pages, the microblog login pages and the images, served over HTTPS on
// 127.0.0.1:443 with the certificate in <data folder>/keystore.p12 (password "changeit").
// Data folder: system property standin.site.dir, else stubs/site under the working directory.
package standin.site;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SiteServer implements HttpHandler {
    /** Name of the session cookie set by /sina/mobile_callback. */
    public static final String COOKIE = "jobhub_sid";
    private static final String RUNNING = "standin.site.running";
    private static final String BLOG = "blog/507d1be7cea1755142378082/";
    private static final Pattern UNIVERSITIES = Pattern.compile("jobhub/city/([^/]+)/university");
    private static final Pattern NEWS_CONTENT = Pattern.compile(BLOG + "([^/]+)/content");
    private static final Pattern JOB_PAGE = Pattern.compile("/jobhub/([^/]+)/detail");
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static HttpsServer sServer;

    private final SiteData mData;
    private final Map<String, Session> mSessions = new ConcurrentHashMap<String, Session>();
    private final Map<String, byte[]> mPngs = new ConcurrentHashMap<String, byte[]>();
    private final SecureRandom mRandom = new SecureRandom();

    private static class Session {
        final String email;
        int shares;

        Session(String email) {
            this.email = email;
        }
    }

    private SiteServer(SiteData data) {
        mData = data;
    }

    /**
     * Starts the site once per JVM. A site already started in this JVM from another class loader
     * (as each Robolectric sandbox has) counts as running. Its threads are daemons.
     */
    public static synchronized void start() {
        if (sServer != null || System.getProperty(RUNNING) != null) {
            return;
        }
        File dir = new File(System.getProperty("standin.site.dir", "stubs/site"));
        try {
            final HttpsServer server = HttpsServer.create(
                    new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 50);
            server.setHttpsConfigurator(new HttpsConfigurator(sslContext(new File(dir, "keystore.p12"))));
            server.createContext("/", new SiteServer(new SiteData(dir)));
            server.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "standin-site");
                    t.setDaemon(true);
                    return t;
                }
            }));
            // The dispatcher thread inherits daemon status from the thread that starts it.
            Thread starter = new Thread(new Runnable() {
                @Override
                public void run() {
                    server.start();
                }
            });
            starter.setDaemon(true);
            starter.start();
            starter.join();
            sServer = server;
            System.setProperty(RUNNING, "127.0.0.1:443");
        } catch (Exception e) {
            throw new IllegalStateException("the stand-in site could not start", e);
        }
    }

    private static SSLContext sslContext(File keystore) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(keystore);
        try {
            store.load(in, password);
        } finally {
            in.close();
        }
        // The first TLS provider serves: the JDK's, or Conscrypt inside a Robolectric sandbox (where
        // the JDK's own TLS breaks, as its set-up then asks Conscrypt for curves it lacks).
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            InputStream body = ex.getRequestBody();
            while (body.read(new byte[4096]) != -1) {
                // drain the request body before answering
            }
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            if (path.startsWith("/api/1/")) {
                api(ex, path.substring("/api/1/".length()), query);
            } else {
                page(ex, path, query);
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", ("server error: " + e).getBytes("UTF-8"));
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        boolean get = "GET".equals(ex.getRequestMethod());
        Matcher m;
        try {
            if (path.equals("jobhub/city/hot") && get) {
                ok(ex, hotCities());
            } else if ((m = UNIVERSITIES.matcher(path)).matches() && get) {
                ok(ex, universities(URLDecoder.decode(m.group(1), "UTF-8")));
            } else if (path.equals("jobhub") && get) {
                ok(ex, jobs(number(q, "time", 0), q.get("city"), q.get("university")));
            } else if (path.equals(BLOG + "search") && get) {
                ok(ex, news(number(q, "time", Long.MAX_VALUE)));
            } else if ((m = NEWS_CONTENT.matcher(path)).matches() && get) {
                JsonObject item = mData.findNews(URLDecoder.decode(m.group(1), "UTF-8"));
                if (item == null) {
                    envelope(ex, 404, 40400, "no such news item", null);
                } else {
                    ok(ex, item.get("content"));
                }
            } else if (path.equals("sina/user/tweets") && get) {
                if (session(ex) != null) {
                    ok(ex, tweets(q.get("screen_name"), number(q, "count", 20), number(q, "page", 1)));
                }
            } else if (path.equals("jobhub/login/share_to_weibo") && "POST".equals(ex.getRequestMethod())) {
                Session s = session(ex);
                if (s != null) {
                    JsonObject val = new JsonObject();
                    synchronized (s) {
                        val.addProperty("shares", ++s.shares);
                    }
                    ok(ex, val);
                }
            } else if (path.equals("user/sina_email") && get) {
                Session s = session(ex);
                if (s != null) {
                    ok(ex, new JsonPrimitive(s.email));
                }
            } else {
                envelope(ex, 404, 40400, "no such API: " + ex.getRequestMethod() + " " + path, null);
            }
        } catch (IllegalArgumentException e) {
            envelope(ex, 400, 40001, e.getMessage(), null);
        }
    }

    private JsonElement hotCities() {
        Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
        for (String city : mData.universityCity.values()) {
            counts.put(city, 0);
        }
        for (JsonObject job : mData.jobs) {
            counts.put(mData.cityOf(job), counts.get(mData.cityOf(job)) + 1);
        }
        List<Map.Entry<String, Integer>> sorted = new ArrayList<Map.Entry<String, Integer>>(counts.entrySet());
        Collections.sort(sorted, new Comparator<Map.Entry<String, Integer>>() {
            @Override
            public int compare(Map.Entry<String, Integer> a, Map.Entry<String, Integer> b) {
                return b.getValue() - a.getValue();
            }
        });
        JsonArray cities = new JsonArray();
        for (Map.Entry<String, Integer> e : sorted) {
            JsonObject c = new JsonObject();
            c.addProperty("city", e.getKey());
            c.addProperty("count", e.getValue());
            cities.add(c);
        }
        JsonObject val = new JsonObject();
        val.add("cities", cities);
        return val;
    }

    private JsonElement universities(String city) {
        JsonArray list = new JsonArray();
        for (Map.Entry<String, String> u : mData.universityCity.entrySet()) {
            if (u.getValue().equals(city)) {
                int count = 0;
                for (JsonObject job : mData.jobs) {
                    if (u.getKey().equals(job.getAsJsonObject("address").get("university").getAsString())) {
                        count++;
                    }
                }
                JsonObject o = new JsonObject();
                o.addProperty("city", city);
                o.addProperty("university", u.getKey());
                o.addProperty("count", count);
                list.add(o);
            }
        }
        JsonObject val = new JsonObject();
        val.addProperty("city", city);
        val.add("universities", list);
        return val;
    }

    /** The next page of jobs starting after `time`, of the city (all when null) and university. */
    private JsonElement jobs(long time, String city, String university) {
        JsonArray content = new JsonArray();
        for (JsonObject job : mData.jobs) {
            if (content.size() < SiteData.JOB_PAGE && job.get("starttime").getAsLong() > time
                    && (city == null || city.equals(mData.cityOf(job)))
                    && (university == null || university.equals(
                            job.getAsJsonObject("address").get("university").getAsString()))) {
                content.add(job);
            }
        }
        JsonObject val = new JsonObject();
        val.add("content", content);
        return val;
    }

    /** The next page of news older than `time`, newest first. */
    private JsonElement news(long time) {
        JsonArray list = new JsonArray();
        for (JsonObject item : mData.news) {
            if (list.size() < SiteData.NEWS_PAGE && item.get("time").getAsLong() < time) {
                JsonObject o = new JsonObject();
                o.add("id", item.get("id"));
                o.add("time", item.get("time"));
                o.add("title", item.get("title"));
                o.add("cover", item.get("cover"));
                list.add(o);
            }
        }
        return list;
    }

    private JsonElement tweets(String screenName, long count, long page) {
        if (screenName == null) {
            throw new IllegalArgumentException("screen_name is required");
        }
        if (count < 1 || count > 100 || page < 1) {
            throw new IllegalArgumentException("count must be 1..100 and page at least 1");
        }
        JsonArray statuses = new JsonArray();
        List<JsonObject> all = mData.posts.get(screenName);
        for (long i = (page - 1) * count; all != null && i < Math.min(all.size(), page * count); i++) {
            statuses.add(all.get((int) i));
        }
        JsonObject users = new JsonObject();
        users.add("statuses", statuses);
        JsonObject val = new JsonObject();
        val.add("users", users);
        return val;
    }

    /** The caller's session, or null after answering 40000 (no cookie) or 50302 (unknown cookie). */
    private Session session(HttpExchange ex) throws IOException {
        String sid = null;
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        for (int h = 0; headers != null && h < headers.size(); h++) {
            for (String part : headers.get(h).split("[;,]")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].trim().equals(COOKIE)) {
                    sid = kv[1].trim().replace("\"", "");
                }
            }
        }
        Session s = sid == null ? null : mSessions.get(sid);
        if (sid == null) {
            envelope(ex, 200, 40000, "login required", null);
        } else if (s == null) {
            envelope(ex, 200, 50302, "session expired, please log in again", null);
        }
        return s;
    }

    private void page(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        Matcher m = JOB_PAGE.matcher(path);
        JsonObject job = m.matches() ? mData.findJob(URLDecoder.decode(m.group(1), "UTF-8")) : null;
        if (job != null) {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            JsonObject address = job.getAsJsonObject("address");
            html(ex, 200, null, esc(job.get("detail").getAsString()), "<p>"
                    + esc(job.getAsJsonObject("company").get("name").getAsString()) + "</p><p>"
                    + esc(f.format(new Date(job.get("starttime").getAsLong() * 1000))) + " – "
                    + esc(f.format(new Date(job.get("endtime").getAsLong() * 1000))) + "</p><p>"
                    + esc(address.get("detail").getAsString()) + "</p>");
        } else if (path.equals("/mobile_login")) {
            html(ex, 200, null, "用微博帐号登录", "<form action=\"/sina/mobile_callback\" method=\"get\">"
                    + "<p><label>邮箱 <input type=\"email\" name=\"email\" value=\"student@example.com\"></label></p>"
                    + "<p><button type=\"submit\">授权并登录</button></p></form>"
                    + "<p><a href=\"/sina/mobile_callback\">直接登录</a></p>");
        } else if (path.equals("/sina/mobile_callback")) {
            String email = q.get("email") == null || q.get("email").trim().isEmpty()
                    ? "student@example.com" : q.get("email").trim();
            byte[] id = new byte[16];
            mRandom.nextBytes(id);
            StringBuilder sid = new StringBuilder();
            for (byte b : id) {
                sid.append(String.format("%02x", b & 0xff));
            }
            mSessions.put(sid.toString(), new Session(email));
            html(ex, 200, COOKIE + "=" + sid + "; Path=/", "登录成功", "<p>" + esc(email) + " 已登录。</p>");
        } else if (mData.images.containsKey(path)) {
            send(ex, 200, "image/png", png(path));
        } else {
            send(ex, 404, "text/plain; charset=utf-8", ("not found: " + path).getBytes("UTF-8"));
        }
    }

    private void html(HttpExchange ex, int status, String cookie, String title, String body) throws IOException {
        if (cookie != null) {
            ex.getResponseHeaders().add("Set-Cookie", cookie);
        }
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>" + title
                + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>";
        send(ex, status, "text/html; charset=utf-8", page.getBytes("UTF-8"));
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private void ok(HttpExchange ex, JsonElement val) throws IOException {
        envelope(ex, 200, 0, "ok", val);
    }

    private void envelope(HttpExchange ex, int status, int ret, String msg, JsonElement val) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("ret", ret);
        o.addProperty("msg", msg == null ? "" : msg);
        o.add("val", val == null ? JsonNull.INSTANCE : val);
        send(ex, status, "application/json; charset=utf-8", GSON.toJson(o).getBytes("UTF-8"));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv[0].length() > 0) {
                    q.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
            }
        }
        return q;
    }

    private static long number(Map<String, String> q, String key, long absent) {
        String v = q.get(key);
        try {
            return v == null || v.isEmpty() ? absent : Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(key + " must be a number");
        }
    }

    /** A solid-colour PNG of the image's size, its colour taken from its path. */
    private byte[] png(String path) throws IOException {
        byte[] cached = mPngs.get(path);
        if (cached != null) {
            return cached;
        }
        int[] size = mData.images.get(path);
        int rgb = (path.hashCode() & 0x7f7f7f) + 0x404040;
        byte[] row = new byte[1 + size[0] * 3];
        for (int x = 0; x < size[0]; x++) {
            row[1 + 3 * x] = (byte) (rgb >> 16);
            row[2 + 3 * x] = (byte) (rgb >> 8);
            row[3 + 3 * x] = (byte) rgb;
        }
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        DeflaterOutputStream z = new DeflaterOutputStream(pixels);
        for (int y = 0; y < size[1]; y++) {
            z.write(row);
        }
        z.close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(size[0]);
        h.writeInt(size[1]);
        h.write(new byte[] {8, 2, 0, 0, 0}); // 8-bit RGB, no interlace
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        mPngs.put(path, out.toByteArray());
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        byte[] name = type.getBytes("US-ASCII");
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        d.writeInt(data.length);
        d.write(name);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }
}

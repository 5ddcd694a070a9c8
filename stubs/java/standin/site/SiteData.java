// Stand-in for the job site's data behind its API: universities, jobs, news and microblog posts
// read from the JSON files in the data folder. Times in the files are a day offset from the day
// the site started plus a local "HH:mm"; they become epoch seconds here, so the data never goes
// stale.
package standin.site;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class SiteData {
    static final String DOMAIN = "https://www.jobs-portal.example";
    static final int JOB_PAGE = 10;
    static final int NEWS_PAGE = 10;

    /** University name to its city, in file order. */
    final Map<String, String> universityCity = new LinkedHashMap<String, String>();
    /** Jobs as the API sends them, oldest start first. */
    final List<JsonObject> jobs = new ArrayList<JsonObject>();
    /** News items with their "content" HTML, newest first. */
    final List<JsonObject> news = new ArrayList<JsonObject>();
    /** Posts as the API sends them, keyed by author screen name, newest first. */
    final Map<String, List<JsonObject>> posts = new LinkedHashMap<String, List<JsonObject>>();
    /** Image paths the data refers to, with their {width, height}. */
    final Map<String, int[]> images = new LinkedHashMap<String, int[]>();
    private final Calendar mDay0 = Calendar.getInstance();

    SiteData(File dir) throws IOException {
        mDay0.set(Calendar.HOUR_OF_DAY, 0);
        mDay0.set(Calendar.MINUTE, 0);
        mDay0.set(Calendar.SECOND, 0);
        mDay0.set(Calendar.MILLISECOND, 0);
        for (JsonElement e : read(dir, "universities.json").getAsJsonArray()) {
            JsonObject u = e.getAsJsonObject();
            universityCity.put(u.get("university").getAsString(), u.get("city").getAsString());
        }
        loadJobs(read(dir, "jobs.json").getAsJsonArray());
        loadNews(read(dir, "news.json").getAsJsonArray());
        loadPosts(read(dir, "weibo.json").getAsJsonObject());
    }

    private static JsonElement read(File dir, String name) throws IOException {
        byte[] bytes = Files.readAllBytes(new File(dir, name).toPath());
        return JsonParser.parseString(new String(bytes, Charset.forName("UTF-8")));
    }

    /** Epoch seconds of "HH:mm" on the day `day` days after the start day. */
    private long time(JsonObject item, String dayKey, String atKey) {
        Calendar c = (Calendar) mDay0.clone();
        c.add(Calendar.DAY_OF_MONTH, item.get(dayKey).getAsInt());
        String[] hm = item.get(atKey).getAsString().split(":");
        c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm[0]));
        c.set(Calendar.MINUTE, Integer.parseInt(hm[1]));
        return c.getTimeInMillis() / 1000;
    }

    private void loadJobs(JsonArray all) {
        for (JsonElement e : all) {
            JsonObject in = e.getAsJsonObject();
            JsonObject job = new JsonObject();
            job.add("id", in.get("id"));
            job.add("detail", in.get("detail"));
            job.add("company", in.get("company"));
            job.add("address", in.get("address"));
            job.addProperty("starttime", time(in, "day", "start"));
            job.addProperty("endtime", time(in, "day", "end"));
            job.addProperty("url", DOMAIN + "/jobhub/" + in.get("id").getAsString() + "/detail");
            jobs.add(job);
        }
        sort(jobs, "starttime", 1);
    }

    private void loadNews(JsonArray all) {
        for (JsonElement e : all) {
            JsonObject in = e.getAsJsonObject();
            JsonObject item = new JsonObject();
            item.add("id", in.get("id"));
            item.addProperty("time", time(in, "day", "at"));
            item.add("title", in.get("title"));
            item.add("cover", in.get("cover"));
            item.add("content", in.get("content"));
            images.put(in.get("cover").getAsString(), new int[] {160, 120});
            news.add(item);
        }
        sort(news, "time", -1);
    }

    private void loadPosts(JsonObject weibo) {
        Map<String, JsonObject> users = new LinkedHashMap<String, JsonObject>();
        for (JsonElement e : weibo.getAsJsonArray("users")) {
            JsonObject in = e.getAsJsonObject();
            String id = in.get("id").getAsString();
            JsonObject user = new JsonObject();
            user.add("id", in.get("id"));
            user.add("name", in.get("name"));
            user.addProperty("profile_image_url", image("/static/avatar/" + id + "_50.png", 50, 50));
            user.add("location", in.get("location"));
            user.addProperty("avatar_large", image("/static/avatar/" + id + "_180.png", 180, 180));
            users.put(in.get("screen_name").getAsString(), user);
            posts.put(in.get("screen_name").getAsString(), new ArrayList<JsonObject>());
        }
        for (JsonElement e : weibo.getAsJsonArray("posts")) {
            JsonObject in = e.getAsJsonObject();
            JsonObject post = post(in, users, in.get("source"));
            if (in.has("retweet")) {
                post.add("retweeted_status", post(in.getAsJsonObject("retweet"), users, in.get("source")));
            }
            post.addProperty("time", time(in, "day", "at"));
            posts.get(in.get("user").getAsString()).add(post);
        }
        for (List<JsonObject> list : posts.values()) {
            sort(list, "time", -1);
            for (JsonObject post : list) {
                post.remove("time");
            }
        }
    }

    private JsonObject post(JsonObject in, Map<String, JsonObject> users, JsonElement source) {
        JsonObject post = new JsonObject();
        post.add("source", source);
        post.add("id", in.get("id"));
        post.add("text", in.get("text"));
        if (in.get("pic").getAsBoolean()) {
            String base = "/static/weibo/" + in.get("id").getAsString();
            post.addProperty("thumbnail_pic", image(base + "_thumb.png", 120, 90));
            post.addProperty("bmiddle_pic", image(base + "_bmiddle.png", 440, 330));
            post.addProperty("original_pic", image(base + "_large.png", 800, 600));
        }
        post.add("user", users.get(in.get("user").getAsString()));
        return post;
    }

    private String image(String path, int width, int height) {
        images.put(path, new int[] {width, height});
        return DOMAIN + path;
    }

    /** Stable sort by a long member, ascending for order 1 and descending for -1. */
    private static void sort(List<JsonObject> list, final String key, final int order) {
        Collections.sort(list, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                long x = a.get(key).getAsLong();
                long y = b.get(key).getAsLong();
                return order * (x < y ? -1 : (x == y ? 0 : 1));
            }
        });
    }

    String cityOf(JsonObject job) {
        return universityCity.get(job.getAsJsonObject("address").get("university").getAsString());
    }

    JsonObject findJob(String id) {
        for (JsonObject job : jobs) {
            if (job.get("id").getAsString().equals(id)) {
                return job;
            }
        }
        return null;
    }

    JsonObject findNews(String id) {
        for (JsonObject item : news) {
            if (item.get("id").getAsString().equals(id)) {
                return item;
            }
        }
        return null;
    }
}

/*
 * Holds a Sina Weibo post decoded by Gson, whose fields take their values from JSON keys of the
 * same names, with the author in user and a retweeted post in retweeted_status.
 */
package com.zenrivex.jobhub.types;

/**
 * 新浪微博消息
 * 
 */
public class SinaWeibo extends JobhubType {
    public String source;
    public long id;
    public String text;
    public String thumbnail_pic;
    public String bmiddle_pic;
    public String original_pic;
    public SinaWeiboUser user;
    public SinaWeiboRetweeted retweeted_status;

    /**
     * The retweeted post has the same fields, but no further retweet.
     */
    public static class SinaWeiboRetweeted extends JobhubType {
        public String source;
        public long id;
        public String text;
        public String thumbnail_pic;
        public String bmiddle_pic;
        public String original_pic;
        public SinaWeiboUser user;

        public static SinaWeiboRetweeted fromJson(String str) {
            return GSON.fromJson(str, SinaWeiboRetweeted.class);
        }
    }

    public static SinaWeibo fromJson(String str) {
        return GSON.fromJson(str, SinaWeibo.class);
    }
}

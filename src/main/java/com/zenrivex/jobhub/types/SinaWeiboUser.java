/*
 * Holds a Sina Weibo user whose public fields Gson fills from JSON keys of the same names.
 */
package com.zenrivex.jobhub.types;

/**
 * 新浪微薄用户信息
 * 
 */
public class SinaWeiboUser extends JobhubType {
    public long id;
    public String name;
    public String profile_image_url;
    public String location;
    public String avatar_large;

    public static SinaWeiboUser fromJson(String str) {
        return GSON.fromJson(str, SinaWeiboUser.class);
    }
}

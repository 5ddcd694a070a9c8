/*
 * Plain data holder for a user profile. Every field is public, so the getters and setters below
 * are one way of reaching them, not the only one.
 */
package com.zenrivex.jobhub.types;

/**
 * 登录用户信息。
 * 
 */
public class User {
    public String id; // id
    public String nickname; // 昵称
    public String description; // 个人描述
    public String face; // 用户头像
    public long followers_count; // 粉丝数量
    public long followings_count; // 关注数量
    public long statuses_count; // 招聘数量
    public boolean isfollowing; // 是否已经关注
    public boolean isfollower; // 是否是follwer
    public boolean verified; // 是认证用户

    public boolean isIsfollowing() {
        return isfollowing;
    }

    public void setIsfollowing(boolean isfollowing) {
        this.isfollowing = isfollowing;
    }

    /**
     * Returns the flag last set, whether by setVerified or by writing the public field.
     */
    public boolean isVerified() {
        return verified;
    }

    /**
     * Takes an int and maps it to the boolean flag: any positive value, such as 1, sets verified,
     * while 0 or a negative value clears it.
     */
    public void setVerified(int verified) {
        if (verified > 0) {
            this.verified = true;
        } else {
            this.verified = false;
        }
    }

    public boolean isIsfollower() {
        return isfollower;
    }

    public void setIsfollower(boolean isfollower) {
        this.isfollower = isfollower;
    }

    public String getFace() {
        return face;
    }

    public void setFace(String face) {
        this.face = face;
    }

    public long getFollowers_count() {
        return followers_count;
    }

    /**
     * Counts are stored as given, with no range check, so a negative value is kept.
     */
    public void setFollowers_count(long followers_count) {
        this.followers_count = followers_count;
    }

    public long getFollowings_count() {
        return followings_count;
    }

    public void setFollowings_count(long followings_count) {
        this.followings_count = followings_count;
    }

    public long getStatuses_count() {
        return statuses_count;
    }

    public void setStatuses_count(long statuses_count) {
        this.statuses_count = statuses_count;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}

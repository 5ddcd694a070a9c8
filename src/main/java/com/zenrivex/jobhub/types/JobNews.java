/*
 * Holds a job news item decoded from JSON with the inherited GSON instance, either from a string
 * or from a database row whose _id becomes its database id.
 */
package com.zenrivex.jobhub.types;

import android.database.Cursor;

import com.zenrivex.jobhub.utils.BaseColumns;

/**
 * 招聘资讯
 * 
 */
public class JobNews extends JobhubType {
    public String id;
    public long time;
    public String title;
    public String cover;

    public long getTimeInMillis() {
        // The time is in seconds: 60 gives 60,000 ms.
        return time * 1000;
    }

    public static JobNews fromCursor(Cursor cursor) {
        int jsonIndex = cursor.getColumnIndex(BaseColumns.JSON);
        JobNews news = GSON.fromJson(cursor.getString(jsonIndex), JobNews.class);
        int dbIdIndex = cursor.getColumnIndex(BaseColumns._ID);
        news.setDbId(cursor.getLong(dbIdIndex));
        return news;
    }

    public static JobNews fromJson(String str) {
        return GSON.fromJson(str, JobNews.class);
    }

}

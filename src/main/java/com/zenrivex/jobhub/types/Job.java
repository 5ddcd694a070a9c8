/*
 * Represents a job posting decoded from JSON: a company, an address, start and end times in
 * seconds, a link, and two flags for whether it is a favorite and whether it has an alarm.
 * fromCursor turns a database row into a Job and caches up to 100 of them by mongo id. The two
 * removeFromCache methods and clearCache drop cached entries, and JobInfo declares the job table.
 */
package com.zenrivex.jobhub.types;

import android.database.Cursor;
import android.support.v4.util.LruCache;

import com.google.gson.Gson;
import com.zenrivex.jobhub.utils.BaseColumns;

import me.imid.common.database.ColumnsDefinition;
import me.imid.common.database.SQLiteTable;

/**
 * 
 * 招聘信息信息。
 * 
 */
public class Job extends JobhubType {
    private String id;
    private String detail;
    /**
     * Start as empty objects, so getCompany and getUniversity have something to read on a Job that
     * was not given them.
     */
    private Company company = new Company();
    private Address address = new Address();
    private long starttime;
    private long endtime;
    private String url;
    private boolean isFavorite;
    private boolean isSetAlarm;
    private static LruCache<String, Job> sJobsCache = new LruCache<String, Job>(100);

    public static final void clearCache() {
        sJobsCache.evictAll();
    }

    public static void removeFromCache(Job job) {
        sJobsCache.remove(job.getMongoId());
    }

    public static void removeFromCache(String mongoId) {
        sJobsCache.remove(mongoId);
    }
    
    public static final Job fromCursor(Cursor cursor) {
        // Fixed positions: the row must give the mongo id at column 1 and the favorite and alarm
        // values at columns 3 and 4.
        int mongoIdIndex = 1;
        String mongoID = cursor.getString(mongoIdIndex);
        // On a cache hit the JSON and flag columns are not read again, so the flags keep their
        // first decoded values until the entry is removed.
        Job job = sJobsCache.get(mongoID);
        if (job == null) {
            int jsonIndex = cursor.getColumnIndex(BaseColumns.JSON);
            Gson gson = new Gson();
            job = gson.fromJson(cursor.getString(jsonIndex), Job.class);
            // 收藏列与闹钟列非空时标记
            if (cursor.getString(3) != null) {
                job.isFavorite = true;
            }
            if (cursor.getString(4) != null) {
                job.isSetAlarm = true;
            }

            int dbIdIndex = cursor.getColumnIndex(BaseColumns._ID);
            job.setDbId(cursor.getLong(dbIdIndex));
            sJobsCache.put(mongoID, job);
        }
        return job;
    }

    /**
     * The id field holds the mongo id.
     */
    public String getMongoId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDetail() {
        return this.detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public Company getCompany() {
        return this.company;
    }

    public void setCompany(Company company) {
        this.company = company;
    }

    public String getUniversity() {
        return address.getUniversity();
    }

    public Address getAddress() {
        return this.address;
    }

    public void setAddress(Address address) {
        this.address = address;

    }

    public long getStarttime() {
        return this.starttime;
    }

    public long getStartTimeInMillis() {
        // Seconds to milliseconds: a start of 1,000 s gives 1,000,000 ms.
        return starttime * 1000;
    }

    public long getEndtimeInMillis() {
        return endtime * 1000;
    }

    public String getUrl() {
        return this.url;
    }

    public boolean isFavorite() {
        return this.isFavorite;
    }

    public boolean isSetAlarm() {
        return this.isSetAlarm;
    }

    public void setIsSetAlarm(boolean alarm) {
        this.isSetAlarm = alarm;
    }

    public void setIsFavorite(boolean favorite) {
        this.isFavorite = favorite;
    }

    /**
     * <code>JobInfo</code>描述任务信息的数据。
     * 
     */
    public static final class JobInfo implements BaseColumns {
        public static final String TABLE_NAME = "job";
        public static final String FULL_MONGO_ID = "job.mongo_id";
        public static final String FULL_JSON = "job._json";
        /**
         * Table-qualified forms of the column names.
         */
        public final static String FULL_ID = TABLE_NAME + "._id";

        /**
         * Declares two columns: a unique mongo id and the JSON text.
         */
        public static SQLiteTable JOB_TABLE = new SQLiteTable(TABLE_NAME)
                .addColumn(new ColumnsDefinition(MONGO_ID, ColumnsDefinition.Constraint.UNIQUE,
                        ColumnsDefinition.DataType.TEXT))
                .addColumn(new ColumnsDefinition(JSON, null, ColumnsDefinition.DataType.TEXT));
    }
}

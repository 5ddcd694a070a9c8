/*
 * Stores a saved job with a remark, a status and an optional alarm, kept as JSON text in a
 * database row. Rows become objects through fromCursor, which keeps up to 100 decoded favorites in
 * a static cache keyed by mongo id, so repeated reads of a row return the same instance;
 * removeFromCache and clearCache drop entries. The nested Alarm holds a trigger time, an address
 * and a remark, and FavoriteInfo declares the table's columns.
 */
package com.zenrivex.jobhub.types;

import android.database.Cursor;
import android.support.v4.util.LruCache;

import com.google.gson.Gson;
import com.zenrivex.jobhub.utils.BaseColumns;

import me.imid.common.database.ColumnsDefinition;
import me.imid.common.database.SQLiteTable;

/**
 * 任务收藏类型
 * 
 */
public class Favorite extends JobhubType {
    private Job mJob;
    private String mRemark;
    private Alarm mAlarm;
    private String mStatus;
    /**
     * Shared by all favorites. Cached objects are handed out as they are, so changes made to one
     * are seen by later reads until it is removed.
     */
    private static LruCache<String, Favorite> sFavoriteCache = new LruCache<String, Favorite>(100);

    public static final void clearCache() {
        sFavoriteCache.evictAll();
    }

    public static final Favorite fromCursor(Cursor cursor) {
        int mongoIdIndex = cursor.getColumnIndex(BaseColumns.MONGO_ID);
        String mongoId = cursor.getString(mongoIdIndex);
        // A cache hit skips the JSON and id columns entirely.
        Favorite favorite = sFavoriteCache.get(mongoId);
        if (null == favorite) {
            // construct from json string
            int jsonIndex = cursor.getColumnIndex(BaseColumns.JSON);
            Gson gson = new Gson();
            // Gson fills the fields from the JSON text; the static cache is never part of it,
            // since Gson leaves static fields out.
            favorite = gson.fromJson(cursor.getString(jsonIndex), Favorite.class);
            int dbIdIndex = cursor.getColumnIndex(BaseColumns._ID);
            favorite.setDbId(cursor.getLong(dbIdIndex));
            sFavoriteCache.put(mongoId, favorite);
        }
        return favorite;
    }
    
    public static void removeFromCache(Favorite favorite) {
        // The key is the job's mongo id, so the favorite must hold a job.
        sFavoriteCache.remove(favorite.getJob().getMongoId());
    }

    public Favorite(Job job) {
        this.mJob = job;
    }

    public Job getJob() {
        return mJob;
    }

    @Override
    public String getJson() {
        Gson gson = new Gson();
        // The JSON includes the job, remark, alarm and status together, so the alarm travels
        // inside it as well.
        return gson.toJson(this);
    }

    public String getRemark() {
        return mRemark;
    }

    public void setRemark(String remark) {
        this.mRemark = remark;
    }

    public Alarm getAlarm() {
        return mAlarm;
    }

    public void setAlarm(Alarm alarm) {
        this.mAlarm = alarm;
    }

    /**
     * <code>Alarm</code>描述Alarm信息的类。
     * 
     */
    public final static class Alarm extends JobhubType {
        /**
         * Read by the boot receiver as an epoch time in milliseconds for the alarm manager.
         */
        private long mTriggerTime;
        private String mAddress;
        private String mRemark;

        public Alarm(long triggerTime, String address, String remark) {
            mTriggerTime = triggerTime;
            mAddress = address;
            mRemark = remark;
        }

        public long getTriggerTime() {
            return mTriggerTime;
        }

        public void setTriggerTime(long triggerTime) {
            this.mTriggerTime = triggerTime;
        }

        public String getAddress() {
            return mAddress;
        }

        public void setAddress(String address) {
            this.mAddress = address;
        }

        public String getRemark() {
            return mRemark;
        }

        public void setRemark(String remark) {
            this.mRemark = remark;
        }

        @Override
        public String getJson() {
            Gson gson = new Gson();
            return gson.toJson(this);
        }
    }
    
    public void setStatus(String status) {
        mStatus = status;
    }
    
    public String getStatus() {
        return mStatus;
    }

    public static final class FavoriteInfo implements BaseColumns {
        public static final String TABLE_NAME = "favorites";
        public static final String ALARM = "alarm";
        /**
         * Table-qualified form of the mongo id column name.
         */
        public static final String FULL_MONGO_ID = "favorites.mongo_id";

        /**
         * Declares three columns: a unique mongo id, the JSON text and the alarm text.
         */
        public static final SQLiteTable TABLE = new SQLiteTable(TABLE_NAME)
                .addColumn(new ColumnsDefinition(MONGO_ID, ColumnsDefinition.Constraint.UNIQUE,
                        ColumnsDefinition.DataType.TEXT))
                .addColumn(new ColumnsDefinition(JSON, ColumnsDefinition.Constraint.NULL,
                        ColumnsDefinition.DataType.TEXT))
                .addColumn(new ColumnsDefinition(ALARM, null, ColumnsDefinition.DataType.TEXT));

        /**
         * Private, so the class only carries constants.
         */
        private FavoriteInfo() {
        }
    }
}

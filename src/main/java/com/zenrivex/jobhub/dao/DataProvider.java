/*
 * Content provider over one SQLite database that picks its table from the URI's last path segment
 * and lets the data helpers reach it through the static resolver and row methods. Queries on the
 * exact job URI are rewritten into a left join with favorites, so every job row also shows its
 * favorite and alarm state. Inserts replace rows on a unique-column clash, and every write
 * notifies observers, so cursor loaders re-query. The database and its tables are built once, when
 * the file is first created.
 */
package com.zenrivex.jobhub.dao;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.zenrivex.jobhub.types.Favorite;
import com.zenrivex.jobhub.types.Job;
import com.zenrivex.jobhub.utils.BaseColumns;

import me.imid.common.data.AppData;
import me.imid.common.database.ColumnsDefinition;
import me.imid.common.database.SQLiteTable;

/**
 * Serves the job, favorites and news tables, one URI each, whose last path segment is the table
 * name. Every change is notified on the table's URI, and a favorites change on the job URI too,
 * since job rows carry the favorite and alarm flags.
 */
public class DataProvider extends ContentProvider {
    public static final String AUTHORITY = "com.zenrivex.jobhub.provider";
    public static final Uri JOB_URI = Uri.parse("content://" + AUTHORITY + "/" + Job.JobInfo.TABLE_NAME);
    public static final Uri FAVORITES_URI = Uri.parse("content://" + AUTHORITY + "/"
            + Favorite.FavoriteInfo.TABLE_NAME);
    public static final Uri NEWS_URI = Uri.parse("content://" + AUTHORITY + "/news");

    /**
     * The table name comes from NEWS_URI's last segment, so the URI and the table always match.
     * The UNIQUE mongo_id is what lets the provider's CONFLICT_REPLACE inserts overwrite a stored
     * item instead of adding a duplicate.
     */
    static final SQLiteTable NEWS_TABLE = new SQLiteTable(NEWS_URI.getLastPathSegment())
            .addColumn(new ColumnsDefinition(BaseColumns.MONGO_ID, ColumnsDefinition.Constraint.UNIQUE,
                    ColumnsDefinition.DataType.TEXT))
            .addColumn(new ColumnsDefinition(BaseColumns.JSON, null, ColumnsDefinition.DataType.TEXT));

    /**
     * Job rows in the layout Job.fromCursor reads: _id, mongo_id, _json, then two columns that are
     * non-null exactly when the job is a favorite and when it has an alarm.
     */
    private static final String JOB_JOIN = "job LEFT JOIN favorites ON job.mongo_id = favorites.mongo_id";
    /**
     * Used in place of any projection the caller passes for JOB_URI. The aliases drop the table
     * prefixes, so the cursor exposes _id, mongo_id, _json, favorite and alarm under plain names.
     */
    private static final String[] JOB_COLUMNS = { "job._id AS _id", "job.mongo_id AS mongo_id",
            "job._json AS _json", "favorites.mongo_id AS favorite", "favorites.alarm AS alarm" };

    /**
     * Created in onCreate. Every query and write opens its database through it.
     */
    private DBHelper mDBHelper;

    /**
     * Reads the context from AppData, so it works only after AppData.init has received one.
     */
    static ContentResolver resolver() {
        return AppData.getContext().getContentResolver();
    }

    /**
     * Builds the two columns all three tables share. Callers add table-specific columns
     * afterwards, such as the favorite's alarm.
     */
    static ContentValues row(String mongoId, String json) {
        ContentValues values = new ContentValues();
        values.put(BaseColumns.MONGO_ID, mongoId);
        values.put(BaseColumns.JSON, json);
        return values;
    }

    @Override
    public boolean onCreate() {
        mDBHelper = new DBHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // By default this is the plain table ordered by _id. The caller's sortOrder is never used.
        String table = uri.getLastPathSegment();
        String orderBy = BaseColumns._ID;
        // Only the exact job URI takes this branch: the caller's projection is replaced by
        // JOB_COLUMNS and the order by Job.JobInfo.FULL_ID.
        if (JOB_URI.equals(uri)) {
            table = JOB_JOIN;
            projection = JOB_COLUMNS;
            orderBy = Job.JobInfo.FULL_ID;
        }
        Cursor cursor = mDBHelper.getReadableDatabase().query(table, projection, selection, selectionArgs,
                null, null, orderBy);
        // Ties the cursor to the queried URI. A notifyChange on that URI, or on JOB_URI after a
        // favorites write, then makes its loader reload.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // SQLite's REPLACE deletes the clashing row and inserts a new one, so a replaced row gets
        // a fresh _id.
        long id = mDBHelper.getWritableDatabase().insertWithOnConflict(uri.getLastPathSegment(), null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    /**
     * Inserts all rows in one transaction, in order, replacing rows with the same mongo_id.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        // A batch of N rows becomes one commit instead of N. If anything in the loop throws,
        // setTransactionSuccessful is skipped, endTransaction rolls back the whole batch, and the
        // exception propagates before any notification is sent.
        db.beginTransaction();
        try {
            for (ContentValues row : values) {
                db.insertWithOnConflict(uri.getLastPathSegment(), null, row, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        notifyChange(uri);
        // Reports how many rows were given, not how many were stored. An empty array still
        // triggers a notification.
        return values.length;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mDBHelper.getWritableDatabase().update(uri.getLastPathSegment(), values, selection,
                selectionArgs);
        // Notifies even when no row matched, so observers reload after a no-op update too.
        notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mDBHelper.getWritableDatabase().delete(uri.getLastPathSegment(), selection, selectionArgs);
        notifyChange(uri);
        return count;
    }

    /**
     * Writes to the job or news table notify only their own URI. Favorites writes also notify
     * JOB_URI because the job join reads favorites columns; without that, open job lists would
     * keep stale flags.
     */
    private void notifyChange(Uri uri) {
        ContentResolver resolver = getContext().getContentResolver();
        resolver.notifyChange(uri, null);
        if (FAVORITES_URI.equals(uri)) {
            resolver.notifyChange(JOB_URI, null);
        }
    }

    /**
     * Stores the file jobhub.db at schema version 1. onCreate runs only when that file does not
     * exist yet, so all three tables are created together.
     */
    private static final class DBHelper extends SQLiteOpenHelper {
        DBHelper(Context context) {
            super(context, "jobhub.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Job.JobInfo.JOB_TABLE.create(db);
            Favorite.FavoriteInfo.TABLE.create(db);
            NEWS_TABLE.create(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}

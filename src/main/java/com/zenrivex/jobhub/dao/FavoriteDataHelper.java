/*
 * Converts Favorite objects to favorites-table rows and back through DataProvider, matching rows
 * by the job's mongo id. Each write goes through the content resolver, which also notifies the job
 * URI. The write then drops the in-memory Favorite cache and that job's cached entry, so the next
 * read sees the change. Reads close their cursor before returning.
 */
package com.zenrivex.jobhub.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.zenrivex.jobhub.types.Favorite;
import com.zenrivex.jobhub.types.Job;
import com.zenrivex.jobhub.utils.BaseColumns;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the favorites table through DataProvider, keyed by the job's mongo id.
 */
public class FavoriteDataHelper {
    private static final String WHERE_MONGO_ID = BaseColumns.MONGO_ID + " = ?";

    public Favorite query(String mongoId) {
        Cursor cursor = DataProvider.resolver().query(DataProvider.FAVORITES_URI, null, WHERE_MONGO_ID,
                new String[] { mongoId }, null);
        try {
            // Returns null when no row matches. If several rows match, only the first is read.
            return cursor.moveToFirst() ? Favorite.fromCursor(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns an empty list when the table is empty. Rows come back in the provider's _id order.
     */
    public List<Favorite> queryAll() {
        List<Favorite> favorites = new ArrayList<Favorite>();
        Cursor cursor = DataProvider.resolver().query(DataProvider.FAVORITES_URI, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                favorites.add(Favorite.fromCursor(cursor));
            }
        } finally {
            cursor.close();
        }
        return favorites;
    }

    public void insert(Favorite favorite) {
        // The provider inserts with CONFLICT_REPLACE, so a row that clashes with a unique column
        // of the favorites table replaces the stored one.
        DataProvider.resolver().insert(DataProvider.FAVORITES_URI, values(favorite));
        dropCache(favorite.getJob().getMongoId());
    }

    public void update(Favorite favorite) {
        // Matches rows on the job's mongo id. When no row exists nothing is written, but the
        // caches are still dropped.
        String mongoId = favorite.getJob().getMongoId();
        DataProvider.resolver().update(DataProvider.FAVORITES_URI, values(favorite), WHERE_MONGO_ID,
                new String[] { mongoId });
        dropCache(mongoId);
    }

    public void delete(String mongoId) {
        DataProvider.resolver().delete(DataProvider.FAVORITES_URI, WHERE_MONGO_ID, new String[] { mongoId });
        dropCache(mongoId);
    }

    public Loader<Cursor> getCursorLoader(Context context) {
        // Observes FAVORITES_URI, so it reloads after every insert, update or delete made here.
        return new CursorLoader(context, DataProvider.FAVORITES_URI, null, null, null, null);
    }

    /**
     * The alarm column is NULL when there is no alarm, which the job list reads as its alarm flag.
     */
    private static ContentValues values(Favorite favorite) {
        ContentValues values = DataProvider.row(favorite.getJob().getMongoId(), favorite.getJson());
        values.put(Favorite.FavoriteInfo.ALARM, favorite.getAlarm() == null ? null : favorite.getAlarm().getJson());
        return values;
    }

    /**
     * Drops the cached favorites and the cached job row, whose flags the write changes.
     */
    private static void dropCache(String mongoId) {
        Favorite.clearCache();
        Job.removeFromCache(mongoId);
    }
}

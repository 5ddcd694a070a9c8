/*
 * Writes news lists into the news table through DataProvider and gives out a loader over it. Every
 * write notifies NEWS_URI, so open news loaders reload.
 */
package com.zenrivex.jobhub.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.zenrivex.jobhub.types.JobNews;

import java.util.List;

/**
 * Reads and writes the news table through DataProvider.
 */
public class JobNewsDataHelper {

    public void deleteAll() {
        // A null selection removes every stored news item.
        DataProvider.resolver().delete(DataProvider.NEWS_URI, null, null);
    }

    /**
     * Appends the news in list order; an item already stored is replaced.
     */
    public void insertNews(List<JobNews> newsList) {
        ContentValues[] rows = new ContentValues[newsList.size()];
        for (int i = 0; i < rows.length; i++) {
            // The item's id field becomes the mongo_id column, which is UNIQUE in the news table.
            rows[i] = DataProvider.row(newsList.get(i).id, newsList.get(i).getJson());
        }
        DataProvider.resolver().bulkInsert(DataProvider.NEWS_URI, rows);
    }

    public Loader<Cursor> getCursorLoader(Context context) {
        return new CursorLoader(context, DataProvider.NEWS_URI, null, null, null, null);
    }
}

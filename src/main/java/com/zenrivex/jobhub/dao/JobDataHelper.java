/*
 * Writes job lists into the job table through DataProvider and gives out a loader for the joined
 * job rows. Each provider write notifies JOB_URI, so open job loaders reload on their own.
 */
package com.zenrivex.jobhub.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.zenrivex.jobhub.types.Job;

import java.util.List;

/**
 * Reads and writes the job table through DataProvider.
 */
public class JobDataHelper {

    public void deleteAll() {
        // A null selection deletes every job row; favorites rows are untouched. Open job loaders
        // reload an empty list.
        DataProvider.resolver().delete(DataProvider.JOB_URI, null, null);
    }

    /**
     * Appends the jobs in list order; a job already stored is replaced and gets a new _id, so the
     * cached jobs are dropped.
     */
    public void insertJobs(List<Job> jobs) {
        // Builds one row per job in list order, so the new jobs get increasing _ids and sort in
        // list order after any rows already stored.
        ContentValues[] rows = new ContentValues[jobs.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = DataProvider.row(jobs.get(i).getMongoId(), jobs.get(i).getJson());
        }
        DataProvider.resolver().bulkInsert(DataProvider.JOB_URI, rows);
        Job.clearCache();
    }

    public Loader<Cursor> getCursorLoader(Context context) {
        return new CursorLoader(context, DataProvider.JOB_URI, null, null, null, null);
    }
}

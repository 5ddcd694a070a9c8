/*
 * Wraps a list adapter and adds one extra pending row at the end while more data may come. Showing
 * that row starts a background load through the subclass hooks, and mLoading ensures only one load
 * runs at a time. Data changes in the wrapped adapter are passed on to this adapter's own
 * observers.
 */
package com.zenrivex.jobhub.ui.adapter;

import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * Shows the wrapped adapter's rows plus one pending row while more data may come. Showing the
 * pending row runs cacheInBackground once on a background thread; when it returns true,
 * appendCachedData runs on the main thread and the pending row stays, so showing it again fetches
 * the next batch. When it returns false or throws, the pending row goes away for good.
 */
public abstract class EndlessAdapter extends BaseAdapter {
    /**
     * Receives every real row; this class adds only the trailing pending row.
     */
    private final ListAdapter mWrapped;
    /**
     * Becomes false once a load returns false or throws, and is never set back to true, so the
     * pending row stays gone.
     */
    private boolean mKeepOnAppending = true;
    /**
     * Set when a load starts and cleared in onPostExecute. While it is set, redrawing the pending
     * row starts no second task.
     */
    private boolean mLoading = false;

    public EndlessAdapter(ListAdapter wrapped) {
        mWrapped = wrapped;
        // Forwards the wrapped adapter's change and invalidation events, so the list redraws when
        // rows are appended to it.
        wrapped.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    protected ListAdapter getWrappedAdapter() {
        return mWrapped;
    }

    protected abstract View getPendingView(ViewGroup parent);

    /**
     * Runs on a background thread. Returns false when nothing more will come.
     */
    protected abstract boolean cacheInBackground() throws Exception;

    /**
     * Runs on the main thread after cacheInBackground returned true.
     */
    protected abstract void appendCachedData();

    @Override
    public int getCount() {
        // Example: 20 wrapped rows give 21 while loading can continue, and 20 once it has stopped.
        return mWrapped.getCount() + (mKeepOnAppending ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        return position < mWrapped.getCount() ? mWrapped.getItem(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position < mWrapped.getCount() ? mWrapped.getItemId(position) : -1;
    }

    @Override
    public int getViewTypeCount() {
        return mWrapped.getViewTypeCount();
    }

    @Override
    public int getItemViewType(int position) {
        // The pending row is not recycled. Returning IGNORE_ITEM_VIEW_TYPE keeps its view out of
        // the recycler, so getViewTypeCount needs no extra type for it.
        return position < mWrapped.getCount() ? mWrapped.getItemViewType(position) : IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position < mWrapped.getCount()) {
            return mWrapped.getView(position, convertView, parent);
        }
        // getView runs on the main thread, so the flag check and the task start cannot race with
        // each other.
        if (!mLoading) {
            mLoading = true;
            // Uses the thread pool executor, so this load is not queued behind other AsyncTasks on
            // the default serial executor.
            new AppendTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // A fresh pending view is built on every call, since no convertView is passed for this
        // row.
        return getPendingView(parent);
    }

    private class AppendTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // An exception counts the same as "no more data" and removes the pending row for
                // good.
                return cacheInBackground();
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean more) {
            // appendCachedData runs on the main thread, so it can change the wrapped adapter
            // safely. The pending row stays, and showing it again fetches the next batch.
            if (more) {
                appendCachedData();
            }
            mKeepOnAppending = more;
            mLoading = false;
            // Needed even when the wrapped data is unchanged, because the count may have dropped
            // the pending row.
            notifyDataSetChanged();
        }
    }
}

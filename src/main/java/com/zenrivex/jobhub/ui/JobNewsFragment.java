/*
 * Lists job news read from a local table through a cursor loader, and fills that table from the
 * server. Refreshes and load-mores follow the same pattern as CareerTalkFragment. sDoRefresh makes
 * only the first view created in the process start a refresh, and later views show the stored
 * rows. onLoadMore keys the next page by the time of the last row.
 */
package com.zenrivex.jobhub.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.zenrivex.jobhub.dao.JobNewsDataHelper;
import com.zenrivex.jobhub.http.JobhubApi;
import com.zenrivex.jobhub.types.JobNews;
import com.zenrivex.jobhub.ui.adapter.JobNewsAdapter;
import com.zenrivex.jobhub.ui.base.BaseListFragment;

import java.io.IOException;
import java.util.ArrayList;

import me.imid.common.data.AppData;
import me.imid.common.utils.listview.SlowAdapter;
import me.imid.common.utils.listview.SlowAdapterOnScrollListener;
import me.imid.common.views.LoadingFooter;

public class JobNewsFragment extends BaseListFragment {

    /**
     * Static, so it lives as long as the process: re-created views after the first do not refresh
     * automatically.
     */
    private static boolean sDoRefresh = true;

    private JobNewsDataHelper mJobNewsHelper = new JobNewsDataHelper();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // super.onCreateView must set mListView and mAdapter before the listener below uses them.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The cast requires the adapter from getAdapter to be a SlowAdapter. onScroll hands on to
        // the fragment's own, which loads more at the bottom.
        mListView.setOnScrollListener(new SlowAdapterOnScrollListener((SlowAdapter) mAdapter) {

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                JobNewsFragment.this.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }

        });

        if (sDoRefresh) {
            refresh();
            sDoRefresh = false;
        }

        return view;
    }

    @Override
    protected void getData(long time, final boolean refreshFromTop) {
        try {
            JobhubApi.getJobNews(time, new JobhubApi.GetJobNewsHandler() {

                @Override
                public void onPostExecute(ArrayList<JobNews> result) throws Exception {
                    // The table is cleared only once a response arrives, so a failed refresh keeps
                    // the old rows.
                    if (refreshFromTop) {
                        mJobNewsHelper.deleteAll();
                        mListView.setRefreshing(false);
                    }
                    mJobNewsHelper.insertNews(result);

                    if (!refreshFromTop) {
                        // When loading more, an empty page sets the footer to TheEnd; any rows set
                        // it back to Idle.
                        if (result.isEmpty()) {
                            mLoadingFooter.setState(LoadingFooter.State.TheEnd, 3000);
                        } else {
                            mLoadingFooter.setState(LoadingFooter.State.Idle, 3000);
                        }
                    }
                }

                @Override
                protected void onUnCaughtThrowable(Throwable t) {
                    super.onUnCaughtThrowable(t);
                    t.printStackTrace();
                    if (refreshFromTop) {
                        mListView.setRefreshing(false);
                    }

                    if (!refreshFromTop) {
                        mLoadingFooter.setState(LoadingFooter.State.Idle, 3000);
                    }
                }
            });
        } catch (IOException e) {
            if (refreshFromTop) {
                mListView.setRefreshing(false);
            }

            if (!refreshFromTop) {
                mLoadingFooter.setState(LoadingFooter.State.Idle, 3000);
            }
        }

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return mJobNewsHelper.getCursorLoader(AppData.getContext());
    }

    @Override
    protected CursorAdapter getAdapter() {
        return new JobNewsAdapter(getActivity());
    }

    @Override
    protected void onLoadMore() {
        // Needs a non-empty cursor. The last row's time field becomes the next request's time.
        mCursor.moveToLast();
        JobNews job = JobNews.fromCursor(mCursor);
        getData(job.time, false);
    }
}

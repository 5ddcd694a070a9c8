/*
 * Shows a cursor-backed pull-to-refresh list; subclasses supply the adapter, the loader, getData
 * for fresh data and onLoadMore for further pages. onCreateView builds the list and starts loader
 * 0, whose cursors are swapped into the adapter. A refresh comes from a pull-down or from
 * refresh(); if refresh() is called before the view exists, it is deferred to onResume. The footer
 * state gates paging: load-more fires only while the footer is neither Loading nor TheEnd, and
 * only onRefresh here sets it back to Idle.
 */
package com.zenrivex.jobhub.ui.base;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.zenrivex.jobhub.R;
import com.zenrivex.jobhub.views.LoadingFooter;

import me.imid.common.data.AppData;
import me.imid.common.views.LoadingFooter.State;
import me.imid.common.views.PullToRefreshListView;

public abstract class BaseListFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        AbsListView.OnScrollListener {

    protected View mConteView;

    protected PullToRefreshListView mListView;

    /**
     * Built from the AppData context when the fragment is constructed, so AppData must already be
     * initialised by then.
     */
    protected LoadingFooter mLoadingFooter = new LoadingFooter(AppData.getContext());

    protected CursorAdapter mAdapter;

    protected Cursor mCursor;

    /**
     * Set when refresh() runs before mListView exists; onResume consumes it once.
     */
    private boolean mRefreshOnResume = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mConteView = inflater.inflate(R.layout.fragment_list, null);
        // Must run first: it assigns mListView, which every following line uses; overrides must
        // still set it.
        findViews();

        mAdapter = getAdapter();
        // The footer is added before setAdapter, as older ListView versions require for footers.
        mListView.addFooterView(mLoadingFooter.getView());
        mListView.setAdapter(mAdapter);
        mListView.setPullDownStateListener(mPullDownStateListener);

        TextView header = mListView.getMajorTextView();
        header.setTextColor(AppData.getColor(R.color.classB));

        mListView.setOnScrollListener(this);

        // The class is abstract and does not implement onCreateLoader, so subclasses must provide
        // the loader for id 0.
        getLoaderManager().initLoader(0, null, this);

        return mConteView;
    }

    @Override
    public void onResume() {

        super.onResume();

        if (mRefreshOnResume) {
            this.refresh();
            mRefreshOnResume = false;
        }
    }

    public void refresh() {
        if (mListView == null) {
            mRefreshOnResume = true;
        }else {
            mPullDownStateListener.onRefresh(mListView);
        }
    }

    protected PullToRefreshListView.PullDownStateListener mPullDownStateListener = new PullToRefreshListView.PullDownStateListener() {

        @Override
        public void onPullDownStarted(PullToRefreshListView listView) {
        }

        @Override
        public void onRefresh(PullToRefreshListView listView) {
            mListView.setRefreshing(true);
            // Passes the current time in whole seconds, e.g. 1,234,567 ms becomes 1,234, with
            // isPullDown true.
            getData(System.currentTimeMillis() / 1000, true);
            // Resetting to Idle lets scrolling load more again, even after an earlier TheEnd.
            mLoadingFooter.setState(State.Idle);
        }

        @Override
        public void onBouncingEnd(PullToRefreshListView listView) {
        }

    };

    protected void findViews() {
        mListView = (PullToRefreshListView) mConteView.findViewById(R.id.listview);
    }

    protected abstract void getData(long time, boolean isPullDown);

    protected abstract CursorAdapter getAdapter();

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The cursor is kept for subclasses; changeCursor also closes the previous cursor.
        mCursor = data;
        mAdapter.changeCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mCursor = null;
        mAdapter.changeCursor(null);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        // load more once the last item is visible and the list holds more than header/footer views
        if (mLoadingFooter.getState() != State.Loading
                && mLoadingFooter.getState() != State.TheEnd) {
            // Example with one header and one footer: a total of 2 means no data rows, so nothing
            // loads; first 5 plus visible 8 reaching a total of 13 triggers loading.
            if ((firstVisibleItem + visibleItemCount) >= totalItemCount && totalItemCount != 0
                    && totalItemCount != mListView.getHeaderViewsCount() + mListView.getFooterViewsCount()) {
                // Set before onLoadMore so repeated scroll callbacks cannot start a second load.
                mLoadingFooter.setState(State.Loading);
                onLoadMore();
            }
        }
    }

    protected abstract void onLoadMore();

}

/*
 * Shows a list of career talks read from the local job table through a cursor loader, and fills
 * that table from the server. getData requests jobs for a given time, the chosen city and, if one
 * is set, a university; a refresh from the top clears the table before inserting, while a
 * load-more appends rows and updates the footer. The loader hands each new cursor to
 * onLoadFinished, which shows or collapses the "today" header depending on whether the first row
 * starts today. onLoadMore takes the next request's time from the last row.
 */
package com.zenrivex.jobhub.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ning.http.client.FluentStringsMap;
import com.zenrivex.jobhub.R;
import com.zenrivex.jobhub.dao.JobDataHelper;
import com.zenrivex.jobhub.http.JobhubApi;
import com.zenrivex.jobhub.types.Job;
import com.zenrivex.jobhub.ui.adapter.CareerTalkAdapter;
import com.zenrivex.jobhub.ui.base.BaseListFragment;
import com.zenrivex.jobhub.utils.JobhubConstants;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import me.imid.common.data.AppData;
import me.imid.common.utils.CommonUtils;
import me.imid.common.utils.PreferenceUtils;
import me.imid.common.views.LoadingFooter;

public class CareerTalkFragment extends BaseListFragment {

    /**
     * The network callbacks only write rows through this helper, and the list reads rows only
     * through the cursor loader it creates, so the callbacks never touch the adapter.
     */
    private JobDataHelper mJobDataHelper = new JobDataHelper();

    /**
     * Header added once in findViews: shown at full height when no talk is today, and shrunk to 1
     * pixel otherwise.
     */
    private View mTodayEmptyView;
    private String mHeaderDateFormatter = AppData.getContext().getString(R.string.header_date_formatter);

    @Override
    protected void findViews() {
        super.findViews();
        // Inflated with a null parent, so it has no layout params until the list lays it out;
        // hideEmptyView and showEmptyView wait for that.
        mTodayEmptyView = LayoutInflater.from(getActivity()).inflate(R.layout.listitem_careertalk_today_empty, null);

        TextView headerDateTextView = (TextView) mTodayEmptyView.findViewById(R.id.header_date);
        TextView headerDayOfWeekTextView = (TextView) mTodayEmptyView.findViewById(R.id.header_day_of_week);

        mTodayEmptyView.findViewById(R.id.layout_header_date).setVisibility(View.VISIBLE);
        headerDateTextView.setText(DateFormat.format(mHeaderDateFormatter, System.currentTimeMillis()));
        // Locale.CHINA, as in the rows, whatever the device locale, e.g. "周一".
        SimpleDateFormat dateFormat = new SimpleDateFormat("E", Locale.CHINA);
        headerDayOfWeekTextView.setText(dateFormat.format(System.currentTimeMillis()));

        mListView.addHeaderView(mTodayEmptyView);
        // The date part of a row, pinned above the list for the first visible day.
        mListView.setPinnedHeaderView(LayoutInflater.from(getActivity()).inflate(
                R.layout.listitem_careertalk_date, mListView, false));
    }

    /**
     * The header is collapsed, not removed. While getLayoutParams is still null the method reposts
     * itself every 500 ms until params exist, then sets the height to 1 pixel and swaps the
     * selector background for a plain colour. If a show and a hide are both pending, the last one
     * to run wins.
     */
    private void hideEmptyView() {
        mTodayEmptyView.findViewById(R.id.container).setVisibility(View.GONE);
        ViewGroup.LayoutParams layoutParams = mTodayEmptyView.getLayoutParams();
        if (layoutParams == null) {
            mTodayEmptyView.postDelayed(new Runnable() {

                @Override
                public void run() {
                    hideEmptyView();
                }
            }, 500);
        } else {
            layoutParams.height = 1;
            mTodayEmptyView.setLayoutParams(layoutParams);
            mTodayEmptyView.setBackgroundColor(AppData.getColor(R.color.classA));
        }
    }

    /**
     * Same wait as hideEmptyView. It then restores the container, a height of 80 converted to
     * pixels by CommonUtils, and the selector background.
     */
    private void showEmptyView() {
        mTodayEmptyView.findViewById(R.id.container).setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams layoutParams = mTodayEmptyView.getLayoutParams();
        if (layoutParams == null) {
            mTodayEmptyView.postDelayed(new Runnable() {

                @Override
                public void run() {
                    showEmptyView();
                }
            }, 500);
        } else {
            layoutParams.height = CommonUtils.convertDimenToPix(80f);
            mTodayEmptyView.setLayoutParams(layoutParams);
            mTodayEmptyView.setBackgroundResource(R.drawable.dtoe_selector);
        }
    }

    @Override
    protected void getData(long time, final boolean refreshFromTop) {
        try {
            // The city falls back to R.string.default_city when no preference is stored.
            FluentStringsMap params = new FluentStringsMap().add("time", String.valueOf(time))
                    .add("city", PreferenceUtils.getPrefString(JobhubConstants.PREF_KEY_CITY, getString(R.string.default_city)));

            String university = PreferenceUtils.getPrefString(JobhubConstants.PREF_KEY_UNIVERSITY, null);
            // No university filter is sent when none is stored or when the stored value is the
            // "all" entry.
            if (university != null && !university.equals(AppData.getResources().getString(R.string.university_all))) {
                // last select isn't university_all
                params.add("university", university);
            }

            JobhubApi.getJobs(params,
                    new JobhubApi.GetJobsHandler() {
                        @Override
                        public void onPostExecute(ArrayList<Job> result) throws Exception {
                            // The table is cleared only once a response arrives, so a failed
                            // refresh keeps the old rows on screen.
                            if (refreshFromTop) {
                                mJobDataHelper.deleteAll();
                                mListView.setRefreshing(false);
                            }
                            mJobDataHelper.insertJobs(result);
                            if (!refreshFromTop) {
                                // When loading more, an empty page sets the footer to TheEnd; any
                                // rows set it back to Idle.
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
        return mJobDataHelper.getCursorLoader(AppData.getContext());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        ((CareerTalkAdapter) mAdapter).setShowUniversity(
                PreferenceUtils.getPrefString(JobhubConstants.PREF_KEY_UNIVERSITY, getString(R.string.university_all))
                        .equals(getString(R.string.university_all)));

        // Cached jobs keep the flags of the cursor they were read from; a new cursor reads them
        // again.
        Job.clearCache();
        // After super has taken the new cursor, data.moveToFirst only moves that cursor to its
        // first row.
        super.onLoadFinished(loader, data);

        // Compares only month and day: a first talk on 03-15 while today is 03-14 shows the empty
        // header, and 03-14 hides it. The year is ignored. On an empty cursor neither branch runs,
        // so the header keeps its last state.
        if (data != null && data.moveToFirst()) {
            if (!DateFormat.format("MM-dd", Job.fromCursor(data).getStartTimeInMillis()).equals(
                    DateFormat.format("MM-dd", System.currentTimeMillis()))) {
                showEmptyView();
            } else {
                hideEmptyView();
            }
        }
    }

    @Override
    protected CursorAdapter getAdapter() {
        return new CareerTalkAdapter(getActivity(), mListView);
    }

    @Override
    protected void onLoadMore() {
        // Needs a non-empty cursor. The next page is keyed by the start time of the last row
        // currently shown.
        mCursor.moveToLast();
        Job job = Job.fromCursor(mCursor);
        getData(job.getStarttime(), false);
    }
}

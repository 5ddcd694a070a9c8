/*
 * Wraps a MoreInfoWeiboAdapter so the list loads a company's official weibo posts page by page,
 * showing a spinning throbber row while a page loads. When offline or without an official account,
 * cacheInBackground reports to the handler and stops. Otherwise it requests up to 20 posts, then
 * blocks, polling once a second, until the request's callback or its failure path fills
 * pendingWeiboList. appendCachedData then adds that list to the wrapped adapter. The two volatile
 * fields carry the result from the request callback to the waiting thread.
 */
package com.zenrivex.jobhub.ui.adapter;

import android.content.Context;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ArrayAdapter;

import com.ning.http.client.FluentStringsMap;
import com.zenrivex.jobhub.R;
import com.zenrivex.jobhub.error.JobhubNoNetworkException;
import com.zenrivex.jobhub.error.JobhubNoOfficialWeiboException;
import com.zenrivex.jobhub.http.JobhubApi;
import com.zenrivex.jobhub.types.Job;
import com.zenrivex.jobhub.types.SinaWeibo;

import java.io.IOException;
import java.util.ArrayList;

import me.imid.common.utils.NetworkUtils;

public class MoreInfoWeiboEndlessAdapter extends EndlessAdapter {

    /**
     * Next page to request. It starts at 1, since the list given to the constructor is empty.
     */
    private int page = 1;

    private final Context mContext;

    private final LayoutInflater mLayoutInflater;

    /**
     * One full turn around the view's centre every 600 ms, restarting without end while the
     * throbber is shown.
     */
    private final RotateAnimation rotate;

    private volatile ArrayList<SinaWeibo> pendingWeiboList;

    /**
     * Set when the last request failed, so the same page is asked again.
     */
    private volatile boolean requestFailed;

    private final Job mJob;

    private final OnGetDataHandler mHandler;

    /**
     * After getPendingView runs this holds the throbber, the view the rotation is started on.
     */
    private View pendingView;

    public MoreInfoWeiboEndlessAdapter(Context context, ArrayList<SinaWeibo> list,
            Job item, OnGetDataHandler handler) {
        super(new MoreInfoWeiboAdapter(context, list));
        mContext = context;
        mLayoutInflater = LayoutInflater.from(mContext);
        rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(600);
        rotate.setRepeatMode(Animation.RESTART);
        rotate.setRepeatCount(Animation.INFINITE);
        mJob = item;
        mHandler = handler;
    }

    @Override
    protected View getPendingView(ViewGroup parent) {
        View row = mLayoutInflater.inflate(R.layout.listitem_more_info_weibo_pending, null);
        // The row's text view is hidden and the throbber shown, then the rotation starts on the
        // throbber.
        pendingView = row.findViewById(android.R.id.text1);
        pendingView.setVisibility(View.GONE);
        pendingView = row.findViewById(R.id.throbber);
        pendingView.setVisibility(View.VISIBLE);
        startProgressAnimation();
        return row;
    }

    @Override
    // Run on background thread
    protected boolean cacheInBackground() throws Exception {
        // Both early exits report through the handler and return false without sending a request
        // or changing the page.
        if (!NetworkUtils.isOnline()) {
            mHandler.onUnCaughtThrowable(new JobhubNoNetworkException());
            return false;
        }

        if (mJob.getCompany().official_weibo == null) {
            mHandler.onUnCaughtThrowable(new JobhubNoOfficialWeiboException());
            return false;
        }

        // Clearing the result first makes the wait below last until this request's callback or
        // failure path sets it.
        pendingWeiboList = null;
        requestFailed = false;
        try {
            FluentStringsMap parameters = new FluentStringsMap();
            parameters.add("count", "20");
            parameters.add("page", String.valueOf(page));
            parameters.add("screen_name", mJob.getCompany().official_weibo);
            JobhubApi.getSinaUserWeibo(parameters,new JobhubApi.GetSinaUserWeiboHandler() {
                @Override
                public void onPostExecute(ArrayList<SinaWeibo> resultArrayList) throws Exception {
                    // The handler sees the page before pendingWeiboList is set, so it runs before
                    // the waiting thread wakes.
                    mHandler.onPostExecute(resultArrayList);
                    pendingWeiboList = resultArrayList;
                }

                @Override
                protected void onUnCaughtThrowable(Throwable t) {
                    super.onUnCaughtThrowable(t);
                    mHandler.onUnCaughtThrowable(t);
                    // On failure the list is empty, so the wait ends and nothing is appended; the
                    // page does not advance.
                    requestFailed = true;
                    pendingWeiboList = new ArrayList<SinaWeibo>();
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            // A request that could not be sent fails as one that got no answer.
            mHandler.onUnCaughtThrowable(e);
            requestFailed = true;
            pendingWeiboList = new ArrayList<SinaWeibo>();
        }
        //同步等待网络状态返回结果。
        while(pendingWeiboList==null){
            // Polling each second means a page can be appended up to a second after its answer
            // arrives.
            SystemClock.sleep(1000);
        }
        // After a failure the same page is asked again when the list shows again. A page that
        // arrived advances the page; an empty one ends the list.
        if (requestFailed) {
            return true;
        }
        // For example, page 1 returning 20 posts moves page to 2 and returns true; if page 2 then
        // returns none, page becomes 3 and false is returned.
        page++;
        return !pendingWeiboList.isEmpty();
    }

    @Override
    protected void appendCachedData() {
        // After a failure the list is empty, so nothing is added.
        if (pendingWeiboList != null) {
            // The cast assumes the wrapped adapter is the MoreInfoWeiboAdapter passed to super in
            // the constructor.
            @SuppressWarnings("unchecked")
            ArrayAdapter<SinaWeibo> messageListAdapter = (ArrayAdapter<SinaWeibo>) getWrappedAdapter();
            for (int i = 0, length = pendingWeiboList.size(); i < length; i++) {
                messageListAdapter.add(pendingWeiboList.get(i));
            }
        }
    }

    /**
     * Receives each fetched page and every error, including the no-network and no-official-weibo
     * cases raised before any request.
     */
    static public interface OnGetDataHandler {
        public void onPostExecute(ArrayList<SinaWeibo> resultArrayList);

        public void onUnCaughtThrowable(Throwable t);
    }

    private void startProgressAnimation() {
        // Guards the case where no pending view has been made yet.
        if (pendingView != null) {
            pendingView.startAnimation(rotate);
        }
    }

}

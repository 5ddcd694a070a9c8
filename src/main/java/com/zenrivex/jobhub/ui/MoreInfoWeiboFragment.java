/*
 * Lists Sina Weibo posts about the job passed as JSON in the hosting activity's intent, through an
 * endless adapter that loads pages and reports back through a callback. Load errors become Handler
 * messages, and each message's what code picks one of four layouts for the list, the empty view,
 * the message text and the login button. At setup, whether a cookie is stored decides if the list
 * or the login prompt shows. The login button opens OauthActivity for a result, and a successful
 * result shows the list again.
 */
package com.zenrivex.jobhub.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.gson.Gson;
import com.zenrivex.jobhub.R;
import com.zenrivex.jobhub.error.JobhubException;
import com.zenrivex.jobhub.error.JobhubNoNetworkException;
import com.zenrivex.jobhub.error.JobhubNoOfficialWeiboException;
import com.zenrivex.jobhub.types.Job;
import com.zenrivex.jobhub.types.SinaWeibo;
import com.zenrivex.jobhub.ui.adapter.MoreInfoWeiboEndlessAdapter;
import com.zenrivex.jobhub.utils.JobhubConstants;

import java.util.ArrayList;

import me.imid.common.data.AppData;
import me.imid.common.utils.PreferenceUtils;

public class MoreInfoWeiboFragment extends SherlockFragment {
    /** intent extra数据的key */
    private static String EXTRA_JOB_STRING = "job_json";
    /** job */
    private Job mJob;

    /** 填充的视图 */
    private View contentView;
    /** 微博列表对应的ListView */
    private ListView weiboList;
    /** ListView对应的Adapter */
    private MoreInfoWeiboEndlessAdapter mWeiboListEndlessAdapter;
    /** ListView没数据的时候显示的View */
    private View emptyView;
    /** ListView没数据的时候显示的View */
    private TextView emptyMsgText;

    /** 登录标识 */
    private final int REQUEST_CODE_LOGIN = 0;
    /** 登录按钮 */
    private TextView loginBtn;

    /** 没有网络时 */
    private static final int NO_NETWORK_ACCESS_CHANGE_VIEW = 0;
    /** 没有公司微博时 */
    private static final int NO_OFFICIAL_WEIBO_CHANGE_VIEW = 1;
    /** 令牌过期 */
    private static final int TOOKEN_EXPIRE_CHANGE_VIEW = 2;
    /** 一般错 */
    private static final int NORMAL_EXCEPTION_CHANGE_VIEW = 3;

    /**
     * Bound to the looper of the thread that constructs the fragment, so view changes requested
     * from the adapter's error callback run on that thread.
     */
    Handler mHandler = new Handler() {

	@Override
	public void handleMessage(Message msg) {
	    switch (msg.what) {
	    // No network and no official weibo both hide the list and the empty view and show the
	    // no-item hint; only no network adds a long toast.
	    case NO_NETWORK_ACCESS_CHANGE_VIEW:
		weiboList.setVisibility(View.GONE);
		emptyView.setVisibility(View.GONE);
		emptyMsgText.setVisibility(View.VISIBLE);
		emptyMsgText.setHint(AppData.getContext().getString(
			R.string.more_info_weibo_no_item));
		Toast.makeText(AppData.getContext(),
			AppData.getContext().getString(R.string.no_access_to_internet),
			Toast.LENGTH_LONG).show();
		break;
	    case NO_OFFICIAL_WEIBO_CHANGE_VIEW:
		weiboList.setVisibility(View.GONE);
		emptyView.setVisibility(View.GONE);
		emptyMsgText.setVisibility(View.VISIBLE);
		emptyMsgText.setHint(AppData.getContext().getString(
			R.string.more_info_weibo_no_item));
		break;
	    // Token expiry shows the same no-item hint as the no-official-weibo case.
	    case TOOKEN_EXPIRE_CHANGE_VIEW:
		weiboList.setVisibility(View.GONE);
		emptyView.setVisibility(View.GONE);
		emptyMsgText.setVisibility(View.VISIBLE);
		emptyMsgText.setHint(AppData.getContext().getString(
			R.string.more_info_weibo_no_item));
		break;
	    // Any other error shows the empty view with the login button, so the user can log in
	    // again.
	    case NORMAL_EXCEPTION_CHANGE_VIEW:
		weiboList.setVisibility(View.GONE);
		emptyView.setVisibility(View.VISIBLE);
		loginBtn.setVisibility(View.VISIBLE);
		break;
	    default:
		break;
	    }
	}

    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {
	contentView = inflater.inflate(R.layout.fragment_more_info_weibo, null);
	setupView();
	return contentView;
    }

    @Override
    public void onResume() {
	super.onResume();
    }

    private void setupView() {
	// The job must be parsed first because the adapter is built with it.
	getJobFromJson();
	weiboList = (ListView) contentView.findViewById(R.id.more_info_weibo_list);
	// Starts with an empty list, which the adapter fills; it calls back with each result or error.
	mWeiboListEndlessAdapter = new MoreInfoWeiboEndlessAdapter(getActivity(),
		new ArrayList<SinaWeibo>(), mJob,
		new MoreInfoWeiboEndlessAdapter.OnGetDataHandler() {

		    @Override
		    public void onUnCaughtThrowable(Throwable t) {
			// Only a JobhubException carries a return code. No network and no official weibo send
			// only their own message; any other throwable leaves je null and falls through to
			// NORMAL_EXCEPTION below.
			JobhubException je = null;
			if (t instanceof JobhubException) {
			    je = (JobhubException) t;
			} else if (t instanceof JobhubNoNetworkException) {
			    // 网络异常时
			    Message msg = mHandler.obtainMessage();
			    msg.what = NO_NETWORK_ACCESS_CHANGE_VIEW;
			    msg.sendToTarget();
			    return;
			} else if (t instanceof JobhubNoOfficialWeiboException) {
			    // 没有公司微博的时候
			    Message msg = mHandler.obtainMessage();
			    msg.what = NO_OFFICIAL_WEIBO_CHANGE_VIEW;
			    msg.sendToTarget();
			    return;
			}
			if (je != null && je.getRet() == 40000) {
			    // 令牌过期的情况
			    Message msg = mHandler.obtainMessage();
			    msg.what = TOOKEN_EXPIRE_CHANGE_VIEW;
			    msg.sendToTarget();
			} else {
			    Message msg = mHandler.obtainMessage();
			    msg.what = NORMAL_EXCEPTION_CHANGE_VIEW;
			    msg.sendToTarget();
			}
		    }

		    @Override
		    public void onPostExecute(ArrayList<SinaWeibo> result) {
			// A null result leaves the views as they are. An empty list while no post is listed
			// (the pending row is the first row) shows the login prompt, the same as when no
			// cookie is stored; an empty page after the last post keeps the list.
			if (result != null) {
			    // 有结果的情况下，判断结果数量是否为0，如果为0显示提示没有微博的提示信息
			    if (result.size() == 0 && mWeiboListEndlessAdapter.getItem(0) == null) {
				weiboList.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
				loginBtn.setVisibility(View.VISIBLE);
			    } else {
				weiboList.setVisibility(View.VISIBLE);
				emptyView.setVisibility(View.GONE);
				loginBtn.setVisibility(View.GONE);
			    }
			}
		    }
		});
	// emptyView, loginBtn and emptyMsgText are looked up after this line; the callbacks and the
	// handler read them whenever they run.
	weiboList.setAdapter(mWeiboListEndlessAdapter);
	emptyView = contentView.findViewById(R.id.more_info_weibo_no_item_layout);
	loginBtn = (TextView) contentView.findViewById(R.id.more_info_empty_login);
	loginBtn.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		Intent intent = new Intent(AppData.getContext(), OauthActivity.class);
		// Started from the fragment so that the result comes back to this fragment's
		// onActivityResult.
		startActivityForResult(intent, REQUEST_CODE_LOGIN);
		// Pairs with the fade-in and scroll-to-bottom transition that OauthActivity plays in
		// finish.
		getActivity().overridePendingTransition(R.anim.activity_scroll_to_top,
			R.anim.activity_fadeout);
	    }
	});
	emptyMsgText = (TextView) contentView.findViewById(R.id.more_info_weibo_no_item_msg_text);
	// 如果有Cookie缓存的话不显示登录按钮
	if (PreferenceUtils.getPrefString(JobhubConstants.PREF_KEY_COOKIE, null) != null) {
	    weiboList.setVisibility(View.VISIBLE);
	    emptyView.setVisibility(View.GONE);
	    loginBtn.setVisibility(View.GONE);
	} else {
	    weiboList.setVisibility(View.GONE);
	    emptyView.setVisibility(View.VISIBLE);
	    loginBtn.setVisibility(View.VISIBLE);
	}
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	// Only the login request is handled. A cancelled or failed login just shows a toast and leaves
	// the login prompt in place.
	if (requestCode == REQUEST_CODE_LOGIN) {
	    if (resultCode != Activity.RESULT_OK) {
		Toast.makeText(AppData.getContext(), R.string.login_failed,
			Toast.LENGTH_SHORT).show();
	    } else {
		// OauthActivity returns RESULT_OK only after it stores the cookie, so the list is shown
		// without checking the cookie again.
		weiboList.setVisibility(View.VISIBLE);
		emptyView.setVisibility(View.GONE);
		loginBtn.setVisibility(View.GONE);
	    }
	}
    }

    /**
     * 从Intent中获取Job对象
     */
    private void getJobFromJson() {
	Intent intent = getActivity().getIntent();
	String jobJson = intent.getStringExtra(EXTRA_JOB_STRING);
	// A missing extra keeps mJob as it was, which is null on the first setup.
	if (jobJson != null) {
	    mJob = new Gson().fromJson(jobJson, Job.class);
	}
    }
}

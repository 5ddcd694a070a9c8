/*
 * Shows and edits a free-text memo for the job passed as JSON in the hosting activity's intent,
 * and keeps the memo as the remark of that job's favorite record. The job is parsed on attach and
 * again before each database read, and its favorite flag is reset from whether a favorite row
 * exists for its id. The memo starts as read-only text; tapping it swaps in an edit field whose
 * text is tracked on every change. On pause, a non-empty memo updates the existing favorite or
 * inserts a new one, so writing a memo also makes the job a favorite.
 */
package com.zenrivex.jobhub.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.gson.Gson;
import com.zenrivex.jobhub.R;
import com.zenrivex.jobhub.dao.FavoriteDataHelper;
import com.zenrivex.jobhub.dao.JobDataHelper;
import com.zenrivex.jobhub.types.Favorite;
import com.zenrivex.jobhub.types.Job;

import me.imid.common.utils.KeyBoardUtils;

public class MoreInfoMemoFragment extends SherlockFragment {

    /**
     * Intent extra key under which the job arrives as JSON; the weibo fragment reads the same key.
     */
    private static final String EXTRA_JOB_STRING = "job_json";
    /** Job */
    private Job mJob;
    private JobDataHelper mJobDataHelper = new JobDataHelper();
    private FavoriteDataHelper mFavoriteDataHelper = new FavoriteDataHelper();

    /** Fragment视图 */
    private View contentView;

    private TextView memoText;
    private LinearLayout memoTextLayout;
    private LinearLayout memoEditLayout;
    private EditText memoEdit;
    /**
     * Last text of the memo editor, set by the text watcher. It stays null until the editor's text
     * first changes, and the setText in setMemoTextViewValue also sets it, so for a favorite job
     * it holds the stored remark even without edits.
     */
    private String memoFinalEditStr;

    @Override
    public void onAttach(Activity activity) {
	super.onAttach(activity);
	// Parsing here means mJob is set before onCreateView reads it.
	getJobFromJson();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {
	contentView = inflater.inflate(R.layout.fragment_more_info_memo, null);
	setupViews();
	// Must follow setupViews, because it writes into memoText and memoEdit, which setupViews
	// finds.
	setMemoTextViewValue();
	return contentView;
    }

    public void hideInputWindow() {
	KeyBoardUtils.hideSoftInput(memoEdit);
    }

    @Override
    public void onPause() {
	super.onPause();
	// A null value means the editor's text never changed, so nothing is written.
	if (memoFinalEditStr != null) {
	    // An empty memo creates no favorite; it only clears the remark of one that exists. The
	    // favorite flag used here is the one set by the last refreshJob and is not reread.
	    if (memoFinalEditStr.equals("")) {
		// 如果数据库里是收藏，存入空
		if (mJob.isFavorite()) {
		    Favorite favorite = mFavoriteDataHelper.query(mJob.getMongoId());
		    favorite.setRemark(memoFinalEditStr);
		    mFavoriteDataHelper.update(favorite);
		}
	    } else {
		// Re-parses the job from the intent and reads whether it is a favorite from the
		// database.
		refreshJob();
		if (mJob.isFavorite()) {
		    Favorite favorite = mFavoriteDataHelper.query(mJob.getMongoId());
		    favorite.setRemark(memoFinalEditStr);
		    mFavoriteDataHelper.update(favorite);
		} else {
		    // No favorite row exists yet, so saving a memo creates one from the job, and the job
		    // becomes a favorite.
		    Favorite favorite = new Favorite(mJob);
		    favorite.setRemark(memoFinalEditStr);
		    mFavoriteDataHelper.insert(favorite);
		}
	    }
	}
    }

    private void setupViews() {
	memoText = (TextView) contentView.findViewById(R.id.more_info_memo_text);
	memoText.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		setMemoEditVisible();
	    }
	});
	memoEditLayout = (LinearLayout) contentView
		.findViewById(R.id.more_info_memo_edit_layout);
	memoTextLayout = (LinearLayout) contentView
		.findViewById(R.id.more_info_memo_text_layout);
	memoEdit = (EditText) contentView.findViewById(R.id.more_info_memo_edit);
	memoEdit.addTextChangedListener(new TextWatcher() {
	    @Override
	    public void onTextChanged(CharSequence s, int start, int before, int count) {
	    }

	    @Override
	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	    }

	    @Override
	    public void afterTextChanged(Editable s) {
		// Records the whole text after each edit so onPause can read it.
		memoFinalEditStr = s.toString();
	    }
	});
	// Starts in display mode; the edit layout shows only after the text is tapped.
	setMemoTextVisible();
    }

    private void setMemoTextViewValue() {
	refreshJob();
	// For a job that is not a favorite, both views keep their layout text.
	if (mJob.isFavorite()) {
	    Favorite favorite = mFavoriteDataHelper.query(mJob.getMongoId());
	    String remark = favorite.getRemark();
	    memoText.setText(remark);
	    memoEdit.setText(remark);
	}
    }

    private void setMemoTextVisible() {
	memoTextLayout.setVisibility(View.VISIBLE);
	memoEditLayout.setVisibility(View.GONE);
    }

    private void setMemoEditVisible() {
	memoTextLayout.setVisibility(View.GONE);
	memoEditLayout.setVisibility(View.VISIBLE);
    }

    private void refreshJob() {
	getJobFromJson();
	// The favorite state comes from the database, not from the JSON: it is true only when a
	// favorite row exists for the job's id.
	mJob.setIsFavorite(mFavoriteDataHelper.query(mJob.getMongoId()) != null);
    }

    /**
     * 从Intent中获取Job对象
     */
    private void getJobFromJson() {
	String jobJson = getActivity().getIntent().getStringExtra(EXTRA_JOB_STRING);
	// A missing extra keeps the previous mJob, which stays null if no job was ever parsed.
	if (jobJson != null) {
	    mJob = new Gson().fromJson(jobJson, Job.class);
	}
    }
}

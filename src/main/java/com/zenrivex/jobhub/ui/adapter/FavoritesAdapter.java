/*
 * Binds each row of a favorites list from a cursor. The cursor row becomes a Favorite and its Job,
 * which fill a recycled view whose child views are cached in a Holder on the view's tag. Each bind
 * first resets the flags, header and drawer that a recycled row may still carry, then sets the
 * text and one click listener. That listener dispatches on the clicked view's id to toggle the
 * drawer, remove the favorite, share, or open other screens. The ListView given to the constructor
 * is scrolled when an opened drawer would reach past its bottom, using two Rect fields shared by
 * all rows.
 */
package com.zenrivex.jobhub.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.support.v4.widget.CursorAdapter;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrivex.jobhub.R;
import com.zenrivex.jobhub.dao.FavoriteDataHelper;
import com.zenrivex.jobhub.types.Favorite;
import com.zenrivex.jobhub.types.Job;
import com.zenrivex.jobhub.ui.JobDetailActivity;
import com.zenrivex.jobhub.ui.MoreInfoActivity;
import com.zenrivex.jobhub.ui.ViewLocationActivity;

import me.imid.common.data.AppData;
import me.imid.common.utils.CommonUtils;
import me.imid.common.views.SmartDrawer;

public class FavoritesAdapter extends CursorAdapter {

    private ListView mListView;

    private String mDateFormatter;

    private String mLocationFormatter;

    /**
     * Scratch rectangles shared by every row's drawer listener; each open overwrites both before
     * reading them, so they carry no state between calls.
     */
    private Rect mChildRect;

    private Rect mParentRect;

    private FavoriteDataHelper mFavoriteDataHelper;

    public FavoritesAdapter(Context context, ListView listView) {
        // A null cursor and false mean the adapter starts empty and does not requery on its own;
        // rows appear only once a cursor is supplied later.
        super(context, null, false);
        // Both format strings are read once here and reused by bindView and shareJob.
        this.mDateFormatter = AppData.getContext().getString(R.string.main_date_formatter);
        this.mLocationFormatter = AppData.getContext().getString(R.string.main_location_formatter);
        this.mChildRect = new Rect();
        this.mParentRect = new Rect();
        this.mFavoriteDataHelper = new FavoriteDataHelper();
        mListView = listView;
    }

    @Override
    public void bindView(final View view, Context context, Cursor cursor) {
        // The tag holds the Holder from an earlier bind of this view, so the findViewById lookups
        // run only on a view's first bind.
        Holder holder = (Holder) view.getTag();
        if (holder == null) {
            holder = new Holder(view);
            view.setTag(holder);
        }

        // Every row here is a favorite, so the liked flag is always shown and the like image's
        // drawable is set to level 1 on each bind.
        holder.likeFlag.setVisibility(View.VISIBLE);
        holder.likeImage.getDrawable().setLevel(1);

        final Favorite favorite = Favorite.fromCursor(cursor);

        final Job job = favorite.getJob();
        if (favorite.getStatus() != null) {
            holder.status.setText(favorite.getStatus());
        } else {
            // A null status falls back to the career-talk string resource.
            holder.status.setText(AppData.getContext().getResources().getString(R.string.more_info_state_career_talk));
        }
        // The alarm flag follows the favorite's stored alarm.
        job.setIsFavorite(true);
        job.setIsSetAlarm(favorite.getAlarm() != null);

        // The position and last index are captured now for the drawer listener below, which runs
        // after the cursor has moved on to other rows.
        final int position = cursor.getPosition();
        final int lastPosition = cursor.getCount() - 1;
        holder.locationBtn.setVisibility(View.VISIBLE);
        // Any longitude below 0.1, such as 0.0 or a negative value, hides the location button. The
        // line above makes it visible first, so a recycled row does not keep it hidden.
        if (job.getAddress().getAccurate().getLongitude() < 0.1) {
            holder.locationBtn.setVisibility(View.GONE);
        }

        // These resets undo state left by a recycled row. The date header always stays hidden
        // here, the alarm flag is shown again further down only when the job has an alarm, and the
        // drawer starts closed.
        holder.dateLayout.setVisibility(View.GONE);
        holder.alarmFlag.setVisibility(View.GONE);
        holder.mSmartDrawer.close();
        // The listener is replaced on each bind, so it always refers to this row's view and
        // position.
        holder.mSmartDrawer.setOnStateChangeListener(new SmartDrawer.OnStateChangeListener() {

            @Override
            public void onStateChange(boolean open) {
                if (open) {
                    view.getHitRect(mChildRect);
                    mListView.getHitRect(mParentRect);
                    // Only an open drawer whose row extends past the list's bottom causes a
                    // scroll. The scroll is the overflow plus, for any row but the last, the
                    // pixels CommonUtils.convertDimenToPix returns for 50. For example, a row
                    // bottom of 900 against a list bottom of 800 scrolls 100 pixels on the last
                    // row, and 100 plus that extra on others, over 500 ms.
                    if (mChildRect.bottom > mParentRect.bottom) {
                        int pixlen = mChildRect.bottom - mParentRect.bottom;
                        if (lastPosition != position) {
                            pixlen += CommonUtils.convertDimenToPix(50);
                        }
                        mListView.smoothScrollBy(pixlen, 500);
                    }
                }
            }
        });

        holder.mTitleTextView.setText(job.getCompany().getName());
        // The time line is the more_info_time label followed by the job's start time formatted
        // with the date pattern.
        holder.mTimeTextView.setText(new StringBuilder(AppData.getContext().getResources().getString(R.string.more_info_time))
                .append(DateFormat.format(mDateFormatter, job.getStartTimeInMillis()))
                .toString());
        holder.mLocationTextView.setText(String.format(mLocationFormatter, job.getAddress().getDetail()));

        if (job.isSetAlarm()) {
            holder.alarmFlag.setVisibility(View.VISIBLE);
        }

        // A final copy of the holder lets the anonymous listener reach it.
        final Holder tmpHolder = holder;

        // One listener serves all six clickable children and branches on the clicked view's id;
        // any other id does nothing.
        View.OnClickListener onClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.container: {
                        tmpHolder.mSmartDrawer.animateToggle();
                        break;
                    }
                    case R.id.btn_like:
                        // Removal drops the favorite from Favorite's cache and deletes its record
                        // by the job's getMongoId value; this method itself neither rebinds nor
                        // changes the cursor.
                        Favorite.removeFromCache(favorite);
                        mFavoriteDataHelper.delete(job.getMongoId());
                        break;
                    case R.id.btn_location:
                        ViewLocationActivity.startView(job.getJson());
                        break;
                    case R.id.btn_share:
                        shareJob(job);
                        break;
                    case R.id.btn_more:
                        MoreInfoActivity.startView(job.getJson());
                        break;
                    case R.id.btn_view_full_info:
                        JobDetailActivity.startView(job.getUrl());
                        break;
                    default:
                        break;
                }
            }
        };
        holder.container.setOnClickListener(onClickListener);
        holder.likeBtn.setOnClickListener(onClickListener);
        holder.locationBtn.setOnClickListener(onClickListener);
        holder.shareBtn.setOnClickListener(onClickListener);
        holder.moreBtn.setOnClickListener(onClickListener);
        holder.viewFullInfoBtn.setOnClickListener(onClickListener);
    }

    /**
     * Keeps the row's child views, looked up once per inflated view, so later binds reuse them.
     */
    private static final class Holder {

        final View container;

        final View dateLayout;

        final TextView headerDateTextView;

        final TextView headerDayOfWeekTextView;

        final TextView mTitleTextView;

        final TextView mTimeTextView;

        final TextView mLocationTextView;

        final SmartDrawer mSmartDrawer;

        final ImageView likeImage;

        final View likeBtn;

        final View locationBtn;

        final View shareBtn;

        final View moreBtn;

        final View likeFlag;

        final View alarmFlag;

        final View viewFullInfoBtn;

        final Button status;

        public Holder(View view) {
            this.container = view.findViewById(R.id.container);
            this.dateLayout = view.findViewById(R.id.layout_header_date);
            this.headerDateTextView = (TextView) view.findViewById(R.id.header_date);
            this.headerDayOfWeekTextView = (TextView) view.findViewById(R.id.header_day_of_week);
            this.mTitleTextView = (TextView) view.findViewById(R.id.title);

            this.mTimeTextView = (TextView) view.findViewById(R.id.time);
            this.mLocationTextView = (TextView) view.findViewById(R.id.location);
            this.mSmartDrawer = (SmartDrawer) view.findViewById(R.id.drawer);
            this.likeImage = (ImageView) view.findViewById(R.id.image_like);
            this.likeBtn = view.findViewById(R.id.btn_like);
            this.locationBtn = view.findViewById(R.id.btn_location);
            this.shareBtn = view.findViewById(R.id.btn_share);
            this.moreBtn = view.findViewById(R.id.btn_more);
            this.likeFlag = view.findViewById(R.id.flag_liked);
            this.alarmFlag = view.findViewById(R.id.flag_alarm);
            this.viewFullInfoBtn = view.findViewById(R.id.btn_view_full_info);
            this.status = (Button) view.findViewById(R.id.main_career_talk_status);
        }
    }

    /**
     * Builds a plain-text share message and opens the system chooser, with the company name alone
     * as the subject. The text joins, in order, the intro and company label, the company name, the
     * formatted location, the formatted start time and the sign-off. The share_period string goes
     * before each of the last three parts.
     */
    private void shareJob(Job job) {
        String shareContent = AppData.getContext().getString(R.string.share_content_to_you);
        String shareCompany = AppData.getContext().getString(R.string.share_career_talk_company);
        String shareFrom = AppData.getContext().getString(R.string.share_from_zenrivex);
        String sharePeriod = AppData.getContext().getString(R.string.share_period);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");// 分享类型
        String subject = job.getCompany().name;// 分享主题信息
        String text = new StringBuilder(shareContent).append(shareCompany).append(job.getCompany().name)
                .append(sharePeriod).append(String.format(mLocationFormatter, job.getAddress().getDetail()))
                .append(sharePeriod).append(DateFormat.format(mDateFormatter, job.getStartTimeInMillis()))
                .append(sharePeriod).append(shareFrom)
                .toString();
        String tip = AppData.getContext().getResources().getString(R.string.share_via);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        Intent chooser = Intent.createChooser(intent, tip);
        // The chooser is started from AppData's context rather than from an Activity passed in,
        // and FLAG_ACTIVITY_NEW_TASK lets it start when that context is not an Activity.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppData.getContext().startActivity(chooser);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // newView only inflates the row layout; bindView fills it and builds the Holder on first
        // use.
        return LayoutInflater.from(context).inflate(R.layout.listitem_careertalk, null);
    }

}

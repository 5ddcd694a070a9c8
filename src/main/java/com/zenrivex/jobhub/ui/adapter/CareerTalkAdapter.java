/*
 * Binds cursor rows of jobs into list items and supplies a floating day header for the list. Each
 * row shows the company, time, location, optionally the university, and like and alarm flags.
 * Tapping a row toggles a drawer whose buttons change the favourite, open the map, share, open
 * more info or open the full page. A row shows its own date header only when its month-day differs
 * from the previous row's. getPinnedHeaderState and configurePinnedHeader use the same kind of
 * comparison to drive the floating header, and mLastPosition remembers which row that header shows
 * until swapCursor resets it.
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

import java.text.SimpleDateFormat;
import java.util.Locale;

import me.imid.common.data.AppData;
import me.imid.common.utils.CommonUtils;
import me.imid.common.views.PinnedHeaderAdapter;
import me.imid.common.views.SmartDrawer;

public class CareerTalkAdapter extends CursorAdapter implements PinnedHeaderAdapter {

    /**
     * Created lazily in bindView and stored as the row's tag, so the findViewById lookups run once
     * per inflated row.
     */
    private static final class Holder {
        final View container;
        final View dateLayout;
        final TextView headerDateTextView;
        final TextView headerDayOfWeekTextView;
        final TextView mTitleTextView;
        final TextView mTimeTextView;
        final TextView university;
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
            container = view.findViewById(R.id.container);
            dateLayout = view.findViewById(R.id.layout_header_date);
            headerDateTextView = (TextView)view.findViewById(R.id.header_date);
            headerDayOfWeekTextView = (TextView)view.findViewById(R.id.header_day_of_week);
            mTitleTextView = (TextView)view.findViewById(R.id.title);
            mTimeTextView = (TextView)view.findViewById(R.id.time);
            university = (TextView)view.findViewById(R.id.university);
            mLocationTextView = (TextView)view.findViewById(R.id.location);
            mSmartDrawer = (SmartDrawer)view.findViewById(R.id.drawer);
            likeImage = (ImageView)view.findViewById(R.id.image_like);
            likeBtn = view.findViewById(R.id.btn_like);
            locationBtn = view.findViewById(R.id.btn_location);
            shareBtn = view.findViewById(R.id.btn_share);
            moreBtn = view.findViewById(R.id.btn_more);
            likeFlag = view.findViewById(R.id.flag_liked);
            alarmFlag = view.findViewById(R.id.flag_alarm);
            viewFullInfoBtn = view.findViewById(R.id.btn_view_full_info);
            status = (Button)view.findViewById(R.id.main_career_talk_status);
        }
    }

    /**
     * Local favourites store. The like button inserts a Favorite into it or deletes one by the
     * job's id.
     */
    private final FavoriteDataHelper mFavoriteDataHelper = new FavoriteDataHelper();

    /**
     * Reused by the drawer listener to compare the row's bounds with the list's, so no new rects
     * are allocated per open.
     */
    private final Rect mChildRect = new Rect();
    private final Rect mParentRect = new Rect();

    /**
     * Format patterns loaded once from string resources: the row time, the location line used when
     * sharing, and the header date.
     */
    private final String mDateFormatter;
    private final String mLocationFormatter;
    private final String mHeaderDateFormatter;
    private final LayoutInflater mInflater;
    private final ListView mListView;
    /**
     * Read in bindView. setShowUniversity changes it and calls notifyDataSetChanged so every
     * visible row is bound again.
     */
    private boolean mShowUniversity = true;

    /**
     * Pinned-header row whose text was last set. Header text is rebuilt only when this changes,
     * or when a new cursor is swapped in.
     */
    private int mLastPosition = -1;

    /**
     * Starts with a null cursor and no auto-requery; data arrives later through swapCursor. The
     * list view is kept for header-count offsets, hit rects, smooth scrolling and layout requests.
     */
    public CareerTalkAdapter(Context context, ListView listView) {
        super(context, null, false);

        mDateFormatter = AppData.getContext().getString(R.string.main_date_formatter);
        mLocationFormatter = AppData.getContext().getString(R.string.main_location_formatter);
        mHeaderDateFormatter = AppData.getContext().getString(R.string.header_date_formatter);
        mInflater = LayoutInflater.from(context);
        mListView = listView;
    }

    public void setShowUniversity(boolean showUniversity) {
        mShowUniversity = showUniversity;
        notifyDataSetChanged();
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        // A new cursor can put a different job at the same position, so without this reset
        // configurePinnedHeader would skip the rebuild and keep the old date.
        mLastPosition = -1;
        return super.swapCursor(newCursor);
    }

    @Override
    public void bindView(final View view, Context context, Cursor cursor) {
        Holder holder = (Holder)view.getTag();
        if( holder == null ) {
            holder = new Holder(view);
            view.setTag(holder);
        }

        final Job job = Job.fromCursor(cursor);
        // Captured for the drawer listener, which scrolls further for every row except the last.
        final int position = cursor.getPosition();
        final int lastPosition = cursor.getCount() -1;

        holder.status.setVisibility(View.GONE);
        holder.locationBtn.setVisibility(View.VISIBLE);
        // A longitude below 0.1 is taken to mean there are no map coordinates, so the location
        // button is hidden. For example, 0.0 hides it and 116.4 keeps it.
        if (job.getAddress().getAccurate().getLongitude() < 0.1) {
            holder.locationBtn.setVisibility(View.GONE);
        }
        // Recycled row views keep the previous job's visibilities, drawable level and drawer
        // state, so all of these are reset before this job's values are applied.
        holder.dateLayout.setVisibility(View.GONE);
        holder.likeFlag.setVisibility(View.GONE);
        holder.alarmFlag.setVisibility(View.GONE);
        holder.likeImage.getDrawable().setLevel(0);
        // The listener is replaced on each bind so it captures this row's view and position
        // instead of those of the row's earlier use.
        holder.mSmartDrawer.close();
        holder.mSmartDrawer.setOnStateChangeListener(new SmartDrawer.OnStateChangeListener() {

            @Override
            public void onStateChange(boolean opened) {
                // When opening the drawer pushes the row's bottom below the list's bottom, the
                // list scrolls by that overflow over 500 ms. Rows other than the last scroll 50
                // more units, converted to pixels. For example, a row bottom at 900 and a list
                // bottom at 800 give a dy of 100 plus that converted 50.
                if( opened ) {
                    view.getHitRect(mChildRect);
                    mListView.getHitRect(mParentRect);
                    if( mChildRect.bottom > mParentRect.bottom ) {
                        int dy = mChildRect.bottom - mParentRect.bottom;
                        if( lastPosition != position) {
                            dy += CommonUtils.convertDimenToPix(50);
                        }
                        mListView.smoothScrollBy(dy, 500);
                    }
                }
            }

        });

        // Date
        final boolean showDateLayout;
        // The header shows when this row is the first or its month-day differs from the previous
        // row's. The cursor stays on the previous row, but only job, read earlier, is used below.
        // The year is not compared.
        if (cursor.moveToPrevious()) {
            Job previeousJob = Job.fromCursor(cursor);
            if (DateFormat.format("MM-dd", job.getStartTimeInMillis()).equals(
                    DateFormat.format("MM-dd", previeousJob.getStartTimeInMillis()))) {
                showDateLayout = false;
            } else {
                showDateLayout = true;
            }
        } else {
            showDateLayout = true;
        }
        if (showDateLayout) {
            holder.dateLayout.setVisibility(View.VISIBLE);
            holder.headerDateTextView.setText(DateFormat.format(mHeaderDateFormatter,
                    job.getStartTimeInMillis()));
            // Uses Locale.CHINA for the weekday, as the pinned header and today's header do.
            SimpleDateFormat sdf = new SimpleDateFormat("E", Locale.CHINA);
            holder.headerDayOfWeekTextView.setText(sdf.format(job.getStartTimeInMillis()));
        }

        holder.mTitleTextView.setText(job.getCompany().getName());
        holder.mTimeTextView.setText(DateFormat.format(mDateFormatter, job.getStartTimeInMillis()));
        holder.mLocationTextView.setText(job.getAddress().getDetail());

        if (mShowUniversity) {
            holder.university.setVisibility(View.VISIBLE);
            holder.university.setText(job.getUniversity());
        } else {
            holder.university.setVisibility(View.GONE);
        }

        // Raises the like image to drawable level 1; the reset above returned it to 0.
        if (job.isFavorite()) {
            holder.likeFlag.setVisibility(View.VISIBLE);
            holder.likeImage.getDrawable().setLevel(1);
        }

        if (job.isSetAlarm()) {
            holder.alarmFlag.setVisibility(View.VISIBLE);
        }

        // Listeners
        final Holder tmpHolder = holder;
        // One listener serves all six views and dispatches on the clicked view's id.
        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.container:
                        tmpHolder.mSmartDrawer.animateToggle();
                        break;
                    case R.id.btn_like:
                        // clear favorite job cache.
                        Job.removeFromCache(job);
                        // Uses the favourite flag as it was read at bind time, not the current
                        // state of the store.
                        if (job.isFavorite()) {
                            mFavoriteDataHelper.delete(job.getMongoId());
                        } else {
                            Favorite favorite = new Favorite(job);
                            mFavoriteDataHelper.insert(favorite);
                        }
                        break;
                    case R.id.btn_location:
                        // Passes the whole job JSON so the map screen can rebuild the Job and read
                        // its coordinates.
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
        holder.container.setOnClickListener(listener);
        holder.likeBtn.setOnClickListener(listener);
        holder.locationBtn.setOnClickListener(listener);
        holder.shareBtn.setOnClickListener(listener);
        holder.moreBtn.setOnClickListener(listener);
        holder.viewFullInfoBtn.setOnClickListener(listener);
    }

    /**
     * Builds a plain-text send intent whose subject is the company name. The body chains fixed
     * phrases, the company, the formatted location and the start time, with the period string
     * between them. The chooser is started from the application context, which is why it needs
     * FLAG_ACTIVITY_NEW_TASK.
     */
    private void shareJob(Job job) {
        String share = AppData.getContext().getString(R.string.share_content_to_you);
        String shareCompany = AppData.getContext().getString(R.string.share_career_talk_company);
        String shareFrom = AppData.getContext().getString(R.string.share_from_zenrivex);
        String sharePeriod = AppData.getContext().getString(R.string.share_period);

        Intent mail = new Intent(Intent.ACTION_SEND);
        mail.setType("text/plain");
        
        String shareSubject = job.getCompany().name;

        String shareText = share + shareCompany + job.getCompany().name + sharePeriod +
                String.format(mLocationFormatter, job.getAddress().getDetail()) + sharePeriod +
                DateFormat.format(mDateFormatter, job.getStartTimeInMillis()) +
                sharePeriod + shareFrom;
        String chooseTitle = AppData.getContext().getResources().getString(R.string.share_via);

        mail.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
        mail.putExtra(Intent.EXTRA_TEXT,shareText);

        Intent chooser = Intent.createChooser(mail, chooseTitle);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppData.getContext().startActivity(chooser);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflated without a parent; bindView fills in and resets every field.
        return mInflater.inflate(R.layout.listitem_careertalk, null);
    }

    @Override
    public int getPinnedHeaderState(int position) {

        // Any case not matched below keeps the gone state.
        int result = PINNED_HEADER_GONE;
        Cursor cursor = getCursor();
        // Position 0 and out-of-range positions give gone. A row on the same day as the row
        // before gives visible, and the first row of a new day gives pushed up. This position is
        // not adjusted for header views.
        if (cursor != null && position < cursor.getCount() && position > 0) {
            if (cursor.getCount() == 0) {
                result = PINNED_HEADER_GONE;
            } else if (cursor.moveToPosition(position)) {
                Job job = Job.fromCursor(cursor);
                if (cursor.moveToPrevious()) {
                    Job previeousJob = Job.fromCursor(cursor);
                    // For example, a row on 03-05 after another 03-05 row gives visible, while a
                    // 03-05 row after a 03-04 row gives pushed up. As in bindView, the year is
                    // ignored.
                    if (DateFormat.format("MM-dd", job.getStartTimeInMillis()).equals(
                            DateFormat.format("MM-dd", previeousJob.getStartTimeInMillis()))) {
                        result = PINNED_HEADER_VISIBLE;
                    } else {
                        result = PINNED_HEADER_PUSHED_UP;
                    }
                } else {
                    result = PINNED_HEADER_VISIBLE;
                }
            } else {
                result = PINNED_HEADER_GONE;
            }
        }
        return result;

    }

    @Override
    public void configurePinnedHeader(View header, int position, int alpha) {

        // Unlike getPinnedHeaderState, this position is shifted by the list's header views before
        // the cursor is moved. The alpha argument is not used.
        position = position - mListView.getHeaderViewsCount();
        final Cursor cursor = getCursor();

        if (cursor != null && cursor.moveToPosition(position)) {
            // Rebuilds the date and weekday text only when the pinned row changes, which saves
            // work on every scroll frame.
            if (mLastPosition != position) {
                mLastPosition = position;
                TextView headerDateTextView = (TextView)header.findViewById(R.id.header_date);
                TextView headerDayOfWeekTextView = (TextView)header
                        .findViewById(R.id.header_day_of_week);

                Job job = Job.fromCursor(cursor);
                headerDateTextView.setText(DateFormat.format(mHeaderDateFormatter,
                        job.getStartTimeInMillis()));

                SimpleDateFormat sdf = new SimpleDateFormat("E", Locale.CHINA);
                headerDayOfWeekTextView.setText(sdf.format(job.getStartTimeInMillis()));
                // Asks for a new layout pass after the header text has changed.
                mListView.requestLayout();
            }
        }
    }

}

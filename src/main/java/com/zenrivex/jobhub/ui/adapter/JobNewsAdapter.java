/*
 * Binds news rows from a cursor, each showing a title, a formatted time and a cover image, and
 * opening the news detail screen by id on click. Covers are fetched through an ImageFetcher with
 * its own "job_news" cache. While the inherited mListBusy flag is set, bindView only checks the
 * memory cache for the cover and leaves the JobNews on the view under BIND_DATA_TAG. Otherwise it
 * clears that tag and calls doBindView to load the image fully.
 */
package com.zenrivex.jobhub.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivex.jobhub.R;
import com.zenrivex.jobhub.http.JobhubApi;
import com.zenrivex.jobhub.types.JobNews;
import com.zenrivex.jobhub.ui.JobNewsDetailActivity;

import me.imid.common.data.AppData;
import me.imid.common.utils.image.cache.ImageCache;
import me.imid.common.utils.image.cache.imageType.HttpImage;
import me.imid.common.utils.image.cache.worker.ImageFetcher;
import me.imid.common.utils.image.cache.worker.ImageWorker;
import me.imid.common.utils.listview.SlowAdapterOnScrollListener;
import me.imid.common.utils.listview.SlowCursorAdapter;

public class JobNewsAdapter extends SlowCursorAdapter {

    private int PIC_HEIGHT;

    private int PIC_WIDTH;

    ImageWorker mImageWorker;

    public JobNewsAdapter(Context context) {
        super(context);
        // Cover width and height are dimension resources in pixels, passed with every HttpImage
        // request.
        PIC_HEIGHT = AppData.getResources().getDimensionPixelSize(R.dimen.jobnews_pic_height);
        PIC_WIDTH = AppData.getResources().getDimensionPixelSize(R.dimen.jobnews_pic_width);
        mImageWorker = new ImageFetcher();
        ImageCache imageCache = new ImageCache(new ImageCache.ImageCacheParams("job_news"));
        mImageWorker.setImageCache(imageCache);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Holder holder = (Holder) view.getTag();
        if (holder == null) {
            holder = new Holder(view);
            view.setTag(holder);
        }

        final JobNews jobNews = JobNews.fromCursor(cursor);

        holder.title.setText(jobNews.title);
        // "kk" is a 24-hour clock, as in the app's other times, so 14:05 shows as 14:05.
        holder.time.setText(DateFormat.format("yyyy-MM-dd kk:mm", jobNews.getTimeInMillis()));
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                JobNewsDetailActivity.startView(jobNews.id);
            }
        });

        // The cover URL is JOBHUB_DOMAIN followed by the item's cover path.
        if (mListBusy) {
            mImageWorker.loadImageFromMemCache(new HttpImage(JobhubApi.JOBHUB_DOMAIN + jobNews.cover, PIC_WIDTH, PIC_HEIGHT), holder.image);
            view.setTag(SlowAdapterOnScrollListener.BIND_DATA_TAG, jobNews);
        } else {
            view.setTag(SlowAdapterOnScrollListener.BIND_DATA_TAG, null);
            doBindView(view, jobNews);
        }
    }

    @Override
    public void doBindView(View child, Object data) {
        // doBindView checks mListBusy again on its own and does nothing while the list is busy; it
        // builds the Holder itself if the view has none yet.
        if (!mListBusy) {
            Holder holder = (Holder) child.getTag();
            if (holder == null) {
                holder = new Holder(child);
                child.setTag(holder);
            }
            // The data must be a JobNews, the type bindView stores under BIND_DATA_TAG.
            JobNews jobNews = (JobNews) data;
            mImageWorker.loadImage(new HttpImage(JobhubApi.JOBHUB_DOMAIN + jobNews.cover, PIC_WIDTH, PIC_HEIGHT), holder.image);
        }
    }

    private static final class Holder {

        final ImageView image;

        final TextView title;

        final TextView time;

        public Holder(View view) {
            image = (ImageView) view.findViewById(R.id.image);
            title = (TextView) view.findViewById(R.id.title);
            time = (TextView) view.findViewById(R.id.time);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.listitem_jobnews, null);
    }

}

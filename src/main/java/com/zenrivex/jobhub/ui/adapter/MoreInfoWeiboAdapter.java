/*
 * Builds rows for a list of SinaWeibo posts, looking views up on each call rather than caching
 * them. Every call first makes the four optional parts visible again, then hides those the post
 * lacks. A post without a retweet hides the retweet block and shows its own thumbnail if it has
 * one. A retweet hides the post's own image and shows the retweeted text, plus the retweeted
 * user's name and thumbnail when a user is present. All images go through one ImageFetcher with a
 * "more_info_weibo" cache.
 */
package com.zenrivex.jobhub.ui.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivex.jobhub.R;
import com.zenrivex.jobhub.types.SinaWeibo;

import java.util.ArrayList;

import me.imid.common.utils.image.cache.ImageCache;
import me.imid.common.utils.image.cache.imageType.HttpImage;
import me.imid.common.utils.image.cache.worker.ImageFetcher;
import me.imid.common.utils.image.cache.worker.ImageWorker;

public class MoreInfoWeiboAdapter extends ArrayAdapter<SinaWeibo> {

    private LayoutInflater mLayoutInflater;

    private ImageWorker mImageWorker;

    public MoreInfoWeiboAdapter(Context context, ArrayList<SinaWeibo> list) {
        // The layout and text view id given to ArrayAdapter match those getView uses, but getView
        // inflates and fills every row itself.
        super(context, R.layout.listitem_more_info_weibo, R.id.more_info_weibo_list_item_name, list);
        mLayoutInflater = LayoutInflater.from(context);
        mImageWorker = new ImageFetcher();
        ImageCache imageCache = new ImageCache("more_info_weibo");
        mImageWorker.setImageCache(imageCache);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.listitem_more_info_weibo, null);
        }

        // data
        SinaWeibo weiboItemData = getItem(position);

        //reset to normal
        convertView.findViewById(R.id.more_info_weibo_list_item_retweeted_name).setVisibility(View.VISIBLE);
        convertView.findViewById(R.id.more_info_weibo_list_item_retweeted_image_content).setVisibility(View.VISIBLE);
        convertView.findViewById(R.id.retweeted_status_layout).setVisibility(View.VISIBLE);
        convertView.findViewById(R.id.more_info_weibo_list_item_image_content).setVisibility(View.VISIBLE);

        if (weiboItemData.retweeted_status == null) {
            convertView.findViewById(R.id.retweeted_status_layout).setVisibility(View.GONE);
            if (weiboItemData.thumbnail_pic == null) {
                convertView.findViewById(R.id.more_info_weibo_list_item_image_content).setVisibility(View.GONE);
            } else {
                ImageView thumbnail_pics = (ImageView) convertView.findViewById(R.id.more_info_weibo_list_item_image_content);
                // Every image in this adapter is requested with width and height 0, unlike the
                // fixed cover sizes of the news list.
                mImageWorker.loadImage(new HttpImage(weiboItemData.thumbnail_pic, 0, 0), thumbnail_pics);
            }
        } else {
            convertView.findViewById(R.id.more_info_weibo_list_item_image_content).setVisibility(View.GONE);
            if (weiboItemData.retweeted_status.user != null) {
                ((TextView) convertView.findViewById(R.id.more_info_weibo_list_item_retweeted_name)).setText(weiboItemData.retweeted_status.user.name);
                ((TextView) convertView.findViewById(R.id.more_info_weibo_list_item_retweeted_content)).setText(weiboItemData.retweeted_status.text);

                if (weiboItemData.retweeted_status.thumbnail_pic == null) {
                    convertView.findViewById(R.id.more_info_weibo_list_item_retweeted_image_content).setVisibility(View.GONE);
                } else {
                    ImageView thumbnail_pics = (ImageView) convertView.findViewById(R.id.more_info_weibo_list_item_retweeted_image_content);
                    mImageWorker.loadImage(new HttpImage(weiboItemData.retweeted_status.thumbnail_pic, 0, 0), thumbnail_pics);
                }
            } else {
                // With no retweeted user, the name and retweeted thumbnail are hidden and only the
                // retweeted text is set. The retweeted content view is never hidden, so it always
                // shows within the retweet block.
                convertView.findViewById(R.id.more_info_weibo_list_item_retweeted_name).setVisibility(View.GONE);
                ((TextView) convertView.findViewById(R.id.more_info_weibo_list_item_retweeted_content)).setText(weiboItemData.retweeted_status.text);
                convertView.findViewById(R.id.more_info_weibo_list_item_retweeted_image_content).setVisibility(View.GONE);
            }
        }

        ImageView avatar = (ImageView) convertView.findViewById(R.id.more_info_weibo_list_item_avatar);
        // The avatar, name, text and source are set for every post, so each item must have a
        // non-null user. The source field is HTML; Html.fromHtml followed by toString keeps only
        // its text.
        mImageWorker.loadImage(new HttpImage(weiboItemData.user.avatar_large, 0, 0), avatar);

        ((TextView) convertView.findViewById(R.id.more_info_weibo_list_item_name)).setText(weiboItemData.user.name);
        ((TextView) convertView.findViewById(R.id.more_info_weibo_list_item_content)).setText(weiboItemData.text);
        ((TextView) convertView.findViewById(R.id.more_info_weibo_list_item_info)).setText(Html.fromHtml(weiboItemData.source).toString());
        return convertView;
    }

}

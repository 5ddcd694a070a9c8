/*
 * Sets up the common loading footer with this app's no-more-data text and classA colour.
 */
package com.zenrivex.jobhub.views;

import android.content.Context;

import com.zenrivex.jobhub.R;

public class LoadingFooter extends me.imid.common.views.LoadingFooter{

    public LoadingFooter(Context context) {
        super(context);
        init(context.getString(R.string.no_more_data), context.getResources().getColor(R.color.classA));
    }

}

/*
 * Contract between a list adapter and SlowAdapterOnScrollListener: the listener sets the busy flag
 * and later hands put-off rows back to doBindView.
 */
package me.imid.common.utils.listview;

import android.view.View;

/**
 * An adapter that can put off the slow part of binding a row while its list is busy.
 */
public interface SlowAdapter {

    /**
     * Does the slow part of binding data to the row view.
     */
    public void doBindView(View view, Object data);

    public void setListBusy(boolean busy);
}

/*
 * Scroll listener that sets a SlowAdapter busy during flings. Once the list settles or is
 * touch-scrolled, it binds the visible rows whose data was left under BIND_DATA_TAG.
 */
package me.imid.common.utils.listview;

import android.view.View;
import android.widget.AbsListView;

/**
 * Marks the adapter busy while the list flings. When the fling ends, each visible row that holds
 * put-off data under BIND_DATA_TAG is bound through doBindView and the tag is cleared.
 */
public class SlowAdapterOnScrollListener implements AbsListView.OnScrollListener {

    /**
     * Key for View.setTag(int, Object), which needs a key in the application id range (0x7f......).
     * Its type byte 0x3f is far above the type ids aapt hands out, so no resource has this id.
     */
    public static final int BIND_DATA_TAG = 0x7f3f0001;

    private final SlowAdapter mAdapter;

    public SlowAdapterOnScrollListener(SlowAdapter adapter) {
        mAdapter = adapter;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_FLING) {
            mAdapter.setListBusy(true);
        } else {
            // Any state but fling, including touch scrolling, ends the busy period.
            mAdapter.setListBusy(false);
            int count = view.getChildCount();
            for (int i = 0; i < count; i++) {
                View child = view.getChildAt(i);
                Object data = child.getTag(BIND_DATA_TAG);
                if (data != null) {
                    mAdapter.doBindView(child, data);
                    // Clearing the tag keeps the row from being bound again at the next state
                    // change.
                    child.setTag(BIND_DATA_TAG, null);
                }
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
    }
}

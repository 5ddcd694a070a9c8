package me.imid.common.views;

import android.view.View;

/**
 * An adapter that feeds data to a pinned header that stays on top of a list.
 */
public interface PinnedHeaderAdapter {
    /**
     * The only values getPinnedHeaderState may return.
     */
    public static final int PINNED_HEADER_GONE = 0;
    public static final int PINNED_HEADER_VISIBLE = 1;
    public static final int PINNED_HEADER_PUSHED_UP = 2;

    /**
     * Returns the state of the pinned header for the specified position. The
     * result must be one of {@link #PINNED_HEADER_GONE},
     * {@link #PINNED_HEADER_VISIBLE} or {@link #PINNED_HEADER_PUSHED_UP}.
     */
    int getPinnedHeaderState(int position);

    /**
     * Configures the pinned headers to match the visible list items. The
     * adapter must populate the header view in whatever way is appropriate for
     * the first visible item in a list. It must also set the text alignment
     * (e.g. left/right) of the header view.
     */
    void configurePinnedHeader(View header, int position, int alpha);

}

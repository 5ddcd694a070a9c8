/*
 * Base CursorAdapter that stores the busy flag set by SlowAdapterOnScrollListener for subclasses
 * to read while binding.
 */
package me.imid.common.utils.listview;

import android.content.Context;
import android.support.v4.widget.CursorAdapter;

/**
 * A CursorAdapter whose subclasses check mListBusy to put off slow binding while the list flings.
 */
public abstract class SlowCursorAdapter extends CursorAdapter implements SlowAdapter {

    protected boolean mListBusy = false;

    public SlowCursorAdapter(Context context) {
        // Starts with no cursor and autoRequery off; the cursor is supplied later, e.g. through
        // swapCursor.
        super(context, null, false);
    }

    @Override
    public void setListBusy(boolean busy) {
        mListBusy = busy;
    }
}

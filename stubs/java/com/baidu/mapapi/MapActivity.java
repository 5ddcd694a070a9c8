// Stand-in for the map SDK's MapActivity: the base of activities that show a MapView.
package com.baidu.mapapi;

import android.app.Activity;

public abstract class MapActivity extends Activity {
    /** Binds this activity's maps to a manager; false when there is none. */
    public boolean initMapActivity(BMapManager manager) {
        return manager != null;
    }

    protected abstract boolean isRouteDisplayed();
}

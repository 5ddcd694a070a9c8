// Stand-in for the map SDK's BMapManager: owns the location manager that the map classes use.
// Location comes from Android's LocationManager and addresses from Android's Geocoder.
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {
    private final Context mContext;
    private final MKLocationManager mLocationManager;

    public BMapManager(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mLocationManager = new MKLocationManager(mContext);
    }

    public boolean start() {
        // Starts nothing and always returns true; the real manager starts its map engine here.
        return true;
    }

    public boolean stop() {
        return true;
    }

    /** Stops and drops every location listener still registered. */
    public void destroy() {
        stop();
        mLocationManager.removeAll();
    }

    public MKLocationManager getLocationManager() {
        return mLocationManager;
    }

    Context getContext() {
        return mContext;
    }
}

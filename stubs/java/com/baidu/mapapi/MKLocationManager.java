// Stand-in for the map SDK's MKLocationManager: forwards each fix from Android's GPS and network
// providers (those that exist, enabled or not) to its listeners on the main looper.
package com.baidu.mapapi;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MKLocationManager {
    private final Context mContext;
    private final Map<LocationListener, android.location.LocationListener> mRegistered =
            new HashMap<LocationListener, android.location.LocationListener>();

    MKLocationManager(Context context) {
        mContext = context;
    }

    public void requestLocationUpdates(final LocationListener listener) {
        if (listener == null) {
            return;
        }
        removeUpdates(listener);
        android.location.LocationListener forward = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        mRegistered.put(listener, forward);
        register(mContext, forward);
    }

    public void removeUpdates(LocationListener listener) {
        android.location.LocationListener forward = mRegistered.remove(listener);
        if (forward != null) {
            unregister(mContext, forward);
        }
    }

    void removeAll() {
        for (LocationListener listener : new ArrayList<LocationListener>(mRegistered.keySet())) {
            removeUpdates(listener);
        }
    }

    /** Registers for every fix (min time and distance 0) from the GPS and network providers. */
    static void register(Context context, android.location.LocationListener listener) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return;
        }
        List<String> providers = lm.getAllProviders();
        String[] wanted = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
        for (String provider : wanted) {
            if (providers.contains(provider)) {
                try {
                    lm.requestLocationUpdates(provider, 0, 0f, listener, Looper.getMainLooper());
                } catch (RuntimeException e) {
                    Log.w("MKLocationManager", "no updates from " + provider, e);
                }
            }
        }
    }

    static void unregister(Context context, android.location.LocationListener listener) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm != null) {
            lm.removeUpdates(listener);
        }
    }
}

// Stand-in for the map SDK's MKSearch: geocoding (address to point) and reverse geocoding (point
// to address) through Android's Geocoder, answered on a background thread via
// MKSearchListener.onGetAddrResult. Error codes: 0 found, 100 nothing found, 2 geocoder failed.
package com.baidu.mapapi;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class MKSearch {
    private static final String TAG = "MKSearch";
    private static final int ERROR_NOT_FOUND = 100;
    private static final int ERROR_SERVICE = 2;
    private static Geocoder sGeocoder;
    private static Context sGeocoderContext;
    private Context mContext;
    private MKSearchListener mListener;

    /**
     * Stand-in only: the one Geocoder all searches in this application use, so a test can feed it
     * (e.g. Robolectric's shadowOf(geocoder).setFromLocation). No app code calls it.
     */
    public static synchronized Geocoder getStandInGeocoder(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (sGeocoder == null || sGeocoderContext != app) {
            sGeocoder = new Geocoder(app);
            sGeocoderContext = app;
        }
        return sGeocoder;
    }

    public boolean init(BMapManager manager, MKSearchListener listener) {
        if (manager == null || listener == null) {
            return false;
        }
        mContext = manager.getContext();
        mListener = listener;
        return true;
    }

    /** Returns 0 when the search was started, -1 without init or address. */
    public int geocode(String addr, String city) {
        if (mListener == null || addr == null) {
            return -1;
        }
        search(city == null || addr.startsWith(city) ? addr : city + addr, null);
        return 0;
    }

    public int reverseGeocode(GeoPoint point) {
        if (mListener == null || point == null) {
            return -1;
        }
        search(null, point);
        return 0;
    }

    private void search(final String name, final GeoPoint point) {
        final Geocoder geocoder = getStandInGeocoder(mContext);
        final MKSearchListener listener = mListener;
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                MKAddrInfo info = null;
                int error = 0;
                try {
                    List<Address> found = find(geocoder, name, point);
                    if (found == null || found.isEmpty()) {
                        error = ERROR_NOT_FOUND;
                    } else {
                        info = toAddrInfo(found.get(0), point);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "geocoding failed", e);
                    error = ERROR_SERVICE;
                }
                try {
                    listener.onGetAddrResult(info, error);
                } catch (RuntimeException e) {
                    Log.e(TAG, "listener failed", e);
                }
            }
        }, TAG);
        worker.setDaemon(true);
        worker.start();
    }

    private static List<Address> find(Geocoder geocoder, String name, GeoPoint point) throws Exception {
        if (!Geocoder.isPresent()) {
            throw new IOException("no geocoder on this device");
        }
        double lat = point == null ? 0 : point.getLatitudeE6() / 1E6;
        double lon = point == null ? 0 : point.getLongitudeE6() / 1E6;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return point == null ? geocoder.getFromLocationName(name, 1) : geocoder.getFromLocation(lat, lon, 1);
        }
        final List<Address> out = new ArrayList<Address>();
        final String[] failure = new String[1];
        final CountDownLatch done = new CountDownLatch(1);
        Geocoder.GeocodeListener callback = new Geocoder.GeocodeListener() {
            @Override
            public void onGeocode(List<Address> addresses) {
                out.addAll(addresses);
                done.countDown();
            }

            @Override
            public void onError(String message) {
                failure[0] = message == null ? "geocoder error" : message;
                done.countDown();
            }
        };
        if (point == null) {
            geocoder.getFromLocationName(name, 1, callback);
        } else {
            geocoder.getFromLocation(lat, lon, 1, callback);
        }
        if (!done.await(30, TimeUnit.SECONDS)) {
            throw new IOException("geocoder timed out");
        }
        if (failure[0] != null) {
            throw new IOException(failure[0]);
        }
        return out;
    }

    private static MKAddrInfo toAddrInfo(Address address, GeoPoint asked) {
        MKAddrInfo info = new MKAddrInfo();
        info.geoPt = address.hasLatitude() && address.hasLongitude()
                ? new GeoPoint((int) (address.getLatitude() * 1E6), (int) (address.getLongitude() * 1E6)) : asked;
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            lines.append(address.getAddressLine(i));
        }
        info.strAddr = lines.length() > 0 ? lines.toString() : address.getFeatureName();
        info.addressComponents = new MKGeocoderAddressComponent();
        String city = address.getLocality();
        if (city == null) {
            city = address.getSubAdminArea() != null ? address.getSubAdminArea() : address.getAdminArea();
        }
        info.addressComponents.city = city;
        return info;
    }
}

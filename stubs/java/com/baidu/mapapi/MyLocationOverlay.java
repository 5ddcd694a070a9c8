// Stand-in for the map SDK's MyLocationOverlay: draws the device's last position (from Android's
// GPS and network providers) as a dot on a MapView. There is no compass here.
package com.baidu.mapapi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;

public class MyLocationOverlay extends Overlay implements LocationListener {
    private final MKLocationManager mLocationManager;
    private final MapView mMapView;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Location mLastFix;

    public MyLocationOverlay(Context context, MapView mapView) {
        mLocationManager = new MKLocationManager(context.getApplicationContext() != null
                ? context.getApplicationContext() : context);
        mMapView = mapView;
        mPaint.setColor(Color.rgb(0x20, 0x70, 0xE0));
    }

    public boolean enableMyLocation() {
        mLocationManager.requestLocationUpdates(this);
        return true;
    }

    public void disableMyLocation() {
        mLocationManager.removeUpdates(this);
    }

    /** Always false: no compass. */
    public boolean enableCompass() {
        return false;
    }

    public void disableCompass() {
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            mLastFix = location;
            mMapView.postInvalidate();
        }
    }

    @Override
    public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
        if (mLastFix != null && !shadow) {
            Point p = mapView.getProjection().toPixels(new GeoPoint((int) (mLastFix.getLatitude() * 1E6),
                    (int) (mLastFix.getLongitude() * 1E6)), null);
            canvas.drawCircle(p.x, p.y, 8 * mapView.getResources().getDisplayMetrics().density, mPaint);
        }
        return super.draw(canvas, mapView, shadow, when);
    }
}

// Stand-in for the map SDK's Projection: turns map positions into view pixels. This one is a
// plain linear projection around the map centre, 256 * 2^zoom pixels per 360 degrees.
package com.baidu.mapapi;

import android.graphics.Point;

public class Projection {
    private final MapView mMapView;

    Projection(MapView mapView) {
        mMapView = mapView;
    }

    public Point toPixels(GeoPoint in, Point out) {
        Point result = out != null ? out : new Point();
        double pixelsPerE6 = 256.0 * (1 << mMapView.mZoom) / 360E6;
        GeoPoint center = mMapView.mCenter;
        int dLon = in.getLongitudeE6() - (center == null ? 0 : center.getLongitudeE6());
        int dLat = in.getLatitudeE6() - (center == null ? 0 : center.getLatitudeE6());
        result.x = mMapView.getWidth() / 2 + (int) Math.round(dLon * pixelsPerE6);
        // y is linear in latitude, unlike the real SDK's Mercator projection.
        result.y = mMapView.getHeight() / 2 - (int) Math.round(dLat * pixelsPerE6);
        return result;
    }
}

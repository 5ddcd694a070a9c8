// Stand-in for the map SDK's MapController: moves and zooms a MapView.
package com.baidu.mapapi;

public class MapController {
    private final MapView mMapView;

    MapController(MapView mapView) {
        mMapView = mapView;
    }

    /** Zoom levels run from 3 (whole country) to 19 (street); other values are clamped. */
    public void setZoom(int zoom) {
        mMapView.mZoom = Math.max(3, Math.min(19, zoom));
        mMapView.invalidate();
    }

    /** Centres the map on point at once (there is no animation here). */
    public void animateTo(GeoPoint point) {
        mMapView.mCenter = point;
        mMapView.invalidate();
    }
}

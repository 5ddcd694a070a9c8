/*
 * Finds the city of the device's current position in two stages. First it registers a location
 * listener with the map manager's location service. At the first non-null fix it turns that fix
 * into a point and hands it to the inherited reverse-geocode search, whose city result reaches the
 * caller's listener through onGetCity.
 */
package com.zenrivex.jobhub.location;

import android.content.Context;
import android.location.Location;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.LocationListener;

/**
 * <code>ConcreteGeoCoder</code>封装了Geocode相关功能。
 * 
 */
public class ConcreteGeoCoder extends GeoCoder {
    /**
     * The listener of the latest search; each listener removes itself at its first fix.
     */
    LocationListener mLocationListener;

    public ConcreteGeoCoder(Context context) {
        super(context);
    }

    /**
     * 根据当前位置，搜索所在城市名称
     */
    public void searchCurrentCityName(GeoCoderListener listener) {
        // 启动地图服务
        startMapService();
        // 根据当前位置，搜索所在城市名称
        mLocationListener = new LocationListener() {

            @Override
            public void onLocationChanged(Location location) {
                // Null fixes are ignored, and the listener stays registered until a non-null fix
                // arrives.
                if (location != null) {
                    // 得到当前的地址
                    int latitudeInt = (int) (location.getLatitude() * 1E6);
                    int longitudeInt = (int) (location.getLongitude() * 1E6);
                    // The point takes both coordinates as integer microdegrees, truncated toward
                    // zero: 30.5 degrees becomes 30500000.
                    GeoPoint geoToDecode = new GeoPoint(latitudeInt, longitudeInt);
                    // 根据经纬度反向解析城市名称
                    setGeoPointToDecode(geoToDecode).setGeoCoderListener(listener);
                    // Runs the inherited point-to-city search, which calls startMapService again;
                    // its result reaches listener.onGetCity.
                    searchCityNameFromGeo();
                    // 关闭位置服务
                    mMapManager.getLocationManager().removeUpdates(this);
                }
            }
        };
        // 开启位置服务
        mMapManager.getLocationManager().requestLocationUpdates(mLocationListener);
    }
}

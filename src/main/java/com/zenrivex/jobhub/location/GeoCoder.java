/*
 * Wraps the map SDK's search object for three lookups: address and city to point, point to full
 * address, and point to city name. Each search method starts the shared map manager, records in a
 * kind field which lookup it began, and issues the request on a fresh search object with this
 * instance as listener. onGetAddrResult reads that field, packs the answer and the current
 * listener into a message, and posts it to a handler, which calls the matching listener method; it
 * then stops the map manager. Inputs and the listener are set through constructors or chained
 * setters before a search.
 */
package com.zenrivex.jobhub.location;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKBusLineResult;
import com.baidu.mapapi.MKDrivingRouteResult;
import com.baidu.mapapi.MKGeocoderAddressComponent;
import com.baidu.mapapi.MKPoiResult;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MKSearchListener;
import com.baidu.mapapi.MKSuggestionResult;
import com.baidu.mapapi.MKTransitRouteResult;
import com.baidu.mapapi.MKWalkingRouteResult;
import com.zenrivex.jobhub.JobhubApplication;

import me.imid.common.data.AppData;

/**
 * <code>GeoCoder</code>封装了Geocode相关功能。
 * 
 */
public class GeoCoder implements MKSearchListener {
    /**
     * Set by startMapService; null until the first search.
     */
    protected BMapManager mMapManager;
    protected Context mContext;
    // 搜索类型：地址到经纬度、经纬度到地址、经纬度到城市
    private int geoCodeType;
    /**
     * Kinds of lookup. The field above holds the one started last, and each search overwrites it,
     * so a search begun before an earlier result arrives changes how that earlier result is read.
     */
    private static final int GEO_CODE = 0;
    private static final int GEO_DECODE = 1;
    private static final int GEO_CITY = 2;
    private MKSearch mSearch;
    private GeoPoint mGeoPointToDecode;
    protected String mAddr;
    protected String mCity;
    // 结果处理Handler
    private GeoCoderHandler mHandler = new GeoCoderHandler();
    // 回调接口，获取经纬度、地址和城市信息
    protected GeoCoderListener mListener;
    /**
     * Message codes for the handler, one for each lookup kind.
     */
    private static final int GET_GEO_FROM_ADDR = 0;
    private static final int GET_ADDR_FROM_GEO = 1;
    private static final int GET_CITY_NAME_FROM_GEO = 2;

    /**
     * The handler field is created with each GeoCoder, so it binds to the looper of the
     * constructing thread, which must have one; listener callbacks run on that thread.
     */
    public GeoCoder(Context context) {
        mContext = context;
    }

    public GeoCoder(Context context, String addr, String city) {
        this(context);
        mAddr = addr;
        mCity = city;
    }

    public GeoCoder(Context context, GeoPoint geoPointToDecode) {
        this(context);
        mGeoPointToDecode = geoPointToDecode;
    }

    public GeoCoder setAddr(String addr) {
        mAddr = addr;
        return this;
    }

    public GeoCoderListener getGeoCoderListener() {
        return mListener;
    }

    public GeoCoder setCity(String city) {
        this.mCity = city;
        return this;
    }

    /**
     * Returns this so setters can be chained, as in setGeoPointToDecode(p).setGeoCoderListener(l).
     */
    public GeoCoder setGeoPointToDecode(GeoPoint geoPointToDecode) {
        this.mGeoPointToDecode = geoPointToDecode;
        return this;
    }

    public GeoCoder setGeoCoderListener(GeoCoderListener listener) {
        this.mListener = listener;
        return this;
    }

    /**
     * 根据地址解码经纬度
     */
    public void searchGeoFromAddr() {
        // 启动地图服务
        startMapService();
        geoCodeType = GEO_CODE;
        // A new search object for each call, initialised with the manager started just above and
        // with this object as result listener.
        mSearch = new MKSearch();
        mSearch.init(mMapManager, this);
        // Both inputs come from fields, so setAddr and setCity, or the matching constructor, must
        // come first.
        mSearch.geocode(mAddr, mCity);
    }

    /**
     * 根据GPS经纬度解码所在城市
     */
    public void searchCityNameFromGeo() {
        // 启动地图服务
        startMapService();
        geoCodeType = GEO_CITY;
        mSearch = new MKSearch();
        mSearch.init(mMapManager, this);
        // Same request as searchAddrFromGeo; only the recorded kind differs, and that kind decides
        // how onGetAddrResult reads the result.
        mSearch.reverseGeocode(mGeoPointToDecode);
    }

    /**
     * 根据GPS经纬度解码地址
     */
    public void searchAddrFromGeo() {
        // 启动地图服务
        startMapService();
        geoCodeType = GEO_DECODE;
        mSearch = new MKSearch();
        mSearch.init(mMapManager, this);
        mSearch.reverseGeocode(mGeoPointToDecode);
    }

    protected void startMapService() {
        // The application comes from AppData rather than mContext, and its manager is created once
        // and then shared.
        JobhubApplication application = (JobhubApplication) AppData.getContext();
        if (application.getBMapManager() == null) {
            application.initBMapService();
        }
        mMapManager = application.getBMapManager();
        // Started on each search; the matching stop is in onGetAddrResult.
        mMapManager.start();
    }

    protected void stopMapService() {
        if (mMapManager != null) {
            mMapManager.stop();
        }
    }

    /**
     * 处理搜索地址结果
     */
    @Override
    public void onGetAddrResult(MKAddrInfo result, int iError) {
        Message msg;
        // Dispatches on the kind set by the most recent search call. A failed search (non-zero
        // iError) has no result and delivers nothing.
        switch (iError == 0 ? geoCodeType : -1) {
            case GEO_CODE:
                // 获取地址的经纬度
                msg = mHandler.obtainMessage();
                msg.what = GET_GEO_FROM_ADDR;
                // The listener is captured now, so a later setGeoCoderListener does not redirect a
                // result already posted.
                msg.obj = new GeoDataHolder(mListener, result.geoPt, null, null);
                msg.sendToTarget();
                break;
            case GEO_DECODE:
                // 获取地址详细信息
                msg = mHandler.obtainMessage();
                msg.what = GET_ADDR_FROM_GEO;
                msg.obj = new GeoDataHolder(mListener, null, result.strAddr, null);
                msg.sendToTarget();
                break;
            case GEO_CITY:
                // 获取地址城市名称
                MKGeocoderAddressComponent addressCompent = result.addressComponents;
                String city = addressCompent.city;
                // Drops the final character of the city name: a name of four characters is sent as
                // its first three.
                city = city.substring(0, city.length() - 1);
                msg = mHandler.obtainMessage();
                msg.what = GET_CITY_NAME_FROM_GEO;
                msg.obj = new GeoDataHolder(mListener, null, null, city);
                msg.sendToTarget();
                break;
            default:
                break;
        }
        // Runs after every result, including a failed search, so each search's start is
        // paired with a stop.
        stopMapService();
    }

    /**
     * <code>GeoDataHolder</code>临时存储经纬度、地址和城市信息。
     * 
     */
    static class GeoDataHolder {
        /**
         * Carries one result from the search callback to the handler; only the field matching the
         * message code is set, and the others are null.
         */
        public GeoCoderListener mListener;
        public GeoPoint mGeoPoint;
        public String mAddress;
        public String mCityName;

        public GeoDataHolder(GeoCoderListener listener, GeoPoint geoPoint, String address, String cityName) {
            mListener = listener;
            mGeoPoint = geoPoint;
            mAddress = address;
            mCityName = cityName;
        }
    }

    /**
     * <code>GeoCoderHandler</code>接收搜索结果，回调接口返回搜索结果。
     * 
     */
    static class GeoCoderHandler extends Handler {
        /**
         * Static, so it holds no reference to the GeoCoder; everything it needs, the listener
         * included, travels in msg.obj as a GeoDataHolder.
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case GET_GEO_FROM_ADDR:
                    GeoDataHolder geoHolder = (GeoDataHolder) msg.obj;
                    // With no listener the result is dropped without notice.
                    if (geoHolder.mListener != null) {
                        geoHolder.mListener.onGetGeoPoint(geoHolder.mGeoPoint);
                    }
                    break;
                case GET_ADDR_FROM_GEO:
                    GeoDataHolder addrHolder = (GeoDataHolder) msg.obj;
                    if (addrHolder.mListener != null) {
                        addrHolder.mListener.onGetAddr(addrHolder.mAddress);
                    }
                    break;
                case GET_CITY_NAME_FROM_GEO:
                    GeoDataHolder cityHolder = (GeoDataHolder) msg.obj;
                    if (cityHolder.mListener != null) {
                        cityHolder.mListener.onGetCity(cityHolder.mCityName);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The other search results are not used; these callbacks do nothing.
     */
    @Override
    public void onGetBusDetailResult(MKBusLineResult result, int error) {
    }

    @Override
    public void onGetDrivingRouteResult(MKDrivingRouteResult result, int error) {
    }

    @Override
    public void onGetPoiDetailSearchResult(int type, int error) {
    }

    @Override
    public void onGetPoiResult(MKPoiResult result, int type, int error) {
    }

    @Override
    public void onGetRGCShareUrlResult(String url, int error) {
    }

    @Override
    public void onGetSuggestionResult(MKSuggestionResult result, int error) {
    }

    @Override
    public void onGetTransitRouteResult(MKTransitRouteResult result, int error) {
    }

    @Override
    public void onGetWalkingRouteResult(MKWalkingRouteResult result, int error) {
    }

    /**
     * <code>GeoCoderListener</code>经纬度、地址和城市信息回调接口。
     * 
     */
    public interface GeoCoderListener {
        /**
         * Each search calls only its own method: geocoding calls onGetGeoPoint, point to address
         * calls onGetAddr, point to city calls onGetCity, and none is called for a failed search.
         */
        public void onGetGeoPoint(GeoPoint geoPoint);

        public void onGetAddr(String addr);

        public void onGetCity(String city);
    }
}

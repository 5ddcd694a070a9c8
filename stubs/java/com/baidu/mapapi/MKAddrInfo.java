// Stand-in for the map SDK's MKAddrInfo: one geocoding or reverse-geocoding result.
package com.baidu.mapapi;

public class MKAddrInfo {
    public GeoPoint geoPt;
    public String strAddr;
    public MKGeocoderAddressComponent addressComponents;
}

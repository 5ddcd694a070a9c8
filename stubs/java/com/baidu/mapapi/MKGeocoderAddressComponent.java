// Stand-in for the map SDK's MKGeocoderAddressComponent: the parts of a geocoded address that
// the app reads (the city, with its suffix, e.g. "北京市").
package com.baidu.mapapi;

public class MKGeocoderAddressComponent {
    public String city;
}

// Stand-in for the map SDK's Overlay: something MapView draws over the map.
package com.baidu.mapapi;

import android.graphics.Canvas;

public abstract class Overlay {
    /** Returns true to be drawn again right away (for animation); false here. */
    public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
        return false;
    }
}

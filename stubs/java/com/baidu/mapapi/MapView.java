// Stand-in for the map SDK's MapView. With no map tiles here it paints a plain background, then
// its overlays in list order.
package com.baidu.mapapi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
    int mZoom = 12;
    GeoPoint mCenter;
    private final MapController mController = new MapController(this);
    private final Projection mProjection = new Projection(this);
    private final List<Overlay> mOverlays = new ArrayList<Overlay>();

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Nothing to set: this map draws no zoom buttons. */
    public void setBuiltInZoomControls(boolean on) {
    }

    /** Nothing to set: this map never animates a zoom. */
    public void setDrawOverlayWhenZooming(boolean on) {
    }

    public MapController getController() {
        return mController;
    }

    public List<Overlay> getOverlays() {
        return mOverlays;
    }

    public Projection getProjection() {
        return mProjection;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.rgb(0xEE, 0xEB, 0xE3));
        long when = getDrawingTime();
        for (Overlay overlay : new ArrayList<Overlay>(mOverlays)) {
            overlay.draw(canvas, this, false, when);
        }
    }
}

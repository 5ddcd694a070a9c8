/*
 * Shows a job's location on a map as a pin, alongside an overlay for the user's own position.
 * startView takes the job as a JSON string, puts it in an intent extra and launches this screen
 * from the application context. onCreate starts the application-wide map manager and initialises
 * the map activity with it. setupViews then parses the job, converts its coordinates, builds both
 * overlays and animates the map to the job. While the manager is set, onResume and onPause switch
 * location updates, my-location and the compass on and off, and onDestroy destroys the manager.
 */
package com.zenrivex.jobhub.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.LocationListener;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapController;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.MyLocationOverlay;
import com.baidu.mapapi.Overlay;
import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;
import com.zenrivex.jobhub.JobhubApplication;
import com.zenrivex.jobhub.R;
import com.zenrivex.jobhub.types.Address;
import com.zenrivex.jobhub.types.Job;

import me.imid.common.data.AppData;

public class ViewLocationActivity extends MapActivity {

    /**
     * Key of the intent extra holding the Gson-serialised Job that getJobFromJson reads back.
     */
    private static final String EXTRA_JOB_STRING = "job_json";
    private BMapManager mMapManager;
    private MapView mMapView;
    private Job mJob;

    private LocationListener mLocationListener;
    private MyLocationOverlay mMyLocationOverlay;
    private CareerTalkOverlay mCareerTalkOverlay;
    private MapController mMapController;

    /**
     * Asks the application to initialise the map service, takes its manager and starts it.
     * onCreate needs this before initMapActivity.
     */
    private void startMapService() {
        JobhubApplication app = (JobhubApplication)AppData.getContext();
        app.initBMapService();
        mMapManager = app.getBMapManager();
        mMapManager.start();
    }

    /**
     * Guarded because the field is only assigned inside startMapService.
     */
    private void stopMapService() {
        if (mMapManager != null)
            mMapManager.stop();
    }

    private void destoryMapService() {
        if (mMapManager != null)
            mMapManager.destroy();
    }

    @Override
    protected void onPause() {
        // The listener is removed and the overlay's location and compass are disabled before the
        // manager is stopped.
        if (mMapManager != null) {
            mMapManager.getLocationManager().removeUpdates(mLocationListener);
            mMyLocationOverlay.disableMyLocation();
            mMyLocationOverlay.disableCompass();
            stopMapService();
        }
        MobclickAgent.onPause(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Mirrors onPause: it re-registers the listener, re-enables my-location and the compass,
        // then starts the manager again. On the first resume, onCreate has already set the field.
        if (mMapManager != null) {
            mMapManager.getLocationManager().requestLocationUpdates(mLocationListener);
            mMyLocationOverlay.enableMyLocation();
            mMyLocationOverlay.enableCompass();
            startMapService();
        }
        MobclickAgent.onResume(this);
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destoryMapService();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_location);

        startMapService();

        // Must come after startMapService, which assigns mMapManager.
        super.initMapActivity(mMapManager);

        mLocationListener = new MyLocationListener();

        setupViews();
    }

    /**
     * Launches from the application context, which is not an activity, so FLAG_ACTIVITY_NEW_TASK
     * is needed for startActivity to work.
     */
    public static void startView(String jsonString) {
        Context ctx = AppData.getContext();
        Intent intent = new Intent(ctx, ViewLocationActivity.class);
        intent.putExtra(EXTRA_JOB_STRING, jsonString);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    /**
     * Leaves mJob as it was when the extra is absent.
     */
    private void getJobFromJson() {
        String jsonString = getIntent().getStringExtra(EXTRA_JOB_STRING);
        if (jsonString != null) {
            mJob = (new Gson()).fromJson(jsonString, Job.class);
        }
    }

    private void setupViews() {
        getJobFromJson();
        
        Address talkAddr = mJob.getAddress();
        // Converts degrees to integer microdegrees for GeoPoint. For example, a longitude of
        // 116.404 becomes 116404000, and the cast truncates any remaining fraction. GeoPoint takes
        // latitude first.
        int longitudeE6 = (int)(talkAddr.getAccurate().getLongitude() * 1E6);
        int latitudeE6 = (int)(talkAddr.getAccurate().getLatitude() * 1E6);
        GeoPoint talkLocation = new GeoPoint(latitudeE6, longitudeE6);

        mMapView = (MapView)findViewById(R.id.view_location_map);
        mMapView.setBuiltInZoomControls(true);
        mMapView.setDrawOverlayWhenZooming(true);
        // Zoom 16 is set before the overlays are added and before the map animates to the job.
        mMapView.getController().setZoom(16);
        
        mMyLocationOverlay = new CustomMyLocationOverlay(this, mMapView);
        mCareerTalkOverlay = new CareerTalkOverlay(talkLocation);
        
        mMapView.getOverlays().add(mMyLocationOverlay);
        mMapView.getOverlays().add(mCareerTalkOverlay);
        
        mMapController = mMapView.getController();
        // Pans the map with animation so the job's location is centred.
        mMapController.animateTo(talkLocation);
    }

    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }

    /**
     * 监听位置改变
     * 
     */
    private class MyLocationListener implements LocationListener {
        /**
         * Each non-null fix is turned into microdegrees the same way setupViews converts the job's
         * coordinates.
         */
        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                @SuppressWarnings("unused")
                GeoPoint point = new GeoPoint((int)(location.getLatitude() * 1E6),
                        (int)(location.getLongitude() * 1E6));
            }
        }

    }

    /**
     * Overlay for the user's own location; draws as the default overlay does.
     */
    @SuppressWarnings("deprecation")
    private class CustomMyLocationOverlay extends MyLocationOverlay {
        private Paint paint = new Paint();

        public CustomMyLocationOverlay(Context context, MapView mapView) {
            super(context, mapView);
        }

        @Override
        public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
            return super.draw(canvas, mapView, shadow, when);
        }

    }

    /**
     * 覆盖物，用来定位宣讲会的位置
     *
     */
    private class CareerTalkOverlay extends Overlay {
        private Paint paint = new Paint();
        /**
         * Job coordinates fixed at construction and read on every draw.
         */
        private GeoPoint mTalkLocatoin;

        public CareerTalkOverlay(GeoPoint talkLoc) {
            mTalkLocatoin = talkLoc;
        }

        @Override
        public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
            // Projects the stored coordinate to screen pixels for the current pan and zoom on each
            // draw. The pin bitmap's top-left corner is then placed at that pixel.
            Point point = mapView.getProjection().toPixels(mTalkLocatoin, null);
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
                    R.drawable.view_location_pin);
            canvas.drawBitmap(bitmap, point.x, point.y, paint);
            return super.draw(canvas, mapView, shadow, when);
        }
    }
}

/*
 * Tests SetCityActivity, SearchActivity and ViewLocationActivity under Robolectric. The device
 * location comes from the LocationManager shadow and the place name from the geocoder that
 * MKSearch.getStandInGeocoder returns, whose result is set on its shadow. Connectivity is switched
 * off through the ConnectivityManager shadow. The tests check outcomes through the activity's
 * result code and intent, its finishing state, the pref_key_city preference and toasts. The map
 * test draws the MapView into a bitmap and reads one pixel.
 */
package com.zenrivex.jobhub.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.MyLocationOverlay;
import com.zenrivex.jobhub.R;
import com.zenrivex.jobhub.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Locale;

import me.imid.common.utils.PreferenceUtils;

/** Set city, city search and view location. */
@RunWith(RobolectricTestRunner.class)
public class CityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
    }

    /**
     * Feeds a GPS fix to the LocationManager shadow, which passes it to the listeners that are
     * registered at that moment.
     */
    private void moveTo(double latitude, double longitude) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
    }

    @Test
    public void setCityListsHotCitiesShowsLocatedCityAndSavesTap() throws Exception {
        Address found = new Address(Locale.CHINA);
        found.setLocality("北京市");
        // Any location lookup returns 北京市, and the header is then expected to show 北京 without the
        // 市 suffix.
        shadowOf(MKSearch.getStandInGeocoder(app)).setFromLocation(Collections.singletonList(found));
        final SetCityActivity activity = Robolectric.buildActivity(SetCityActivity.class).setup().get();
        // The fix is sent after setup so that it reaches a listener the activity registered while
        // starting.
        moveTo(39.99, 116.31);
        final ListView list = (ListView) activity.findViewById(R.id.listview);
        final TextView header = (TextView) activity.findViewById(R.id.header_text);
        TestSupport.await(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                // Waits for both the hot-city list (more than three rows) and the located city in
                // the header, because they arrive separately.
                return list.getAdapter().getCount() > 3 && "北京".equals(header.getText().toString());
            }
        });
        assertEquals("上海", list.getItemAtPosition(2));
        // Tapping a city saves it to pref_key_city, sets RESULT_OK and finishes the activity.
        shadowOf(list).performItemClick(2);
        assertEquals("上海", PreferenceUtils.getPrefString("pref_key_city", null));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void setCityIgnoresPlaceholderAndEmptySearchButTakesSearchedCity() {
        SetCityActivity activity = Robolectric.buildActivity(SetCityActivity.class).setup().get();
        // Row 0 is the location row; tapping it before a city has been found does nothing.
        shadowOf((ListView) activity.findViewById(R.id.listview)).performItemClick(0);
        assertFalse(activity.isFinishing());

        shadowOf(activity).clickMenuItem(R.id.menu_search);
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        // An empty search result is ignored, while a non-empty one is saved and ends the activity
        // just like a tap.
        shadowOf(activity).receiveResult(search, Activity.RESULT_OK,
                new Intent().putExtra(SearchActivity.EXTRA_SEARCH_RESULT, ""));
        assertFalse(activity.isFinishing());
        shadowOf(activity).receiveResult(search, Activity.RESULT_OK,
                new Intent().putExtra(SearchActivity.EXTRA_SEARCH_RESULT, "厦门"));
        assertEquals("厦门", PreferenceUtils.getPrefString("pref_key_city", null));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void setCityOfflineOnlyToasts() {
        // With a null active network, the activity finds no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        SetCityActivity activity = Robolectric.buildActivity(SetCityActivity.class).setup().get();
        assertEquals(app.getString(R.string.no_access_to_internet), ShadowToast.getTextOfLatestToast());
        // Only the location row: no request was sent.
        assertEquals(1, ((ListView) activity.findViewById(R.id.listview)).getAdapter().getCount());
    }

    @Test
    public void searchReturnsTappedOrTypedCityButNotAnEmptyOne() {
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        EditText edit = (EditText) activity.findViewById(R.id.search_edit);
        // Text of only spaces is treated as empty, so confirm does nothing.
        edit.setText("  ");
        activity.findViewById(R.id.search_confirm).performClick();
        assertFalse(activity.isFinishing());
        // Typing filters the list; 苏州 is at position 1 of the matches for 州.
        edit.setText("州");
        ListView list = (ListView) activity.findViewById(R.id.listview);
        assertEquals("苏州", list.getItemAtPosition(1));
        shadowOf(list).performItemClick(1);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("苏州", shadowOf(activity).getResultIntent().getStringExtra(SearchActivity.EXTRA_SEARCH_RESULT));

        activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.search_edit)).setText("拉萨");
        // A typed city that was not picked from the list is returned unchanged.
        activity.findViewById(R.id.search_confirm).performClick();
        assertEquals("拉萨", shadowOf(activity).getResultIntent().getStringExtra(SearchActivity.EXTRA_SEARCH_RESULT));
        assertTrue(activity.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void viewLocationPinsTheJobAtTheCentreAndAddsMyLocation() {
        // startView is a static call, so the activity is obtained from the launch it made instead
        // of being built here with an intent.
        ViewLocationActivity.startView("{\"address\":{\"accurate\":{\"latitude\":40.00358,\"longitude\":116.327045}}}");
        Activity activity = NewsTest.launched(ViewLocationActivity.class);
        MapView map = (MapView) activity.findViewById(R.id.view_location_map);
        // The user's location overlay comes first in the map's overlay list.
        assertTrue(map.getOverlays().get(0) instanceof MyLocationOverlay);
        // Measured and laid out by hand at 200 by 200, so the centre is at (100, 100).
        map.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        map.layout(0, 0, 200, 200);
        Bitmap drawn = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        map.draw(new Canvas(drawn));
        // The pin's top-left corner sits on the centre; its red body is 16 px in.
        assertEquals(0xFFE53935, drawn.getPixel(116, 116));
    }
}

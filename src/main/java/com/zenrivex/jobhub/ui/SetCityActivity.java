/*
 * Lets the user pick a city and saves it as the current-city preference, then finishes with
 * RESULT_OK. The list has one header row, which starts with a searching placeholder and is filled
 * in later by a geocoder with the current city name. Below it are hot cities, fetched from the
 * server on each pull-to-refresh. onCreate triggers the first refresh itself. Tapping the filled
 * header, tapping a hot city, or getting a non-empty name back from the search screen all end in
 * finishActivity. The header view is added in setMyLocationListViewHeader before the adapter is
 * set on the list.
 */
package com.zenrivex.jobhub.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.baidu.mapapi.GeoPoint;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zenrivex.jobhub.R;
import com.zenrivex.jobhub.http.JobhubApi;
import com.zenrivex.jobhub.location.ConcreteGeoCoder;
import com.zenrivex.jobhub.location.GeoCoder;
import com.zenrivex.jobhub.types.City;
import com.zenrivex.jobhub.ui.base.BaseActivity;
import com.zenrivex.jobhub.utils.JobhubConstants;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;

import me.imid.common.data.AppData;
import me.imid.common.utils.NetworkUtils;
import me.imid.common.utils.PreferenceUtils;
import me.imid.common.views.PullToRefreshListView;

import org.json.JSONObject;

public class SetCityActivity extends BaseActivity {

    /**
     * Request code for the search screen opened from the menu. onActivityResult acts only on
     * results carrying this code.
     */
    public static final int REQUEST_CODE_SEARCH = 0;
    private LinearLayout mListViewHeader;
    private PullToRefreshListView mListView;

    /**
     * Holds plain city-name strings. getCities fills it, and the click handler reads it back by
     * adapter index.
     */
    private SearchActivity.CityAdapter mCityAdapter = new SearchActivity.CityAdapter();

    /**
     * Runs on user pull-downs and once from onCreate. When offline it only shows a toast and
     * leaves the refreshing state as it was.
     */
    private PullToRefreshListView.PullDownStateListener mPullDownStateListener = new PullToRefreshListView.PullDownStateListener() {

        @Override
        public void onRefresh(PullToRefreshListView listView) {
            if( NetworkUtils.isOnline() )
            {
                // The spinner is shown before the request starts. It is cleared in onPostExecute,
                // or when starting the request throws IOException.
                mListView.setRefreshing(true);
                getCities();            
            }
            else
            {
                Toast.makeText(AppData.getContext(), AppData.getContext().getResources().getString(R.string.no_access_to_internet),  Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onPullDownStarted(PullToRefreshListView listView) {
        }

        @Override
        public void onBouncingEnd(PullToRefreshListView listView) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_set_city);

        findViews();

        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayHomeAsUpEnabled(true);

        setMyLocationListViewHeader();
        
        mListView.setAdapter(mCityAdapter);
        mListView.setPullDownStateListener(mPullDownStateListener);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Subtracting the header count turns the tapped row into an adapter index. The
                // code treats -1 as the location header, and hot cities start at index 0. For
                // example, with one header, raw position 0 becomes -1 and raw position 1 becomes
                // index 0.
                position = position - mListView.getHeaderViewsCount();
                if( position == -1 )
                {
                    TextView headerTxt = (TextView)mListViewHeader.findViewById(R.id.header_text);
                    // While the header still shows the searching placeholder, no city is known
                    // yet, so the tap is ignored.
                    if ( !headerTxt.getText().equals(getResources().getString(R.string.search_list_view_header_searching)) )
                    {
                        finishActivity(headerTxt.getText().toString());
                    }
                }
                else
                {
                    finishActivity(mCityAdapter.getItem(position));                
                }
            }
            
        });
        
        mPullDownStateListener.onRefresh(mListView);
    }
    
    /**
     * This is the single exit path for a chosen city. No intent data is attached to the result, so
     * the name travels only through the preference.
     */
    private void finishActivity(String city)
    {
        PreferenceUtils.setPrefString(JobhubConstants.PREF_KEY_CITY, city);
        setResult(RESULT_OK);
        finish();        
    }

    private void findViews() {
        mListView = (PullToRefreshListView)findViewById(R.id.listview);
    }

    /**
     * Inflates the header with the searching placeholder and starts the current-city lookup.
     * onGetCity later replaces the placeholder, and that is what makes a header tap count. Address
     * and geo-point callbacks do nothing.
     */
    private void setMyLocationListViewHeader()
    {
        String headerStr = getResources().getString(R.string.search_list_view_header_searching);
        mListViewHeader = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.listitem_city_header, null);
        TextView headerTxt = (TextView)mListViewHeader.findViewById(R.id.header_text);
        headerTxt.setText(headerStr);
        
        ConcreteGeoCoder coder = new ConcreteGeoCoder(this);
        
        coder.searchCurrentCityName(new GeoCoder.GeoCoderListener() {
            
            @Override
            public void onGetCity(String city) {
                // Fetches the text view again through the header field, because the local from the
                // enclosing method is not captured here.
                TextView headerTxt = (TextView)mListViewHeader.findViewById(R.id.header_text);
                headerTxt.setText(city);                
            }
            
            @Override
            public void onGetAddr(String addr) {                
            }

            @Override
            public void onGetGeoPoint(GeoPoint geoPoint) {               
            }
            
        });
        
        
        mListView.addHeaderView(mListViewHeader);
    }
    /**
     * Requests hot cities asynchronously. parseData turns the response's "cities" JSON array into
     * City objects, and onPostExecute keeps only each city's name for the adapter. Only an
     * IOException thrown while starting the request is caught here, and it just stops the
     * refreshing state.
     */
    private void getCities() {
        try {
            JobhubApi.getHotCities(new JobhubApi.JobhubAsyncHandler<ArrayList<City> >() {
                @Override
                public void onPostExecute(ArrayList<City> result) throws Exception {
                    ArrayList<String> cities = new ArrayList<String>();
                    for (City city : result) {
                        cities.add(city.city);
                    }
                    mCityAdapter.setData(cities);
                    mListView.setRefreshing(false);
                }

                @Override
                public ArrayList<City> parseData(String data) throws Exception {
                    JSONObject json = new JSONObject(data);
                    Type collectionType = new TypeToken<ArrayList<City>>() {
                    }.getType();
                    // The array is turned back into a string so Gson can map it with the generic
                    // list type captured by the TypeToken subclass above.
                    return new Gson().fromJson(json.getJSONArray("cities").toString(),
                            collectionType);
                }
            });
        } catch (IOException e) {
            mListView.setRefreshing(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both codes must match. An empty or missing extra leaves this screen open.
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_SEARCH) {
            String city = data.getStringExtra(SearchActivity.EXTRA_SEARCH_RESULT);
            if (!TextUtils.isEmpty(city)) {
                finishActivity(city);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.activity_setcity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // Home finishes without calling setResult, so the caller gets the default RESULT_CANCELED
        // and the preference is unchanged.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_search:
                // Its answer comes back through onActivityResult under REQUEST_CODE_SEARCH.
                Intent intent = new Intent(this, SearchActivity.class);
                startActivityForResult(intent, REQUEST_CODE_SEARCH);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

}

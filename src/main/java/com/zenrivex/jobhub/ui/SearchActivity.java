/*
 * Lets the user pick a city from the string array search_cities or type one freely. Every edit
 * re-filters the full list into the adapter. The activity ends through returnCity with RESULT_OK
 * and the chosen name. Leaving with home or back sets no result, so the caller gets the default
 * canceled result.
 */
package com.zenrivex.jobhub.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.zenrivex.jobhub.R;
import com.zenrivex.jobhub.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Finds a city by name. The list shows the shipped cities whose names contain the typed text; a tap
 * on one, or confirming the typed name with the keyboard's search action or the button, returns
 * it to the caller under {@link #EXTRA_SEARCH_RESULT}. An empty field returns nothing.
 */
public class SearchActivity extends BaseActivity {

    /**
     * Intent extra key under which the chosen city name is returned.
     */
    public static final String EXTRA_SEARCH_RESULT = "extra_search_result";

    private EditText mSearchEdit;

    /**
     * Created with the activity and given a new list on every filter call.
     */
    private final CityAdapter mCityAdapter = new CityAdapter();

    /**
     * Fixed-size list over the resource array, loaded once in onCreate and only read afterwards.
     */
    private List<String> mAllCities;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayHomeAsUpEnabled(true);

        mAllCities = Arrays.asList(getResources().getStringArray(R.array.search_cities));

        ListView listView = (ListView) findViewById(R.id.listview);
        listView.setAdapter(mCityAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the name through the adapter, so the position refers to the filtered list
                // the user sees.
                returnCity(mCityAdapter.getItem(position));
            }
        });

        mSearchEdit = (EditText) findViewById(R.id.search_edit);
        mSearchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Re-filters after every edit, so the list always matches the current text.
                filter(s.toString());
            }
        });
        mSearchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Handles every editor action and key event the same way and reports it consumed.
                // An empty field keeps the screen open.
                confirmTypedCity();
                return true;
            }
        });

        findViewById(R.id.search_confirm).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                confirmTypedCity();
            }
        });

        // Fills the list before the user types anything; an empty key matches every city.
        filter("");
    }

    /**
     * Shows the cities whose names contain the given text; all of them for empty text.
     */
    private void filter(String text) {
        // Matching is case-sensitive and ignores leading and trailing spaces. Example: " 北 "
        // becomes "北" and keeps every city whose name contains it.
        String key = text.trim();
        ArrayList<String> matches = new ArrayList<String>();
        for (String city : mAllCities) {
            if (key.length() == 0 || city.contains(key)) {
                matches.add(city);
            }
        }
        mCityAdapter.setData(matches);
    }

    private void confirmTypedCity() {
        // Trimmed, so a field holding only spaces counts as empty and returns nothing.
        String city = mSearchEdit.getText().toString().trim();
        if (!TextUtils.isEmpty(city)) {
            returnCity(city);
        }
    }

    private void returnCity(String city) {
        // The typed name is returned even when it is not in the list.
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_SEARCH_RESULT, city));
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A plain list of city names. It needs no context of its own: rows are inflated from the
     * parent list's context.
     */
    public static class CityAdapter extends BaseAdapter {

        /**
         * Starts empty, so the adapter is valid before the first setData.
         */
        private ArrayList<String> mCities = new ArrayList<String>();

        public void setData(ArrayList<String> cities) {
            // Keeps the list it is given rather than copying it; the caller must not change that
            // list afterwards.
            mCities = cities;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mCities.size();
        }

        @Override
        public String getItem(int position) {
            return mCities.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id. Ids are not stable across filtering.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Reuses convertView when the list offers one, so only as many rows are inflated as
            // fit on screen.
            if (view == null) {
                view = LayoutInflater.from(parent.getContext()).inflate(
                        android.R.layout.simple_list_item_1, parent, false);
            }
            ((TextView) view.findViewById(android.R.id.text1)).setText(getItem(position));
            return view;
        }
    }
}

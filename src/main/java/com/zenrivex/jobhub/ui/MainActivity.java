/*
 * Main screen: a three-page pager with a tab indicator, where the first page shows career talks
 * filtered by a university picked from an action-bar spinner. The city and university live in
 * preferences. syncCity runs on resume and on every page change, but does work only while the
 * first page is showing. It compares the stored city with mCity, resets the university and
 * refreshes the career-talk fragment when the city changed, then fills the spinner from a cached
 * list before requesting a fresh one. Picking a spinner entry saves it and refreshes the fragment.
 */
package com.zenrivex.jobhub.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.ArrayAdapter;
import android.widget.TabHost;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.gson.Gson;
import com.umeng.update.UmengDownloadListener;
import com.umeng.update.UmengUpdateAgent;
import com.viewpagerindicator.TabPageIndicator;
import com.zenrivex.jobhub.R;
import com.zenrivex.jobhub.http.JobhubApi;
import com.zenrivex.jobhub.types.University;
import com.zenrivex.jobhub.ui.base.BaseActivity;
import com.zenrivex.jobhub.utils.JobhubConstants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.imid.common.data.AppData;
import me.imid.common.utils.PreferenceUtils;

public class MainActivity extends BaseActivity implements
		ActionBar.OnNavigationListener {

	/**
	 * use a {@link FragmentPagerAdapter} to give the tab title
	 */
	SectionsPagerAdapter mSectionsPagerAdapter;
	/**
	 * {@link ViewPager} holding all fragments
	 */
	ViewPager mViewPager;

	TabHost mTabHost;

	/**
	 * Null until the first syncCity, so the first sync always counts as a city change and
	 * refreshes the career-talk list.
	 */
	private String mCity;
	/**
	 * Reread from preferences on each sync and written back through setUniversity, so it mirrors
	 * PREF_KEY_UNIVERSITY.
	 */
	private String mUniversity;

	private final List<University> mUniversities = new ArrayList<University>();
	/**
	 * Parallel to mUniversities but shifted by one: index 0 is UNIVERSITY_ALL, so entry i+1 is
	 * mUniversities.get(i). Spinner positions index this list.
	 */
	private final List<String> mUniversitieStrings = new ArrayList<String>();

	/**
	 * Replaced by the career-talk fragment that a saved state brings back (see onAttachFragment),
	 * since the pager then shows that one.
	 */
	private CareerTalkFragment mCareerTalkFragment = new CareerTalkFragment();
	private final SherlockFragment mFavoritesFragment = new FavoritesFragment();
	private final SherlockFragment mJobNewsFragment = new JobNewsFragment();

	/**
	 * Always the career-talk fragment, so the tab checks in onResumeFragments and
	 * onNavigationItemSelected always hold.
	 */
	private SherlockFragment mCurrentFragment = mCareerTalkFragment;

	/**
	 * Resolved during field initialisation through AppData, before onCreate runs.
	 */
	private final String UNIVERSITY_ALL = AppData.getResources().getString(
			R.string.university_all);

	private TabPageIndicator mIndicator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// check update in online
		updateApplication();

		// get the action bar
		final ActionBar actionBar = getSupportActionBar();

		// Show the university list navigation in the action bar.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		actionBar.setDisplayShowTitleEnabled(false);

		// Create the adapter that will return a fragment for each of the
		// primary sections of the app.
		mSectionsPagerAdapter = new SectionsPagerAdapter(
				getSupportFragmentManager());

		// Set up the ViewPager with the sections adapter.
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		mIndicator = (TabPageIndicator) findViewById(R.id.indicator);
		mIndicator.setViewPager(mViewPager);

		mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Only the first page uses list navigation and hides the title. On other pages the
				// mode check in syncCity makes it do nothing.
				actionBar.setNavigationMode(position == 0 ? ActionBar.NAVIGATION_MODE_LIST
						: ActionBar.NAVIGATION_MODE_STANDARD);
				actionBar.setDisplayShowTitleEnabled(position > 0);
				actionBar.setTitle(R.string.app_name);
				// A city chosen while another page showed is applied when the first page shows.
				syncCity();
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		// After recreation the FragmentManager restores pager fragments instead of calling
		// getItem, so both fields must point at the restored instance for refresh to reach the
		// visible list.
		if (fragment instanceof CareerTalkFragment) {
			mCurrentFragment = mCareerTalkFragment = (CareerTalkFragment) fragment;
		}
	}

	private void updateApplication() {

		// The update check starts before the download listener is set. The listener only affects
		// the toast shown when an update download ends.
		UmengUpdateAgent.update(this);

		UmengUpdateAgent.setOnDownloadListener(new UmengDownloadListener() {

			@Override
			public void OnDownloadEnd(int result) {

				String downloadResultInfo = null;
				
				// Only result codes 0 (failed) and 1 (success) pick a message; any other code
				// leaves downloadResultInfo null.
				if (result == 0)
					downloadResultInfo = AppData
							.getContext()
							.getResources()
							.getString(R.string.download_update_apk_failed);
				else if (result == 1)
					downloadResultInfo = AppData
							.getContext()
							.getResources()
							.getString(R.string.download_update_apk_success);

				Toast.makeText(AppData.getContext(), downloadResultInfo,
						Toast.LENGTH_SHORT).show();
			}
		});

	}

	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		// Runs on every resume, so a city changed in PreferenceActivity is picked up on return.
		syncCity();
	}

	/**
	 * if city was changed, then post that location to refresh career talk list
	 * universities was saved when city was changed, so use it directly
	 */
	private void syncCity() {
		final ActionBar ab = getSupportActionBar();
		if (ab.getNavigationMode() == ActionBar.NAVIGATION_MODE_LIST) {
			String city = PreferenceUtils.getPrefString(JobhubConstants.PREF_KEY_CITY,
					getString(R.string.default_city));
			// Falls back to the "all" label when no university has been saved.
			mUniversity = PreferenceUtils.getPrefString(
					JobhubConstants.PREF_KEY_UNIVERSITY,
					getString(R.string.university_all));

			// Example: mCity "A" and stored city "B" resets the university to the "all" label,
			// saves it, sets mCity to "B" and refreshes the career-talk fragment.
			if (!city.equals(mCity)) {
				mUniversity = getString(R.string.university_all);
				PreferenceUtils
						.setPrefString(JobhubConstants.PREF_KEY_UNIVERSITY, mUniversity);
				mCity = city;
				if (mCurrentFragment == mCareerTalkFragment) {
					((CareerTalkFragment) mCurrentFragment).refresh();
				}
			}

			// The cached list is shown right away only if it was saved for the current city. A
			// list cached for another city is ignored until the network reply arrives.
			String saveData = PreferenceUtils.getPrefString(
					JobhubConstants.PREF_KEY_CITY_UNIVERSITIES, null);
			University.UniversityRequestData saveUnivData = null;
			if (saveData != null) {
				Gson gson = new Gson();
				saveUnivData = gson
						.fromJson(saveData,
								University.UniversityRequestData.class);
			}

			if (saveUnivData != null && saveUnivData.city.equals(mCity)) {
				refreshNavList(saveUnivData);
			}

			try {
				// The request is sent on every sync, even when the city is unchanged, so the
				// spinner always ends up with the server's latest list.
				JobhubApi.getCityUniversity(mCity,
						new JobhubApi.JobhubAsyncHandler<University.UniversityRequestData>() {
							@Override
							public void onPostExecute(
									University.UniversityRequestData result)
									throws Exception {
								refreshNavList(result);
								// Stamping the city before caching is what lets the check on the
								// cached data match on a later sync.
								result.city = mCity;
								PreferenceUtils.setPrefString(
										JobhubConstants.PREF_KEY_CITY_UNIVERSITIES,
										result.getJson());
							}

							@Override
							public University.UniversityRequestData parseData(
									String data) throws Exception {
								// Turns the response body into the same type that is cached, so
								// cached and fresh data take the same path through refreshNavList.
								Gson gson = new Gson();
								return gson
										.fromJson(
												data,
												University.UniversityRequestData.class);
							}

							@Override
							protected void onUnCaughtThrowable(Throwable t) {
								t.printStackTrace();
							}
						});
			} catch (IOException e) {
				// On a request failure the spinner keeps whatever cached list was shown.
				e.printStackTrace();
			}
		}
	}

	/**
	 * show navigation spinner, selecting the saved university, or the first
	 * entry if none is saved
	 */
	private void refreshNavList(
			University.UniversityRequestData universityData) {
		// Rebuilds both lists from scratch, so entries from a previous city are dropped before the
		// new adapter is installed.
		mUniversities.clear();
		mUniversities.addAll(universityData.universities);
		mUniversitieStrings.clear();
		mUniversitieStrings.add(UNIVERSITY_ALL);
		for (University uni : mUniversities) {
			mUniversitieStrings.add(uni.university);
		}
		Context context = getSupportActionBar().getThemedContext();
		ArrayAdapter<String> list = new ArrayAdapter<String>(context,
				R.layout.sherlock_spinner_item, mUniversitieStrings);
		list.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
		// Installing a new adapter replaces the spinner contents; this activity handles
		// selections.
		getSupportActionBar().setListNavigationCallbacks(list, this);
		// mUniversity is set from preferences in syncCity before this runs. If that name is not in
		// the new list (index -1), the selection is left unchanged.
		if (mUniversity != null) {
			int index = mUniversitieStrings.indexOf(mUniversity);
			if (index != -1)
				getSupportActionBar().setSelectedNavigationItem(index);
		} else {
			// Position 0 is the "all" label, so this picks no particular university.
			setUniversity(mUniversitieStrings.get(0));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		// The equality check skips a refresh when the spinner reports the university already in
		// effect, such as after setSelectedNavigationItem restores the saved one.
		if (mCurrentFragment == mCareerTalkFragment
				&& !mUniversity.equals(mUniversitieStrings.get(itemPosition))) {
			setUniversity(mUniversitieStrings.get(itemPosition));
			((CareerTalkFragment) mCurrentFragment).refresh();
		}
		return true;
	}

	/**
	 * Keeps the field and the stored preference in step, so the next syncCity reads the same value
	 * back.
	 */
	private void setUniversity(String university) {
		mUniversity = university;
		PreferenceUtils.setPrefString(JobhubConstants.PREF_KEY_UNIVERSITY, university);
	}

	/**
	 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
	 * one of the sections/tabs/pages.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public SherlockFragment getItem(int position) {
			SherlockFragment fragment;
			switch (position) {
			// Default falls through to case 0, so any position outside 0..2 yields the career-talk
			// fragment.
			default:
			case 0:
				fragment = mCareerTalkFragment;
				break;

			case 1:
				fragment = mFavoritesFragment;
				break;

			case 2:
				fragment = mJobNewsFragment;
				break;

			}

			return fragment;
		}

		@Override
		public int getCount() {
			// Show 3 total pages.
			return 3;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
			case 0:
				return getString(R.string.tab_career_talk);
			case 1:
				return getString(R.string.tab_job_manager);
			case 2:
				return getString(R.string.tab_job_infomation);
			}
			// Positions outside 0..2 have no title.
			return null;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Create and add new menu items.
		MenuItem item = menu.add(Menu.NONE, R.string.menu_setting, Menu.NONE,
				getString(R.string.menu_setting));
		// Set item action bar
		item.setIcon(R.drawable.ic_action_settings).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_IF_ROOM);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		// Handle item selection.
		if (item.getItemId() == R.string.menu_setting) {
			// Opens the settings screen; a city changed there takes effect through syncCity in
			// onResumeFragments.
			startActivity(new Intent(this, PreferenceActivity.class));
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

}

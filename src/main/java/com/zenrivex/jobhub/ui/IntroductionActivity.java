/*
 * Runs a four-page swipe introduction with the action bar hidden. The pager adapter creates one
 * IntroductionFragment per page and passes it a drawable and a show-button flag through fragment
 * arguments. Only the last page shows the enter button, and tapping it finishes the activity. Each
 * fragment loads its image through its own memory-only image cache.
 */
package com.zenrivex.jobhub.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockFragment;
import com.zenrivex.jobhub.R;
import com.zenrivex.jobhub.ui.base.BaseActivity;

import me.imid.common.utils.image.cache.ImageCache;
import me.imid.common.utils.image.cache.imageType.ResourceImage;
import me.imid.common.utils.image.cache.worker.ImageWorker;
import me.imid.common.utils.image.cache.worker.ResImageWorker;

public class IntroductionActivity extends BaseActivity {

    private ViewPager mPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();

        setContentView(R.layout.activity_introduction);
        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(new MyPagerAdapter(getSupportFragmentManager()));
    }

    /**
     * getCount and the switch in getItem must stay in step: a position without a case would get
     * resource 0 and no button.
     */
    private class MyPagerAdapter extends FragmentPagerAdapter {

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            int res = 0;
            boolean showBtn = false;
            switch (position) {
                case 0:
                    res = R.drawable.introduction1;
                    break;
                case 1:
                    res = R.drawable.introduction2;
                    break;
                case 2:
                    res = R.drawable.introduction3;
                    break;
                case 3:
                    res = R.drawable.introduction4;
                    showBtn = true;
                    break;
                default:
                    break;
            }
            return IntroductionFragment.newInstance(res, showBtn);
        }

        @Override
        public int getCount() {
            return 4;
        }
    }

    /**
     * Static, with a public no-argument constructor, so the framework can re-create it. Its page
     * data lives in the arguments bundle, so a re-created fragment still finds it.
     */
    public static class IntroductionFragment extends SherlockFragment {

        private static final String EXTRA_RES = "extra_res";
        private static final String EXTRA_SHOW_BTN = "extra_show_btn";

        private ImageWorker mImageWorker;

        /**
         * Each instance builds its own ImageCache with disk caching off, so the bundled drawables
         * are held only in memory.
         */
        public IntroductionFragment() {
            mImageWorker = new ResImageWorker();
            ImageCache.ImageCacheParams cacheParam = new ImageCache.ImageCacheParams("introdution");
            cacheParam.diskCacheEnabled = false;
            mImageWorker.setImageCache(new ImageCache(cacheParam));
        }

        public static IntroductionFragment newInstance(int res, boolean showBtn) {
            IntroductionFragment fragment = new IntroductionFragment();
            Bundle bundle = new Bundle();
            bundle.putBoolean(EXTRA_SHOW_BTN, showBtn);
            bundle.putInt(EXTRA_RES, res);
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Bundle bundle = getArguments();
            int res = bundle.getInt(EXTRA_RES);
            boolean showBtn = bundle.getBoolean(EXTRA_SHOW_BTN);

            // Because no parent is given, the layout params of the XML root are not applied.
            View view = inflater.inflate(R.layout.fragment_introduction, null);
            ImageView iv = (ImageView) view.findViewById(R.id.image);
            View btnEnter = view.findViewById(R.id.btn_enter);

            // The button keeps its layout visibility on every page except the one created with
            // showBtn.
            if (showBtn) {
                btnEnter.setVisibility(View.VISIBLE);
                btnEnter.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Closing the introduction returns to whatever started it, such as the
                        // login screen on first launch.
                        getActivity().finish();
                    }
                });
            }

            mImageWorker.loadImage(new ResourceImage(res, 0, 0), iv);

            return view;

        }
    }
}

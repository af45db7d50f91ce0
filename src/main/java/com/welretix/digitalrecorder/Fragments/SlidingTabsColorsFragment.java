/*
 * Builds a two-page pager, the recorder page first and the recordings list second, and links the
 * sliding tab bar to it. The adapter is set before setViewPager, which reads the page count and
 * titles to make the tabs.
 */
package com.welretix.digitalrecorder.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welretix.digitalrecorder.R;
import com.welretix.digitalrecorder.view.SlidingTabLayout;

/**
 * The main screen's two tabs: the recorder page and the recordings list
 */
public class SlidingTabsColorsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sliding_tabs, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ViewPager viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        // The child fragment manager makes the pages belong to this fragment rather than to the
        // activity.
        viewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                if (position == 0) {
                    return new RecorderFragment();
                }
                // Any position but 0 gives a new recordings list; getCount keeps positions to 0
                // and 1.
                return SwipeRefreshListFragmentFragment.newInstance(0, null);
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(position == 0 ? R.string.ui_tab_recorder : R.string.ui_tab_recordings);
            }
        });

        SlidingTabLayout slidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs);
        final int indicatorColor = ContextCompat.getColor(getActivity(), R.color.myAccentColor);
        // Every tab's indicator gets the same accent color, read once from resources.
        slidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return indicatorColor;
            }
        });
        slidingTabLayout.setViewPager(viewPager);
    }
}

/*
 * Hosts the trending screen. It inflates a layout holding a ViewPager and a TabLayout, then, once
 * the view exists, gives the pager a TrendingPagerAdapter and links the tabs to it, so each tab
 * shows its page title and tapping a tab switches the page.
 */
package com.evriria.app.trending;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.evriria.R;
import com.evriria.app.trending.placeholder.TrendingPagerAdapter;
import com.google.android.material.tabs.TabLayout;

public class TabTrendingFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tab_trending_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    private void initViews(View view) {
        // The child fragment manager is used because the pages are nested fragments owned by this
        // fragment, not by the activity.
        TrendingPagerAdapter sectionsPagerAdapter = new TrendingPagerAdapter(getActivity(), getChildFragmentManager());
        ViewPager viewPager = view.findViewById(R.id.view_pager);
        viewPager.setAdapter(sectionsPagerAdapter);
        TabLayout tabs = view.findViewById(R.id.tabs);
        tabs.setupWithViewPager(viewPager);
    }

}

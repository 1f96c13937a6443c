/*
 * Supplies three pages to the trending pager, each a TrendingPlaceholderFragment created with its
 * 1-based tab number, and titles them by position from string resources.
 */
package com.evriria.app.trending.placeholder;

import android.content.Context;

import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.evriria.R;

public class TrendingPagerAdapter extends FragmentPagerAdapter {

    @StringRes
    private static final int[] TAB_TITLES = new int[]{R.string.tab_latest, R.string.tab_popular, R.string.tab_nearby};
    private final Context mContext;

    public TrendingPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        mContext = context;
    }

    /**
     * Adds 1 so each fragment gets 1, 2 or 3; position 0 becomes tab 1, which the view model
     * treats as the latest feed.
     */
    @Override
    public Fragment getItem(int position) {
        // getItem is called to instantiate the fragment for the given page.
        return TrendingPlaceholderFragment.newInstance(position + 1);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mContext.getResources().getString(TAB_TITLES[position]);
    }

    @Override
    public int getCount() {
        // Show 3 total pages.
        return 3;
    }
}

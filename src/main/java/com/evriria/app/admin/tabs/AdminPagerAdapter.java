/*
 * Supplies the three admin tabs to a ViewPager: reported messages, reported events, and events for
 * manual refund. Positions 0, 1 and 2 choose the fragment in getItem and the title in TAB_TITLES,
 * so both must stay in the same order and agree with getCount. Each fragment receives its position
 * as an argument.
 */
package com.evriria.app.admin.tabs;

import android.content.Context;

import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.evriria.R;

/**
 * A [FragmentPagerAdapter] that returns a fragment corresponding to
 * one of the sections/tabs/pages.
 */
public class AdminPagerAdapter extends FragmentPagerAdapter {

    /**
     * Titles are indexed by tab position. A position outside 0 to 2 makes getPageTitle throw
     * ArrayIndexOutOfBoundsException.
     */
    @StringRes
    private static final int[] TAB_TITLES = new int[]{R.string.reported_messages, R.string.reported_events, R.string.reported_payments};
    private final Context mContext;

    public AdminPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        mContext = context;
    }

    @Override
    public Fragment getItem(int position) {
        // getItem is called to instantiate the fragment for the given page.
        Fragment fragment;
        switch (position) {
            case 0:
                fragment = ReportedMessagesFragment.newInstance(position);
                break;
            case 1:
                fragment = ReportedEventsFragment.newInstance(position);
                break;
            case 2:
                fragment = ReportedEventsForPaymentsFragment.newInstance(position);
                break;
            default:
                // The pager asks only for positions below getCount, so any other value is a
                // programming error.
                throw new IllegalStateException("Unexpected value: " + position);
        }
        return fragment;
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

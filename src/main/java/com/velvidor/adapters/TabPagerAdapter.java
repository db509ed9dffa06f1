package com.velvidor.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import java.util.List;

/**
 * Pages over the catalog tabs of the seller's products page.
 */
public class TabPagerAdapter extends FragmentPagerAdapter {
    private FragmentManager fm;
    private List<Fragment> fragments;

    public TabPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fm = fm;
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    /**
     * Removes the pages this adapter put in the pager, so a new adapter builds its own fragments
     * instead of reusing these.
     */
    public void removePages(ViewPager pager) {
        FragmentTransaction ft = fm.beginTransaction();
        for (int i = 0; i < getCount(); i++) {
            Fragment f = fm.findFragmentByTag("android:switcher:" + pager.getId() + ":" + getItemId(i));
            if (f != null) {
                ft.remove(f);
            }
        }
        ft.commit();
        fm.executePendingTransactions();
    }
}

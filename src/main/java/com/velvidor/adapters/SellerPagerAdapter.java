package com.velvidor.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.velvidor.fragments.BooKMarksFragment;
import com.velvidor.fragments.MapTabFragment;
import com.velvidor.fragments.NearYouFragment;

/**
 * Pages of the buyer's find screen, in tab order: Map, Near You, BookMarks.
 */
public class SellerPagerAdapter extends FragmentPagerAdapter {

    public SellerPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int index) {
        switch (index) {
            case 0:
                return new MapTabFragment();
            case 1:
                return new NearYouFragment();
            case 2:
                return new BooKMarksFragment();
        }
        return null;
    }

    @Override
    public int getCount() {
        return 3;
    }
}

/*
 * Shows the admin seller list as a single AdminSellersTab page inside a ViewPager. init builds the
 * static fragment list, gives the tab the sellerUser held by the base activity, and then attaches
 * the pager adapter. Pressing back first hides the tab's chat panel if it is expanded, and
 * otherwise falls through to the default behaviour. The refresh handler reloads the user through
 * resfreshUser.
 */
package com.velvidor.activities.admin;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.velvidor.activities.base.BaseAdminActivity;
import com.velvidor.browser.v1.R;
import com.velvidor.customControls.SlidingUpPanelLayout;
import com.velvidor.tabs.AdminSellersTab;
import com.velvidor.tabs.ViewPagerAdapter;

import java.util.ArrayList;

public class AdminSellerListActivity extends BaseAdminActivity {

    private ViewPagerAdapter _adapter;
    private ViewPager _mViewPager;
    protected static ArrayList<Fragment> listFragments;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected int getLayoutResourceId() {

        return R.layout.activity_admin_seller_list;
    }

    @Override
    protected void init() {

        // The list must be filled before setUpView, because the adapter is built from it.
        listFragments = new ArrayList<Fragment>();
        AdminSellersTab sellersTab = AdminSellersTab.newInstance();
        sellersTab.passSellerUserToFragment(sellerUser);
        listFragments.add(sellersTab);

        setUpView();
        setTab();
    }

    @Override
    public void onBackPressed() {
        // Index 0 is always the sellers tab added in init, so the cast holds.
        AdminSellersTab fragment = (AdminSellersTab)listFragments.get(0);
        if(fragment != null && fragment.spAdminChat.getPanelState() ==
                SlidingUpPanelLayout.PanelState.EXPANDED)
        fragment.spAdminChat.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        else super.onBackPressed();
    }

    private void setUpView() {

        _mViewPager = (ViewPager) findViewById(R.id.viewPager);
        _adapter = new ViewPagerAdapter(getApplicationContext(),
                getSupportFragmentManager(), listFragments);
        _mViewPager.setAdapter(_adapter);
        _mViewPager.setCurrentItem(0, true);
    }

    private void setTab() {
    }

    public void onClickRefresh(View v) {
        resfreshUser();
    }
}

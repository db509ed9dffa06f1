/*
 * Keeps a TabHost and a ViewPager showing the same tabs, each backed by a BuyerListFragment paired
 * with a tag in mTabs in the order added. The adapter listens to both widgets: a tab change posts
 * a pager move, and a page change selects the matching tab. A page change also scrolls the tab
 * strip so the selected tab sits near its left edge, loads that fragment's products and refreshes
 * the hosting BuyerActivity's category spinner. Tabs must be added through addTab so mTabs and the
 * TabHost stay aligned by index.
 */
package com.velvidor.adapters;

import android.content.Context;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.velvidor.browser.v1.R;
import com.velvidor.fragments.BuyerCatalogsPagerFragment;
import com.velvidor.fragments.BuyerListFragment;
import com.velvidor.model.Product;
import com.velvidor.model.ProductCategory;
import com.velvidor.model.SpinnerCategoryItem;

import java.util.ArrayList;
import java.util.List;

public class BuyerTabsAdapter extends FragmentPagerAdapter implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {
    private final Context mContext;
    private final TabHost mTabHost;
    private final ViewPager mViewPager;
    private final List<TabInfo> mTabs = new ArrayList<TabInfo>();
    private final BuyerCatalogsPagerFragment pagerFragment;
    /**
     * While true, tab changes are not reported to the pager fragment as the selected tag.
     */
    private boolean isInit = false;
    private HorizontalScrollView mTabsContainer;

    public BuyerTabsAdapter(final BuyerCatalogsPagerFragment fragment, TabHost tabHost,
                            ViewPager pager, final HorizontalScrollView tabsContainer) {
        // Uses the child fragment manager because the pages live inside
        // BuyerCatalogsPagerFragment.
        super(fragment.getChildFragmentManager());
        pagerFragment = fragment;
        mContext = fragment.getActivity();
        mTabHost = tabHost;
        mViewPager = pager;
        mTabsContainer = tabsContainer;
        // The adapter attaches itself to both widgets, so constructing it is enough to link them.
        mTabHost.setOnTabChangedListener(this);
        mViewPager.setAdapter(this);
        mViewPager.setOnPageChangeListener(this);
    }

    static class TabInfo {
        private String tag;
        private BuyerListFragment fragment;

        public TabInfo(String tag, BuyerListFragment fragment) {
            this.tag = tag;
            this.fragment = fragment;
        }

    }

    /**
     * TabHost requires content for each tab; an empty, zero-sized view is returned because the
     * visible page comes from the ViewPager.
     */
    static class TabFactory implements TabHost.TabContentFactory {
        private final Context mContext;

        public TabFactory(Context context) {
            mContext = context;
        }

        public View createTabContent(String tag) {
            View v = new View(mContext);
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;
        }
    }

    /**
     * The tab goes into mTabs before the TabHost, so index i means the same tab in both.
     * notifyDataSetChanged lets the pager see the new count.
     */
    public void addTab(TabHost.TabSpec tabSpec, String tag, BuyerListFragment fragment) {

        TabInfo info = new TabInfo(tag, fragment);
        tabSpec.setContent(new TabFactory(mContext));
        mTabs.add(info);
        mTabHost.addTab(tabSpec);
        notifyDataSetChanged();

    }

    public View createIndicator(String title) {
        // Inflated without a parent; it is attached when the tab spec using it is added to the
        // TabWidget.
        View view = LayoutInflater.from(mContext).inflate(R.layout.tab, null);
        TextView tv = (TextView) view.findViewById(R.id.text);
        tv.setText(title);
        return view;
    }

    public void setInit(boolean isInit) {
        this.isInit = isInit;
    }

    public BuyerListFragment getItem(int position) {
        // Returns null only when no tabs exist; otherwise the position must be in range.
        return mTabs.size() > 0 ? mTabs.get(position).fragment : null;
    }

    public int getCount() {
        return mTabs.size();
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Pager-to-tab direction. Descendant focus is blocked during setCurrentTab so the switch does
     * not move focus into the tab strip, then the old setting is restored. The resulting
     * onTabChanged finds pager and tab on the same position and posts nothing, so the two
     * listeners do not loop.
     */
    public void onPageSelected(int position) {
        TabWidget widget = mTabHost.getTabWidget();
        int oldFocusability = widget.getDescendantFocusability();
        widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        mTabHost.setCurrentTab(position);
        widget.setDescendantFocusability(oldFocusability);
        View tabView = widget.getChildTabViewAt(position);
        final int selectedTabOffset = mContext.getResources().getDimensionPixelSize(R.dimen.buyer_selected_tab_offset);
        int x = tabView.getLeft();
        // Places the tab's left edge selectedTabOffset pixels from the container's left edge; a
        // tab at x = 600 with an offset of 48 scrolls to 552.
        mTabsContainer.scrollTo(x - selectedTabOffset, 0);
        mTabs.get(position).fragment.initProducts();
        initCategories(position);
    }

    /**
     * Builds spinner entries from the tab's product list: each category gets its list index, and a
     * leading "no category" entry pointing at 0 is added when the list does not start with a
     * category. For [p0, CatA, p2, CatB] this gives (0, noCategory), (1, CatA), (3, CatB), (-1,
     * ""). A null or empty list hides the spinner instead.
     */
    public void initCategories(int position) {
        BuyerListFragment f = mTabs.get(position).fragment;

        List<Product> list = f.getScannedCatalog().getList(false);
        if (list != null && list.size() > 0) {
            pagerFragment.getBuyerActivity().getSpinnerContainer().setVisibility(View.VISIBLE);
            List<SpinnerCategoryItem> data = new ArrayList<SpinnerCategoryItem>();
            if (!(list.get(0) instanceof ProductCategory)) {
                data.add(new SpinnerCategoryItem(0, pagerFragment.getActivity().getString(R.string.noCategory)));
            }
            for (int i = 0; i < list.size(); i++) {
                Product p = list.get(i);
                if (p instanceof ProductCategory) {
                    data.add(new SpinnerCategoryItem(i, p.Name));
                }
            }
            data.add(new SpinnerCategoryItem(-1, ""));
            final BuyerListFragment listFragment = mTabs.get(position).fragment;
            // Choosing a spinner entry scrolls this tab's list view to the position the listener
            // receives.
            pagerFragment.getBuyerActivity().setSpinnerCategoryData(data, new CategorySelectedListener() {
                @Override
                public void onScroll(int position) {
                    listFragment.getLvCatalogItems().setSelection(position);
                }
            });
        } else {
            pagerFragment.getBuyerActivity().getSpinnerContainer().setVisibility(View.GONE);
        }
    }

    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Tab-to-pager direction. The pager move is posted to a Handler so it runs after this callback
     * returns; its onPageSelected then finds the tab already current.
     */
    public void onTabChanged(String tabId) {

        if (!isInit)
            pagerFragment.setSelectedTag(tabId);

        final int position = mTabHost.getCurrentTab();
        final int pagerPosition = mViewPager.getCurrentItem();
        if (pagerPosition != position) {
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    mViewPager.setCurrentItem(position);
                }
            });

        }
    }

    /**
     * Linear search that returns the first tab with a matching tag, or -1 when none matches; tabId
     * must not be null because equals is called on it.
     */
    public int getPositionByTabId(String tabId) {
        int position = -1;
        for (int i = 0; i < mTabs.size(); i++) {
            String tag = mTabs.get(i).tag;
            if (tabId.equals(tag)) {
                position = i;
                break;
            }
        }
        return position;
    }

    /**
     * The body is empty, so any state passed back by the pager is ignored.
     */
    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {

    }
}

package com.velvidor.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TabHost;

import com.velvidor.adapters.BuyerTabsAdapter;
import com.velvidor.browser.v1.R;
import com.velvidor.model.ScannedCatalog;

import java.lang.reflect.Field;

/**
 * This will manage the loading and displaying the scanned catalog pages as tabs.
 */
public class BuyerCatalogsPagerFragment extends BuyerBaseFragment {

	private static final String TAG = BuyerCatalogsPagerFragment.class.getSimpleName();
	private TabHost mTabHost;
	private ViewPager mViewPager;
	private HorizontalScrollView mTabsContainer;
	private BuyerTabsAdapter mTabsAdapter;

	private String selectedTag;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_buyer_catalogs_pager, container, false);

		mTabHost = (TabHost) view.findViewById(android.R.id.tabhost);
		mTabHost.setup();

		mViewPager = (ViewPager) view.findViewById(R.id.pager);
		
		// Don't allow fragments to destroy their view when off-screen.
		mViewPager.setOffscreenPageLimit(getBuyerActivity().getScannedCatalogs().size());

		mTabsContainer = (HorizontalScrollView) view.findViewById(R.id.tabs_container);
		mTabsAdapter = new BuyerTabsAdapter(this, mTabHost, mViewPager, mTabsContainer);
		
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initTabs();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public void initTabs() {
		// The init flag stays set while tabs are added and is cleared only in the delayed task
		// below.
		mTabsAdapter.setInit(true);
		for (ScannedCatalog scannedCatalog : getBuyerActivity().getScannedCatalogs()) {
			String name = scannedCatalog.getCatalog().Name;
			// Products are cleared so each tab reloads its list, with the first tab loading it in
			// the delayed task.
			scannedCatalog.getCatalog().clearProductList();
			// Tab ids are lowercased catalog names; two catalogs whose names differ only in case
			// would share an id.
			mTabsAdapter.addTab(mTabHost.newTabSpec(name.toLowerCase()).setIndicator(mTabsAdapter.createIndicator(name)), name.toLowerCase(), scannedCatalog.getFragment());
		}
		
		/**
		 * If there is only one tab, then it will always be selected.
		 */
		if (getBuyerActivity().getScannedCatalogs().size() == 1) {
			// With a single catalog its tag is selected regardless of any tag passed to
			// setSelectedTag.
			selectedTag = getBuyerActivity().getScannedCatalogs().get(0).getCatalog().Name.toLowerCase();
		}
		// Selection and the first product load are deferred 700 ms, after the pager has attached
		// the tab fragments.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				mTabsAdapter.setInit(false);
				mViewPager.setCurrentItem(mTabsAdapter.getPositionByTabId(selectedTag), false);

				//Initially display the products for the first tab
				BuyerListFragment frm = mTabsAdapter.getItem(0);
				if (frm != null)
					frm.initProducts();
			}
		}, 700);
	}

	/** Fills the category jump for a tab whose products have loaded, when it is the tab on screen. */
	public void onProductsLoaded(BuyerListFragment fragment) {
		if (isVisible() && mTabsAdapter.getItem(mViewPager.getCurrentItem()) == fragment)
			mTabsAdapter.initCategories(mViewPager.getCurrentItem());
	}

	//tag of the tab to select once the tabs are set up
	public void setSelectedTag(String selTag) {
		selectedTag = selTag;
	}
	
	
	// Reflective handle used to reset the child fragment manager when detached
	private static final Field sChildFragmentManagerField;

    static {
        Field f = null;
        try {
            // The support Fragment keeps its child manager in this private field; if it is absent
            // the field stays null and onDetach skips the reset.
            f = Fragment.class.getDeclaredField("mChildFragmentManager");
            f.setAccessible(true);
        } catch (NoSuchFieldException e) {
            Log.e(TAG, "Error getting mChildFragmentManager field", e);
        }
        sChildFragmentManagerField = f;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (sChildFragmentManagerField != null) {
            try {
                // Nulling the child manager on detach makes a fresh one be created if this
                // fragment is attached again.
                sChildFragmentManagerField.set(this, null);
                
                sChildFragmentManagerField.setAccessible(true);
            } catch (Exception e) {
                Log.e(TAG, "Error setting mChildFragmentManager field", e);
            }
        }
    }

}

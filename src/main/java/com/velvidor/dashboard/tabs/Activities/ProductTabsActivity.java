/*
 * Shows a seller's catalogs as tabs, each backed by a CatalogsTab fragment in a ViewPager, and
 * keeps the TabHost selection and the pager page in step. init(isRefresh) clears any previous tabs
 * and pages, then builds one fragment and one tab per catalog, in the same order. It picks the
 * starting tab from a catalog name passed in the intent, or else from the default catalog. Tab
 * clicks go through onTabChanged to the pager, and swipes go through onPageSelected to tabChanged,
 * which also loads that tab's products. A category spinner, filled from the current tab's product
 * list, scrolls that tab's list to a chosen category.
 */
package com.velvidor.dashboard.tabs.Activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.velvidor.activities.base.BaseSellerTabActivity;
import com.velvidor.activities.seller.SellerProductDetailsActivity;
import com.velvidor.adapters.CategorySelectedListener;
import com.velvidor.adapters.SpinnerCategoryAdapter;
import com.velvidor.adapters.TabPagerAdapter;
import com.velvidor.browser.v1.R;
import com.velvidor.enums.PageTypes;
import com.velvidor.helpers.ControlHelper;
import com.velvidor.model.Catalog;
import com.velvidor.model.Product;
import com.velvidor.model.ProductCategory;
import com.velvidor.model.Seller;
import com.velvidor.model.SpinnerCategoryItem;
import com.velvidor.tabs.BaseTabFragment;
import com.velvidor.tabs.CatalogsTab;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This is the main page with all seller products
 */
public class ProductTabsActivity extends BaseSellerTabActivity implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {

	/**
	 * Its tab index equals the fragment index and the pager page index, because all three are
	 * built from the same catalog loop.
	 */
	private TabHost mTabHost;
	/**
	 * Keyed by tags "Tab1".."TabN" and recreated empty on every init.
	 */
	private HashMap<String, TabInfo> mapTabInfo;
	private View spinnerContainer;
	private Spinner spinnerCategory;
	private HorizontalScrollView mTabsContainer;
	/**
	 * Kept so initialiseTabHost can read the saved "tab" tag.
	 */
	Bundle savedInstanceState;
	List<Fragment> fragments;
	private ViewPager mViewPager;
	private TabPagerAdapter mPagerAdapter;
	/**
	 * Tags are "Tab" plus index+1, so "Tab1" is the first catalog; intialiseViewPager selects the
	 * tab by this tag.
	 */
	String currentTabTag = "Tab1";
	/**
	 * Stays at 10000 until a default catalog is found; init does not reset it, so a rebuild with
	 * no default keeps the previous value.
	 */
	int defaultTabPosition = 10000;
	int currentTabPosition;
	boolean isRefresh;
	/**
	 * Taken from the intent on the first build and kept unchanged on every refresh.
	 */
	public String preSelectedCatalogName;
	LayoutInflater linf;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		this.pageType = PageTypes.Products;
		this.savedInstanceState = savedInstanceState;
		super.onCreate(savedInstanceState);
		linf = (LayoutInflater) getApplicationContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		linf = LayoutInflater.from(ProductTabsActivity.this);
		Boolean isFirstLogin = getIntent().getBooleanExtra("isFirstLogin",false);
		if(isFirstLogin){
			Dialog dialog;
			final Dialog myDialog;
			dialog = new Dialog(ProductTabsActivity.this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			LayoutInflater linf = (LayoutInflater) getSystemService
					(Context.LAYOUT_INFLATER_SERVICE);
			View view = linf.inflate(R.layout. product_page_first_login, null, false);
			// Touching outside does not close the dialog, so the close button is the only dismiss
			// path set up here.
			dialog.setCanceledOnTouchOutside(false);
			dialog.setContentView(view);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			// A final copy, so the anonymous click listener can reference the dialog.
			myDialog = dialog;
			Button mExit = (Button) dialog.findViewById(R.id. btn_close);
			mExit.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					myDialog.dismiss();
				}
			});
			dialog.show();
		}
	}

	private String getSelectedCatalog(){
		// null when the intent names no catalog. This is reached only on the first, non-refresh
		// build.
		return getIntent().getStringExtra("catalog_obj");
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.product_tabs_new;
	}

	/**
	 * The new seller's catalogs replace the tabs, while the previously preselected catalog name is
	 * kept.
	 */
	public void RefreshActivityWithNewSeller(Seller seller) {
		sellerUser.setSeller(seller);
		init(true); //refresh activity
	}
	/**
	 * Shows the loading dialog, dismisses it and rebuilds the tabs.
	 */
	private void refreshTab(){
		ProgressDialog mProgressDialog;
		mProgressDialog = ControlHelper.showCustomDialog
				(ProductTabsActivity.this, R.string.loading);

		mProgressDialog.dismiss();

		init(true); //refresh activity
	}
	/**
	 * Each call first removes the old tabs and pages, so repeated refreshes do not stack duplicate
	 * tabs.
	 */
	public void init(boolean isRefresh) {
		this.ibOrderRefresh = (ImageButton)findViewById(R.id.ibOrderRefreshSeller);
		ibOrderRefresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ibOrderRefresh.setVisibility(View.GONE);
				loadingPanel.setVisibility(View.VISIBLE);
				refreshTab();
			}
		});
		// This needs ibOrderRefresh to be assigned already, because setLoadingButton changes its
		// visibility.
		this.setLoadingButton(false);

		this.isRefresh = isRefresh;
		preSelectedCatalogName = !isRefresh ? getSelectedCatalog() : preSelectedCatalogName;

		if (mTabHost != null) {
			mTabHost.clearAllTabs();
		}

		if (mPagerAdapter != null && mViewPager != null) {
			mPagerAdapter.removePages(mViewPager);
			mPagerAdapter.notifyDataSetChanged();
		}
		//Tab Initialisation
		mapTabInfo = new HashMap<String, ProductTabsActivity.TabInfo>();

		initialiseTabHost();

		intialiseViewPager();

		// The flag is cleared before refreshTab, because refreshTab calls init(true) again and
		// would otherwise repeat forever.
		if(mustRefreshProducts){
			 mustRefreshProducts = false;
			refreshTab();
		}

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus && sellerUser.getUserSeller().Catalogs != null && sellerUser.getUserSeller().Catalogs.size() > 0) {
			mViewPager.setCurrentItem(currentTabPosition, true);
			if (currentTabPosition == defaultTabPosition || isRefresh) {
				this.loadProductToTab(currentTabPosition);
				isRefresh = false;
			}
		}
	}

	private boolean checkIfAnyCatalogExists() {
		return sellerUser.getUserSeller().Catalogs != null && sellerUser.getUserSeller().Catalogs.size() > 0;
	}

	private void loadProductToTab(int pos) {
		if (checkIfAnyCatalogExists()) {
			// The cast assumes that every entry of fragments is a CatalogsTab, as
			// initialiseTabHost builds it.
			final CatalogsTab frm = ((CatalogsTab) fragments.get(pos));
			// There is a single retry after 1500 ms; if the fragment is still not initialised by
			// then, its products are not loaded.
			if(!frm.isInit()){
				// the fragment is not ready yet, retry once after a delay
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						if(frm.isInit()){
							frm.initProducts();
						}
					}
				}, 1500);
			}
			else{
				frm.initProducts();
			}
		}
	}

	private void intialiseViewPager() {
		this.mPagerAdapter = new TabPagerAdapter(super.getSupportFragmentManager(), this.fragments);
		this.mViewPager = (ViewPager) super.findViewById(R.id.pager);
		// The limit equals the catalog count, so with 4 catalogs every page stays alive off
		// screen.
		this.mViewPager.setOffscreenPageLimit(sellerUser.getUserSeller().Catalogs.size());
		this.mViewPager.setAdapter(this.mPagerAdapter);
		this.mViewPager.setOnPageChangeListener(this);
		// Selecting a different tab here fires onTabChanged, which moves the pager to match.
		this.mTabHost.setCurrentTabByTag(currentTabTag);

	}

	private void initialiseTabHost() {
		if (savedInstanceState != null && this.mTabHost != null) {
			this.mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab")); //set the tab as per the saved state
		}
		this.fragments = new ArrayList<Fragment>();
		for (Catalog catalog : sellerUser.getUserSeller().Catalogs) {
			// Old products are dropped so that each new fragment loads its catalog afresh.
			catalog.clearProductList();
			BaseTabFragment f = CatalogsTab.newInstance();
			f.passSellerToFragment(sellerUser);
			f.passCatalogToFragment(catalog);
			this.fragments.add(f);
		}

		this.mTabsContainer = (HorizontalScrollView) findViewById(R.id.tabs_container);
		this.mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		// setup() must be called before addTab, because this TabHost is found by id.
		this.mTabHost.setup();

		int i = 0;
		for (Catalog catalog : sellerUser.getUserSeller().Catalogs) {

			// For example, with catalogs [A, B(default), C] and "C" preselected, i=1 sets default
			// and current to 1, then i=2 sets current to 2. With no default catalog, index 0
			// becomes the default.
			if (preSelectedCatalogName != null && preSelectedCatalogName.equals(catalog.Name)) {
				currentTabPosition = i;
				if (catalog.IsDefault || (sellerUser.getUserSeller().getDefaultCatalog() == null && i == 0))
					defaultTabPosition = i;
			} else if (catalog.IsDefault || (sellerUser.getUserSeller().getDefaultCatalog() == null && i == 0)) {
				defaultTabPosition = i;
				currentTabPosition = i;
			}
			// The counter is incremented before the tag is built, so tags are 1-based.
			i++;
			String tab = "Tab" + String.valueOf(i);

			TabHost.TabSpec ts = this.mTabHost.newTabSpec(tab).setIndicator(createIndicator(catalog.Name));

			ProductTabsActivity.TabInfo tabInfo = new ProductTabsActivity.TabInfo(tab, CatalogsTab.class, null);
			ProductTabsActivity.addTab(this, this.mTabHost, ts, tabInfo);
			this.mapTabInfo.put(tabInfo.tag, tabInfo);
		}

		// The listener is attached only after all tabs exist, so adding tabs does not call
		// onTabChanged.
		this.mTabHost.setOnTabChangedListener(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// initialiseTabHost reads this "tab" key back from the saved state.
		outState.putString("tab", this.mTabHost.getCurrentTabTag()); //save the tab selected
		super.onSaveInstanceState(outState);
	}

	/**
	 * Return the Tab Indicator View.
	 */
	public View createIndicator(String title) {
		View view = LayoutInflater.from(this).inflate(R.layout.tab_seller, null);
		TextView tv = (TextView) view.findViewById(R.id.text);
		tv.setText(title);
		return view;
	}

	/**
	 * A simple factory that returns dummy views to the Tabhost
	 */
	class TabFactory implements TabHost.TabContentFactory {

		private final Context mContext;

		public TabFactory(Context context) {
			mContext = context;
		}

		@Override
		public View createTabContent(String tag) {
			View v = new View(mContext);
			v.setMinimumWidth(0);
			v.setMinimumHeight(0);
			return v;
		}

	}

	private static void addTab(ProductTabsActivity activity, TabHost tabHost, TabHost.TabSpec tabSpec, ProductTabsActivity.TabInfo tabInfo) {
		// Attach a Tab view Factory to the spec
		tabSpec.setContent(activity.new TabFactory(activity));

		tabHost.addTab(tabSpec);
	}

	/**
	 * The pager then fires onPageSelected, and tabChanged reselects the same tab, so the two do
	 * not loop.
	 */
	public void onTabChanged(String tag) {
		currentTabPosition = mTabHost.getCurrentTab();
		mViewPager.setCurrentItem(currentTabPosition);

	}

	public void addNewProduct(View view) {
		Intent i = new Intent(ProductTabsActivity.this, SellerProductDetailsActivity.class);
		i.putExtra("sellerUser_obj", sellerUser);
		startActivity(i);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	/**
	 * Managing user change the tab by a swipe
	 * update the tab according the new position
	 */
	@Override
	public void onPageSelected(int position) {
		tabChanged(position);
	}

	/**
	 * Syncs the tab strip to the swiped page, scrolls the strip so the tab is visible, and loads
	 * that page's products.
	 */
	void tabChanged(int position) {
		if (checkIfAnyCatalogExists()) {
			TabWidget widget = this.mTabHost.getTabWidget();
			int oldFocusability = widget.getDescendantFocusability();
			// Focus into tab views is blocked while switching, so selecting the tab does not pull
			// focus into the strip; the old setting is restored afterwards.
			widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
			this.mTabHost.setCurrentTab(position);
			widget.setDescendantFocusability(oldFocusability);

			View tabView = widget.getChildTabViewAt(position);
			// For example, a tab at left 300 with an offset of 40 scrolls the strip to 260.
			int selectedTabOffsetSize = getResources().getDimensionPixelSize(R.dimen.buyer_selected_tab_offset);
			int leftScroll = tabView.getLeft();

			if ((position != 0 && leftScroll > 0) || (position == 0 && leftScroll == 0)) //only the first tab may legitimately have a left value of 0
				this.mTabsContainer.scrollTo(leftScroll - selectedTabOffsetSize, 0);

			// Recorded so a later rebuild reselects this same tab by tag.
			currentTabTag = mTabHost.getCurrentTabTag();
			loadProductToTab(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	/**
	 * Holds a tab's tag, class and arguments; init stores one per tab in mapTabInfo.
	 */
	private class TabInfo {
		private Bundle args;
		private Class<?> clss;
		private CatalogsTab fragment;
		private String tag;

		TabInfo(String tag, Class<?> clazz, Bundle args) {
			this.tag = tag;
			this.clss = clazz;
			this.args = args;
		}

	}


	/**
	 * The view is looked up once and then cached.
	 */
	public View getSpinnerContainer() {
		if(spinnerContainer==null)
		{
			spinnerContainer = findViewById(R.id.spinner_container);
		}
		return this.spinnerContainer;
	}

	private Spinner getSpinnerCategory() {
		if(spinnerCategory==null)
		{
			spinnerCategory = (Spinner)findViewById(R.id.spinner);
		}
		return this.spinnerCategory;
	}
	/**
	 * The last entry is a placeholder that stays selected. Picking any other entry passes that
	 * entry's position to the listener and then reselects the placeholder, so the same category
	 * can be chosen again.
	 */
	public void setSpinnerSellerCategoryData(final List<SpinnerCategoryItem> list, final CategorySelectedListener listener) {

		final SpinnerCategoryAdapter adapter = new SpinnerCategoryAdapter(list);
		this.getSpinnerCategory().setAdapter(adapter);
		// Starting on the placeholder means the first selection callback does nothing.
		this.getSpinnerCategory().setSelection(list.size()-1);
		this.getSpinnerCategory().setOnItemSelectedListener(new Spinner.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos,
									   long id)
			{

				// item is null only for the placeholder entry.
				SpinnerCategoryItem item = (list.size() - 1) != pos ? adapter.getItem(pos) : null;
				if(list.size() - 1 != pos)
				{
					if(listener!=null)
						listener.onScroll(item.getPosition());
					ProductTabsActivity.this.getSpinnerCategory().setSelection(list.size() - 1);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{
			}

		});

	}
	/**
	 * loadingPanel is looked up lazily. Loading removes the refresh click listener, and only init
	 * sets it again.
	 */
	public void setLoadingButton(boolean isLoading){
		if(this.loadingPanel==null)
			this.loadingPanel = (RelativeLayout)findViewById(R.id.loadingPanelSeller);

		if(isLoading){
			ibOrderRefresh.setOnClickListener(null);
			ibOrderRefresh.setVisibility(View.GONE);
			this.loadingPanel.setVisibility(View.VISIBLE);
		}else{
			ibOrderRefresh.setVisibility(View.VISIBLE);
			this.loadingPanel.setVisibility(View.GONE);

		}

	}
	/**
	 * Builds spinner entries from the current tab's products, recording each category's index. For
	 * [p, CatA, p, CatB] this gives noCategory(0), CatA(1), CatB(3), then the placeholder. If
	 * currentCatalog is null, the spinner visibility is left unchanged.
	 */
	public void initCategoryButton(){

		final CatalogsTab frm = ((CatalogsTab) fragments.get(currentTabPosition));
		if(frm.currentCatalog != null){
			List<Product> products = frm.currentCatalog.getList(false);
			if( products != null && products.size()>0){

				List<SpinnerCategoryItem> categoryItems = new ArrayList<SpinnerCategoryItem>();
				// The "no category" entry at index 0 lets the user reach the products that come
				// before the first category.
				if(! (products.get(0) instanceof ProductCategory)){
					categoryItems.add(new SpinnerCategoryItem(0, this.getApplicationContext().getString(R.string.noCategory)));
				}
				for (int i=0; i < products.size(); i++) {
					Product product = products.get(i);
					if(product instanceof ProductCategory){
						categoryItems.add(new SpinnerCategoryItem(i, product.Name));
					}

				}
				//if there is no categories and there is one item, no need to show the button
				if(categoryItems.size()==1
						&& categoryItems.get(0).getTitle().equals(this.getApplicationContext()
						.getString(R.string.noCategory))){
					getSpinnerContainer().setVisibility(View.GONE);
					return;
				} else{
					getSpinnerContainer().setVisibility(View.VISIBLE);
					// The blank entry with position -1 must come last, because
					// setSpinnerSellerCategoryData treats the last item as the placeholder.
					categoryItems.add( new SpinnerCategoryItem(-1, ""));
					setSpinnerSellerCategoryData(categoryItems, new CategorySelectedListener() {
						@Override
						public void onScroll(int position) {
							// Scrolls the fragment's list to the product index stored in the
							// chosen entry.
							frm.lvCatalogItems.setSelection(position);
						} });

					return;
				}
			}else{
				getSpinnerContainer().setVisibility(View.GONE);
			}
		}

	}


}

/*
 * Runs the buyer's seller-finding screen: three action-bar tabs (Map, Near You, BookMarks) are
 * tied to a ViewPager, and a custom action-bar view holds a search box and a filter icon. On
 * create it stores the last known location in Share and, if the network is up, loads the seller
 * list and then the device's bookmarks; sellers go into the static mlist, bookmarks into the
 * static currentDevice, and the visible page is then refreshed. Fragments report bookmark add and
 * remove through BuyerFindCallBack, and each of these requests re-fetches the bookmarks. One
 * non-cancelable progress dialog is opened at the start of each request chain and closed on every
 * path where the chain ends.
 */
package com.velvidor.activities.buyer;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.velvidor.activities.admin.AdminDashboardActivity;
import com.velvidor.activities.seller.SellerOrdersActivity;
import com.velvidor.adapters.SellerPagerAdapter;
import com.velvidor.browser.v1.R;
import com.velvidor.callback.BuyerFindCallBack;
import com.velvidor.fragments.BooKMarksFragment;
import com.velvidor.fragments.MapTabFragment;
import com.velvidor.fragments.NearYouFragment;
import com.velvidor.helpers.HttpResponseHelper;
import com.velvidor.helpers.StringHelper;
import com.velvidor.model.Device;
import com.velvidor.model.LocalUser;
import com.velvidor.model.Seller;
import com.velvidor.utils.AppPreferences;
import com.velvidor.utils.AppSettings;
import com.velvidor.utils.Utils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.http.libcore.RawHeaders;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BuyerFindTabActivity extends FragmentActivity implements
		ActionBar.TabListener, BuyerFindCallBack {

	/**
	 * Public and static so other classes can read it; onCreate makes a new list, and findSellers
	 * then clears and refills that same list object in place.
	 */
	public static List<Seller> mlist;

	private ViewPager viewPager;
	private SellerPagerAdapter mAdapter;
	private ActionBar actionBar;
	/**
	 * Tab index is used as the pager position in onTabSelected, and page position as the tab index
	 * in onPageSelected, so this order has to match the adapter's page order.
	 */
	private String[] tabs = { "Map", "Near You", "BookMarks" };
	/**
	 * Created in onCreate; findBookmarks loads the server's bookmark list into it, and it builds
	 * the bookmark URLs and request bodies.
	 */
	public static Device currentDevice;
	private EditText edtxtSearch;
	private InputMethodManager imm;
	private LayoutInflater mInflater;
	/**
	 * Holds only the most recently shown dialog, because showProgress replaces the reference each
	 * time it runs.
	 */
	private ProgressDialog progressDialog;
	// Search Type
	public static final int ALL = 0;
	public static final int SELLER_NAME = 1;
	public static final int SELLER_TYME = 2;
	public static final int PRODUCT_NAME = 3;
	public static final int SELLER_CONTACT_INFORMATION = 4;
	public static final int COUNTRY = 5;

	/**
	 * One of the search-type constants above, starting at ALL; onCreate resets it because a static
	 * value outlives earlier instances of this activity. The filter dialog sets it.
	 */
	public static int FILTER_SLECTED = 0;
	public static int mapType = 3;

	/**
	 * Non-cancelable, so the user cannot dismiss it while a request runs; every callback path of
	 * the request must end in closeProgress or findBookmarks.
	 */
	private void showProgress(String loadMsg)
	{
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(loadMsg);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}
	private void closeProgress()
	{
		// The null check covers a close that comes before any dialog has been shown.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_buyer, menu);
		LocalUser mLocalUser = new LocalUser(this.getApplicationContext());
		// The account item is made visible only for a logged-in user; otherwise it keeps the state
		// given in the menu resource.
		if (mLocalUser.IsLoggined) {
			MenuItem item = menu.findItem(R.id.menu_account);
			item.setVisible(true);
		}
		return true;
	}

	/**
	 * Returns true for every item, unknown ids included, so the selection is always treated as
	 * handled here.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		LocalUser mLocalUser = new LocalUser(this.getApplicationContext());
		Intent i;
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.menu_settings:
			i = new Intent(this, UserSettingActivity.class);
			startActivityForResult(i, 1);

			break;
		case R.id.menu_home:
			Share.signout=true;
			i = new Intent(this, SelectModeActivity.class);
			startActivity(i);
			finish();
			break;
		case R.id.menu_account:
			if (mLocalUser.getIsAdmin()) {
				i = new Intent(this, AdminDashboardActivity.class);
			} else {
				i = new Intent(this, SellerOrdersActivity.class);
			}
			// The clear-task flags make the dashboard or orders screen the root of a new task, so
			// Back cannot return to this buyer screen.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(i);
			finish();
			break;
		case R.id.menu_buyer_orders:
			i = new Intent(this, BuyerOrderListActivity.class);
			startActivity(i);
			break;
		default:
			break;
		}

		return true;
	}
	

	/**
	 * The order matters: the search box must exist before any tab or page callback calls
	 * refreshFragment, and mlist must exist before the findSellers callback clears it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_buyerfind_tabs);
		
		AppSettings.setOrientation(this);

		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mInflater = LayoutInflater.from(this);
		currentDevice = new Device(this);
		FILTER_SLECTED = 0;

		// no longer in seller's page
		AppPreferences.getInstance(this).setIsThisSellerOnly(false);
		AppPreferences.getInstance(this).setThisSellerId(-1);

		// getlocation returns {0.0, 0.0} when no enabled provider has a last fix, and those zeros
		// go into Share.
		double gps[] = getlocation();
		Share.cur_lat = gps[0];
		Share.cur_lng = gps[1];

		viewPager = (ViewPager) findViewById(R.id.pager);
		actionBar = getActionBar();
		mAdapter = new SellerPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(mAdapter);
		// Inflated with no parent because it becomes the action bar's custom view.
		ViewGroup v = (ViewGroup) mInflater.inflate(
				R.layout.act_custom_seller, null);
		ImageView btnSearch = (ImageView) v.findViewById(R.id.btn_search);
		ImageView imgFilter = (ImageView) v
				.findViewById(R.id.img_filter_layout);
		edtxtSearch = (EditText) v.findViewById(R.id.edt_Search);

		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(v);

		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		// adding Tab

		for (String tab_name : tabs) {
			actionBar.addTab(actionBar.newTab().setText(tab_name)
					.setTabListener(this));
		}

		mlist = new ArrayList<Seller>();
		/**
		 * on swiping the viewpager make respective tab selected
		 * */
		viewPager
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					// Keeps the tab bar in step with swipes; the tab listener handles the reverse
					// direction.
					@Override
					public void onPageSelected(int position) {
						// on changing the page
						// make respected tab selected
						actionBar.setSelectedNavigationItem(position);
						// Clearing the box also fires the TextWatcher below, which passes the
						// empty text to searchFragment for the current page.
						edtxtSearch.setText("");
						// refresh List for seller
						refreshFragment();
					}

					@Override
					public void onPageScrolled(int arg0, float arg1, int arg2) {
					}

					@Override
					public void onPageScrollStateChanged(int arg0) {
					}
				});

		// When offline, no dialog is shown and mlist stays empty until another activity instance
		// loads it.
		if (Utils.isNetworkAvailable(this)) {
			findSellers();
		} else {
			Utils.showMessage(this, getString(R.string.err_network));
		}

		btnSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				searchFragment(edtxtSearch.getText());
				imm.hideSoftInputFromWindow(edtxtSearch.getWindowToken(), 0);
			}
		});

		imgFilter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showFilterDiaolog();
			}
		});

		// Returns false even after handling a search, so the default IME action handling still
		// runs.
		edtxtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					searchFragment(edtxtSearch.getText());
					imm.hideSoftInputFromWindow(edtxtSearch.getWindowToken(), 0);
				}
				return false;
			}
		});

		edtxtSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Only an empty box triggers a search while typing. For example, deleting the last
				// character searches again with empty text, but typing "ab" searches nothing until
				// the button or the IME search key is used.
				if (edtxtSearch.getText().toString().equals(""))
					searchFragment(s);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

	}

	/**
	 * The radio matching FILTER_SLECTED is checked before the listener is attached, so that
	 * pre-check does not close the dialog. Picking an option stores the new type and dismisses the
	 * dialog without running a search.
	 */
	private void showFilterDiaolog() {
		View layout = mInflater.inflate(R.layout.filter_option, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final AlertDialog dialog = builder.create();
		dialog.setView(layout);
		dialog.show();

		RadioGroup radioGroup = (RadioGroup) layout
				.findViewById(R.id.radioGroup);
		RadioButton radio0 = (RadioButton) layout.findViewById(R.id.radio0);
		RadioButton radio1 = (RadioButton) layout.findViewById(R.id.radio1);
		RadioButton radio2 = (RadioButton) layout.findViewById(R.id.radio2);
		RadioButton radio3 = (RadioButton) layout.findViewById(R.id.radio3);
		RadioButton radio4 = (RadioButton) layout.findViewById(R.id.radio4);
		RadioButton radio5 = (RadioButton) layout.findViewById(R.id.radio5);
		// A value outside 0 to 5 leaves no radio checked.
		switch (FILTER_SLECTED) {
		case ALL:
			radio0.setChecked(true);
			break;
		case SELLER_NAME:
			radio1.setChecked(true);
			break;
		case SELLER_TYME:
			radio2.setChecked(true);
			break;
		case PRODUCT_NAME:
			radio3.setChecked(true);
			break;
		case SELLER_CONTACT_INFORMATION:
			radio4.setChecked(true);
			break;
		case COUNTRY:
			radio5.setChecked(true);
			break;
		}
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.radio0:
					FILTER_SLECTED = ALL;
					dialog.dismiss();
					break;
				case R.id.radio1:
					FILTER_SLECTED = SELLER_NAME;
					dialog.dismiss();
					break;
				case R.id.radio2:
					FILTER_SLECTED = SELLER_TYME;
					dialog.dismiss();
					break;
				case R.id.radio3:
					FILTER_SLECTED = PRODUCT_NAME;
					dialog.dismiss();
					break;
				case R.id.radio4:
					FILTER_SLECTED = SELLER_CONTACT_INFORMATION;
					dialog.dismiss();
					break;
				case R.id.radio5:
					FILTER_SLECTED = COUNTRY;
					dialog.dismiss();
					break;
				// Reached for any id other than the six radios, for example -1 if the group's
				// check is cleared.
				default:
					Toast.makeText(BuyerFindTabActivity.this, "Default",
							Toast.LENGTH_LONG).show();
					dialog.dismiss();
					break;
				}
			}
		});
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

	}

	/**
	 * Moves the pager to the chosen tab, then clears the search and refreshes that page.
	 */
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		viewPager.setCurrentItem(tab.getPosition());
		edtxtSearch.setText("");
		// refresh List for seller
		refreshFragment();
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	/**
	 * From the bookmarks list, a click can only remove a bookmark.
	 */
	@Override
	public void onItemBookMarksClick(int sellerId) {
		if (Utils.isNetworkAvailable(this)) {
			removeBookmark(sellerId);
		} else {
			Utils.showMessage(this, getString(R.string.err_network));
		}
	}

	@Override
	public void onItemSellerClick(int sellerId, boolean isBookMarksSetTrue) {
		if (Utils.isNetworkAvailable(this)) {
			if (isBookMarksSetTrue)
				setBookmark(sellerId);
			else
				removeBookmark(sellerId);
		} else {
			Utils.showMessage(this, getString(R.string.err_network));
		}
	}

	/**
	 * Starts the load chain. The dialog opened here stays up through findBookmarks, and sellers
	 * are parsed from the raw string, sorted and filtered by sellerList.
	 */
	public void findSellers() {
		showProgress("Loading Sellers");
		Ion.with(this.getApplicationContext()).load(Seller.getSellerListSearchUrl()).asString()
				.setCallback(new FutureCallback<String>() {
					@Override
					public void onCompleted(Exception e, String result) {
						// On an error or empty response the progress dialog closes with the network
						// message; otherwise findBookmarks closes it.
						if (result != null && !StringHelper.isNullOrEmpty(result)) {

							Share.dialog_pro = true;
							Share.sell = result;

							// Cleared and refilled rather than reassigned, so anything holding
							// this list reference sees the new sellers.
							mlist.clear();
							mlist.addAll(sellerList(Seller.initSellers(Share.sell)));

							if (Utils.isNetworkAvailable(BuyerFindTabActivity.this)) {
								findBookmarks();
							} else {
								closeProgress();
								Utils.showMessage(BuyerFindTabActivity.this,
										getString(R.string.err_network));
							}
						} else {
							closeProgress();
							Utils.showMessage(BuyerFindTabActivity.this,
									getString(R.string.err_network));
						}
					}
				});
	}

	/**
	 * Opens no dialog of its own; it closes the caller's dialog on every path and then refreshes
	 * the visible page. If the status check fails, the page is refreshed with the bookmarks
	 * already held.
	 */
	private void findBookmarks() {

		Ion.with(this).load(Device.getBookmarksURL(this)).asJsonArray()
				.withResponse()
				.setCallback(new FutureCallback<Response<JsonArray>>() {
					@Override
					public void onCompleted(Exception e,
							Response<JsonArray> result) {
						// On a request error the progress dialog closes and the fragments refresh
						// with the bookmarks they had, and the network message shows.
						if (e == null) {

							// When e is null the response object is used directly for its headers
							// and body.
							RawHeaders status = result.getHeaders();

							// Check response status code and display message if
							// failed.
							if (HttpResponseHelper.checkUserResponseCode(status,
									BuyerFindTabActivity.this)) {

								// API call was successful. Proceed to initialize
								// bookmarks.
								currentDevice.initBookmarks(result.getResult());
							}

							closeProgress();
							refreshFragment();

						} else {
							closeProgress();
							refreshFragment();
							Utils.showMessage(BuyerFindTabActivity.this,
									getString(R.string.err_network));
						}
					}
				});
	}

	/**
	 * The callback ignores both the error and the body: whether or not the delete worked, the
	 * bookmarks are fetched again when the network is up, so the lists show the server's current
	 * state.
	 */
	private void removeBookmark(int selectedSellerId) {
		showProgress("Removing Bookmark");
		Ion.with(this)
				.load("DELETE", currentDevice.removeBookmarkURL(selectedSellerId))
				.asString().setCallback(new FutureCallback<String>() {

					@Override
					public void onCompleted(Exception e, String result) {
						if (Utils
								.isNetworkAvailable(BuyerFindTabActivity.this)) {
							findBookmarks();
						} else {
							closeProgress();
							Utils.showMessage(BuyerFindTabActivity.this,
									getString(R.string.err_network));
						}
					}
				});

	}

	/**
	 * The response body is not read; a successful call only leads to a fresh bookmark fetch.
	 */
	private void setBookmark(int selectedSellerId) {

		showProgress("Adding Bookmark");
		Ion.with(this).load(Device.setBookmarkURL())
				.setJsonObjectBody(currentDevice.getNewBookmarkParams(selectedSellerId))
				.asJsonObject().withResponse()
				.setCallback(new FutureCallback<Response<JsonObject>>() {

					@Override
					public void onCompleted(Exception e,
							Response<JsonObject> result) {
						// On error findBookmarks is not called, so the "Adding Bookmark" dialog
						// closes here with the network message.
						if (e == null) {
							if (Utils
									.isNetworkAvailable(BuyerFindTabActivity.this)) {
								findBookmarks();
							} else {
								closeProgress();
								Utils.showMessage(BuyerFindTabActivity.this,
										getString(R.string.err_network));
							}
						} else {
							closeProgress();
							Utils.showMessage(BuyerFindTabActivity.this,
									getString(R.string.err_network));
						}

					}

				});

	}

	/**
	 * Don't show sellers if they do not have latitude set..
	 */
	private List<Seller> sellerList(List<Seller> list) {
		// Sorts the passed list in place by Seller's natural ordering, so the caller's list is
		// reordered as well.
		Collections.sort(list);
		List<Seller> result = new ArrayList<Seller>();
		for (int i = 0; i < list.size(); i++)
		{
			Seller seller = list.get(i);
			// An exact string comparison: only a latitude of exactly "0.0" is skipped. Every other
			// seller keeps its sorted position in the result.
			if (seller.getLatitude().equals("0.0")) {
				continue;
			}
			
			result.add(seller);
		}
		return result;
	}
	
	/**
	 * Used after each load and on every tab change; clearing the box first also triggers a search
	 * with empty text through the TextWatcher.
	 */
	private void refreshFragment() 
	{
		edtxtSearch.setText("");
		int id = viewPager.getCurrentItem();
		// Relies on the tag FragmentPagerAdapter gives its pages, "android:switcher:<pager
		// id>:<position>"; returns null if the page has not been created yet. A page restored
		// without its view yet (after a rotation) is refreshed once the sellers come.
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(
				"android:switcher:" + R.id.pager + ":" + id);
		if (fragment != null && fragment.getView() != null) {
			// Matches on the exact class name, so each of the three fragment types gets its own
			// refresh call.
			String fragClassName = fragment.getClass().getName();
			if (fragClassName.equals(MapTabFragment.class.getName())) {
				// Fragment 1
				MapTabFragment frg = (MapTabFragment) fragment;
				frg.initializeMap();
				Log.i("Fragment", "MapTabFragment  debug");
			} else if (fragClassName.equals(NearYouFragment.class.getName())) {
				// Fragment 2
				NearYouFragment frg = (NearYouFragment) fragment;
				frg.refreshListView();
				Log.i("Fragment", "FragNearYou  debug");
			} else if (fragClassName.equals(BooKMarksFragment.class.getName())) {
				// Fragment 3
				BooKMarksFragment frg = (BooKMarksFragment) fragment;
				frg.refreshListView();
				Log.i("Fragment", "BooKMarksFragment  debug");
			} 
		}
	}
	
	/**
	 * Sends the text to the visible page; the map page uses searchOnMap, and the two list pages
	 * use searchItem. The filter type is not passed here.
	 */
	private void searchFragment(CharSequence cText) 
	{
		
		int id = viewPager.getCurrentItem();
		// Unlike refreshFragment, this does not require the fragment's view to exist before
		// calling it.
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(
				"android:switcher:" + R.id.pager + ":" + id);
		if (fragment != null) {
			String fragClassName = fragment.getClass().getName();
			if (fragClassName.equals(MapTabFragment.class.getName())) {
				// Fragment 1
				MapTabFragment frg = (MapTabFragment) fragment;
				frg.searchOnMap(cText);
				Log.i("Fragment", "MapTabFragment  debug");
			} else if (fragClassName.equals(NearYouFragment.class.getName())) {
				// Fragment 2
				NearYouFragment frg = (NearYouFragment) fragment;
				frg.searchItem(cText);
				Log.i("Fragment", "FragNearYou  debug");
			} else if (fragClassName.equals(BooKMarksFragment.class.getName())) {
				// Fragment 3
				BooKMarksFragment frg = (BooKMarksFragment) fragment;
				frg.searchItem(cText);
				Log.i("Fragment", "BooKMarksFragment  debug");
			} 
		}
	}
	
	private double[] getlocation() {
		// get user last location
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Only enabled providers are listed, and they are tried in the order returned; the first
		// one with a last known fix is used.
		List<String> providers = lm.getProviders(true);

		Location l = null;

		for (int i = 0; i < providers.size(); i++) {
			l = lm.getLastKnownLocation(providers.get(i));
			if (l != null)
				break;
		}

		// Both entries stay 0.0 when no provider has a fix.
		double[] gps = new double[2];
		if (l != null) {
			gps[0] = l.getLatitude();
			gps[1] = l.getLongitude();
		}
		return gps;
	}
}

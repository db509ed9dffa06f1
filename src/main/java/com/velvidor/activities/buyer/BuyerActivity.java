/*
 * Shows one seller's catalogs, a product and the cart for a buyer. It starts from an intent
 * action, a scanned code or static `Share` flags, and loads the entity over HTTP with Ion.
 * `doWorkAfterScan` resolves a scanned address into entities. `onSuccessScan` and `init` then fill
 * the deduplicated catalog list and show a fragment in the single `buyer_content` container
 * through `navigate`. The shared `order` holds the cart, and its current seller decides whether a
 * new seller wipes the cart (`newSellerClearOrder`). For that reason that call must come before
 * `setSeller`. Bookmark state is fetched per seller and drives the bookmark button's tag ("0" off,
 * "1" on).
 */
package com.velvidor.activities.buyer;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.velvidor.activities.admin.AdminDashboardActivity;
import com.velvidor.activities.common.SellerSupportActivity;
import com.velvidor.activities.seller.SellerOrdersActivity;
import com.velvidor.adapters.CategorySelectedListener;
import com.velvidor.adapters.SpinnerCategoryAdapter;
import com.velvidor.browser.v1.VelviDorApp;
import com.velvidor.browser.v1.R;
import com.velvidor.contracts.IEntity;
import com.velvidor.database.DBAdapter;
import com.velvidor.factories.EntityFactory;
import com.velvidor.fragments.BuyerCatalogsPagerFragment;
import com.velvidor.fragments.BuyerOrderFragment;
import com.velvidor.fragments.BuyerProductFragment;
import com.velvidor.helpers.ControlHelper;
import com.velvidor.helpers.DeviceHelper;
import com.velvidor.helpers.DialogHelper;
import com.velvidor.helpers.HttpResponseHelper;
import com.velvidor.helpers.StringHelper;
import com.velvidor.model.Bookmark;
import com.velvidor.model.Catalog;
import com.velvidor.model.Db_fav;
import com.velvidor.model.Device;
import com.velvidor.model.Entity;
import com.velvidor.model.LocalUser;
import com.velvidor.model.Order;
import com.velvidor.model.OrderItem;
import com.velvidor.model.Product;
import com.velvidor.model.ScannedCatalog;
import com.velvidor.model.Seller;
import com.velvidor.model.SpinnerCategoryItem;
import com.velvidor.utils.AppPreferences;
import com.velvidor.utils.AppSettings;
import com.velvidor.utils.BitcoinLevel;
import com.velvidor.utils.UserPreferences;
import com.velvidor.utils.Utils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.http.libcore.RawHeaders;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.util.ArrayList;
import java.util.List;

public class BuyerActivity extends ActionBarActivity  {
    /**
     * Intent actions read in onCreate: ACTION_SCAN opens the scanner, ACTION_SCAN_SELLER_FOUND
     * uses Share.entity, ACTION_FIND_SELLER looks up the "id" extra, and ACTION_SELLER_FOUND uses
     * the "seller_obj" extra.
     */
    public static final  String ACTION_SCAN = "action_scan";
    public static final  String ACTION_SELLER_FOUND = "action_seller_found";
    public static final  String ACTION_FIND_SELLER = "action_find_seller";
    public  static final  String ACTION_SCAN_SELLER_FOUND = "action_scan_seller_found";
    final DBAdapter dba = new DBAdapter(this);
    private Order order;
    /**
     * Read once in onCreate from user preferences and exposed only through getBitcoinLevelSetting.
     */
    private BitcoinLevel BitcoinLevelSetting;
	private ProgressDialog progressDialog = null;
    /**
     * Becomes true once a bookmark reply or a successful add arrives for the current seller;
     * newSellerClearOrder sets it back to false so the next seller is checked again.
     */
    boolean bookMarkIsChecked = false;
    LinearLayout lnr_mapview;
    int height=0;
    int width=0;
	/**
	 * Only the ACTION_SELLER_FOUND path and its reload assign this field; onSuccessScan works with
	 * local seller variables, so after a scan this still holds the seller the screen was opened
	 * with.
	 */
	Seller seller;
    /**
     * Created lazily by getScannedCatalogs; additions go through containsByTag, so no two entries
     * share a lowercased catalog name equal to the new tag.
     */
    private List<ScannedCatalog> scannedCatalogs;
    private BuyerProductFragment productFragment;
    private BuyerOrderFragment orderFragment;
    private BuyerCatalogsPagerFragment pagerFragment;
    private CartIndicator cartIndicator;
    private Spinner spinnerCategory;
    private View spinnerContainer;
    /**
     * Set true at the end of each onSuccessScan; onBackPressed uses it once to rebuild the opening
     * seller's view instead of popping.
     */
    private boolean scannedShows;
    private String DeviceID;
	Button btn;
    boolean isFromScan = false;
    Db_fav db_detail;
    private ImageView imgCatalog,imgSearch,imgMapview,imgBookmark,imgScan,imgShop;
    private  View viewCatalog,viewSearch,viewMapview,viewBookmark;
    /**
     * Last seller passed to setActionBarLink; the company-name tap and the report-abuse item both
     * hand it on, and it is null until a seller has been shown.
     */
    public Seller selectedSeller;
    /**
     * Filled from whichever seller was shown last; the map button copies the latitude and
     * longitude into Share before opening the find screen, so they are null if no seller has
     * loaded.
     */
    String sellername,sellerlat,sellerlng,sellerdesc;
    Device currentDevice;
    /**
     * Bookmark returned by the server for the current seller; its id is what removeBookmark
     * deletes, and newSellerClearOrder and removeBookmark set it back to null.
     */
    Bookmark bookmark;

	/**
	 * The lazy getters below hand back the same fragment until its field is nulled; onSuccessScan
	 * and newSellerClearOrder null pagerFragment or productFragment to force a fresh instance.
	 */
	public BuyerProductFragment getProductFragment(){
		if(productFragment==null)
			productFragment = new BuyerProductFragment();
		return productFragment;
	}
    public BuyerOrderFragment getOrderFragment(){
        if(orderFragment==null)
            orderFragment = new BuyerOrderFragment();
        return orderFragment;
    }
    public BuyerCatalogsPagerFragment getPagerFragment(){
        if(pagerFragment==null)
            pagerFragment = new BuyerCatalogsPagerFragment();
        return pagerFragment;
    }
    public List<ScannedCatalog> getScannedCatalogs(){
        if(scannedCatalogs==null)
            scannedCatalogs = new ArrayList<ScannedCatalog>();
        return  scannedCatalogs;
    }
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppSettings.setOrientation(this);
        setContentView(R.layout.activity_buyer);
        currentDevice= new Device(getApplicationContext());
        bookMarkIsChecked = false;
        lnr_mapview = (LinearLayout) findViewById(R.id.lnr_mapview);
        imgCatalog = (ImageView) findViewById(R.id.img_catalog);  
        imgSearch = (ImageView) findViewById(R.id.imgsearch);
        imgMapview = (ImageView) findViewById(R.id.btnmapview);
        imgBookmark = (ImageView) findViewById(R.id.img_bookmark);
        imgScan = (ImageView) findViewById(R.id.btnScanView);
        imgShop = (ImageView) findViewById(R.id.img_shop);
        viewCatalog = findViewById(R.id.layout_catalog);
        viewSearch = findViewById(R.id.layout_search);
        viewMapview = findViewById(R.id.layout_mapview);
        viewBookmark = findViewById(R.id.layout_bookmark);
        db_detail = new Db_fav();
        DeviceID = DeviceHelper.id(getApplicationContext());
		BitcoinLevelSetting = UserPreferences.GetBitcoinPreference(getApplicationContext());
		// The order can arrive as the "order_obj" extra; if absent, one is created below before
		// any path that calls getOrder().
		order = (Order) getIntent().getSerializableExtra("order_obj");
        // The Share fields are static and are set before startActivity so the opened screen can
        // read them.
        imgMapview.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 Intent mapview = new Intent(BuyerActivity.this, BuyerFindTabActivity.class);
                 Share.zoom = true;
                 Share.bundlestring = "M";
                 Share.zoom_lat = sellerlat;
                 Share.zoom_lng = sellerlng;
                 startActivity(mapview);
             }
         });
        imgSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent search = new Intent(BuyerActivity.this, BuyerFindTabActivity.class);
                Share.bundlestring = "M";
                Share.home_location = true;
                startActivity(search);
            }
        });
        // Must run before the scan and seller branches below, since onSuccessScan, init and
        // setCart all dereference getOrder().
        if (order == null)
            order = new Order();
        getSpinnerContainer().setVisibility(View.GONE);
        // The scan result comes back through onActivityResult, which then runs doWorkAfterScan.
        if (getIntent().getAction() != null && getIntent().getAction().equals(ACTION_SCAN)) {
            showScanner();
        }
        isFromScan = false;
        if (getIntent().getAction() != null && getIntent().getAction().equals(ACTION_SCAN_SELLER_FOUND)) {
            onSuccessScan(Share.entity);
        } else if (getIntent().getAction() != null && getIntent().getAction().equals(ACTION_FIND_SELLER) && getIntent().getExtras() != null) {
            String id = getIntent().getExtras().getString("id");
            if (!StringHelper.isNullOrEmpty(id)) {
                // Returning here skips the Share.buyer_activity_call and ACTION_SELLER_FOUND
                // branches; an empty or missing id falls through to them.
                doWorkAfterScan(id);
                return;
            }
        }
        // One-shot flag: it is cleared right after use so a later onCreate does not repeat the
        // lookup.
        if ( Share.buyer_activity_call)  {
            doWorkAfterScan(Share.buyer_catalog);
            Share.buyer_activity_call = false;
        }
        // A seller whose catalogs are not yet loaded is fetched again by its Address and rebuilt
        // from the JSON before init; a loaded seller goes straight to init.
        if (getIntent().getAction() != null && getIntent().getAction().equals(ACTION_SELLER_FOUND)) {
            seller = (Seller) getIntent().getSerializableExtra("seller_obj");
            if (!seller.isCatalogLoaded()) {
                if(Utils.isNetworkAvailable(this))
                {
                    final ProgressDialog progressDialog = ControlHelper.showCustomDialog(BuyerActivity.this,R.string.loading);
                    Ion.with(getApplicationContext())
                            .load(Seller.getSellerUrl(seller.Address))
                            .asJsonObject()
                            .withResponse().setCallback(new FutureCallback<Response<JsonObject>>() {
                        @Override
                        public void onCompleted(Exception e, Response<JsonObject> result) {
                            progressDialog.dismiss();
                            // The dialog is dismissed first so it closes on every outcome; a
                            // network error or any status other than 200 leaves the screen without
                            // calling init.
                            if (e != null)
                                return;
                            RawHeaders status = result.getHeaders();
                            if (status == null || status.getResponseCode() != 200)
                                return;
                            seller = new Seller(result.getResult());
                            init();
                        }
                    });
                }
                else
                {
                    Utils.showMessage(this,getString(R.string.err_network));
                }
            } else
                init();
        }
    }

    /**
     * Runs once per seller until a reply arrives (newSellerClearOrder resets it for a new seller);
     * bookMarkIsChecked stays false after a network error, so a later call tries again. Without a
     * seller there is nothing to check.
     */
    private void checkSellerInBookmark(final Seller s) {
        if (!bookMarkIsChecked && s != null) {
            Ion.with(getApplicationContext())
                    .load(Device.getBookmarkURL(getApplicationContext(), s.ID))
                    .asJsonObject()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<JsonObject>>() {

                        @Override
                        public void onCompleted(Exception e,
                                                Response<JsonObject> result) {
                            // A failed request leaves bookMarkIsChecked false and attaches no
                            // click listener, so the button does nothing until a later check
                            // succeeds.
                            if (e != null)
                                return;
                            bookMarkIsChecked = true;
                            RawHeaders status = result.getHeaders();
                            // A passing response code means a bookmark exists, so the button turns
                            // on with tag "1"; otherwise the tag keeps its previous value.
                            if (HttpResponseHelper.checkUserResponseCode(status,
                                    getApplicationContext(), false)) {
                                bookmark = Device.initBookmarkBySeller(result.getResult());
                                imgBookmark.setImageResource(R.drawable.btn_bookmark_on);
                                imgBookmark.setTag("1");
                            }
                            // The listener is attached only after the first reply; on each tap it
                            // reads the tag to choose between adding for s.ID and deleting the
                            // bookmark currently held in the field.
                            imgBookmark.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    String tagValue = (String)imgBookmark.getTag();
                                    if(Utils.isNetworkAvailable(BuyerActivity.this))
                                    {
                                        if (tagValue.equals("0"))
                                            setBookmark(s.ID);
                                        else
                                            removeBookmark(bookmark.id);
                                    }
                                    else
                                    {
                                        Utils.showMessage(BuyerActivity.this,getString(R.string.err_network));
                                    }

                                }
                            });
                        }
                    });
        }
    }

    /**
     * Posts the device's bookmark parameters for the seller; only a response that passes
     * checkUserResponseCode stores the returned bookmark and switches the button on, and any other
     * reply changes nothing.
     */
    private void setBookmark(int sellerId) {
        showProgress("Adding Bookmark");
        Ion.with(getApplicationContext())
                .load(Device.setBookmarkURL())
                .setJsonObjectBody(
                        currentDevice
                                .getNewBookmarkParams(sellerId))
                .asJsonObject().withResponse()
                .setCallback(new FutureCallback<Response<JsonObject>>() {

                    @Override
                    public void onCompleted(Exception e,
                                            Response<JsonObject> result) {
                        closeProgress();
                        if (e != null)
                            return;
                        bookMarkIsChecked = true;
                        RawHeaders status = result.getHeaders();
                        if (HttpResponseHelper.checkUserResponseCode(status,
                                getApplicationContext(), false)) {
                            bookmark = Device.initBookmarkBySeller(result.getResult());
                            imgBookmark.setImageResource(R.drawable.btn_bookmark_on);
                            imgBookmark.setTag("1");
                        }
                    }
                });
    }

    /**
     * Sends an HTTP DELETE; the reply body is not inspected, so any completion without an
     * exception clears the bookmark and switches the button off.
     */
    private void removeBookmark( int id) {
        showProgress("Removing Bookmark");
        Ion.with(this)
                .load("DELETE",currentDevice.removeBookmarkURL(id))
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        closeProgress();
                        if (e != null)
                            return;
                        bookmark = null;
                        imgBookmark.setImageResource(R.drawable.btn_bookmark_off);
                        imgBookmark.setTag("0");
                    }
                });
    }
    /**
     * Needs a non-null seller. It records the seller for the action bar, map and order, merges its
     * catalogs into the list and shows the pager on the default catalog. It then checks the
     * bookmark and restores the cart saved for this seller's ID.
     */
    private void init() {

        setActionBarLink(seller);

        db_detail.setSellerDetails(seller);
        sellerlat = seller.getLatitude();
        sellerlng = seller.getLongitude();
        sellername = seller.Name;
        sellerdesc = seller.Description;
        getOrder().setSeller(seller);
        Catalog defaultCatalog = seller.getDefaultCatalog();
        // All catalogs are added first and the default one afterwards; if the default is already
        // in the list the add is skipped, but its tag is still selected.
        for (Catalog catalog : seller.Catalogs) {
            ScannedCatalog scannedCatalog = new ScannedCatalog(catalog, seller,false);
            if (!containsByTag(scannedCatalog.getTag()))
                getScannedCatalogs().add(scannedCatalog);
        }
        if (defaultCatalog != null) {
            ScannedCatalog scannedCatalog = new ScannedCatalog(defaultCatalog, seller, false);
            if (!containsByTag(scannedCatalog.getTag()))
                getScannedCatalogs().add(scannedCatalog);
            getPagerFragment().setSelectedTag(scannedCatalog.getTag());

            // The pager is shown only when a default catalog exists, and without a back-stack
            // entry, so back does not return to an empty container.
            navigate(getPagerFragment(), false);
        }
        if (Utils.isNetworkAvailable(this)) {
            checkSellerInBookmark(seller);
        } else {
            Utils.showMessage(this,getString(R.string.err_network));
        }
        setCart(seller);
    }
    @Override
    protected void onResume() {
    	super.onResume();
     }

    /**
     * Back after a scan, while the top fragment is not a product, rebuilds the view of the seller
     * from the intent. For example, if the screen was opened for seller A and a catalog of seller
     * B was scanned, back clears the B order (different ID), then init reloads A's catalogs and
     * cart.
     */
    @Override
	public void onBackPressed() {
        Fragment currentFragment = getSupportFragmentManager()
                .findFragmentById(R.id.buyer_content);
        if (scannedShows && seller != null
                && !(currentFragment instanceof BuyerProductFragment)) {
            scannedShows = false;
            newSellerClearOrder(seller);
            init();
            onResume();

        } else {
			// Otherwise pop normally and then inspect the new top fragment: any non-order view
			// gets the browse bar (search, map, bookmark), and an empty container ends the
			// activity.
			super.onBackPressed();
			currentFragment = getSupportFragmentManager().findFragmentById(R.id.buyer_content);
            if(currentFragment==null || !(currentFragment instanceof BuyerOrderFragment)){
                viewCatalog.setVisibility(View.GONE);
                viewSearch.setVisibility(View.VISIBLE);
                viewMapview.setVisibility(View.VISIBLE);
                viewBookmark.setVisibility(View.VISIBLE);
            }

			if(currentFragment instanceof BuyerOrderFragment)
				((BuyerOrderFragment)currentFragment).updateViews(getOrder());
            Button btn=(Button)findViewById(R.id.btnCatalog);
			btn.setVisibility(View.GONE);
			if(currentFragment==null)
				finish();
		}
	}
    public BitcoinLevel getBitcoinLevelSetting() {
		return BitcoinLevelSetting;
	}

	public Order getOrder() {
		return order;
	}

    /**
     * Layout click handlers: the View parameter is what android:onClick requires.
     */
    public void onClickQRScan(View v){
        showScanner();
    }
    /**
     * Puts the pager on the back stack and restores the browse bar, the reverse of
     * showCartButtons.
     */
    public void onClickCatalog(View v){
        navigate(getPagerFragment(), true);
        viewCatalog.setVisibility(View.GONE);
        viewSearch.setVisibility(View.VISIBLE);
        viewMapview.setVisibility(View.VISIBLE);
        viewBookmark.setVisibility(View.VISIBLE);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
       getMenuInflater().inflate(R.menu.menu_buyer_compat, menu);
        LocalUser localUser = new LocalUser(getApplicationContext());
        // The account item is shown only for a logged-in local user; report abuse is always made
        // visible.
        if (localUser.IsLoggined){
            MenuItem item = menu.findItem(R.id.menu_account);
            item.setVisible(true);
        }
        MenuItem item = menu.findItem(R.id.menu_report_abuse);
            item.setVisible(true);
        return true;
    }

    /**
     * Returns true only for home, account and buyer orders; the other items start their screens
     * but still return false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i;
        boolean wasHandled = false;
        LocalUser localUser = new LocalUser(getApplicationContext());
        switch (item.getItemId()) {
            case R.id.menu_settings:
                i = new Intent(this, UserSettingActivity.class);
                startActivity(i);
                break;
            case R.id.menu_home:
                // Share.signout is set before going back to mode selection, and finish removes
                // this screen from the stack.
                Share.signout=true;
                i = new Intent(this, SelectModeActivity.class);
                startActivity(i);
                finish();
                wasHandled = true;
                break;
            case R.id.menu_account:
                if (localUser.getIsAdmin())
                    i = new Intent(this, AdminDashboardActivity.class);
                else
                    i = new Intent(this, SellerOrdersActivity.class);
                // NEW_TASK with CLEAR_TASK empties the task, so back from the account screen
                // cannot return here.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
                wasHandled = true;
                break;
            case R.id.menu_buyer_orders:
                i = new Intent(this, BuyerOrderListActivity.class);
                startActivity(i);
                wasHandled = true;
                break;
            case R.id.menu_buyer_demo:
                i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://youtu.be/IS_JL9Dv2bA"));
                startActivity(i);
                break;
            case R.id.menu_buyer_support:
                i = new Intent(this, SellerSupportActivity.class);
                startActivity(i);
                break;
            case R.id.menu_report_abuse:
                DialogHelper.reportAbuseOverlay(BuyerActivity.this,selectedSeller);
                break;


        }
        return wasHandled;
    }
    /**
     * Any result carrying an intent is parsed as a ZXing scan. Any exception from parsing or
     * lookup is printed and otherwise ignored. A null intent on a screen launched with
     * "scan_from_login_page" closes this screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (intent != null) {
            try {
                IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
                if (scanResult != null) {
                    isFromScan = true;
                    doWorkAfterScan(scanResult.getContents().toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (getIntent().getExtras() != null) {
                if (getIntent().getExtras().getBoolean("scan_from_login_page", false))
                    finish();
            }
        }

    }

    /**
     * Starts the ZXing scanner for every code type; the outcome arrives in onActivityResult.
     */
    public void showScanner() {
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.initiateScan(IntentIntegrator.ALL_CODE_TYPES);
    }

    public void showCategory(View v) {
        Toast.makeText(this, R.string.category, Toast.LENGTH_SHORT).show();
    }
    /**
     * Switches the bar to cart mode and pushes the order fragment onto the back stack unless it is
     * already on top, so back returns to the previous view.
     */
    public void showCart(View v) {
        showCartButtons();
        if (!(getSupportFragmentManager().findFragmentById(R.id.buyer_content) instanceof BuyerOrderFragment))
            navigate(getOrderFragment(), true);
    }
    /**
     * Cart mode: only the catalog bar is visible, and setCatalogButton hides the category and
     * catalog buttons and wires the catalog button to back.
     */
    public void showCartButtons(){
        viewCatalog.setVisibility(View.VISIBLE);
        viewSearch.setVisibility(View.GONE);
        viewMapview.setVisibility(View.GONE);
        viewBookmark.setVisibility(View.GONE);
        setCatalogButton();
    }
    /**
     * Resolves a scanned or passed address into entities. A request error shows a toast with error
     * code 10, and a reply that fails isResponseJsonArrayOk shows the code 3 dialog. Otherwise the
     * EntityFactory list decides what to open.
     */
    private void doWorkAfterScan(String addr) {
		if(Utils.isNetworkAvailable(this))
		{
			final ProgressDialog progressDialog = ControlHelper.showCustomDialog(BuyerActivity.this,R.string.loading);
			Ion.with(getApplicationContext()).load("GET", Entity.getEntityURL(addr))
					.asJsonArray().withResponse()
					.setCallback(new FutureCallback<Response<JsonArray>>() {

						@Override
						public void onCompleted(Exception e, Response<JsonArray> result) {
							progressDialog.dismiss();
							if (e != null) {
								Toast.makeText(
										getApplicationContext(),
										StringHelper
												.getErrorMessage(
														R.string.error_code_10,
														getApplicationContext()),
										Toast.LENGTH_SHORT).show();
							} else {
								result.getHeaders();
								if (HttpResponseHelper.isResponseJsonArrayOk(result)) {
									// Share.item_scan_error_msg is reset only on a successful
									// reply.
									Share.item_scan_error_msg=0;
									ArrayList<IEntity> list = new EntityFactory(
											getApplicationContext()).GetEntites(result.getResult());
									// cover case when a single product belongs
									// to multiple sellers
									if (list.size() != 1) {
										Log.i("BuyerActivity", "Single - dialogEntity");
										if(AppPreferences.getInstance(BuyerActivity.this).isThisSellerOnly()){
											ArrayList<IEntity> listFilter = new ArrayList<IEntity>();
											int sellerId = AppPreferences.getInstance(BuyerActivity.this).getThisSellerId();
											for(IEntity entity:list){
												if(entity instanceof Product){
													if(sellerId == ((Product) entity).Seller.ID){
														listFilter.add(entity);
													}
												}
											}
											if(listFilter.size() > 0){
												onSuccessScan(listFilter.get(0));
											}
										}
										else{
											ArrayList<IEntity> listFilter = new ArrayList<IEntity>();
											for(IEntity entity:list){
												if(entity instanceof Product){
													listFilter.add(entity);
												}
											}
											Intent i = new Intent(BuyerActivity.this, ScanSellerActivity.class);
											i.putExtra("scan_entities", listFilter);
											startActivity(i);
										}
									} else {
										onSuccessScan(list.get(0));
									}
								} else {
										DialogHelper.DisplayError(BuyerActivity.this,getApplication().getString(R.string.error_code_3));
									}
								}
							}
					});
		}else
		{
			Utils.showMessage(this,getString(R.string.err_network));	
		}
	}

    /**
     * Dispatches on the entity type: a catalog, a product or a seller. The top fragment is read
     * before navigation so the seller branch can tell whether the pager is already showing.
     */
    private void onSuccessScan(IEntity entity) {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.buyer_content);
        if (entity instanceof Catalog) {
            Seller seller = ((Catalog) entity).Seller;
            if (seller!=null) {
                // newSellerClearOrder must run before setSeller, because it compares the new
                // seller against the order's previous one.
                newSellerClearOrder(seller);
                getOrder().setSeller(seller);
                setActionBarLink(seller);
            }
            // With Share.buyer_scanned_act set, the seller's catalogs and the scanned one are
            // merged into the current list and the flag is consumed; without it, the list and
            // pager start over with only the scanned catalog.
            if (Share.buyer_scanned_act) {
                // A catalog with no seller brings no other catalogs.
                if (seller != null) {
                    Catalog defaultCatalog = seller.getDefaultCatalog();
                    for (Catalog catalog : seller.Catalogs) {
                        ScannedCatalog scannedCatalog = new ScannedCatalog(catalog, seller, false);
                        if (!containsByTag(scannedCatalog.getTag()))
                            getScannedCatalogs().add(scannedCatalog);
                    }
                    if (defaultCatalog != null) {
                        ScannedCatalog scannedCatalog = new ScannedCatalog(defaultCatalog, seller, false);
                        if (!containsByTag(scannedCatalog.getTag()))
                            getScannedCatalogs().add(scannedCatalog);
                        getPagerFragment().setSelectedTag(scannedCatalog.getTag());
                    }
                }
                ScannedCatalog scannedCatalog = new ScannedCatalog(((Catalog) entity), seller, false);
                if (!containsByTag(scannedCatalog.getTag()))
                    getScannedCatalogs().add(scannedCatalog);
                // The scanned catalog is selected last, so it wins over the default catalog
                // selected above.
                getPagerFragment().setSelectedTag(scannedCatalog.getTag());
                if(currentFragment != null && currentFragment instanceof BuyerCatalogsPagerFragment){
                    navigate(getPagerFragment(),false);
                }
                else{
                    navigate(getPagerFragment(), false);
                }

                Share.buyer_scanned_act=false;
            } else {
                // Nulling the field makes getPagerFragment build a new pager, so the old pager's
                // selection and pages are not reused with the cleared list.
                pagerFragment = null;
                getScannedCatalogs().clear();
                ScannedCatalog scannedCatalog = new ScannedCatalog(((Catalog) entity), seller, false);
                if (!containsByTag(scannedCatalog.getTag()))
                    getScannedCatalogs().add(scannedCatalog);
                getPagerFragment().setSelectedTag(scannedCatalog.getTag());
                if(currentFragment != null && currentFragment instanceof BuyerCatalogsPagerFragment){
                    navigate(getPagerFragment(),false);
                }
                else{
                    navigate(getPagerFragment(), false);
                }
            }
            if (seller != null) {
                sellerlat = seller.getLatitude();
                sellerlng = seller.getLongitude();
                sellername = seller.Name;
                sellerdesc = seller.Description;
            }
            onResume();
            if (Utils.isNetworkAvailable(this)) {
                checkSellerInBookmark(seller);
            } else {
                Utils.showMessage(this,getString(R.string.err_network));
            }
        } else if (entity instanceof Product) {
            // A product with no seller still opens, but without seller details, order reset,
            // action-bar link or bookmark check, since checkSellerInBookmark ignores a null
            // seller.
            Seller seller = ((Product) entity).Seller;
            if (seller != null) {
                sellerlat = seller.getLatitude();
                sellerlng = seller.getLongitude();
                sellername = seller.Name;
                sellerdesc = seller.Description;
                db_detail.setSellerDetails(seller);
            }
            onResume();
            if (seller!=null) {
                newSellerClearOrder(seller);
                getOrder().setSeller(seller);
                setActionBarLink(seller);
            }
            // A new product fragment is created for every scan so setProduct never lands on a
            // fragment that already shows another product.
            productFragment = null;
            getProductFragment().setProduct((Product) entity,true);
            navigate(getProductFragment(), false);
            if (Utils.isNetworkAvailable(this)) {
                checkSellerInBookmark(seller);
            } else {
                Utils.showMessage(this,getString(R.string.err_network));
            }
        } else if (entity instanceof Seller) {
            // A scanned seller is assumed non-null; both branches merge its catalogs and select
            // the default one. Only the branch without the flag adds a back-stack entry, and only
            // when the pager is not already on top.
            Seller seller = ((Seller) entity);
            newSellerClearOrder(seller);
            getOrder().setSeller(seller);
            setActionBarLink(seller);
            if (Share.buyer_scanned_act) {
                Catalog defaultCatalog = seller.getDefaultCatalog();
                for (Catalog catalog : seller.Catalogs) {
                    ScannedCatalog scannedCatalog = new ScannedCatalog(catalog, seller, false);
                    if (!containsByTag(scannedCatalog.getTag()))
                        getScannedCatalogs().add(scannedCatalog);
                }
                if (defaultCatalog != null) {
                    ScannedCatalog scannedCatalog = new ScannedCatalog(defaultCatalog, seller, false);
                    if (!containsByTag(scannedCatalog.getTag()))
                        getScannedCatalogs().add(scannedCatalog);
                    getPagerFragment().setSelectedTag(scannedCatalog.getTag());
                    navigate(getPagerFragment(), false);
                }
                Share.buyer_scanned_act=false;
            } else {
                Catalog defaultCatalog = seller.getDefaultCatalog();
                for (Catalog catalog : seller.Catalogs) {
                    ScannedCatalog scannedCatalog = new ScannedCatalog(catalog, seller, false);
                    if (!containsByTag(scannedCatalog.getTag()))
                        getScannedCatalogs().add(scannedCatalog);
                }
                if (defaultCatalog != null) {
                    ScannedCatalog scannedCatalog = new ScannedCatalog(defaultCatalog, seller, false);
                    if (!containsByTag(scannedCatalog.getTag()))
                        getScannedCatalogs().add(scannedCatalog);
                    getPagerFragment().setSelectedTag(scannedCatalog.getTag());
                    if(currentFragment != null && currentFragment instanceof BuyerCatalogsPagerFragment){
                        navigate(getPagerFragment(),false);
                    }
                    else{
                        navigate(getPagerFragment(), true);
                    }
                }
            }

            sellerlat = seller.getLatitude();
            sellerlng = seller.getLongitude();
            sellername = seller.Name;
            sellerdesc = seller.Description;
            if (Utils.isNetworkAvailable(this)) {
                checkSellerInBookmark(seller);
            } else {
                Utils.showMessage(this,getString(R.string.err_network));
            }
            onResume();
        }
        // Arms the one-time back behaviour in onBackPressed for every entity type, even when
        // nothing was navigated to.
        scannedShows = true;
    }
        private void newSellerClearOrder (Seller s){
            // Clears only when the order already has a seller and the ID differs; a first seller,
            // or the same seller again, keeps the cart, the catalogs, the saved items and the
            // bookmark state.
            if (getOrder().Seller != null && s.ID != getOrder().Seller.ID) {
                // The new seller's bookmark is checked again; until then the button is off and
                // does nothing.
                bookMarkIsChecked = false;
                bookmark = null;
                imgBookmark.setImageResource(R.drawable.btn_bookmark_off);
                imgBookmark.setTag("0");
                imgBookmark.setOnClickListener(null);
                pagerFragment = null;
                getScannedCatalogs().clear();
                getOrder().Items.clear();
                // After the items are cleared, the total shows the currency symbol followed by the
                // formatted total of the now empty order.
                getCartIndicator().setTotal(new StringBuilder(String.valueOf(getOrder().getOrderCurrencySymbol())).append(StringHelper.getPriceFormattedAmount(getOrder().getOrderTotal())).toString());
                getCartIndicator().setQty("0");
                // Clears the app-wide saved items as well as the order's own list.
                VelviDorApp.getInstance().clearSavedOrderItems();
            }
        }
    /**
     * Copies the items saved under the seller's ID into a new list, so the order gets its own list
     * object. It then redraws the quantity and the symbol-prefixed total from the order.
     */
    private void setCart(Seller s){
        ArrayList<OrderItem> items = VelviDorApp.getInstance().getSavedOrderItems(s.ID);
        getOrder().Items = new ArrayList<OrderItem>(items);
        getCartIndicator().setQty(String.valueOf(getOrder().getTotalCount()));
        getCartIndicator().setTotal( new StringBuilder(String.valueOf(getOrder().getOrderCurrencySymbol())).append(StringHelper.getPriceFormattedAmount(getOrder().getOrderTotal())).toString());
    }
        /**
         * Linear scan that compares each held catalog's lowercased Name with tag exactly: a
         * catalog named "Spring" matches the tag "spring" but not "Spring".
         */
        private boolean containsByTag (String tag){
            boolean result = false;
            for (ScannedCatalog catalog : getScannedCatalogs()) {
                if (catalog.getCatalog().Name.toLowerCase().equals(tag)) {
                    result = true;
                    break;
                }
            }
            return result;
        }

        /**
         * Alternative navigation. An unadded fragment going on the back stack is added over the
         * current one. Every other case replaces the container and adds a back-stack entry only
         * when the fragment is already added.
         */
        public void navigate1(Fragment fragment,boolean addToBackStack){
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();

            if(addToBackStack && !fragment.isAdded()){
                transaction.add(R.id.buyer_content, fragment);
                transaction.addToBackStack(String.valueOf(fragment.getId()));
            }else{
                transaction.replace(R.id.buyer_content, fragment);
                if(fragment.isAdded())
                    transaction.addToBackStack(String.valueOf(fragment.getId()));
            }
            transaction.commit();
        }
    /**
     * An unadded fragment is added over whatever is in the container. An added pager replaces the
     * container's contents. Any other added fragment is removed and re-added so it becomes the top
     * one that findFragmentById sees. The back-stack name is the fragment's id, and commit is
     * asynchronous.
     */
    public void navigate(Fragment fragment,boolean addToBackStack) {

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        if (!fragment.isAdded()) {
            transaction.add(R.id.buyer_content, fragment);
        } else if (fragment instanceof BuyerCatalogsPagerFragment) {
            transaction.replace(R.id.buyer_content, fragment);

        } else {
            transaction.remove(fragment);

            transaction.add(R.id.buyer_content, fragment);

        }
        if(addToBackStack)
            transaction.addToBackStack(String.valueOf(fragment.getId()));
        transaction.commit();
    }
    /**
     * popBackStack is asynchronous, so the count does not drop during the loop; with 3 entries, 3
     * pops are queued.
     */
    public void clearBackStack() {
        FragmentManager manager = getSupportFragmentManager();
        for (int i = 0; i < manager.getBackStackEntryCount(); i++) {
            manager.popBackStack();
        }
    }
    private Spinner getSpinnerCategory(){
        if(spinnerCategory==null)
            spinnerCategory = (Spinner)findViewById(R.id.spinner);
        return spinnerCategory;
    }
    public View getSpinnerContainer(){
        if(spinnerContainer==null)
            spinnerContainer = findViewById(R.id.spinner_container);
        return spinnerContainer;
    }
    /**
     * The last list item is the resting selection. Picking any other item forwards that item's
     * getPosition() to listener.onScroll, then jumps back to the last item so the same choice can
     * be made again. For example, in 4 items, picking index 1 scrolls and reselects index 3, and a
     * callback for index 3 is ignored by the check.
     */
    public void setSpinnerCategoryData(final List<SpinnerCategoryItem> list,final CategorySelectedListener listener){
       final SpinnerCategoryAdapter adapter = new SpinnerCategoryAdapter(list);
        // The last list's listener must not answer for this one: it would jump in that list and
        // select that list's resting item here.
        getSpinnerCategory().setOnItemSelectedListener(null);
        getSpinnerCategory().setAdapter(adapter);
        getSpinnerCategory().setSelection(list.size() - 1);
        getSpinnerCategory().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(position!=list.size()-1){
                    SpinnerCategoryItem c = adapter.getItem(position);
                    if(listener!=null)
                        listener.onScroll(c.getPosition());
                    getSpinnerCategory().setSelection(list.size() - 1);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }
    /**
     * Hides both buttons and wires btnCatalog so a click hides it again and runs onBackPressed.
     */
    public void setCatalogButton() {
        final Button category_button = (Button)findViewById(R.id.category_button);
        category_button.setVisibility(View.GONE);
        final Button btn=(Button)findViewById(R.id.btnCatalog);
        btn.setVisibility(View.GONE);
        btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
                btn.setVisibility(View.GONE);
				onBackPressed();
			}
		});
    }

    /**
     * Wraps the R.id.cart view once; both the order reset and setCart write through this instance.
     */
    public CartIndicator getCartIndicator(){
        if(cartIndicator ==null)
            cartIndicator = new CartIndicator(findViewById(R.id.cart));
        return cartIndicator;

    }
    /**
     * Only the company-name view is handled: it opens the seller details for selectedSeller.
     */
    private class ActionBarCustomViewOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.tvActionBarCompanyName:
                    Intent i = new Intent(BuyerActivity.this, BuyerSellerDetailsActivity.class);
                    i.putExtra("seller_obj", selectedSeller);
                    startActivity(i);
                    break;
            }
        }
    }
    /**
     * Thin wrapper over the cart view's quantity and total texts.
     */
    public class CartIndicator{
        private TextView quantity_text,totalView,qtyView;
        private View v;
        public CartIndicator(View view){
            totalView = (TextView)view.findViewById(R.id.total_text);
            qtyView = (TextView)view.findViewById(R.id.qty_text);
            v=view;
        }
        /**
         * Hides the count only when qty equals the String "0", as String.valueOf(0) gives; any
         * other value keeps it visible.
         */
        public void setQty(CharSequence qty){
                qtyView.setText(qty);
            if(qty!=null && qty.equals("0"))
                qtyView.setVisibility(View.GONE);
            else
                qtyView.setVisibility(View.VISIBLE);
        }
        /**
         * The total is inserted into the cart_total_format string resource.
         */
        public void setTotal(CharSequence total){
            totalView.setText(String.format(getString(R.string.cart_total_format),total));
        }

        /**
         * Needs the order to already have a seller, since the item is saved under that seller's
         * ID. The quantity and total are recomputed from the whole order, not from orderItem. The
         * cart icon flashes red for 800 ms via a Handler on the calling thread.
         */
        public void setDataFromOrder(OrderItem orderItem) {
            imgShop.setImageResource(R.drawable.btn_shopping_cartred);
            VelviDorApp.getInstance().addSavedOrderItems(getOrder().Seller.ID, orderItem);
            setQty(String.valueOf(getOrder().getTotalCount()));
            setTotal(new StringBuilder(String.valueOf(getOrder().getOrderCurrencySymbol())).append(StringHelper.getPriceFormattedAmount(getOrder().getOrderTotal())).toString());
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    imgShop.setImageResource(R.drawable.btn_shopping_cart);
                }
            }, 800);
        }
    }
    private void setListenerForActionBarCustomView(View actionBarView) {
        ActionBarCustomViewOnClickListener actionBarCustomViewOnClickListener = new ActionBarCustomViewOnClickListener();
        actionBarView.findViewById(R.id.tvActionBarCompanyName).setOnClickListener(actionBarCustomViewOnClickListener);
    }
    /**
     * Needs a non-null seller. Each call inflates a fresh custom action-bar view with the seller's
     * name, so the click listener must be attached again every time.
     */
    private void setActionBarLink(Seller seller) {
        this.selectedSeller = seller;
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setIcon(com.countrypicker.R.drawable.ic_launcher);
        View v = getLayoutInflater().inflate(R.layout.action_bar_buyer, null);
        TextView tvActionBarCompanyName = ((TextView) v.findViewById(R.id.tvActionBarCompanyName));
        tvActionBarCompanyName.setText(seller.Name);
        actionBar.setCustomView(v);
        setListenerForActionBarCustomView(v);
    }
    /**
     * A single field holds the dialog, so a second call before closeProgress replaces the
     * reference and only the newest dialog gets dismissed. It cannot be cancelled, so it stays
     * until the request callback closes it.
     */
    private void showProgress(String loadMsg) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(loadMsg);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }
    private void closeProgress() {
        if (progressDialog != null)
            progressDialog.dismiss();
    }

}

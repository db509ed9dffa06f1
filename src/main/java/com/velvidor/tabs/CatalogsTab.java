/*
 * Shows a seller's catalog as a list of products grouped under category headers, fetching products
 * from the server with Ion and appending more as the user scrolls to the end. initProducts starts
 * the first fetch, and its callback calls init to bind the adapter; the scroll listener then calls
 * pullMoreData for more products. The loadingNow flag, the footer view and currentCatalog are
 * shared by these paths and keep only one fetch running at a time. Options and context menus print
 * or share the catalog, reorder products and categories, delete a product or create an order,
 * mostly by sending an authenticated request and then asking the host ProductTabsActivity to
 * reload.
 */
package com.velvidor.tabs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.velvidor.activities.listviewadapters.SellerProductListAdapter;
import com.velvidor.activities.seller.SellerProductDetailsActivity;
import com.velvidor.browser.v1.R;
import com.velvidor.bt_print.BTPrintManager;
import com.velvidor.bt_print.TicketWaiter;
import com.velvidor.bt_print.builder.CatalogTicketBuilder;
import com.velvidor.bt_print.model.Ticket;
import com.velvidor.dashboard.tabs.Activities.ProductTabsActivity;
import com.velvidor.enums.EntityTypes;
import com.velvidor.helpers.ControlHelper;
import com.velvidor.helpers.HttpResponseHelper;
import com.velvidor.helpers.IntentHelper;
import com.velvidor.helpers.QRHelper;
import com.velvidor.helpers.ShareHelper;
import com.velvidor.helpers.StringHelper;
import com.velvidor.model.Catalog;
import com.velvidor.model.CatalogCategory;
import com.velvidor.model.Order;
import com.velvidor.model.Product;
import com.velvidor.model.ProductCategory;
import com.velvidor.model.ScannedCatalog;
import com.velvidor.utils.SecurityHelper;
import com.velvidor.utils.UserPreferences;
import com.velvidor.utils.Utils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.http.libcore.RawHeaders;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;
import com.service.ServiceURL;

import java.util.List;

/**
 * Views and loaded data are kept in fields, so a later onCreateView reuses the same list instead
 * of rebuilding it.
 */
public class CatalogsTab extends BaseTabFragment {

    //region Variables
    public ScannedCatalog currentCatalog;
    /**
     * Built once, in the first init call, and reused afterwards; pullMoreData appends to it.
     */
    private SellerProductListAdapter adapter;
    LinearLayout llLoadingBar;
    public ListView lvCatalogItems;
    /**
     * Becomes true only after the first fetch returns HTTP 200, after which initProducts does
     * nothing for this instance.
     */
    public boolean isDefaultListLoaded;

    /**
     * True while a product fetch is outstanding; initProducts and the scroll listener both check
     * it so a second request is not started.
     */
    private boolean loadingNow = false;
    public ScannedCatalog scannedCatalog;
    /**
     * Loading footer: added in onCreateView, removed by init, and added again for each
     * pullMoreData request until its callback removes it.
     */
    View viewFooter;
    //endregion

    //region Printer region
    private BTPrintManager mBTPrintManager;
    private TicketWaiter mTicketWaiter;
    /**
     * TicketWaiter.buildTicket reports through this handler; on MESSAGE_TICKET_READY the finished
     * ticket is taken from mTicketWaiter and sent to the Bluetooth printer, and other message
     * codes are ignored. The no-argument Handler is bound to the looper of the thread that
     * constructs the fragment.
     */
    private Handler mTicketBuilderHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {

            super.handleMessage(msg);

            switch (msg.what) {

                case TicketWaiter.MESSAGE_TICKET_READY:

                    Ticket ticket = mTicketWaiter.getTicket();
                    mBTPrintManager.printTicket(ticket);
                    break;
                default:
                    break;
            }
        }
    };
    //endregion

    public boolean isInit() {
        // True once _activity is set; onCreateView and init both dereference it.
        return _activity != null;
    }

    /**
     * Takes no arguments; initProducts does nothing until _catalog has been set.
     */
    public static CatalogsTab newInstance() {

        return new CatalogsTab();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void setMenuVisibility(boolean isVisibleToUser) {

        super.setMenuVisibility(isVisibleToUser);
    }

    /**
     * Fetches the first products only when the network is up, the list has not been loaded yet,
     * _catalog is set and no fetch is running, so repeated calls while a fetch is pending are
     * ignored. With no network it shows a message and changes no state.
     */
    public void initProducts() {

        if (Utils.isNetworkAvailable(getActivity())) {

            if (!isDefaultListLoaded && _catalog != null && !loadingNow) {

                loadingNow = true;

                // currentCatalog is created here, and pullMoreData and the scroll listener read
                // it, so they depend on this method having run first.
                currentCatalog = new ScannedCatalog(_catalog, true);

                llLoadingBar.setVisibility(View.VISIBLE);

                Ion.with(_context)
                        .load(Catalog.getCatalogUrl(currentCatalog, true))
                        .asJsonArray()
                        .withResponse()
                        .setCallback(new FutureCallback<Response<JsonArray>>() {
                            @Override
                            public void onCompleted(Exception e, Response<JsonArray> result) {

                                // Hidden before the result is checked, so the bar also goes away
                                // on errors and non-200 responses.
                                llLoadingBar.setVisibility(View.GONE);

                                if (e == null) {

                                    RawHeaders status = result.getHeaders();

                                    // Only HTTP 200 fills the list; on any other status
                                    // loadingNow stays true and the footer stays attached.
                                    // An exception clears loadingNow, so the load can be tried
                                    // again.
                                    if (status != null && status.getResponseCode() == 200) {
                                        currentCatalog.getCatalog().setProductList(result.getResult());
                                        // mark catalog loaded
                                        isDefaultListLoaded = true;
                                        // Clearing this flag lets the scroll listener ask for
                                        // further products once the list is shown.
                                        currentCatalog.getCatalog().isProductListFullyLoaded = false;
                                        // init binds the adapter, removes the footer and clears
                                        // loadingNow.
                                        init();
                                    }
                                } else {
                                    loadingNow = false;
                                    Toast.makeText(_context, StringHelper.getErrorMessage(R.string.error_code_10, _context), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
            }
        } else
            Utils.showMessage(getActivity(), getResources().getString(R.string.err_network));
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // Returns no view when there is no container; the listeners and printer below are then
        // never set up. A view made before is given again, with its list.
        ViewGroup rootView = (container == null) ? null : lvCatalogItems != null ? (ViewGroup) lvCatalogItems.getParent()
                : (ViewGroup) inflater.inflate(R.layout.layout_one, null);

        if (rootView != null) {

            // Listeners and the footer are attached only the first time, when no list exists yet,
            // so a reused view keeps them and does not get a second footer.
            if (lvCatalogItems == null) {
                lvCatalogItems = (ListView) rootView.findViewById(R.id.list);
                llLoadingBar = (LinearLayout) rootView.findViewById(R.id.llLoadingBar);
                // The footer is added before any adapter is set, which older ListView versions
                // required for footer views.
                viewFooter = _activity.getLayoutInflater().inflate(R.layout.product_list_footer_loading, null);
                lvCatalogItems.addFooterView(viewFooter);

                lvCatalogItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1,
                                            int position, long arg3) {

                        // view type 1 is a category header
                        if (adapter.getItemViewType(position) == 1)
                            return;

                        // Products without a catalog name get the current catalog's Name before
                        // being passed as the "product_obj" extra, together with the seller under
                        // "sellerUser_obj".
                        Product product = adapter.getItem(position);

                        if (product.Catalog == null)
                            product.Catalog = _catalog.Name;

                        arg1.setSelected(true);

                        Intent i = new Intent(getActivity(),
                                SellerProductDetailsActivity.class);
                        i.putExtra("product_obj", product);
                        i.putExtra("sellerUser_obj", _sellerUser);

                        startActivity(i);
                    }
                });

                lvCatalogItems.setOnScrollListener(new AbsListView.OnScrollListener() {

                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {

                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                        // Here we detect when the user scrolls to the end of the listview.

                        int lastInScreen = firstVisibleItem + visibleItemCount;

                        // Example: firstVisibleItem 5, visibleItemCount 10 and totalItemCount 15
                        // give lastInScreen 15, which equals the total, so the end is reached. The
                        // firstVisibleItem > 0 test keeps a list that fits on one screen, where
                        // firstVisibleItem is 0, from triggering a fetch.
                        if ((firstVisibleItem > 0) && (visibleItemCount > 0) && (lastInScreen == totalItemCount)) // Check if we are at the end of the listview
                        {
                            // No fetch starts while one is running or once the catalog reports
                            // that all its products are loaded.
                            if (!loadingNow && !currentCatalog.getCatalog().isProductListFullyLoaded)
                                pullMoreData();
                        }
                    }
                });

                //noinspection ConstantConditions
                registerForContextMenu(lvCatalogItems);
                // A long press runs this listener before the context menu is built; returning
                // false lets that menu open, and onCreateContextMenu reads the flag set here.
                // Header rows leave the flag unchanged.
                lvCatalogItems.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> adapterView, View v, int position, long id) {
                        if (adapter.getItemViewType(position) == 1) {
                            return false;
                        }
                        Product product = (Product) lvCatalogItems.getItemAtPosition(position);

                        productWithoutOptionsSelected = !product.hasAttributes();
                        return false;
                    }
                });
            }

            // A new print manager is made on each view creation with a container; onActivityResult
            // and onDestroy use whichever one is current.
            mBTPrintManager = new BTPrintManager();
            mBTPrintManager.initialize(this);
            // Without this call onCreateOptionsMenu is not invoked for this fragment.
            setHasOptionsMenu(true);
        }

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Send result to Bluetooth Print Manager for any processing
        mBTPrintManager.readActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreateOptionsMenu(android.view.Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.menu_catalogs_tab, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Print reuses one TicketWaiter but gives it a fresh CatalogTicketBuilder each time, using the
     * user's Bitcoin preference; printing happens later, when mTicketBuilderHandler receives the
     * ready message. Share builds a title from the catalog name and seller and sends it with the
     * catalog's direct link. The share branch leaves wasHandled false, so that item is still
     * passed on to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean wasHandled = false;

        // Handle item selection
        if (item.getItemId() == R.id.print_catalog) {

            if (mTicketWaiter == null)
                mTicketWaiter = new TicketWaiter();

            mTicketWaiter.setTicketBuilder(new CatalogTicketBuilder(getActivity(), _catalog, UserPreferences.GetBitcoinPreference(getActivity())));
            mTicketWaiter.buildTicket(mTicketBuilderHandler);

            wasHandled = true;

        } else if (item.getItemId() == R.id.share_catalog) {

            String text = QRHelper.getQRTitle(_catalog.Name, _sellerUser.getUserSeller());
            ShareHelper.shareText(getActivity(), text, ServiceURL.getDirectLink(_catalog, getActivity()));
        }

        return wasHandled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {

        mBTPrintManager.destroy();

        super.onDestroy();
    }

    /**
     * The adapter is created from currentCatalog.getList(false) only on the first call, so later
     * calls just attach the existing one. Clearing loadingNow here ends the fetch that
     * initProducts started. The cast requires the host to be a ProductTabsActivity.
     */
    private void init() {

        if (adapter == null)
            adapter = new SellerProductListAdapter(_activity, currentCatalog.getList(false), _sellerUser.getUserSeller());

        lvCatalogItems.setAdapter(adapter);
        lvCatalogItems.removeFooterView(viewFooter);
        loadingNow = false;
        ((ProductTabsActivity) _activity).initCategoryButton();
    }

    /**
     * Builds the URL from currentCatalog the same way initProducts does and shows the footer while
     * waiting. Unlike initProducts, it clears loadingNow after any completed response, not only on
     * HTTP 200, so scrolling can retry after a non-200 status.
     */
    private void pullMoreData() {

        if (Utils.isNetworkAvailable(getActivity())) {

            // Set before the request and cleared in the callback, on an exception too.
            loadingNow = true;

            lvCatalogItems.addFooterView(viewFooter);

            Ion.with(_context)
                    .load(Catalog.getCatalogUrl(currentCatalog, true))
                    .asJsonArray()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<JsonArray>>() {
                        @Override
                        public void onCompleted(Exception e, Response<JsonArray> result) {

                            lvCatalogItems.removeFooterView(viewFooter);

                            if (e == null) {

                                RawHeaders status = result.getHeaders();

                                if (status != null && status.getResponseCode() == 200) {

                                    // addProductsToList returns the products just added; the
                                    // adapter gets both the refreshed full list and these new
                                    // items.
                                    List<Product> moreProducts = currentCatalog.getCatalog().addProductsToList(result.getResult());
                                    adapter.addToList(currentCatalog.getList(true), moreProducts);
                                }

                                loadingNow = false;
                            } else {
                                loadingNow = false;
                                Toast.makeText(_context, StringHelper.getErrorMessage(R.string.error_code_10, _context), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        } else
            Utils.showMessage(getActivity(), "No internet connection.");
    }

    /**
     * Set by the long-click listener just before the context menu is built and read in
     * onCreateContextMenu.
     */
    private boolean productWithoutOptionsSelected = false;

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position;

        // Header rows (view type 1) get the category menu with move up and down, and products get
        // the product edit menu.
        if (adapter.getItemViewType(position) == 1) {
            getActivity().getMenuInflater().inflate(R.menu.menu_category_item, menu);

        } else {
            getActivity().getMenuInflater().inflate(R.menu.menu_product_item_edit, menu);
            // The fourth item, by index, is shown only for products without attributes, so
            // reordering menu_product_item_edit changes which item this toggles.
            menu.getItem(3).setVisible(productWithoutOptionsSelected);

        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context item selections are offered to each fragment in turn, so a tab that is not
        // visible returns false and leaves the event to the visible one.
        if (!getUserVisibleHint())
            return false;

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int position = info.position;

        // Header rows hold a ProductCategory and other rows a Product, so the cast depends on the
        // same view-type test used to build the menu.
        if (adapter.getItemViewType(position) == 1) {
            ProductCategory productCategory = (ProductCategory) lvCatalogItems.getItemAtPosition(info.position);

            switch (item.getItemId()) {


                case R.id.menu_categoty_item_up:
                    changeCategorySortNumber(getActivity(), productCategory, true);
                    return true;

                case R.id.menu_categoty_item_down:
                    changeCategorySortNumber(getActivity(), productCategory, false);
                    return true;

                default:
                    return super.onContextItemSelected(item);
            }

        } else {
            final Product product = (Product) lvCatalogItems.getItemAtPosition(info.position);

            switch (item.getItemId()) {
                case R.id.menu_product_item_up:
                    // Moving up subtracts one from the sort number and moving down adds one; see
                    // updateProductSorting.
                    updateProductSorting(product, -1);
                    return true;

                case R.id.menu_product_item_down:
                    updateProductSorting(product, 1);
                    return true;

                case R.id.menu_product_item_delete:
                    if (Utils.isNetworkAvailable(getActivity())) {
                        ((ProductTabsActivity) getActivity()).setLoadingButton(true);
                        // Sends an HTTP DELETE for the product keyed by its Address, with a Basic
                        // Authorization header built from localUser's login and password.
                        Ion.with(getActivity().getApplicationContext())
                                .load("DELETE", ServiceURL.getEntityByIdURL(EntityTypes.Product, product.Address))
                                .setHeader("Authorization", SecurityHelper.getB64Auth(localUser.Login, localUser.Password))
                                .asString()
                                .setCallback(new FutureCallback<String>() {
                                    @Override
                                    public void onCompleted(Exception e, String result) {
                                        // The callback does not look at e or result: it opens and
                                        // closes a loading dialog right away and then has the host
                                        // activity reload its data.
                                        ProgressDialog dialog = ControlHelper.showCustomDialog(_activity, R.string.loading);
                                        dialog.dismiss();
                                        ((ProductTabsActivity) _activity).init(true);
                                    }
                                });
                    } else {
                        Utils.showMessage(getActivity(), "No internet connection.");
                    }

                    return true;

                case R.id.menu_product_create_order:
                    createOrder(product);
                    return true;

                default:
                    return super.onContextItemSelected(item);
            }
        }
    }

    /**
     * Builds a shared order for this seller containing one unit of the product, shows a progress
     * dialog and POSTs the order as JSON. A 201 response fills the order from the reply and opens
     * its details. An exception or any other status shows the error_code_10 message.
     */
    private void createOrder(final Product product) {
        if (Utils.isNetworkAvailable(getActivity())) {
            final Context context = getActivity().getApplicationContext();

            final Order order = new Order();
            order.Seller = _sellerUser.getUserSeller();
            order.AddProductItem(product, 1);
            order.sharedOrder = true;


            final ProgressDialog progressDialog = ControlHelper.showCustomDialog(getActivity(), R.string.creatingOrder);

            Ion.with(context)
                    .load("POST", order.getCreateUrl())
                    .setJsonObjectBody(order.getJson(context))
                    .asJsonObject()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<JsonObject>>() {
                        @Override
                        public void onCompleted(Exception e, Response<JsonObject> result) {

                            // Dismissed first, so the dialog closes whatever the outcome.
                            progressDialog.dismiss();

                            if (e != null) {

                                Toast.makeText(context
                                        , StringHelper.getErrorMessage(R.string.error_code_10, context), Toast.LENGTH_SHORT).show();
                            } else {
                                RawHeaders status = result.getHeaders();

                                if (status != null && status.getResponseCode() == 201) {

                                    order.fillOrderCreated(result.getResult());

                                    // An ID of zero or less after fillOrderCreated counts as a
                                    // failed creation, even when the status was 201.
                                    if (order == null || order.ID <= 0) {
                                        Toast.makeText(context, "Error on the server, order was not created", Toast.LENGTH_SHORT).show();
                                    } else {
                                        IntentHelper.openSellerOrderDetails(getActivity(), order, _sellerUser);
                                    }
                                } else
                                    Toast.makeText(context
                                            , StringHelper.getErrorMessage(R.string.error_code_10, context), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        } else
            Utils.showMessage(getActivity(), getString(R.string.err_network));
    }

    /**
     * Changes the sort number on the local object first, so a product at 4 with shift -1 is sent
     * as 3, and then PUTs the whole product as JSON to its URL keyed by ID. The host activity is
     * reloaded when the call completes, whether it succeeded or failed.
     */
    void updateProductSorting(final Product product, int shift) {
        if (Utils.isNetworkAvailable(getActivity())) {
            ((ProductTabsActivity) getActivity()).setLoadingButton(true);
            product.setSortNumber(product.getSortNumber() + shift);

            Ion.with(_context)
                    .load("PUT", ServiceURL.getEntityByIdURL(EntityTypes.Product, product.ID))
                    .setHeader("Authorization", SecurityHelper.getB64Auth(localUser.Login, localUser.Password))
                    .setJsonObjectBody(product)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            ProgressDialog dialog = ControlHelper.showCustomDialog(_activity, R.string.loading);

                            dialog.dismiss();
                            ((ProductTabsActivity) _activity).init(true);
                        }
                    });
        } else
            Utils.showMessage(getActivity(), "No internet connection.");
    }

    /**
     * The _activity parameter hides the field of the same name, so the dialog and the reload use
     * the activity passed in. Instead of a number, the category carries the direction "up" or
     * "down" in Sorting, and the whole category is sent in the PUT.
     */
    private void changeCategorySortNumber(final Activity _activity, final ProductCategory productCategory, boolean isUp) {
        if (Utils.isNetworkAvailable(getActivity())) {
            productCategory.Category.Sorting = isUp ? "up" : "down";

            final ProgressDialog dialog = ControlHelper.showCustomDialog(_activity, R.string.loading);
            Ion.with(_context)
                    .load("PUT", CatalogCategory.getUpdateSortingUrl(productCategory.Category))
                    .setHeader("Authorization", SecurityHelper.getB64Auth(localUser.Login, localUser.Password))
                    .setJsonObjectBody(productCategory.Category)
                    .asJsonObject()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<JsonObject>>() {
                        @Override
                        public void onCompleted(Exception e, Response<JsonObject> result) {

                            // The dialog is dismissed on every outcome, but the reload happens
                            // only when there was no exception and HttpResponseHelper accepts the
                            // response.
                            dialog.dismiss();

                            if (e == null) {
                                lvCatalogItems.removeFooterView(viewFooter);

                                if (HttpResponseHelper.isResponseJsonOk(result))
                                    ((ProductTabsActivity) _activity).init(true);
                            }
                        }
                    });
        } else
            Utils.showMessage(getActivity(), "No internet connection.");
    }

}

/*
 * Shows the products of one scanned catalog in a list that loads more as the user scrolls, and
 * opens a product page on tap. setScannedCatalog must come first: initProducts reads the catalog
 * and seller from it, fetches the first page as a JSON array with Ion, stores it in the catalog,
 * then init binds the adapter and tells the pager fragment. Scrolling to the last row calls
 * pullMoreData, which fetches the next page and appends it to both the catalog and the adapter.
 * The loadingNow flag is checked by both initProducts and the scroll listener, so only one of
 * these requests is started at a time.
 */
package com.velvidor.fragments;

import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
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
import android.widget.ProgressBar;

import com.velvidor.adapters.BuyerProductAdapter;
import com.velvidor.browser.v1.R;
import com.velvidor.helpers.QRHelper;
import com.velvidor.helpers.ShareHelper;
import com.velvidor.model.Catalog;
import com.velvidor.model.Product;
import com.velvidor.model.ScannedCatalog;
import com.velvidor.model.Seller;
import com.velvidor.utils.Utils;
import com.google.gson.JsonArray;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.http.libcore.RawHeaders;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.service.ServiceURL;

import java.util.List;

/**
 * Relies on BuyerBaseFragment for getBuyerActivity and navigate, which reach the pager and product
 * fragments.
 */
public class BuyerListFragment extends BuyerBaseFragment {
    private BuyerProductAdapter adapter;
    private Catalog catalog;
    private Seller seller;
    MenuItem fav;
    private ProgressBar progressBarFooter;
    /**
     * Becomes true only after the first page arrives with status 200; while it is false
     * initProducts may request that page, and once it is true later initProducts calls do nothing.
     */
    public boolean isDefaultListLoaded;
    /**
     * Set while a page request is in flight so scrolling cannot start a second request; cleared
     * when its reply, or failure, comes back.
     */
    private boolean loadingNow = false;
    private ListView lvCatalogItems;
    private LinearLayout llLoadingBar;
    // Track last click 
    private long mLastClickTime = 0;
    /**
     * Source of the catalog and seller; it must be set before initProducts runs or the list is
     * scrolled, since both read it directly.
     */
    private ScannedCatalog scannedCatalog;

    public static BuyerListFragment newInstance() {
        return new BuyerListFragment();
    }

    public void setScannedCatalog(ScannedCatalog scannedCatalog) {
        this.scannedCatalog = scannedCatalog;
    }

    public ScannedCatalog getScannedCatalog() {
        return scannedCatalog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a parent container no view is built and null is returned, so the list, loading
        // bar and footer fields stay unbound in that case.
        if (container == null) {
            return null;
        }

        View rootView = inflater.inflate(R.layout.fragment_buyer_list, container, false);
        // Views and listeners are bound on every inflate, and a list already loaded goes back on
        // the new list view, so a view made again shows it.
        lvCatalogItems = (ListView) rootView.findViewById(R.id.list);
        llLoadingBar = (LinearLayout) rootView.findViewById(R.id.llLoadingBar);
        progressBarFooter = (ProgressBar) rootView.findViewById(R.id.progressBar_footer);
        lvCatalogItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {


            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                // Rows of view type 1 do not open anything; only other rows are read from the
                // adapter as products.
                if (BuyerListFragment.this.adapter.getItemViewType(position) == 1) {
                    return;
                }
                // Drops taps within 1000 ms of the last accepted one: after a tap at 5000 ms, a
                // tap at 5600 ms gives 600 < 1000 and is ignored, while one at 6200 ms is
                // accepted, so the product page is not pushed twice.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                Product product = BuyerListFragment.this.adapter.getItem(position);
                // The product fragment gets the product before navigation so it opens on that
                // item.
                getBuyerActivity().getProductFragment().setProduct(product);
                navigate(getBuyerActivity().getProductFragment(), true);
            }
        });
        lvCatalogItems.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

                // l is one past the last visible index, so it equals the total when the last row
                // is on screen, e.g. first 10 plus visible 5 equals a total of 15.
                int l = firstVisibleItem + visibleItemCount;
                // firstVisibleItem > 0 means no page is requested while the list is at its top;
                // loadingNow stops the many scroll callbacks at the end from sending a second
                // request.
                if (firstVisibleItem > 0 && visibleItemCount > 0 && l == totalItemCount && !loadingNow) {

                    // Once the catalog marks its product list fully loaded, reaching the end
                    // requests nothing more.
                    if (!scannedCatalog.getCatalog().isProductListFullyLoaded) {
                        pullMoreData();
                    }
                }
            }
        });
        registerForContextMenu(lvCatalogItems);
        if (adapter != null)
            lvCatalogItems.setAdapter(adapter);
        return rootView;
    }

    public ListView getLvCatalogItems() {
        return lvCatalogItems;
    }

    /**
     * Starts the first-page request only if that page is not loaded yet, a catalog is set and no
     * request is in flight; offline, it only shows an error message.
     */
    public void initProducts() {
        catalog = scannedCatalog.getCatalog();
        seller = scannedCatalog.getSeller();

        if (!isDefaultListLoaded && catalog != null && !loadingNow) {
            if (Utils.isNetworkAvailable(getActivity())) {

                loadingNow = true;
                // scannedCatalog is replaced by a new one built from the same catalog, and that
                // new object is what the URL and the callback's setProductList use; the seller was
                // read into its field before this.
                scannedCatalog = new ScannedCatalog(catalog, true);

                llLoadingBar.setVisibility(View.VISIBLE);
                // pullMoreData builds its URL with the same call and arguments, so which page is
                // asked for depends on the state held by scannedCatalog.
                Ion.with(BuyerListFragment.this.getActivity())
                        .load(Catalog.getCatalogUrl(scannedCatalog, false))
                        .asJsonArray()
                        .withResponse()
                        .setCallback(new FutureCallback<Response<JsonArray>>() {
                            @Override
                            public void onCompleted(Exception e, Response<JsonArray> result) {
                                // Hidden and cleared on every outcome, including errors and non-200
                                // responses, so a later initProducts tries again.
                                llLoadingBar.setVisibility(View.GONE);
                                loadingNow = false;
                                if (e == null) {
                                    RawHeaders headers = result.getHeaders();
                                    if (headers != null && headers.getResponseCode() == 200) {
                                        scannedCatalog.getCatalog().setProductList(result.getResult());
                                        // On an error or non-200 response this stays false, so
                                        // initProducts will retry.
                                        isDefaultListLoaded = true;
                                        // init binds the adapter to the list before the pager
                                        // fragment is told the products are loaded.
                                        init();
                                        getBuyerActivity().getPagerFragment().onProductsLoaded(BuyerListFragment.this);

                                    }
                                }
                            }
                        });

            } else {
                // Any exception while showing the message is swallowed, so initProducts returns
                // normally.
                try {
                    Utils.showMessage(getActivity(), getString(R.string.err_network));
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Requests the next page and, on status 200, appends it: the list returned by
     * addProductsToList goes to adapter.addToList together with the catalog's updated list.
     * Offline, it only shows an error message and leaves loadingNow false.
     */
    private void pullMoreData() {
        if (Utils.isNetworkAvailable(this.getActivity())) {
            loadingNow = true;
            progressBarFooter.setVisibility(View.VISIBLE);
            Ion.with(BuyerListFragment.this.getActivity())
                    .load(Catalog.getCatalogUrl(scannedCatalog, false))
                    .asJsonArray()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<JsonArray>>() {
                        @Override
                        public void onCompleted(Exception e, Response<JsonArray> result) {
                            progressBarFooter.setVisibility(View.GONE);
                            // Reset on every outcome, so after a failed request the next scroll to
                            // the end asks again.
                            loadingNow = false;
                            if (e == null) {
                                RawHeaders rw = result.getHeaders();
                                if (rw != null && rw.getResponseCode() == 200) {
                                    List<Product> pl = scannedCatalog.getCatalog().addProductsToList(result.getResult());
                                    adapter.addToList(scannedCatalog.getList(true), pl);
                                }
                            }
                        }
                    });
        } else {
            Utils.showMessage(getActivity(), getResources().getString(R.string.err_network));
        }
    }

    /**
     * Creates the adapter only on the first call, from scannedCatalog.getList(true); later calls
     * and rebuilt views reuse it. It also hides the footer progress bar and clears loadingNow.
     */
    private void init() {
        if (adapter == null) {
            adapter = new BuyerProductAdapter(getActivity(), scannedCatalog.getList(true));
        }
        lvCatalogItems.setAdapter(adapter);
        progressBarFooter.setVisibility(View.GONE);
        loadingNow = false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu,
                                    MenuInflater inflater) {
        // The item gets no id, so onOptionsItemSelected recognises it by comparing its title with
        // the same string resource.
        fav = menu.add(R.string.share_catalog);
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (TextUtils.equals(item.getTitle(), getActivity().getResources().getString(R.string.share_catalog))) {
            // The shared text pairs a title built from the catalog name and seller with a direct
            // link to the catalog, both taken from the fields set in initProducts.
            String s = QRHelper.getQRTitle(catalog.Name, seller);
            String direct = ServiceURL.getDirectLink(catalog, getActivity());
            ShareHelper.shareText(getActivity(), s, direct);
        }
        // The superclass result is returned in every case, including after sharing.
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called, which adds the share item.
        setHasOptionsMenu(true);
    }
}

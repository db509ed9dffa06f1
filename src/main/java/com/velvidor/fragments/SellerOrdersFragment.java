/*
 * Shows the signed-in seller's orders in a paged list, filtered by the status index and date
 * parameters that SellerOrdersActivity keeps in static fields. Each page comes from an Ion HTTP
 * request with an Authorization header built from the local user's login and password, and the
 * parsed orders replace the contents of mList, which the adapter displays directly. Two Handler
 * runnables poll while the fragment is resumed: rOrderLoad asks for orders newer than the head of
 * the list, and rOrderUpdateLoad sends known order IDs with their update times to fetch changed
 * orders. Both act only under the All filter. They start after the first page arrives or in
 * onResume, stop in onPause, and each request callback reposts its own runnable. loadingNow keeps
 * page requests from overlapping.
 */
package com.velvidor.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvidor.activities.base.BaseSellerTabActivity;
import com.velvidor.activities.base.SellerUpdateOrders;
import com.velvidor.activities.listviewadapters.OrderListAdapter;
import com.velvidor.activities.seller.SellerOrderDetailsActivity;
import com.velvidor.activities.seller.SellerOrdersActivity;
import com.velvidor.browser.v1.R;
import com.velvidor.callback.FragmentCallBack;
import com.velvidor.enums.OrderStatuses;
import com.velvidor.helpers.HttpResponseHelper;
import com.velvidor.model.LocalUser;
import com.velvidor.model.Order;
import com.velvidor.model.Seller;
import com.velvidor.model.SellerUser;
import com.velvidor.utils.AppSettings;
import com.velvidor.utils.SecurityHelper;
import com.velvidor.utils.Utils;
import com.google.gson.JsonArray;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.http.libcore.RawHeaders;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SellerOrdersFragment extends Fragment {

    /**
     * Taken from the host activity in onAttach; filterOrders in onCreate already needs it, so the
     * attach must come first.
     */
    private SellerUser sellerUser;
    private LocalUser localUser;
    /**
     * Delays in milliseconds for Handler.postDelayed, read once from AppSettings when the fragment
     * is constructed.
     */
    private int refreshTime = AppSettings.sellerOrderListrefreshInterval;
    private int updateTime = AppSettings.sellerOrderListUpdateInterval;
    /**
     * True while a page request is in flight; scroll paging and onResume check it, and the page
     * callback clears it on every outcome.
     */
    private boolean loadingNow = false;
    /**
     * True only for status index 0 (All); both polling runnables do nothing under any other
     * filter.
     */
    private boolean isALL = false;
    /**
     * Gates stopping polling in onPause and starting it in onResume and after a first page load.
     */
    private boolean isRereshing = true;
    /**
     * The same instance is handed to the adapter, so the code clears and refills it and calls
     * notifyDataSetChanged rather than assigning a new list.
     */
    private LinkedList<Order> mList;
    private ListView listview;
    private OrderListAdapter adapter;
    /**
     * The filter last chosen by filterOrders, reused when scrolling requests the next page.
     */
    private OrderStatuses currentStatus;
    private ProgressBar progressBarFooter;
    private ProgressDialog progressDialog;
    private Context context;
    private FragmentCallBack mcallback;
    private ProgressBar progressRefresh;
    private ImageView imgRefresh;
    private TextView txtSellerName;
    /**
     * Bound to the looper of the thread that constructs the fragment; both polling runnables run
     * there.
     */
    private final Handler mHandler = new Handler();
    View emptyListView;

    /**
     * While the list is empty it reposts itself every refreshTime; once there are orders it hands
     * the head order to newOrders, whose callback does the rescheduling. Under a non-All filter it
     * neither polls nor reposts.
     */
    Runnable rOrderLoad = new Runnable() {
        public void run() {
            if (mList == null || mList.size() <= 0) {
                mHandler.postDelayed(rOrderLoad, refreshTime);
            } else {
                Order ord = mList.get(0);
                if (isALL) {
                    newOrders(ord);
                }
            }
        }
    };
    /**
     * Same waiting pattern as rOrderLoad, but with updateTime; once orders exist, updateOrders'
     * callback takes over rescheduling.
     */
    Runnable rOrderUpdateLoad = new Runnable() {
        public void run() {
            if (mList == null || mList.size() <= 0) {
                mHandler.postDelayed(rOrderUpdateLoad, updateTime);
            } else {
                if (isALL) {
                    updateOrders();
                }
            }
        }
    };


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
        // The host must implement FragmentCallBack and extend BaseSellerTabActivity, or these
        // casts throw ClassCastException.
        mcallback = (FragmentCallBack) activity;
        sellerUser = ((BaseSellerTabActivity) activity).sellerUser;
        localUser = ((BaseSellerTabActivity) activity).localUser;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clears the filter-change flag so onViewCreated does not start a second load on top of
        // the one below.
        SellerOrdersActivity.isFilterChage = false;
        isRereshing = true;
        mList = new LinkedList<>();
        // The first page is requested here, before onCreateView has built the list and adapter.
        filterOrders();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_seller_orders, container, false);
        progressBarFooter = (ProgressBar) rootView.findViewById(R.id.progressBar_footer);
        listview = (ListView) rootView.findViewById(R.id.lvSellerOrders);
        emptyListView = rootView.findViewById(R.id.empty_list_view);
        imgRefresh = (ImageView) rootView.findViewById(R.id.img_refresh);
        progressRefresh = (ProgressBar) rootView.findViewById(R.id.progress_refresh);
        txtSellerName = (TextView) rootView.findViewById(R.id.txt_name);
        // Passed through Html.fromHtml so markup or entities in the seller name are rendered, not
        // shown literally.
        txtSellerName.setText(Html.fromHtml(String.format("%1$s", sellerUser.getUserSeller().Name)));
        adapter = new OrderListAdapter(getActivity(), R.layout.listview_order_list_item, mList, sellerUser.getUserSeller());
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(new ListView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
                // The clicked Order and the seller go to the details screen as intent extras,
                // which putExtra accepts only for Serializable or Parcelable types.
                Order order = (Order) listview.getItemAtPosition(position);
                Intent i = new Intent(getActivity(), SellerOrderDetailsActivity.class);
                i.putExtra("order_obj", order);
                i.putExtra("sellerUser_obj", sellerUser);
                startActivity(i);
            }
        });

        listview.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // For example, firstVisibleItem 10 and visibleItemCount 5 in a 15-item list give
                // lastInScreen 15, equal to totalItemCount, so the next page loads. Requiring
                // firstVisibleItem > 0 stops a short list that fits on screen from paging during
                // its first layout.
                int lastInScreen = firstVisibleItem + visibleItemCount;
                // load the next page when the end of the list is reached
                if ((firstVisibleItem > 0
                        && visibleItemCount > 0)
                        && (lastInScreen == totalItemCount) && !loadingNow && !sellerUser.getUserSeller().isOrderListFullyLoaded) {
                    // A next-page load: the footer spinner is shown instead of the blocking
                    // dialog, and no polling is started.
                    loadOrders(currentStatus, false);
                }
            }
        });

        imgRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drops the pending scheduled update so the manual refresh does not run alongside
                // it; the update callback posts a fresh run.
                mHandler.removeCallbacks(rOrderUpdateLoad);
                updateOrders();
            }
        });

        return rootView;
    }

    @Override
    public void onPause() {
        // Removes both pending runnables so nothing polls while the fragment is not resumed;
        // requests already sent still complete, and their callbacks repost only if isResumed().
        super.onPause();
        if(isRereshing){
            mHandler.removeCallbacks(rOrderLoad);
            mHandler.removeCallbacks(rOrderUpdateLoad);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skipped while a page load is running; a first load's callback posts both runnables
        // itself when it finishes and the fragment is resumed.
        if (isRereshing && !loadingNow) {
            mHandler.postDelayed(rOrderLoad, refreshTime);
            mHandler.postDelayed(rOrderUpdateLoad, updateTime);
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Set by the activity when the filter changes; the list is emptied and shown empty first,
        // then reloaded from the first page.
        if (SellerOrdersActivity.isFilterChage) {
            SellerOrdersActivity.isFilterChage = false;
            mList.clear();
            adapter.notifyDataSetChanged();
            filterOrders();
        }
    }

    /**
     * Resets the fully-loaded flag so scroll paging works again, then maps StatusSelectedIndex 0–4
     * to a status. Any other index matches no case, so nothing loads and currentStatus keeps its
     * previous value.
     */
    private void filterOrders() {
        if (sellerUser != null && sellerUser.getUserSeller() != null) {
            sellerUser.getUserSeller().isOrderListFullyLoaded = false;
        }
        switch (SellerOrdersActivity.StatusSelectedIndex) {
            case 0:
                Log.i("Debug", "Debug 0");
                currentStatus = OrderStatuses.All;
                isALL = true;
                loadOrders(currentStatus, true);
                break;
            case 1:
                Log.i("Debug", "Debug 1");
                currentStatus = OrderStatuses.Unpaid;
                isALL = false;
                loadOrders(currentStatus, true);
                break;
            case 2:
                Log.i("Debug", "Debug 2");
                currentStatus = OrderStatuses.Paid;
                isALL = false;
                loadOrders(currentStatus, true);
                break;
            case 3:
                Log.i("Debug", "Debug 3");
                currentStatus = OrderStatuses.Confirmed;
                isALL = false;
                loadOrders(currentStatus, true);
                break;
            case 4:
                Log.i("Debug", "Debug 4");
                currentStatus = OrderStatuses.Completed;
                isALL = false;
                loadOrders(currentStatus, true);
                break;
        }
    }


    /**
     * Without network it only shows an error message. When a load is already running, the call is
     * silently ignored. isLoadFirst chooses the dialog or the footer spinner and is also passed to
     * getOrdersUrlNew.
     */
    private void loadOrders(final OrderStatuses ordStatus, final boolean isLoadFirst) {
        if (Utils.isNetworkAvailable(getActivity())) {
            if (!loadingNow) {
                loadingNow = true;
                if (isLoadFirst) {
                    showProgress("Loading");
                } else {
                    progressBarFooter.setVisibility(View.VISIBLE);
                }
                Ion.with(getActivity())
                        .load(Seller.getOrdersUrlNew(sellerUser.getUserSeller(), ordStatus, SellerOrdersActivity.dateFilterParams, isLoadFirst))
                        .setHeader("Authorization", SecurityHelper.getB64Auth(localUser.Login, localUser.Password))
                        .asJsonArray()
                                // run a callback on completion
                        .withResponse()
                        .setCallback(new FutureCallback<Response<JsonArray>>() {
                            @Override
                            public void onCompleted(Exception e, Response<JsonArray> result) {
                                // The indicator that was shown is hidden before checking the
                                // result, so it also goes away on errors.
                                if (isLoadFirst) {
                                    closeProgress();
                                } else {
                                    progressBarFooter.setVisibility(View.GONE);
                                }
                                if (e == null) {
                                    RawHeaders status = result.getHeaders();
                                    if (HttpResponseHelper.checkUserResponseCode(status, getActivity())) {
                                        // mList is replaced wholesale by parseOrders' result for
                                        // next pages too, so whatever that result holds is exactly
                                        // what the list shows.
                                        mList.clear();
                                        mList.addAll(sellerUser.getUserSeller().parseOrders(result.getResult(), ordStatus));
                                        adapter.notifyDataSetChanged();
                                        // Polling starts only after the first page arrives,
                                        // because both runnables read mList and reschedule
                                        // themselves while it is empty; a page that comes after
                                        // onPause leaves it to onResume.
                                        if (isRereshing && isLoadFirst && isResumed()) {
                                            mHandler.postDelayed(rOrderLoad, refreshTime);
                                            mHandler.postDelayed(rOrderUpdateLoad, updateTime);
                                        }
                                        // The empty-list view is attached only when a first load
                                        // returns no orders.
                                        if(isLoadFirst && mList.size() == 0){
                                            listview.setEmptyView(emptyListView);
                                        }
                                    }
                                }
                                // Cleared on success, network error and rejected response code
                                // alike, so later scrolls and resumes can load again.
                                loadingNow = false;
                            }
                        });
            }
        } else {
            Utils.showMessage(getActivity(), getResources().getString(R.string.err_network));
        }
    }

    /**
     * Asks the server for orders fresher than the given order's ID, showing the host's progress
     * indicator via mcallback while the request runs. A non-empty result replaces the list; an
     * empty one leaves it unchanged. Without network nothing is sent and rOrderLoad is not
     * reposted here.
     */
    public void newOrders(Order order) {
        if (Utils.isNetworkAvailable(getActivity())) {
            mcallback.onProgress(true);
            Ion.with(context)
                    .load(Seller.loadFreshOrders(String.valueOf(order.ID)))
                    .setHeader("Authorization", SecurityHelper.getB64Auth(localUser.Login, localUser.Password))
                    .asJsonArray()
                            // run a callback on completion
                    .withResponse()
                    .setCallback(new FutureCallback<Response<JsonArray>>() {
                        @Override
                        public void onCompleted(Exception e, Response<JsonArray> result) {
                            mcallback.onProgress(false);
                            if (e == null) {
                                RawHeaders status = result.getHeaders();
                                if (HttpResponseHelper.checkUserResponseCode(status, getActivity())) {
                                    List<Order> orders = sellerUser.getUserSeller().parseNewOrders(result.getResult());
                                    if (!orders.isEmpty()) {
                                        mList.clear();
                                        mList.addAll(orders);
                                        adapter.notifyDataSetChanged();
                                    }
                                    // Rescheduled only on a valid response while resumed; a
                                    // network error or rejected response code stops new-order
                                    // polling until onResume or a new first load posts it again.
                                    // A run onResume posted meanwhile is dropped, so one chain
                                    // runs.
                                    mHandler.removeCallbacks(rOrderLoad);
                                    if (isResumed())
                                        mHandler.postDelayed(rOrderLoad, refreshTime);
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Collects the seller's known orders into two parallel arrays, in which index i of the ID
     * array and of the time array describe the same order. These are POSTed, and any orders
     * returned replace the list. With no known orders it sends nothing and does not reschedule.
     */
    private void updateOrders() {
        if (Utils.isNetworkAvailable(getActivity())) {
            HashMap<Integer, Order> mapOrders = sellerUser.getUserSeller().getSellerOrdersIds();
            // For example, orders 7 (update time 100) and 9 (update time 200) give orders {7, 9}
            // and times {100, 200}, in the map's iteration order, which is arbitrary but the same
            // for both arrays.
            int[] orders = new int[mapOrders.size()];
            long[] times = new long[mapOrders.size()];
            Iterator it = mapOrders.entrySet().iterator();
            if (it.hasNext()) {
                int i = 0;
                while (it.hasNext()) {
                    Map.Entry<Integer, Order> pair = (Map.Entry) it.next();
                    Order order = pair.getValue();
                    orders[i] = order.ID;
                    times[i] = order.getUpdateTime();
                    i++;
                }
                final SellerUpdateOrders ordersParam = new SellerUpdateOrders(orders, times);

                // The refresh icon is swapped for a spinner until the callback swaps them back,
                // whatever the outcome.
                progressRefresh.setVisibility(View.VISIBLE);
                imgRefresh.setVisibility(View.GONE);

                Ion
                        .with(getActivity())
                        .load("POST", Seller.updateOrdersUrl())
                        .setHeader("Authorization", SecurityHelper.getB64Auth(localUser.Login, localUser.Password))
                        .setJsonObjectBody(ordersParam)
                        .asJsonArray()
                                // run a callback on completion
                        .withResponse()
                        .setCallback(new FutureCallback<Response<JsonArray>>() {
                            @Override
                            public void onCompleted(Exception e, Response<JsonArray> result) {
                                progressRefresh.setVisibility(View.GONE);
                                imgRefresh.setVisibility(View.VISIBLE);
                                if (e == null) {
                                    RawHeaders status = result.getHeaders();
                                    if (HttpResponseHelper.checkUserResponseCode(status, getActivity())) {
                                        JsonArray jsonArray = result.getResult();
                                        // A null or empty response means nothing changed, so the
                                        // current list stays as it is.
                                        if (jsonArray != null && jsonArray.size() > 0) {
                                            mList.clear();
                                            mList.addAll(sellerUser.getUserSeller().parseUpdateOrders(jsonArray));
                                            adapter.notifyDataSetChanged();
                                            Log.i("Debug", "SellerOrdersFragment class - Order Updated");
                                        }
                                    }
                                    Log.i("Debug", "SellerOrdersFragment class - Order Updated1");
                                    // Scheduled whenever the request finished without an
                                    // exception while resumed, even if the response code was
                                    // rejected or nothing changed; a run onResume posted meanwhile
                                    // is dropped, so one chain runs.
                                    mHandler.removeCallbacks(rOrderUpdateLoad);
                                    if (isResumed())
                                        mHandler.postDelayed(rOrderUpdateLoad, updateTime);
                                }
                            }
                        });
            }
        }
    }

    /**
     * Builds a new non-cancelable dialog on each call and keeps only the latest in progressDialog,
     * which closeProgress dismisses.
     */
    private void showProgress(String loadMsg) {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(loadMsg);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void closeProgress() {
        if (progressDialog != null)
            progressDialog.dismiss();
    }

}

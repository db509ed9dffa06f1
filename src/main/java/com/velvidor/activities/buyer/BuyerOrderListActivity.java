/*
 * Lists the current device's orders page by page, fetching them with Ion as JSON arrays and
 * turning them into Order objects. initOrderList loads the first page into a fresh list and
 * adapter. The scroll listener calls pullMoreData to append further pages to both orderList and
 * the adapter. loadingNow keeps a single request in flight, and isOrderListFullyLoaded stops
 * paging once a page comes back shorter than AppSettings.orderListPageSize. The action bar refresh
 * button reruns the first-page load, and tapping an order opens its details.
 */
package com.velvidor.activities.buyer;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.velvidor.activities.base.BaseActionBarActivity;
import com.velvidor.activities.listviewadapters.BuyerOrderListAdapter;
import com.velvidor.browser.v1.R;
import com.velvidor.helpers.ControlHelper;
import com.velvidor.helpers.DeviceHelper;
import com.velvidor.helpers.DialogHelper;
import com.velvidor.model.Order;
import com.velvidor.utils.AppSettings;
import com.velvidor.utils.Utils;
import com.google.gson.JsonArray;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.http.libcore.RawHeaders;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.util.ArrayList;
import java.util.List;

public class BuyerOrderListActivity extends BaseActionBarActivity {
    ImageButton ibOrderRefresh;
    RelativeLayout loadingPanel;
    /**
     * All orders loaded so far; it is passed to Order.getOrderByDeviceId for every request, so
     * paging depends on it matching what has been fetched.
     */
    List<Order> orderList;
    ListView lvOrders;
    /**
     * Holds its own list, which starts with the first page; pullMoreData adds later pages to it as
     * well as to orderList.
     */
    BuyerOrderListAdapter orderListAdapter;
    public boolean isDefaultListLoaded;
    private LinearLayout llLoadingBar;
    private View viewFooter;
    /**
     * Set when a page returns fewer than orderListPageSize orders; it stops further scroll loads
     * until initOrderList resets it.
     */
    private boolean isOrderListFullyLoaded;
    /**
     * True while a first-page or next-page request is running, and set back to false at the end of
     * each callback whether the request succeeded or not.
     */
    private boolean loadingNow =false;


    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

         // Inflated once and added as a footer only while a next page is loading.
         viewFooter=getLayoutInflater().inflate(R.layout.product_list_footer_loading, null);
         lvOrders = (ListView) findViewById(R.id.lvOrders);

        lvOrders.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                                    long arg3) {

                arg1.setSelected(true);
                Order selectedOrder=(Order)lvOrders.getItemAtPosition(position);

                Intent orderDetails=new Intent(BuyerOrderListActivity.this,BuyerOrderDetailsActivity.class);
                orderDetails.putExtra("order_obj",selectedOrder);
                startActivity(orderDetails);

            }
        });
        llLoadingBar=(LinearLayout)findViewById(R.id.llLoadingBar);
        lvOrders.setOnScrollListener(new AbsListView.OnScrollListener() {

            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // For example, with 10 rows shown from index 25 out of 35 items, lastInScreen is
                // 35, which equals the total, so the next page is requested if nothing is loading
                // and more orders may exist. firstVisibleItem > 0 keeps a list that sits at its
                // top from loading more.
                int lastInScreen = firstVisibleItem + visibleItemCount;
                if ((firstVisibleItem > 0) && (visibleItemCount > 0)
                        && (lastInScreen == totalItemCount) &&!loadingNow && !isOrderListFullyLoaded) {

                    pullMoreData();
                }
            }

        });

        initOrderList(true);
    }
    private void pullMoreData() {
        // Without a network, a message is shown and no flags change, so the next scroll to the end
        // tries again.
        if(Utils.isNetworkAvailable(this)) {
            loadingNow =true;
            // The footer shows progress at the bottom of the list and is removed first in the
            // callback, whatever the outcome.
            lvOrders.addFooterView(viewFooter);
            Ion.with(this)
                .load(Order.getOrderByDeviceId(DeviceHelper.id(getApplicationContext()),orderList))
                .asJsonArray()
                .withResponse()
                .setCallback(new FutureCallback<Response<JsonArray>>() {
                    @Override
                    public void onCompleted(Exception e, Response<JsonArray> result) {
                        lvOrders.removeFooterView(viewFooter);
                        if (e == null) {
                            RawHeaders status = result.getHeaders();
                            // Only status 200 is accepted here; any other status, or an exception,
                            // adds nothing and shows no message.
                            if (status!=null && status.getResponseCode() == 200) {
                                List<Order> orders = Order.initOrders(result.getResult());
                                // For example, with a page size of 20, a page of 7 orders marks
                                // the list as complete, while exactly 20 leaves paging on, so one
                                // more request may return an empty page.
                                if(orders.size()<AppSettings.orderListPageSize){
                                    isOrderListFullyLoaded=true;
                                }
                                // Orders go into orderList, which the next request uses, and into
                                // the adapter, which shows them.
                                orderList.addAll(orders);
                                orderListAdapter.addToList(orders);
                            }
                        }
                        loadingNow =false;
                    }
                });
        } else {
            Utils.showMessage(this, getString(R.string.err_network));
        }
    }



    private  void setActionBar(){

        // Inflates with the action bar's themed context so the custom view matches the action bar
        // style.
        final LayoutInflater inflater = (LayoutInflater) actionBar.getThemedContext()
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        final View customActionBarView = inflater.
                inflate(R.layout.action_bar_buyer_order_list, null);
        ibOrderRefresh = (ImageButton) customActionBarView.findViewById(R.id.ibOrderRefreshBuyerList);
       loadingPanel = (RelativeLayout) customActionBarView.findViewById(R.id.loadingPanelBuyerList);

        ibOrderRefresh.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
              initOrderList(false);
            }
        });


        // The custom view is shown together with the title and home, not in place of them.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME);
        actionBar.setCustomView(customActionBarView);
    }

    protected void init() {


        setActionBar();
    }

    /**
     * Both the first load and refresh reset the list, adapter and end-of-list flag before
     * fetching; the refresh argument is not read. A refresh while a page is still loading is
     * ignored, as that page would go into the new list.
     */
    private void initOrderList(boolean refresh) {
        if (loadingNow)
            return;

        if(Utils.isNetworkAvailable(this)) {
            DialogHelper.debugMessage(getApplicationContext(),
                    "Buyer order List init ");
            // A fresh list and a cleared adapter make the old orders disappear at once while the
            // first page loads.
            orderList = new ArrayList<Order>();
        isDefaultListLoaded = false;
        isOrderListFullyLoaded = false;
        lvOrders.setAdapter(null);
        if (!isDefaultListLoaded && !loadingNow) {
            loadingNow =true;
            // The full loading bar is used only for the first page; later pages use the list
            // footer instead.
            llLoadingBar.setVisibility(View.VISIBLE);
            Ion.with(getApplicationContext())
                    .load(Order.getOrderByDeviceId(DeviceHelper.id(getApplicationContext()),orderList))
                    .asJsonArray()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<JsonArray>>() {
                        @Override
                        public void onCompleted(Exception e, Response<JsonArray> result) {
                            llLoadingBar.setVisibility(View.GONE);
                            if (e != null) {
                                ControlHelper.getToast(getApplicationContext(), R.string.error_code_14);
                            } else {
                                RawHeaders status = result.getHeaders();

                                // The first page accepts status 200 or 201, while pullMoreData
                                // accepts only 200.
                                if (status!=null && (status.getResponseCode() == 200 || status.getResponseCode() == 201)) {
                                    isDefaultListLoaded = true;
                                    // The adapter gets this separate list, so orderList and the
                                    // adapter's list are different objects, and pullMoreData has
                                    // to update both.
                                    List<Order> orders = new ArrayList<>(Order.initOrders(result.getResult()));
                                    if(orders.size()<AppSettings.orderListPageSize){
                                        isOrderListFullyLoaded=true;
                                    }

                                     orderList.addAll(orders);

                                    orderListAdapter = new BuyerOrderListAdapter(BuyerOrderListActivity.this, R.layout.listview_buyer_order_list_item, orders);
                                        lvOrders.setAdapter(orderListAdapter);
                                    // The empty view is set only when the first page returns no
                                    // orders.
                                    if(orderList.size()==0){
                                        lvOrders.setEmptyView(findViewById(R.id.tvEmptyOrders));

                                    }


                                } else {
                                    ControlHelper.getToast(getApplicationContext(), R.string.error_code_10);

                                }
                            }
                            // Cleared on every callback path, so a failed load does not block
                            // later refreshes or paging.
                            loadingNow =false;
                        }
                    });

        }
    } else {
        Utils.showMessage(this, getString(R.string.err_network));
    }

    }

    @Override
    protected void onPause() {
        super.onPause();

    }


    @Override
    protected void onResume() {
        super.onResume();

    }

    protected int getLayoutResourceId() {
        return R.layout.activity_buyer_order_list;
    }

}

/*
 * Lists orders for the admin one page at a time, filtered by a key/value map held in static
 * members that other classes can read and change without an instance. loadOrders builds a URL
 * whose offset is the number of orders already loaded, GETs a JSON array and appends the parsed
 * orders. listLoadingCallBack then binds or refreshes the adapter, which shares that same orders
 * list. Scrolling to the end loads the next page while haveMoreItems holds and no load is running;
 * refresh and onProgress clear the list so paging restarts at offset zero. Opening the filter
 * hides the list and puts AdminOrderListFilterFragment on the back stack.
 */
package com.velvidor.activities.admin;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvidor.activities.base.BaseAdminActivity;
import com.velvidor.activities.seller.SellerOrderDetailsActivity;
import com.velvidor.browser.v1.R;
import com.velvidor.callback.FragmentCallBack;
import com.velvidor.customControls.OrderStatusCircleTextView;
import com.velvidor.helpers.ControlHelper;
import com.velvidor.helpers.DateTimeHelper;
import com.velvidor.helpers.HttpResponseHelper;
import com.velvidor.helpers.QueryStringFilterHelper;
import com.velvidor.helpers.StringHelper;
import com.velvidor.model.Order;
import com.velvidor.utils.AppSettings;
import com.velvidor.utils.SecurityHelper;
import com.google.gson.JsonArray;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.service.ServiceURL;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdminOrderListActivity extends BaseAdminActivity implements FragmentCallBack {

	/**
	 * Accumulates every page loaded so far. Its size is the offset of the next request, and it is
	 * the list the adapter shows.
	 */
	List<Order> orders;
	
	LinearLayout llListActivityContent;
	
	ListView lvAllOrderList;
	View listFooter;
	TextView tvEmptyList;
	ProgressBar progressBarFooter;
	
	/**
	 * Set before each request and cleared in its callback, so the scroll listener won't start a
	 * second load while one is running.
	 */
	boolean loadingNow;
	String status = "all";
	/**
	 * Used both as the page size in the URL and as the divisor in haveMoreItems.
	 */
	int pageSize = AppSettings.listDefaultPageSize;
	AdminOrderListAdapter listAdapter;
	
	//FILTERS
	public static String FILTER_STATUS = "status";
	public static String FILTER_DATES = "dates";
	public static String FILTER_ESCROW = "escrow";
	public static String FILTER_SELLER = "seller";
	public static int StatusSelectedIndex = 0; //indicator of selected position for status filter list
	public static int TimeSelectedIndex = 0; //indicator of selected position for time filter list; 
	public static int SellerSelectedIndex = 0;
	public static ArrayList<String> sellerNames; //Store the list of sellers' names in filter box
	/**
	 * Static, so filters outlive this activity: a filter set on one visit stays for the next
	 * unless it is removed. addFilter stores values as strings.
	 */
	public static HashMap<String, Object> filters;
	/**
	 * Reset in onCreate because, being static, it would otherwise carry over the state of an
	 * earlier instance.
	 */
	public static boolean isFilterFragment = false;
	private FragmentManager fManager;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		isFilterFragment = false;
		fManager = getFragmentManager();
	}
	
	@Override
	protected int getLayoutResourceId(){
		return R.layout.activity_admin_order_list;
	}
	
	@Override
	protected void init() {
		// Must run before the first loadOrders, since the request URL is built from filters.
		checkIncomingFilters();
		
		llListActivityContent = (LinearLayout) findViewById(R.id.llListActivityContent);
		tvEmptyList = (TextView) findViewById(R.id.tvEmptyList);
		
		lvAllOrderList = (ListView) findViewById(R.id.lvOrdersList);
		// Inflated once with no parent; it is attached under the list only while a later page
		// loads.
		listFooter = getLayoutInflater().inflate(R.layout.product_list_footer_loading, null);
		progressBarFooter = (ProgressBar) findViewById(R.id.progressBarFooter);
		
		lvAllOrderList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				view.setSelected(true);
				Intent orderDetails = new Intent(AdminOrderListActivity.this, SellerOrderDetailsActivity.class);
				Order order = (Order) lvAllOrderList.getItemAtPosition(position);
				orderDetails.putExtra("order_obj", order);
				orderDetails.putExtra("sellerUser_obj", sellerUser);
				// Request code 4 is the one onActivityResult reloads on RESULT_OK.
				startActivityForResult(orderDetails, 4);
			}
		});
		
		lvAllOrderList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				int lastInScreen = firstVisibleItem + visibleItemCount;
				// firstVisibleItem > 0 means the list must have scrolled before a page is fetched
				// here; the first page comes from init. totalItemCount includes the footer while
				// it is attached.
				if(firstVisibleItem > 0 && visibleItemCount > 0) {
					if(lastInScreen == totalItemCount && !loadingNow){
						if(haveMoreItems())
							loadOrders();	
					}
				}	
			}
		});
		
		progressBarFooter.setVisibility(View.VISIBLE);
		loadOrders();
	}

	private void checkIncomingFilters() {
		// Without the extra, filters are left as they are. With it, true adds escrow=true and
		// false removes escrow.
		if(getIntent().hasExtra("escrow_filter")){
			if(getIntent().getBooleanExtra("escrow_filter", false))
				addFilter(FILTER_ESCROW, true);
			else
				removeFilter(FILTER_ESCROW);	
		}
	}
	
	public void onClickRefresh(View v){
		// Clearing orders puts the next request at offset zero, so the list reloads from the first
		// page. orders is non-null here because init's loadOrders has already created it.
		lvAllOrderList.setAdapter(listAdapter);
		progressBarFooter.setVisibility(View.VISIBLE);
		orders.clear(); 
		loadOrders();
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	switch(requestCode) {
    	 case (4) :
    	      if (resultCode == RESULT_OK) { 
    	    	  	// Loads from the current offset without clearing, so the rows already shown
    	    	  	// stay and the next page is appended.
    	    	  	loadOrders();
    	      }
    	      break; 
    	 }
    }
	
	private boolean haveMoreItems(){
		// An empty list, or a size that is an exact multiple of pageSize, may have more. With
		// pageSize 20: 0 or 40 loaded gives true, while 35 loaded gives false because the last
		// page was short.
		return orders.size() == 0 || orders.size() % pageSize == 0;
	}
	
	@Override
	public void onProgress(boolean isloading) {
	        // Removes the fragment in the filter container and shows the list again. With
	        // isloading true, the list is also cleared and reloaded from offset zero under the
	        // current filters.
	        getFragmentManager().beginTransaction().remove(getFragmentManager().findFragmentById(R.id.adminOrderFilterFragment)).commit();
	        llListActivityContent.setVisibility(View.VISIBLE);
	        if(isloading){
	            	lvAllOrderList.setAdapter(listAdapter);
	        		progressBarFooter.setVisibility(View.VISIBLE);
	        		orders.clear(); 
	        		loadOrders();
	        }
	        
	        isFilterFragment = false;
	}
	
	private void loadOrders(){
		if(orders == null)
			orders = new ArrayList<Order>();
		String url = getBaseUrlWithFilters();
		
		// The footer spinner is added only when appending to rows already on screen; the first
		// page relies on progressBarFooter instead.
		if(orders.size() > 0)
			lvAllOrderList.addFooterView(listFooter);
		
		loadingNow = true;
		
		Ion.with(this)
	     .load("GET", url)
	     .setHeader("Authorization", SecurityHelper.getB64Auth(localUser.Login, localUser.Password))
	     .asJsonArray() 
	     .withResponse()
	     .setCallback(new FutureCallback<Response<JsonArray>>() {
	         @Override
	         public void onCompleted(Exception e, Response<JsonArray> result) {
	        	if(e == null) {
	        		// A response with no exception that isn't ok only clears loadingNow and leaves
	        		// the list and the footer as they are.
	        		if(HttpResponseHelper.isResponseJsonArrayOk(result)){
	        			List<Order> newOrders = Order.initOrders(result.getResult());
	        			orders.addAll(newOrders);
	        			listLoadingCallBack(true);
	        		}
	        		loadingNow = false;
	        	} else {
	        		// A failed load shows its error and clears loadingNow, so a later scroll tries again.
	        		loadingNow = false;
	        		progressBarFooter.setVisibility(View.GONE);
	        		lvAllOrderList.removeFooterView(listFooter);
	        		ControlHelper.getToast(getApplicationContext(), R.string.error_code_10);
	        	}
	          }
	         });
	}
	
	private String getBaseUrlWithFilters() {
		// Example: with 20 orders loaded, pageSize 20 and filters {escrow="true"}, this gives
		// serverURL + "AdminDashboard/GetOrdersByFilters/20/20/?escrow=true". HashMap iteration
		// sets the order of the parameters. With no filters the URL ends in "?".
		String url = ServiceURL.serverURL.concat("AdminDashboard/GetOrdersByFilters/").concat(String.valueOf(orders.size())).concat("/").concat(String.valueOf(pageSize)).concat("/?");
		if(filters != null && filters.size() > 0) {
			for (Map.Entry<String, Object> entry : filters.entrySet())
			{
			    String key = entry.getKey();
			    String value = StringHelper.getURLEncode(String.valueOf(entry.getValue()));
			    
			    // The key is compared by reference, so only the FILTER_DATES constant itself
			    // matches. Its raw value is expanded by QueryStringFilterHelper into whole
			    // parameters, while every other value is URL-encoded into key=value.
			    if(key == FILTER_DATES)	{
			    	value = QueryStringFilterHelper.getFilterParamsByDate(String.valueOf(entry.getValue()));
			    	url = url.concat(value).concat("&");
			    }else {
			    	url = url.concat(key).concat("=").concat(value).concat("&");	
			    }
			}	
			// Drops the trailing '&' left after the last parameter.
			url = url.substring(0, url.length() - 1);
		}
		return url;
	}
	
	public void listLoadingCallBack(boolean isSuccess){
		if(isSuccess) {
			// The first success creates the adapter over the orders list itself, so later appends
			// to orders need only addToList to redraw. The footer is removed on both paths.
			if(listAdapter == null){
				listAdapter = new AdminOrderListAdapter(orders);
				lvAllOrderList.setAdapter(listAdapter);
				lvAllOrderList.removeFooterView(listFooter);
			}else{
				listAdapter.addToList(orders);
				lvAllOrderList.removeFooterView(listFooter);
			}
			progressBarFooter.setVisibility(View.GONE);
			// The empty label shows only when no orders are loaded in total, not merely when a
			// page comes back empty.
			tvEmptyList.setVisibility(orders.size() == 0 ? View.VISIBLE : View.GONE);
		}
	}
	
	@Override
    public void onBackPressed() {
        // An open filter is closed first; otherwise the screen finishes.
        if(isFilterFragment) {
        	llListActivityContent.setVisibility(View.VISIBLE);
        	isFilterFragment = false;
            // Pops the replace transaction that onClickFilterOrdersList put on the back stack,
            // which takes the filter fragment off the screen.
            fManager.popBackStack();
        } else {
            finish();
        }   
    }
	
	public void onClickFilterOrdersList(View v){
		// The flag stops a second filter fragment from being stacked while one is open.
		if(!isFilterFragment) {
			tvEmptyList.setVisibility(View.GONE);
			 isFilterFragment = true;
			
			 llListActivityContent.setVisibility(View.GONE);
			 FragmentTransaction ft = fManager.beginTransaction();
			 AdminOrderListFilterFragment fragment = new AdminOrderListFilterFragment();
		        ft.setCustomAnimations(R.anim.slide_in_right_new, R.anim.slide_out_right_new);
		        ft.addToBackStack(null);
		        ft.replace(R.id.adminOrderFilterFragment,  fragment);  
		        ft.commit();
		}
	}
	
	public static void addFilter(String filterName, Object filterValue) {
		if(filters == null) {
			filters = new HashMap<String, Object>();
		}
		// Stored as its string form, so true becomes "true", and a later put for the same name
		// replaces the old value.
		filters.put(filterName, String.valueOf(filterValue));
	}
	
	public static void removeFilter(String filterName) {
		// Does nothing when the name is absent or when filters was never created.
		if(filters != null && filters.containsKey(filterName)) {
			filters.remove(filterName);
		}
	}
	
	public static Object getValue(String filterName) {
		if(filters != null && filters.containsKey(filterName))
			return filters.get(filterName);
		else
			return null;
	}
	
	/**
	 * Binds each order to an admin_escrow_order_item row. values starts as the same list that is
	 * passed to the base ArrayAdapter, so appends to orders show up after notifyDataSetChanged.
	 */
	public class AdminOrderListAdapter extends ArrayAdapter<Order> {

		List<Order> values;
		static final int resource = R.layout.admin_escrow_order_item;
		
		public AdminOrderListAdapter(List<Order> orders) {
			super(getApplicationContext(), resource, orders);
			values = orders;
		}
		
		public void addToList(List<Order> fullList) {
			if (fullList != null && fullList.size() > 0) {
				// getView reads from values, while the row count comes from the list given to the
				// base ArrayAdapter; both are orders here. Null or empty input is ignored, so the
				// current rows stay.
				values = fullList;
				notifyDataSetChanged();
			}
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			ViewHolder holder;
			// A new row is inflated once and its views are cached in a ViewHolder tag; a recycled
			// convertView brings back its holder instead.
			if (rowView == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(resource, parent, false);
				holder = new ViewHolder();
				holder.txtOrderNumber = (TextView) rowView.findViewById(R.id.tvListOrderNumber);
				holder.txtOrderDate = (TextView) rowView.findViewById(R.id.tvListOrderDate);
				holder.txtOrderTotal = (TextView) rowView.findViewById(R.id.tvListOrderTotal);
				holder.txtStatus = (OrderStatusCircleTextView) rowView.findViewById(R.id.tvListOrderStatus);
				holder.btnSetSentOn = (Button) rowView.findViewById(R.id.btnSetSentOn);
				holder.btnSetSentOff = (Button) rowView.findViewById(R.id.btnSetSentOff);
				holder.btnSetReceivedOn = (Button) rowView.findViewById(R.id.btnSetReceivedOn);
				holder.btnSetReceivedOff = (Button) rowView.findViewById(R.id.btnSetReceivedOff);
				holder.tvListSellerName = (TextView) rowView.findViewById(R.id.tvListSellerName);
				holder.llEscrowButtonHolder = (LinearLayout) rowView.findViewById(R.id.llEscrowButtonHolder);
				
				rowView.setTag(holder);
			} else {
				holder = (ViewHolder) rowView.getTag();
			}
			final Order order = values.get(position);
			holder.txtOrderNumber.setText(String.valueOf(order.ID));
			holder.txtStatus.setContent(order);
			holder.txtOrderDate.setText(DateTimeHelper.getDateTimeStringByFormat(order.CreatedDate, "dd MMM yyyy"));
			holder.txtOrderTotal.setText(StringHelper.getPriceStringAltcoin(getApplicationContext(), order.getOrderTotalBTC(), order.getCheckoutCurrency()));
			holder.tvListSellerName.setText(order.Seller.Name);
			
			// Each sent and received pair shows exactly one button: On when all items are shipped
			// or received, otherwise Off. Non-escrow rows set the holder INVISIBLE, so it still
			// takes its space in the row.
			if(order.isEscrowCheckoutMode()) {
				holder.llEscrowButtonHolder.setVisibility(View.VISIBLE);
				
				if(order.isAllShipped()){
					holder.btnSetSentOn.setVisibility(View.VISIBLE);
					holder.btnSetSentOff.setVisibility(View.GONE);
				}else{
					holder.btnSetSentOn.setVisibility(View.GONE);
					holder.btnSetSentOff.setVisibility(View.VISIBLE);
				}
				
				if(order.isAllReceived()){
					holder.btnSetReceivedOn.setVisibility(View.VISIBLE);
					holder.btnSetReceivedOff.setVisibility(View.GONE);
				}else{
					holder.btnSetReceivedOn.setVisibility(View.GONE);
					holder.btnSetReceivedOff.setVisibility(View.VISIBLE);
				}
			}else {
				holder.llEscrowButtonHolder.setVisibility(View.INVISIBLE);
			}
			
			return rowView;
		}
	}

	/**
	 * Caches a row's views so each bind skips findViewById. Being static, it holds no reference to
	 * the activity.
	 */
	static class ViewHolder {
		TextView txtOrderNumber;
		TextView txtOrderDate;
		TextView txtOrderTotal;
		TextView tvListSellerName;
		OrderStatusCircleTextView txtStatus;
		Button btnSetSentOn;
		Button btnSetSentOff;
		Button btnSetReceivedOn;
		Button btnSetReceivedOff;
		LinearLayout llEscrowButtonHolder;
		
	}
	
}

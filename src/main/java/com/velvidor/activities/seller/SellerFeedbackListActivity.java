/*
 * Shows a seller's feedback as a paged list that grows as the user scrolls. loadFeedbacksForList
 * fetches one page, using getAllFeedbacksURL to ask for the rows after those already held in
 * feedbacksAll. It appends them and hands over to listLoadingCallBack, which creates the adapter
 * on the first success and refreshes it after that. The scroll listener asks for the next page,
 * with isLoadingNow and listIsFull stopping it while a request runs or once the last page has
 * come.
 */
package com.velvidor.activities.seller;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.velvidor.activities.base.BaseActionBarProtectedActivity;
import com.velvidor.activities.listviewadapters.SellerFeedbackListAdapter;
import com.velvidor.browser.v1.R;
import com.velvidor.helpers.HttpResponseHelper;
import com.velvidor.model.Feedback;
import com.velvidor.utils.AppSettings;
import com.velvidor.utils.Utils;
import com.google.gson.JsonArray;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.service.ServiceURL;

import java.util.ArrayList;

public class SellerFeedbackListActivity extends BaseActionBarProtectedActivity {
	
	ListView lvFeedbacks;
	LinearLayout llLoadingBar;
	 
	SellerFeedbackListAdapter adapter;
	
	View viewFooter;
	
	/**
	 * Every page loaded so far, in arrival order; its size is the row offset for the next request,
	 * and the adapter is built on it.
	 */
	public ArrayList<Feedback> feedbacksAll;
	
	/**
	 * Set when a scroll starts a load and cleared when the request ends, so scrolling keeps only
	 * one page request in flight.
	 */
	boolean isLoadingNow;
	/**
	 * Set once a page comes back shorter than AppSettings.feedbackPageSize, after which scrolling
	 * loads nothing more.
	 */
	public boolean listIsFull;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void init() {
		lvFeedbacks = (ListView) findViewById(R.id.lvFeedbacks);
		llLoadingBar = (LinearLayout) findViewById(R.id.llLoadingBar);

		// The loading footer sits under the rows while a page is being fetched.
		viewFooter = getLayoutInflater().inflate(R.layout.product_list_footer_loading, null);
		lvFeedbacks.addFooterView(viewFooter);
		
		loadFeedbacksForList();
		
		lvFeedbacks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
	        	Feedback feedback = adapter.getItem(position);
	        	view.setSelected(true);
	        	
	        	// Opens the details screen with the tapped feedback and the current seller as
	        	// extras.
	        	Intent feedbackDetails = new Intent(SellerFeedbackListActivity.this, SellerFeedbackDetailsActivity.class);
	        	feedbackDetails.putExtra("feedback_obj", feedback);
	        	feedbackDetails.putExtra("sellerUser_obj", sellerUser);
	        	startActivity(feedbackDetails);
	        }
	    });
		
		lvFeedbacks.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Load the next page once the end of the list is reached
				int lastInScreen = firstVisibleItem + visibleItemCount;
				// Because firstVisibleItem must be above 0, a list that fits on one screen never
				// triggers a load; totalItemCount includes the footer. Example: first 5, 10
				// visible and 15 in total gives lastInScreen 15, so a page is requested.
				if ((firstVisibleItem > 0) && (visibleItemCount > 0) && (lastInScreen == totalItemCount) && (!listIsFull) && (!isLoadingNow)) {	
					isLoadingNow = true;
					loadFeedbacksForList();
				}
			}
		});	
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.activity_seller_feedback_list;
	}
	
	public void listLoadingCallBack(boolean isSuccess) {
		if (isSuccess) {
			// On the first successful page the adapter is created over feedbacksAll and the
			// initial loading indicators are removed; later pages only push the grown list to the
			// adapter. A failed page changes nothing here.
			if (adapter == null) {
				adapter = new SellerFeedbackListAdapter(SellerFeedbackListActivity.this, feedbacksAll);		
				lvFeedbacks.setAdapter(adapter);
				lvFeedbacks.removeFooterView(viewFooter);
				llLoadingBar.setVisibility(View.GONE);
			} else {
				adapter.updateValues(feedbacksAll);
			}
		}
	}
	
	public void loadFeedbacksForList() {
		lvFeedbacks.addFooterView(viewFooter);
		
		// Only the first load finds no list; it creates the list and shows the full-screen loading
		// bar, while later pages rely on the footer alone.
		if (feedbacksAll == null) {
			feedbacksAll = new ArrayList<Feedback>();
			llLoadingBar.setVisibility(View.VISIBLE);
		}
		
		// With no network no request is made, so the footer, the loading bar and isLoadingNow go
		// at once; a later scroll asks again.
		if (Utils.isNetworkAvailable(getApplicationContext())) {
			Ion.with(getApplicationContext()).load(getAllFeedbacksURL()).asJsonArray().withResponse().setCallback(new FutureCallback<Response<JsonArray>>() {
				@Override
				public void onCompleted(Exception e, Response<JsonArray> result) {
					// The footer, the loading bar and isLoadingNow go on every outcome, so a failed
					// page can be asked again.
					lvFeedbacks.removeFooterView(viewFooter);
					llLoadingBar.setVisibility(View.GONE);
					// With an exception neither branch runs, so listLoadingCallBack is not called
					// and only isLoadingNow is cleared.
					if (e == null)  {
						if (HttpResponseHelper.isResponseJsonArrayOk(result)) {
							ArrayList<Feedback> listToAdd = Feedback.getFeedbacks(result.getResult());
							// A short page marks the end: with a page size of 20, a reply of 7
							// sets listIsFull, while a reply of exactly 20 leaves more to ask for,
							// even if the next reply is empty.
							if (listToAdd.size() < AppSettings.feedbackPageSize) {
								listIsFull = true;
							} 
							feedbacksAll.addAll(listToAdd);
							
							listLoadingCallBack(true);
						} else {
							listLoadingCallBack(false);					
						}
					}
					isLoadingNow = false;
				}
			});
		} else {
			lvFeedbacks.removeFooterView(viewFooter);
			llLoadingBar.setVisibility(View.GONE);
			isLoadingNow = false;
		}
	}
	
	public String getAllFeedbacksURL() {
		int currentRowIndex = 0;
		int pageSize = AppSettings.feedbackPageSize;
		// The offset is the number of rows already held: with 40 loaded and a page size of 20 the
		// path ends in Feedback/All/<seller ID>/40/20, and the offset is 0 before the first page.
		if (feedbacksAll != null && feedbacksAll.size() > 0) {
			currentRowIndex = feedbacksAll.size();
			pageSize = AppSettings.feedbackPageSize;
		}
		return ServiceURL.serverURL
				.concat("Feedback/All/")
				.concat(String.valueOf(sellerUser.getUserSeller().ID)).concat("/")
				.concat(String.valueOf(currentRowIndex)).concat("/")
				.concat(String.valueOf(pageSize));
	}
}

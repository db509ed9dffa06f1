/*
 * Shows the checkout choices for the inherited order. When the activity is created it fetches the
 * available nodes, parses them into CoinNode objects, and adds one full-width
 * CheckoutButtonLinearLayout per node to the container, each bound to that node and the order.
 */
package com.velvidor.activities.buyer;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.velvidor.activities.base.BaseBuyerActivity;
import com.velvidor.browser.v1.R;
import com.velvidor.customControls.modules.CheckoutButtonLinearLayout;
import com.velvidor.helpers.CheckoutHelper;
import com.velvidor.model.CoinNode;
import com.velvidor.utils.Utils;
import com.google.gson.JsonArray;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.util.Iterator;
import java.util.List;

public class BuyerOrderCheckoutListActivity extends BaseBuyerActivity {
	LinearLayout vButtonContainer;
	List<CoinNode> loadedNodes;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Found before getCheckoutList, whose callback adds the buttons to this container.
		this.vButtonContainer=(LinearLayout)findViewById(R.id.vButtonContainer);
		getCheckoutList();
	}
	
	private void getCheckoutList()
	{
		//call web api to get the list of available nodes
		if(Utils.isNetworkAvailable(this)){
		Ion.with(this).load(CheckoutHelper.getNodeAvailableUrl())
			.asJsonArray()
			.withResponse()
			.setCallback(new FutureCallback<Response<JsonArray>>(){

				@Override
				public void onCompleted(Exception e,
						Response<JsonArray> result) {
					// A failed request (timeout, server error, unreadable body) shows an error and
					// adds no buttons.
					if(e!=null || result.getResult()==null){
						Utils.showMessage(BuyerOrderCheckoutListActivity.this, getString(R.string.error_code_10));
						return;
					}
					// Parsing happens only after a response with a non-null body; an empty array
					// produces no buttons.
					List<CoinNode> nodes=CoinNode.GetNodes(result.getResult());
					loadCheckoutButtons(nodes);
					
				}
				
			});
		}else{
			Utils.showMessage(this, getString(R.string.err_network));
		}
	}

	/**
	 * Keeps the node list and appends buttons without clearing the container, so a second call
	 * would add a second set.
	 */
	private void loadCheckoutButtons(List<CoinNode> nodes) {
		loadedNodes=nodes;
		Iterator<CoinNode> i= nodes.iterator();
		while(i.hasNext())
		{
			CoinNode item=i.next();
			// Each button is built with the application context rather than the activity.
			CheckoutButtonLinearLayout button=new CheckoutButtonLinearLayout(this.getApplicationContext());
			button.setCheckoutButton(item, order);
			ViewGroup.LayoutParams lparams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			button.setLayoutParams(lparams);
			this.vButtonContainer.addView(button);
		}
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.activity_buyer_checkout_method;
	}
}

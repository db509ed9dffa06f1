/*
 * Lists sellers from the static BuyerFindTabActivity.mlist through a SellerListAdapter, and opens
 * BuyerActivity for the tapped row. refreshListView copies the shared list and hands the adapter
 * its snapshot, while searchItem leaves filtering to the adapter. The host activity must implement
 * BuyerFindCallBack; onAttach runs before onCreate, so the callback is ready when the adapter is
 * built.
 */
package com.velvidor.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.velvidor.activities.buyer.BuyerActivity;
import com.velvidor.activities.buyer.BuyerFindTabActivity;
import com.velvidor.activities.buyer.Share;
import com.velvidor.adapters.SellerListAdapter;
import com.velvidor.browser.v1.R;
import com.velvidor.callback.BuyerFindCallBack;
import com.velvidor.model.Seller;
import com.velvidor.utils.AppPreferences;

import java.util.ArrayList;
import java.util.List;

public class NearYouFragment extends Fragment implements AdapterView.OnItemClickListener{

	private ListView listView;
	private List<Seller> sellerList = null;
	private SellerListAdapter adapter = null;
	private BuyerFindCallBack mcallback; 

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the host activity does not implement BuyerFindCallBack.
		mcallback = (BuyerFindCallBack) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sellerList = new ArrayList<Seller>();
		// Built in onCreate rather than onCreateView, so the adapter and its data survive the view
		// being recreated.
		adapter = new SellerListAdapter(getActivity(),sellerList,mcallback);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_near_you, container,
				false);

		listView = (ListView)rootView.findViewById(R.id.list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);


		return rootView;
	}



	/**
	 * Must run after onCreate, which creates the list and the adapter.
	 */
	public void refreshListView(){
		sellerList.clear();
		sellerList.addAll(BuyerFindTabActivity.mlist);
		adapter.setOriginalList(BuyerFindTabActivity.mlist);
		adapter.notifyDataSetChanged();
	}

	public void searchItem(CharSequence cText){
		adapter.filter(cText);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		AppPreferences.getInstance(getActivity()).setIsThisSellerOnly(false);
		AppPreferences.getInstance(getActivity()).setThisSellerId(-1);
		Share.buyer_activity_call = true;
		Share.buyer_scanned_act = true;
		// Stores the tapped seller's address in Share.buyer_catalog, alongside the same flags the
		// map sets for a marker tap.
		Share.buyer_catalog = sellerList.get(position).Address;
		Share.item_scan_error_msg = 1;
		Intent ii = new Intent(getActivity(), BuyerActivity.class);
		startActivity(ii);
	}

}

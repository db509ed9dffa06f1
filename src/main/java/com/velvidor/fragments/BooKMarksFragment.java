/*
 * Shows the current device's bookmarks in a list, lets the host filter it, and opens the buyer
 * screen for a tapped bookmark's seller. The fragment owns one bookmark list, and the adapter is
 * built on that list in onCreate. refreshListView refills the list in place from
 * BuyerFindTabActivity.currentDevice, so the adapter never needs a new list. The host activity
 * must implement BuyerFindCallBack, which is handed to the adapter.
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
import com.velvidor.adapters.BookMarksAdapter;
import com.velvidor.browser.v1.R;
import com.velvidor.callback.BuyerFindCallBack;
import com.velvidor.model.Bookmark;
import com.velvidor.utils.AppPreferences;

import java.util.ArrayList;
import java.util.List;

public class BooKMarksFragment extends Fragment implements AdapterView.OnItemClickListener
{
	private ListView listView;
	/**
	 * Same list object the adapter holds; it is refilled in place, never replaced.
	 */
	private List<Bookmark> bookmarks = null;
	private BookMarksAdapter adapter = null;
	private BuyerFindCallBack mcallback;

	public BooKMarksFragment()
	{
	}

	@Override
	public void onAttach(Activity activity)
	{
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		super.onAttach(activity);
		mcallback = (BuyerFindCallBack) activity;
	}

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		bookmarks = new ArrayList<Bookmark>();
		// onAttach runs before onCreate, so mcallback is already set here.
		adapter = new BookMarksAdapter(getActivity(), bookmarks, mcallback);

	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_book_marks, container, false);
		listView = (ListView) rootView.findViewById(R.id.list);

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		return rootView;
	}

	public void refreshListView()
	{
		// Clearing first means an empty or null bookmark list leaves the backing list empty, and
		// the adapter is given and shown that list either way.
		bookmarks.clear();
		// Reads shared static state, so the device must be set before refreshing.
		List<Bookmark> list = BuyerFindTabActivity.currentDevice.getBookmarks();

		if (list != null && list.size() > 0)
		{
			bookmarks.addAll(list);
		}
		adapter.setOriginalList(bookmarks);
		adapter.notifyDataSetChanged();

	}

	public void searchItem(CharSequence Text)
	{
		adapter.filter(Text);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Turns off the this-seller-only preference and sets its seller id to -1 before the buyer
		// screen opens.
		AppPreferences.getInstance(getActivity()).setIsThisSellerOnly(false);
		AppPreferences.getInstance(getActivity()).setThisSellerId(-1);
		// Sets static Share values before starting BuyerActivity; buyer_catalog gets the seller
		// address of the bookmark at the tapped position in the backing list.
		Share.buyer_activity_call = true;
		Share.buyer_scanned_act = true;
		Share.buyer_catalog = bookmarks.get(position).seller.Address;
		Share.item_scan_error_msg = 1;
		Intent ii = new Intent(getActivity(), BuyerActivity.class);
		startActivity(ii);
	}

}

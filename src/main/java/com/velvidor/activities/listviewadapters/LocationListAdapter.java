/*
 * Builds the rows of a seller's location list: each row shows a location's name and a button that
 * opens a QR code for that location and the seller given to the constructor. Rows are recycled
 * through a ViewHolder kept in the view's tag, so the lookups by id happen only when a row is
 * first inflated.
 */
package com.velvidor.activities.listviewadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velvidor.browser.v1.R;
import com.velvidor.helpers.QRHelper;
import com.velvidor.model.Seller;
import com.velvidor.model.SellerLocation;

import java.util.List;

public class LocationListAdapter extends ArrayAdapter<SellerLocation> {
	
	Context context;
	int resource;
	List<SellerLocation> values;
	Seller seller;
	
	public LocationListAdapter(Context cntx, int resource_id, List<SellerLocation> values, Seller _seller) {
		super(cntx, resource_id, values);
		this.context = cntx;
		this.resource = resource_id;
		this.values = values;
		this.seller = _seller;
	}
	
	/**
	 * Holds a row's child views so a recycled row skips findViewById; it is stored with setTag and
	 * read back with getTag.
	 */
	static class ViewHolder {
		TextView txtLocationName;
		ImageButton btnLocationQrPopup;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		// recycle views
		ViewHolder holder;
		
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(this.resource, parent, false);
			//get view elements to local holder
			holder = new ViewHolder();
			holder.txtLocationName = (TextView) rowView.findViewById(R.id.tvLocationListName);
			holder.btnLocationQrPopup = (ImageButton) rowView.findViewById(R.id.btnLocationQrPopup);
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}
		
		// Even positions get the first selector and odd ones the second, e.g. position 3 gives
		// list_item_selector_2; both branches set it because a recycled row keeps its old
		// background.
		if (position%2 == 0) {
			rowView.setBackgroundResource(R.drawable.list_item_selector_1);
		}
		else {
			rowView.setBackgroundResource(R.drawable.list_item_selector_2);
		}
		
		//set data
		final SellerLocation location = values.get(position);
		holder.txtLocationName.setText(location.getName());
		// A new listener is set on each bind so a recycled row's button refers to the location now
		// shown, not the one the row was built for.
		holder.btnLocationQrPopup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				QRHelper.showQrCode(context, location, seller);
			}
		});
		
		return rowView;
	}

}

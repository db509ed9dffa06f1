/*
 * Backs a spinner of SpinnerCategoryItem entries and hides the last entry from the count. The
 * closed spinner view is only inflated and gets no item data. Drop-down rows show each item's
 * title in a CheckedTextView. The list can be swapped through setDataSource.
 */
package com.velvidor.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.velvidor.browser.v1.R;
import com.velvidor.model.SpinnerCategoryItem;

import java.util.List;

public class SpinnerCategoryAdapter extends BaseAdapter{
	
	private final static String TAG = SpinnerCategoryAdapter.class.getSimpleName();
	
	private List<SpinnerCategoryItem> dataSource;
	
	public SpinnerCategoryAdapter(){
		
	}
	
	public SpinnerCategoryAdapter(List<SpinnerCategoryItem> dataSource){
		this.dataSource = dataSource;
	}

	public List<SpinnerCategoryItem> getDataSource() {
		return dataSource;
	}

	public void setDataSource(List<SpinnerCategoryItem> dataSource) {
		this.dataSource = dataSource;
	}

	@Override
	public int getCount() {
		// A null data source counts as zero items.
		int count = 0;
		if(dataSource != null){
			count = dataSource.size();
		}
		
		// the last item is not shown
		if(count > 0){
			// For example, 5 items give a count of 4, positions 0 to 3; a single item gives 0.
			count--;	
		}
		
		return count;
	}

	@Override
	public SpinnerCategoryItem getItem(int position) {
		
		// Positions index the list directly, so the hidden item is the one at index size minus
		// one.
		return dataSource.get(position);
	}

	@Override
	public long getItemId(int position) {
		
		// Every item reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.spinner_category_item, parent, false);
		}
		
		return convertView;
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.spinner_category_drop_down_item, parent, false);
		}
		
		SpinnerCategoryItem item = getItem(position);
		// When the item or its title is null, a recycled row keeps whatever title it showed
		// before.
		if(item != null && item.getTitle() != null){
			CheckedTextView title = (CheckedTextView)convertView.findViewById(R.id.category_title);
			title.setText(item.getTitle());
		}
		
		return convertView;
	}

}

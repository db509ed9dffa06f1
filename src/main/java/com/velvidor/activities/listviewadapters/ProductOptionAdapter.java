/*
 * Lists a product's attributes: each row shows the attribute's name, its values and its additional
 * parameters as text, plus a button that removes the attribute. The remove button deletes from the
 * same list object given to the constructor, so the caller's list changes too, and the adapter
 * then redraws.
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
import com.velvidor.model.ProductAttribute;

import java.util.List;

public class ProductOptionAdapter extends ArrayAdapter<ProductAttribute> {
	
	Context context;
	int resource;
	List<ProductAttribute> values;
	
	public ProductOptionAdapter(Context cntx, int resource_id, List<ProductAttribute> options) {
		super(cntx, resource_id, options);
		this.context = cntx;
		this.resource = resource_id;
		this.values = options;
	}
	
	static class ViewHolder {
		ImageButton ibRemoveOptionValue;
		TextView tvProductOption;
		TextView tvOptionValues;
		TextView tvOptionAdditionals;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		// recycle views
		ViewHolder holder;
		
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(this.resource, parent, false);
			//get view elements to local holder
			holder = new ViewHolder();
			holder.tvProductOption = (TextView) rowView.findViewById(R.id.tvProductOption);
			holder.tvOptionValues = (TextView) rowView.findViewById(R.id.tvOptionValues);
			holder.tvOptionAdditionals = (TextView) rowView.findViewById(R.id.tvOptionAdditionals);
			holder.ibRemoveOptionValue = (ImageButton) rowView.findViewById(R.id.ibRemoveOptionValue);
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}

		// Every row uses the same background, unlike the lists that alternate by position.
		rowView.setBackgroundResource(R.drawable.list_item_selector_2);
		//set data
		ProductAttribute attribute = values.get(position);
		holder.tvProductOption.setText(attribute.getName());
		holder.tvOptionValues.setText(attribute.getValuesAsString());
		holder.tvOptionAdditionals.setText(attribute.getAdditionalParamsAsString());
		
		// The listener captures the position from this bind and is replaced on each bind. After
		// notifyDataSetChanged redraws the list, every button holds its row's new position; e.g.
		// removing index 1 of three makes the row that was at index 2 rebind with position 1.
		holder.ibRemoveOptionValue.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				values.remove(position);
				ProductOptionAdapter.this.notifyDataSetChanged(); 
			}
		});
		
		return rowView;
	}
}

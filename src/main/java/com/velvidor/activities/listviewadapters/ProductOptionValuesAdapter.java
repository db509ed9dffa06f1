/*
 * Lists the values of one product attribute, each with its extra price in the seller's currency
 * and a button that removes that value from the list passed in. Rows alternate backgrounds by
 * position and are recycled through a ViewHolder kept in the view tag.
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
import com.velvidor.helpers.CurrencyHelper;
import com.velvidor.model.ProductAttributeValue;
import com.velvidor.model.Seller;

import java.util.List;

public class ProductOptionValuesAdapter extends ArrayAdapter<ProductAttributeValue> {

    Context context;
    int resource;
    List<ProductAttributeValue> values;
    /**
     * Supplies only the currency symbol for the price text, so it must be non-null before any row
     * is drawn.
     */
    Seller seller;

    public ProductOptionValuesAdapter(Context cntx, int resource_id,
                                      List<ProductAttributeValue> options, Seller seller) {
        super(cntx, resource_id, options);
        this.context = cntx;
        this.resource = resource_id;
        this.values = options;
        this.seller = seller;
    }

    static class ViewHolder {
        TextView txtOptionValue;
        TextView txtOptionValuePrice;
        ImageButton ibRemoveOptionValue;

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // recycle views
        ViewHolder holder;

        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(this.resource, parent, false);
            //get view elements to local holder
            holder = new ViewHolder();
            holder.txtOptionValue = (TextView) rowView.findViewById(R.id.tvOptionValue);
            holder.txtOptionValuePrice = (TextView) rowView.findViewById(R.id.tvOptionValuePrice);
            // The button field is bound to the view with id ibAddOptionValue; the click handler
            // below uses it to remove a value.
            holder.ibRemoveOptionValue = (ImageButton) rowView.findViewById(R.id.ibAddOptionValue);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }
        // Even positions use list_item_selector_1 and odd ones list_item_selector_2, e.g. the
        // first row (position 0) gets selector_1.
        if (position % 2 == 0) {
            rowView.setBackgroundResource(R.drawable.list_item_selector_1);
        } else {
            rowView.setBackgroundResource(R.drawable.list_item_selector_2);
        }
        //set data
        ProductAttributeValue attributeValue = values.get(position);
        holder.txtOptionValue.setText(attributeValue.getAttributeValue());
        // The additional price is formatted by CurrencyHelper with the seller's symbol, not a
        // currency stored on each value.
        holder.txtOptionValuePrice.setText(CurrencyHelper.showCurrency(attributeValue.getAdditionalPrice(), seller.getCurrencySymbol()));

        holder.ibRemoveOptionValue.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Removes by the position captured at bind time and then refreshes; the refresh
                // rebinds each row, so the buttons get current positions.
                values.remove(position);
                ProductOptionValuesAdapter.this.notifyDataSetChanged();
            }
        });


        return rowView;
    }
}

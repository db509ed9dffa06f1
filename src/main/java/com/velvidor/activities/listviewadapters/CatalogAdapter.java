/*
 * Renders a seller's catalog of products. Each row shows the name, description and SKU, a price in
 * bitcoin at the user's chosen level, and a price in the product's own currency and symbol. The
 * bitcoin level is read once, when the adapter is built.
 */
package com.velvidor.activities.listviewadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velvidor.browser.v1.R;
import com.velvidor.helpers.StringHelper;
import com.velvidor.model.Product;
import com.velvidor.utils.BitcoinLevel;
import com.velvidor.utils.UserPreferences;

import java.util.List;

public class CatalogAdapter extends ArrayAdapter<Product>
{
	
	Context 			context;
	int 				resource;
	List<Product> 	values;
	/**
	 * Read once from user preferences in the constructor, so a later change to the preference
	 * takes effect only in a newly created adapter.
	 */
	BitcoinLevel 		BitcoinLevelSetting;
	
    static class ViewHolder 
    {
        TextView txtCatalogItemName;
        TextView txtCatalogItemDescription;
        TextView txtCatalogItemSKU;
        TextView txtCatalogItemPrice;
        TextView txtCatalogItemPriceCustom;
       
    }		
 	
	public CatalogAdapter(Context cntx, int resource_id, List<Product> list)
	{
		super (cntx, resource_id, list);
		context = cntx;
		resource = resource_id;
		values = list;
		
		BitcoinLevelSetting = UserPreferences.GetBitcoinPreference(context);
	}
      
  @Override
   public View getView(int position, View convertView, ViewGroup parent) 
  {
    
	View rowView = convertView;
	ViewHolder holder;
	
	// A row is inflated only when there is no recycled view; otherwise its cached holder is
	// reused.
	if(rowView == null)
	{
		LayoutInflater inflater = 
			      (LayoutInflater)	context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rowView = inflater.inflate(resource, parent, false);
					
		holder = new ViewHolder();
		holder.txtCatalogItemName = (TextView) rowView.findViewById(R.id.tvCatalogItemName);
		holder.txtCatalogItemSKU = (TextView) rowView.findViewById(R.id.tvCatalogItemSKU);
		holder.txtCatalogItemDescription = (TextView) rowView.findViewById(R.id.tvCatalogItemDescription);
		holder.txtCatalogItemPrice = (TextView) rowView.findViewById(R.id.tvCatalogItemPrice);
		holder.txtCatalogItemPriceCustom = (TextView) rowView.findViewById(R.id.tvCatalogItemPriceCustom);
		rowView.setTag(holder);
	}
	else
	{
		holder = (ViewHolder) rowView.getTag();
	}
   
    if(position % 2 == 0)
	{
    	rowView.setBackgroundResource(R.drawable.list_item_selector_2);
	}
	else 
	{
	    rowView.setBackgroundResource(R.drawable.list_item_selector_2);
	}   
      
    final Product product = values.get(position);
    
    holder.txtCatalogItemName.setText(product.Name);
    holder.txtCatalogItemDescription.setText(product.Description);
    // The bitcoin price is formatted with the stored level. The second price combines the
    // product's amount and symbol through StringHelper and is then passed through %1$s.
    holder.txtCatalogItemPrice.setText(StringHelper.getPriceStringBTC(product.Price.AmountBTC, BitcoinLevelSetting));
    holder.txtCatalogItemPriceCustom.setText(String.format("%1$s", StringHelper.getPriceString(product.Price.Amount, product.Price.Symbol)));
    holder.txtCatalogItemSKU.setText(product.SKU);
    
    return rowView;
    
  }
}

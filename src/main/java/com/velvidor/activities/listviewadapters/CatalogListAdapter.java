/*
 * Renders a seller's list of catalogs. Each row shows the catalog name, with a smaller "(default)"
 * tag on the default catalog, the number of products, and a button that shows a QR code for that
 * catalog and the seller given to the constructor.
 */
package com.velvidor.activities.listviewadapters;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velvidor.browser.v1.R;
import com.velvidor.helpers.QRHelper;
import com.velvidor.model.Catalog;
import com.velvidor.model.Seller;

import java.util.List;

public class CatalogListAdapter extends ArrayAdapter<Catalog>
{
	
	Context 			context;
	int 				resource;
	List<Catalog> 	values;
	/**
	 * The seller whose catalogs are listed; it is passed with each catalog to the QR popup.
	 */
	Seller				seller;
	
    static class ViewHolder 
    {
        TextView txtCatalogName;
        TextView tvCatalogListProductQty;
        ImageButton btnQrPopup;
    }		
 	
	public CatalogListAdapter(Context cntx, int resource_id, List<Catalog> list, Seller seller)
	{
		super (cntx, resource_id, list);
		context = cntx;
		resource = resource_id;
		values = list;
		this.seller = seller;
	}
      
  @Override
   public View getView(int position, View convertView, ViewGroup parent) 
  {
    
	View rowView = convertView;
	ViewHolder holder;
	
	// A row is inflated only when there is no recycled view; otherwise the holder stored in its
	// tag is reused.
	if(rowView == null)
	{
		LayoutInflater inflater = 
			      (LayoutInflater)	context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rowView = inflater.inflate(resource, parent, false);
					
		holder = new ViewHolder();
		holder.txtCatalogName = (TextView) rowView.findViewById(R.id.tvCatalogListName);
		holder.tvCatalogListProductQty = (TextView) rowView.findViewById(R.id.tvCatalogListProductQty);
		holder.btnQrPopup = (ImageButton) rowView.findViewById(R.id.btnQrPopup);
		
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
      
    final Catalog catalog = values.get(position);

    // The name and the suffix pass through Html.fromHtml together. A default catalog named Main
    // renders as Main followed by a smaller "(default)", and any markup in the name itself is
    // parsed as well.
    Spanned catalogName = Html.fromHtml(catalog.Name + (catalog.IsDefault ?  String.format("<small> (%1s)</small>", "default") : ""));
    
    holder.txtCatalogName.setText(catalogName);
    // A count of 3 shows as "3 products".
    holder.tvCatalogListProductQty.setText(String.format("%1$s products", catalog.getProductCount()));
    
    // The listener is attached again on each bind, so a recycled row opens the QR code of the
    // catalog it now shows.
    holder.btnQrPopup.setOnClickListener(new View.OnClickListener()
    {
		
		public void onClick(View v)
		{
			QRHelper.showQrCode(context, catalog, seller );
		}
	});
        
    return rowView;
    
  }
}

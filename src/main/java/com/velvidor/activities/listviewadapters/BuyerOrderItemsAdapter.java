/*
 * Renders the lines of one order for the buyer. Each row shows the quantity, the product name, the
 * line total in the order's checkout currency, and an option line when the item has attributes. It
 * also shows a thumbnail loaded with Ion, or a no-image drawable when the item has no image. The
 * adapter is built from an Order and shows that order's Items list.
 */
package com.velvidor.activities.listviewadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvidor.browser.v1.R;
import com.velvidor.helpers.ImageHelper;
import com.velvidor.helpers.StringHelper;
import com.velvidor.model.Order;
import com.velvidor.model.OrderItem;
import com.velvidor.utils.BitcoinLevel;
import com.koushikdutta.ion.Ion;

import java.util.List;

public class BuyerOrderItemsAdapter extends ArrayAdapter<OrderItem>
{

	Context 			context;
	int 				resource;
	List<OrderItem> 	values;
	Order				order;
	BitcoinLevel 		BitcoinLevelSetting;
	
    static class ViewHolder 
    {
        TextView tvProductQty;
        TextView txtPrice;
        TextView txtName;
        ImageView imgProductListImage;
        TextView tvBuyerOrderItemOption;
    }		
 	
	/**
	 * The adapter and values share the order's Items list. The order is kept so each row can price
	 * its line in the checkout currency.
	 */
	public BuyerOrderItemsAdapter(Context cntx, int resource_id, Order _order)
	{
		super (cntx, resource_id, _order.Items);
	
		context = cntx;
		resource = resource_id;
		values = _order.Items;
		order = _order;
	}
      
  @Override
   public View getView(int position, View convertView, ViewGroup parent) 
  {
    
	View rowView = convertView;
	ViewHolder holder;
	
	// A row is inflated and given a holder only when there is no recycled view; otherwise the
	// stored holder is reused.
	if(rowView == null)
	{
		LayoutInflater inflater = 
			      (LayoutInflater)	context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rowView = inflater.inflate(resource, parent, false);
					
		holder = new ViewHolder();
		holder.tvProductQty = (TextView) rowView.findViewById(R.id.tvOrderItemQty);
		holder.txtName = (TextView) rowView.findViewById(R.id.tvOrderItemProductName);
		holder.txtPrice = (TextView) rowView.findViewById(R.id.tvOrderItemProductPrice);
		holder.imgProductListImage = (ImageView) rowView.findViewById(R.id.imgProductListImage);
		holder.tvBuyerOrderItemOption = (TextView) rowView.findViewById(R.id.tvBuyerOrderItemOption);
		rowView.setTag(holder);
	}
	else
	{
		holder = (ViewHolder) rowView.getTag();
	}
       
    final OrderItem orderItem = values.get(position);
    
    // The %1$s pattern prints Qty in its string form, so a quantity of 3 shows as "3".
    holder.tvProductQty.setText(String.format("%1$s", orderItem.Qty));
    holder.txtName.setText(orderItem.ProductName);
    // The line total comes from getPriceTotalBTC and is formatted by StringHelper for the order's
    // checkout currency.
    holder.txtPrice.setText(StringHelper.getPriceStringAltcoin(context, orderItem.getPriceTotalBTC(), order.getCheckoutCurrency()));

	// The option line is shown only when the item has attributes, and it is hidden again when a
	// recycled row shows an item without them.
	if (orderItem.hasAttributes())
	{
		holder.tvBuyerOrderItemOption.setText(orderItem.getOptionTextByAttributes());
		holder.tvBuyerOrderItemOption.setVisibility(View.VISIBLE);
	}
	else
		holder.tvBuyerOrderItemOption.setVisibility(View.GONE);
    
    // Items with an image load their list thumbnail through Ion. Other items get the no-image
    // drawable, which also replaces a bitmap left on a recycled row.
    if (orderItem.hasImage())
    {
    	Ion.with(context)
    	.load(ImageHelper.getImageURLThumbList(orderItem.ImageName))
    	.withBitmap().intoImageView(holder.imgProductListImage);
    }
    else
    {
    	holder.imgProductListImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_no_image_available));
    }
    

    
    return rowView;
    
  }
  
}

/*
 * Renders a list of alternative coins. Each row shows the coin's name, its image, and the price
 * converted into that coin. The converted price comes from the single amount given to the
 * constructor, divided by each coin's rate. Two buttons let the user mark or unmark a coin as
 * highlighted. Highlighting and the row position decide the row background, and the first row is
 * always gray.
 */
package com.velvidor.activities.listviewadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvidor.browser.v1.R;
import com.velvidor.helpers.ImageHelper;
import com.velvidor.model.AltCoins;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

public class AltCoinsItemsAdapter  extends ArrayAdapter<AltCoins>
{
	
	Context 			context;
	int 				resource;
	List<AltCoins> 		values;
	/**
	 * The single amount that every row converts into its coin by dividing by that coin's rate.
	 */
	BigDecimal price;
	
    /**
     * Caches the row's views in the row tag so recycled rows can reuse them.
     */
    static class ViewHolder 
    {
    	ImageView imgAltcoinListImage;
        TextView tvAltcoinName;
        TextView tvAltCoinPrice;
        ImageButton btnSetHlOn, btnSetHlOff;
    }		
 	
	public AltCoinsItemsAdapter(Context cntx, int resource_id, List<AltCoins> list, BigDecimal price)
	{
		super (cntx, resource_id, list);
		context = cntx;
		resource = resource_id;
		values = list;
		this.price = price;
	}
      
  @Override
   public View getView(int position, View convertView, ViewGroup parent) 
  {
    
	View rowView = convertView;
	ViewHolder holder;
	
	// A row is inflated only when there is no view to recycle; otherwise the cached holder is
	// reused.
	if(rowView == null)
	{
		LayoutInflater inflater = 
			      (LayoutInflater)	context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rowView = inflater.inflate(resource, parent, false);
					
		holder = new ViewHolder();
		holder.imgAltcoinListImage = (ImageView) rowView.findViewById(R.id.imgAltcoinListImage);
		holder.tvAltcoinName = (TextView) rowView.findViewById(R.id.tvAltcoinName);
		holder.tvAltCoinPrice = (TextView) rowView.findViewById(R.id.tvAltCoinPrice);
		holder.btnSetHlOn = (ImageButton) rowView.findViewById(R.id.btnSetHlOn);
		holder.btnSetHlOff = (ImageButton) rowView.findViewById(R.id.btnSetHlOff);
		rowView.setTag(holder);
	}
	else
	{
		holder = (ViewHolder) rowView.getTag();
	}
       
    final AltCoins item = values.get(position);
    
    holder.tvAltcoinName.setText(item.getName());

    // A zero rate would make divide throw ArithmeticException, so the price is shown only for
    // positive rates and cleared otherwise. The result keeps the scale of price, rounded down. For
    // example, 10.00 divided by rate 3 gives 3.33, and 2.50 prints as "2.5" followed by the coin
    // code.
    if (item.getRate().compareTo(BigDecimal.ZERO) > 0)
    {
    	holder.tvAltCoinPrice.setText(price
    		.divide(item.getRate(), RoundingMode.FLOOR)
    		.stripTrailingZeros()
    		.toPlainString()
    		.concat(" ")
    		.concat(item.getCode())
    	);
    }
    else
    	holder.tvAltCoinPrice.setText("");

    // Loads the coin's image into the row through ImageHelper, using the link ImageHelper builds
    // for this coin.
    ImageHelper.LoadImage(holder.imgAltcoinListImage, ImageHelper.getAltCoinsImageLink(item), context, true);
    
    // Highlighted coins get a pale red background; other coins get the list selector drawable.
    if (item.isHighlighted())
    	rowView.setBackgroundColor(context.getResources().getColor(R.color.REDPALE));
    else
    	rowView.setBackgroundResource(R.drawable.list_item_selector_2);
    
    // Only one highlight button is shown: On for highlighted coins, Off otherwise.
    holder.btnSetHlOff.setVisibility(item.isHighlighted() ? View.GONE : View.VISIBLE);
	holder.btnSetHlOn.setVisibility(item.isHighlighted() ? View.VISIBLE : View.GONE);
	
	final ViewHolder finalHolder = holder;
	
    // A tap on Off marks the coin highlighted through setCoinHighlighted, which takes the context,
    // and then swaps the buttons. The background is set from the new state the next time the row
    // is bound.
    holder.btnSetHlOff.setOnClickListener(new View.OnClickListener()
	{
		public void onClick(View v)
		{			
			item.setCoinHighlighted(context, true);			
			finalHolder.btnSetHlOff.setVisibility(View.GONE);
			finalHolder.btnSetHlOn.setVisibility(View.VISIBLE);
		}
	});        
   
    // A tap on On clears the highlight and swaps the two buttons back.
    holder.btnSetHlOn.setOnClickListener(new View.OnClickListener()
	{
    	public void onClick(View v)
		{
			item.setCoinHighlighted(context, false);
			finalHolder.btnSetHlOn.setVisibility(View.GONE);
			finalHolder.btnSetHlOff.setVisibility(View.VISIBLE);
		}
	});        
	
    // This runs last, so the first row is always gray; other rows keep the background chosen
    // from the highlight state above.
    if (position == 0)
    	rowView.setBackgroundColor(context.getResources().getColor(R.color.GRAY));
    else if (!item.isHighlighted())
    	rowView.setBackgroundResource(R.drawable.list_item_selector_2);
    
    return rowView;
    
  }
}

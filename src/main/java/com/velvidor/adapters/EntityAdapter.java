/*
 * Binds a list of entities, each cast to Product, into row_entity rows. A row shows the name, an
 * optional description, the BTC and local prices, the seller name and a thumbnail loaded by
 * Universal Image Loader. A seller marker is hidden when the adapter is built for a single seller.
 * Otherwise it gets a green or red border depending on whether the product's seller matches the
 * seller id stored in AppPreferences, and clicking it stores that seller and redraws the list.
 */
package com.velvidor.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvidor.browser.v1.R;
import com.velvidor.contracts.IEntity;
import com.velvidor.helpers.StringHelper;
import com.velvidor.model.Price;
import com.velvidor.model.Product;
import com.velvidor.model.Seller;
import com.velvidor.utils.AppPreferences;
import com.velvidor.utils.BitcoinLevel;
import com.velvidor.utils.UserPreferences;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.service.ServiceURL;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class EntityAdapter extends ArrayAdapter<IEntity> {

	private Context ctx;
	/**
	 * Fixed at construction; the click handler updates preferences but not this field.
	 */
	private boolean isThisSellerOnly = false;
	BitcoinLevel bitcoinLevelSetting;

	public EntityAdapter(Context context, ArrayList<IEntity> entityData,
			boolean isThisSellerOnly) {
		super(context, R.layout.row_entity, entityData);
		this.ctx = context;
		this.isThisSellerOnly = isThisSellerOnly;
		
		// Shared loader singleton. The options show the logo while loading, for an empty URL and
		// on failure, cache in memory and on disk, respect EXIF orientation and round corners with
		// radius 5.
		this.imageLoader= ImageLoader.getInstance();
	      
	      //Create new object of DisplayImageOptions
	      options = new DisplayImageOptions.Builder()
	      .showImageOnLoading(R.drawable.ic_logo)//Show image while it gets downloaded
	      .showImageForEmptyUri(R.drawable.ic_logo)//Show image if url is empty
	      .showImageOnFail(R.drawable.ic_logo)
	      .cacheInMemory(true)
	      .cacheOnDisk(true)
	      .considerExifParams(true)
	      .displayer(new RoundedBitmapDisplayer(5))// Show the photo with rounded border
	      .build();
		
		// Read once here, so a later change to the preference is not seen by this adapter.
		bitcoinLevelSetting = UserPreferences.GetBitcoinPreference(context);
		
	}
	
	private ImageLoader imageLoader;
    private DisplayImageOptions options;
    /**
     * Reassigned on every getView call to the holder of the row being bound.
     */
    ViewHolder viewHolder;
	
	/**
	 * Caches a row's child views in its tag so recycled rows skip findViewById.
	 */
	private static class ViewHolder {
		ImageView img;
		TextView txtName;
		TextView txtDesc;
		TextView txtPrice;
		TextView txtRate;
		TextView txtSellerName;
		TextView txtClick;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			viewHolder = new ViewHolder();

			LayoutInflater inflater = LayoutInflater.from(getContext());
			convertView = inflater
					.inflate(R.layout.row_entity, parent, false);

			viewHolder.img = (ImageView) convertView.findViewById(R.id.img);
			viewHolder.txtName = (TextView) convertView.findViewById(R.id.txt_title);
			viewHolder.txtDesc = (TextView) convertView.findViewById(R.id.txt_desc);
			viewHolder.txtPrice = (TextView) convertView.findViewById(R.id.txt_price);
			viewHolder.txtRate = (TextView) convertView.findViewById(R.id.txt_rate);
			viewHolder.txtSellerName = (TextView) convertView.findViewById(R.id.txt_seller_name);
			viewHolder.txtClick = (TextView) convertView.findViewById(R.id.txtclick);
			viewHolder.txtClick.setTag(position);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		
		final IEntity entity = getItem(position);
		// Every entity in the list must be a Product, or this cast throws ClassCastException.
		final Product product = (Product) entity;
		Seller seller = product.Seller;
		Price price = product.Price;

		viewHolder.txtName.setText(product.Name);

		String strDesc = product.Description;
		// A null or empty description hides the view with GONE so the row collapses; the VISIBLE
		// branch undoes that on recycled rows.
		if (strDesc != null && !strDesc.equals("")) {
			viewHolder.txtDesc.setVisibility(View.VISIBLE);
			viewHolder.txtDesc.setText(strDesc);
		} else {
			viewHolder.txtDesc.setVisibility(View.GONE);
		}

		viewHolder.txtPrice.setText(StringHelper.getPriceStringBTC(price.AmountBTC, bitcoinLevelSetting));
		
		viewHolder.txtRate.setText(String.format("%1$s", StringHelper.getPriceString(price.Amount, price.Symbol)));

		viewHolder.txtSellerName.setText(seller.Name);
		
		// Inserts a fixed "400/" segment between the base URL and the default image name, so
		// "a.jpg" gives productIconsURL + "400/a.jpg".
		String image = ServiceURL.productIconsURL+"400/"+product.getDefaultImage();
		Log.i("", "Product URL : "+image);
        imageLoader.displayImage(image, viewHolder.img, options);

		if (isThisSellerOnly) {
			viewHolder.txtClick.setVisibility(View.GONE);
		} else {
			viewHolder.txtClick.setVisibility(View.VISIBLE);
			// Green when the product's seller is the seller id stored in preferences, red for any
			// other seller.
			if (seller.ID == AppPreferences.getInstance(ctx).getThisSellerId()) {
				viewHolder.txtClick.setBackgroundResource(R.drawable.green_border);
			} else {
				viewHolder.txtClick.setBackgroundResource(R.drawable.red_border);
			}
		}

		
		
		// The listener is replaced on every bind, so it captures the product at this position.
		viewHolder.txtClick.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Stores the flag and seller id, then notifyDataSetChanged rebinds every row so
				// the green and red borders follow the new seller id.
				AppPreferences.getInstance(ctx).setIsThisSellerOnly(true);
				AppPreferences.getInstance(ctx).setThisSellerId(product.Seller.ID);
				viewHolder.txtClick.setBackgroundResource(R.drawable.green_border);
				notifyDataSetChanged();
			}
		});
 

		return convertView;
	}

	
	/**
	 * Formats with exactly two decimals, so 1.5 becomes "1.50".
	 */
	private String roundDecimal(BigDecimal price) {
		DecimalFormat df = new DecimalFormat("0.00");
		return df.format(price);
	}
	

}

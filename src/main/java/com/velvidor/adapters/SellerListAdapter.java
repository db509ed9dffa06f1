/*
 * Feeds a list of sellers, drawing one row per seller with name, description, distance, an ad
 * marker and tint, a rounded icon loaded through Universal Image Loader, and a bookmark toggle.
 * The constructor keeps the caller's list as the shown list and a separate copy as the full set.
 * filter rebuilds the shown list from that copy and then asks the list to redraw. Bookmark state
 * comes from the static BuyerFindTabActivity.currentDevice and the filter mode from the static
 * BuyerFindTabActivity.FILTER_SLECTED, so both must be set before rows are drawn or filtered; taps
 * on the bookmark icon are handed to the BuyerFindCallBack.
 */
package com.velvidor.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvidor.activities.buyer.BuyerFindTabActivity;
import com.velvidor.browser.v1.R;
import com.velvidor.callback.BuyerFindCallBack;
import com.velvidor.model.Bookmark;
import com.velvidor.model.Seller;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.service.ServiceURL;

import java.util.ArrayList;
import java.util.List;

public class SellerListAdapter extends BaseAdapter{
	
	private LayoutInflater inflater;
	private List<Seller> mList;
	private List<Seller> mlistOriginal;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private BuyerFindCallBack mcallback;
	Context mContext;
	
	public SellerListAdapter(Context ctx, List<Seller> mList, BuyerFindCallBack callback){
		this.inflater = LayoutInflater.from(ctx);
		this.mContext = ctx;
		// The caller's list object itself is kept, so filter clearing and refilling it also
		// changes the list the caller holds.
		this.mList = mList;
		// A separate copy of every seller is what filter searches; clearing mList without it would
		// lose the unfiltered sellers.
		this.mlistOriginal = new ArrayList<Seller>();
		this.mlistOriginal.addAll(mList);
		
		this.mcallback = callback;
		
		imageLoader = ImageLoader.getInstance();
		// The logo is shown while loading, for an empty URI and on failure; images are cached in
		// memory and on disk and drawn with a corner radius of 5.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.logo_home)
		.showImageForEmptyUri(R.drawable.logo_home)
		.showImageOnFail(R.drawable.logo_home)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.displayer(new RoundedBitmapDisplayer(5))
		.build();
	}
	
	/**
	 * Only the full set is replaced; the shown list and the view stay as they are until filter
	 * runs again.
	 */
	public void setOriginalList(List<Seller> mlist){
		mlistOriginal.clear();
		mlistOriginal.addAll(mlist);
	}
	
	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so after filtering the same id can point to a different seller.
		return position;
	}
	
	/**
	 * Shared by every getView call and overwritten on each one, so they only hold the row
	 * currently being bound.
	 */
	SellerHolder holder;
	Seller seller;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if(view == null){
			view = inflater.inflate(R.layout.row_seller, null);
			holder = new SellerHolder();
			holder.img = (ImageView)view.findViewById(R.id.img);
			holder.txtTitle = (TextView)view.findViewById(R.id.txt_title);
			holder.txtSubTitle = (TextView)view.findViewById(R.id.txt_subtitle);
			holder.txtDistance = (TextView)view.findViewById(R.id.txt_distance);
			holder.imgclick = (ImageView)view.findViewById(R.id.imgclick);
			holder.txtAd = (TextView)view.findViewById(R.id.txt_ad);
			
			view.setTag(holder);
		}else{
			holder = (SellerHolder)view.getTag();
		}
		
		seller = mList.get(position);
		
		// The seller is stored on the bookmark icon so the click listener can read it back from
		// the view, because the seller field will have moved on to another row by click time.
		holder.img.setTag(position);
		holder.txtDistance.setTag(seller);
		holder.imgclick.setTag(seller);
		
		final String name = seller.Name;
		holder.txtTitle.setText(name);
		holder.txtSubTitle.setText(seller.Description);
		
		double distance = seller.getDistance();
		// One km or more is rounded, e.g. 3.6 becomes "4km ". Below one, the distance is shown in
		// whole metres with an "m " suffix, e.g. 0.12345678 becomes "123m ".
		if(seller.getDistance() >= 1){
			holder.txtDistance.setText(String.valueOf(Math.round(distance)) + "km ");
		}else{
			holder.txtDistance.setText(String.valueOf(Math.round(distance * 1000)) + "m ");
		}
		
		// INVISIBLE rather than GONE keeps the space for the label, so rows line up whether or not
		// they are ads.
		holder.txtAd.setVisibility(seller.getIsAd() ? View.VISIBLE : View.INVISIBLE);
		
		// The icon URL is the icon base plus the "200/" folder plus the seller's image name.
		String image = ServiceURL.sellerIconsURL + "200/" + seller.ImageName;
		imageLoader.displayImage(image, holder.img, options);
		
		
		// The lookup is by seller name. The listener below captures the result, so a click uses
		// the bookmark state from when the row was bound.
		final Bookmark bookmark = BuyerFindTabActivity.currentDevice.getBookmarkForSeller(name);
		
		if(bookmark != null){
			holder.imgclick.setImageResource(R.drawable.btn_bookmark_on);
		}else{
			holder.imgclick.setImageResource(R.drawable.btn_bookmark_off);
		}
		
		holder.imgclick.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A bookmarked seller passes the bookmark id with false; otherwise the seller's ID
				// is passed with true.
				if(bookmark != null){
					mcallback.onItemSellerClick(bookmark.id, false);
				}else{
					Seller sellerTemp = (Seller)v.getTag();
					mcallback.onItemSellerClick(sellerTemp.ID, true);
				}
			}
		});
		
		// Both branches set a colour because a recycled row would otherwise keep the previous
		// seller's background.
		if(seller.getIsAd()){
			view.setBackgroundColor(mContext.getResources().getColor(R.color.REDPALE));
		}else{
			view.setBackgroundColor(mContext.getResources().getColor(R.color.WHITE));
		}
		
		return view;
	}
	
	/**
	 * Matching is a case-insensitive substring test. Empty text restores the full set.
	 */
	public void filter(CharSequence charText){
		String strText = charText.toString().toLowerCase();
		mList.clear();
		if(strText.length() == 0){
			mList.addAll(mlistOriginal);
		}else{
			for(Seller seller : mlistOriginal){
				// Mode 0 matches name, description, address, country or any product name. Modes 1
				// to 5 each test one field. Any other value adds nothing and leaves the list
				// empty.
				switch (BuyerFindTabActivity.FILTER_SLECTED) {
				case 0:
					if(seller.Name.toLowerCase().contains(strText)){
						mList.add(seller);
						// continue moves on to the next seller, so a seller added by one field is
						// not added again. For example, "ita" fails on name, description and
						// address but matches country "Italy" here.
						continue;
					}else if(seller.Description.toLowerCase().contains(strText)){
						mList.add(seller);
						continue;
					}else if(seller.Address.toLowerCase().contains(strText)){
						mList.add(seller);
						continue;
					}else if(seller.Country.toLowerCase().contains(strText)){
						mList.add(seller);
						continue;
					}else {
						for(String p : seller.productNames){
							if(p.toLowerCase().contains(strText)){
								mList.add(seller);
								// Stopping at the first matching product keeps a seller from being
								// added once per matching product.
								break;
							}
						}
					}
					break;
				case 1:
					//Business Name
					if(seller.Name.toLowerCase().contains(strText)){
						mList.add(seller);
					}
					break;
				case 2:
					//Business Description
					if(seller.Description.toLowerCase().contains(strText)){
						mList.add(seller);
					}
					break;
				case 3:
					//Product Name
					for(String p : seller.productNames){
						if(p.toLowerCase().contains(strText)){
							mList.add(seller);
							break;
						}
					}
					break;
				case 4:
					//Street Address
					if(seller.Address.toLowerCase().contains(strText)){
						mList.add(seller);
					}
					break;
				case 5:
					//Country
					if(seller.Country.toLowerCase().contains(strText)){
						mList.add(seller);
					}
					break;
				default:
					break;
				}
				
			}
		}
		
		// Without this the list would keep showing the old rows and count.
		notifyDataSetChanged();
	}
	
	
	/**
	 * Caches the row's child views and is stored as the row's tag, so a recycled row skips
	 * findViewById.
	 */
	static class SellerHolder{
		ImageView img;
		TextView txtTitle;
		TextView txtSubTitle;
		TextView txtDistance;
		TextView txtAd;
		ImageView imgclick;
	}
	
}

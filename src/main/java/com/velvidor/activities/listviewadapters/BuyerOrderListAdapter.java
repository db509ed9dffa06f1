/*
 * Renders the buyer's order list. Each row shows the seller's name and icon, the order number, the
 * status circle, the creation date, the order total in the checkout currency, and a button that
 * pops up a QR code. Rows for escrow orders have a yellow-orange background. Seller icons load
 * through the shared Universal Image Loader instance, using options built once in the constructor.
 * addToList appends further pages of orders to the same backing list and refreshes the view.
 */
package com.velvidor.activities.listviewadapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvidor.browser.v1.R;
import com.velvidor.customControls.OrderStatusCircleTextView;
import com.velvidor.helpers.DateTimeHelper;
import com.velvidor.helpers.QRHelper;
import com.velvidor.helpers.StringHelper;
import com.velvidor.model.Order;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.service.ServiceURL;

import java.util.List;

public class BuyerOrderListAdapter extends ArrayAdapter<Order>
{

	/**
	 * Points to the shared singleton loader. The options are built once: the home logo shows while
	 * loading, for an empty URI and on failure, and images are cached in memory and on disk.
	 */
	private ImageLoader imageLoader;
	private DisplayImageOptions options;

	/**
	 * Created once from the application context and reused whenever a new row is inflated.
	 */
	private LayoutInflater inflater;
	Activity activity;
	int resource;
	List<Order> values;

	static class ViewHolder
	{
		TextView txtOrderNumber;
		TextView txtOrderDate;
		TextView txtOrderTotal;
		TextView txtSellerName;
		OrderStatusCircleTextView txtStatus;
		ImageView btnQrPopup;
		ImageView imgSellerListImage;
	}

	/**
	 * The superclass and values get the same list, so items appended to values show up in the
	 * adapter's count.
	 */
	public BuyerOrderListAdapter(Activity activity, int resource_id, List<Order> list)
	{
		super(activity.getApplicationContext(), resource_id, list);

		this.activity = activity;
		inflater = LayoutInflater.from(activity.getApplicationContext());
	
		resource = resource_id;
		values = list;
		
		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.logo_home)
				.showImageForEmptyUri(R.drawable.logo_home)
				.showImageOnFail(R.drawable.logo_home).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(5)).build();
		
		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View rowView = convertView;
		ViewHolder holder;

		// A row is inflated only when there is no recycled view; otherwise the holder stored in
		// its tag is reused.
		if (rowView == null)
		{

			rowView = inflater.inflate(resource, parent, false);

			holder = new ViewHolder();
			holder.txtOrderNumber = (TextView) rowView
					.findViewById(R.id.tvListOrderNumber);
			holder.txtOrderDate = (TextView) rowView
					.findViewById(R.id.tvListOrderDate);
			holder.txtOrderTotal = (TextView) rowView
					.findViewById(R.id.tvListOrderTotal);
			holder.txtStatus = (OrderStatusCircleTextView) rowView
					.findViewById(R.id.tvListOrderStatus);
			holder.btnQrPopup = (ImageView) rowView
					.findViewById(R.id.btnQrPopup);
			holder.txtSellerName = (TextView) rowView
					.findViewById(R.id.tvListSellerName);
			holder.imgSellerListImage = (ImageView) rowView
					.findViewById(R.id.imgSellerListImage);
			rowView.setTag(holder);
		} else
		{
			holder = (ViewHolder) rowView.getTag();
		}

		final Order order = values.get(position);
		holder.txtSellerName.setText(order.Seller.Name);
		// An order whose ID is 42 shows as "#42".
		holder.txtOrderNumber.setText("#".concat(String.valueOf(order.ID)));

		holder.txtStatus.setContent(order);

		// The pattern gives a two-digit day, a short month name and a four-digit year.
		holder.txtOrderDate.setText(DateTimeHelper.getDateTimeStringByFormat(
				order.CreatedDate, "dd MMM yyyy"));

		holder.txtOrderTotal.setText(StringHelper.getPriceStringAltcoin(activity.getApplicationContext(), order.getOrderTotalBTC(), order.getCheckoutCurrency()));
		// The listener is attached again on each bind, so the QR popup uses this row's order and
		// seller. It is shown on the activity, not on the application context.
		holder.btnQrPopup.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				QRHelper.showQrCode(activity, order,
						order.Seller);
			}
		});

		// Both branches set a color, so a recycled row never keeps the previous order's
		// background.
		rowView.setBackgroundColor(order.isEscrowCheckoutMode() ? activity
				.getResources().getColor(R.color.YELOWORANGE) : activity
				.getResources().getColor(R.color.WHITE));

		// The icon URL is the base seller icon URL, then the "200/" segment, then the seller's
		// image name.
		String url = ServiceURL.sellerIconsURL + "200/" + order.Seller.ImageName;	
		imageLoader.displayImage(url, holder.imgSellerListImage, options);
		
		return rowView;

	}

	/**
	 * Ignores a null or empty list. Otherwise it appends the orders to the backing list and calls
	 * notifyDataSetChanged so the list view redraws with the new rows.
	 */
	public void addToList(List<Order> _listToAdd)
	{
		if (_listToAdd != null && _listToAdd.size() > 0)
		{
			values.addAll(_listToAdd);
			this.notifyDataSetChanged();
		}
	}

}

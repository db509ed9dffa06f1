/*
 * Shows an order's fees as rows, each with the fee type's name and two prices: one from the BTC
 * amount in the order's checkout currency, and one in the order currency. The list shown is the
 * order's own Fees list, which is passed to ArrayAdapter and also kept in values, so the rows
 * follow that list.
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
import com.velvidor.model.Order;
import com.velvidor.model.OrderFee;
import com.velvidor.utils.BitcoinLevel;

import java.util.List;

public class OrderFeesAdapter extends ArrayAdapter<OrderFee> {
	
	BitcoinLevel BitcoinLevelSetting;
	List<OrderFee> values;
	int resource;
	Order order;
	
	public OrderFeesAdapter(Context cntx, int resource_id, Order order) {
		super(cntx, resource_id, order.Fees);
		this.resource = resource_id;
		this.values = order.Fees;
		this.order = order;
	}
	
	static class ViewHolder {
		TextView txtFeeName;
		TextView txtFeePrice;
		TextView txtFeePriceCustom;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		// recycle views
		ViewHolder holder;
		
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(resource, parent, false);
			//get view elements to local holder
			holder = new ViewHolder();
			holder.txtFeeName = (TextView) rowView.findViewById(R.id.txtFeeName);
			holder.txtFeePrice = (TextView) rowView.findViewById(R.id.txtFeePrice);
			holder.txtFeePriceCustom = (TextView) rowView.findViewById(R.id.txtFeePriceCustom);
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}
		
		OrderFee fee = values.get(position);
		// The label is the fee type's name, a space, then the localized fee string, e.g. a type
		// named Shipping gives "Shipping " followed by that string.
		String fee_name = fee.getType().getName().concat(" ").concat(getContext().getResources().getString(R.string.fee));
		holder.txtFeeName.setText(fee_name);
		// The same fee is shown twice: the BTC amount formatted for the checkout currency here,
		// and the plain amount with the order's currency symbol below.
		holder.txtFeePrice.setText(StringHelper.getPriceStringAltcoin(getContext(), fee.getAmountBTC(), order.getCheckoutCurrency()));
		holder.txtFeePriceCustom.setText(String.format ("%1$s", StringHelper.getPriceString(fee.getAmount(), order.getOrderCurrencySymbol())));
		
		return rowView;
	}
	
}

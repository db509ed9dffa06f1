/*
 * Renders an order's items as list rows showing quantity, product name, the total priced against
 * the order's checkout currency, the total in the item's own price symbol, an optional attribute
 * line, a thumbnail, and a background chosen by item status. The values field holds the same
 * order.Items reference that is passed to the ArrayAdapter constructor. getView inflates the
 * caller's layout only when no recycled row is given and caches its views in a ViewHolder kept as
 * the row tag. Every visual element is set on each bind, so a recycled row does not carry over
 * data from the item it showed before.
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
import com.velvidor.enums.OrderItemStatuses;
import com.velvidor.helpers.ImageHelper;
import com.velvidor.helpers.StringHelper;
import com.velvidor.model.Order;
import com.velvidor.model.OrderItem;
import com.velvidor.utils.BitcoinLevel;
import com.koushikdutta.ion.Ion;

import java.util.List;

public class SellerOrderItemsAdapter extends ArrayAdapter<OrderItem> {
    Context context;

    /**
     * Layout id supplied by the caller; that layout must contain every view id looked up in
     * getView, or the holder fields end up null.
     */
    int resource;
    List<OrderItem> values;
    BitcoinLevel BitcoinLevelSetting;
    /**
     * Kept so each row can read the order's checkout currency when formatting the BTC total.
     */
    Order order;

    public SellerOrderItemsAdapter(Context cntx, int resource_id, Order _order) {
        super(cntx, resource_id, _order.Items);

        context = cntx;
        resource = resource_id;
        values = _order.Items;
        order = _order;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        final ViewHolder holder;
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(resource, parent, false);
            holder = new ViewHolder();
            holder.tvProductQty = (TextView) rowView
                    .findViewById(R.id.tvOrderItemQty);
            holder.txtName = (TextView) rowView
                    .findViewById(R.id.tvOrderItemProductName);
            holder.txtPrice = (TextView) rowView
                    .findViewById(R.id.tvOrderItemProductPrice);

            holder.txtPriceCustom = (TextView) rowView
                    .findViewById(R.id.tvOrderItemProductPriceCustom);

            holder.imgProductListImage = (ImageView) rowView
                    .findViewById(R.id.imgProductDefaultImage);

            holder.tvOrderItemOption = (TextView) rowView
                    .findViewById(R.id.tvOrderItemOption);

            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }
        OrderItem data = values.get(position);

        // "%1$s" formats Qty through its string form, so a quantity of 3 shows as "3".
        holder.tvProductQty.setText(String.format("%1$s", data.Qty));
        holder.txtName.setText(data.ProductName);
        holder.txtPrice.setText(StringHelper.getPriceStringAltcoin(context, data.getPriceTotalBTC(), order.getCheckoutCurrency()));
        holder.txtPriceCustom.setText(String.format("%1$s", StringHelper
                .getPriceString(data.getPriceTotal(), data.Price.Symbol)));


        // The option line is GONE rather than INVISIBLE when there are no attributes, so the row
        // collapses that space instead of leaving a gap.
        if (data.hasAttributes()) {
            holder.tvOrderItemOption.setVisibility(View.VISIBLE);
            holder.tvOrderItemOption.setText(data.getOptionTextByAttributes());
        } else {
            holder.tvOrderItemOption.setVisibility(View.GONE);
        }

        // Ion loads the thumbnail asynchronously into the cached ImageView. Items without an image
        // get the placeholder drawable set explicitly, so a recycled row does not keep the
        // previous item's picture.
        if (data.hasImage()) {
            Ion.with(context).load(ImageHelper.getImageURLThumbList(data.ImageName))
                    .withBitmap().intoImageView(holder.imgProductListImage);
        } else {
            holder.imgProductListImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_no_image_available));
        }

        // Highlighted items get the green selector whatever their position. Other rows alternate
        // by position parity, so positions 0 and 2 use list_item_selector_1 and positions 1 and 3
        // use list_item_selector_2.
        if (data.Status.StatusName == OrderItemStatuses.Highlight) {
            rowView.setBackgroundResource(R.drawable.list_item_selector_green);
        } else {
            if (position % 2 == 0) {
                rowView.setBackgroundResource(R.drawable.list_item_selector_1);
            } else {
                rowView.setBackgroundResource(R.drawable.list_item_selector_2);
            }
        }

        return rowView;
    }

    static class ViewHolder {
        TextView txtName;
        TextView txtPrice;
        TextView txtPriceCustom;
        TextView tvProductQty;
        ImageView imgProductListImage;
        TextView tvOrderItemOption;
    }
}

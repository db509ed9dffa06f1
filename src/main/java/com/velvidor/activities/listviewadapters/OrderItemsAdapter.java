/*
 * Fills the rows of an order's item list with quantity, product name, total price in BTC and in
 * the item's own currency, the chosen option text and a thumbnail. Row views are reused through a
 * ViewHolder in the view tag. Every field, the option's visibility and the image are set on each
 * bind, so nothing from a recycled row is left behind. Thumbnails load asynchronously with Ion
 * from a URL built from the item's image name.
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
import com.velvidor.model.OrderItem;
import com.velvidor.utils.BitcoinLevel;
import com.velvidor.utils.UserPreferences;
import com.koushikdutta.ion.Ion;

import java.util.List;

public class OrderItemsAdapter extends ArrayAdapter<OrderItem> {

    Context context;
    int resource;
    List<OrderItem> values;
    /**
     * Read once in the constructor from the user's preferences and used to format every BTC price;
     * a later change to that preference does not reach an adapter that already exists.
     */
    BitcoinLevel BitcoinLevelSetting;

    public OrderItemsAdapter(Context cntx, int resource_id, List<OrderItem> values) {
        super(cntx, resource_id, values);
        this.context = cntx;
        this.resource = resource_id;
        this.values = values;
        this.BitcoinLevelSetting = UserPreferences.GetBitcoinPreference(context);
    }

    static class ViewHolder {
        TextView txtName;
        TextView txtPrice;
        TextView txtPriceCustom;
        TextView tvProductQty;
        TextView tvOrderItemOption;
        ImageView imgOrderItemListImage;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // recycle views
        ViewHolder holder;

        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(this.resource, parent, false);
            //get view elements to local holder
            holder = new ViewHolder();
            holder.tvProductQty = (TextView) rowView.findViewById(R.id.tvProductQty);
            holder.txtName = (TextView) rowView.findViewById(R.id.tvProductName);
            holder.txtPrice = (TextView) rowView.findViewById(R.id.tvProductPrice);
            holder.txtPriceCustom = (TextView) rowView.findViewById(R.id.tvProductPriceCustom);
            holder.imgOrderItemListImage = (ImageView) rowView.findViewById(R.id.imgOrderItemListImage);
            holder.tvOrderItemOption = (TextView) rowView.findViewById(R.id.tvOrderItemOption);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        // Even positions use list_item_selector_2 and odd ones list_item_selector_1, the reverse
        // of the location list's order.
        if (position % 2 == 0) {
            rowView.setBackgroundResource(R.drawable.list_item_selector_2);
        } else {
            rowView.setBackgroundResource(R.drawable.list_item_selector_1);
        }

        //set data
        OrderItem oi = values.get(position);
        holder.tvProductQty.setText(String.format("%1$s", oi.Qty));
        holder.txtName.setText(oi.ProductName);
        // Both prices are item totals (getPriceTotalBTC and getPriceTotal) rather than unit
        // prices; the BTC one follows the Bitcoin level preference, and the other uses the symbol
        // of the item's Price.
        holder.txtPrice.setText(StringHelper.getPriceStringBTC(oi.getPriceTotalBTC(), BitcoinLevelSetting));
        holder
                .txtPriceCustom
                .setText(String.format("%1$s", StringHelper.getPriceString(
                        oi.getPriceTotal(), oi.Price.Symbol)));

        // Rows for products without attributes hide the option text; rows with attributes show it
        // again, as a recycled row may have been hidden.
        if (oi.getProduct().hasAttributes()) {
            holder.tvOrderItemOption.setText(oi.getOptionText());
            holder.tvOrderItemOption.setVisibility(View.VISIBLE);
        } else {
            holder.tvOrderItemOption.setVisibility(View.GONE);
        }

        // Without an image the drawable is cleared, because a recycled row would otherwise keep
        // the thumbnail of the item it showed before.
        if (oi.hasImage()) {
            Ion.with(context)
                    .load(ImageHelper.getImageURLThumbList(oi.ImageName)).withBitmap()
                    .intoImageView(holder.imgOrderItemListImage);
        } else {
            holder.imgOrderItemListImage.setImageDrawable(null);
        }

        return rowView;
    }

}

/*
 * Shows a seller's product catalog as one list that mixes category header rows and product rows,
 * where a ProductCategory entry inside the product list marks a header. getItemViewType separates
 * the two with instanceof, and getViewTypeCount reports two types so a recycled row is only reused
 * for a position of the same type. getView inflates the matching layout with its wrapper as the
 * tag, and updateView then binds the data. Pages of items are appended through addToList, which
 * notifies the list; setDataSource does not.
 */
package com.velvidor.activities.listviewadapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvidor.browser.v1.R;
import com.velvidor.helpers.ImageHelper;
import com.velvidor.helpers.QRHelper;
import com.velvidor.model.Product;
import com.velvidor.model.ProductCategory;
import com.velvidor.model.Seller;
import com.velvidor.utils.BitcoinLevel;
import com.velvidor.utils.UserPreferences;

import java.util.List;

public class SellerProductListAdapter extends BaseAdapter {

    private Context context;
    private List<Product> dataSource;
    BitcoinLevel bitcoinLevelSetting;
    /**
     * Passed to QRHelper together with the product when a row's QR button is tapped.
     */
    Seller seller;
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_HEADER = 1;
    /**
     * Derived as the highest type plus one, which is 2; getItemViewType must only return values
     * from 0 to TYPE_COUNT - 1.
     */
    private static final int TYPE_COUNT = TYPE_HEADER + 1;

    /**
     * Caches a product row's child views; it is built once per inflated row and stored as that
     * row's tag.
     */
    class ItemWrapper {
        TextView txtCatalogItemName;
        ImageView imgProductListImage;
        ImageButton btnQrPopup;
        LinearLayout llStock;
        TextView tvStockQty;

        ItemWrapper(View rowView) {
            this.txtCatalogItemName = (TextView) rowView.findViewById(R.id.tvCatalogItemName);
            this.imgProductListImage = (ImageView) rowView.findViewById(R.id.imgProductListImage);
            this.btnQrPopup = (ImageButton) rowView.findViewById(R.id.btnQrPopup);
            this.llStock = (LinearLayout) rowView.findViewById(R.id.llStock);
            this.tvStockQty = (TextView) rowView.findViewById(R.id.tvStockQty);
        }
    }

    class HeaderWrapper {
        TextView txtCatalogItemName;

        HeaderWrapper(View rowView) {
            this.txtCatalogItemName = (TextView) rowView.findViewById(R.id.tvCatalogItemName);
        }
    }

    /**
     * Leaves dataSource, seller and the preference unset, so getCount returns 0 until
     * setDataSource supplies a list.
     */
    public SellerProductListAdapter(Context context) {
        this.context = context;
    }

    public SellerProductListAdapter(Context cntx, List<Product> list, Seller seller) {
        this.dataSource = list;
        this.context = cntx;
        bitcoinLevelSetting = UserPreferences.GetBitcoinPreference(cntx);
        this.seller = seller;
    }

    /**
     * Swaps the list without calling notifyDataSetChanged, so the caller must notify for the list
     * to redraw.
     */
    public void setDataSource(List<Product> list) {
        this.dataSource = list;
    }

    /**
     * Appends into the current list in place, so the list handed in earlier is itself modified;
     * dataSource must be non-null here.
     */
    public void addToList(List<Product> list) {
        this.dataSource.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Appends the tail of fullDataSource starting at list's first element, which indexOf finds
     * through equals. If the entry just before it is a ProductCategory, that header is included as
     * well: with full [CatA, P1, P2] and list [P1, P2], all three entries are appended. A null or
     * empty list changes nothing and sends no notification.
     */
    public void addToList(List<Product> fullDataSource, List<Product> list) {
        if (list != null && list.size() > 0) {
            final int indexToStart = fullDataSource.indexOf(list.get(0));
            // Need to add the category also
            if (fullDataSource.get(indexToStart - 1) instanceof ProductCategory) {
                this.dataSource.addAll(fullDataSource.subList(indexToStart - 1, fullDataSource.size()));
            } else {
                this.dataSource.addAll(fullDataSource.subList(indexToStart, fullDataSource.size()));
            }
            notifyDataSetChanged();
        }
    }

    public int getCount() {
        return (this.dataSource == null || this.dataSource.size() <= 0) ? 0 : this.dataSource.size();
    }

    public Product getItem(final int position) {
        return this.dataSource.get(position);
    }

    public long getItemId(int position) {
        // Headers also supply an ID here, since a ProductCategory is returned as a Product.
        return this.dataSource.get(position).ID;
    }

    @Override
    public int getItemViewType(int position) {
        // Headers are recognised only by their runtime class, not by any flag on the product.
        Object item = this.getItem(position);

        if (item instanceof ProductCategory) {
            return TYPE_HEADER;
        }

        return TYPE_ITEM;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_COUNT;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);

        // Because two view types are reported, a non-null convertView here was built for this
        // position's type, so its tag matches the wrapper class that updateView casts to.
        if (convertView == null) {
            switch (type) {
                case TYPE_ITEM:
                    convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.seller_product_list_item, parent, false);
                    convertView.setTag(new ItemWrapper(convertView));
                    // The list_item_selector_2 background set here is replaced with WHITE by
                    // updateView on every bind.
                    convertView.setBackgroundResource(R.drawable.list_item_selector_2);
                    break;
                case TYPE_HEADER:
                    convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.catalog_products_header, parent, false);
                    convertView.setTag(new HeaderWrapper(convertView));
                    convertView.setBackgroundColor(context.getResources().getColor(R.color.WHITE));
                    break;
            }
        }
        updateView(position, type, convertView);
        return convertView;
    }

    private void updateView(int position, int type, View convertView) {
        switch (type) {
            case TYPE_ITEM:
                ItemWrapper itemWrapper = (ItemWrapper) convertView.getTag();
                final Product product = getItem(position);
                itemWrapper.txtCatalogItemName.setText(product.Name);

                // The QR button is only present in some layouts
                if(itemWrapper.btnQrPopup != null && product.InStock){
                    itemWrapper.btnQrPopup.setVisibility(View.VISIBLE);
                    // A new listener is set on every bind and captures this row's product, so a
                    // recycled button opens the QR code for the product currently shown.
                    itemWrapper.btnQrPopup.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            QRHelper.showQrCode(context, product, seller);
                        }
                    });
                } else if (itemWrapper.btnQrPopup != null) {
                    itemWrapper.btnQrPopup.setVisibility(View.GONE);
                }
                // Products that are not in stock show their names in grey.
                itemWrapper.txtCatalogItemName.setTextColor((product.InStock ? Color.BLACK : Color.GRAY));
                // The background is reset to white first, so a recycled row loses any earlier pale
                // red. REDPALE is then applied only when StockOnlyOne is set and StockQuantity is
                // 0.
                convertView.setBackgroundColor(context.getResources().getColor(R.color.WHITE));
                //Stock alerts
                if (product.IsStockAvailable) {
                    itemWrapper.llStock.setVisibility(View.VISIBLE);
                    itemWrapper.tvStockQty.setText(String.valueOf(product.StockQuantity));
                    if (product.StockOnlyOne && product.StockQuantity == 0) {
                        convertView.setBackgroundColor(context.getResources().getColor(R.color.REDPALE));
                    }
                } else {
                    // INVISIBLE keeps the stock area's space, so product names stay aligned across
                    // rows with and without stock data.
                    itemWrapper.llStock.setVisibility(View.INVISIBLE);
                }

                if (product.hasImage()) {
                    ImageHelper.LoadImage(itemWrapper.imgProductListImage, ImageHelper.getImageURLThumbList(product.getDefaultImage()), context, true);
                } else {
                    // The image is cleared to null so a recycled row does not keep the previous
                    // product's picture.
                    itemWrapper.imgProductListImage.setImageDrawable(null);
                }


                break;
            case TYPE_HEADER:
                HeaderWrapper headerWrapper = (HeaderWrapper) convertView.getTag();
                // The cast holds because getItemViewType returned TYPE_HEADER only for a
                // ProductCategory at this position.
                ProductCategory category = (ProductCategory) getItem(position);
                headerWrapper.txtCatalogItemName.setText(category.Name);
                break;
        }
    }
}

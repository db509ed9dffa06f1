/*
 * Shows a catalog as a ListView where product rows are mixed with category header rows, and picks
 * one of two layouts by whether an entry is a ProductCategory. getView inflates a layout only when
 * no recycled row is offered and stores a wrapper of the row's child views as its tag. updateView
 * then rebinds every field from the entry at that position. Item rows show the BTC price,
 * formatted with the user's bitcoin preference read at construction, and the price in the
 * product's own currency. They also show a one-click button that adds one unit to the order of the
 * hosting BuyerActivity, and addToList grows the backing list in place and redraws it.
 */
package com.velvidor.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvidor.activities.buyer.BuyerActivity;
import com.velvidor.browser.v1.R;
import com.velvidor.helpers.ImageHelper;
import com.velvidor.helpers.StringHelper;
import com.velvidor.model.OrderItem;
import com.velvidor.model.Product;
import com.velvidor.model.ProductCategory;
import com.velvidor.utils.BitcoinLevel;
import com.velvidor.utils.UserPreferences;
import com.koushikdutta.ion.Ion;

import java.util.List;

public class BuyerProductAdapter extends BaseAdapter {


    /**
     * View type ids must run from 0 to getViewTypeCount() - 1, and TYPE_COUNT = 2 covers both ids.
     */
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_HEADER = 1;
    private static final int TYPE_COUNT = TYPE_HEADER + 1;

    private Context context;
    private List<Product> dataSource;
    /**
     * Read once from user preferences in the two-argument constructor and used to format every BTC
     * price.
     */
    BitcoinLevel bitcoinLevelSetting;

    /**
     * Sets only the context; the list comes later through setDataSource, and until then getCount
     * reports 0.
     */
    public BuyerProductAdapter(Context context) {
        this.context = context;
    }

    public BuyerProductAdapter(Context context, List<Product> dataSource) {
        this.dataSource = dataSource;
        this.context = context;

        bitcoinLevelSetting = UserPreferences.GetBitcoinPreference(context);

    }

    /**
     * Swaps the list reference without calling notifyDataSetChanged, so the caller has to trigger
     * the redraw.
     */
    public void setDataSource(List<Product> dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * A null list counts as empty, so the ListView shows no rows.
     */
    public int getCount() {
        return dataSource != null && dataSource.size() > 0 ? dataSource.size() : 0;
    }

    @Override
    public Product getItem(int position) {
        return dataSource.get(position);
    }

    /**
     * Uses the product's ID as the row id; like getItem, it needs a non-null list and a position
     * in range.
     */
    public long getItemId(int position) {
        Product p = dataSource.get(position);
        return p.ID;
    }

    @Override
    public int getItemViewType(int position) {
        // Headers are ProductCategory entries kept in the same list as the products they precede.
        return (getItem(position) instanceof ProductCategory) ? TYPE_HEADER : TYPE_ITEM;
    }


    /**
     * Appends to dataSource everything in fullList from the first added product to its end, not
     * only the entries of listToAdd. For fullList [CatA, p1, CatB, p3, p4] and listToAdd [p3, p4],
     * indexOf gives 3, entry 2 is CatB, so CatB, p3 and p4 are appended. The first entry of
     * listToAdd must be in fullList, because indexOf gives -1 otherwise and subList rejects that
     * index. A null or empty listToAdd changes nothing.
     */
    public void addToList(List<Product> fullList, List<Product> listToAdd) {

        if (listToAdd != null && listToAdd.size() > 0) {

            int indexToStart = fullList.indexOf(listToAdd.get(0));
            // include the category header preceding the first added product
            if (indexToStart > 0 && fullList.get(indexToStart - 1) instanceof ProductCategory)
                --indexToStart;

            dataSource.addAll(fullList.subList(indexToStart, fullList.size()));

            notifyDataSetChanged();


        }

    }

    @Override
    public int getViewTypeCount() {
        return TYPE_COUNT;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {


        int type = getItemViewType(position);
        // ListView only offers a recycled row of the same view type, so the wrapper stored in the
        // tag here matches the cast in updateView.
        if (convertView == null) {

            switch (type) {
                case TYPE_ITEM:
                    convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.buyer_catalog_products_item, parent, false);
                    convertView.setTag(new ItemWrapper(convertView));
                    convertView.setBackgroundResource(R.drawable.list_item_selector_2);

                    break;

                case TYPE_HEADER:
                    convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.catalog_products_header, parent, false);
                    convertView.setTag(new HeaderWrapper(convertView));
                    convertView.setBackgroundColor(context.getResources().getColor(R.color.light_blue_background));
                    break;

            }
        }

        // Runs for new and recycled rows alike, so every view a row shows must be set or cleared
        // there.
        updateView(position, type, convertView);

        return convertView;
    }

    private void updateView(int position, int type, View convertView) {

        switch (type) {
            case TYPE_ITEM:
                ItemWrapper itemWrapper = (ItemWrapper) convertView.getTag();

                final Product product = getItem(position);
                itemWrapper.txtCatalogItemName.setText(product.Name);

                itemWrapper.txtCatalogItemDescription.setText(product.Description);


                // Without an exchange rate, the BTC line shows a fixed message instead of a
                // formatted amount.
                if (product.Price.getIsRateAvailable()) {

                    itemWrapper.txtCatalogItemPrice.setText(StringHelper.getPriceStringBTC(product.Price.AmountBTC, bitcoinLevelSetting));
                } else {
                    itemWrapper.txtCatalogItemPrice.setText("btc price not available");
                }

                itemWrapper.txtCatalogItemPriceCustom.setText(String.format("%1$s", StringHelper.getPriceString(product.Price.Amount, product.Price.Symbol)));
                itemWrapper.txtCatalogItemSKU.setText(product.SKU);

                // One-click buying is offered only for products without attributes and with a
                // known rate. Otherwise the button is INVISIBLE, so the row keeps its layout, and
                // its listener is cleared so a recycled row cannot add the product it showed
                // before.
                if (!product.hasAttributes() && product.Price.getIsRateAvailable()) {
                    itemWrapper.btnOneClick.setVisibility(View.VISIBLE);
                    itemWrapper.btnOneClick.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Requires the adapter's context to be a BuyerActivity; adds one unit
                            // and passes the returned order item to the cart indicator.
                            BuyerActivity activity = (BuyerActivity) context;
                            OrderItem item = activity.getOrder().AddProductItem(product, 1);
                            activity.getCartIndicator().setDataFromOrder(item);
                        }
                    });
                } else {
                    itemWrapper.btnOneClick.setVisibility(View.INVISIBLE);
                    itemWrapper.btnOneClick.setOnClickListener(null);
                }

                // Ion loads the thumbnail asynchronously; without an image the drawable is
                // cleared, so a recycled row does not keep another product's picture.
                if (product.hasImage()) {
                    Ion.with(context)
                            .load(ImageHelper.getImageURLThumbList(product.getDefaultImage()))
                            .withBitmap()
                            .intoImageView(itemWrapper.imgProductListImage);
                } else {
                    itemWrapper.imgProductListImage.setImageDrawable(null);
                }


                break;
            case TYPE_HEADER:
                HeaderWrapper headerWrapper = (HeaderWrapper) convertView.getTag();
                ProductCategory productCategory = (ProductCategory) getItem(position);
                headerWrapper.txtCatalogItemName.setText(productCategory.Name);

                break;
        }
    }


    /**
     * Child views of an item row, looked up once at inflation so later binds skip findViewById.
     */
    class ItemWrapper {
        TextView txtCatalogItemDescription;
        TextView txtCatalogItemPrice;
        TextView txtCatalogItemPriceCustom;
        TextView txtCatalogItemName;
        TextView txtCatalogItemSKU;
        ImageView imgProductListImage;
        ImageButton btnOneClick;

        public ItemWrapper(View rowView) {
            txtCatalogItemDescription = ((TextView) rowView.findViewById(R.id.tvCatalogItemDescription));
            txtCatalogItemPrice = ((TextView) rowView.findViewById(R.id.tvCatalogItemPrice));
            txtCatalogItemPriceCustom = ((TextView) rowView.findViewById(R.id.tvCatalogItemPriceCustom));
            txtCatalogItemName = ((TextView) rowView.findViewById(R.id.tvCatalogItemName));
            txtCatalogItemSKU = ((TextView) rowView.findViewById(R.id.tvCatalogItemSKU));
            imgProductListImage = ((ImageView) rowView.findViewById(R.id.imgProductListImage));
            btnOneClick = ((ImageButton) rowView.findViewById(R.id.btnOneClick));

        }
    }

    /**
     * Header rows only need the category name view.
     */
    class HeaderWrapper {
        TextView txtCatalogItemName;

        public HeaderWrapper(View rowView) {
            txtCatalogItemName = ((TextView) rowView.findViewById(R.id.tvCatalogItemName));
        }
    }

}

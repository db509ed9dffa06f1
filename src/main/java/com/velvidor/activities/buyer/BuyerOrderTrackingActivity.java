/*
 * Lists the items of one order with their shipping details and lets the buyer mark shipped items
 * as received. init takes the order from the "order_obj" extra. initOrderItems then shows the
 * delivery location and fills the list through the inner adapter. A tap on an item's button calls
 * setItemReceived, whose result reaches callBack as CALLBACK_ITEM_RECEIVED. On success the order
 * is reloaded, and the CALLBACK_ORDER_REFRESHED result rebuilds the whole list.
 */
package com.velvidor.activities.buyer;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvidor.activities.base.BaseActionBarActivity;
import com.velvidor.browser.v1.R;
import com.velvidor.contracts.ICallBackListener;
import com.velvidor.enums.OrderItemTrackingStatus;
import com.velvidor.helpers.DateTimeHelper;
import com.velvidor.helpers.ImageHelper;
import com.velvidor.model.Order;
import com.velvidor.model.OrderItem;
import com.velvidor.model.OrderItemTracking;
import com.velvidor.model.ShippingInfo;
import com.koushikdutta.ion.Ion;

import java.util.List;

/**
 * Shows the shipping company, tracking number, notes and dates of each order item and lets the
 * buyer confirm that a shipped item was received. Any confirmation sets RESULT_OK.
 */
public class BuyerOrderTrackingActivity extends BaseActionBarActivity implements ICallBackListener {
    /**
     * The two codes tell apart the receipt request and the order reload, since both report to the
     * same callBack.
     */
    private static final int CALLBACK_ITEM_RECEIVED = 1;
    private static final int CALLBACK_ORDER_REFRESHED = 2;
    ListView lvOrderItems;
    Order order;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void init() {
        order = (Order) getIntent().getSerializableExtra("order_obj");
        lvOrderItems = (ListView) findViewById(R.id.lvOrderItems);
        initOrderItems();
    }

    /**
     * Runs again after each reload, and each time sets a new adapter over the current order.Items.
     */
    private void initOrderItems() {
        TextView tvOrderDetailsLocation = (TextView) findViewById(R.id.tvOrderDetailsLocation);
        // The buyer location takes precedence over the seller location; when neither exists, the
        // text view is left unchanged.
        if (order.hasBuyerLocation()) {
            // The buyer location string carries HTML, so it is rendered through Html.fromHtml.
            tvOrderDetailsLocation.setText(Html.fromHtml(order.OrderLocation.getBuyerLocationMultiRowString()));
        } else if (order.hasSellerLocation()) {
            tvOrderDetailsLocation.setText(order.OrderLocation.SellerLocation.getName());
        }
        lvOrderItems.setAdapter(new BuyerOrderItemsTrackingAdapter(this, order.Items));
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_buyer_order_tracking;
    }

    /**
     * A confirmed receipt reloads the order, and the reloaded order rebuilds the list.
     */
    @Override
    public void callBack(int code, boolean isSuccess) {
        // Failed results are ignored: nothing is reloaded and the list keeps its current state.
        if (code == CALLBACK_ITEM_RECEIVED && isSuccess) {
            // RESULT_OK is set before the reload, so the caller still learns of the receipt if the
            // reload fails.
            setResult(RESULT_OK);
            order.refreshOrder(this, CALLBACK_ORDER_REFRESHED);
        } else if (code == CALLBACK_ORDER_REFRESHED && isSuccess) {
            initOrderItems();
        }
    }

    public class BuyerOrderItemsTrackingAdapter extends ArrayAdapter<OrderItem> {
        /**
         * The same list object that was given to the ArrayAdapter; getView reads its rows from
         * here.
         */
        List<OrderItem> values;

        public BuyerOrderItemsTrackingAdapter(Context cntx, List<OrderItem> list) {
            super(cntx, R.layout.buyer_order_tracking_item, list);

            values = list;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup container) {
            // Rows are recycled, so convertView may still show another item's data.
            View view = convertView;
            if (view == null) {
                LayoutInflater mInflater = BuyerOrderTrackingActivity.this.getLayoutInflater();
                view = mInflater.inflate(R.layout.buyer_order_tracking_item, container, false);
            }

            final OrderItem orderItem = values.get(position);
            ImageView imgProductListImage = (ImageView) view.findViewById(R.id.imgProductDefaultImage);
            TextView txtName = (TextView) view.findViewById(R.id.tvOrderItemProductName);
            TextView tvShippingCompany = (TextView) view.findViewById(R.id.tvShippingCompany);
            TextView tvTrackingNumber = (TextView) view.findViewById(R.id.tvTrackingNumber);
            TextView tvShippingNotes = (TextView) view.findViewById(R.id.tvShippingNotes);
            TextView tvShipDate = (TextView) view.findViewById(R.id.tvShipDate);
            TextView tvReceivedDate = (TextView) view.findViewById(R.id.tvReceivedDate);
            Button btnItemReceived = (Button) view.findViewById(R.id.btnItemReceived);

            txtName.setText(orderItem.ProductName);
            // Every field is reset first. Otherwise a recycled row would keep the previous item's
            // shipping text, received date or button.
            tvShippingCompany.setText("");
            tvTrackingNumber.setText("");
            tvShippingNotes.setText("");
            tvShipDate.setText("Not shipped yet");
            tvReceivedDate.setVisibility(View.GONE);
            btnItemReceived.setVisibility(View.GONE);

            ShippingInfo shippingInfo = orderItem.findShippingInfo();
            if (shippingInfo != null) {
                if (shippingInfo.getCompany() != null) {
                    // The company name becomes a link built from the tracking number, and
                    // LinkMovementMethod makes that link clickable inside the TextView.
                    tvShippingCompany.setText(Html.fromHtml(shippingInfo.getCompany().getCompanyLink(shippingInfo.getTrackingNumber())));
                    tvShippingCompany.setMovementMethod(LinkMovementMethod.getInstance());
                }
                tvTrackingNumber.setText(shippingInfo.getTrackingNumber());
                tvShippingNotes.setText(shippingInfo.getNote());
                tvShipDate.setText("Shipped on ".concat(DateTimeHelper.getDateTimeStringByFormat(shippingInfo.getCreatedDate(), "dd MMM yyyy hh:mm")));
            }

            // A Received entry takes precedence: its date is shown and the button stays hidden.
            // The button appears only for items that have Shipped status and no Received entry, so
            // a confirmed item switches from the button to "Received on ..." after the reload.
            OrderItemTracking received = orderItem.findTrackingItem(OrderItemTrackingStatus.Received);
            if (received != null) {
                tvReceivedDate.setVisibility(View.VISIBLE);
                tvReceivedDate.setText("Received on ".concat(DateTimeHelper.getDateTimeStringByFormat(received.getCreatedDate(), "dd MMM yyyy hh:mm")));
            } else if (orderItem.hasStatus(OrderItemTrackingStatus.Shipped)) {
                btnItemReceived.setVisibility(View.VISIBLE);
                btnItemReceived.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The request reports back through callBack with CALLBACK_ITEM_RECEIVED.
                        orderItem.setItemReceived(BuyerOrderTrackingActivity.this, CALLBACK_ITEM_RECEIVED);
                    }
                });
            }

            // The thumbnail loads asynchronously through Ion; items without an image get the
            // placeholder drawable.
            if (orderItem.hasImage()) {
                Ion.with(getContext())
                        .load(ImageHelper.getImageURLThumbList(orderItem.ImageName))
                        .withBitmap()
                        .intoImageView(imgProductListImage);
            } else {
                imgProductListImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_no_image_available));
            }

            return view;
        }
    }
}

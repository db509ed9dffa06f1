/*
 * Shows the order summary before payment: the shipping destination, the item and fee lists, and
 * the totals with fees in BTC and in the order currency. It then hands the order to the payment
 * screen. Tapping the address row sends the order back to the location step that fits it and
 * closes this screen.
 */
package com.velvidor.activities.buyer;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvidor.activities.base.BaseBuyerActivity;
import com.velvidor.activities.listviewadapters.OrderFeesAdapter;
import com.velvidor.activities.listviewadapters.OrderItemsAdapter;
import com.velvidor.browser.v1.R;
import com.velvidor.helpers.IntentHelper;
import com.velvidor.helpers.StringHelper;

public class BuyerOrderConfirmationStepActivity extends BaseBuyerActivity {
    protected int getLayoutResourceId() {
        return R.layout.activity_buyer_order_confirmation_step;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView txShippingSummary=(TextView)findViewById(R.id.txShippingSummary) ;
        // A buyer shipping address wins over a seller location; with neither, the summary keeps
        // its layout text.
        if(order.hasBuyerLocation())
        {
            // The multi-row buyer string is HTML, so it is parsed rather than shown raw.
            txShippingSummary.setText(Html.fromHtml(this.order.OrderLocation.getBuyerLocationMultiRowString()));
        }
        else if(order.hasSellerLocation())
        {
            txShippingSummary.setText(this.order.OrderLocation.SellerLocation.getName());
        }
        RelativeLayout rlAddress=(RelativeLayout)findViewById(R.id.rlAddress);
        rlAddress.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Buyers who entered an address go back to the address form, and the others go to
                // the location selection step. The address form opens this screen again with the
                // edited order, so finishing here avoids leaving a stale copy below it.
                Intent i=new Intent(getApplicationContext(),order.hasBuyerLocation() ? BuyerOrderLocationStepActivity.class : BuyerOrderSelectLocationStepActivity.class);

                    i.putExtra("order_obj", order);
                startActivity(i);
                finish();

            }
        });
        OrderItemsAdapter orderItemsAdapter=new OrderItemsAdapter(this,R.layout.order_list_item,order.Items);
        ListView lvBuyerOrderItems=(ListView)findViewById(R.id.lvBuyerOrderItems);
        lvBuyerOrderItems.setAdapter(orderItemsAdapter);
        // The fee list is bound only when fees exist; with null or empty fees it gets no adapter.
        if(order.Fees!=null &&order.Fees.size()>0)
        {
            OrderFeesAdapter orderFeesAdapter=new OrderFeesAdapter(this,R.layout.buyer_checkout_order_fee_item,order);
            ListView lvBuyerOrderFees=(ListView)findViewById(R.id.lvBuyerOrderFees);
            lvBuyerOrderFees.setAdapter(orderFeesAdapter);
        }
        setTextViewText(R.id.tvBuyerOrderTotal, String.valueOf(order.getOrderTotalWithFeesBTC()));
        setTextViewText(R.id.tvBuyerOrderTotalCustom,StringHelper.getPriceString(order.getOrderTotalWithFees(),order.getOrderCurrencySymbol()));

    }
    public void onOrderNextToPay(View v)
    {
       // IntentHelper builds the payment intent for this order; this screen is not finished, so it
       // stays on the back stack.
       Intent i = IntentHelper.getPaymentIntent(getApplicationContext(),this.order);
        startActivity(i);

    }

}

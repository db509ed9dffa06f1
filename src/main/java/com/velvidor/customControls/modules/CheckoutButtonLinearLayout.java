/*
 * Builds a checkout row for one coin of an order, showing whether the buyer can pay with that
 * coin, its icon, its exchange rate and the order total converted into it. setCheckoutButton sets
 * the status and, only when payment is possible, wires a tap that records the coin on the order
 * and opens the pay step screen. It then requests the rate, whose asynchronous reply fills in the
 * rate and price texts after the row is already on screen.
 */
package com.velvidor.customControls.modules;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvidor.activities.buyer.BuyerOrderPayStepActivity;
import com.velvidor.browser.v1.R;
import com.velvidor.enums.SupportedAltcoins;
import com.velvidor.helpers.CurrencyHelper;
import com.velvidor.helpers.HttpResponseHelper;
import com.velvidor.helpers.StringHelper;
import com.velvidor.model.CoinNode;
import com.velvidor.model.Order;
import com.velvidor.model.Price;
import com.velvidor.utils.Utils;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.service.ServiceURL;

import java.math.BigDecimal;

public class CheckoutButtonLinearLayout extends LinearLayout {
    /**
     * Set by setCheckoutButton and read later by the click listener and the rate callback, so both
     * act on the last coin and order passed in.
     */
    Order order;
    CoinNode coinNode;
    View layout;

    TextView tvIsAvailable;
    TextView tvButtonPrice;
    TextView tvRate;
    ImageView imgCoin;
    LinearLayout llCheckoutWrapper;

    public CheckoutButtonLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only this constructor inflates the row (without a parent) and looks up the child views that
     * setCheckoutButton writes to.
     */
    public CheckoutButtonLinearLayout(Context context) {
        super(context);
        layout = LayoutInflater.from(getContext()).inflate(R.layout.checkout_button_control, null);

        tvIsAvailable = (TextView) layout.findViewById(R.id.tvIsAvailable);
        tvButtonPrice = (TextView) layout.findViewById(R.id.tvButtonPrice);
        tvRate = (TextView) layout.findViewById(R.id.tvRate);
        imgCoin = (ImageView) layout.findViewById(R.id.imgCoin);
        llCheckoutWrapper = (LinearLayout) layout.findViewById(R.id.llCheckoutWrapper);
    }

    public void setCheckoutButton(CoinNode _coinNode, Order _order) {
        order = _order;
        coinNode = _coinNode;

        //Status
        if (coinNode.isAvailable()) {
            // An online coin is still unusable when the seller has no checkout entry for it,
            // except Bitcoin, which skips this check; no click listener is set here, so the row
            // stays inert.
            if (order.Seller.getCheckoutAltcoin(coinNode.getAltCoin()) == null && coinNode.getAltCoin() != SupportedAltcoins.Bitcoin) {
                tvIsAvailable.setTextColor(getResources().getColor(R.color.RED));
                tvIsAvailable.setText("missing payment address");
            } else {
                tvIsAvailable.setText("available");

                llCheckoutWrapper.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The chosen coin is stored on the order before the order is put in the
                        // intent, so the pay step receives it.
                        order.setCheckoutCurrency(coinNode.getAltCoin());

                        Intent i = new Intent(getContext(), BuyerOrderPayStepActivity.class);
                        i.putExtra("order_obj", order);
                        // Starting an activity from a context that may not be an Activity requires
                        // the new task flag.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getContext().startActivity(i);
                    }
                });
            }
        } else {
            tvIsAvailable.setTextColor(getResources().getColor(R.color.GRAY3));
            tvIsAvailable.setText("offline");
        }
        //Set Coin Image
        Resources resources = getContext().getResources();
        // getIdentifier returns 0 when no drawable named ic_ plus the lowercased origin exists,
        // and the icon then keeps the layout default.
        final int resourceId = resources.getIdentifier(String.format("ic_%1s", coinNode.getAltCoin().getOrigin().toLowerCase()),
                "drawable", getContext().getPackageName());

        if (resourceId > 0)
            imgCoin.setImageResource(resourceId);

        // Get rate
        setRate();
        // The row is attached before the rate arrives; the callback later updates its texts in
        // place.
        addView(layout);
    }

    public void setRate() {
        // Without a network no request is made and the rate and price texts keep what the layout
        // shows.
        if (Utils.isNetworkAvailable(getContext())) {
            Ion.with(getContext())
                    .load(ServiceURL.serverURL.concat("Rate/").concat(coinNode.getAltCoin().getText()).concat("/").concat(order.Seller.CurrencyCode))
                    .asString()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<String>>() {
                        @Override
                        public void onCompleted(Exception e, Response<String> result) {
                            // On an exception or a response code the helper rejects, nothing
                            // changes; otherwise the body is parsed as a decimal rate.
                            if (e == null && HttpResponseHelper.checkUserResponseCode(result.getHeaders(), getContext())) {
                                BigDecimal rate = new BigDecimal(result.getResult());

                                // The widths in %1s, %2s and %3s are only minimums, so coin text X
                                // with code EUR reads 1X = <formatted rate> EUR, with no space
                                // after the 1.
                                tvRate.setText(String.format("1%1s = %2s %3s",
                                        coinNode.getAltCoin().getText(),
                                        StringHelper.getPriceFormattedAmount(rate),
                                        order.Seller.CurrencyCode));

                                // The order total including fees is converted with the fetched
                                // rate and labelled with the uppercased coin text.
                                tvButtonPrice.setText(CurrencyHelper.showAltCurrency(
                                        Price.calculateBTCPrice(order.getOrderTotalWithFees(), rate),
                                        coinNode.getAltCoin().getText().toUpperCase()));
                            }
                        }
                    });
        }
    }
}

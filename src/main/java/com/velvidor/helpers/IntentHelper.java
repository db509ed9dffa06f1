/*
 * Builds intents for the order screens, passing the order under "order_obj".
 * openSellerOrderDetails starts the seller detail screen at once and also passes the seller user.
 * getPaymentIntent only returns the buyer checkout intent, leaving the caller to start it.
 */
package com.velvidor.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.velvidor.activities.buyer.BuyerOrderCheckoutListActivity;
import com.velvidor.activities.seller.SellerOrderDetailsActivity;
import com.velvidor.model.Order;
import com.velvidor.model.SellerUser;

public class IntentHelper {

    public static void openSellerOrderDetails(Activity activity, Order order, SellerUser user) {
        Intent orderDetails = new Intent(activity, SellerOrderDetailsActivity.class);
        orderDetails.putExtra("order_obj", order);
        orderDetails.putExtra("sellerUser_obj", user);
        activity.startActivity(orderDetails);
    }

    public static Intent getPaymentIntent(Context context, Order order) {
        Intent i = new Intent(context, BuyerOrderCheckoutListActivity.class);
        i.putExtra("order_obj", order);

        return i;
    }
}

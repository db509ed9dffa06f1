/*
 * Opens BuyerActivity for a seller, passing it as the "seller_obj" extra with action
 * "action_seller_found".
 */
package com.velvidor.helpers;

import android.content.Context;
import android.content.Intent;

import com.velvidor.activities.buyer.BuyerActivity;
import com.velvidor.contracts.IEntity;
import com.velvidor.model.Seller;

public class DirectLinkHelper {

    public static void jumpTo(IEntity entity, Context context) {
    //jump to direct link
        Intent i = new Intent(context, BuyerActivity.class);
        // entity must be a Seller, or this cast throws.
        i.putExtra("seller_obj", (Seller)entity);
        i.setAction("action_seller_found");
        // NEW_TASK lets a non-activity context start it.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }
}

/*
 * Checks the seller's view of an answered seller rating. The test places a completed order, lets
 * the buyer rate the seller and stores the seller's reply through the server. It then goes from
 * the feedback list to the details screen and on to the order screen. It reuses the rating and
 * list helpers of SellerFeedbackListActivityTest and the text helper of
 * SellerOrderDetailsActivityTest.
 */
package com.velvidor.activities.seller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.velvidor.AppTestRunner;
import com.velvidor.Backend;
import com.velvidor.Idle;
import com.velvidor.SellerFlow;
import com.velvidor.browser.v1.R;
import com.velvidor.model.Order;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class SellerFeedbackDetailsActivityTest {

    /** An answered rating shows the answer read-only, and its order link opens the order, loaded from the server. */
    @Test
    public void answeredFeedbackIsReadOnlyAndLinksToItsOrder() throws Exception {
        String login = SellerFlow.newLogin("answered");
        Backend.registerSeller(login);
        // One unit of Tea with status Completed and a device ID derived from the login, which the
        // rating helper sends back as the buyer's device.
        JsonObject order = SellerFlow.placeOrder(SellerFlow.addProduct(login, "Tea", "10"), 1, "Completed", "dev-" + login);
        JsonObject rating = SellerFeedbackListActivityTest.buyerRatesSeller(order, 3, "Slow reply");
        // The seller's answer is stored directly on the server with the seller's credentials,
        // before the app is opened.
        Backend.call("PUT", "Feedback/" + rating.get("ID").getAsInt(), login, Backend.PASSWORD, "{\"comment\":\"Sorry, busy week\"}");
        SellerFlow.login(login);
        SellerFeedbackListActivity list = SellerFlow.start(new Intent(RuntimeEnvironment.getApplication(), SellerFeedbackListActivity.class));
        // Only the seller rating exists, so the list must settle at one row.
        ListView feedbacks = SellerFeedbackListActivityTest.feedbacks(list, 1);
        feedbacks.performItemClick(SellerFlow.row(feedbacks, 0), 0, 0);

        final SellerFeedbackDetailsActivity details = SellerFlow.start(shadowOf(list).getNextStartedActivity());
        final EditText answer = (EditText) details.findViewById(R.id.etComment);
        // The details load asynchronously, so the test waits for the stored answer to fill the
        // field.
        Idle.until(() -> answer.getText().length() > 0);
        assertEquals("Sorry, busy week", answer.getText().toString());
        assertFalse(answer.isEnabled());
        assertEquals(View.GONE, details.findViewById(R.id.btnAnswer).getVisibility());
        // The product section is hidden because this rating is for the seller, not for an order
        // item.
        assertEquals(View.GONE, details.findViewById(R.id.llFeedbackProduct).getVisibility());

        ((View) details.findViewById(R.id.tvOrderDetailsOrderID).getParent()).performClick();
        Intent next = shadowOf(details).getNextStartedActivity();
        // The started intent must carry the Order with the rated order's ID, plus the seller user.
        assertEquals(order.get("ID").getAsInt(), ((Order) next.getSerializableExtra("order_obj")).ID);
        assertNotNull(next.getSerializableExtra("sellerUser_obj"));
        final SellerOrderDetailsActivity orderScreen = SellerFlow.start(next);
        // The order screen loads its status from the server, so the test waits until it is filled
        // in.
        Idle.until(() -> SellerOrderDetailsActivityTest.text(orderScreen, R.id.tvOrderDetailsStatus).length() > 0);
        assertEquals("Completed", SellerOrderDetailsActivityTest.text(orderScreen, R.id.tvOrderDetailsStatus));
    }
}

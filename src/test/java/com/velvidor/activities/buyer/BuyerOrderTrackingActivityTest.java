/*
 * Checks the tracking screen reached from an order's details. CheckoutFlow creates a shop,
 * products and an order, records its payment and marks items shipped, and openOrder then shows the
 * details screen. Tapping the tracking status starts BuyerOrderTrackingActivity for a result. The
 * test builds that screen from the recorded intent, reads rows straight from the list adapter, and
 * hands the result back to the details screen. The second test covers an order with one of two
 * items shipped, and an escrow order created without address fields.
 */
package com.velvidor.activities.buyer;

import static com.velvidor.CheckoutFlow.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.velvidor.AppTestRunner;
import com.velvidor.Backend;
import com.velvidor.CheckoutFlow;
import com.velvidor.Idle;
import com.velvidor.browser.v1.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** Job 17: a buyer tracks a shipment and confirms receipt (BuyerOrderTrackingActivity). */
@RunWith(AppTestRunner.class)
public class BuyerOrderTrackingActivityTest {

    /** The shipped item shows the seller's company, number and note; confirming receipt is posted, shown, and refreshes the order. */
    @Test
    public void buyerConfirmsTheShippedItemWasReceived() throws Exception {
        String login = "track" + System.nanoTime();
        JsonObject seller = CheckoutFlow.shop(login);
        JsonObject lamp = CheckoutFlow.product(login, "Lamp", "30", null);
        // The third argument holds extra order JSON, and ADDRESS supplies the shipping address
        // later seen as Berlin.
        JsonObject order = CheckoutFlow.order(seller, "Unpaid", CheckoutFlow.ADDRESS, CheckoutFlow.item(lamp, 1));
        int id = order.get("ID").getAsInt();
        AppTestRunner.server().receivePayment(id, "tx" + id, null, 3);
        // Only the first item is shipped, with the company, number and note the row shows later.
        CheckoutFlow.ship(login, CheckoutFlow.itemId(order, 0));

        final BuyerOrderDetailsActivity details = CheckoutFlow.openOrder(id);
        assertEquals("Shipped", text(details, R.id.tvTrackingStatus));
        details.findViewById(R.id.tvTrackingStatus).performClick();
        ShadowActivity.IntentForResult started = CheckoutFlow.startedForResult(details, BuyerOrderTrackingActivity.class);
        // receiveResult below returns this same intent, so the details screen gets the same
        // request code.
        assertEquals(12, started.requestCode);
        // Robolectric does not run started activities, so the tracking screen is built from the
        // recorded intent.
        final BuyerOrderTrackingActivity tracking = Robolectric.buildActivity(BuyerOrderTrackingActivity.class, started.intent).setup().get();

        assertTrue(text(tracking, R.id.tvOrderDetailsLocation).contains("Berlin"));
        final ListView items = (ListView) tracking.findViewById(R.id.lvOrderItems);
        // getView with no recycled view inflates a fresh row each time, so the row must be fetched
        // again to see any change.
        View row = items.getAdapter().getView(0, null, items);
        assertEquals("Lamp", text(row, R.id.tvOrderItemProductName));
        assertEquals("DHL", text(row, R.id.tvShippingCompany));
        assertEquals("TN42", text(row, R.id.tvTrackingNumber));
        assertEquals("Fragile", text(row, R.id.tvShippingNotes));
        assertTrue(text(row, R.id.tvShipDate).startsWith("Shipped on "));
        assertEquals(View.GONE, row.findViewById(R.id.tvReceivedDate).getVisibility());

        // The button posts a received tracking entry, and the wait polls fresh rows until the
        // received date shows.
        row.findViewById(R.id.btnItemReceived).performClick();
        Idle.until(() -> items.getAdapter().getView(0, null, items).findViewById(R.id.tvReceivedDate).getVisibility() == View.VISIBLE);
        row = items.getAdapter().getView(0, null, items);
        assertTrue(text(row, R.id.tvReceivedDate).startsWith("Received on "));
        assertEquals(View.GONE, row.findViewById(R.id.btnItemReceived).getVisibility());
        JsonArray trackings = Backend.call("GET", "Order/" + id, null, null, null).getAsJsonObject().getAsJsonArray("OrderItems")
                .get(0).getAsJsonObject().getAsJsonArray("Trackings");
        // The newest tracking entry is last in the array and must be received.
        assertEquals("received", trackings.get(trackings.size() - 1).getAsJsonObject().get("Status").getAsString());
        assertEquals(Activity.RESULT_OK, shadowOf(tracking).getResultCode());

        // The details screen is given the OK result and reloads the order, and the wait is on its
        // loading panel hiding again.
        shadowOf(details).receiveResult(started.intent, shadowOf(tracking).getResultCode(), null);
        CheckoutFlow.pollUntil(() -> details.findViewById(R.id.rrLoadingPanel).getVisibility() == View.GONE);
        // Confirming receipt leaves the order's tracking status text as Shipped.
        assertEquals("Shipped", text(details, R.id.tvTrackingStatus));
    }

    /** One of two items shipped makes the order part shipped and only that item can be confirmed; an escrow pickup order is tracked too. */
    @Test
    public void partShipmentAndEscrowOrders() throws Exception {
        String login = "part" + System.nanoTime();
        JsonObject seller = CheckoutFlow.shop(login);
        JsonObject lamp = CheckoutFlow.product(login, "Lamp", "30", null);
        JsonObject bulb = CheckoutFlow.product(login, "Bulb", "2", null);
        // Quantities are 1 and 4, and only the lamp, item 0, is shipped.
        JsonObject order = CheckoutFlow.order(seller, "Paid", CheckoutFlow.ADDRESS, CheckoutFlow.item(lamp, 1), CheckoutFlow.item(bulb, 4));
        CheckoutFlow.ship(login, CheckoutFlow.itemId(order, 0));

        BuyerOrderDetailsActivity details = CheckoutFlow.openOrder(order.get("ID").getAsInt());
        assertEquals("Part Shipped", text(details, R.id.tvTrackingStatus));
        details.findViewById(R.id.tvTrackingStatus).performClick();
        BuyerOrderTrackingActivity tracking = Robolectric.buildActivity(BuyerOrderTrackingActivity.class,
                CheckoutFlow.startedForResult(details, BuyerOrderTrackingActivity.class).intent).setup().get();
        ListView items = (ListView) tracking.findViewById(R.id.lvOrderItems);
        // Only the shipped lamp row offers the received button.
        assertEquals(View.VISIBLE, items.getAdapter().getView(0, null, items).findViewById(R.id.btnItemReceived).getVisibility());
        View bulbRow = items.getAdapter().getView(1, null, items);
        assertEquals("Not shipped yet", text(bulbRow, R.id.tvShipDate));
        assertEquals(View.GONE, bulbRow.findViewById(R.id.btnItemReceived).getVisibility());

        // escrowCheckoutMode takes the place of the address fields, and the order number is then
        // prefixed with Escrow.
        JsonObject escrow = CheckoutFlow.order(seller, "Paid", "\"escrowCheckoutMode\":true", CheckoutFlow.item(lamp, 1));
        details = CheckoutFlow.openOrder(escrow.get("ID").getAsInt());
        assertEquals("Escrow Order# " + escrow.get("ID").getAsString(), text(details, R.id.tvOrderDetailsOrderID));
        // The tracking section stays visible for this escrow order even though nothing is shipped.
        assertEquals(View.VISIBLE, details.findViewById(R.id.llTrackingWrapper).getVisibility());
        assertEquals("Not Shipped", text(details, R.id.tvTrackingStatus));
    }
}

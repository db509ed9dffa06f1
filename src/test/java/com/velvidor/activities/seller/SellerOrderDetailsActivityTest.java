/*
 * Robolectric tests for the seller's order details screen. Each test creates a seller and an order
 * through SellerFlow and the backend. The screen is then opened either by tapping the order in the
 * orders list or through openDetails with the order as an extra. The tests use the status dialog,
 * item rows, message box and QR button, and check the screen and the stored order. openDetails and
 * text are package-visible because the tracking and sale tests reuse them.
 */
package com.velvidor.activities.seller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.velvidor.AppTestRunner;
import com.velvidor.Backend;
import com.velvidor.Idle;
import com.velvidor.SellerFlow;
import com.velvidor.browser.v1.R;
import com.velvidor.enums.OrderItemStatuses;
import com.velvidor.model.Order;
import com.velvidor.model.OrderItem;
import com.velvidor.model.SellerUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class SellerOrderDetailsActivityTest {

    /** Job 32: the seller opens an order from the list, marks it paid and writes to the buyer (an empty message is not sent). */
    @Test
    public void sellerOpensOrderMarksItPaidAndWritesToBuyer() throws Exception {
        String login = SellerFlow.newLogin("details");
        Backend.registerSeller(login);
        // The order starts Unpaid with quantity 2, so the status change below has something to
        // move from.
        JsonObject order = SellerFlow.placeOrder(SellerFlow.addProduct(login, "Tea", "10"), 2, "Unpaid", "dev-" + login);
        SellerOrdersActivity orders = SellerFlow.start(SellerFlow.open(SellerOrdersActivity.class, SellerFlow.login(login)));
        final ListView list = (ListView) orders.findViewById(R.id.lvSellerOrders);
        // The list must hold exactly this seller's one order before row 0 is tapped.
        Idle.until(() -> list.getAdapter() != null && list.getCount() == 1);
        list.performItemClick(SellerFlow.row(list, 0), 0, 0);

        final SellerOrderDetailsActivity details = SellerFlow.start(shadowOf(orders).getNextStartedActivity());
        // The order ID field fills once the screen has loaded the order, which marks the screen as
        // ready.
        Idle.until(() -> text(details, R.id.tvOrderDetailsOrderID).length() > 0);
        assertEquals("Order# " + order.get("ID").getAsInt(), text(details, R.id.tvOrderDetailsOrderID));
        assertEquals("Unpaid", text(details, R.id.tvOrderDetailsStatus));
        assertEquals("Tea", ((TextView) SellerFlow.row((ListView) details.findViewById(R.id.lvOrderItems), 0)
                .findViewById(R.id.tvOrderItemProductName)).getText().toString());

        details.findViewById(R.id.tvOrderDetailsStatus).performClick();
        // The dialog item at index 1 sets the status shown as "Paid" in the next assertion.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The label changes right away, while the stored status follows once the backend call
        // finishes, hence the wait on the next line.
        assertEquals("Paid", text(details, R.id.tvOrderDetailsStatus));
        Idle.until(() -> "Paid".equals(SellerOrdersActivityTest.status(order)));

        // This click is made with the box empty; the count of 1 awaited below shows that it sent
        // nothing.
        details.findViewById(R.id.img_send).performClick();
        ((EditText) details.findViewById(R.id.edtxt_comment)).setText("Shipping tomorrow");
        details.findViewById(R.id.img_send).performClick();
        final ListView msgs = (ListView) details.findViewById(R.id.listViewComment);
        Idle.until(() -> msgs.getAdapter().getCount() == 1);
        // A successful send clears the message box.
        assertEquals("", text(details, R.id.edtxt_comment));
        JsonArray sent = Backend.call("GET", "OrderMessage/" + order.get("ID").getAsInt(), null, null, null).getAsJsonArray();
        assertEquals(1, sent.size());
        assertEquals("Shipping tomorrow", sent.get(0).getAsJsonObject().get("Message").getAsString());
        assertTrue(sent.get(0).getAsJsonObject().get("IsFromSeller").getAsBoolean());
    }

    /** A tap on an item highlights it for the shop, a second tap clears it; both are saved with the order. */
    @Test
    public void tappingAnItemTogglesItsHighlight() throws Exception {
        String login = SellerFlow.newLogin("highlight");
        Backend.registerSeller(login);
        JsonObject order = SellerFlow.placeOrder(SellerFlow.addProduct(login, "Tea", "10"), 1, "Paid", "dev-" + login);
        final SellerOrderDetailsActivity details = openDetails(SellerFlow.login(login), order);
        final ListView items = (ListView) details.findViewById(R.id.lvOrderItems);

        // The first tap stores the item as Highlight and also updates the Status of the in-memory
        // OrderItem in the list.
        items.performItemClick(SellerFlow.row(items, 0), 0, 0);
        Idle.until(() -> "Highlight".equals(itemStatus(order)));
        assertEquals(OrderItemStatuses.Highlight, ((OrderItem) items.getItemAtPosition(0)).Status.StatusName);

        items.performItemClick(SellerFlow.row(items, 0), 0, 0);
        // The second tap sets the item back to Created, and the order's own status stays Paid
        // throughout.
        Idle.until(() -> "Created".equals(itemStatus(order)));
        assertEquals("Paid", SellerOrdersActivityTest.status(order));
    }

    /** A status change the server refuses (the buyer has cancelled the order meanwhile) is reported. */
    @Test
    public void refusedStatusChangeIsReported() throws Exception {
        String login = SellerFlow.newLogin("refused");
        Backend.registerSeller(login);
        JsonObject order = SellerFlow.placeOrder(SellerFlow.addProduct(login, "Tea", "10"), 1, "Unpaid", "dev-" + login);
        SellerOrderDetailsActivity details = openDetails(SellerFlow.login(login), order);
        // The order is deleted with the buyer's device ID after the screen has loaded it, so the
        // screen still offers a status change.
        Backend.call("DELETE", "Order/" + order.get("ID").getAsInt() + "/?deviceId=dev-" + login, null, null, null);

        details.findViewById(R.id.tvOrderDetailsStatus).performClick();
        // Picks an entry from the status dialog, which the server now refuses for the deleted
        // order.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        final String error = details.getString(R.string.error_code_10);
        // The refusal shows up as a toast with the error_code_10 text.
        Idle.until(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        // A result code of 0 is RESULT_CANCELED, so the refused change returns no OK result to a
        // caller.
        assertEquals(0, shadowOf(details).getResultCode());
    }

    /** The global admin may look at a shop's order but neither change its status nor mark its items. */
    @Test
    public void adminCannotChangeStatusOrMarkItems() throws Exception {
        String login = SellerFlow.newLogin("adminview");
        Backend.registerSeller(login);
        JsonObject order = SellerFlow.placeOrder(SellerFlow.addProduct(login, "Tea", "10"), 1, "Paid", "dev-" + login);
        // The admin account opens the seller's order instead of the seller.
        SellerOrderDetailsActivity details = openDetails(SellerFlow.login("admin", "admin"), order);

        // Neither the status label nor the item list has a listener, and the escrow button is
        // hidden, so an admin has nothing to act on.
        assertFalse(details.findViewById(R.id.tvOrderDetailsStatus).hasOnClickListeners());
        assertEquals(null, ((ListView) details.findViewById(R.id.lvOrderItems)).getOnItemClickListener());
        assertEquals(View.GONE, details.findViewById(R.id.btnEscrowDetails).getVisibility());
    }

    /** The QR button shows the order's code for the buyer to scan. */
    @Test
    public void qrButtonShowsTheOrderCode() throws Exception {
        String login = SellerFlow.newLogin("qr");
        Backend.registerSeller(login);
        JsonObject order = SellerFlow.placeOrder(SellerFlow.addProduct(login, "Tea", "10"), 1, "Unpaid", "dev-" + login);
        SellerOrderDetailsActivity details = openDetails(SellerFlow.login(login), order);

        // The button is looked up by its text "QR".
        SellerFlow.button(details, "QR").performClick();
        Dialog qr = ShadowDialog.getLatestDialog();
        assertTrue(qr.isShowing());
        assertEquals("Order #: " + order.get("ID").getAsInt(), ((TextView) qr.findViewById(R.id.tvEntityName)).getText().toString());
        // The dialog's image has a drawable, so a code was drawn for the order.
        assertNotNull(((ImageView) qr.findViewById(R.id.fullimage)).getDrawable());
    }

    /** Opens the order as the order list does (the order without its seller, which the screen loads). */
    static SellerOrderDetailsActivity openDetails(SellerUser user, JsonObject order) throws Exception {
        Intent i = SellerFlow.open(SellerOrderDetailsActivity.class, user);
        // The screen reads the order from the "order_obj" extra, the same key the sale and
        // tracking tests read and write.
        i.putExtra("order_obj", new Order(order, true));
        final SellerOrderDetailsActivity details = SellerFlow.start(i);
        Idle.until(() -> text(details, R.id.tvOrderDetailsOrderID).length() > 0);
        return details;
    }

    /**
     * Returns the text of the TextView with the given ID on the given activity.
     */
    static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String itemStatus(JsonObject order) throws Exception {
        // Reads the status name of item 0 from the stored order, so it fits the one-product orders
        // these tests create.
        return Backend.call("GET", "Order/" + order.get("ID").getAsInt(), null, null, null).getAsJsonObject().getAsJsonArray("OrderItems")
                .get(0).getAsJsonObject().getAsJsonObject("OrderItemStatus").get("StatusName").getAsString();
    }
}

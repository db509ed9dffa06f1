package com.velvidor.activities.buyer;

import static com.velvidor.CheckoutFlow.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.velvidor.AppTestRunner;
import com.velvidor.Backend;
import com.velvidor.CheckoutFlow;
import com.velvidor.Idle;
import com.velvidor.browser.v1.R;
import com.velvidor.model.Order;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 15 and 16: a buyer follows an order, pays an unpaid one again, and messages the seller about it. */
@RunWith(AppTestRunner.class)
public class BuyerOrderDetailsActivityTest {

    /**
     * An unpaid shipped order shows its status, address, tracking row and download; Make payment, once confirmed, re-prices it and
     * opens the coins; once paid, the next refresh takes the offer away.
     */
    @Test
    public void unpaidOrderIsPaidAgain() throws Exception {
        String login = "repay" + System.nanoTime();
        JsonObject seller = CheckoutFlow.shop(login);
        JsonObject song = CheckoutFlow.product(login, "Song", "3", null);
        // The upload gives the song a download, so the order lists one.
        Backend.upload("product/" + song.get("ID").getAsString() + "/UploadFile/Download", login, Backend.PASSWORD, "song.mp3", new byte[] {1, 2, 3});
        // Two songs at $3 make $6, and 6 / 40000 = 0.00015 BTC.
        int id = CheckoutFlow.order(seller, "Unpaid", CheckoutFlow.ADDRESS, CheckoutFlow.item(song, 2)).get("ID").getAsInt();

        BuyerOrderDetailsActivity details = CheckoutFlow.openOrder(id);
        assertEquals("Order# " + id, text(details, R.id.tvOrderDetailsOrderID));
        assertEquals("Unpaid", text(details, R.id.tvOrderDetailsStatus));
        assertEquals(login + " shop", text(details, R.id.btnOrderDetailsSellerName));
        assertEquals("0.00015 BTC", text(details, R.id.tvOrderItemsTotal));
        assertTrue(text(details, R.id.tvOrderDetailsLocation).contains("Main St 1"));
        // No item of the order has been shipped yet.
        assertEquals("Not Shipped", text(details, R.id.tvTrackingStatus));
        assertEquals(View.GONE, details.findViewById(R.id.ibBlockchainLink).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.llLeaveFeedback).getVisibility());

        LinearLayout downloads = (LinearLayout) details.findViewById(R.id.lvOrderDownloadsHolder);
        assertEquals(1, downloads.getChildCount());
        // Empties the queue of started activities, so only the download click's start is read
        // below.
        CheckoutFlow.forgetStarted(details);
        downloads.getChildAt(0).performClick();
        assertTrue(shadowOf(details).getNextStartedActivity().getDataString().endsWith("/Images/ProductDownloads/" + song.get("ID").getAsString()));

        assertEquals(View.VISIBLE, details.findViewById(R.id.btnMakePayments).getVisibility());
        CheckoutFlow.tap(details, "Make payment");
        // Cancelling the re-pricing prompt must start nothing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertNull(shadowOf(details).getNextStartedActivity());
        CheckoutFlow.tap(details, "Make payment");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Price will be re-calculated according current exchange rate. Do you want to continue?", shadowOf(confirm).getMessage());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Re-paying keeps the order's ID and items, and only the price is worked out again.
        Order again = (Order) CheckoutFlow.started(details, BuyerOrderCheckoutListActivity.class).getSerializableExtra("order_obj");
        assertEquals(id, again.ID);
        assertEquals(2, again.Items.get(0).Qty);

        // One confirmation makes the order Paid. The screen refreshes by itself, so the test
        // polls.
        AppTestRunner.server().receivePayment(id, "tx" + id, null, 1);
        CheckoutFlow.pollUntil(() -> "Paid".equals(text(details, R.id.tvOrderDetailsStatus)));
        assertEquals(View.GONE, details.findViewById(R.id.btnMakePayments).getVisibility());
    }

    /** A paid order links its transaction and offers no payment; it refreshes itself, and once confirmed offers feedback. */
    @Test
    public void paidOrderLinksItsTransactionAndRefreshesItself() throws Exception {
        String login = "paid" + System.nanoTime();
        JsonObject seller = CheckoutFlow.shop(login);
        JsonObject tea = CheckoutFlow.product(login, "Tea", "10", null);
        int id = CheckoutFlow.order(seller, "Unpaid", null, CheckoutFlow.item(tea, 1)).get("ID").getAsInt();
        // One confirmation: Paid but not yet Confirmed, so no feedback is offered yet.
        AppTestRunner.server().receivePayment(id, "tx" + id, null, 1);

        final BuyerOrderDetailsActivity details = CheckoutFlow.openOrder(id);
        assertEquals("Paid", text(details, R.id.tvOrderDetailsStatus));
        assertEquals(View.GONE, details.findViewById(R.id.btnMakePayments).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.llOrderDetailsLocation).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.llTrackingWrapper).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.llLeaveFeedback).getVisibility());
        CheckoutFlow.forgetStarted(details);
        details.findViewById(R.id.ibBlockchainLink).performClick();
        // The link is built from the order's transaction ID.
        assertEquals("https://insight.bitpay.com/tx/tx" + id, shadowOf(details).getNextStartedActivity().getDataString());

        // At three the status becomes Confirmed, and only then is feedback offered.
        AppTestRunner.server().receivePayment(id, "tx" + id, null, 3);
        CheckoutFlow.pollUntil(() -> "Confirmed".equals(text(details, R.id.tvOrderDetailsStatus)));
        assertEquals(View.VISIBLE, details.findViewById(R.id.llLeaveFeedback).getVisibility());
    }

    /** With only the later of two items shipped, the order reads as part shipped. */
    @Test
    public void onlyTheLaterItemShippedIsPartShipped() throws Exception {
        String login = "part" + System.nanoTime();
        JsonObject order = CheckoutFlow.order(CheckoutFlow.shop(login), "Paid", CheckoutFlow.ADDRESS,
                CheckoutFlow.item(CheckoutFlow.product(login, "Tea", "10", null), 1), CheckoutFlow.item(CheckoutFlow.product(login, "Mug", "5", null), 1));
        // Index 1 is the later of the two items. Shipping only it must still read as part shipped.
        CheckoutFlow.ship(login, CheckoutFlow.itemId(order, 1));
        assertEquals("Part Shipped", text(CheckoutFlow.openOrder(order.get("ID").getAsInt()), R.id.tvTrackingStatus));
    }

    /** Job 16: the panel offers a message to the seller; an empty one is not sent, a typed one is, ticked once the seller has read it, and the seller's answer shows up. */
    @Test
    public void buyerMessagesTheSeller() throws Exception {
        String login = "msg" + System.nanoTime();
        JsonObject seller = CheckoutFlow.shop(login);
        JsonObject tea = CheckoutFlow.product(login, "Tea", "10", null);
        final int id = CheckoutFlow.order(seller, "Unpaid", null, CheckoutFlow.item(tea, 1)).get("ID").getAsInt();

        final BuyerOrderDetailsActivity details = CheckoutFlow.openOrder(id);
        assertEquals("Send message to " + login + " shop", text(details, R.id.txt_label));
        final ListView messages = (ListView) details.findViewById(R.id.listViewComment);

        // Sending with an empty box must post nothing.
        details.findViewById(R.id.img_send).performClick();
        assertEquals(0, Backend.call("GET", "OrderMessage/" + id, null, null, null).getAsJsonArray().size());

        ((EditText) details.findViewById(R.id.edtxt_comment)).setText("When will it ship?");
        details.findViewById(R.id.img_send).performClick();
        Idle.until(() -> messages.getAdapter().getCount() == 1);
        // The box is cleared after a successful send.
        assertEquals("", text(details, R.id.edtxt_comment));
        View mine = messages.getAdapter().getView(0, null, messages);
        assertEquals("When will it ship?", text(mine, R.id.txt_msg_right));
        // No read tick until the seller has read the message.
        assertEquals(View.GONE, mine.findViewById(R.id.img_tick_right).getVisibility());
        JsonObject sent = Backend.call("GET", "OrderMessage/" + id, null, null, null).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("When will it ship?", sent.get("Message").getAsString());

        // Records the seller reading the order's messages. This is what turns on the tick.
        Backend.call("POST", "SellerActivity", login, Backend.PASSWORD, "{\"entityId\":" + id + ",\"activityType\":\"Message\",\"activityTypeId\":2}");
        Backend.call("POST", "OrderMessage/PostMessage/false", login, Backend.PASSWORD, "{\"orderId\":" + id + ",\"message\":\"Tomorrow\"}");
        // The panel refreshes itself, so polling waits for the seller's answer.
        CheckoutFlow.pollUntil(() -> messages.getAdapter().getCount() == 2);
        // Row 0 is still the buyer's message, now ticked. Row 1 is the answer, shown on the left
        // side.
        assertEquals(View.VISIBLE, messages.getAdapter().getView(0, null, messages).findViewById(R.id.img_tick_right).getVisibility());
        View answer = messages.getAdapter().getView(1, null, messages);
        assertEquals("Tomorrow", text(answer, R.id.txt_msg_left));
        assertEquals(login + " shop", text(answer, R.id.txt_name_left));
    }
}

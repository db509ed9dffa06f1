/*
 * Exercises BuyerFeedbackActivity as reached from an order's details screen. Each test builds a
 * seller, a product and a one-item order, records a payment on the test server, opens the details,
 * clicks the feedback button and starts the activity from the intent the details screen launched
 * for a result. Ratings entered in the activity are checked against what the backend's feedback
 * endpoints then return, and the result code left for the details screen is checked on back press.
 * The offline case drops the connection only after the rating's post has been started, so the
 * reload that follows fails.
 */
package com.velvidor.activities.buyer;

import static com.velvidor.CheckoutFlow.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import com.google.gson.JsonObject;
import com.velvidor.AppTestRunner;
import com.velvidor.Backend;
import com.velvidor.CheckoutFlow;
import com.velvidor.Idle;
import com.velvidor.browser.v1.R;
import com.velvidor.helpers.DeviceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Job 18: a buyer leaves feedback on the seller and on each item (BuyerFeedbackActivity). */
@RunWith(AppTestRunner.class)
public class BuyerFeedbackActivityTest {

    /** From a confirmed order: rate the seller and the item; each is posted, then shown read-only; leaving reports the refreshed order. */
    @Test
    public void buyerRatesTheSellerAndTheItem() throws Exception {
        // The unique login gives a fresh seller and product with no earlier feedback, so get(0) on
        // the feedback lists below is this test's entry.
        String login = "rate" + System.nanoTime();
        JsonObject seller = CheckoutFlow.shop(login);
        JsonObject lamp = CheckoutFlow.product(login, "Lamp", "30", null);
        int id = CheckoutFlow.order(seller, "Unpaid", null, CheckoutFlow.item(lamp, 1)).get("ID").getAsInt();
        // Records a payment for the order on the test server before the details screen is opened.
        AppTestRunner.server().receivePayment(id, "tx" + id, null, 3);

        final BuyerOrderDetailsActivity details = CheckoutFlow.openOrder(id);
        details.findViewById(R.id.btnLeaveFeedback).performClick();
        // The details screen must start the feedback activity for a result with request code 11;
        // building the activity from that same intent hands it the order.
        ShadowActivity.IntentForResult started = CheckoutFlow.startedForResult(details, BuyerFeedbackActivity.class);
        assertEquals(11, started.requestCode);
        final BuyerFeedbackActivity feedback = Robolectric.buildActivity(BuyerFeedbackActivity.class, started.intent).setup().get();
        assertEquals(login + " shop", text(feedback, R.id.txtSellerName));

        ((RatingBar) feedback.findViewById(R.id.rbSeller)).setRating(3.6f);
        ((EditText) feedback.findViewById(R.id.etComment)).setText("Fast and friendly");
        // Posts the seller rating; once the backend answers, the button disappears and the comment
        // and the stars become read-only.
        feedback.findViewById(R.id.btnComment).performClick();
        Idle.until(() -> feedback.findViewById(R.id.btnComment).getVisibility() == View.GONE);
        assertFalse(feedback.findViewById(R.id.etComment).isEnabled());
        assertTrue(((RatingBar) feedback.findViewById(R.id.rbSeller)).isIndicator());
        // Reads the seller's feedback back from the backend: the bar was set to 3.6 but the stored
        // rating is 4, so a fractional rating reaches the server as a whole number.
        JsonObject onSeller = Backend.call("GET", "feedback/seller/" + seller.get("ID").getAsString(), null, null, null).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals(4, onSeller.get("Rating").getAsInt());
        assertEquals("Fast and friendly", onSeller.getAsJsonArray("Comments").get(0).getAsJsonObject().get("Comment").getAsString());

        // llFeedbackHolder gets one row per order item, so the one-item order gives exactly one,
        // named after the product.
        final LinearLayout items = (LinearLayout) feedback.findViewById(R.id.llFeedbackHolder);
        assertEquals(1, items.getChildCount());
        View row = items.getChildAt(0);
        assertEquals("Lamp", text(row, R.id.txtProductName));
        ((RatingBar) row.findViewById(R.id.rb)).setRating(5);
        ((EditText) row.findViewById(R.id.etComment)).setText("Bright");
        row.findViewById(R.id.btnComment).performClick();
        // The row is looked up again rather than reusing row, so the check holds even if the
        // holder's children are rebuilt after the post.
        Idle.until(() -> items.getChildAt(0).findViewById(R.id.btnComment).getVisibility() == View.GONE);
        assertEquals("Bright", text(items.getChildAt(0), R.id.etComment));
        JsonObject onItem = Backend.call("GET", "feedback/product/" + lamp.get("ID").getAsString(), null, null, null).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals(5, onItem.get("Rating").getAsInt());

        // A rating was posted in this session, so leaving must set RESULT_OK and finish.
        feedback.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(feedback).getResultCode());
        assertTrue(feedback.isFinishing());
    }

    /** When the order cannot be reloaded after a rating is posted, its loading dialog closes. */
    @Test
    public void failedReloadAfterARatingClosesItsDialog() throws Exception {
        String login = "reload" + System.nanoTime();
        int id = CheckoutFlow.order(CheckoutFlow.shop(login), "Unpaid", null, CheckoutFlow.item(CheckoutFlow.product(login, "Lamp", "30", null), 1)).get("ID").getAsInt();
        AppTestRunner.server().receivePayment(id, "tx" + id, null, 3);
        BuyerOrderDetailsActivity details = CheckoutFlow.openOrder(id);
        details.findViewById(R.id.btnLeaveFeedback).performClick();
        BuyerFeedbackActivity feedback = Robolectric.buildActivity(BuyerFeedbackActivity.class, CheckoutFlow.startedForResult(details, BuyerFeedbackActivity.class).intent).setup().get();
        ((RatingBar) feedback.findViewById(R.id.rbSeller)).setRating(4);
        feedback.findViewById(R.id.btnComment).performClick();
        // Keeps the dialog shown for the post, so the wait below can tell a later dialog, the
        // reload's, from it.
        final Dialog posting = ShadowDialog.getLatestDialog();
        // Backend.offline() drops the connection until the try block closes; the wait passes only
        // once a newer dialog exists and is no longer showing.
        try (AutoCloseable down = Backend.offline()) {
            Idle.until(() -> ShadowDialog.getLatestDialog() != posting && !ShadowDialog.getLatestDialog().isShowing());
        }
    }

    /** Feedback given earlier is shown read-only with the seller's answer; leaving without a change reports nothing new. */
    @Test
    public void givenFeedbackShowsTheSellersAnswer() throws Exception {
        String login = "answer" + System.nanoTime();
        JsonObject seller = CheckoutFlow.shop(login);
        JsonObject lamp = CheckoutFlow.product(login, "Lamp", "30", null);
        JsonObject order = CheckoutFlow.order(seller, "Unpaid", null, CheckoutFlow.item(lamp, 1));
        int id = order.get("ID").getAsInt();
        AppTestRunner.server().receivePayment(id, "tx" + id, null, 3);
        // Feedback is tied to a device id, so it is posted with this device's id to be found when
        // the activity loads the order's feedback.
        String device = DeviceHelper.id(RuntimeEnvironment.getApplication());
        JsonObject given = Backend.call("POST", "Feedback", null, null, "{\"orderId\":" + id + ",\"rating\":2,\"comment\":\"Late\",\"deviceId\":\"" + device + "\"}").getAsJsonObject();
        // The seller answers with their own credentials, and that answer must appear under the
        // rating.
        Backend.call("PUT", "Feedback/" + given.get("ID").getAsString(), login, Backend.PASSWORD, "{\"comment\":\"Sorry, the courier was ill\"}");

        BuyerOrderDetailsActivity details = CheckoutFlow.openOrder(id);
        details.findViewById(R.id.btnLeaveFeedback).performClick();
        BuyerFeedbackActivity feedback = Robolectric.buildActivity(BuyerFeedbackActivity.class,
                CheckoutFlow.startedForResult(details, BuyerFeedbackActivity.class).intent).setup().get();
        // Feedback already given is shown read-only: no send button, the earlier comment and
        // rating of 2, and the answer panel visible.
        assertEquals(View.GONE, feedback.findViewById(R.id.btnComment).getVisibility());
        assertEquals("Late", text(feedback, R.id.etComment));
        assertEquals(2f, ((RatingBar) feedback.findViewById(R.id.rbSeller)).getRating(), 0f);
        assertEquals(View.VISIBLE, feedback.findViewById(R.id.llSellerAnswer).getVisibility());
        assertEquals("Sorry, the courier was ill", text(feedback, R.id.tvAnswer));
        View row = ((LinearLayout) feedback.findViewById(R.id.llFeedbackHolder)).getChildAt(0);
        // Only the seller was rated, so the item row still offers its send button.
        assertEquals(View.VISIBLE, row.findViewById(R.id.btnComment).getVisibility());

        // Nothing was posted in this session, so leaving reports RESULT_CANCELED.
        feedback.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(feedback).getResultCode());
    }
}

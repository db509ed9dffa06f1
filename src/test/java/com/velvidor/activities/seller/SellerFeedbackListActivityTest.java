/*
 * Covers the seller's feedback list: reading and answering an item review, and paging when a page
 * load fails offline. The helpers here are static and package-visible because other seller tests
 * use them. buyerRatesSeller and buyerRatesItem post feedback with no credentials, using the
 * order's device ID. feedbacks waits until the list holds an expected number of rows.
 */
package com.velvidor.activities.seller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.velvidor.AppTestRunner;
import com.velvidor.Backend;
import com.velvidor.Idle;
import com.velvidor.Screens;
import com.velvidor.SellerFlow;
import com.velvidor.browser.v1.R;
import com.velvidor.model.Feedback;
import com.velvidor.utils.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class SellerFeedbackListActivityTest {

    /** Job 45: the seller opens Feedback, picks the buyer's product review and answers it once (an empty answer is not sent, no field needs the focus). */
    @Test
    public void sellerReadsAndAnswersFeedback() throws Exception {
        String login = SellerFlow.newLogin("feedback");
        Backend.registerSeller(login);
        JsonObject order = SellerFlow.placeOrder(SellerFlow.addProduct(login, "Tea", "10"), 1, "Completed", "dev-" + login);
        buyerRatesSeller(order, 4, "Quick delivery");
        // Two feedbacks now exist: the seller rating and the review of the Tea item.
        JsonObject review = buyerRatesItem(order, 5, "Great tea");
        SellerOrdersActivity orders = SellerFlow.start(SellerFlow.open(SellerOrdersActivity.class, SellerFlow.login(login)));
        shadowOf(orders).clickMenuItem(R.id.menu_seller_feedbacks);
        SellerFeedbackListActivity list = SellerFlow.start(shadowOf(orders).getNextStartedActivity());

        ListView feedbacks = feedbacks(list, 2);
        View row = SellerFlow.row(feedbacks, 0);
        // The item review is row 0, showing the product name as its type; the seller rating is row
        // 1.
        assertEquals("Tea", ((TextView) row.findViewById(R.id.tvFeedbackType)).getText().toString());
        assertEquals("Great tea", ((TextView) row.findViewById(R.id.tvComment)).getText().toString());
        assertEquals("Seller Rating", ((TextView) SellerFlow.row(feedbacks, 1).findViewById(R.id.tvFeedbackType)).getText().toString());
        feedbacks.performItemClick(row, 0, 0);
        Intent next = shadowOf(list).getNextStartedActivity();
        // The started intent must carry the Feedback with the review's ID.
        assertEquals(review.get("ID").getAsInt(), ((Feedback) next.getSerializableExtra("feedback_obj")).getId());

        final SellerFeedbackDetailsActivity details = SellerFlow.start(next);
        Idle.until(() -> SellerOrderDetailsActivityTest.text(details, R.id.txtFeedbackComment).length() > 0);
        assertEquals("Great tea", SellerOrderDetailsActivityTest.text(details, R.id.txtFeedbackComment));
        assertEquals("Tea", SellerOrderDetailsActivityTest.text(details, R.id.tvFeedbackProductName));
        final EditText answer = (EditText) details.findViewById(R.id.etComment);
        // The first click comes while the field is still empty, so nothing is sent; only the
        // second click, after text is set, sends the answer.
        details.findViewById(R.id.btnAnswer).performClick();
        answer.setText("Thank you!");
        details.findViewById(R.id.btnAnswer).performClick();
        // The field is disabled once the answer is saved, which is the signal to wait for.
        Idle.until(() -> !answer.isEnabled());
        assertEquals(View.GONE, details.findViewById(R.id.btnAnswer).getVisibility());
        assertEquals("Thank you!", answer.getText().toString());
        // The review's Comments must now hold two entries, and the second one, at index 1, is
        // marked as written by the seller.
        JsonArray comments = Backend.call("GET", "Feedback/" + review.get("ID").getAsInt(), null, null, null).getAsJsonObject().getAsJsonArray("Comments");
        assertEquals(2, comments.size());
        assertTrue(comments.get(1).getAsJsonObject().get("IsSeller").getAsBoolean());
    }

    /** A page asked for while offline leaves no loading footer behind and is asked for again by the next scroll. */
    @Test
    public void aPageAskedOfflineIsAskedAgainOnline() throws Exception {
        String login = SellerFlow.newLogin("fbpages");
        Backend.registerSeller(login);
        JsonObject order = SellerFlow.placeOrder(SellerFlow.addProduct(login, "Tea", "10"), 1, "Completed", "dev-" + login);
        buyerRatesSeller(order, 4, "Quick delivery");
        buyerRatesItem(order, 5, "Great tea");
        int pageSize = AppSettings.feedbackPageSize;
        // The page size is a static setting, so it is set to 1 to force a second page and restored
        // in finally for the other tests.
        AppSettings.feedbackPageSize = 1;
        try {
            SellerFeedbackListActivity list = SellerFlow.start(SellerFlow.open(SellerFeedbackListActivity.class, SellerFlow.login(login)));
            final ListView feedbacks = feedbacks(list, 1);
            try (AutoCloseable offline = Screens.offline()) {
                // onScroll with first visible 1, one visible row and a total of 2 signals that the
                // end of the list has been reached, so the next page is requested while offline.
                shadowOf(feedbacks).getOnScrollListener().onScroll(feedbacks, 1, 1, 2);
            }
            // The failed load must not leave its loading footer in the list.
            assertEquals(0, feedbacks.getFooterViewsCount());
            // The same scroll, now online, must request the page again and bring the list to two
            // rows with no footer.
            shadowOf(feedbacks).getOnScrollListener().onScroll(feedbacks, 1, 1, 2);
            Idle.until(() -> feedbacks.getCount() == 2 && feedbacks.getFooterViewsCount() == 0);
        } finally {
            AppSettings.feedbackPageSize = pageSize;
        }
    }

    static JsonObject buyerRatesSeller(JsonObject order, int rating, String comment) throws Exception {
        // orderItemId 0 with a real orderId makes this a rating of the seller for the whole order.
        return Backend.call("POST", "Feedback/", null, null, "{\"orderId\":" + order.get("ID").getAsInt() + ",\"orderItemId\":0,\"rating\":" + rating
                + ",\"comment\":\"" + comment + "\",\"deviceId\":\"" + order.get("DeviceId").getAsString() + "\"}").getAsJsonObject();
    }

    static JsonObject buyerRatesItem(JsonObject order, int rating, String comment) throws Exception {
        // The first order item's ID is rated, with orderId 0, so the feedback is an item review.
        int item = order.getAsJsonArray("OrderItems").get(0).getAsJsonObject().get("ID").getAsInt();
        return Backend.call("POST", "Feedback/", null, null, "{\"orderId\":0,\"orderItemId\":" + item + ",\"rating\":" + rating
                + ",\"comment\":\"" + comment + "\",\"deviceId\":\"" + order.get("DeviceId").getAsString() + "\"}").getAsJsonObject();
    }

    /** The feedback list, once its first page has loaded. */
    static ListView feedbacks(SellerFeedbackListActivity list, int count) throws Exception {
        final ListView feedbacks = (ListView) list.findViewById(R.id.lvFeedbacks);
        // Waits until an adapter is set and the row count equals count; a different count keeps it
        // waiting.
        Idle.until(() -> feedbacks.getAdapter() != null && feedbacks.getCount() == count);
        return feedbacks;
    }
}

/*
 * Robolectric tests for the seller's shipment tracking screen. It is reached from the order
 * details screen as a result-returning launch, or opened directly by open with the order freshly
 * read from the backend. Tests fill the per-item rows through pickCompany and the text fields, use
 * the copy checkbox and press confirm. They then check the screen's result and the Trackings
 * stored on the item, read by tracking.
 */
package com.velvidor.activities.seller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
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
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(AppTestRunner.class)
public class SellerOrderTrackingActivityTest {

    /** Job 33: from the order the seller records the parcel (saving empty fields sends nothing) and the order shows it shipped. */
    @Test
    public void sellerRecordsShipmentOfAnOrder() throws Exception {
        String login = SellerFlow.newLogin("ship");
        Backend.registerSeller(login);
        JsonObject order = SellerFlow.placeOrder(SellerFlow.addProduct(login, "Tea", "10"), 1, "Paid", "dev-" + login);
        final SellerOrderDetailsActivity details = SellerOrderDetailsActivityTest.openDetails(SellerFlow.login(login), order);
        // A new paid order shows as not shipped before any tracking exists.
        assertEquals("Not Shipped", SellerOrderDetailsActivityTest.text(details, R.id.tvTrackingStatus));

        details.findViewById(R.id.tvTrackingStatus).performClick();
        // The request is kept so its result can be delivered back to the details screen at the
        // end.
        Intent request = shadowOf(details).getNextStartedActivityForResult().intent;
        final SellerOrderTrackingActivity tracking = SellerFlow.start(request);
        final ListView items = items(tracking);
        View row = SellerFlow.row(items, 0);

        // Confirming with the fields empty leaves the screen open.
        tracking.findViewById(R.id.btnOrderSentConfirm).performClick();
        assertFalse(tracking.isFinishing());

        pickCompany(row, "UPS");
        ((EditText) row.findViewById(R.id.etTrackingNumber)).setText("1Z999");
        ((EditText) row.findViewById(R.id.etShippingNotes)).setText("Left at door");
        tracking.findViewById(R.id.btnOrderSentConfirm).performClick();
        // The screen finishes once the save has gone through.
        Idle.until(tracking::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(tracking).getResultCode());
        JsonObject shipped = tracking(order, 0);
        assertEquals("shipped", shipped.get("Status").getAsString());
        assertEquals("1Z999", shipped.getAsJsonObject("ShippingInfo").get("TrackingNumber").getAsString());
        assertEquals("UPS", shipped.getAsJsonObject("ShippingInfo").getAsJsonObject("Company").get("CompanyName").getAsString());

        // The tracking screen's result is delivered to the details screen by hand, which then
        // shows the order as shipped.
        shadowOf(details).receiveResult(request, Activity.RESULT_OK, shadowOf(tracking).getResultIntent());
        Idle.until(() -> "Shipped".equals(SellerOrderDetailsActivityTest.text(details, R.id.tvTrackingStatus)));
    }

    /** On a several-item order the first row's tracking can be copied to the others; a shipped order shows its dates and the update label. */
    @Test
    public void firstItemTrackingCopiesToTheOthers() throws Exception {
        String login = SellerFlow.newLogin("copy");
        Backend.registerSeller(login);
        // Two items, Tea times 1 and Cup times 2, give two rows on the screen.
        JsonObject order = SellerFlow.placeOrder("dev-" + login, "Paid", false,
                SellerFlow.item(SellerFlow.addProduct(login, "Tea", "10"), 1), SellerFlow.item(SellerFlow.addProduct(login, "Cup", "4"), 2));
        SellerOrderTrackingActivity tracking = open(login, order);
        ListView items = items(tracking);
        View first = SellerFlow.row(items, 0);
        // Only the first row shows the copy checkbox.
        assertEquals(View.GONE, SellerFlow.row(items, 1).findViewById(R.id.chUseForOther).getVisibility());

        pickCompany(first, "DHL");
        ((EditText) first.findViewById(R.id.etTrackingNumber)).setText("JD0001");
        ((CheckBox) first.findViewById(R.id.chUseForOther)).performClick();
        // The second row is fetched after the tick, so it shows the copied values.
        View second = SellerFlow.row(items, 1);
        assertEquals("JD0001", ((EditText) second.findViewById(R.id.etTrackingNumber)).getText().toString());
        assertEquals("DHL", ((Button) second.findViewById(R.id.btnCompanyName)).getText().toString());
        tracking.findViewById(R.id.btnOrderSentConfirm).performClick();
        Idle.until(tracking::isFinishing);
        // Item 1 is stored with the copied tracking number.
        assertEquals("JD0001", tracking(order, 1).getAsJsonObject("ShippingInfo").get("TrackingNumber").getAsString());

        // Opening again re-reads the order from the backend, so the screen shows the tracking just
        // saved.
        SellerOrderTrackingActivity again = open(login, order);
        View row = SellerFlow.row(items(again), 1);
        assertEquals(View.VISIBLE, row.findViewById(R.id.tvShipDate).getVisibility());
        // A shipped row shows its ship date and hides the copy checkbox.
        assertEquals(View.GONE, row.findViewById(R.id.chUseForOther).getVisibility());
        // For an order already shipped the confirm button shows the update label.
        assertEquals(again.getString(R.string.updateOrderSent), ((Button) again.findViewById(R.id.btnOrderSentConfirm)).getText().toString());
    }

    /** On an order whose rows don't all fit on screen, the first row's tracking is copied to the rows shown and saved. */
    @Test
    public void trackingIsSavedWhenRowsAreOffScreen() throws Exception {
        String login = SellerFlow.newLogin("long");
        Backend.registerSeller(login);
        JsonObject order = SellerFlow.placeOrder("dev-" + login, "Paid", false, SellerFlow.item(SellerFlow.addProduct(login, "Tea", "10"), 1),
                SellerFlow.item(SellerFlow.addProduct(login, "Cup", "4"), 1), SellerFlow.item(SellerFlow.addProduct(login, "Pot", "20"), 1));
        SellerOrderTrackingActivity tracking = open(login, order);
        ListView items = items(tracking);
        // Laying the list out at 480 by 300 makes it create only the rows that fit, which the next
        // assertion checks is fewer than three.
        items.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        items.layout(0, 0, 480, 300);
        assertTrue(items.getChildCount() < 3);
        // The list is at its top, so child 0 is the first item's row.
        View first = items.getChildAt(0);
        pickCompany(first, "DHL");
        ((EditText) first.findViewById(R.id.etTrackingNumber)).setText("JD0002");
        ((CheckBox) first.findViewById(R.id.chUseForOther)).performClick();
        tracking.findViewById(R.id.btnOrderSentConfirm).performClick();
        Idle.until(tracking::isFinishing);
        // Item 0's stored number shows that the save went through with rows left unbuilt.
        assertEquals("JD0002", tracking(order, 0).getAsJsonObject("ShippingInfo").get("TrackingNumber").getAsString());
    }

    /** The global admin only reads the tracking. */
    @Test
    public void adminCannotSaveTracking() throws Exception {
        String login = SellerFlow.newLogin("adminship");
        Backend.registerSeller(login);
        JsonObject order = SellerFlow.placeOrder(SellerFlow.addProduct(login, "Tea", "10"), 1, "Paid", "dev-" + login);
        Intent i = SellerFlow.open(SellerOrderTrackingActivity.class, SellerFlow.login("admin", "admin"));
        // The order is passed as it came from placeOrder, as the details test does, without
        // re-reading it.
        i.putExtra("order_obj", new Order(order, true));
        SellerOrderTrackingActivity tracking = SellerFlow.start(i);
        // Waiting for the list makes the screen's setup finish before the button is checked.
        items(tracking);
        // The confirm button is hidden for the admin, so nothing can be saved.
        assertEquals(View.GONE, tracking.findViewById(R.id.btnOrderSentConfirm).getVisibility());
    }

    private static SellerOrderTrackingActivity open(String login, JsonObject order) throws Exception {
        Intent i = SellerFlow.open(SellerOrderTrackingActivity.class, SellerFlow.login(login));
        // The order is read fresh from the backend, so it holds any tracking stored earlier.
        i.putExtra("order_obj", new Order(Backend.call("GET", "Order/" + order.get("ID").getAsInt(), null, null, null).getAsJsonObject(), false));
        return SellerFlow.start(i);
    }

    /** The item list, once the shipping companies have loaded. */
    private static ListView items(SellerOrderTrackingActivity tracking) throws Exception {
        final ListView items = (ListView) tracking.findViewById(R.id.lvOrderItems);
        Idle.until(() -> items.getAdapter() != null);
        return items;
    }

    private static void pickCompany(View row, String name) {
        row.findViewById(R.id.btnCompanyName).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView companies = dialog.getListView();
        for (int i = 0; i < companies.getCount(); i++) {
            // String.equals compares against the item itself, so a match needs an item that is a
            // String with that name.
            if (name.equals(companies.getItemAtPosition(i))) {
                shadowOf(dialog).clickOnItem(i);
                return;
            }
        }
        // A company missing from the dialog fails the test with its name.
        throw new AssertionError("no company " + name);
    }

    private static JsonObject tracking(JsonObject order, int item) throws Exception {
        // Returns the first entry of the given item's Trackings from the stored order.
        return Backend.call("GET", "Order/" + order.get("ID").getAsInt(), null, null, null).getAsJsonObject().getAsJsonArray("OrderItems")
                .get(item).getAsJsonObject().getAsJsonArray("Trackings").get(0).getAsJsonObject();
    }
}

/*
 * Walks the admin from the dashboard's escrow list into an order's details and on to the screen
 * that records an escrow transaction. details() finds the order by ID in the list and builds
 * SellerOrderDetailsActivity from the intent the list started. escrowScreen() checks the escrow
 * button and returns the started request, and each test builds the escrow screen from that
 * request. Results are checked on the backend through Backend.call and on screen, including how
 * the details screen reacts to the escrow result.
 */
package com.velvidor.activities.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.velvidor.Screens;
import com.velvidor.AdminFlow;
import com.velvidor.AppTestRunner;
import com.velvidor.Backend;
import com.velvidor.Idle;
import com.velvidor.activities.seller.SellerOrderDetailsActivity;
import com.velvidor.browser.v1.R;
import com.velvidor.enums.OrderStatuses;
import com.velvidor.model.Order;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppTestRunner.class)
public class AdminOrderEscrowDetailsActivityTest {

    /**
     * The order list keeps its filters in a static field, so one test's filter could hide another
     * test's orders unless it is cleared here.
     */
    @Before
    public void freshFilters() {
        AdminOrderListActivity.filters = null;
    }

    /** Job 57: from an escrow order's details the admin records the escrow transaction; the order becomes Escrow_Paid. */
    @Test
    public void adminRecordsEscrowTransaction() throws Exception {
        // The true third argument makes an escrow order, which is what lets details() find it in
        // the dashboard's escrow list.
        final int id = AdminFlow.order(AdminFlow.shop("esc" + System.nanoTime()), "Paid", true);
        final SellerOrderDetailsActivity details = details(id);
        ShadowActivity.IntentForResult request = escrowScreen(details);
        AdminOrderEscrowDetailsActivity escrow = Robolectric.buildActivity(AdminOrderEscrowDetailsActivity.class, request.intent).setup().get();
        assertEquals("Order# " + id, ((TextView) escrow.findViewById(R.id.tvOrderDetailsOrderID)).getText().toString());

        ((EditText) escrow.findViewById(R.id.etEscrowTx)).setText("f4184fc596403b9d638783cf57adfe4c75c605f6356fbc91338530e9831e9e16");
        escrow.findViewById(R.id.btnOrderDetailsSave).performClick();
        // Save finishes the screen only once the server accepts it, as the refused save in the
        // next test shows, so this wait puts the backend checks after the write.
        Idle.until(escrow::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(escrow).getResultCode());
        JsonObject order = Backend.call("GET", "Order/" + id, null, null, null).getAsJsonObject();
        assertEquals("Escrow_Paid", order.getAsJsonObject("Status").get("StatusName").getAsString());
        assertEquals("f4184fc596403b9d638783cf57adfe4c75c605f6356fbc91338530e9831e9e16", order.get("EscrowTX").getAsString());

        // Hands the escrow screen's result back to the details screen; the details screen then
        // sets its own OK result and shows the new status.
        shadowOf(details).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(escrow).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
        final TextView status = (TextView) details.findViewById(R.id.tvOrderDetailsStatus);
        Idle.until(() -> status.getText().toString().equals(OrderStatuses.Escrow_Paid.getName()));
    }

    /** An order already Escrow_Paid offers no Save; a save the server refuses keeps the screen open. */
    @Test
    public void paidOrderHasNoSaveAndRefusedSaveStays() throws Exception {
        JsonObject shop = AdminFlow.shop("esc" + System.nanoTime());
        int paid = AdminFlow.order(shop, "Escrow_Paid", true);
        AdminOrderEscrowDetailsActivity done = Robolectric.buildActivity(AdminOrderEscrowDetailsActivity.class,
                escrowScreen(details(paid)).intent).setup().get();
        assertEquals(View.GONE, done.findViewById(R.id.btnOrderDetailsSave).getVisibility());

        // A Paid order keeps Save visible; deleting it on the server before the click makes the
        // save fail.
        int gone = AdminFlow.order(shop, "Paid", true);
        AdminOrderEscrowDetailsActivity escrow = Robolectric.buildActivity(AdminOrderEscrowDetailsActivity.class,
                escrowScreen(details(gone)).intent).setup().get();
        Backend.call("DELETE", "Order/" + gone + "?deviceid=buyer1", null, null, null);
        ((EditText) escrow.findViewById(R.id.etEscrowTx)).setText("abc");
        escrow.findViewById(R.id.btnOrderDetailsSave).performClick();
        // The latest dialog is the save's progress dialog, and its closing marks the end of the
        // refused request.
        final Dialog progress = ShadowDialog.getLatestDialog();
        Idle.until(() -> !progress.isShowing());
        assertFalse(escrow.isFinishing());
        assertEquals("abc", ((EditText) escrow.findViewById(R.id.etEscrowTx)).getText().toString());
    }

    /** Dashboard, Escrow orders, and the order tapped in the list. */
    private static SellerOrderDetailsActivity details(final int id) throws Exception {
        AdminDashboardActivity dash = AdminFlow.dashboard();
        dash.findViewById(R.id.btnEscrowOrders).performClick();
        AdminOrderListActivity list = AdminFlow.open(dash, AdminOrderListActivity.class);
        final ListView lv = (ListView) list.findViewById(R.id.lvOrdersList);
        Idle.until(() -> lv.getAdapter() != null);
        // A matching row is scrolled into view first because ListView holds child views only for
        // laid-out rows, and getChildAt counts from the first visible row: row 30 with row 28 on
        // top is child 2.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (((Order) lv.getAdapter().getItem(i)).ID == id) {
                lv.setSelection(i);
                // Idling lets the selection lay the row out before it is clicked.
                shadowOf(Looper.getMainLooper()).idle();
                lv.performItemClick(lv.getChildAt(i - lv.getFirstVisiblePosition()), i, 0);
            }
        }
        Screens.bindPrinter();
        // The click makes the list start the details screen for result; AdminFlow returns that
        // intent and the screen is built from it.
        return Robolectric.buildActivity(SellerOrderDetailsActivity.class, AdminFlow.startedForResult(list, 4)).setup().get();
    }

    /** The details screen's escrow button, shown to the Global_Admin on escrow orders. */
    private static ShadowActivity.IntentForResult escrowScreen(SellerOrderDetailsActivity details) {
        View button = details.findViewById(R.id.btnEscrowDetails);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        // The request carries both the intent that builds the escrow screen and the request code
        // the details screen expects back in receiveResult.
        ShadowActivity.IntentForResult request = shadowOf(details).peekNextStartedActivityForResult();
        AdminFlow.startedForResult(details, request.requestCode);
        assertEquals(AdminOrderEscrowDetailsActivity.class.getName(), request.intent.getComponent().getClassName());
        return request;
    }
}

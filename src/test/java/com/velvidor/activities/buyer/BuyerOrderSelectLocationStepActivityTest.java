/*
 * Tests the pickup branch of the location step, with a shop that has two locations, Kiosk then
 * Counter, and one tea checked out into the select screen. From that same screen the test picks
 * Counter from the list dialog and scans an unknown location code, then the known one. Last it
 * skips the step, reading the confirmation or payment list that each choice opens. A pickup adds
 * no fee, so the total stays at the single tea's $10.
 */
package com.velvidor.activities.buyer;

import static com.velvidor.CheckoutFlow.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.velvidor.AppTestRunner;
import com.velvidor.CheckoutFlow;
import com.velvidor.Idle;
import com.velvidor.browser.v1.R;
import com.velvidor.model.Order;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Job 11 (pickup): a seller location picked from the list or by its QR code, then confirmed; or the step skipped. */
@RunWith(AppTestRunner.class)
public class BuyerOrderSelectLocationStepActivityTest {

    /** The picked pickup location is confirmed without a shipping fee; a scanned unknown code is refused, a known one is taken. */
    @Test
    public void pickupLocationFromTheListOrItsQrCode() throws Exception {
        String login = "pick" + System.nanoTime();
        CheckoutFlow.shop(login);
        CheckoutFlow.location(login, "Kiosk");
        // The returned value is the location's code, scanned as text later on.
        String counter = CheckoutFlow.location(login, "Counter");
        JsonObject tea = CheckoutFlow.product(login, "Tea", "10", null);

        final BuyerOrderSelectLocationStepActivity select = CheckoutFlow.checkout(tea.get("Address").getAsString(), 1, BuyerOrderSelectLocationStepActivity.class);
        // No shipping rule is set up for this shop, and the address button is hidden.
        assertEquals(View.GONE, select.findViewById(R.id.btLocationAddAddress).getVisibility());

        CheckoutFlow.tap(select, "Select pickup location");
        ShadowAlertDialog list = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(2, list.getItems().length);
        // Items follow the order the locations were created in, so Counter is second.
        assertEquals("Counter", list.getItems()[1]);
        list.clickOnItem(1);
        BuyerOrderConfirmationStepActivity confirm = CheckoutFlow.next(select, BuyerOrderConfirmationStepActivity.class);
        assertEquals("Counter", text(confirm, R.id.txShippingSummary));
        // With no fees, the fee list gets no adapter at all rather than an empty one.
        assertNull(((ListView) confirm.findViewById(R.id.lvBuyerOrderFees)).getAdapter());
        assertEquals("$10.00", text(confirm, R.id.tvBuyerOrderTotalCustom));

        CheckoutFlow.tap(select, "Scan location QR code");
        // An unknown code gives a Location not found. alert instead of a next screen, and the wait
        // checks for that message.
        CheckoutFlow.scanned(select, "LO999999");
        Idle.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && "Location not found.".contentEquals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()));

        CheckoutFlow.tap(select, "Scan location QR code");
        CheckoutFlow.scanned(select, counter);
        confirm = CheckoutFlow.next(select, BuyerOrderConfirmationStepActivity.class);
        assertEquals("Counter", text(confirm, R.id.txShippingSummary));
        Order order = (Order) confirm.getIntent().getSerializableExtra("order_obj");
        assertEquals("Counter", order.OrderLocation.SellerLocation.getName());

        CheckoutFlow.tap(select, "Skip");
        // Skipping goes straight to the payment list, and the order still holds its one item.
        order = (Order) CheckoutFlow.next(select, BuyerOrderCheckoutListActivity.class).getIntent().getSerializableExtra("order_obj");
        assertEquals(1, order.Items.size());
    }
}

/*
 * Robolectric tests that drive the seller's orders screen against the backend reached through
 * Backend, from login through listing, filtering, scanning and the Blockchain button. Each test
 * creates its own seller and orders with SellerFlow and starts SellerOrdersActivity from a login
 * intent. Screen loads finish asynchronously, so the tests poll with Idle.until before asserting.
 * The order filter is static and shared between tests, so the @After method resets it. The helpers
 * list, status and filter are shared by the tests: filter drives the filter panel, and status
 * reads an order's state back from the server.
 */
package com.velvidor.activities.seller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.velvidor.AppTestRunner;
import com.velvidor.Backend;
import com.velvidor.Idle;
import com.velvidor.SellerFlow;
import com.velvidor.activities.buyer.SelectModeActivity;
import com.velvidor.browser.v1.R;
import com.velvidor.model.Order;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(AppTestRunner.class)
public class SellerOrdersActivityTest {

    @After
    public void clearFilter() {
        // The filter choice lives in static state (TimeSelectedIndex is read statically below), so
        // a narrowed filter left by one test would otherwise shrink the next test's list.
        SellerFlow.clearOrderFilter();
    }

    /** Job 31: a seller logs in (a wrong password first), sees the shop's orders and marks one paid from its status circle. */
    @Test
    public void sellerLogsInWatchesOrdersAndChangesAStatus() throws Exception {
        String login = SellerFlow.newLogin("watch");
        Backend.registerSeller(login);
        // One order of quantity 2, starting as "Unpaid"; the returned JSON carries the server's
        // ID, which the row and the status check are matched against.
        JsonObject order = SellerFlow.placeOrder(SellerFlow.addProduct(login, "Tea", "10"), 2, "Unpaid", "dev-" + login);

        final SelectModeActivity home = Robolectric.buildActivity(SelectModeActivity.class).setup().get();
        // Opens the login form; the handler is called directly, with no view.
        home.onLoginClick(null);
        ((EditText) home.findViewById(R.id.etLogin)).setText(login);
        ((EditText) home.findViewById(R.id.etPassword)).setText("wrong");
        // The wrong password comes first; its error is set asynchronously, so the test waits for
        // non-empty text before comparing it with the error_code_16 resource.
        home.findViewById(R.id.btnLogin).performClick();
        final TextView error = (TextView) home.findViewById(R.id.tvLoginError);
        Idle.until(() -> error.getText().length() > 0);
        assertEquals(home.getString(R.string.error_code_16), error.getText().toString());
        ((EditText) home.findViewById(R.id.etPassword)).setText(Backend.PASSWORD);
        home.findViewById(R.id.btnLogin).performClick();
        // peekNextStartedActivity leaves the intent in place, so the getNextStartedActivity call
        // on the next line still returns it.
        Idle.until(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(SellerOrdersActivity.class.getName(), next.getComponent().getClassName());

        SellerOrdersActivity screen = SellerFlow.start(next);
        final ListView list = (ListView) screen.findViewById(R.id.lvSellerOrders);
        // The adapter is only set once the orders have loaded, so the null check keeps the count
        // from being read too early.
        Idle.until(() -> list.getAdapter() != null && list.getCount() == 1);
        // The header shows the shop name, which for a seller made by registerSeller is the login
        // followed by " shop".
        assertEquals(login + " shop", ((TextView) screen.findViewById(R.id.txt_name)).getText().toString());
        View row = SellerFlow.row(list, 0);
        assertEquals(order.get("ID").getAsString(), ((TextView) row.findViewById(R.id.tvListOrderNumber)).getText().toString());

        // Tapping the status circle opens a single-choice dialog whose checked item is the order's
        // current status.
        row.findViewById(R.id.tvListOrderStatus).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Unpaid", dialog.getListView().getItemAtPosition(dialog.getListView().getCheckedItemPosition()));
        // Item 1 is the status the test expects to become "Paid"; the change is confirmed by
        // polling the server, not the row.
        shadowOf(dialog).clickOnItem(1);
        Idle.until(() -> "Paid".equals(status(order)));
    }

    /** The filter panel narrows the list by status and by time; Cancel leaves it as it was. */
    @Test
    public void filterNarrowsOrdersByStatusAndTime() throws Exception {
        String login = SellerFlow.newLogin("filter");
        Backend.registerSeller(login);
        JsonObject product = SellerFlow.addProduct(login, "Tea", "10");
        SellerFlow.placeOrder(product, 1, "Unpaid", "dev-" + login);
        // Two orders on the same product, one per status; the paid one's ID identifies the row
        // that survives the status filter.
        JsonObject paid = SellerFlow.placeOrder(product, 1, "Paid", "dev-" + login);
        SellerOrdersActivity screen = SellerFlow.start(SellerFlow.open(SellerOrdersActivity.class, SellerFlow.login(login)));
        Idle.until(() -> list(screen) != null && list(screen).getCount() == 2);

        // Status position 2 and time position 0, applied, leave only the paid order.
        filter(screen, 2, 0, true);
        Idle.until(() -> list(screen).getCount() == 1);
        assertEquals(paid.get("ID").getAsInt(), ((Order) list(screen).getItemAtPosition(0)).ID);

        // Status position 0 does not narrow the list, and time position 1 still covers orders
        // placed moments ago, so both return.
        filter(screen, 0, 1, true);
        Idle.until(() -> list(screen).getCount() == 2);

        // Time position 2 excludes both fresh orders; the empty-list view must then be shown.
        filter(screen, 0, 2, true);
        Idle.until(() -> list(screen).getCount() == 0 && screen.findViewById(R.id.empty_list_view).getVisibility() == View.VISIBLE);

        // Cancel with other positions changes nothing: the list stays empty and TimeSelectedIndex
        // still holds 2 from the last applied filter, so the test asserts at once without waiting.
        filter(screen, 3, 0, false);
        assertEquals(0, list(screen).getCount());
        assertEquals(2, SellerOrdersActivity.TimeSelectedIndex);
    }

    /** Job 32 from a scan: the buyer's order QR opens the order; a code that is no order of the shop says so. */
    @Test
    public void scannedOrderQrOpensTheOrderOrSaysNotFound() throws Exception {
        String login = SellerFlow.newLogin("scan");
        Backend.registerSeller(login);
        JsonObject order = SellerFlow.placeOrder(SellerFlow.addProduct(login, "Tea", "10"), 1, "Unpaid", "dev-" + login);
        // Must come before the Scan order click, so that answerScan can hand a scanned text back
        // to the screen.
        SellerFlow.installScanner();
        SellerOrdersActivity screen = SellerFlow.start(SellerFlow.open(SellerOrdersActivity.class, SellerFlow.login(login)));

        SellerFlow.button(screen, "Scan order").performClick();
        SellerFlow.answerScan(screen, "no-such-order");
        // A ProgressDialog is shown during the lookup, so the wait skips it and stops at the alert
        // carrying the message_2 text.
        Idle.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals(screen.getString(R.string.message_2), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        SellerFlow.button(screen, "Scan order").performClick();
        // The order's Address is the text a buyer's order QR carries, as this test uses it.
        SellerFlow.answerScan(screen, order.get("Address").getAsString());
        // A one-slot array because the lambda can only capture effectively final variables;
        // getNextStartedActivity consumes each intent, so the one checked in the condition is kept
        // here.
        final Intent[] started = new Intent[1];
        // Intents with no component are skipped, so the wait ends only on an explicit start of an
        // activity.
        Idle.until(() -> (started[0] = shadowOf(screen).getNextStartedActivity()) != null && started[0].getComponent() != null);
        Intent details = started[0];
        assertEquals(SellerOrderDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The order reaches the details screen as a Serializable extra under "order_obj".
        assertEquals(order.get("ID").getAsInt(), ((Order) details.getSerializableExtra("order_obj")).ID);
    }

    /** The Blockchain button shows the shop's payment address in the block explorer. */
    @Test
    public void blockchainButtonShowsShopAddress() throws Exception {
        String login = SellerFlow.newLogin("chain");
        // The seller is posted directly rather than through registerSeller so that its
        // PaymentAddress is known. The JSON is built by concatenation, so the login must not
        // contain quotes.
        Backend.call("POST", "seller/", null, null, "{\"Name\":\"Chain shop\",\"CurrencyCode\":\"USD\",\"PaymentAddress\":\"1BoatSLRHtKNngkdXEeobR76b53LETtpyT\","
                + "\"SellerUsers\":[{\"UserName\":\"" + login + "\",\"Email\":\"" + login + "@shop.test\",\"Password\":\"" + Backend.PASSWORD + "\"}]}");
        SellerOrdersActivity screen = SellerFlow.start(SellerFlow.open(SellerOrdersActivity.class, SellerFlow.login(login)));

        SellerFlow.button(screen, "Blockchain").performClick();
        // The view intent is started synchronously by the click, so no wait is needed.
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The expected link is the explorer's address path followed by the shop's PaymentAddress.
        assertEquals("https://insight.bitpay.com/address/1BoatSLRHtKNngkdXEeobR76b53LETtpyT", view.getDataString());
    }

    static ListView list(SellerOrdersActivity screen) {
        return (ListView) screen.findViewById(R.id.lvSellerOrders);
    }

    static String status(JsonObject order) throws Exception {
        // Reads the order fresh from the server with no credentials and returns Status.StatusName,
        // so callers see the stored state, not the screen's.
        return Backend.call("GET", "Order/" + order.get("ID").getAsInt(), null, null, null).getAsJsonObject()
                .getAsJsonObject("Status").get("StatusName").getAsString();
    }

    /** Opens the filter panel, picks the status and time positions and applies (or cancels). */
    static void filter(SellerOrdersActivity screen, int status, int time, boolean apply) {
        // The filter panel is a fragment. Pending transactions are run right after opening it so
        // its spinners exist before findViewById is called.
        SellerFlow.button(screen, "Filter").performClick();
        screen.getSupportFragmentManager().executePendingTransactions();
        ((Spinner) screen.findViewById(R.id.spinner_status)).setSelection(status);
        ((Spinner) screen.findViewById(R.id.spinner_time)).setSelection(time);
        // Save or Cancel closes the panel; that transaction is flushed too, so the next filter
        // call starts from a closed panel.
        screen.findViewById(apply ? R.id.btn_save : R.id.btn_cancel).performClick();
        screen.getSupportFragmentManager().executePendingTransactions();
    }
}

/*
 * Tests the seller's order list against the test server: timed polling paced by two AppSettings
 * intervals, the refresh button, pausing and resuming, a status filter, and paging on scroll. Time
 * is advanced by idling the Robolectric main looper for an interval. Idle.until and Idle.runFor
 * give the background loads time to finish. The status filter is the static StatusSelectedIndex on
 * SellerOrdersActivity, so it outlives a test unless it is cleared after each one.
 */
package com.velvidor.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.velvidor.AppTestRunner;
import com.velvidor.Backend;
import com.velvidor.Idle;
import com.velvidor.SellerFlow;
import com.velvidor.activities.listviewadapters.OrderListAdapter;
import com.velvidor.activities.seller.SellerOrdersActivity;
import com.velvidor.browser.v1.R;
import com.velvidor.enums.OrderStatuses;
import com.velvidor.model.Order;
import com.velvidor.utils.AppSettings;

import java.time.Duration;
import java.util.LinkedList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;

@RunWith(AppTestRunner.class)
public class SellerOrdersFragmentTest {

    @After
    public void clearFilter() {
        SellerFlow.clearOrderFilter();
    }

    /** While the list is open, new orders come in at the top and paid orders change their row, by timer and by the refresh button. */
    @Test
    public void pollingBringsNewOrdersAndStatusChanges() throws Exception {
        String login = SellerFlow.newLogin("poll");
        Backend.registerSeller(login);
        JsonObject product = SellerFlow.addProduct(login, "Tea", "10");
        // Orders start Unpaid so that payments received later can move them on to a new status.
        JsonObject first = SellerFlow.placeOrder(product, 1, "Unpaid", "dev-" + login);
        SellerOrdersActivity screen = SellerFlow.start(SellerFlow.open(SellerOrdersActivity.class, SellerFlow.login(login)));
        final ListView list = (ListView) screen.findViewById(R.id.lvSellerOrders);
        // The adapter is set only once the first load arrives, so both conditions are needed
        // before rows are read.
        Idle.until(() -> list.getAdapter() != null && list.getCount() == 1);

        JsonObject second = SellerFlow.placeOrder(product, 1, "Unpaid", "dev-" + login);
        // Advancing the main looper by the refresh interval fires the pending poll. The newer
        // order must appear at position 0, pushing the first order to position 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppSettings.sellerOrderListrefreshInterval));
        Idle.until(() -> list.getCount() == 2);
        assertEquals(second.get("ID").getAsInt(), order(list, 0).ID);

        // With a last argument of 0 the first order becomes Paid after a manual refresh; with 3
        // the second becomes Confirmed after one update interval.
        AppTestRunner.server().receivePayment(first.get("ID").getAsInt(), "tx-" + login, null, 0);
        screen.findViewById(R.id.img_refresh).performClick();
        Idle.until(() -> order(list, 1).Status.StatusName == OrderStatuses.Paid);

        AppTestRunner.server().receivePayment(second.get("ID").getAsInt(), "tx2-" + login, null, 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppSettings.sellerOrderListUpdateInterval));
        Idle.until(() -> order(list, 0).Status.StatusName == OrderStatuses.Confirmed);
    }

    /** Paused with both polls on their way, the list polls no more until it resumes, then catches up. */
    @Test
    public void pausedListPollsNoMore() throws Exception {
        String login = SellerFlow.newLogin("pause");
        Backend.registerSeller(login);
        JsonObject product = SellerFlow.addProduct(login, "Tea", "10");
        JsonObject first = SellerFlow.placeOrder(product, 1, "Unpaid", "dev-" + login);
        SellerOrdersActivity screen = SellerFlow.start(SellerFlow.open(SellerOrdersActivity.class, SellerFlow.login(login)));
        final ListView list = (ListView) screen.findViewById(R.id.lvSellerOrders);
        Idle.until(() -> list.getAdapter() != null && list.getCount() == 1);

        // Idling one update interval first leaves the next polls queued, so pausing must stop work
        // that is already scheduled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppSettings.sellerOrderListUpdateInterval));
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(screen);
        // Idle.runFor gives background requests time to finish, so a poll that slipped through the
        // pause would show up in the checks below.
        Idle.runFor(1500);
        SellerFlow.placeOrder(product, 1, "Unpaid", "dev-" + login);
        AppTestRunner.server().receivePayment(first.get("ID").getAsInt(), "tx-" + login, null, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppSettings.sellerOrderListUpdateInterval));
        Idle.runFor(1500);
        assertEquals(1, list.getCount());
        assertEquals(OrderStatuses.Unpaid, order(list, 0).Status.StatusName);

        // After resuming, one update interval is enough to show both the second order and the
        // first order's payment.
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(screen);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppSettings.sellerOrderListUpdateInterval));
        Idle.until(() -> list.getCount() == 2 && order(list, 1).Status.StatusName == OrderStatuses.Paid);
    }

    /** An adapter given another list counts and shows that list's orders. */
    @Test
    public void adapterListsTheValuesItWasGiven() {
        Order a = new Order();
        Order b = new Order();
        // The adapter starts with one order; after updateValues its count and items follow the new
        // list.
        OrderListAdapter adapter = new OrderListAdapter(RuntimeEnvironment.getApplication(), R.layout.listview_order_list_item, new LinkedList<>(List.of(a)), null);
        adapter.updateValues(new LinkedList<>(List.of(a, b)));
        assertEquals(2, adapter.getCount());
        assertSame(b, adapter.getItem(1));
    }

    /** Only the full list polls: under a status filter new orders wait for the next load. */
    @Test
    public void filteredListDoesNotPoll() throws Exception {
        String login = SellerFlow.newLogin("nopoll");
        Backend.registerSeller(login);
        JsonObject product = SellerFlow.addProduct(login, "Tea", "10");
        SellerFlow.placeOrder(product, 1, "Unpaid", "dev-" + login);
        // The filter index is set before the screen opens, so the first load is already filtered.
        // The order placed afterwards must still be missing after a refresh interval.
        SellerOrdersActivity.StatusSelectedIndex = 1;
        SellerOrdersActivity screen = SellerFlow.start(SellerFlow.open(SellerOrdersActivity.class, SellerFlow.login(login)));
        final ListView list = (ListView) screen.findViewById(R.id.lvSellerOrders);
        Idle.until(() -> list.getAdapter() != null && list.getCount() == 1);

        SellerFlow.placeOrder(product, 1, "Unpaid", "dev-" + login);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppSettings.sellerOrderListrefreshInterval));
        Idle.runFor(1500);
        assertEquals(1, list.getCount());
    }

    /** Scrolling to the end of a full page loads the next page after it. */
    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws Exception {
        String login = SellerFlow.newLogin("pages");
        Backend.registerSeller(login);
        JsonObject product = SellerFlow.addProduct(login, "Tea", "10");
        JsonObject oldest = SellerFlow.placeOrder(product, 1, "Unpaid", "dev-" + login);
        // One order more than a page: the oldest is placed first, so it falls outside the first
        // page of orderListPageSize newest orders.
        for (int i = 0; i < AppSettings.orderListPageSize; i++) {
            SellerFlow.placeOrder(product, 1, "Unpaid", "dev-" + login);
        }
        SellerOrdersActivity screen = SellerFlow.start(SellerFlow.open(SellerOrdersActivity.class, SellerFlow.login(login)));
        final ListView list = (ListView) screen.findViewById(R.id.lvSellerOrders);
        Idle.until(() -> list.getAdapter() != null && list.getCount() == AppSettings.orderListPageSize);

        // Measuring, selecting the last row and laying out make the ListView reach its end, which
        // starts the next page load.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.setSelection(list.getCount() - 1);
        list.layout(0, 0, 480, 400);
        Idle.until(() -> list.getCount() == AppSettings.orderListPageSize + 1);
        // The next page is appended after the first, so the oldest order sits at index
        // orderListPageSize.
        assertEquals(oldest.get("ID").getAsInt(), order(list, AppSettings.orderListPageSize).ID);
    }

    private static Order order(ListView list, int position) {
        return (Order) list.getItemAtPosition(position);
    }
}

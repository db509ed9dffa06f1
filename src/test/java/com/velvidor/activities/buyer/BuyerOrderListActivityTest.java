/*
 * Tests the buyer's order list, which shows this device's orders newest first, 20 at a time.
 * Orders are created through CheckoutFlow and the list is opened with CheckoutFlow.myOrders. The
 * action bar's refresh button and the list's scroll listener drive reloads and paging. While a
 * page loads the list carries a footer view, so the tests wait for the footer count to drop to 0,
 * and they take a smaller order ID as an older order.
 */
package com.velvidor.activities.buyer;

import static com.velvidor.CheckoutFlow.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.velvidor.AppTestRunner;
import com.velvidor.Backend;
import com.velvidor.CheckoutFlow;
import com.velvidor.Idle;
import com.velvidor.browser.v1.R;
import com.velvidor.helpers.DeviceHelper;
import com.velvidor.model.Order;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** Job 14: a buyer lists their orders (BuyerOrderListActivity). */
@RunWith(AppTestRunner.class)
public class BuyerOrderListActivityTest {

    /** My orders lists this device's orders newest first; refresh shows a new one; a tap opens the order's details. */
    @Test
    public void myOrdersListsTheOrdersNewestFirst() throws Exception {
        // Both orders hold one line of the $10 tea, with quantities 1 and 3, so their totals
        // differ.
        String login = "list" + System.nanoTime();
        JsonObject seller = CheckoutFlow.shop(login);
        JsonObject tea = CheckoutFlow.product(login, "Tea", "10", null);
        JsonObject older = CheckoutFlow.order(seller, "Unpaid", null, CheckoutFlow.item(tea, 1));
        JsonObject newer = CheckoutFlow.order(seller, "Unpaid", null, CheckoutFlow.item(tea, 3));

        final BuyerOrderListActivity list = CheckoutFlow.myOrders();
        final ListView lv = (ListView) list.findViewById(R.id.lvOrders);
        View first = lv.getAdapter().getView(0, null, lv);
        assertEquals("#" + newer.get("ID").getAsString(), text(first, R.id.tvListOrderNumber));
        assertEquals(login + " shop", text(first, R.id.tvListSellerName));
        // The newer order's 3 × $10 = $30 at 40000 USD per BTC shows as 0.00075 BTC.
        assertEquals("0.00075 BTC", text(first, R.id.tvListOrderTotal));
        assertEquals("#" + older.get("ID").getAsString(), text(lv.getAdapter().getView(1, null, lv), R.id.tvListOrderNumber));

        // An order created after the list loaded appears only after a refresh; the wait lasts
        // until it heads the list.
        final JsonObject newest = CheckoutFlow.order(seller, "Unpaid", null, CheckoutFlow.item(tea, 2));
        list.getActionBar().getCustomView().findViewById(R.id.ibOrderRefreshBuyerList).performClick();
        Idle.until(() -> lv.getAdapter() != null && ((Order) lv.getAdapter().getItem(0)).ID == newest.get("ID").getAsInt());

        // After the refresh row 1 holds the earlier newer order, confirmed by the quantity 3 in
        // the opened details' extra.
        shadowOf(lv).performItemClick(1);
        Order opened = (Order) CheckoutFlow.started(list, BuyerOrderDetailsActivity.class).getSerializableExtra("order_obj");
        assertEquals(newer.get("ID").getAsInt(), opened.ID);
        assertEquals(3, opened.Items.get(0).Qty);
    }

    /**
     * The first page holds 20 orders; scrolling to its end appends the next, older ones, a refresh tapped meanwhile waiting for them;
     * after the last page a refresh lets scrolling load further pages again.
     */
    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws Exception {
        String login = "page" + System.nanoTime();
        JsonObject seller = CheckoutFlow.shop(login);
        JsonObject tea = CheckoutFlow.product(login, "Tea", "10", null);
        // 21 orders ensure there is more than one page of 20.
        for (int i = 0; i < 21; i++) {
            CheckoutFlow.order(seller, "Unpaid", null, CheckoutFlow.item(tea, 1));
        }
        // Counts every order of this device, other tests' orders included, by asking the backend
        // for up to 1000 from offset 0.
        int all = Backend.call("GET", "Order/GetOrdersByDevice/" + DeviceHelper.id(RuntimeEnvironment.getApplication()) + "/0/1000", null, null, null)
                .getAsJsonArray().size();

        BuyerOrderListActivity list = CheckoutFlow.myOrders();
        final ListView lv = (ListView) list.findViewById(R.id.lvOrders);
        assertEquals(20, lv.getAdapter().getCount());
        // Last ID of the first page, used to check that the appended page holds older orders.
        int lastOfFirstPage = ((Order) lv.getAdapter().getItem(19)).ID;

        // onScroll with first visible 1, 19 visible and 20 in total puts the last row on screen,
        // which starts loading the next page.
        shadowOf(lv).getOnScrollListener().onScroll(lv, 1, 19, 20);
        View refresh = list.getActionBar().getCustomView().findViewById(R.id.ibOrderRefreshBuyerList);
        // A refresh tapped while that page loads must not cut the list short; the expected count
        // is two pages, or fewer when the device has under 40 orders.
        refresh.performClick();
        final int expected = Math.min(all, 40);
        Idle.until(() -> lv.getFooterViewsCount() == 0);
        assertEquals(expected, lv.getAdapter().getCount());
        assertEquals(true, ((Order) lv.getAdapter().getItem(20)).ID < lastOfFirstPage);

        // Keeps scrolling to the end until a load adds nothing, which means the last page has been
        // reached.
        for (int n = 0; n != lv.getAdapter().getCount(); ) {
            n = lv.getAdapter().getCount();
            shadowOf(lv).getOnScrollListener().onScroll(lv, 1, n - 1, n);
            Idle.until(() -> lv.getFooterViewsCount() == 0);
        }
        // After the last page, refresh goes back to the first 20, and scrolling to their end must
        // load the second page again.
        refresh.performClick();
        Idle.until(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 20);
        shadowOf(lv).getOnScrollListener().onScroll(lv, 1, 19, 20);
        Idle.until(() -> lv.getAdapter().getCount() == expected && lv.getFooterViewsCount() == 0);
    }
}

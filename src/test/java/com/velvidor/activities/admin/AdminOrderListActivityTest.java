/*
 * Exercises the admin order list as opened from the dashboard's escrow and all-orders buttons. The
 * tests cover filtering by escrow flag, seller and time, opening an order and reloading on its
 * return, retrying after an offline refresh, and Back closing the filter before the list. Orders
 * are created on the backend through AdminFlow, and ids() reads the list back as order IDs.
 * openFilter() opens the filter panel from the menu and waits for the seller spinner the tests
 * select from.
 */
package com.velvidor.activities.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.velvidor.Screens;
import com.velvidor.AdminFlow;
import com.velvidor.AppTestRunner;
import com.velvidor.Backend;
import com.velvidor.Idle;
import com.velvidor.activities.seller.SellerOrderDetailsActivity;
import com.velvidor.browser.v1.R;
import com.velvidor.model.Order;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class AdminOrderListActivityTest {

    /** The list keeps its filters in static fields; each test starts as a fresh app would. */
    @Before
    public void freshFilters() {
        AdminOrderListActivity.filters = null;
        AdminOrderListActivity.sellerNames = null;
        AdminOrderListActivity.StatusSelectedIndex = 0;
        AdminOrderListActivity.TimeSelectedIndex = 0;
        AdminOrderListActivity.SellerSelectedIndex = 0;
    }

    /** Job 56: escrow orders from the dashboard, then a seller filter (after a cancelled one), then an order opened; its return reloads the list. */
    @Test
    public void adminFiltersOrdersAndOpensOne() throws Exception {
        String name = "ord" + System.nanoTime();
        JsonObject shop = AdminFlow.shop(name);
        // Only this shop's orders pass the seller filter; the other shop's escrow order shows that
        // filter removing a match.
        int plain = AdminFlow.order(shop, "Unpaid", false);
        int escrow = AdminFlow.order(shop, "Paid", true);
        AdminFlow.order(AdminFlow.shop("other" + System.nanoTime()), "Paid", true);

        AdminDashboardActivity dash = AdminFlow.dashboard();
        dash.findViewById(R.id.btnEscrowOrders).performClick();
        final AdminOrderListActivity list = AdminFlow.open(dash, AdminOrderListActivity.class);
        final ListView lv = (ListView) list.findViewById(R.id.lvOrdersList);
        Idle.until(() -> lv.getAdapter() != null);
        assertTrue(ids(lv).contains(escrow));
        assertFalse(ids(lv).contains(plain));

        openFilter(list);
        // Cancel closes the panel and shows the list content again.
        list.findViewById(R.id.btn_cancel).performClick();
        assertEquals(View.VISIBLE, list.findViewById(R.id.llListActivityContent).getVisibility());

        openFilter(list);
        Spinner sellers = (Spinner) list.findViewById(R.id.spinner_seller);
        // indexOf on the static seller names gives the spinner position of this test's shop,
        // listed as its name plus " shop".
        sellers.setSelection(AdminOrderListActivity.sellerNames.indexOf(name + " shop"));
        ((CheckBox) list.findViewById(R.id.chIsEscrowOrders)).setChecked(false);
        list.findViewById(R.id.btn_save).performClick();
        // escrow was created after plain, so the expected list puts the later order first.
        Idle.until(() -> ids(lv).equals(Arrays.asList(escrow, plain)));

        // Position 1 is plain, as the order checked above shows.
        lv.performItemClick(lv.getChildAt(1), 1, 0);
        Intent details = AdminFlow.startedForResult(list, 4);
        Screens.bindPrinter();
        SellerOrderDetailsActivity screen = Robolectric.buildActivity(SellerOrderDetailsActivity.class, details).setup().get();
        assertEquals("Order# " + plain, ((TextView) screen.findViewById(R.id.tvOrderDetailsOrderID)).getText().toString());

        // An OK result from the details screen makes the list reload: the loading footer appears
        // at once and is removed when loadingNow drops.
        shadowOf(list).receiveResult(details, Activity.RESULT_OK, null);
        assertEquals(1, lv.getFooterViewsCount());
        Idle.until(() -> !list.loadingNow);
        assertEquals(0, lv.getFooterViewsCount());
        list.onBackPressed();
        assertTrue(list.isFinishing());
    }

    /** With the server out of reach a refresh says so and stops loading; the next refresh loads again. */
    @Test
    public void failedRefreshShowsErrorAndCanBeRetried() throws Exception {
        AdminFlow.order(AdminFlow.shop("retry" + System.nanoTime()), "Paid", false);
        AdminDashboardActivity dash = AdminFlow.dashboard();
        dash.findViewById(R.id.btnAllOrders).performClick();
        final AdminOrderListActivity list = AdminFlow.open(dash, AdminOrderListActivity.class);
        final ListView lv = (ListView) list.findViewById(R.id.lvOrdersList);
        Idle.until(() -> lv.getAdapter() != null);
        // The wait stays inside the offline block, so the failed request finishes before the
        // backend returns.
        try (AutoCloseable down = Backend.offline()) {
            AdminFlow.tap(list, "Refresh");
            Idle.until(() -> !list.loadingNow);
        }
        assertEquals(list.getString(R.string.error_code_10), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, list.findViewById(R.id.progressBarFooter).getVisibility());
        // A second refresh must load rows again, so the failure did not leave the list stuck.
        AdminFlow.tap(list, "Refresh");
        Idle.until(() -> lv.getAdapter().getCount() > 0);
    }

    /** A two-word time filter ("Last week") reaches the server as its dates, so today's orders are left out. */
    @Test
    public void lastWeekFilterLeavesOutTodaysOrders() throws Exception {
        String name = "week" + System.nanoTime();
        AdminFlow.order(AdminFlow.shop(name), "Paid", false);
        AdminDashboardActivity dash = AdminFlow.dashboard();
        dash.findViewById(R.id.btnAllOrders).performClick();
        final AdminOrderListActivity list = AdminFlow.open(dash, AdminOrderListActivity.class);
        final ListView lv = (ListView) list.findViewById(R.id.lvOrdersList);
        Idle.until(() -> lv.getAdapter() != null);

        openFilter(list);
        ((Spinner) list.findViewById(R.id.spinner_seller)).setSelection(AdminOrderListActivity.sellerNames.indexOf(name + " shop"));
        ((Spinner) list.findViewById(R.id.spinner_time)).setSelection(4);
        list.findViewById(R.id.btn_save).performClick();
        final View empty = list.findViewById(R.id.tvEmptyList);
        // This shop's only order was made today, so the empty view shows and the adapter holds no
        // rows.
        Idle.until(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(0, lv.getAdapter().getCount());
    }

    /** The dashboard's Escrow button sets the escrow filter; All orders clears it again; Back closes the filter, then the list. */
    @Test
    public void dashboardButtonsSetAndClearEscrowFilter() throws Exception {
        AdminDashboardActivity dash = AdminFlow.dashboard();
        dash.findViewById(R.id.btnEscrowOrders).performClick();
        AdminOrderListActivity escrow = AdminFlow.open(dash, AdminOrderListActivity.class);
        openFilter(escrow);
        // The checkbox follows the button that opened the list, whatever is left in the static
        // filters.
        assertTrue(((CheckBox) escrow.findViewById(R.id.chIsEscrowOrders)).isChecked());

        dash.findViewById(R.id.btnAllOrders).performClick();
        AdminOrderListActivity all = AdminFlow.open(dash, AdminOrderListActivity.class);
        openFilter(all);
        assertFalse(((CheckBox) all.findViewById(R.id.chIsEscrowOrders)).isChecked());

        // The first Back only closes the filter panel; the second finishes the list.
        all.onBackPressed();
        assertFalse(all.isFinishing());
        assertEquals(View.VISIBLE, all.findViewById(R.id.llListActivityContent).getVisibility());
        all.onBackPressed();
        assertTrue(all.isFinishing());
    }

    private static void openFilter(final AdminOrderListActivity list) throws Exception {
        AdminFlow.tap(list, "Filter");
        // Waiting for the adapter as well as the view means a seller chosen right after this call
        // has entries to pick from.
        Idle.until(() -> list.findViewById(R.id.spinner_seller) != null
                && ((Spinner) list.findViewById(R.id.spinner_seller)).getAdapter() != null);
        assertEquals(View.GONE, list.findViewById(R.id.llListActivityContent).getVisibility());
    }

    /**
     * IDs are kept in adapter order, so comparisons also check sorting; an empty adapter gives an
     * empty list.
     */
    private static List<Integer> ids(ListView lv) {
        List<Integer> ids = new ArrayList<Integer>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            ids.add(((Order) lv.getAdapter().getItem(i)).ID);
        }
        return ids;
    }
}

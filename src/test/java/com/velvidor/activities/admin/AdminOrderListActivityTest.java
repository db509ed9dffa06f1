package com.velvidor.activities.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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

    /** Job 56: escrow orders from the dashboard, then a seller filter (after a cancelled one), then an order opened. */
    @Test
    public void adminFiltersOrdersAndOpensOne() throws Exception {
        String name = "ord" + System.nanoTime();
        JsonObject shop = AdminFlow.shop(name);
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
        list.findViewById(R.id.btn_cancel).performClick();
        assertEquals(View.VISIBLE, list.findViewById(R.id.llListActivityContent).getVisibility());

        openFilter(list);
        Spinner sellers = (Spinner) list.findViewById(R.id.spinner_seller);
        sellers.setSelection(AdminOrderListActivity.sellerNames.indexOf(name + " shop"));
        ((CheckBox) list.findViewById(R.id.chIsEscrowOrders)).setChecked(false);
        list.findViewById(R.id.btn_save).performClick();
        Idle.until(() -> ids(lv).equals(Arrays.asList(escrow, plain)));

        lv.performItemClick(lv.getChildAt(1), 1, 0);
        Intent details = AdminFlow.startedForResult(list, 4);
        Screens.bindPrinter();
        SellerOrderDetailsActivity screen = Robolectric.buildActivity(SellerOrderDetailsActivity.class, details).setup().get();
        assertEquals("Order# " + plain, ((TextView) screen.findViewById(R.id.tvOrderDetailsOrderID)).getText().toString());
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
        Idle.until(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(0, lv.getAdapter().getCount());
    }

    /** The dashboard's Escrow button sets the escrow filter; All orders clears it again. */
    @Test
    public void dashboardButtonsSetAndClearEscrowFilter() throws Exception {
        AdminDashboardActivity dash = AdminFlow.dashboard();
        dash.findViewById(R.id.btnEscrowOrders).performClick();
        AdminOrderListActivity escrow = AdminFlow.open(dash, AdminOrderListActivity.class);
        openFilter(escrow);
        assertTrue(((CheckBox) escrow.findViewById(R.id.chIsEscrowOrders)).isChecked());

        dash.findViewById(R.id.btnAllOrders).performClick();
        AdminOrderListActivity all = AdminFlow.open(dash, AdminOrderListActivity.class);
        openFilter(all);
        assertFalse(((CheckBox) all.findViewById(R.id.chIsEscrowOrders)).isChecked());
    }

    private static void openFilter(final AdminOrderListActivity list) throws Exception {
        AdminFlow.tap(list, "Filter");
        Idle.until(() -> list.findViewById(R.id.spinner_seller) != null
                && ((Spinner) list.findViewById(R.id.spinner_seller)).getAdapter() != null);
        assertEquals(View.GONE, list.findViewById(R.id.llListActivityContent).getVisibility());
    }

    private static List<Integer> ids(ListView lv) {
        List<Integer> ids = new ArrayList<Integer>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            ids.add(((Order) lv.getAdapter().getItem(i)).ID);
        }
        return ids;
    }
}

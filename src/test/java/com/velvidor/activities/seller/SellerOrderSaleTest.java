/*
 * Robolectric tests for the "Create order" action in the seller's product list. Each test opens
 * the product tabs, waits in products until the first fragment's list has the expected number of
 * rows, and long-presses a row with contextItems. It then taps a menu entry with tapContextItem
 * and checks the activity started and the order stored on the backend. Both helpers read the
 * latest shown dialog, so tapContextItem acts on the menu from the most recent contextItems call.
 */
package com.velvidor.activities.seller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.velvidor.AppTestRunner;
import com.velvidor.Backend;
import com.velvidor.Idle;
import com.velvidor.SellerFlow;
import com.velvidor.browser.v1.R;
import com.velvidor.dashboard.tabs.Activities.ProductTabsActivity;
import com.velvidor.model.Order;
import com.velvidor.model.Product;
import com.velvidor.tabs.CatalogsTab;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class SellerOrderSaleTest {

    /** Job 36: from the orders screen the seller goes to the products, long-presses one and rings it up; the shared order opens. */
    @Test
    public void sellerRingsUpOneItemSale() throws Exception {
        String login = SellerFlow.newLogin("sale");
        Backend.registerSeller(login);
        JsonObject product = SellerFlow.addProduct(login, "Tea", "10");
        SellerOrdersActivity orders = SellerFlow.start(SellerFlow.open(SellerOrdersActivity.class, SellerFlow.login(login)));
        // The orders screen's products menu item starts ProductTabsActivity, as the next assertion
        // checks.
        shadowOf(orders).clickMenuItem(R.id.menu_seller_products);
        Intent next = shadowOf(orders).getNextStartedActivity();
        assertEquals(ProductTabsActivity.class.getName(), next.getComponent().getClassName());
        ProductTabsActivity tabs = SellerFlow.start(next);
        ListView list = products(tabs, 1);

        assertTrue(contextItems(list, 0).contains("Create order"));
        // Acts on the context menu that contextItems opened for row 0.
        tapContextItem("Create order");
        final Intent[] started = new Intent[1];
        // Each getNextStartedActivity call takes one intent off the queue, so the loop skips
        // intents started before the details screen; the array slot lets the lambda record the
        // matching intent.
        Idle.until(() -> (started[0] = shadowOf(tabs).getNextStartedActivity()) != null
                && SellerOrderDetailsActivity.class.getName().equals(started[0].getComponent().getClassName()));
        // The started intent carries the new order, and its ID is used to read the stored order.
        Order sale = (Order) started[0].getSerializableExtra("order_obj");
        JsonObject stored = Backend.call("GET", "Order/" + sale.ID, null, null, null).getAsJsonObject();
        // A one-tap sale stores a shared order with one item for the long-pressed product.
        assertTrue(stored.get("SharedOrder").getAsBoolean());
        assertEquals(1, stored.getAsJsonArray("OrderItems").size());
        assertEquals(product.get("ID").getAsInt(), stored.getAsJsonArray("OrderItems").get(0).getAsJsonObject().get("ProductID").getAsInt());

        SellerOrderDetailsActivity details = SellerFlow.start(started[0]);
        // The ID is checked right after start, using the order carried in the intent.
        assertEquals("Order# " + sale.ID, SellerOrderDetailsActivityTest.text(details, R.id.tvOrderDetailsOrderID));
    }

    /** A product with options offers no one-tap sale; a sale of a product removed meanwhile is refused and opens nothing. */
    @Test
    public void saleNeedsAProductWithoutOptionsThatStillExists() throws Exception {
        String login = SellerFlow.newLogin("options");
        Backend.registerSeller(login);
        // The shirt has a required Size attribute, which is what keeps it out of one-tap sales.
        Backend.call("POST", "Product/", login, Backend.PASSWORD, "{\"Name\":\"Shirt\",\"Price\":{\"Amount\":\"20\"},\"InStock\":true,"
                + "\"attributes\":[{\"name\":\"Size\",\"isRequired\":true,\"values\":[{\"attributeValue\":\"M\",\"additionalPrice\":0}]}]}");
        JsonObject tea = SellerFlow.addProduct(login, "Tea", "10");
        ProductTabsActivity tabs = SellerFlow.start(SellerFlow.open(ProductTabsActivity.class, SellerFlow.login(login)));
        ListView list = products(tabs, 2);
        // The row order of the two products is not fixed, so the shirt's index is looked up; with
        // two rows the tea is at 1 - shirt.
        int shirt = ((Product) list.getItemAtPosition(0)).Name.equals("Shirt") ? 0 : 1;

        assertFalse(contextItems(list, shirt).contains("Create order"));
        // The tea's menu is opened last, so it is the dialog that tapContextItem acts on below.
        assertTrue(contextItems(list, 1 - shirt).contains("Create order"));
        // The tea is deleted by its Address after its menu is open, so the tap asks for a sale of
        // a product that is gone.
        Backend.call("DELETE", "product/" + tea.get("Address").getAsString(), login, Backend.PASSWORD, null);
        tapContextItem("Create order");
        final String error = tabs.getString(R.string.error_code_10);
        Idle.until(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        // The refusal starts no activity, so the queue of started intents is empty.
        assertEquals(null, shadowOf(tabs).getNextStartedActivity());
    }

    private static ListView products(ProductTabsActivity tabs, int count) throws Exception {
        // The first fragment of the tab activity is taken to be the catalog tab.
        final CatalogsTab main = (CatalogsTab) tabs.getSupportFragmentManager().getFragments().get(0);
        // lvCatalogItems is null until the tab's view exists, so each part of the condition is
        // checked before the count.
        Idle.until(() -> main.lvCatalogItems != null && main.lvCatalogItems.getAdapter() != null && main.lvCatalogItems.getCount() == count);
        return main.lvCatalogItems;
    }

    /** Long-presses the row and returns the titles of the context menu shown. */
    private static java.util.List<String> contextItems(ListView list, int position) {
        View row = SellerFlow.row(list, position);
        row.performLongClick();
        // Idling the main looper lets the long press show its dialog before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        java.util.List<String> titles = new java.util.ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            // String.valueOf turns each entry into its title text for comparison.
            titles.add(String.valueOf(items.getItemAtPosition(i)));
        }
        return titles;
    }

    private static void tapContextItem(String title) {
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (title.equals(String.valueOf(items.getItemAtPosition(i)))) {
                // The click is made with a null view and the adapter's own item ID for that
                // position.
                items.performItemClick(null, i, items.getItemIdAtPosition(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // An entry missing from the menu fails the test with its title.
        throw new AssertionError("no context item " + title);
    }
}

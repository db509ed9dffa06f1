/*
 * Drives the buyer's cart end to end against the test backend. Each test creates a seller and
 * products through CheckoutFlow, adds a product from its page, then clicks cart buttons and reads
 * back text views and the BuyerActivity's order. The tests cover three things: switching escrow on
 * and off, editing and deleting a line through the long-press menu, and refusing checkout. The
 * itemMenu helper opens a line's context menu and picks an entry by label, idling the main looper
 * so the click's effects land before any assertion.
 */
package com.velvidor.fragments;

import static com.velvidor.CheckoutFlow.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.velvidor.AppTestRunner;
import com.velvidor.CheckoutFlow;
import com.velvidor.Idle;
import com.velvidor.activities.buyer.BuyerActivity;
import com.velvidor.activities.buyer.BuyerOrderSelectLocationStepActivity;
import com.velvidor.browser.v1.R;
import com.velvidor.browser.v1.VelviDorApp;
import com.velvidor.enums.FeeTypes;
import com.velvidor.model.Order;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;

/** Job 10: a buyer reviews and edits the cart and may choose escrow (BuyerOrderFragment, CheckoutHelper). */
@RunWith(AppTestRunner.class)
public class BuyerOrderFragmentTest {

    /**
     * Escrow on adds the tiered fee and back to normal removes it; the cart, opened again from its button while a line is
     * edited in escrow mode, is still labelled for escrow; escrow checkout hands the order to the location step and clears the
     * saved cart.
     */
    @Test
    public void escrowCheckoutGoesToTheLocationStep() throws Exception {
        // The nanosecond suffix gives every run a fresh seller login, so carts and products saved
        // by earlier runs cannot leak into this one.
        String login = "esc" + System.nanoTime();
        JsonObject seller = CheckoutFlow.shop(login);
        // The extra JSON fragment is spliced into the product record; marking escrow available is
        // what makes the cart show the escrow button checked below.
        JsonObject lamp = CheckoutFlow.product(login, "Lamp", "40", "\"IsEscrowAvailable\":true");
        CheckoutFlow.location(login, "Kiosk");

        // addToCart returns the cart view, and buyer() finds the BuyerActivity hosting it, whose
        // order object is inspected directly later on.
        View cart = CheckoutFlow.addToCart(CheckoutFlow.productPage(lamp.get("Address").getAsString()));
        BuyerActivity buyer = CheckoutFlow.buyer(cart);
        assertEquals(View.VISIBLE, cart.findViewById(R.id.btnOrderEscrow).getVisibility());
        assertEquals("$40.00", text(cart, R.id.tvOrderTotalCustom));

        // The first escrow click only switches mode: the total goes from $40 to $65, that is the
        // lamp's 40 plus a fee of 25. The title also changes and one footer view is added to the
        // item list.
        cart.findViewById(R.id.btnOrderEscrow).performClick();
        assertEquals("Escrow", text(cart, R.id.tvOrderSummary));
        assertEquals("Back to normal checkout", text(cart, R.id.btnOrderView));
        assertEquals("$65.00", text(cart, R.id.tvOrderTotalCustom));
        assertEquals("0.00162500", text(cart, R.id.tvOrderTotal));
        assertEquals(1, ((ListView) cart.findViewById(R.id.lvOrderItems)).getFooterViewsCount());

        // In escrow mode btnOrderView is relabelled, so the same button now leaves escrow. The
        // total returns to $40 and the escrow fee is removed from the order entirely (null, not
        // zero).
        cart.findViewById(R.id.btnOrderView).performClick();
        assertEquals("Order summary", text(cart, R.id.tvOrderSummary));
        assertEquals("$40.00", text(cart, R.id.tvOrderTotalCustom));
        assertFalse(buyer.getOrder().isEscrowCheckoutMode());
        assertNull(buyer.getOrder().getOrderFee(FeeTypes.Escrow));

        // Escrow is switched on again before editing, so the test can check that the mode survives
        // leaving the cart for the product page.
        cart.findViewById(R.id.btnOrderEscrow).performClick();
        itemMenu(cart, "Edit");
        Idle.until(() -> CheckoutFlow.shown(buyer) instanceof BuyerProductFragment && CheckoutFlow.shown(buyer).getView() != null);
        // showCart(null) reopens the cart as its button would. The wait ends only once the new
        // fragment shows its checkout button, not merely once it is attached.
        buyer.showCart(null);
        Idle.until(() -> CheckoutFlow.shown(buyer) instanceof BuyerOrderFragment
                && CheckoutFlow.shown(buyer).getView().findViewById(R.id.btnOrderView).getVisibility() == View.VISIBLE);
        // The reopened fragment has a new view, so the old cart reference is replaced before
        // labels are read.
        cart = CheckoutFlow.shown(buyer).getView();
        assertEquals("Back to normal checkout", text(cart, R.id.btnOrderView));
        assertEquals("Escrow", text(cart, R.id.tvOrderSummary));
        // In escrow mode the escrow button goes on to checkout rather than toggling: it starts the
        // location step, which CheckoutFlow.next builds from the started intent.
        cart.findViewById(R.id.btnOrderEscrow).performClick();
        BuyerOrderSelectLocationStepActivity step = CheckoutFlow.next(buyer, BuyerOrderSelectLocationStepActivity.class);
        // The order travels serialized in the order_obj extra. The fee is compared with compareTo,
        // which ignores BigDecimal scale, so 25 and 25.00 both pass.
        Order handed = (Order) step.getIntent().getSerializableExtra("order_obj");
        assertTrue(handed.isEscrowCheckoutMode());
        assertEquals(0, new BigDecimal(25).compareTo(handed.getOrderFee(FeeTypes.Escrow).getAmount()));
        // Handing the order on must clear the saved cart items, which are kept per seller and
        // keyed by the seller's numeric ID.
        assertEquals(0, VelviDorApp.getInstance().getSavedOrderItems(seller.get("ID").getAsInt()).size());
    }

    /** Long-press on a line: Edit opens the product in edit mode and updates the quantity; Delete empties the cart and hides checkout. */
    @Test
    public void itemMenuEditsAndDeletesALine() throws Exception {
        String login = "edit" + System.nanoTime();
        JsonObject seller = CheckoutFlow.shop(login);
        JsonObject tea = CheckoutFlow.product(login, "Tea", "10", null);

        // Declared final so the lambdas passed to Idle.until can capture the buyer and the view.
        final View cart = CheckoutFlow.addToCart(CheckoutFlow.productPage(tea.get("Address").getAsString()));
        final BuyerActivity buyer = CheckoutFlow.buyer(cart);

        // Edit opens the product fragment with this line loaded, and its add button reads Update.
        itemMenu(cart, "Edit");
        Idle.until(() -> CheckoutFlow.shown(buyer) instanceof BuyerProductFragment && CheckoutFlow.shown(buyer).getView() != null);
        View page = CheckoutFlow.shown(buyer).getView();
        assertEquals("Update", text(page, R.id.btAddProductToOrder));
        // Two taps on bAdd raise the quantity from 1 to 3, so after the update the line total is 3
        // × $10 = $30.00.
        page.findViewById(R.id.bAdd).performClick();
        page.findViewById(R.id.bAdd).performClick();
        page.findViewById(R.id.btAddProductToOrder).performClick();
        Idle.until(() -> CheckoutFlow.shown(buyer) instanceof BuyerOrderFragment);
        assertEquals(1, buyer.getOrder().Items.size());
        assertEquals(3, buyer.getOrder().Items.get(0).Qty);
        final View cartAgain = CheckoutFlow.shown(buyer).getView();
        assertEquals("$30.00", text(cartAgain, R.id.tvOrderTotalCustom));

        // Deleting the only line empties the order within itemMenu's looper idle. It hides
        // checkout and the activity's quantity badge, and removes the seller's saved items.
        itemMenu(cartAgain, "Delete");
        assertEquals(0, buyer.getOrder().Items.size());
        assertEquals(View.GONE, cartAgain.findViewById(R.id.btnOrderView).getVisibility());
        assertEquals(View.GONE, buyer.findViewById(R.id.qty_text).getVisibility());
        assertEquals(0, VelviDorApp.getInstance().getSavedOrderItems(seller.get("ID").getAsInt()).size());
    }

    /** No checkout for a closed store, nor for a seller without a valid payment address. */
    @Test
    public void checkoutIsRefusedForAClosedStoreOrWithoutPaymentAddress() throws Exception {
        // A closed store still lets the product be added. The cart then shows the closed message
        // and hides both checkout buttons.
        String closed = "closed" + System.nanoTime();
        CheckoutFlow.shop(closed, "\"PaymentAddress\":\"" + CheckoutFlow.BTC_ADDRESS + "\",\"StoreIsClosed\":true");
        JsonObject tea = CheckoutFlow.product(closed, "Tea", "10", null);
        View page = CheckoutFlow.productPage(tea.get("Address").getAsString());
        page.findViewById(R.id.btAddProductToOrder).performClick();
        // The add button's effects are posted to the main looper, so the looper is idled before
        // the cart fragment is read.
        shadowOf(Looper.getMainLooper()).idle();
        View cart = CheckoutFlow.shown(CheckoutFlow.buyer(page)).getView();
        assertEquals("Store is closed now", text(cart, R.id.tvStoreClosed));
        assertEquals(View.GONE, cart.findViewById(R.id.btnOrderView).getVisibility());
        assertEquals(View.GONE, cart.findViewById(R.id.btnOrderEscrow).getVisibility());

        String unpaid = "noaddr" + System.nanoTime();
        // A payment address the app does not accept yields a different message in the same view,
        // with checkout again hidden.
        CheckoutFlow.shop(unpaid, "\"PaymentAddress\":\"not-an-address\"");
        JsonObject cake = CheckoutFlow.product(unpaid, "Cake", "5", null);
        page = CheckoutFlow.productPage(cake.get("Address").getAsString());
        page.findViewById(R.id.btAddProductToOrder).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        cart = CheckoutFlow.shown(CheckoutFlow.buyer(page)).getView();
        assertEquals("Checkout is not available for this seller", text(cart, R.id.tvStoreClosed));
        assertEquals(View.GONE, cart.findViewById(R.id.btnOrderView).getVisibility());
    }

    /** Long-presses the first cart line and picks the item of its context menu. */
    private static void itemMenu(View cart, String item) throws Exception {
        // pollUntil waits for the adapter to create the first row, since a freshly shown ListView
        // may have no children yet.
        final ListView lines = (ListView) cart.findViewById(R.id.lvOrderItems);
        CheckoutFlow.pollUntil(() -> lines.getChildCount() > 0);
        // performLongClick returns true only when a listener handled the press, so this also
        // proves the context menu is wired to the row.
        assertTrue(lines.getChildAt(0).performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        // The context menu is the latest AlertDialog shown. Items are matched by their string
        // value, which lets callers pass labels such as Edit and Delete.
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (item.equals(String.valueOf(menu.getAdapter().getItem(i)))) {
                shadowOf(menu).performItemClick(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // A label missing from the menu fails the test instead of doing nothing silently.
        throw new AssertionError("no menu item " + item);
    }
}

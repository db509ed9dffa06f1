/*
 * Drives the buyer's add-to-cart path from start to finish against the test backend. CheckoutFlow
 * creates a seller and products and opens a product page or the shop inside a BuyerActivity. Each
 * test then acts on the real views and checks both the screen and the order the activity holds.
 * Every test builds its seller login from System.nanoTime(), so tests and runs get sellers of
 * their own. OPTIONS is spliced into a product's JSON to give one required single-choice option
 * and one optional multi-choice option, each value with its own surcharge.
 */
package com.velvidor.activities.buyer;

import static com.velvidor.CheckoutFlow.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.velvidor.AppTestRunner;
import com.velvidor.CheckoutFlow;
import com.velvidor.Idle;
import com.velvidor.browser.v1.R;
import com.velvidor.browser.v1.VelviDorApp;
import com.velvidor.fragments.BuyerCatalogsPagerFragment;
import com.velvidor.fragments.BuyerListFragment;
import com.velvidor.fragments.BuyerOrderFragment;
import com.velvidor.fragments.BuyerProductFragment;
import com.velvidor.model.OrderItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Job 9: a buyer adds a product to the cart (options, quantity, the one-click button; the cart kept per seller). */
@RunWith(AppTestRunner.class)
public class BuyerCartTest {

    /**
     * JSON member appended to a product's fields. Size is required and single-choice (S adds 0, L
     * adds 4), and Extras is optional and multi-choice (Gift wrap adds 2, Box adds 1), so both the
     * required-option check and summed surcharges can be exercised.
     */
    static final String OPTIONS = "\"attributes\":[{\"name\":\"Size\",\"isMultiple\":false,\"isRequired\":true,\"values\":["
            + "{\"attributeValue\":\"S\",\"additionalPrice\":\"0\"},{\"attributeValue\":\"L\",\"additionalPrice\":\"4\"}]},"
            + "{\"name\":\"Extras\",\"isMultiple\":true,\"isRequired\":false,\"values\":["
            + "{\"attributeValue\":\"Gift wrap\",\"additionalPrice\":\"2\"},{\"attributeValue\":\"Box\",\"additionalPrice\":\"1\"}]}]";

    /**
     * Scan a product, forget its required option (refused), choose options and quantity, add: the cart opens with the priced line,
     * its options shown even in a row last used for a line without options.
     */
    @Test
    public void scannedProductWithOptionsGoesIntoTheCart() throws Exception {
        // The nanoTime suffix gives this test a seller of its own, so no earlier cart lines of
        // that seller exist.
        String login = "cart" + System.nanoTime();
        JsonObject seller = CheckoutFlow.shop(login);
        JsonObject shirt = CheckoutFlow.product(login, "Shirt", "20", OPTIONS);

        View page = CheckoutFlow.productPage(shirt.get("Address").getAsString());
        BuyerActivity buyer = CheckoutFlow.buyer(page);
        // With nothing chosen yet, the page shows the bare product price of 20.
        assertEquals("$20.00", text(page, R.id.tvTotalCurrency));

        // Adding before the required Size is picked must be refused: a toast names the option, the
        // order stays empty and the product page remains shown.
        page.findViewById(R.id.btAddProductToOrder).performClick();
        assertEquals("Please Select value of attribute Size", ShadowToast.getTextOfLatestToast());
        assertEquals(0, buyer.getOrder().Items.size());
        assertTrue(CheckoutFlow.shown(buyer) instanceof BuyerProductFragment);

        // The first child of llOptions holds the Size spinner and the second is the Extras row,
        // whose child 1 is a checkbox; the later $52.00 equals (20 + 4 for L + 2 for Gift wrap) ×
        // 2, which pins selection 2 to L and that checkbox to Gift wrap.
        LinearLayout options = (LinearLayout) page.findViewById(R.id.llOptions);
        ((Spinner) options.getChildAt(0).findViewById(R.id.items)).setSelection(2);
        // Idling the main looper runs the work queued by the spinner selection before the checkbox
        // and quantity steps depend on it.
        shadowOf(Looper.getMainLooper()).idle();
        ((CheckBox) ((LinearLayout) options.getChildAt(1)).getChildAt(1)).setChecked(true);
        // bAdd raises the quantity from 1 to 2 and both totals follow: $52.00, and in the coin
        // column 52 / 40000 = 0.0013, written with eight decimals, at the BTC rate the checkout
        // test shows.
        page.findViewById(R.id.bAdd).performClick();
        assertEquals("2", text(page, R.id.etQtyNumber));
        assertEquals("$52.00", text(page, R.id.tvTotalCurrency));
        assertEquals("0.00130000", text(page, R.id.tvTotal));

        // addToCart returns the cart view once the line is in; the list must hold exactly one
        // line.
        View cart = CheckoutFlow.addToCart(page);
        ListView lines = (ListView) cart.findViewById(R.id.lvOrderItems);
        assertEquals(1, lines.getCount());
        // The row is built fresh, its option text hidden by hand, then passed back to getView as
        // the convertView; the adapter must reset the visibility on rebind, or a recycled row from
        // an option-less line would hide this line's options.
        View row = lines.getAdapter().getView(0, null, lines);
        row.findViewById(R.id.tvOrderItemOption).setVisibility(View.GONE);
        assertEquals(View.VISIBLE, lines.getAdapter().getView(0, row, lines).findViewById(R.id.tvOrderItemOption).getVisibility());
        // The held OrderItem keeps the quantity and one attribute value id per chosen value (L and
        // Gift wrap), and the activity header and the cart footer show the same 2 × 26 = 52 total.
        OrderItem line = buyer.getOrder().Items.get(0);
        assertEquals(2, line.Qty);
        assertEquals(2, line.getAttributeValueIds().size());
        assertEquals("2", text(buyer, R.id.qty_text));
        assertEquals("Total: $52.00", text(buyer, R.id.total_text));
        assertEquals("$52.00", text(cart, R.id.tvOrderTotalCustom));
        // The line is also saved under the seller's numeric ID, which the third test relies on
        // when the shop is reopened.
        assertEquals(1, VelviDorApp.getInstance().getSavedOrderItems(seller.get("ID").getAsInt()).size());
    }

    /** The catalog list offers one-click only for priced products without options; a second click adds to the same line. */
    @Test
    public void oneClickAddsProductsWithoutOptionsToOneLine() throws Exception {
        // Tea has a price and no options, while Cap has OPTIONS, so only Tea may offer one-click.
        String login = "one" + System.nanoTime();
        JsonObject seller = CheckoutFlow.shop(login);
        CheckoutFlow.product(login, "Tea", "10", null);
        CheckoutFlow.product(login, "Cap", "12", OPTIONS);

        // Scanning the seller's address opens the shop's catalog pager, whose list fills
        // asynchronously.
        final BuyerActivity buyer = CheckoutFlow.scan(seller.get("Address").getAsString());
        // One-element array, because the lambda can only capture effectively final locals yet must
        // hand the found ListView back.
        final ListView[] list = new ListView[1];
        // Polls until the pager is the shown fragment and one of its child fragments is a
        // BuyerListFragment with a view whose adapter holds both products; earlier polls may see
        // no pager, no view yet or a partly filled adapter.
        CheckoutFlow.pollUntil(() -> {
            if (!(CheckoutFlow.shown(buyer) instanceof BuyerCatalogsPagerFragment)) {
                return false;
            }
            for (Fragment f : CheckoutFlow.shown(buyer).getChildFragmentManager().getFragments()) {
                if (f instanceof BuyerListFragment && f.getView() != null) {
                    list[0] = (ListView) f.getView().findViewById(R.id.list);
                }
            }
            return list[0] != null && list[0].getAdapter() != null && list[0].getAdapter().getCount() == 2;
        });
        // Rows 0 and 1 are Tea and Cap in that order, as the name check on row 0 confirms.
        View tea = list[0].getAdapter().getView(0, null, list[0]);
        View cap = list[0].getAdapter().getView(1, null, list[0]);
        assertEquals("Tea", text(tea, R.id.tvCatalogItemName));
        assertEquals(View.VISIBLE, tea.findViewById(R.id.btnOneClick).getVisibility());
        // INVISIBLE rather than GONE: Cap's button is hidden but keeps its space in the row.
        assertEquals(View.INVISIBLE, cap.findViewById(R.id.btnOneClick).getVisibility());

        // Two clicks on the same product merge into one line of quantity 2, and the header total
        // becomes 2 × 10 = $20.00.
        tea.findViewById(R.id.btnOneClick).performClick();
        tea.findViewById(R.id.btnOneClick).performClick();
        assertEquals(1, buyer.getOrder().Items.size());
        assertEquals(2, buyer.getOrder().Items.get(0).Qty);
        assertEquals("Total: $20.00", text(buyer, R.id.total_text));

        // showCart swaps the content for the cart fragment through a fragment transaction, so the
        // main looper is idled before the shown fragment is checked.
        buyer.showCart(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(CheckoutFlow.shown(buyer) instanceof BuyerOrderFragment);
        assertEquals("$20.00", text(CheckoutFlow.shown(buyer).getView(), R.id.tvOrderTotalCustom));
    }

    /** The cart comes back when the seller's shop is opened again, and is emptied when a product of another seller is scanned. */
    @Test
    public void cartIsKeptForTheSellerAndClearedForAnother() throws Exception {
        // Two sellers, each with a product without options, so both products can be added without
        // choosing anything.
        String login = "keep" + System.nanoTime();
        JsonObject seller = CheckoutFlow.shop(login);
        JsonObject tea = CheckoutFlow.product(login, "Tea", "10", null);
        String other = "other" + System.nanoTime();
        CheckoutFlow.shop(other);
        JsonObject cake = CheckoutFlow.product(other, "Cake", "5", null);

        View page = CheckoutFlow.productPage(tea.get("Address").getAsString());
        CheckoutFlow.addToCart(page);
        BuyerActivity first = CheckoutFlow.buyer(page);

        // A second BuyerActivity is started as if the seller was found again, carrying the first
        // order's Seller object; the saved lines come back asynchronously, hence the wait for one
        // line.
        Intent shopAgain = new Intent(first, BuyerActivity.class).setAction(BuyerActivity.ACTION_SELLER_FOUND).putExtra("seller_obj", first.getOrder().Seller);
        final BuyerActivity again = Robolectric.buildActivity(BuyerActivity.class, shopAgain).setup().get();
        Idle.until(() -> again.getOrder().Items.size() == 1);
        assertEquals("1", text(again, R.id.qty_text));
        assertEquals("Total: $10.00", text(again, R.id.total_text));

        // Scanning a product of the other seller switches the order to that seller; the wait
        // checks that the seller's name begins with the other login, as shop names begin with
        // their login.
        again.showScanner();
        CheckoutFlow.scanned(again, cake.get("Address").getAsString());
        Idle.until(() -> CheckoutFlow.shown(again) instanceof BuyerProductFragment && again.getOrder().Seller.Name.startsWith(other));
        // The switch empties the held order, hides the quantity badge and deletes the first
        // seller's saved lines as well.
        assertEquals(0, again.getOrder().Items.size());
        assertEquals(View.GONE, again.findViewById(R.id.qty_text).getVisibility());
        assertEquals(0, VelviDorApp.getInstance().getSavedOrderItems(seller.get("ID").getAsInt()).size());
    }
}

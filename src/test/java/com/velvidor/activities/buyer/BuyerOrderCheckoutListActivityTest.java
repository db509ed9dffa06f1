/*
 * Checks the coin list a buyer reaches from the cart. CheckoutFlow.checkout creates the order for
 * a product at a given quantity and opens BuyerOrderCheckoutListActivity, and CheckoutFlow.coins
 * and coin locate the coin rows in its container. Each row's state, rate and price follow from the
 * seller's payment addresses and the node list from the server. Clicking an available coin starts
 * BuyerOrderPayStepActivity with the order, while rows that can't be chosen start nothing. When
 * the node list fails, the activity toasts an error and adds no rows.
 */
package com.velvidor.activities.buyer;

import static com.velvidor.CheckoutFlow.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import com.velvidor.AppTestRunner;
import com.velvidor.Backend;
import com.velvidor.CheckoutFlow;
import com.velvidor.Idle;
import com.velvidor.browser.v1.R;
import com.velvidor.enums.SupportedAltcoins;
import com.velvidor.model.Order;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Job 12: a buyer chooses the coin and sees the converted total (BuyerOrderCheckoutListActivity, CheckoutButtonLinearLayout). */
@RunWith(AppTestRunner.class)
public class BuyerOrderCheckoutListActivityTest {

    /**
     * A seller without shipping or locations goes from the cart straight to the coins: each shows its rate and the total in it
     * (rounded up), a coin without the seller's address or an offline node can't be chosen, a chosen coin goes to the pay step.
     */
    @Test
    public void coinsShowTheConvertedTotalAndTheChosenOneIsPaid() throws Exception {
        String login = "coin" + System.nanoTime();
        // The shop has a BTC address and a Litecoin entry with its own address but nothing for
        // BCH, which is why that coin reports a missing payment address.
        CheckoutFlow.shop(login, "\"PaymentAddress\":\"" + CheckoutFlow.BTC_ADDRESS + "\","
                + "\"checkoutAltcoins\":[{\"name\":\"Litecoin\",\"paymentAddress\":\"LTC-address-of-the-shop\",\"checkoutAvailable\":true}]");
        JsonObject tea = CheckoutFlow.product(login, "Tea", "10", null);

        // Two of the $10 tea make a $20 total.
        BuyerOrderCheckoutListActivity list = CheckoutFlow.checkout(tea.get("Address").getAsString(), 2, BuyerOrderCheckoutListActivity.class);
        LinearLayout coins = CheckoutFlow.coins(list);
        // Four rows are expected, btc, ltc, bch and pot, including those that can't be chosen.
        assertEquals(4, coins.getChildCount());

        View btc = CheckoutFlow.coin(coins, "btc");
        assertEquals("available", text(btc, R.id.tvIsAvailable));
        // At 40000 USD per BTC, $20 is 20 / 40000 = 0.0005 BTC.
        assertEquals("1btc = 40000.00 USD", text(btc, R.id.tvRate));
        assertEquals("0.0005 BTC", text(btc, R.id.tvButtonPrice));
        View ltc = CheckoutFlow.coin(coins, "ltc");
        assertEquals("available", text(ltc, R.id.tvIsAvailable));
        // 0.25 LTC for $20 implies 80 USD per LTC.
        assertEquals("0.25 LTC", text(ltc, R.id.tvButtonPrice));
        View bch = CheckoutFlow.coin(coins, "bch");
        assertEquals("missing payment address", text(bch, R.id.tvIsAvailable));
        // 20 / 0.066667 is about 300 USD per BCH; 20 / 300 = 0.0666666… is shown rounded up at the
        // sixth decimal.
        assertEquals("0.066667 BCH", text(bch, R.id.tvButtonPrice));
        View pot = CheckoutFlow.coin(coins, "pot");
        assertEquals("offline", text(pot, R.id.tvIsAvailable));

        // Clears intents started so far, so the null check below sees only what these two clicks
        // start.
        CheckoutFlow.forgetStarted(list);
        bch.findViewById(R.id.llCheckoutWrapper).performClick();
        pot.findViewById(R.id.llCheckoutWrapper).performClick();
        assertNull(shadowOf(list).getNextStartedActivity());

        // The Litecoin row starts the pay step with the order as a serializable extra, its
        // checkout coin set and the quantity kept.
        ltc.findViewById(R.id.llCheckoutWrapper).performClick();
        Order order = (Order) CheckoutFlow.started(list, BuyerOrderPayStepActivity.class).getSerializableExtra("order_obj");
        assertEquals(SupportedAltcoins.Litecoin, order.getCheckoutCurrency());
        assertEquals(2, order.Items.get(0).Qty);
    }

    /** A node list the server fails to give shows an error and no coins. */
    @Test
    public void failedNodeListShowsAnError() throws Exception {
        String login = "nonodes" + System.nanoTime();
        CheckoutFlow.shop(login);
        // The checkout path is taken by hand so the coin list's intent can be captured before the
        // backend fails.
        View cart = CheckoutFlow.addToCart(CheckoutFlow.productPage(CheckoutFlow.product(login, "Tea", "10", null).get("Address").getAsString()));
        cart.findViewById(R.id.btnOrderView).performClick();
        Intent coins = CheckoutFlow.started(CheckoutFlow.buyer(cart), BuyerOrderCheckoutListActivity.class);
        // Under Backend.Failing the coin list's requests fail; the wait lasts until the toast
        // shows error_code_10, and then the button container must be empty.
        try (Backend.Failing down = new Backend.Failing()) {
            final BuyerOrderCheckoutListActivity list = Robolectric.buildActivity(BuyerOrderCheckoutListActivity.class, coins).setup().get();
            Idle.until(() -> list.getString(R.string.error_code_10).equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(0, ((LinearLayout) list.findViewById(R.id.vButtonContainer)).getChildCount());
        }
    }
}

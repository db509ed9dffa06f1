/*
 * Drives a buyer's checkout through the app's screens under Robolectric to reach the bitcoin pay
 * step. From there it checks the altcoin conversion list opened by tapping the total, and how
 * pinning a coin reorders that list across fresh activity instances built from the same intent. A
 * second test builds the list adapter directly with hand-made coins and checks the price text of a
 * recycled row. BrowseFlow.reset runs before each test, and payStep and row are the helpers the
 * first test builds on.
 */
package com.velvidor.activities.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.velvidor.AppTestRunner;
import com.velvidor.BrowseFlow;
import com.velvidor.Idle;
import com.velvidor.activities.buyer.BuyerActivity;
import com.velvidor.activities.buyer.BuyerOrderCheckoutListActivity;
import com.velvidor.activities.buyer.BuyerOrderPayStepActivity;
import com.velvidor.activities.listviewadapters.AltCoinsItemsAdapter;
import com.velvidor.browser.v1.R;
import com.velvidor.fragments.BuyerOrderFragment;
import com.velvidor.fragments.BuyerProductFragment;
import com.velvidor.model.AltCoins;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class AltCoinsActivityTest {

    @Before
    public void setUp() {
        // Runs before every test so each one starts from the state BrowseFlow.reset sets up, not
        // from whatever an earlier test's scans and orders left behind.
        BrowseFlow.reset();
    }

    /** Scan a product, add it, check out in bitcoin: the pay step with the order's BTC total. */
    private static BuyerOrderPayStepActivity payStep(JsonObject product) throws Exception {
        // The product's Address is what gets scanned. Each wait that follows must pass before its
        // click, because a button only belongs to the screen once its fragment is in
        // R.id.buyer_content.
        BuyerActivity shop = BrowseFlow.scan(product.get("Address").getAsString());
        Idle.until(() -> shop.getSupportFragmentManager().findFragmentById(R.id.buyer_content) instanceof BuyerProductFragment);
        shop.findViewById(R.id.btAddProductToOrder).performClick();
        Idle.until(() -> shop.getSupportFragmentManager().findFragmentById(R.id.buyer_content) instanceof BuyerOrderFragment);
        View checkout = shop.findViewById(R.id.btnOrderView);
        // The checkout button is clicked only once it has a listener; an earlier click would start
        // nothing, and getNextStartedActivity below would then have no intent to return.
        Idle.until(checkout::hasOnClickListeners);
        checkout.performClick();

        // Robolectric only records an activity start, so each next screen is built by hand from
        // the recorded intent, starting here with the checkout list.
        BuyerOrderCheckoutListActivity coins = Robolectric.buildActivity(BuyerOrderCheckoutListActivity.class,
                shadowOf(shop).getNextStartedActivity()).setup().get();
        Idle.until(() -> coins.findViewById(R.id.llCheckoutWrapper) != null && coins.findViewById(R.id.llCheckoutWrapper).hasOnClickListeners());
        coins.findViewById(R.id.llCheckoutWrapper).performClick();
        // The pay-step start is read from the application's shadow, not from the checkout
        // activity's.
        Intent pay = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        BuyerOrderPayStepActivity step = Robolectric.buildActivity(BuyerOrderPayStepActivity.class, pay).setup().get();
        // Returns only once the BTC total text is filled, because the caller clicks that text to
        // open the conversion.
        Idle.until(() -> ((TextView) step.findViewById(R.id.tvPayOrderTotal)).length() > 0);
        return step;
    }

    /**
     * Looks a row up by its displayed coin name, so checks do not depend on where the list puts
     * that coin. Returns null when no row matches; the last assertion of the main test uses this
     * to show Dogecoin is still listed.
     */
    private static View row(ListView list, String coin) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = BrowseFlow.row(list, i);
            // contentEquals compares the name directly with the view's CharSequence.
            if (coin.contentEquals(((TextView) row.findViewById(R.id.tvAltcoinName)).getText())) {
                return row;
            }
        }
        return null;
    }

    /** Job 22: the pay step's BTC total opens the conversion into altcoins, Bitcoin first; a pinned coin comes next on the next visit. */
    @Test
    public void buyerConvertsTheTotalAndPinsACoin() throws Exception {
        String login = BrowseFlow.login("altcoins");
        BrowseFlow.shop(login, "\"PaymentAddress\":\"1BoatSLRHtKNngkdXEeobR76b53LETtpyT\"");
        // A product priced 40 in the shop whose payment address is set on the line above; the pay
        // step turns this into a BTC total.
        JsonObject product = BrowseFlow.product(login, "Headphones", "40", "Main", "Audio", null);

        BuyerOrderPayStepActivity step = payStep(product);
        step.findViewById(R.id.tvPayOrderTotal).performClick();
        Intent convert = shadowOf(step).getNextStartedActivity();
        assertEquals(AltCoinsActivity.class.getName(), convert.getComponent().getClassName());
        // The price extra is compared with compareTo, so a different scale, such as 0.0010 against
        // 0.001, still passes.
        assertEquals(0, new BigDecimal("0.001").compareTo(new BigDecimal(convert.getStringExtra("price"))));

        AltCoinsActivity first = Robolectric.buildActivity(AltCoinsActivity.class, convert).setup().get();
        ListView list = (ListView) first.findViewById(R.id.lvAltCurrencies);
        Idle.until(() -> list.getAdapter() != null);
        // Six coins are listed, and Bitcoins is at position 0.
        assertEquals(6, list.getAdapter().getCount());
        assertEquals("Bitcoins", ((TextView) BrowseFlow.row(list, 0).findViewById(R.id.tvAltcoinName)).getText().toString());
        // The price text is the BTC total divided by the coin's rate, followed by its code. The
        // adapter test below shows a rate of 0.002 turning 0.001 into 0.5 LTC.
        assertEquals("0.5 LTC", ((TextView) row(list, "Litecoin").findViewById(R.id.tvAltCoinPrice)).getText().toString());
        assertEquals("400 DOGE", ((TextView) row(list, "Dogecoin").findViewById(R.id.tvAltCoinPrice)).getText().toString());
        // btnSetHlOff on an unpinned row pins that coin. The choice has to outlive this activity,
        // because the next instance is built fresh from the same intent.
        row(list, "Dogecoin").findViewById(R.id.btnSetHlOff).performClick();

        AltCoinsActivity again = Robolectric.buildActivity(AltCoinsActivity.class, convert).setup().get();
        ListView pinned = (ListView) again.findViewById(R.id.lvAltCurrencies);
        Idle.until(() -> pinned.getAdapter() != null);
        // The pinned coin sits right after Bitcoins, at index 1, with its unpin button visible and
        // a pale red background.
        View doge = BrowseFlow.row(pinned, 1);
        assertEquals("Dogecoin", ((TextView) doge.findViewById(R.id.tvAltcoinName)).getText().toString());
        assertEquals(View.VISIBLE, doge.findViewById(R.id.btnSetHlOn).getVisibility());
        assertEquals(again.getResources().getColor(R.color.REDPALE), ((ColorDrawable) doge.getBackground()).getColor());
        // btnSetHlOn unpins the coin again before the third visit.
        doge.findViewById(R.id.btnSetHlOn).performClick();

        AltCoinsActivity third = Robolectric.buildActivity(AltCoinsActivity.class, convert).setup().get();
        ListView unpinned = (ListView) third.findViewById(R.id.lvAltCurrencies);
        Idle.until(() -> unpinned.getAdapter() != null);
        // Once unpinned, Dogecoin gives index 1 back to Litecoin but stays in the list.
        assertEquals("Litecoin", ((TextView) BrowseFlow.row(unpinned, 1).findViewById(R.id.tvAltcoinName)).getText().toString());
        assertNotNull(row(unpinned, "Dogecoin"));
    }

    /**
     * Builds a coin with only a name, a code and a rate parsed from text, which is all the adapter
     * test needs.
     */
    private static AltCoins coin(String name, String code, String rate) {
        AltCoins coin = new AltCoins();
        coin.setName(name);
        coin.setCode(code);
        coin.setRate(new BigDecimal(rate));
        return coin;
    }

    /** A row bound again to a coin that has no rate shows no price, not the last coin's. */
    @Test
    public void coinWithoutARateShowsNoPrice() {
        // The adapter gets the BTC price 0.001 directly. The second coin's rate is 0, which must
        // leave that row with no price.
        AltCoinsItemsAdapter adapter = new AltCoinsItemsAdapter(RuntimeEnvironment.getApplication(), R.layout.altcoins_list_item,
                Arrays.asList(coin("Litecoin", "LTC", "0.002"), coin("Nocoin", "NOC", "0")), new BigDecimal("0.001"));
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        // With null as convertView a fresh row is inflated, and it shows 0.001 / 0.002 = 0.5 LTC.
        View row = adapter.getView(0, null, parent);
        assertEquals("0.5 LTC", ((TextView) row.findViewById(R.id.tvAltCoinPrice)).getText().toString());
        // Handing that same row back as convertView for position 1 makes the adapter reuse it. The
        // price must become empty rather than keep showing 0.5 LTC.
        assertEquals("", ((TextView) adapter.getView(1, row, parent).findViewById(R.id.tvAltCoinPrice)).getText().toString());
    }
}

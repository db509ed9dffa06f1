/*
 * Drives the shipping-address step of checkout through Robolectric against the test backend.
 * CheckoutFlow creates a shop, its shipping rule and a product, then scans the product into
 * checkout and lands on the location-select screen. Each test walks from the select screen to the
 * address form and the confirmation, and the first test goes on to the payment list. Each next
 * screen comes from CheckoutFlow.next, and the test checks the fee and totals it carries.
 * pickCountry hands the country picker's result back to the form by hand, since Robolectric
 * records started activities but does not run them. Logins include System.nanoTime() so each run
 * gets its own shop.
 */
package com.velvidor.activities.buyer;

import static com.velvidor.CheckoutFlow.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.velvidor.AppTestRunner;
import com.velvidor.CheckoutFlow;
import com.velvidor.activities.common.Country;
import com.velvidor.browser.v1.R;
import com.velvidor.enums.FeeTypes;
import com.velvidor.model.Order;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;

/** Job 11 (shipping address): the address form, the country picker, the confirmation with the shipping fee. */
@RunWith(AppTestRunner.class)
public class BuyerOrderLocationStepActivityTest {

    /** Next with empty fields is refused; filled in, with the country picked abroad, the confirmation shows the address and the international fee. */
    @Test
    public void shippingAddressAbroadIsConfirmedWithItsFee() throws Exception {
        String login = "ship" + System.nanoTime();
        CheckoutFlow.shop(login);
        // true here, against false in the home-only test, leaves the country open to choose.
        CheckoutFlow.shipping(login, true);
        JsonObject tea = CheckoutFlow.product(login, "Tea", "10", null);

        BuyerOrderSelectLocationStepActivity select = CheckoutFlow.checkout(tea.get("Address").getAsString(), 2, BuyerOrderSelectLocationStepActivity.class);
        // The pickup location holder starts hidden, and no pickup locations are set up for this
        // shop.
        assertEquals(View.GONE, select.findViewById(R.id.llLocationHolder).getVisibility());
        CheckoutFlow.tap(select, "Enter shipping address");
        BuyerOrderLocationStepActivity form = CheckoutFlow.next(select, BuyerOrderLocationStepActivity.class);

        // Clears the intents recorded so far, so the null check after the refused Next sees only
        // what that tap started.
        CheckoutFlow.forgetStarted(form);
        CheckoutFlow.tap(form, "Next");
        assertEquals("Please fill in all required fields.", ShadowToast.getTextOfLatestToast());
        // The message is also set as an error on the city field, not only shown as a toast.
        assertEquals("Please fill in all required fields.", String.valueOf(((EditText) form.findViewById(R.id.etShippingCity)).getError()));
        assertNull(shadowOf(form).getNextStartedActivity());

        fill(form, R.id.etShippingContactName, "Ann Lee");
        fill(form, R.id.etShippingAddress1, "1 Rue de Rivoli");
        fill(form, R.id.etShippingCity, "Paris");
        fill(form, R.id.etShippingZip, "75001");
        fill(form, R.id.etShippingState, "IDF");
        pickCountry(form, "France");
        // The chosen name reaches the country field only once pickCountry has delivered the
        // picker's result.
        assertEquals("France", text(form, R.id.etShippingCountry));

        CheckoutFlow.tap(form, "Next");
        BuyerOrderConfirmationStepActivity confirm = CheckoutFlow.next(form, BuyerOrderConfirmationStepActivity.class);
        assertTrue(text(confirm, R.id.txShippingSummary).contains("1 Rue de Rivoli"));
        assertTrue(text(confirm, R.id.txShippingSummary).contains("France"));
        assertEquals(1, ((ListView) confirm.findViewById(R.id.lvBuyerOrderFees)).getAdapter().getCount());
        // Two teas at $10 plus the $18 shipping fee checked at the end gives 20 + 18 = $38.00, and
        // the single fee row is that shipping fee.
        assertEquals("$38.00", text(confirm, R.id.tvBuyerOrderTotalCustom));
        // Uses the same rate as the pay step's 0.0005 BTC for $20: 38 / 20 × 0.0005 = 0.00095.
        assertEquals("0.00095000", text(confirm, R.id.tvBuyerOrderTotal));

        CheckoutFlow.tap(confirm, "Next");
        BuyerOrderCheckoutListActivity pay = CheckoutFlow.next(confirm, BuyerOrderCheckoutListActivity.class);
        // The order reaches the payment list as the order_obj extra, and the city and fee are read
        // from there.
        Order order = (Order) pay.getIntent().getSerializableExtra("order_obj");
        assertEquals("Paris", order.OrderLocation.getBuyerCity());
        // compareTo is used rather than equals, because BigDecimal equals also compares scale and
        // 18 would not equal 18.00.
        assertEquals(0, new BigDecimal(18).compareTo(order.getOrderFee(FeeTypes.Shipping).getAmount()));
    }

    /** A seller shipping only at home fixes the country and charges the domestic rate; tapping the address goes back to the filled form. */
    @Test
    public void homeOnlyShippingFixesTheCountry() throws Exception {
        String login = "home" + System.nanoTime();
        CheckoutFlow.shop(login);
        CheckoutFlow.shipping(login, false);
        JsonObject tea = CheckoutFlow.product(login, "Tea", "10", null);

        // Three teas this time: 3 × $10 plus the domestic $7 gives the $37.00 checked below.
        BuyerOrderSelectLocationStepActivity select = CheckoutFlow.checkout(tea.get("Address").getAsString(), 3, BuyerOrderSelectLocationStepActivity.class);
        CheckoutFlow.tap(select, "Enter shipping address");
        BuyerOrderLocationStepActivity form = CheckoutFlow.next(select, BuyerOrderLocationStepActivity.class);
        assertEquals("Germany", text(form, R.id.etShippingCountry));
        // The fixed country cannot take focus, and clicking it, after forgetStarted clears earlier
        // intents, starts no picker.
        assertFalse(form.findViewById(R.id.etShippingCountry).isFocusable());
        assertEquals(View.VISIBLE, form.findViewById(R.id.tvCountryAvailableTo).getVisibility());
        CheckoutFlow.forgetStarted(form);
        form.findViewById(R.id.etShippingCountry).performClick();
        assertNull(shadowOf(form).getNextStartedActivity());

        fill(form, R.id.etShippingContactName, "Ann Lee");
        fill(form, R.id.etShippingAddress1, "Main St 1");
        fill(form, R.id.etShippingCity, "Berlin");
        fill(form, R.id.etShippingZip, "10115");
        fill(form, R.id.etShippingState, "BE");
        CheckoutFlow.tap(form, "Next");
        BuyerOrderConfirmationStepActivity confirm = CheckoutFlow.next(form, BuyerOrderConfirmationStepActivity.class);
        assertEquals("$37.00", text(confirm, R.id.tvBuyerOrderTotalCustom));

        // Tapping the address on the confirmation finishes it and reopens the form, which comes
        // back with the entered fields still filled.
        confirm.findViewById(R.id.rlAddress).performClick();
        assertTrue(confirm.isFinishing());
        BuyerOrderLocationStepActivity again = CheckoutFlow.next(confirm, BuyerOrderLocationStepActivity.class);
        assertEquals("Berlin", text(again, R.id.etShippingCity));
        assertEquals("Ann Lee", text(again, R.id.etShippingContactName));
    }

    /**
     * Sets the text straight into the view, with no typing events.
     */
    private static void fill(BuyerOrderLocationStepActivity form, int id, String value) {
        ((EditText) form.findViewById(id)).setText(value);
    }

    /** Taps the country field, picks the country in the picker and hands its result back. */
    private static void pickCountry(BuyerOrderLocationStepActivity form, String name) {
        // Clicking the country field starts the picker for a result, and startedForResult finds
        // that intent.
        form.findViewById(R.id.etShippingCountry).performClick();
        ShadowActivity.IntentForResult started = CheckoutFlow.startedForResult(form, Country.class);
        // The picker is built by hand from the started intent and set up, so its list fragment
        // exists to be read.
        Country picker = Robolectric.buildActivity(Country.class, started.intent).setup().get();
        ListView countries = (ListView) picker.getSupportFragmentManager().getFragments().get(0).getView();
        // Every row whose item equals the name is clicked. With no match nothing is clicked and
        // the isFinishing check fails.
        for (int i = 0; i < countries.getAdapter().getCount(); i++) {
            if (name.equals(countries.getAdapter().getItem(i))) {
                shadowOf(countries).performItemClick(i);
            }
        }
        assertTrue(picker.isFinishing());
        // Passes the picker's result code and data to the form under the intent it started, as a
        // real return would.
        shadowOf(form).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }
}

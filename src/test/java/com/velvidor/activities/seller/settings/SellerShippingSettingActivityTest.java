/*
 * Tests the seller's fixed-rate shipping screen, opened from the "fixedRateShipping" preference of
 * SellerSettingsActivity or directly. Each test turns switches, picks a ship-from country through
 * the Country picker, types rates and saves. It then reads the seller's
 * Deliveries.DeliveryFixedRate object from the server through Backend.call. When the shipping
 * screen's result reaches the settings screen, the settings reload the seller, and one test takes
 * the backend offline during that reload.
 */
package com.velvidor.activities.seller.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.velvidor.AppTestRunner;
import com.velvidor.Backend;
import com.velvidor.Idle;
import com.velvidor.SellerFlow;
import com.velvidor.ShopFlow;
import com.velvidor.activities.common.Country;
import com.velvidor.activities.seller.SellerSettingsActivity;
import com.velvidor.browser.v1.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;

@RunWith(AppTestRunner.class)
public class SellerShippingSettingActivityTest {

    /**
     * Job 48: from the settings the seller turns on fixed-rate shipping (saving without a ship-from country is refused first),
     * with international rates; the settings reload the seller and show the saved rates next time; turning it off deletes them.
     */
    @Test
    public void sellerSetsFixedRateShippingThenTurnsItOff() throws Exception {
        String owner = ShopFlow.shop("owner");
        SellerSettingsActivity settings = SellerFlow.start(SellerFlow.open(SellerSettingsActivity.class, SellerFlow.login(owner)));
        // peekNextStartedActivityForResult leaves the intent queued, so the same request is still
        // there when the settings later receive its result.
        ShopFlow.tapPreference(settings, "fixedRateShipping");
        SellerShippingSettingActivity shipping = SellerFlow.start(shadowOf(settings).peekNextStartedActivityForResult().intent);
        // A new shop has shipping turned off, so the rate fields start hidden.
        assertEquals(View.GONE, shipping.findViewById(R.id.llEnableShipping).getVisibility());

        ((Switch) shipping.findViewById(R.id.swEnable)).setChecked(true);
        assertEquals(View.VISIBLE, shipping.findViewById(R.id.llEnableShipping).getVisibility());
        ShopFlow.click(shipping, "Save");
        // Save with shipping on and no country is refused with this dialog; it is dismissed before
        // the country row is clicked.
        assertEquals("To use shipping functionality country should be selected", shadowOf(ShopFlow.dialog()).getMessage().toString());
        ShopFlow.dialog().dismiss();

        shipping.findViewById(R.id.llShippingCountry).performClick();
        // ShopFlow.answer returns the intent the country row started and replies with a "country"
        // extra of "Germany", which the screen then shows.
        Intent picker = ShopFlow.answer(shipping, new Intent().putExtra("country", "Germany"));
        assertEquals(Country.class.getName(), picker.getComponent().getClassName());
        assertEquals("Germany", ((TextView) shipping.findViewById(R.id.tvShippingCountry)).getText().toString());
        ShopFlow.type(shipping, R.id.etShippingCost, "5");
        ShopFlow.type(shipping, R.id.etAdditionalShippingCost, "1");
        ((Switch) shipping.findViewById(R.id.swEnableInternationalShipping)).setChecked(true);
        ShopFlow.type(shipping, R.id.etIntShippingCost, "20");
        ShopFlow.type(shipping, R.id.etIntAdditionalShippingCost, "4");
        ShopFlow.click(shipping, "Save");
        Idle.until(shipping::isFinishing);
        // A successful save finishes the screen with RESULT_OK, which the settings screen later
        // receives.
        assertEquals(Activity.RESULT_OK, shadowOf(shipping).getResultCode());
        JsonObject rate = Backend.call("GET", "selleruser", owner, Backend.PASSWORD, null).getAsJsonObject().getAsJsonArray("Sellers").get(0)
                .getAsJsonObject().getAsJsonObject("Deliveries").getAsJsonObject("DeliveryFixedRate");
        assertEquals("Germany", rate.get("Country").getAsString());
        // compareTo is used because BigDecimal.equals also compares scale: "5" and "5.00" are not
        // equal, but compareTo gives 0 for them.
        assertEquals(0, new BigDecimal("5").compareTo(rate.get("Rate").getAsBigDecimal()));
        // InternationalRateForItem holds the 4 typed into etIntAdditionalShippingCost, while Rate
        // holds the 5 from etShippingCost.
        assertEquals(0, new BigDecimal("4").compareTo(rate.get("InternationalRateForItem").getAsBigDecimal()));
        // The server key is spelled "HasIntenationalDelivery" and must be read with exactly that
        // spelling.
        assertTrue(rate.get("HasIntenationalDelivery").getAsBoolean());

        // Answering the settings screen with a null intent triggers the reload of the seller, and
        // the test waits until the latest dialog is no longer showing.
        ShopFlow.answer(settings, null);
        Idle.until(() -> !ShadowDialog.getLatestDialog().isShowing());
        ShopFlow.tapPreference(settings, "fixedRateShipping");
        // The peeked intent is taken again, and the new shipping screen must show the saved rates.
        SellerShippingSettingActivity again = SellerFlow.start(shadowOf(settings).peekNextStartedActivityForResult().intent);
        assertTrue(((Switch) again.findViewById(R.id.swEnable)).isChecked());
        assertEquals("Germany", ((TextView) again.findViewById(R.id.tvShippingCountry)).getText().toString());
        // The field text is compared as a BigDecimal, so "20" and "20.00" both pass.
        assertEquals(0, new BigDecimal("20").compareTo(new BigDecimal(((EditText) again.findViewById(R.id.etIntShippingCost)).getText().toString())));

        ((Switch) again.findViewById(R.id.swEnable)).setChecked(false);
        ShopFlow.click(again, "Save");
        Idle.until(again::isFinishing);
        // Turning shipping off and saving removes the whole Deliveries object from the seller.
        assertFalse(Backend.call("GET", "selleruser", owner, Backend.PASSWORD, null).getAsJsonObject().getAsJsonArray("Sellers").get(0)
                .getAsJsonObject().has("Deliveries"));
    }

    /** Job 48: when the settings cannot reload the seller after the shipping screen (a network failure), they say so. */
    @Test
    public void failedReloadAfterShippingSaysSo() throws Exception {
        String owner = ShopFlow.shop("owner");
        SellerSettingsActivity settings = SellerFlow.start(SellerFlow.open(SellerSettingsActivity.class, SellerFlow.login(owner)));
        ShopFlow.tapPreference(settings, "fixedRateShipping");
        // Backend.offline is closed by the try-with-resources block, so only the reload and the
        // wait for a toast run without the backend.
        try (AutoCloseable down = Backend.offline()) {
            // No shipping screen is started here; the settings receive a result for the tapped
            // preference straight away.
            ShopFlow.answer(settings, null);
            Idle.until(() -> ShadowToast.getLatestToast() != null);
        }
        // The toast is checked after the backend is back online; it must be error_code_10.
        assertEquals(settings.getString(R.string.error_code_10), ShadowToast.getTextOfLatestToast());
    }

    /** Job 48: with international shipping off, both international rates are sent as 0 whatever the hidden fields hold. */
    @Test
    public void domesticOnlyShippingSendsZeroInternationalRates() throws Exception {
        String owner = ShopFlow.shop("owner");
        // The shipping screen is opened directly, without the settings screen, so no reload
        // follows the save.
        SellerShippingSettingActivity shipping = SellerFlow.start(SellerFlow.open(SellerShippingSettingActivity.class, SellerFlow.login(owner)));
        ((Switch) shipping.findViewById(R.id.swEnable)).setChecked(true);
        shipping.findViewById(R.id.llShippingCountry).performClick();
        ShopFlow.answer(shipping, new Intent().putExtra("country", "France"));
        ShopFlow.type(shipping, R.id.etShippingCost, "3");
        ShopFlow.type(shipping, R.id.etAdditionalShippingCost, "0.5");
        // The international switch is never turned on, so the 30 typed into the hidden field must
        // not reach the server.
        ShopFlow.type(shipping, R.id.etIntShippingCost, "30");
        ShopFlow.click(shipping, "Save");
        Idle.until(shipping::isFinishing);
        JsonObject rate = Backend.call("GET", "selleruser", owner, Backend.PASSWORD, null).getAsJsonObject().getAsJsonArray("Sellers").get(0)
                .getAsJsonObject().getAsJsonObject("Deliveries").getAsJsonObject("DeliveryFixedRate");
        assertFalse(rate.get("HasIntenationalDelivery").getAsBoolean());
        // InternationalRate is sent as zero despite the 30 in the hidden field.
        assertEquals(0, BigDecimal.ZERO.compareTo(rate.get("InternationalRate").getAsBigDecimal()));
        // RateForItem holds the 0.5 typed into etAdditionalShippingCost, compared as a BigDecimal
        // so that any scale passes.
        assertEquals(0, new BigDecimal("0.5").compareTo(rate.get("RateForItem").getAsBigDecimal()));
    }
}

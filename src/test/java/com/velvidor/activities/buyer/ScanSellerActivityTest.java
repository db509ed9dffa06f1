/*
 * Checks what happens when a scanned SKU matches products of more than one seller. setUp creates
 * two shops, each with a product carrying one shared SKU, and scanSharedProduct feeds that SKU to
 * a buyer screen and expects the seller picker to start. One test taps a row and follows the
 * found-seller intent into a BuyerActivity. The other first locks browsing to the first seller,
 * then scans again from the shop and expects the offer to switch without a new picker.
 */
package com.velvidor.activities.buyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.velvidor.AppTestRunner;
import com.velvidor.BrowseFlow;
import com.velvidor.Idle;
import com.velvidor.browser.v1.R;
import com.velvidor.fragments.BuyerProductFragment;
import com.velvidor.utils.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class ScanSellerActivityTest {

    /**
     * Shared SKU set in setUp; both products carry it, so a scan matches two sellers.
     */
    private String sku;
    /**
     * first is the shop of login a, second the shop of login b; their Name and ID fields are
     * compared against the screens.
     */
    private JsonObject first;
    private JsonObject second;

    @Before
    public void setUp() throws Exception {
        BrowseFlow.reset();
        // nanoTime makes each test's SKU differ from the ones created in earlier tests.
        sku = "SKU" + System.nanoTime();
        String a = BrowseFlow.login("skuA");
        String b = BrowseFlow.login("skuB");
        // null passes no extra shop fields.
        first = BrowseFlow.shop(a, null);
        second = BrowseFlow.shop(b, null);
        BrowseFlow.product(a, "Honey jar", "5", "Main", "Food", "\"SKU\":\"" + sku + "\"");
        BrowseFlow.product(b, "Honey jar", "6", "Main", "Food", "\"SKU\":\"" + sku + "\"");
    }

    private ScanSellerActivity scanSharedProduct(BuyerActivity buyer) throws Exception {
        BrowseFlow.scanned(buyer, sku);
        // Waits until the scan result starts an activity; peek leaves the intent queued, and the
        // get below removes it.
        Idle.until(() -> shadowOf(buyer).peekNextStartedActivity() != null);
        Intent pick = shadowOf(buyer).getNextStartedActivity();
        assertEquals(ScanSellerActivity.class.getName(), pick.getComponent().getClassName());
        return Robolectric.buildActivity(ScanSellerActivity.class, pick).setup().get();
    }

    /** Job 3: a code that names the product of two sellers lists both; a tapped row opens that seller's offer. */
    @Test
    public void buyerPicksTheSellerOfAProductScannedAtSeveral() throws Exception {
        ScanSellerActivity pick = scanSharedProduct(BrowseFlow.spend());
        ListView list = (ListView) pick.findViewById(R.id.lvScanEntities);
        // Exactly two rows, one per seller holding the SKU, with row 1 expected to be the second
        // shop.
        assertEquals(2, list.getAdapter().getCount());
        View row = BrowseFlow.row(list, 1);
        assertEquals(second.get("Name").getAsString(), ((TextView) row.findViewById(R.id.txt_seller_name)).getText().toString());

        BrowseFlow.tapRow(list, 1);
        Intent found = shadowOf(pick).getNextStartedActivity();
        // The picker hands the choice back to BuyerActivity through this action and finishes
        // itself.
        assertEquals(BuyerActivity.ACTION_SCAN_SELLER_FOUND, found.getAction());
        assertTrue(pick.isFinishing());
        BuyerActivity shop = Robolectric.buildActivity(BuyerActivity.class, found).setup().get();
        // The product fragment appears once the seller's offer has loaded; only then is the
        // order's seller compared.
        Idle.until(() -> shop.getSupportFragmentManager().findFragmentById(R.id.buyer_content) instanceof BuyerProductFragment);
        assertEquals(second.get("ID").getAsInt(), shop.getOrder().Seller.ID);
        assertEquals(second.get("Name").getAsString(), ((TextView) shop.getSupportActionBar().getCustomView()
                .findViewById(R.id.tvActionBarCompanyName)).getText().toString());
    }

    /** "This seller only" locks browsing to that seller: the next scan of the code opens its offer without asking. */
    @Test
    public void thisSellerOnlyOpensThatSellersOfferOnTheNextScan() throws Exception {
        ScanSellerActivity pick = scanSharedProduct(BrowseFlow.spend());
        ListView list = (ListView) pick.findViewById(R.id.lvScanEntities);
        // Tapping txtclick on row 0 must set the this-seller-only preference to the first shop's
        // ID.
        BrowseFlow.row(list, 0).findViewById(R.id.txtclick).performClick();
        AppPreferences prefs = AppPreferences.getInstance(RuntimeEnvironment.getApplication());
        assertTrue(prefs.isThisSellerOnly());
        assertEquals(first.get("ID").getAsInt(), prefs.getThisSellerId());

        BrowseFlow.tapRow(list, 0);
        BuyerActivity shop = Robolectric.buildActivity(BuyerActivity.class, shadowOf(pick).getNextStartedActivity()).setup().get();
        Idle.until(() -> shop.getSupportFragmentManager().findFragmentById(R.id.buyer_content) instanceof BuyerProductFragment);
        // Keeps the current fragment so the wait below can detect the one the next scan puts in
        // its place.
        Fragment product = shop.getSupportFragmentManager().findFragmentById(R.id.buyer_content);
        shop.onClickQRScan(shop.findViewById(R.id.btnScanView));
        BrowseFlow.scanned(shop, sku);
        Idle.until(() -> shop.getSupportFragmentManager().findFragmentById(R.id.buyer_content) != product);
        assertEquals(first.get("ID").getAsInt(), shop.getOrder().Seller.ID);
        // No started activity means the second scan did not open the picker again.
        assertNull(shadowOf(shop).getNextStartedActivity());
    }
}

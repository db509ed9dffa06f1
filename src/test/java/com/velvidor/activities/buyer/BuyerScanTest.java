/*
 * Scanning tests for the buyer shop screen. BrowseFlow creates logins, shops and products on the
 * test backend, opens BuyerActivity through Spend or a home-screen scan, and feeds a scanned code
 * in. The screen loads what the code names and shows either a catalogs pager or a product page in
 * buyer_content. The tests wait for that with Idle.until before reading tabs, the action bar or
 * the cart. foundWithoutSeller skips scanning: it puts a backend entity, stripped of its seller,
 * in Share.entity and starts the screen with the found action.
 */
package com.velvidor.activities.buyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.velvidor.Screens;
import com.velvidor.AppTestRunner;
import com.velvidor.Backend;
import com.velvidor.BrowseFlow;
import com.velvidor.Idle;
import com.velvidor.browser.v1.R;
import com.velvidor.factories.EntityFactory;
import com.velvidor.fragments.BuyerCatalogsPagerFragment;
import com.velvidor.fragments.BuyerProductFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The Screens tab shadows are installed for the tab host in the catalog pager, whose current tag
 * and tab count the tests read.
 */
@RunWith(AppTestRunner.class)
@Config(shadows = {Screens.RealTabHost.class, Screens.RealTabSpec.class})
public class BuyerScanTest {

    // Runs before each test, so each test starts from BrowseFlow's reset state.
    @Before
    public void setUp() {
        BrowseFlow.reset();
    }

    /** Job 2: an unknown code shows error 3 and OK closes the shop; Spend again with the seller's code opens its catalogs. */
    @Test
    public void scanningASellerCodeFromSpendOpensItsCatalogs() throws Exception {
        String login = BrowseFlow.login("scanseller");
        JsonObject seller = BrowseFlow.shop(login, null);
        BrowseFlow.product(login, "Scanned tea", "4.50", "Main", "Drinks", null);

        BuyerActivity unknown = BrowseFlow.spend();
        BrowseFlow.scanned(unknown, "NO-SUCH-CODE");
        // The alert can show up after the lookup returns, so the wait checks both that a dialog
        // exists and its message.
        Idle.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Item not found.".contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the click, after which the screen is
        // finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(unknown.isFinishing());

        BuyerActivity buyer = BrowseFlow.spend();
        BrowseFlow.scanned(buyer, seller.get("Address").getAsString());
        Idle.until(() -> buyer.getSupportFragmentManager().findFragmentById(R.id.buyer_content) instanceof BuyerCatalogsPagerFragment);
        // Gives the pager time to settle before its tabs are read.
        BrowseFlow.settle(800);
        Fragment pager = buyer.getSupportFragmentManager().findFragmentById(R.id.buyer_content);
        TabHost tabs = (TabHost) pager.getView().findViewById(android.R.id.tabhost);
        // Tab tags are the catalog names in lower case: Main gives main, as Shoes gives shoes
        // below.
        assertEquals("main", tabs.getCurrentTabTag());
        TextView company = (TextView) buyer.getSupportActionBar().getCustomView().findViewById(R.id.tvActionBarCompanyName);
        assertEquals(seller.get("Name").getAsString(), company.getText().toString());
        // Products load after the pager appears, so the test waits for the name.
        Idle.until(() -> Screens.find(pager.getView(), "Scanned tea") != null);
    }

    /** A catalog's code from Spend opens the seller's catalogs on that catalog's tab. */
    @Test
    public void scanningACatalogCodeSelectsThatCatalog() throws Exception {
        String login = BrowseFlow.login("scancat");
        BrowseFlow.shop(login, null);
        JsonObject shoes = BrowseFlow.product(login, "Boots", "30", "Shoes", "Winter", null);

        // scan opens the shop screen from the home screen with the catalog's code, not the
        // product's.
        BuyerActivity buyer = BrowseFlow.scan(shoes.get("Catalog").getAsJsonObject().get("Address").getAsString());
        Idle.until(() -> buyer.getSupportFragmentManager().findFragmentById(R.id.buyer_content) instanceof BuyerCatalogsPagerFragment);
        BrowseFlow.settle(800);
        Fragment pager = buyer.getSupportFragmentManager().findFragmentById(R.id.buyer_content);
        TabHost tabs = (TabHost) pager.getView().findViewById(android.R.id.tabhost);
        // There are two tabs, and the current one is the scanned catalog's tab rather than the
        // first.
        assertEquals(2, tabs.getTabWidget().getTabCount());
        assertEquals("shoes", tabs.getCurrentTabTag());
        Idle.until(() -> Screens.find(pager.getView(), "Boots") != null);
    }

    /** A product's code opens the product page; a cancelled scan from the home screen closes the shop screen. */
    @Test
    public void scanningAProductOpensItsPageAndCancellingCloses() throws Exception {
        String login = BrowseFlow.login("scanprod");
        BrowseFlow.shop(login, null);
        JsonObject lamp = BrowseFlow.product(login, "Desk lamp", "12", "Main", "Light", null);

        BuyerActivity buyer = BrowseFlow.scan(lamp.get("Address").getAsString());
        Idle.until(() -> buyer.getSupportFragmentManager().findFragmentById(R.id.buyer_content) instanceof BuyerProductFragment);
        assertEquals("Desk lamp", ((TextView) buyer.findViewById(R.id.tvScannedProductName)).getText().toString());

        BuyerActivity cancelled = BrowseFlow.spend();
        // Passing null as the scan result cancels the scan, and the screen finishes.
        BrowseFlow.scanned(cancelled, null);
        assertTrue(cancelled.isFinishing());
    }

    /** Another seller's code empties the cart; another product of the same seller keeps it. */
    @Test
    public void scanningAnotherSellerEmptiesTheCart() throws Exception {
        String a = BrowseFlow.login("cartA");
        BrowseFlow.shop(a, null);
        JsonObject soap = BrowseFlow.product(a, "Olive soap", "3", "Main", "Bath", null);
        JsonObject towel = BrowseFlow.product(a, "Towel", "9", "Main", "Bath", null);
        JsonObject other = BrowseFlow.shop(BrowseFlow.login("cartB"), null);

        BuyerActivity buyer = BrowseFlow.scan(soap.get("Address").getAsString());
        Idle.until(() -> buyer.getSupportFragmentManager().findFragmentById(R.id.buyer_content) instanceof BuyerProductFragment);
        // Adding the product shows 1 in qty_text, and the same view is checked to be hidden once
        // the cart empties.
        buyer.findViewById(R.id.btAddProductToOrder).performClick();
        TextView qty = (TextView) buyer.findViewById(R.id.qty_text);
        assertEquals("1", qty.getText().toString());

        // onClickQRScan is called directly with the scan button to start another scan from the
        // open screen.
        buyer.onClickQRScan(buyer.findViewById(R.id.btnScanView));
        BrowseFlow.scanned(buyer, towel.get("Address").getAsString());
        Idle.until(() -> Screens.find(buyer.findViewById(R.id.buyer_content), "Towel") != null);
        // The seller is the same, so the cart keeps its one item.
        assertEquals(1, buyer.getOrder().Items.size());

        buyer.onClickQRScan(buyer.findViewById(R.id.btnScanView));
        BrowseFlow.scanned(buyer, other.get("Address").getAsString());
        // The wait is on the order's seller changing, after which its items must have been
        // cleared.
        Idle.until(() -> buyer.getOrder().Seller.ID == other.get("ID").getAsInt());
        assertEquals(0, buyer.getOrder().Items.size());
        assertEquals(View.GONE, qty.getVisibility());
    }

    /** The shop screen opening what was found for the code, as it came but without its seller. */
    private static BuyerActivity foundWithoutSeller(String code) throws Exception {
        // The lookup answer for the code is an array, and only its first entity is used.
        JsonArray found = Backend.call("GET", "Entity/" + code, null, null, null).getAsJsonArray();
        // Removing Seller leaves the entity without a seller, the case the screen must still
        // handle.
        found.get(0).getAsJsonObject().remove("Seller");
        // Share.entity must be set before the activity is built, since the intent carries only the
        // action.
        Share.entity = new EntityFactory(RuntimeEnvironment.getApplication()).GetEntites(found).get(0);
        return Robolectric.buildActivity(BuyerActivity.class, new Intent(BuyerActivity.ACTION_SCAN_SELLER_FOUND)).setup().get();
    }

    /** A catalog (scanned from Spend) or a product that comes without its seller still opens. */
    @Test
    public void aCatalogOrProductWithoutItsSellerOpens() throws Exception {
        String login = BrowseFlow.login("noseller");
        BrowseFlow.shop(login, null);
        JsonObject mug = BrowseFlow.product(login, "Mug", "5", "Main", "Kitchen", null);

        // Marks the scan as coming from Spend for both calls below, and the flag is not reset
        // here.
        Share.buyer_scanned_act = true;
        BuyerActivity catalog = foundWithoutSeller(mug.getAsJsonObject("Catalog").get("Address").getAsString());
        Idle.until(() -> catalog.getSupportFragmentManager().findFragmentById(R.id.buyer_content) instanceof BuyerCatalogsPagerFragment);
        BuyerActivity product = foundWithoutSeller(mug.get("Address").getAsString());
        Idle.until(() -> product.getSupportFragmentManager().findFragmentById(R.id.buyer_content) instanceof BuyerProductFragment);
        assertEquals("Mug", ((TextView) product.findViewById(R.id.tvScannedProductName)).getText().toString());
    }
}

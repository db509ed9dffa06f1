/*
 * Drives the buyer's shop screen after a scanned seller address: catalog paging, tabs and the
 * category jump, the bookmark star, and abuse reports. Each test creates a seller and products on
 * the backend through BrowseFlow. openShop() waits for the catalog pager, and list() reaches each
 * catalog's list through the pager's adapter. Results are checked on screen with Screens.find and
 * on the server with Backend.call, polling with Idle.until where the app works in the background.
 */
package com.velvidor.activities.buyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.velvidor.Screens;
import com.velvidor.AppTestRunner;
import com.velvidor.Backend;
import com.velvidor.BrowseFlow;
import com.velvidor.Idle;
import com.velvidor.adapters.BuyerTabsAdapter;
import com.velvidor.browser.v1.R;
import com.velvidor.fragments.BuyerCatalogsPagerFragment;
import com.velvidor.fragments.BuyerProductFragment;
import com.velvidor.helpers.DeviceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppTestRunner.class)
@Config(shadows = {Screens.RealTabHost.class, Screens.RealTabSpec.class})
public class BuyerActivityTest {

    @Before
    public void setUp() {
        BrowseFlow.reset();
    }

    /** A scanned shop once its catalog pager has settled. */
    static BuyerActivity openShop(String sellerAddress) throws Exception {
        BuyerActivity buyer = BrowseFlow.scan(sellerAddress);
        // Returns only once buyer_content holds the catalog pager fragment.
        Idle.until(() -> buyer.getSupportFragmentManager().findFragmentById(R.id.buyer_content) instanceof BuyerCatalogsPagerFragment);
        BrowseFlow.settle(800);
        return buyer;
    }

    static ListView list(Fragment pager, int page) {
        ViewPager viewPager = (ViewPager) pager.getView().findViewById(R.id.pager);
        return ((BuyerTabsAdapter) viewPager.getAdapter()).getItem(page).getLvCatalogItems();
    }

    /** Job 6: the default catalog pages in 20 at a time, the tabs switch catalogs, the category spinner jumps, a row opens the product. */
    @Test
    public void buyerBrowsesCatalogsPagesAndJumpsToACategory() throws Exception {
        String login = BrowseFlow.login("browse");
        JsonObject seller = BrowseFlow.shop(login, null);
        // Main gets 22 products, 12 Bread and 10 Cakes, more than one page of 20; the Gifts
        // product adds a second catalog and tab.
        for (int i = 1; i <= 12; i++) {
            BrowseFlow.product(login, "Bread " + i, "2", "Main", "Bread", null);
        }
        for (int i = 13; i <= 22; i++) {
            BrowseFlow.product(login, "Cake " + i, "3", "Main", "Cakes", null);
        }
        BrowseFlow.product(login, "Gift card", "25", "Gifts", "Cards", null);

        BuyerActivity buyer = openShop(seller.get("Address").getAsString());
        Fragment pager = buyer.getSupportFragmentManager().findFragmentById(R.id.buyer_content);
        final ListView main = list(pager, 0);
        Idle.until(() -> main.getAdapter() != null);
        // The first page holds 20 products plus 2 rows, and the rows used below fit one heading
        // before each category: Bread 1 to 12 on rows 1 to 12, the Cakes heading on 13, Cake 13 on
        // 14 and Cake 22 on 23.
        assertEquals(20 + 2, main.getAdapter().getCount());

        // Scrolling to the last row and laying the list out brings in the next page, all 22
        // products.
        main.setSelection(main.getAdapter().getCount() - 1);
        BrowseFlow.layout(main, 800);
        Idle.until(() -> main.getAdapter().getCount() == 22 + 2);
        assertNotNull(Screens.find(BrowseFlow.row(main, 23), "Cake 22"));

        ViewPager viewPager = (ViewPager) pager.getView().findViewById(R.id.pager);
        viewPager.setCurrentItem(1);
        final ListView gifts = list(pager, 1);
        Idle.until(() -> gifts.getAdapter() != null);
        assertNotNull(Screens.find(BrowseFlow.row(gifts, 1), "Gift card"));
        viewPager.setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, buyer.findViewById(R.id.spinner_container).getVisibility());
        Spinner categories = (Spinner) buyer.findViewById(R.id.spinner);
        assertEquals(2, categories.getAdapter().getCount());
        categories.setSelection(1);
        // The spinner is measured and laid out so its selection takes effect, then the list is
        // laid out to show where the jump scrolled.
        categories.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        categories.layout(0, 0, 600, 100);
        shadowOf(Looper.getMainLooper()).idle();
        BrowseFlow.layout(main, 120);
        // After the jump the Cakes heading is in view and the top Bread row is not.
        assertNotNull(Screens.find(main, "Cakes"));
        assertNull(Screens.find(main, "Bread 1"));

        // Row 14 is Cake 13, the first product after the Cakes heading.
        BrowseFlow.tapRow(main, 14);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment product = buyer.getSupportFragmentManager().findFragmentById(R.id.buyer_content);
        assertTrue(product instanceof BuyerProductFragment);
        assertNotNull(Screens.find(product.getView(), "Cake 13"));
    }

    /** Job 6: in a shop with one catalog the category jump is filled as soon as its products are in, with no swipe. */
    @Test
    public void categoryJumpIsFilledOnFirstOpen() throws Exception {
        String login = BrowseFlow.login("jump");
        JsonObject seller = BrowseFlow.shop(login, null);
        BrowseFlow.product(login, "Bread", "2", "Main", "Bread", null);
        BrowseFlow.product(login, "Cake", "3", "Main", "Cakes", null);

        BuyerActivity buyer = openShop(seller.get("Address").getAsString());
        final ListView main = list(buyer.getSupportFragmentManager().findFragmentById(R.id.buyer_content), 0);
        Idle.until(() -> main.getAdapter() != null);
        assertEquals(View.VISIBLE, buyer.findViewById(R.id.spinner_container).getVisibility());
        // The spinner lists Bread and Cakes, the two categories of the shop's products.
        assertEquals(2, ((Spinner) buyer.findViewById(R.id.spinner)).getAdapter().getCount());
    }

    /** Job 5 in the shop: the star bookmarks the seller on the server, and a second tap removes it. */
    @Test
    public void starInTheShopBookmarksAndUnbookmarks() throws Exception {
        String login = BrowseFlow.login("starshop");
        JsonObject seller = BrowseFlow.shop(login, null);
        String device = DeviceHelper.id(RuntimeEnvironment.getApplication());
        BuyerActivity buyer = openShop(seller.get("Address").getAsString());
        final View star = buyer.findViewById(R.id.img_bookmark);
        // The star is read only once it has a click listener; its tag is "0" when not bookmarked
        // and "1" when bookmarked, as the checks below show.
        Idle.until(star::hasOnClickListeners);
        assertEquals("0", star.getTag());

        star.performClick();
        Idle.until(() -> "1".equals(star.getTag()));
        // The per-device seller lookup has an Id for a bookmarked seller.
        assertTrue(Backend.call("GET", "Device/" + device + "/Seller/" + seller.get("ID").getAsString(), null, null, null).getAsJsonObject().has("Id"));

        star.performClick();
        Idle.until(() -> "0".equals(star.getTag()));
        // After the second tap, none of this device's bookmarks may point at the seller.
        JsonArray left = Backend.call("GET", "Device/" + device + "/Bookmarks", null, null, null).getAsJsonArray();
        for (int i = 0; i < left.size(); i++) {
            assertTrue(left.get(i).getAsJsonObject().get("Seller").getAsJsonObject().get("ID").getAsInt() != seller.get("ID").getAsInt());
        }
    }

    /** Job 5 in the shop: after a scan of another seller the star shows that seller's state and bookmarks that seller. */
    @Test
    public void starFollowsTheNextScannedSeller() throws Exception {
        JsonObject first = BrowseFlow.shop(BrowseFlow.login("starfirst"), null);
        JsonObject second = BrowseFlow.shop(BrowseFlow.login("starnext"), null);
        String device = DeviceHelper.id(RuntimeEnvironment.getApplication());
        BuyerActivity buyer = openShop(first.get("Address").getAsString());
        final View star = buyer.findViewById(R.id.img_bookmark);
        Idle.until(star::hasOnClickListeners);
        star.performClick();
        Idle.until(() -> "1".equals(star.getTag()));

        // The wait below covers both the order's seller and the star's listener, so the star is
        // read only after it is rebound to the second seller.
        buyer.onClickQRScan(star);
        BrowseFlow.scanned(buyer, second.get("Address").getAsString());
        Idle.until(() -> buyer.getOrder().Seller.ID == second.get("ID").getAsInt() && star.hasOnClickListeners());
        assertEquals("0", star.getTag());
        star.performClick();
        Idle.until(() -> "1".equals(star.getTag()));
        assertTrue(Backend.call("GET", "Device/" + device + "/Seller/" + second.get("ID").getAsString(), null, null, null).getAsJsonObject().has("Id"));
        // The first seller's bookmark stays on the server, since the star only changes the current
        // seller.
        assertTrue(Backend.call("GET", "Device/" + device + "/Seller/" + first.get("ID").getAsString(), null, null, null).getAsJsonObject().has("Id"));
    }

    /** Job 24: Report without a reason sends nothing; with a reason the seller gets the report. */
    @Test
    public void buyerReportsTheSellerForAbuse() throws Exception {
        String login = BrowseFlow.login("abuse");
        JsonObject seller = BrowseFlow.shop(login, null);
        BuyerActivity buyer = openShop(seller.get("Address").getAsString());

        shadowOf(buyer).clickMenuItem(R.id.menu_report_abuse);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btnReport).performClick();
        // With no reason chosen, Report just closes the dialog.
        assertFalse(dialog.isShowing());

        shadowOf(buyer).clickMenuItem(R.id.menu_report_abuse);
        Dialog second = ShadowDialog.getLatestDialog();
        Screens.find(second.getWindow().getDecorView(), "Items not delivered").performClick();
        second.findViewById(R.id.btnReport).performClick();
        String address = seller.get("Address").getAsString();
        // The report arrives later, so the seller's ReportAbuses list is polled until it fills.
        Idle.until(() -> Backend.call("GET", "seller/" + address, null, null, null).getAsJsonObject().getAsJsonArray("ReportAbuses").size() > 0);
        JsonArray reports = Backend.call("GET", "seller/" + address, null, null, null).getAsJsonObject().getAsJsonArray("ReportAbuses");
        // Exactly one report also shows the first attempt, made without a reason, sent nothing.
        assertEquals(1, reports.size());
        assertEquals("Items not delivered", reports.get(0).getAsJsonObject().get("Reason").getAsString());
    }
}

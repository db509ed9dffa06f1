package com.velvidor.dashboard.tabs.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;

import com.velvidor.Screens;
import com.velvidor.AppTestRunner;
import com.velvidor.Backend;
import com.velvidor.Idle;
import com.velvidor.SellerFlow;
import com.velvidor.ShopFlow;
import com.velvidor.activities.buyer.BuyerActivity;
import com.velvidor.activities.seller.SellerProductDetailsActivity;
import com.velvidor.fragments.BuyerCatalogsPagerFragment;
import com.velvidor.helpers.StringHelper;
import com.velvidor.utils.AppPreferences;
import com.velvidor.browser.v1.R;
import com.velvidor.model.Product;
import com.velvidor.model.SpinnerCategoryItem;
import com.velvidor.tabs.CatalogsTab;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(AppTestRunner.class)
@Config(shadows = {Screens.RealTabHost.class, Screens.RealTabSpec.class})
public class ProductTabsActivityTest {

    /** Job 34: a products-only clerk signs in (after a wrong password) to the catalog tabs, sees the default catalog's products under their categories and opens one. */
    @Test
    public void clerkBrowsesProductsByCatalog() throws Exception {
        String owner = ShopFlow.shop("owner");
        ShopFlow.product(owner, "Tea", "3", "Main", "Hot");
        ShopFlow.product(owner, "Juice", "4", "Drinks", "");
        String clerk = SellerFlow.newLogin("clerk");
        Backend.call("POST", "SellerUser/", owner, Backend.PASSWORD, "{\"userName\":\"" + clerk + "\",\"email\":\"" + clerk
                + "@shop.test\",\"password\":\"" + Backend.PASSWORD + "\",\"role\":\"Products_Only\"}");

        assertEquals(null, ShopFlow.logInFromHome(clerk, "wrong"));
        ProductTabsActivity tabs = SellerFlow.start(ShopFlow.logInFromHome(clerk, Backend.PASSWORD));
        assertEquals(2, ((TabHost) tabs.findViewById(android.R.id.tabhost)).getTabWidget().getTabCount());
        tabs.onWindowFocusChanged(true);
        ListView list = loaded(tabs, 0, "Hot", "Tea");

        ShopFlow.tap(list, 1);
        Intent details = shadowOf(tabs).getNextStartedActivity();
        assertEquals(SellerProductDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("Tea", ((Product) details.getSerializableExtra("product_obj")).Name);
        assertNotNull(details.getSerializableExtra("sellerUser_obj"));
    }

    /** Job 34: swiping to another catalog loads its products; its category picker lists the categories and jumps to the one picked. */
    @Test
    public void swipeLoadsTheCatalogAndTheCategoryPickerJumps() throws Exception {
        String owner = ShopFlow.shop("owner");
        for (String name : new String[] {"Cola", "Lemonade", "Soda", "Water", "Tonic"}) {
            ShopFlow.product(owner, name, "2", "Drinks", "Cold");
        }
        ShopFlow.product(owner, "Cocoa", "3", "Drinks", "Hot");
        ProductTabsActivity tabs = SellerFlow.start(SellerFlow.open(ProductTabsActivity.class, SellerFlow.login(owner)));
        tabs.onWindowFocusChanged(true);
        loaded(tabs, 0);
        assertEquals(View.GONE, tabs.findViewById(R.id.spinner_container).getVisibility());

        ((ViewPager) tabs.findViewById(R.id.pager)).setCurrentItem(1);
        ListView list = loaded(tabs, 1, "Cold", "Cola", "Lemonade", "Soda", "Water", "Tonic", "Hot", "Cocoa");
        assertEquals(1, ((TabHost) tabs.findViewById(android.R.id.tabhost)).getCurrentTab());
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.spinner_container).getVisibility());
        Spinner picker = (Spinner) tabs.findViewById(R.id.spinner);
        assertEquals(2, picker.getCount());
        assertEquals("Hot", ((SpinnerCategoryItem) picker.getItemAtPosition(1)).getTitle());

        picker.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 40);
        assertEquals(6, list.getFirstVisiblePosition());
        assertEquals(2, picker.getSelectedItemPosition());
    }

    /** Job 34: a product's menu moves it up and deletes it, a category's menu moves it up; each change reloads the tabs. */
    @Test
    public void productsAndCategoriesAreReorderedAndDeleted() throws Exception {
        String owner = ShopFlow.shop("owner");
        ShopFlow.product(owner, "Tea", "3", "Main", "Hot");
        ShopFlow.product(owner, "Coffee", "4", "Main", "Hot");
        ShopFlow.product(owner, "Ice", "1", "Main", "Cold");
        ProductTabsActivity tabs = SellerFlow.start(SellerFlow.open(ProductTabsActivity.class, SellerFlow.login(owner)));
        tabs.onWindowFocusChanged(true);
        ListView list = loaded(tabs, 0, "Hot", "Tea", "Coffee", "Cold", "Ice");

        Object shown = tabs.fragments.get(0);
        ShopFlow.contextMenu(list, 2, R.id.menu_product_item_up);
        list = reloaded(tabs, shown, "Hot", "Coffee", "Tea", "Cold", "Ice");

        shown = tabs.fragments.get(0);
        ShopFlow.contextMenu(list, 2, R.id.menu_product_item_delete);
        list = reloaded(tabs, shown, "Hot", "Coffee", "Cold", "Ice");

        shown = tabs.fragments.get(0);
        ShopFlow.contextMenu(list, 2, R.id.menu_categoty_item_up);
        reloaded(tabs, shown, "Cold", "Ice", "Hot", "Coffee");
    }

    /** Job 34: coming back from a product's save (catalog name and refresh given) opens that catalog's tab with fresh products. */
    @Test
    public void returnFromSaveOpensTheSavedProductsCatalog() throws Exception {
        String owner = ShopFlow.shop("owner");
        ShopFlow.product(owner, "Tea", "3", "Main", "");
        ShopFlow.product(owner, "Juice", "4", "Drinks", "");
        Intent back = SellerFlow.open(ProductTabsActivity.class, SellerFlow.login(owner)).putExtra("catalog_obj", "Drinks").putExtra("refresh", "YES");
        ProductTabsActivity tabs = SellerFlow.start(back);
        tabs.onWindowFocusChanged(true);
        loaded(tabs, 1, "Juice");
        assertEquals(1, ((TabHost) tabs.findViewById(android.R.id.tabhost)).getCurrentTab());
    }

    /** Job 50: the seller menu's Spend opens the seller's own shop as a buyer sees it (not limited to one seller any more). */
    @Test
    public void sellerOpensOwnShopAsABuyer() throws Exception {
        String owner = ShopFlow.shop("owner");
        ShopFlow.product(owner, "Tea", "3", "Main", "");
        AppPreferences.getInstance(RuntimeEnvironment.getApplication()).setIsThisSellerOnly(true);
        ProductTabsActivity tabs = SellerFlow.start(SellerFlow.open(ProductTabsActivity.class, SellerFlow.login(owner)));
        RoboMenu menu = new RoboMenu(tabs);
        tabs.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.menu_seller_spend).isVisible());
        assertTrue(shadowOf(tabs).clickMenuItem(R.id.menu_seller_spend));
        Intent spend = ShopFlow.started(tabs, BuyerActivity.class);
        assertEquals("action_seller_found", spend.getAction());
        assertFalse(AppPreferences.getInstance(RuntimeEnvironment.getApplication()).isThisSellerOnly());

        BuyerActivity shop = SellerFlow.start(spend);
        Idle.until(() -> shop.selectedSeller != null);
        assertEquals(owner + " shop", shop.selectedSeller.Name);
        assertTrue(shop.getSupportFragmentManager().findFragmentById(R.id.buyer_content) instanceof BuyerCatalogsPagerFragment);
    }

    /** Job 34: the products page opened with no extras (the seller reloaded from the server) shows the default catalog. */
    @Test
    public void openedWithoutExtrasShowsTheDefaultCatalog() throws Exception {
        String owner = ShopFlow.shop("owner");
        ShopFlow.product(owner, "Tea", "3", "Main", "");
        SellerFlow.login(owner);
        Screens.bindPrinter();
        ProductTabsActivity tabs = Robolectric.buildActivity(ProductTabsActivity.class, new Intent(RuntimeEnvironment.getApplication(), ProductTabsActivity.class)).setup().get();
        Idle.until(() -> tabs.fragments != null);
        tabs.onWindowFocusChanged(true);
        loaded(tabs, 0, "Tea");
    }

    /**
     * Job 34: a failed load of a catalog's products (a network failure) says so, and the tab loads them when shown again; a tab
     * whose view is made again (as a pager does for a far page) shows them too; only products in stock have a QR button, also
     * on a row reused from another product.
     */
    @Test
    public void tabLoadsAfterAFailureAndInANewViewWithQrButtonsForStock() throws Exception {
        String owner = ShopFlow.shop("owner");
        ShopFlow.product(owner, "Tea", "3", "Main", "");
        Backend.call("POST", "product", owner, Backend.PASSWORD, "{\"Name\":\"Ice\",\"Price\":{\"Amount\":\"1\"},\"InStock\":false,\"Catalog\":\"Main\"}");
        Intent open = SellerFlow.open(ProductTabsActivity.class, SellerFlow.login(owner));
        ProductTabsActivity tabs;
        try (AutoCloseable down = Backend.offline()) {
            tabs = SellerFlow.start(open);
            tabs.onWindowFocusChanged(true);
            View loading = tabs.fragments.get(0).getView().findViewById(R.id.llLoadingBar);
            Idle.until(() -> loading.getVisibility() == View.GONE);
        }
        assertEquals(StringHelper.getErrorMessage(R.string.error_code_10, tabs), ShadowToast.getTextOfLatestToast());
        CatalogsTab tab = (CatalogsTab) tabs.fragments.get(0);
        tab.initProducts();
        loaded(tabs, 0, "Tea", "Ice");

        tabs.getSupportFragmentManager().beginTransaction().detach(tab).commit();
        tabs.getSupportFragmentManager().executePendingTransactions();
        tabs.getSupportFragmentManager().beginTransaction().attach(tab).commit();
        tabs.getSupportFragmentManager().executePendingTransactions();
        ListView list = (ListView) tab.getView().findViewById(R.id.list);
        assertEquals(Arrays.asList("Tea", "Ice"), names(list));

        View row = null;
        for (String name : new String[] {"Tea", "Ice"}) {
            for (int i = 0; i < list.getCount(); i++) {
                if (list.getItemAtPosition(i) instanceof Product && name.equals(((Product) list.getItemAtPosition(i)).Name)) {
                    row = list.getAdapter().getView(i, row, list);
                }
            }
            assertEquals(name, name.equals("Tea") ? View.VISIBLE : View.GONE, row.findViewById(R.id.btnQrPopup).getVisibility());
        }
    }

    /** Waits for the tab at pos to list these rows (product and category names); returns its list. */
    static ListView loaded(final ProductTabsActivity tabs, final int pos, String... rows) throws Exception {
        final List<String> want = Arrays.asList(rows);
        Idle.until(() -> {
            CatalogsTab tab = (CatalogsTab) tabs.fragments.get(pos);
            return tab.lvCatalogItems != null && tab.lvCatalogItems.getAdapter() != null && names(tab.lvCatalogItems).equals(want);
        });
        return ((CatalogsTab) tabs.fragments.get(pos)).lvCatalogItems;
    }

    /** After a change the tabs are rebuilt; the closing progress dialog gives the window its focus back. */
    private static ListView reloaded(final ProductTabsActivity tabs, final Object before, String... rows) throws Exception {
        Idle.until(() -> tabs.fragments.get(0) != before);
        tabs.onWindowFocusChanged(true);
        return loaded(tabs, 0, rows);
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof Product) {
                names.add(((Product) item).Name);
            }
        }
        return names;
    }
}

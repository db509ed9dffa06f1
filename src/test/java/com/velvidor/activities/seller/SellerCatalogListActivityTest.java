/*
 * Covers the seller's catalog screens: adding a catalog with a category, editing one and deleting
 * a category, changing the default, deleting catalogs, and importing from CSV. Each test builds a
 * shop on the server through ShopFlow, logs in with SellerFlow and drives the views. It checks
 * both the list rows and the server JSON, the latter through catalogs and catalog. Details screens
 * are started for a result, and their result intent is handed back to the list with
 * ShopFlow.answer. The static BaseSellerTabActivity.mustRefreshSeller flag is shared by all tests
 * and reset after each one.
 */
package com.velvidor.activities.seller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velvidor.Screens;
import com.velvidor.AppTestRunner;
import com.velvidor.Backend;
import com.velvidor.Idle;
import com.velvidor.SellerFlow;
import com.velvidor.ShopFlow;
import com.velvidor.activities.base.BaseSellerTabActivity;
import com.velvidor.browser.v1.R;
import com.velvidor.dashboard.tabs.Activities.ProductTabsActivity;
import com.velvidor.model.Catalog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

@RunWith(AppTestRunner.class)
@Config(shadows = {Screens.RealTabHost.class, Screens.RealTabSpec.class})
public class SellerCatalogListActivityTest {

    /** The catalog screens tell the products page to reload the seller; other tests' products pages start without that. */
    @After
    public void forgetRefresh() {
        // The flag is static and lives on across tests in the same JVM, so it is cleared after
        // each test.
        BaseSellerTabActivity.mustRefreshSeller = false;
    }

    /** Job 40: from the seller menu the seller opens the catalogs and adds a default catalog with a category; an empty name is refused first. */
    @Test
    public void sellerAddsADefaultCatalogWithACategory() throws Exception {
        String owner = ShopFlow.shop("owner");
        ProductTabsActivity tabs = SellerFlow.start(SellerFlow.open(ProductTabsActivity.class, SellerFlow.login(owner)));
        assertTrue(shadowOf(tabs).clickMenuItem(R.id.menu_seller_catalogs));
        SellerCatalogListActivity list = SellerFlow.start(ShopFlow.started(tabs, SellerCatalogListActivity.class));
        ListView catalogs = (ListView) list.findViewById(R.id.lvSellerCatalogs);
        // The shop built by ShopFlow.shop is expected to start with exactly one catalog.
        assertEquals(1, catalogs.getCount());

        list.findViewById(R.id.btn_AddCatalog).performClick();
        // The list starts the details screen for a result, so the intent is peeked from the
        // pending for-result starts.
        SellerCatalogDetailsActivity details = SellerFlow.start(shadowOf(list).peekNextStartedActivityForResult().intent);
        ShopFlow.click(details, "Save");
        // Saving with an empty name shows error_code_5 in the form's error view, and the screen
        // stays open.
        assertEquals(details.getString(R.string.error_code_5), text(details, R.id.tvCatalogErrorReg));

        ShopFlow.type(details, R.id.etCatalogName, "Gifts");
        ShopFlow.type(details, R.id.etNewCategory, "Cards");
        // Add puts the typed category into the catalog's category list before anything is saved.
        ShopFlow.click(details, "Add");
        assertEquals(1, ((ListView) details.findViewById(R.id.lvCatalogCategories)).getCount());
        details.findViewById(R.id.chCatalogDefault).performClick();
        // The flag is cleared just before Save, so the check after finishing proves that this save
        // set it.
        BaseSellerTabActivity.mustRefreshSeller = false;
        ShopFlow.click(details, "Save");
        Idle.until(details::isFinishing);
        assertTrue(BaseSellerTabActivity.mustRefreshSeller);
        // The details screen's result intent is handed back to the list, as onActivityResult would
        // receive it.
        ShopFlow.answer(list, shadowOf(details).getResultIntent());

        assertEquals(2, catalogs.getCount());
        Catalog gifts = (Catalog) catalogs.getItemAtPosition(1);
        assertEquals("Gifts", gifts.Name);
        assertTrue(gifts.IsDefault);
        // The old catalog at position 0 loses its default mark once Gifts becomes the default.
        assertFalse(((Catalog) catalogs.getItemAtPosition(0)).IsDefault);
        // The server copy of Gifts must hold Cards as its first category.
        assertEquals("Cards", catalog(owner, "Gifts").getAsJsonArray("Categories").get(0).getAsJsonObject().get("Name").getAsString());
    }

    /** Job 40: a catalog opened from the list shows its products; a category is deleted from it; the default one cannot be unset there. */
    @Test
    public void catalogIsEditedAndACategoryDeleted() throws Exception {
        String owner = ShopFlow.shop("owner");
        // Two products go into catalog Main, one under category Hot and one under Cold.
        ShopFlow.product(owner, "Tea", "3", "Main", "Hot");
        ShopFlow.product(owner, "Ice", "1", "Main", "Cold");
        SellerCatalogListActivity list = SellerFlow.start(SellerFlow.open(SellerCatalogListActivity.class, SellerFlow.login(owner)));
        ShopFlow.tap((ListView) list.findViewById(R.id.lvSellerCatalogs), 0);
        SellerCatalogDetailsActivity details = SellerFlow.start(shadowOf(list).peekNextStartedActivityForResult().intent);
        assertEquals("Main", ((TextView) details.findViewById(R.id.etCatalogName)).getText().toString());
        // The checkbox is disabled because Main is the default catalog, so it cannot be unset
        // here.
        assertFalse(details.findViewById(R.id.chCatalogDefault).isEnabled());
        ListView products = (ListView) details.findViewById(R.id.lvCatalogProducts);
        // Products load asynchronously, so the test waits for an adapter holding both rows.
        Idle.until(() -> products.getAdapter() != null && products.getCount() == 2);

        // Row 0 is Hot; after the confirmation it is removed, which leaves Cold as the only
        // category.
        ShopFlow.tap((ListView) details.findViewById(R.id.lvCatalogCategories), 0);
        ShopFlow.press(ShopFlow.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, ((ListView) details.findViewById(R.id.lvCatalogCategories)).getCount());
        ShopFlow.click(details, "Save");
        Idle.until(details::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
        JsonArray left = catalog(owner, "Main").getAsJsonArray("Categories");
        assertEquals(1, left.size());
        assertEquals("Cold", left.get(0).getAsJsonObject().get("Name").getAsString());
    }

    /**
     * Job 40: a long press makes another catalog the default (which then has no menu); an empty catalog is deleted at once,
     * one with products only after a confirmation.
     */
    @Test
    public void catalogsAreMadeDefaultAndDeleted() throws Exception {
        String owner = ShopFlow.shop("owner");
        // This gives three catalogs, in list order Main, Drinks and Spare; Drinks holds Juice, and
        // Spare is created empty by a direct POST.
        ShopFlow.product(owner, "Juice", "4", "Drinks", "");
        Backend.call("POST", "catalog", owner, Backend.PASSWORD, "{\"name\":\"Spare\"}");
        SellerCatalogListActivity list = SellerFlow.start(SellerFlow.open(SellerCatalogListActivity.class, SellerFlow.login(owner)));
        ListView catalogs = (ListView) list.findViewById(R.id.lvSellerCatalogs);
        assertEquals(3, catalogs.getCount());

        // Making a catalog the default reloads the list with a new adapter, so the old adapter is
        // kept and the test waits until it changes.
        final Object shown = catalogs.getAdapter();
        ShopFlow.contextMenu(catalogs, 2, R.id.menu_catalog_list_item_set_default);
        Idle.until(() -> catalogs.getAdapter() != shown);
        assertTrue(((Catalog) catalogs.getItemAtPosition(2)).IsDefault);
        assertTrue(catalog(owner, "Spare").get("IsDefault").getAsBoolean());
        assertFalse(catalog(owner, "Main").get("IsDefault").getAsBoolean());
        // performLongClick returns false because the default catalog row offers no context menu.
        assertFalse(SellerFlow.row(catalogs, 2).performLongClick());

        // Main has no products, so it is deleted without a dialog, and Drinks moves to position 0.
        ShopFlow.contextMenu(catalogs, 0, R.id.menu_catalog_list_item_delete);
        Idle.until(() -> catalogs.getCount() == 2);
        assertEquals("Drinks", ((Catalog) catalogs.getItemAtPosition(0)).Name);

        ShopFlow.contextMenu(catalogs, 0, R.id.menu_catalog_list_item_delete);
        // Drinks holds Juice, so the delete waits for confirmation and the server still has two
        // catalogs at this point.
        assertEquals(2, catalogs(owner).size());
        ShopFlow.press(ShopFlow.dialog(), DialogInterface.BUTTON_POSITIVE);
        Idle.until(() -> catalogs.getCount() == 1);
        assertEquals(1, catalogs(owner).size());
        // Only Spare survives, and it is the default catalog.
        assertEquals("Spare", catalogs(owner).get(0).getAsJsonObject().get("Name").getAsString());
    }

    /**
     * Job 41: the seller imports catalogs and products from a CSV file; a file the server cannot read gives an error; a document
     * with no file behind it is passed over.
     */
    @Test
    public void sellerImportsCatalogsFromCsv() throws Exception {
        String owner = ShopFlow.shop("owner");
        SellerCatalogListActivity list = SellerFlow.start(SellerFlow.open(SellerCatalogListActivity.class, SellerFlow.login(owner)));
        ShopFlow.click(list, "Add CSV");
        // The URI names a document with no file behind it; the result is ignored and the list
        // stays open.
        ShopFlow.answer(list, new Intent().setData(Uri.parse("content://com.example.documents/document/7")));
        assertFalse(list.isFinishing());

        ShopFlow.click(list, "Add CSV");
        // The intent handed back must be a chooser whose wrapped intent asks for text/csv; this
        // file's semicolon header is one the server rejects.
        Intent chooser = ShopFlow.answer(list, new Intent().setData(ShopFlow.file("bad.csv", "Title;Cost\nMug;8\n".getBytes(StandardCharsets.UTF_8))));
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("text/csv", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        Idle.until(() -> ShadowToast.getLatestToast() != null);
        // The server's refusal is shown as a toast with error_code_18.
        assertEquals(list.getString(R.string.error_code_18), ShadowToast.getTextOfLatestToast());

        ShopFlow.click(list, "Add CSV");
        // Mug and Plate go to Kitchen and Pen to Office, so with the existing catalog at row 0 the
        // list grows to 3, and Kitchen holds 2 products.
        ShopFlow.answer(list, new Intent().setData(ShopFlow.file("products.csv",
                "Name,Price,Catalog,Category\nMug,8,Kitchen,Cups\nPlate,5,Kitchen,\nPen,1,Office,\n".getBytes(StandardCharsets.UTF_8))));
        Idle.until(() -> ((ListView) list.findViewById(R.id.lvSellerCatalogs)).getCount() == 3);
        ListView catalogs = (ListView) list.findViewById(R.id.lvSellerCatalogs);
        assertEquals("Kitchen", ((Catalog) catalogs.getItemAtPosition(1)).Name);
        assertEquals(2, ((Catalog) catalogs.getItemAtPosition(1)).getProductCount());
        assertEquals("Office", ((Catalog) catalogs.getItemAtPosition(2)).Name);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static JsonArray catalogs(String login) throws Exception {
        // Reads the Catalogs array of the first seller in the selleruser response for this login.
        return Backend.call("GET", "selleruser", login, Backend.PASSWORD, null).getAsJsonObject().getAsJsonArray("Sellers")
                .get(0).getAsJsonObject().getAsJsonArray("Catalogs");
    }

    static JsonObject catalog(String login, String name) throws Exception {
        // Returns the first catalog whose Name matches exactly.
        for (JsonElement c : catalogs(login)) {
            if (name.equals(c.getAsJsonObject().get("Name").getAsString())) {
                return c.getAsJsonObject();
            }
        }
        // A missing catalog fails the test with its name instead of returning null.
        throw new AssertionError("no catalog " + name);
    }
}

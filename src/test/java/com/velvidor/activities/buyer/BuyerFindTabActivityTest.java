/*
 * Drives the seller search screen, BuyerFindTabActivity, opened from the home screen, against
 * sellers created through BrowseFlow. Each test chains openFind, page and search: open the screen
 * and wait for bookmarks, switch the action bar tab and fetch the pager's fragment, then type into
 * the action bar's search box and press its button. Rows are located by title with rowOf, since
 * the lists may hold sellers from other tests. Tab 1 holds the nearby list and tab 2 the
 * bookmarks. BuyerFindTabActivity.currentDevice and FILTER_SLECTED are static, and setUp resets
 * BrowseFlow before each test.
 */
package com.velvidor.activities.buyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.velvidor.Screens;
import com.velvidor.AppTestRunner;
import com.velvidor.Backend;
import com.velvidor.BrowseFlow;
import com.velvidor.Idle;
import com.velvidor.browser.v1.R;
import com.velvidor.fragments.BuyerCatalogsPagerFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class BuyerFindTabActivityTest {

    /**
     * Runs before each test so that whatever BrowseFlow keeps between tests starts afresh.
     */
    @Before
    public void setUp() {
        BrowseFlow.reset();
    }

    /** Home screen, seller search: the find screen, once the sellers and bookmarks have come. */
    static BuyerFindTabActivity openFind() throws Exception {
        // The find screen is opened the way the app does it: the home screen's seller-search
        // button starts an intent, which is captured and used to build the activity.
        SelectModeActivity home = Robolectric.buildActivity(SelectModeActivity.class).setup().get();
        home.findViewById(R.id.btnSellerSearch).performClick();
        Intent find = shadowOf(home).getNextStartedActivity();
        BuyerFindTabActivity activity = Robolectric.buildActivity(BuyerFindTabActivity.class, find).setup().get();
        // Bookmarks load in the background into the static currentDevice; reading the bookmark tab
        // or toggling stars needs them loaded first.
        Idle.until(() -> BuyerFindTabActivity.currentDevice.isBookmarksLoaded);
        return activity;
    }

    /**
     * The tab is chosen through the action bar and the main looper is idled so the pager creates
     * the page. The fragment is found under the tag FragmentPagerAdapter gives its pages,
     * "android:switcher:" plus pager id and position, and a null there fails the test at once.
     */
    static Fragment page(BuyerFindTabActivity activity, int position) throws Exception {
        activity.getActionBar().setSelectedNavigationItem(position);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment page = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
        assertNotNull(page);
        return page;
    }

    /**
     * The box and the button live in the action bar's custom view, not in the activity's layout.
     */
    static void search(BuyerFindTabActivity activity, String text) {
        EditText box = (EditText) activity.getActionBar().getCustomView().findViewById(R.id.edt_Search);
        box.setText(text);
        activity.getActionBar().getCustomView().findViewById(R.id.btn_search).performClick();
    }

    /**
     * Linear scan of the adapter that builds each row through BrowseFlow.row and looks for a view
     * showing the title; returns -1 when no row has it.
     */
    private static int rowOf(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (Screens.find(BrowseFlow.row(list, i), title) != null) {
                return i;
            }
        }
        return -1;
    }

    /** Job 4: the nearby list shows located sellers only; a search (first for nothing) finds one, and its row opens its shop. */
    @Test
    public void buyerSearchesTheNearbyListAndOpensASeller() throws Exception {
        String name = BrowseFlow.login("Nearby");
        // One seller with coordinates and one without, both uniquely named, to show that the
        // nearby list takes only located sellers.
        JsonObject seller = BrowseFlow.shop(name, "\"Name\":\"" + name + "\",\"Latitude\":\"48.2\",\"Longitude\":\"16.37\"");
        String hidden = BrowseFlow.login("Nowhere");
        BrowseFlow.shop(hidden, "\"Name\":\"" + hidden + "\"");

        BuyerFindTabActivity find = openFind();
        ListView list = (ListView) page(find, 1).getView().findViewById(R.id.list);
        assertTrue(rowOf(list, name) >= 0);
        assertEquals(-1, rowOf(list, hidden));

        // A search matching nothing empties the list, while the name in upper case still finds the
        // one seller, so matching ignores case.
        search(find, "no seller is called this");
        assertEquals(0, list.getAdapter().getCount());
        search(find, name.toUpperCase());
        assertEquals(1, list.getAdapter().getCount());

        // Tapping the row starts BuyerActivity, which is built from that intent; the wait lasts
        // until the catalog pager is shown, and then the order's seller must be the tapped one.
        BrowseFlow.tapRow(list, 0);
        Intent shop = shadowOf(find).getNextStartedActivity();
        BuyerActivity buyer = Robolectric.buildActivity(BuyerActivity.class, shop).setup().get();
        Idle.until(() -> buyer.getSupportFragmentManager().findFragmentById(R.id.buyer_content) instanceof BuyerCatalogsPagerFragment);
        assertEquals(seller.get("ID").getAsInt(), buyer.getOrder().Seller.ID);
    }

    /** Job 4: ad sellers lead the nearby list in the order the server gives them. */
    @Test
    public void adSellersKeepTheServersOrder() throws Exception {
        // Both sellers get coordinates so they are listed, and the admin call marks each one as an
        // ad.
        String first = BrowseFlow.login("AdOne"), second = BrowseFlow.login("AdTwo");
        for (String name : new String[] {first, second}) {
            JsonObject seller = BrowseFlow.shop(name, "\"Name\":\"" + name + "\",\"Latitude\":\"48.2\",\"Longitude\":\"16.37\"");
            Backend.call("POST", "Seller/" + seller.get("ID").getAsString(), "admin", "admin", "{\"IsAd\":true}");
        }
        ListView list = (ListView) page(openFind(), 1).getView().findViewById(R.id.list);
        // This check rules out first being -1, which would let the order check below pass with
        // first missing.
        assertTrue(rowOf(list, first) >= 0);
        assertTrue(rowOf(list, first) < rowOf(list, second));
    }

    /** The filter dialog narrows the search to one field: a product name finds its seller under "Product name" only. */
    @Test
    public void filterSearchesTheChosenField() throws Exception {
        // The product name has a nanoTime suffix so only this seller sells it.
        String name = BrowseFlow.login("Filtered");
        BrowseFlow.shop(name, "\"Name\":\"" + name + "\",\"Latitude\":\"47.1\",\"Longitude\":\"15.2\"");
        String item = "Teapot" + System.nanoTime();
        BrowseFlow.product(name, item, "9", "Main", "Kitchen", null);

        BuyerFindTabActivity find = openFind();
        ListView list = (ListView) page(find, 1).getView().findViewById(R.id.list);
        // The filter icon opens a dialog whose radio1 sets the static FILTER_SLECTED to
        // SELLER_NAME; a search for the product's name then finds no seller.
        find.getActionBar().getCustomView().findViewById(R.id.img_filter_layout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.radio1).performClick();
        assertEquals(BuyerFindTabActivity.SELLER_NAME, BuyerFindTabActivity.FILTER_SLECTED);
        search(find, item);
        assertEquals(0, list.getAdapter().getCount());

        find.getActionBar().getCustomView().findViewById(R.id.img_filter_layout).performClick();
        // radio3 searches the product field, so the same text now gives one row, the seller of the
        // product.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.radio3).performClick();
        search(find, item);
        assertEquals(1, list.getAdapter().getCount());
        assertNotNull(Screens.find(BrowseFlow.row(list, 0), name));
    }

    /** Job 5: the star of a row bookmarks the seller; the BookMarks tab lists it, opens it, and its star removes it. */
    @Test
    public void buyerBookmarksASellerAndReopensIt() throws Exception {
        String name = BrowseFlow.login("Starred");
        JsonObject seller = BrowseFlow.shop(name, "\"Name\":\"" + name + "\",\"Latitude\":\"46.5\",\"Longitude\":\"14.1\"");
        // Clearing first ensures the star adds a bookmark instead of removing one left from
        // earlier.
        BrowseFlow.clearBookmarks();

        BuyerFindTabActivity find = openFind();
        ListView nearby = (ListView) page(find, 1).getView().findViewById(R.id.list);
        search(find, name);
        // The star in the searched row adds the bookmark; the wait lasts until currentDevice knows
        // it.
        BrowseFlow.row(nearby, 0).findViewById(R.id.imgclick).performClick();
        Idle.until(() -> BuyerFindTabActivity.currentDevice.getBookmarkForSeller(name) != null);

        ListView bookmarks = (ListView) page(find, 2).getView().findViewById(R.id.list);
        int row = rowOf(bookmarks, name);
        assertTrue(row >= 0);
        BrowseFlow.tapRow(bookmarks, row);
        BuyerActivity buyer = Robolectric.buildActivity(BuyerActivity.class, shadowOf(find).getNextStartedActivity()).setup().get();
        Idle.until(() -> buyer.getOrder().Seller != null);
        assertEquals(seller.get("ID").getAsInt(), buyer.getOrder().Seller.ID);

        // The row is looked up again by title before its star removes the bookmark; the list must
        // then be empty and stay empty after a new search.
        BrowseFlow.row(bookmarks, rowOf(bookmarks, name)).findViewById(R.id.imgclick).performClick();
        Idle.until(() -> BuyerFindTabActivity.currentDevice.getBookmarkForSeller(name) == null);
        BrowseFlow.row(bookmarks, 0);
        assertEquals(0, bookmarks.getAdapter().getCount());
        search(find, name);
        assertEquals(0, bookmarks.getAdapter().getCount());
    }

    /**
     * Text of a row's distance view, unit and trailing space included.
     */
    private static String distance(View row) {
        return ((TextView) row.findViewById(R.id.txt_distance)).getText().toString();
    }

    /** Sellers nearer than a kilometre show their distance in metres, in the nearby list and in the bookmarks, each row its own. */
    @Test
    public void nearSellersShowTheirDistanceInMetres() throws Exception {
        String name = BrowseFlow.login("Near");
        // 0.001 degree of latitude is about 111 m, so this seller is shown in metres; the second
        // bookmark is a seller created with no extra fields.
        JsonObject near = BrowseFlow.shop(name, "\"Name\":\"" + name + "\",\"Latitude\":\"0.001\",\"Longitude\":\"0\"");
        BrowseFlow.clearBookmarks();
        BrowseFlow.bookmark(near);
        BrowseFlow.bookmark(BrowseFlow.shop(BrowseFlow.login("Here"), null));

        // Both bookmarks exist before opening, so openFind's bookmark wait covers them.
        BuyerFindTabActivity find = openFind();
        ListView nearby = (ListView) page(find, 1).getView().findViewById(R.id.list);
        assertEquals("111m ", distance(BrowseFlow.row(nearby, rowOf(nearby, name))));
        ListView bookmarks = (ListView) page(find, 2).getView().findViewById(R.id.list);
        ListAdapter adapter = bookmarks.getAdapter();
        int row = rowOf(bookmarks, name);
        // A row view is built fresh, then the other row is built into that recycled view; 1 - row
        // picks the other of the two bookmarks, and "0m " there shows the distance is rebound, not
        // kept from the earlier row.
        View recycled = adapter.getView(row, null, bookmarks);
        assertEquals("111m ", distance(recycled));
        assertEquals("0m ", distance(adapter.getView(1 - row, recycled, bookmarks)));
    }

    /** When the connection drops, the sellers' request closes its dialog and says so. */
    @Test
    public void droppedSellerRequestClosesItsDialog() throws Exception {
        // A first, normal open whose intent is reused below.
        BuyerFindTabActivity find = openFind();
        // While Backend.Failing is open requests fail, so a second activity built from the same
        // intent must close its loading dialog and toast err_network.
        try (Backend.Failing down = new Backend.Failing()) {
            Robolectric.buildActivity(BuyerFindTabActivity.class, find.getIntent()).setup();
            Idle.until(() -> !ShadowDialog.getLatestDialog().isShowing());
            assertEquals(find.getString(R.string.err_network), ShadowToast.getTextOfLatestToast());
        }
    }
}

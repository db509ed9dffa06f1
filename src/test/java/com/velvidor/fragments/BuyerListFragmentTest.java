package com.velvidor.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.velvidor.Screens;
import com.velvidor.AppTestRunner;
import com.velvidor.Backend;
import com.velvidor.BrowseFlow;
import com.velvidor.Idle;
import com.velvidor.activities.buyer.BuyerActivity;
import com.velvidor.adapters.BuyerTabsAdapter;
import com.velvidor.browser.v1.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;

@RunWith(AppTestRunner.class)
@Config(shadows = {Screens.RealTabHost.class, Screens.RealTabSpec.class})
public class BuyerListFragmentTest {

    @Before
    public void setUp() {
        // Clears the shared browse state so that one test's shop or activity does not carry over
        // into the next.
        BrowseFlow.reset();
    }

    private static BuyerActivity openShop(JsonObject seller) throws Exception {
        BuyerActivity buyer = BrowseFlow.scan(seller.get("Address").getAsString());
        // Catalog tabs exist only once the pager fragment is in buyer_content, so nothing below
        // can be read before that.
        Idle.until(() -> buyer.getSupportFragmentManager().findFragmentById(R.id.buyer_content) instanceof BuyerCatalogsPagerFragment);
        // Lets queued work run before the tabs and their lists are read.
        BrowseFlow.settle(800);
        return buyer;
    }

    private static BuyerListFragment firstTab(BuyerActivity buyer) {
        Fragment pager = buyer.getSupportFragmentManager().findFragmentById(R.id.buyer_content);
        // The adapter's item 0 is the first catalog tab, and each test reads its list through it.
        return ((BuyerTabsAdapter) ((ViewPager) pager.getView().findViewById(R.id.pager)).getAdapter()).getItem(0);
    }

    /** Job 23 for a catalog: the catalog's "Share catalog" item hands its direct link to the share chooser. */
    @Test
    public void buyerSharesTheCatalogsDirectLink() throws Exception {
        String login = BrowseFlow.login("sharecat");
        JsonObject seller = BrowseFlow.shop(login, null);
        JsonObject product = BrowseFlow.product(login, "Candle", "7", "Main", "Home", null);
        BuyerActivity buyer = openShop(seller);
        Idle.until(() -> firstTab(buyer).getLvCatalogItems().getAdapter() != null);

        RoboMenu menu = new RoboMenu(RuntimeEnvironment.getApplication());
        // Builds the options menu the way the window would, so the share item exists without a
        // real action bar.
        buyer.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        MenuItem share = null;
        for (int i = 0; i < menu.size(); i++) {
            // There is no break, so the last item with this title wins. If no item matches, share
            // stays null and the next line fails.
            share = "Share catalog".contentEquals(menu.getItem(i).getTitle()) ? menu.getItem(i) : share;
        }
        assertNotNull(share);
        buyer.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, share);

        // The activity starts the chooser, not the send intent. The send intent travels inside
        // EXTRA_INTENT.
        Intent chooser = shadowOf(buyer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The subject is the catalog name, "Main", followed by the shop's name.
        assertEquals("Main from " + seller.get("Name").getAsString(), send.getStringExtra(Intent.EXTRA_SUBJECT));
        String catalog = product.getAsJsonObject("Catalog").get("Address").getAsString();
        // The link has to be the last line of the text. Any text before it is not checked.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("\nhttp://velvidor.example/link/catalog/" + catalog));
    }

    /** A first page shorter than the page size is the whole catalog: scrolling to its end asks for no more. */
    @Test
    public void shortCatalogIsNotPagedFurther() throws Exception {
        String login = BrowseFlow.login("shortcat");
        JsonObject seller = BrowseFlow.shop(login, null);
        // Six products fill less than one page, so the first page is the whole catalog.
        for (int i = 1; i <= 6; i++) {
            BrowseFlow.product(login, "Soap " + i, "1", "Main", "Bath", null);
        }
        BuyerActivity buyer = openShop(seller);
        final ListView list = firstTab(buyer).getLvCatalogItems();
        Idle.until(() -> list.getAdapter() != null);
        // Seven rows means the six products plus the row at position 0. Products are read from
        // position 1 onwards, as in the other tests.
        assertEquals(7, list.getAdapter().getCount());

        list.setSelection(6);
        // Without a layout pass the list would not apply the selection or report scrolling.
        BrowseFlow.layout(list, 100);
        // This proves the list really scrolled. Without it, the footer check below would pass even
        // if the end were never reached.
        assertTrue(list.getFirstVisiblePosition() > 0);
        // A hidden footer spinner, together with the unchanged count, shows that no further page
        // was requested.
        assertEquals(View.GONE, firstTab(buyer).getView().findViewById(R.id.progressBar_footer).getVisibility());
        assertEquals(7, list.getAdapter().getCount());
    }

    /** The list shows its products again when the shop's pages are made anew, as on coming back to them. */
    @Test
    public void listShowsItsProductsWhenItsViewIsMadeAgain() throws Exception {
        String login = BrowseFlow.login("remade");
        JsonObject seller = BrowseFlow.shop(login, null);
        BrowseFlow.product(login, "Kettle", "20", "Main", "Kitchen", null);
        BuyerActivity buyer = openShop(seller);
        Idle.until(() -> firstTab(buyer).getLvCatalogItems().getAdapter() != null);

        FragmentManager manager = buyer.getSupportFragmentManager();
        Fragment pager = manager.findFragmentById(R.id.buyer_content);
        // Each transaction is executed at once, so the pager's view is torn down before it is
        // attached again and built anew.
        manager.beginTransaction().detach(pager).commit();
        manager.executePendingTransactions();
        manager.beginTransaction().attach(pager).commit();
        manager.executePendingTransactions();
        BrowseFlow.settle(800);
        // The list is looked up in the new view, so the check is on the list that is on screen
        // now.
        ListView shown = (ListView) firstTab(buyer).getView().findViewById(R.id.list);
        assertNotNull(shown.getAdapter());
        assertNotNull(Screens.find(BrowseFlow.row(shown, 1), "Kettle"));
    }

    /** A first page the server refuses is asked for again on coming back to its tab. */
    @Test
    public void refusedFirstPageIsAskedForAgain() throws Exception {
        String login = BrowseFlow.login("retry");
        JsonObject seller = BrowseFlow.shop(login, null);
        BrowseFlow.product(login, "Brush", "1", "Main", "Bath", null);
        // The second catalog gives the pager a second tab to move to and back from.
        BrowseFlow.product(login, "Gift card", "25", "Gifts", "Cards", null);
        BuyerActivity buyer = BrowseFlow.scan(seller.get("Address").getAsString());
        Idle.until(() -> buyer.getSupportFragmentManager().findFragmentById(R.id.buyer_content) instanceof BuyerCatalogsPagerFragment);
        // The backend refuses requests only inside this block. Closing it lets the retry below
        // succeed.
        try (Backend.Failing down = new Backend.Failing()) {
            BrowseFlow.settle(800);
            // A hidden loading bar means the refused first page has been handled.
            Idle.until(() -> firstTab(buyer).getView().findViewById(R.id.llLoadingBar).getVisibility() == View.GONE);
        }
        ViewPager pages = (ViewPager) buyer.getSupportFragmentManager().findFragmentById(R.id.buyer_content).getView().findViewById(R.id.pager);
        // Moving away and back to tab 0 is what asks for the first page again.
        pages.setCurrentItem(1);
        pages.setCurrentItem(0);
        Idle.until(() -> firstTab(buyer).getLvCatalogItems().getAdapter() != null);
        assertNotNull(Screens.find(BrowseFlow.row(firstTab(buyer).getLvCatalogItems(), 1), "Brush"));
    }
}

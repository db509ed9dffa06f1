package com.velvidor.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.velvidor.Screens;
import com.velvidor.AppTestRunner;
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
        BrowseFlow.reset();
    }

    private static BuyerActivity openShop(JsonObject seller) throws Exception {
        BuyerActivity buyer = BrowseFlow.scan(seller.get("Address").getAsString());
        Idle.until(() -> buyer.getSupportFragmentManager().findFragmentById(R.id.buyer_content) instanceof BuyerCatalogsPagerFragment);
        BrowseFlow.settle(800);
        return buyer;
    }

    private static BuyerListFragment firstTab(BuyerActivity buyer) {
        Fragment pager = buyer.getSupportFragmentManager().findFragmentById(R.id.buyer_content);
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
        buyer.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        MenuItem share = null;
        for (int i = 0; i < menu.size(); i++) {
            share = "Share catalog".contentEquals(menu.getItem(i).getTitle()) ? menu.getItem(i) : share;
        }
        assertNotNull(share);
        buyer.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, share);

        Intent chooser = shadowOf(buyer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Main from " + seller.get("Name").getAsString(), send.getStringExtra(Intent.EXTRA_SUBJECT));
        String catalog = product.getAsJsonObject("Catalog").get("Address").getAsString();
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("\nhttp://velvidor.example/link/catalog/" + catalog));
    }

    /** A first page shorter than the page size is the whole catalog: scrolling to its end asks for no more. */
    @Test
    public void shortCatalogIsNotPagedFurther() throws Exception {
        String login = BrowseFlow.login("shortcat");
        JsonObject seller = BrowseFlow.shop(login, null);
        for (int i = 1; i <= 6; i++) {
            BrowseFlow.product(login, "Soap " + i, "1", "Main", "Bath", null);
        }
        BuyerActivity buyer = openShop(seller);
        final ListView list = firstTab(buyer).getLvCatalogItems();
        Idle.until(() -> list.getAdapter() != null);
        assertEquals(7, list.getAdapter().getCount());

        list.setSelection(6);
        BrowseFlow.layout(list, 100);
        assertTrue(list.getFirstVisiblePosition() > 0);
        assertEquals(View.GONE, firstTab(buyer).getView().findViewById(R.id.progressBar_footer).getVisibility());
        assertEquals(7, list.getAdapter().getCount());
    }
}

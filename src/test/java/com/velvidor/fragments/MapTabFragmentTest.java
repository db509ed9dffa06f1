/*
 * Exercises the seller map on the buyer's find screen. Sellers with coordinates get markers, a
 * search narrows them, and a marker opens its shop. A shop's map button centres the map on it, a
 * button toggles the map type, and the map survives recreation. Helpers build BuyerFindTabActivity
 * from the intent the previous screen started and wait for the static currentDevice to report
 * bookmarks loaded. They then reach the map fragment inside the pager's first tab and look markers
 * up by title, here the shop name.
 */
package com.velvidor.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.SupportMapFragment;
import com.google.gson.JsonObject;
import com.velvidor.AppTestRunner;
import com.velvidor.BrowseFlow;
import com.velvidor.Idle;
import com.velvidor.activities.buyer.BuyerActivity;
import com.velvidor.activities.buyer.BuyerFindTabActivity;
import com.velvidor.activities.buyer.SelectModeActivity;
import com.velvidor.activities.buyer.Share;
import com.velvidor.browser.v1.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

@RunWith(AppTestRunner.class)
public class MapTabFragmentTest {

    /**
     * BrowseFlow state is reset before each test so earlier sellers and scans do not affect marker
     * counts.
     */
    @Before
    public void setUp() {
        BrowseFlow.reset();
    }

    /**
     * Builds the activity from the intent the previous screen started. It then waits on the static
     * isBookmarksLoaded flag, which the marker assertions depend on.
     */
    private static BuyerFindTabActivity open(SelectModeActivity from) throws Exception {
        Intent find = shadowOf(from).getNextStartedActivity();
        BuyerFindTabActivity activity = Robolectric.buildActivity(BuyerFindTabActivity.class, find).setup().get();
        Idle.until(() -> BuyerFindTabActivity.currentDevice.isBookmarksLoaded);
        return activity;
    }

    private static Fragment mapTab(BuyerFindTabActivity find) {
        // A FragmentPagerAdapter tags its fragments as android:switcher:<pager id>:<position>, so
        // position 0 finds the map tab.
        return find.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
    }

    private static GoogleMap map(BuyerFindTabActivity find) {
        Fragment tab = mapTab(find);
        // The map fragment sits in the tab's child fragment manager, and getExtendedMap gives the
        // extensions wrapper whose marker list can be searched.
        return ((SupportMapFragment) tab.getChildFragmentManager().findFragmentById(R.id.framelayout_location_container)).getExtendedMap();
    }

    /**
     * Returns the first marker whose title equals the given one, or null when none matches. A
     * marker with a null title never matches, because equals is called on the argument.
     */
    private static Marker marker(GoogleMap map, String title) {
        for (Marker m : map.getMarkers()) {
            if (title.equals(m.getTitle())) {
                return m;
            }
        }
        return null;
    }

    /**
     * The search box and its button live in the action bar's custom view, not in the map tab.
     */
    private static void search(BuyerFindTabActivity find, String text) {
        ((EditText) find.getActionBar().getCustomView().findViewById(R.id.edt_Search)).setText(text);
        find.getActionBar().getCustomView().findViewById(R.id.btn_search).performClick();
    }

    /** Job 4 on the map: located sellers get a marker; a search (first for nothing) narrows them; a marker opens its shop. */
    @Test
    public void buyerFindsASellerOnTheMapAndOpensIt() throws Exception {
        String name = BrowseFlow.login("Mapped");
        String bakery = "Rye bread " + System.nanoTime();
        // Only this seller has latitude and longitude; the second seller has none and must get no
        // marker.
        JsonObject seller = BrowseFlow.shop(name, "\"Name\":\"" + name + "\",\"Description\":\"" + bakery + "\",\"Latitude\":\"48.21\",\"Longitude\":\"16.36\"");
        String hidden = BrowseFlow.login("Unmapped");
        BrowseFlow.shop(hidden, "\"Name\":\"" + hidden + "\"");

        SelectModeActivity home = Robolectric.buildActivity(SelectModeActivity.class).setup().get();
        home.findViewById(R.id.btnSellerSearch).performClick();
        BuyerFindTabActivity find = open(home);
        GoogleMap map = map(find);
        Marker marker = marker(map, name);
        assertNotNull(marker);
        assertEquals(48.21, marker.getPosition().latitude, 1e-9);
        assertEquals(bakery, marker.getSnippet());
        assertNull(marker(map, hidden));

        // A query that matches nothing clears every marker. The upper-cased description then
        // brings back exactly one, so matching ignores case and looks at the description.
        search(find, "nobody sells here");
        assertTrue(map.getMarkers().isEmpty());
        search(find, bakery.toUpperCase());
        assertEquals(1, map.getMarkers().size());

        BrowseFlow.notificationSound();
        // Calling the listener directly returns true when it consumed the click. The intent it
        // started is built into a BuyerActivity, whose order loads the seller asynchronously.
        assertTrue(map.getOnMarkerClickListener().onMarkerClick(map.getMarkers().get(0)));
        BuyerActivity shop = Robolectric.buildActivity(BuyerActivity.class, shadowOf(find).getNextStartedActivity()).setup().get();
        Idle.until(() -> shop.getOrder().Seller != null);
        assertEquals(seller.get("ID").getAsInt(), shop.getOrder().Seller.ID);
    }

    /** The shop's map button centres the map on that seller once; the map-type button switches terrain and hybrid. */
    @Test
    public void shopMapButtonZoomsToTheSellerAndTypeToggles() throws Exception {
        String name = BrowseFlow.login("Zoomed");
        JsonObject seller = BrowseFlow.shop(name, "\"Name\":\"" + name + "\",\"Latitude\":\"41.9\",\"Longitude\":\"12.5\"");
        BrowseFlow.installScanner();
        // ACTION_FIND_SELLER with the seller's address opens the shop screen directly.
        BuyerActivity shop = Robolectric.buildActivity(BuyerActivity.class, new Intent(BuyerActivity.ACTION_FIND_SELLER).putExtra("id", seller.get("Address").getAsString())).setup().get();
        Idle.until(() -> shop.getOrder().Seller != null);
        shop.findViewById(R.id.btnmapview).performClick();

        Intent mapIntent = shadowOf(shop).getNextStartedActivity();
        BuyerFindTabActivity find = Robolectric.buildActivity(BuyerFindTabActivity.class, mapIntent).setup().get();
        Idle.until(() -> BuyerFindTabActivity.currentDevice.isBookmarksLoaded);
        GoogleMap map = map(find);
        // The camera must sit exactly on the seller's coordinates at zoom 20. The static
        // Share.zoom flag must be cleared afterwards, so the map centres on the seller only once.
        assertEquals(41.9, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(12.5, map.getCameraPosition().target.longitude, 1e-9);
        assertEquals(20f, map.getCameraPosition().zoom, 0f);
        assertFalse(Share.zoom);

        // In GoogleMap, 3 is the terrain type and 4 the hybrid type; each button click flips
        // between them.
        assertEquals(3, map.getMapType());
        mapTab(find).getView().findViewById(R.id.btn_map_type).performClick();
        assertEquals(4, map.getMapType());
        mapTab(find).getView().findViewById(R.id.btn_map_type).performClick();
        assertEquals(3, map.getMapType());
        // The looper is idled so that work posted by the toggles finishes before the test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** After a rotation the find screen comes back with its map and the sellers' markers. */
    @Test
    public void mapComesBackAfterARotation() throws Exception {
        String name = BrowseFlow.login("Turned");
        BrowseFlow.shop(name, "\"Name\":\"" + name + "\",\"Latitude\":\"40.4\",\"Longitude\":\"-3.7\"");
        SelectModeActivity home = Robolectric.buildActivity(SelectModeActivity.class).setup().get();
        home.findViewById(R.id.btnSellerSearch).performClick();
        ActivityController<BuyerFindTabActivity> find = Robolectric.buildActivity(BuyerFindTabActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        Idle.until(() -> BuyerFindTabActivity.currentDevice.isBookmarksLoaded);

        // recreate() destroys and rebuilds the activity as a rotation would. The bookmarks flag is
        // waited on again before markers are read from the new map.
        find.recreate();
        Idle.until(() -> BuyerFindTabActivity.currentDevice.isBookmarksLoaded);
        assertNotNull(marker(map(find.get()), name));
    }
}

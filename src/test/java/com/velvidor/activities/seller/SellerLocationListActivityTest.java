/*
 * Covers the seller's pickup location screens. A location is added from the product tabs menu and
 * from the action bar, a tapped location is renamed, and one is deleted through the context menu.
 * Renaming a location already deleted on the server is checked as well. Details screens are
 * started for a result; once Save finishes them, their result intent goes back to the list through
 * ShopFlow.answer. The server side is checked through locations.
 */
package com.velvidor.activities.seller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.velvidor.Screens;
import com.velvidor.AppTestRunner;
import com.velvidor.Backend;
import com.velvidor.Idle;
import com.velvidor.SellerFlow;
import com.velvidor.ShopFlow;
import com.velvidor.browser.v1.R;
import com.velvidor.dashboard.tabs.Activities.ProductTabsActivity;
import com.velvidor.helpers.StringHelper;
import com.velvidor.model.SellerLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

@RunWith(AppTestRunner.class)
@Config(shadows = {Screens.RealTabHost.class, Screens.RealTabSpec.class})
public class SellerLocationListActivityTest {

    /** Job 42: from the seller menu the seller opens the pickup locations and adds one; an empty name is refused first. */
    @Test
    public void sellerAddsAPickupLocation() throws Exception {
        String owner = ShopFlow.shop("owner");
        ProductTabsActivity tabs = SellerFlow.start(SellerFlow.open(ProductTabsActivity.class, SellerFlow.login(owner)));
        assertTrue(shadowOf(tabs).clickMenuItem(R.id.menu_seller_locations));
        SellerLocationListActivity list = SellerFlow.start(ShopFlow.started(tabs, SellerLocationListActivity.class));
        ListView locations = (ListView) list.findViewById(R.id.lvSellerLocations);
        // A new shop starts with no locations.
        assertEquals(0, locations.getCount());

        ShopFlow.click(list, "Add location");
        SellerLocationDetailsActivity details = SellerFlow.start(shadowOf(list).peekNextStartedActivityForResult().intent);
        ShopFlow.click(details, "Save");
        // Saving with an empty name shows error_code_5, and the screen does not finish.
        assertEquals(details.getString(R.string.error_code_5), ((TextView) details.findViewById(R.id.tvAddLocationErrorReg)).getText().toString());

        ShopFlow.type(details, R.id.etLocationName, "Front desk");
        ShopFlow.click(details, "Save");
        Idle.until(details::isFinishing);
        ShopFlow.answer(list, shadowOf(details).getResultIntent());
        assertEquals(1, locations.getCount());
        assertEquals("Front desk", ((SellerLocation) locations.getItemAtPosition(0)).getName());
        // The new location must also be the first entry in the seller's Locations array on the
        // server.
        assertEquals("Front desk", locations(owner).get(0).getAsJsonObject().get("Name").getAsString());
    }

    /** Job 42: the action bar's Add also adds; a tapped location is renamed; a long press deletes one. */
    @Test
    public void locationsAreRenamedAndDeleted() throws Exception {
        String owner = ShopFlow.shop("owner");
        // Gate is created on the server before the list opens, so it is loaded as row 0.
        Backend.call("POST", "location", owner, Backend.PASSWORD, "{\"name\":\"Gate\"}");
        SellerLocationListActivity list = SellerFlow.start(SellerFlow.open(SellerLocationListActivity.class, SellerFlow.login(owner)));
        ListView locations = (ListView) list.findViewById(R.id.lvSellerLocations);

        // "Add" is the action bar item, separate from the "Add location" button used in the other
        // test.
        ShopFlow.click(list, "Add");
        SellerLocationDetailsActivity added = SellerFlow.start(shadowOf(list).peekNextStartedActivityForResult().intent);
        ShopFlow.type(added, R.id.etLocationName, "Kiosk");
        ShopFlow.click(added, "Save");
        Idle.until(added::isFinishing);
        ShopFlow.answer(list, shadowOf(added).getResultIntent());
        assertEquals(2, locations.getCount());

        ShopFlow.tap(locations, 0);
        Intent edit = shadowOf(list).peekNextStartedActivityForResult().intent;
        // The tapped row's SellerLocation is passed to the details screen under location_obj.
        assertEquals("Gate", ((SellerLocation) edit.getSerializableExtra("location_obj")).getName());
        SellerLocationDetailsActivity details = SellerFlow.start(edit);
        assertEquals("Gate", ((TextView) details.findViewById(R.id.etLocationName)).getText().toString());
        ShopFlow.type(details, R.id.etLocationName, "North gate");
        ShopFlow.click(details, "Save");
        Idle.until(details::isFinishing);
        ShopFlow.answer(list, shadowOf(details).getResultIntent());
        // The rename replaces row 0 in place rather than adding a row.
        assertEquals("North gate", ((SellerLocation) locations.getItemAtPosition(0)).getName());

        // Row 1 is Kiosk; it is deleted with no confirmation, and the list reloads to one row.
        ShopFlow.contextMenu(locations, 1, R.id.menu_location_list_item_delete);
        Idle.until(() -> ((ListView) list.findViewById(R.id.lvSellerLocations)).getCount() == 1);
        JsonArray left = locations(owner);
        assertEquals(1, left.size());
        assertEquals("North gate", left.get(0).getAsJsonObject().get("Name").getAsString());
    }

    /** Job 42: renaming a location gone from the server is not reported as saved: the screen stays and says so. */
    @Test
    public void locationGoneFromTheServerIsNotSaved() throws Exception {
        String owner = ShopFlow.shop("owner");
        Backend.call("POST", "location", owner, Backend.PASSWORD, "{\"name\":\"Gate\"}");
        SellerLocationListActivity list = SellerFlow.start(SellerFlow.open(SellerLocationListActivity.class, SellerFlow.login(owner)));
        ShopFlow.tap((ListView) list.findViewById(R.id.lvSellerLocations), 0);
        SellerLocationDetailsActivity details = SellerFlow.start(shadowOf(list).peekNextStartedActivityForResult().intent);
        // The location is deleted on the server while its details screen is still open.
        Backend.call("DELETE", "location/" + locations(owner).get(0).getAsJsonObject().get("ID").getAsString(), owner, Backend.PASSWORD, null);
        ShopFlow.type(details, R.id.etLocationName, "North gate");
        ShopFlow.click(details, "Save");
        TextView error = (TextView) details.findViewById(R.id.tvAddLocationErrorReg);
        // Waiting for either an error or finishing keeps the test from hanging whichever way the
        // save ends.
        Idle.until(() -> error.length() > 0 || details.isFinishing());
        // The expected text is error_code_7 as StringHelper.getErrorMessage formats it for this
        // screen.
        assertEquals(StringHelper.getErrorMessage(R.string.error_code_7, details), error.getText().toString());
        assertFalse(details.isFinishing());
    }

    private static JsonArray locations(String login) throws Exception {
        // Reads the Locations array of the first seller in the selleruser response for this login.
        return Backend.call("GET", "selleruser", login, Backend.PASSWORD, null).getAsJsonObject().getAsJsonArray("Sellers")
                .get(0).getAsJsonObject().getAsJsonArray("Locations");
    }
}

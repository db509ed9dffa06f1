/*
 * Drives the buyer's path from a scanned shop to the seller details screen against the test
 * backend. It builds a seller with description, address, contact and working hours, uploads a
 * logo, adds a product with one rated review, then scans the shop's address and taps the company
 * name in the action bar. The started intent is replayed into a fresh details activity. The test
 * then checks its text fields, the hidden other-info view, the opening-hours string, the rating
 * widget and the logo, polling with Idle.until for the parts that load later.
 */
package com.velvidor.activities.buyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.velvidor.Screens;
import com.velvidor.AppTestRunner;
import com.velvidor.Backend;
import com.velvidor.BrowseFlow;
import com.velvidor.Idle;
import com.velvidor.browser.v1.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class BuyerSellerDetailsActivityTest {

    @Before
    public void setUp() {
        // Runs before each test, so each one starts from BrowseFlow's reset state.
        BrowseFlow.reset();
    }

    /**
     * Reads a view's text by id; the view must be a TextView or the cast throws.
     */
    private static String text(BuyerSellerDetailsActivity details, int id) {
        return ((TextView) details.findViewById(id)).getText().toString();
    }

    /** Job 7: the shop's company name opens the seller's details: contact, hours, logo and rating; empty fields stay hidden. */
    @Test
    public void buyerViewsTheSellersDetailsFromTheShop() throws Exception {
        String login = BrowseFlow.login("details");
        // The extra JSON is passed as a fragment of shop fields; Monday opens at 480 and closes at
        // 1080, and the hours string is later expected to start with "Monday: 8", while Sunday is
        // marked closed and must end the string as "Sunday: Closed".
        JsonObject seller = BrowseFlow.shop(login, "\"Description\":\"Organic vegetables\",\"Street1\":\"Main street 5\",\"City\":\"Graz\","
                + "\"Country\":\"Austria\",\"Phone\":\"+43 316 1234\",\"Email\":\"veg@shop.test\",\"Website\":\"veg.example\","
                + "\"WorkingHours\":{\"Monday\":{\"openHours\":\"480\",\"closedHours\":\"1080\",\"isClosed\":false},"
                + "\"Sunday\":{\"openHours\":\"0\",\"closedHours\":\"0\",\"isClosed\":true}}");
        // Gives the seller an uploaded image, so the details screen has a logo to fetch.
        Backend.upload("seller/" + seller.get("ID").getAsString() + "/UploadImage", login, Backend.PASSWORD, "logo.png", BrowseFlow.png(Color.GREEN));
        JsonObject product = BrowseFlow.product(login, "Carrots", "2", "Main", "Roots", null);
        // A single review with rating 4 is what makes the widget report one vote.
        BrowseFlow.review(product, true, 4, "Friendly and fast");

        BuyerActivity shop = BrowseFlow.scan(seller.get("Address").getAsString());
        // The company name is tapped only after the order has its seller, since the shop loads it
        // asynchronously.
        Idle.until(() -> shop.getOrder().Seller != null);
        shop.getSupportActionBar().getCustomView().findViewById(R.id.tvActionBarCompanyName).performClick();
        // getNextStartedActivity removes the intent from the queue; it is reused below to build
        // the details screen with the same extras.
        Intent open = shadowOf(shop).getNextStartedActivity();
        assertEquals(BuyerSellerDetailsActivity.class.getName(), open.getComponent().getClassName());

        BuyerSellerDetailsActivity details = Robolectric.buildActivity(BuyerSellerDetailsActivity.class, open).setup().get();
        assertEquals(seller.get("Name").getAsString(), text(details, R.id.tvSellerName));
        assertEquals("Organic vegetables", text(details, R.id.tvSellerDescription));
        assertEquals("Main street 5, Graz, Austria", text(details, R.id.tvSellerAddress));
        assertEquals("+43 316 1234", text(details, R.id.tvSellerPhone));
        assertEquals("veg@shop.test", text(details, R.id.tvSellerEmail));
        // No other-info field was sent with the shop, so this view must stay hidden.
        assertEquals(View.GONE, details.findViewById(R.id.tvSellerOtherInfo).getVisibility());
        String hours = text(details, R.id.tvSellerOpeningHours);
        assertTrue(hours, hours.startsWith("Monday: 8"));
        assertTrue(hours, hours.endsWith("Sunday: Closed"));

        View rating = details.findViewById(R.id.rsSellerRating);
        // The vote total must be present at once, while the review text is polled for below.
        assertNotNull(Screens.find(rating, "Total  1 vote(s)"));
        Idle.until(() -> Screens.find(rating, "Friendly and fast") != null);
        ImageView logo = (ImageView) details.findViewById(R.id.ivSellerImage);
        Idle.until(() -> logo.getDrawable() != null);
    }
}

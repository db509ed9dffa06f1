/*
 * Checks how buyers and sellers reach support and the demo video. The buyer path starts from a
 * scanned shop and covers the helpdesk ticket page and a mail form that hands a mailto intent to a
 * chooser. The seller path starts from logging in on the home screen as a seller registered on the
 * backend. Both read the started intents from Robolectric's shadows and build each next screen by
 * hand from them.
 */
package com.velvidor.activities.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.velvidor.AppTestRunner;
import com.velvidor.Backend;
import com.velvidor.BrowseFlow;
import com.velvidor.Idle;
import com.velvidor.activities.buyer.BuyerActivity;
import com.velvidor.activities.buyer.SelectModeActivity;
import com.velvidor.activities.seller.SellerOrdersActivity;
import com.velvidor.browser.v1.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class SellerSupportActivityTest {

    @Before
    public void setUp() {
        // Runs before every test so each one starts from the state BrowseFlow.reset sets up, not
        // from an earlier test's shop and scans.
        BrowseFlow.reset();
    }

    /** Job 26 for a buyer: Support in the shop's menu, "Contact us" writes to the team by mail, a ticket opens the helpdesk, Demo opens the video. */
    @Test
    public void buyerWritesToSupportAndOpensTicketsAndDemo() throws Exception {
        // A shop is made for a fresh login with no extra fields, and its Address is what the buyer
        // scans.
        JsonObject seller = BrowseFlow.shop(BrowseFlow.login("support"), null);
        BuyerActivity shop = BrowseFlow.scan(seller.get("Address").getAsString());
        // The menu is used only after the order knows its Seller, which is filled in once the
        // scanned shop has loaded.
        Idle.until(() -> shop.getOrder().Seller != null);

        shadowOf(shop).clickMenuItem(R.id.menu_buyer_demo);
        Intent demo = shadowOf(shop).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, demo.getAction());
        assertEquals("https://youtu.be/IS_JL9Dv2bA", demo.getDataString());

        shadowOf(shop).clickMenuItem(R.id.menu_buyer_support);
        SellerSupportActivity support = Robolectric.buildActivity(SellerSupportActivity.class, shadowOf(shop).getNextStartedActivity()).setup().get();
        BrowseFlow.tap(support, "Create a support ticket");
        Intent ticket = shadowOf(support).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, ticket.getAction());
        // The ticket page and the mailto address checked below are on the same helpdesk host.
        assertEquals("http://helpdesk.example", ticket.getDataString());

        BrowseFlow.tap(support, "Contact us");
        // The mail form is built from the intent the support screen recorded for Contact us.
        SendEmailActivity mail = Robolectric.buildActivity(SendEmailActivity.class, shadowOf(support).getNextStartedActivity()).setup().get();
        ((EditText) mail.findViewById(R.id.etEmailSubject)).setText("Lost order");
        ((EditText) mail.findViewById(R.id.etEmailMessage)).setText("My order did not arrive.");
        BrowseFlow.tap(mail, "Send");
        Intent chooser = shadowOf(mail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // A SENDTO intent with a mailto URI is wrapped in a chooser, and the typed subject and
        // message are passed through unchanged as extras.
        assertEquals(Intent.ACTION_SENDTO, send.getAction());
        assertEquals("mailto:support@helpdesk.example", send.getDataString());
        assertEquals("Lost order", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("My order did not arrive.", send.getStringExtra(Intent.EXTRA_TEXT));
        // The mail form finishes itself once it has handed the intent off.
        assertTrue(mail.isFinishing());
    }

    /** Job 26 for a seller: after logging in, Support and Demo in the seller menu. */
    @Test
    public void sellerReachesSupportAndDemoFromTheSellerMenu() throws Exception {
        String login = BrowseFlow.login("supportseller");
        // Creates the seller account on the backend, so that logging in with this login and
        // Backend.PASSWORD succeeds.
        Backend.registerSeller(login);
        SelectModeActivity home = Robolectric.buildActivity(SelectModeActivity.class).setup().get();
        // onLoginClick is invoked directly, with the middle layout as its view, before the login
        // fields are filled.
        home.onLoginClick(home.findViewById(R.id.layout_middle));
        ((EditText) home.findViewById(R.id.etLogin)).setText(login);
        ((EditText) home.findViewById(R.id.etPassword)).setText(Backend.PASSWORD);
        home.findViewById(R.id.btnLogin).performClick();
        // Login is answered asynchronously, so the wait peeks until a start is recorded. Peeking
        // leaves the intent queued for getNextStartedActivity on the next line.
        Idle.until(() -> shadowOf(home).peekNextStartedActivity() != null);
        SellerOrdersActivity orders = Robolectric.buildActivity(SellerOrdersActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();

        shadowOf(orders).clickMenuItem(R.id.menu_seller_demo);
        Intent demo = shadowOf(orders).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, demo.getAction());
        // For the seller's demo only the video host is checked, unlike the exact URL checked on
        // the buyer's side.
        assertTrue(demo.getDataString().startsWith("https://youtu.be/"));

        shadowOf(orders).clickMenuItem(R.id.menu_seller_support);
        Intent support = shadowOf(orders).getNextStartedActivity();
        assertEquals(SellerSupportActivity.class.getName(), support.getComponent().getClassName());
        // The support screen is only built from the seller's intent, which checks that it starts
        // without throwing.
        Robolectric.buildActivity(SellerSupportActivity.class, support).setup();
    }
}

/*
 * Tests the shop admin's staff screens end to end under Robolectric: each test makes a shop with
 * ShopFlow.shop, logs in through SellerFlow, drives the list and details activities by clicks and
 * typing, and then checks the result on the server through Backend.call. The list activity starts
 * the details activity for a result, and a successful Save finishes the details screen and starts
 * a fresh SellerUserListActivity. Passwords are also checked on the device through LocalUser,
 * which reads the stored login from the running application. Two helpers, text and user, read a
 * view's text and one user's record from the server.
 */
package com.velvidor.activities.seller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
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
import com.velvidor.browser.v1.R;
import com.velvidor.dashboard.tabs.Activities.ProductTabsActivity;
import com.velvidor.model.LocalUser;
import com.velvidor.model.SellerUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The Screens shadows for the tab host and tab spec apply to every test here, including the
 * ProductTabsActivity that adminAddsAStaffUser starts from.
 */
@RunWith(AppTestRunner.class)
@Config(shadows = {Screens.RealTabHost.class, Screens.RealTabSpec.class})
public class SellerUserListActivityTest {

    /** Job 43: the shop admin opens the staff from the seller menu and adds a products-only user; a bad email is refused first. */
    @Test
    public void adminAddsAStaffUser() throws Exception {
        String owner = ShopFlow.shop("owner");
        ProductTabsActivity tabs = SellerFlow.start(SellerFlow.open(ProductTabsActivity.class, SellerFlow.login(owner)));
        // clickMenuItem returns true only when the menu item was handled, so this asserts that the
        // seller menu carries the staff entry.
        assertTrue(shadowOf(tabs).clickMenuItem(R.id.menu_seller_users));
        SellerUserListActivity list = SellerFlow.start(ShopFlow.started(tabs, SellerUserListActivity.class));
        // A new shop has a single row here, the owner's own account; the later tests rely on the
        // owner being row 0.
        assertEquals(1, ((ListView) list.findViewById(R.id.lvSellerCatalogs)).getCount());

        ShopFlow.click(list, "Add");
        // getNextStartedActivityForResult removes the intent from the queue, so each later call
        // returns the next started activity.
        SellerUserDetailsActivity details = SellerFlow.start(shadowOf(list).getNextStartedActivityForResult().intent);
        String clerk = SellerFlow.newLogin("clerk");
        ShopFlow.type(details, R.id.etUserName, clerk);
        ShopFlow.type(details, R.id.etUserEmail, "not-an-email");
        ShopFlow.type(details, R.id.etUserPassword, "pass123");
        ShopFlow.click(details, "Save");
        // The refused save keeps the details screen and its fields, so only the email is typed
        // again before the second save.
        assertEquals(details.getString(R.string.error_code_21), text(details, R.id.tvError));

        ShopFlow.type(details, R.id.etUserEmail, clerk + "@shop.test");
        details.findViewById(R.id.btnUserRoleList).performClick();
        // Index 2 of the role list is shown as "Products Only" and stored on the server as
        // "Products_Only".
        ShopFlow.pick(2);
        assertEquals("Products Only", text(details, R.id.btnUserRoleList));
        ShopFlow.click(details, "Save");
        // ShopFlow.started returns the intent that the details screen started toward the list, and
        // a successful save also finishes the details screen.
        Intent back = ShopFlow.started(details, SellerUserListActivity.class);
        assertTrue(details.isFinishing());

        SellerUserListActivity fresh = SellerFlow.start(back);
        // The fresh list must first have its view and then two rows, the owner plus the new clerk,
        // before any row is read.
        Idle.until(() -> fresh.findViewById(R.id.lvSellerCatalogs) != null && ((ListView) fresh.findViewById(R.id.lvSellerCatalogs)).getCount() == 2);
        // The new user is row 1 because the owner stays at row 0.
        SellerUser added = (SellerUser) ((ListView) fresh.findViewById(R.id.lvSellerCatalogs)).getItemAtPosition(1);
        assertEquals(clerk, added.userName);
        // The role is read from the server record, where it has an underscore, unlike the button
        // label checked above.
        assertEquals("Products_Only", user(owner, clerk).get("Role").getAsString());
        // The last step logs in as the clerk with the password typed on the details screen.
        Backend.call("POST", "login", clerk, "pass123", "{}");
    }

    /** Job 43: a taken login is refused with the server's message (saved with no field holding the focus). */
    @Test
    public void takenLoginIsRefused() throws Exception {
        String owner = ShopFlow.shop("owner");
        // The details screen is opened directly, without the currentSellerUser_obj extra that
        // adminResettingOwnPasswordStaysAdmin puts on its intent.
        SellerUserDetailsActivity details = SellerFlow.start(SellerFlow.open(SellerUserDetailsActivity.class, SellerFlow.login(owner)));
        // The owner's own login is reused so that the server refuses the name as taken.
        ShopFlow.type(details, R.id.etUserName, owner);
        ShopFlow.type(details, R.id.etUserEmail, "other@shop.test");
        ShopFlow.type(details, R.id.etUserPassword, "pass123");
        details.findViewById(R.id.btnUserRoleList).performClick();
        ShopFlow.pick(1);
        // Focus is cleared only after all fields are typed and the role is picked, so Save runs
        // with no field focused.
        shadowOf(details).setCurrentFocus(null);
        ShopFlow.click(details, "Save");
        // The refusal text comes from the server, so tvError is polled until it has any text
        // before its wording is checked.
        Idle.until(() -> !text(details, R.id.tvError).isEmpty());
        assertTrue(text(details, R.id.tvError).contains("already taken"));
        assertFalse(details.isFinishing());
    }

    /**
     * Job 43: a user's role is changed and the password reset; resetting one's own password updates the stored login;
     * one cannot delete oneself, another user is deleted after a confirmation.
     */
    @Test
    public void rolesPasswordsAndDeletion() throws Exception {
        String owner = ShopFlow.shop("owner");
        String clerk = SellerFlow.newLogin("clerk");
        // The clerk is created through the API with role Products_Only and password
        // Backend.PASSWORD; the login is put into the JSON body as it is, without escaping.
        Backend.call("POST", "SellerUser/", owner, Backend.PASSWORD, "{\"userName\":\"" + clerk + "\",\"email\":\"" + clerk
                + "@shop.test\",\"password\":\"" + Backend.PASSWORD + "\",\"role\":\"Products_Only\"}");
        SellerUserListActivity list = SellerFlow.start(SellerFlow.open(SellerUserListActivity.class, SellerFlow.login(owner)));
        // This ListView belongs to the first list activity and is tapped twice: row 1 for the
        // clerk, then row 0 for the owner.
        ListView users = (ListView) list.findViewById(R.id.lvSellerCatalogs);

        ShopFlow.tap(users, 1);
        SellerUserDetailsActivity details = SellerFlow.start(shadowOf(list).getNextStartedActivityForResult().intent);
        // An existing user's login name cannot be edited.
        assertFalse(details.findViewById(R.id.etUserName).isFocusable());
        assertEquals("Products Only", text(details, R.id.btnUserRoleList));
        details.findViewById(R.id.btnUserRoleList).performClick();
        // Index 1 of the role list is stored as "Orders_Only", as the server check below shows.
        ShopFlow.pick(1);
        ShopFlow.click(details, "Reset password");
        ShopFlow.answerDialog("newpass1", DialogInterface.BUTTON_POSITIVE);
        ShopFlow.click(details, "Save");
        // Only the start of the list is checked here; the new role and password are verified on
        // the server below.
        ShopFlow.started(details, SellerUserListActivity.class);
        // user() still logs in with Backend.PASSWORD, which works because the owner's password is
        // not changed until later.
        assertEquals("Orders_Only", user(owner, clerk).get("Role").getAsString());
        Backend.call("POST", "login", clerk, "newpass1", "{}");
        // Resetting another user's password leaves the stored login of the device unchanged.
        assertEquals(Backend.PASSWORD, new LocalUser(RuntimeEnvironment.getApplication()).Password);

        ShopFlow.tap(users, 0);
        // Row 0 is the logged-in owner, so this edits the owner's own account.
        SellerUserDetailsActivity self = SellerFlow.start(shadowOf(list).getNextStartedActivityForResult().intent);
        ShopFlow.click(self, "Reset password");
        ShopFlow.answerDialog("ownpass2", DialogInterface.BUTTON_POSITIVE);
        ShopFlow.click(self, "Save");
        SellerUserListActivity fresh = SellerFlow.start(ShopFlow.started(self, SellerUserListActivity.class));
        // Resetting one's own password replaces the password kept in LocalUser.
        assertEquals("ownpass2", new LocalUser(RuntimeEnvironment.getApplication()).Password);

        Idle.until(() -> fresh.findViewById(R.id.lvSellerCatalogs) != null);
        ListView staff = (ListView) fresh.findViewById(R.id.lvSellerCatalogs);
        // Deleting row 0, the owner, only shows the message_1 toast and asks for no confirmation.
        ShopFlow.contextMenu(staff, 0, R.id.menu_user_list_item_delete);
        assertEquals(list.getString(R.string.message_1), ShadowToast.getTextOfLatestToast());
        // Deleting row 1, the clerk, opens a confirmation dialog, and the positive button confirms
        // it.
        ShopFlow.contextMenu(staff, 1, R.id.menu_user_list_item_delete);
        ShopFlow.press(ShopFlow.dialog(), DialogInterface.BUTTON_POSITIVE);
        Idle.until(() -> ((ListView) fresh.findViewById(R.id.lvSellerCatalogs)).getCount() == 1);
        // The owner's password is now ownpass2, so user(), which logs in with Backend.PASSWORD,
        // can no longer be used; the check asserts that one user is left in the first seller.
        assertEquals(1, Backend.call("GET", "selleruser", owner, "ownpass2", null).getAsJsonObject().getAsJsonArray("Sellers")
                .get(0).getAsJsonObject().getAsJsonArray("Users").size());
    }

    /** Job 43: the global admin who resets their own password (here to the same one, which other tests use) stays an admin. */
    @Test
    public void adminResettingOwnPasswordStaysAdmin() throws Exception {
        // The built-in admin account logs in here, not a shop created by ShopFlow.shop.
        SellerUser admin = SellerFlow.login("admin", "admin");
        Intent open = SellerFlow.open(SellerUserDetailsActivity.class, admin);
        // Putting the logged-in user into currentSellerUser_obj opens the details screen on that
        // very account.
        open.putExtra("currentSellerUser_obj", admin);
        SellerUserDetailsActivity self = SellerFlow.start(open);
        ShopFlow.click(self, "Reset password");
        // The new password equals the old one, "admin", so other tests that log in as admin keep
        // working.
        ShopFlow.answerDialog("admin", DialogInterface.BUTTON_POSITIVE);
        ShopFlow.click(self, "Save");
        ShopFlow.started(self, SellerUserListActivity.class);
        // The admin flag kept in LocalUser must survive the save of one's own password.
        assertTrue(new LocalUser(RuntimeEnvironment.getApplication()).getIsAdmin());
    }

    // Works for any TextView subclass, including the role button whose label holds the chosen
    // role.
    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    // Reads only the first seller's Users array, logged in with Backend.PASSWORD, and matches on
    // UserName; for example, a clerk login missing from the array ends in AssertionError("no user
    // " + login).
    private static JsonObject user(String owner, String login) throws Exception {
        JsonArray users = Backend.call("GET", "selleruser", owner, Backend.PASSWORD, null).getAsJsonObject().getAsJsonArray("Sellers")
                .get(0).getAsJsonObject().getAsJsonArray("Users");
        for (JsonElement u : users) {
            if (login.equals(u.getAsJsonObject().get("UserName").getAsString())) {
                return u.getAsJsonObject();
            }
        }
        throw new AssertionError("no user " + login);
    }
}

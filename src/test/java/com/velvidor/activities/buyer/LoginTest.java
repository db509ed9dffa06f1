package com.velvidor.activities.buyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.velvidor.AccountsFlow;
import com.velvidor.AppTestRunner;
import com.velvidor.Backend;
import com.velvidor.Idle;
import com.velvidor.activities.admin.AdminDashboardActivity;
import com.velvidor.activities.seller.SellerFeedbackListActivity;
import com.velvidor.activities.seller.SellerOrdersActivity;
import com.velvidor.browser.v1.R;
import com.velvidor.dashboard.tabs.Activities.ProductTabsActivity;
import com.velvidor.model.LocalUser;
import com.velvidor.model.SellerUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

@RunWith(AppTestRunner.class)
public class LoginTest {

    /** Job 29: a wrong password shows its error; the right one stores the user and opens the orders; sign-out clears it and goes home. */
    @Test
    public void sellerLogsInToOrdersAndSignsOut() throws Exception {
        // A unique login keeps each run's seller apart from those left by earlier runs.
        String login = AccountsFlow.unique("seller");
        Backend.registerSeller(login);
        SelectModeActivity home = AccountsFlow.home();

        // logIn returns null when the form starts no screen. A wrong password shows error_code_16.
        assertNull(AccountsFlow.logIn(home, login, "wrong"));
        TextView error = (TextView) home.findViewById(R.id.tvLoginError);
        assertEquals(home.getString(R.string.error_code_16), error.getText().toString());
        // A failed login stores no user.
        assertFalse(stored().IsLoggined);

        Intent next = AccountsFlow.logIn(home, login, Backend.PASSWORD);
        assertEquals(SellerOrdersActivity.class.getName(), next.getComponent().getClassName());
        // The seller user reaches the orders screen as the "sellerUser_obj" extra.
        assertEquals(login, ((SellerUser) next.getSerializableExtra("sellerUser_obj")).userName);
        assertEquals(login, stored().Login);
        assertEquals(Backend.PASSWORD, stored().Password);
        assertFalse(stored().getIsAdmin());

        SellerOrdersActivity orders = AccountsFlow.open(next);
        assertTrue(shadowOf(orders).clickMenuItem(R.id.menu_seller_signout));
        assertWentHomeLoggedOut(orders);
    }

    /** Job 29: the admin is routed to the dashboard and signs out from it. */
    @Test
    public void adminLogsInToDashboardAndSignsOut() throws Exception {
        Intent next = AccountsFlow.logIn(AccountsFlow.home(), "admin", "admin");
        assertEquals(AdminDashboardActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(stored().getIsAdmin());

        AdminDashboardActivity dashboard = AccountsFlow.open(next);
        assertTrue(shadowOf(dashboard).clickMenuItem(R.id.menu_admin_signout));
        assertWentHomeLoggedOut(dashboard);
    }

    /** Job 29: a products-only user of a shop goes to the products. */
    @Test
    public void productsOnlyUserGoesToProducts() throws Exception {
        String owner = AccountsFlow.unique("owner");
        Backend.registerSeller(owner);
        String clerk = AccountsFlow.unique("clerk");
        // The owner's credentials create a staff user whose role limits them to products.
        Backend.call("POST", "SellerUser/", owner, Backend.PASSWORD, "{\"userName\":\"" + clerk + "\",\"email\":\"" + clerk
                + "@shop.test\",\"password\":\"" + Backend.PASSWORD + "\",\"role\":\"Products_Only\"}");

        Intent next = AccountsFlow.logIn(AccountsFlow.home(), clerk, Backend.PASSWORD);
        assertEquals(ProductTabsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(clerk, stored().Login);
    }

    /** Job 29: when the server hangs up without answering, the login form says the login failed and the app stays on the home screen. */
    @Test
    public void loginWhenTheServerHangsUpShowsItsError() throws Exception {
        // The server hangs up only inside this block. Closing the Failing ends that.
        try (Backend.Failing down = new Backend.Failing()) {
            SelectModeActivity home = AccountsFlow.home();
            assertNull(AccountsFlow.logIn(home, "anyone", "secret"));
            // A hang-up shows error_code_17, not the wrong-password error.
            assertEquals(home.getString(R.string.error_code_17), ((TextView) home.findViewById(R.id.tvLoginError)).getText().toString());
            assertFalse(stored().IsLoggined);
        }
    }

    /** Job 29: a stored seller or admin re-enters from the home menu; the screens reload the user from the server, and the seller signs out from the feedback screen. */
    @Test
    public void storedUsersReenterFromTheHomeMenu() throws Exception {
        String login = AccountsFlow.unique("back");
        Backend.registerSeller(login);
        // Writes the user straight into LocalUser, as an earlier login would have, and then enters
        // through the home menu.
        store(login, Backend.PASSWORD, false);
        SellerOrdersActivity orders = AccountsFlow.open(account());
        // The screen loads its seller user from the server after it starts.
        Idle.until(() -> orders.sellerUser != null);
        assertEquals(login, orders.sellerUser.userName);
        assertFalse(orders.isFinishing());

        assertTrue(shadowOf(orders).clickMenuItem(R.id.menu_seller_feedbacks));
        SellerFeedbackListActivity feedback = AccountsFlow.open(shadowOf(orders).getNextStartedActivity());
        Idle.until(() -> feedback.findViewById(R.id.lvFeedbacks) != null);
        assertTrue(shadowOf(feedback).clickMenuItem(R.id.menu_seller_signout));
        assertWentHomeLoggedOut(feedback);

        store("admin", "admin", true);
        AdminDashboardActivity dashboard = AccountsFlow.open(account());
        final Button sellers = (Button) dashboard.findViewById(R.id.btnSellers);
        // The button label comes from a server reply, so the test waits for it.
        Idle.until(() -> sellers.getText().toString().contains("SELLERS"));
        assertFalse(dashboard.isFinishing());
    }

    /** Job 29: protected seller screens log out a stored password the server refuses, and an admin. */
    @Test
    public void protectedScreensLogOutARefusedUserOrAnAdmin() throws Exception {
        String login = AccountsFlow.unique("stale");
        Backend.registerSeller(login);
        // The stored password "old" is refused by the server, so the screen signs out and finishes
        // by itself.
        store(login, "old", false);
        SellerOrdersActivity orders = Robolectric.buildActivity(SellerOrdersActivity.class).setup().get();
        Idle.until(orders::isFinishing);
        assertWentHomeLoggedOut(orders);

        // An admin is logged out of a seller screen as well.
        store("admin", "admin", true);
        SellerFeedbackListActivity feedback = Robolectric.buildActivity(SellerFeedbackListActivity.class).setup().get();
        Idle.until(feedback::isFinishing);
        assertWentHomeLoggedOut(feedback);
    }

    /** Job 29: a screen that loads a stored staff user itself shows that user no management entries. */
    @Test
    public void screenThatLoadsAStaffUserHidesManagement() throws Exception {
        String owner = AccountsFlow.unique("boss");
        Backend.registerSeller(owner);
        String clerk = AccountsFlow.unique("staff");
        Backend.call("POST", "SellerUser/", owner, Backend.PASSWORD, "{\"userName\":\"" + clerk + "\",\"email\":\"" + clerk
                + "@shop.test\",\"password\":\"" + Backend.PASSWORD + "\",\"role\":\"Orders_Only\"}");
        store(clerk, Backend.PASSWORD, false);

        ActivityController<SellerFeedbackListActivity> feedback = Robolectric.buildActivity(SellerFeedbackListActivity.class);
        // The menu is made before the user has loaded. Its entries must still be hidden once the
        // staff user arrives.
        RoboMenu menu = menuBeforeTheUser(feedback);
        Idle.until(() -> feedback.get().findViewById(R.id.lvFeedbacks) != null);
        assertFalse(menu.findItem(R.id.menu_seller_users).isVisible());
    }

    /** Creates the screen and makes its menu before the screen has its user, as a window shown before the reply does; returns the menu. */
    private static RoboMenu menuBeforeTheUser(ActivityController<? extends Activity> screen) {
        // create() runs only onCreate, so the menu is made before any later lifecycle step.
        RoboMenu menu = new RoboMenu(screen.create().get());
        screen.get().onCreateOptionsMenu(menu);
        return menu;
    }

    /** Opens the home screen and taps its account item, shown for a stored user. */
    private static Intent account() {
        // The account item is checked as visible before it is tapped, since it shows only for a
        // stored user.
        SelectModeActivity home = Robolectric.buildActivity(SelectModeActivity.class).setup().get();
        RoboMenu menu = new RoboMenu(home);
        home.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.menu_account).isVisible());
        assertTrue(shadowOf(home).clickMenuItem(R.id.menu_account));
        return shadowOf(home).getNextStartedActivity();
    }

    private static LocalUser stored() {
        // Each call builds a new LocalUser, so it sees whatever is stored at that moment.
        return new LocalUser(RuntimeEnvironment.getApplication());
    }

    private static void store(String login, String password, boolean admin) {
        // Stores the user the way a login does, so the screens find it when they start.
        stored().Create(RuntimeEnvironment.getApplication(), login, password, "", login, admin);
    }

    /**
     * Signing out means three things: no user stored, the home screen started, and the screen
     * finishing.
     */
    private static void assertWentHomeLoggedOut(Activity screen) {
        assertFalse(stored().IsLoggined);
        assertEquals(SelectModeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}

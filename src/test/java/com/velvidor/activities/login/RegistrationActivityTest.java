/*
 * Registers sellers through the home screen and the registration form. It checks the form's own
 * refusals before any request, the server's refusal of a login that is taken, and the success path
 * that stores the local user and opens the products screen with the first-login dialog. The
 * success test feeds in a simulated GPS fix and adds a scanner activity to Robolectric's package
 * manager, so the Scan button's intent can resolve. It then reads the shop back from the backend
 * to check every field, including the coordinates.
 */
package com.velvidor.activities.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.velvidor.AccountsFlow;
import com.velvidor.AppTestRunner;
import com.velvidor.Backend;
import com.velvidor.Idle;
import com.velvidor.activities.buyer.SelectModeActivity;
import com.velvidor.browser.v1.R;
import com.velvidor.dashboard.tabs.Activities.ProductTabsActivity;
import com.velvidor.model.LocalUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(AppTestRunner.class)
public class RegistrationActivityTest {

    /**
     * The payment address returned by the simulated scan, and expected on the stored shop.
     */
    private static final String BTC = "1BoatSLRHtKNngkdXEeobR76b53LETtpyT";

    /** Job 28: from the home screen a seller fills the form (first with a bad email), picks a currency, scans the address and lands on the products with the first-login dialog. */
    @Test
    public void sellerRegistersAShop() throws Exception {
        // A GPS fix at latitude 48.5, longitude 2.25 is fed to the location manager before the
        // form opens, and the same coordinates must reach the shop record.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.5);
        here.setLongitude(2.25);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(here);
        installScanner();

        RegistrationActivity reg = openRegistration();
        String login = AccountsFlow.unique("newshop");
        // The first attempt uses an invalid email. fill sets the password to "pw" plus the login
        // and the business type to Grocery.
        fill(reg, login, "not-an-email", "Corner Shop");
        AccountsFlow.tap(reg, "USD");
        // The currency button opens a list. Item 1 is picked, and the backend record later shows
        // it as EUR.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AccountsFlow.tap(reg, "Register");
        // An invalid email shows error_code_21 and starts no activity.
        assertEquals(reg.getString(R.string.error_code_21), error(reg));
        assertNull(shadowOf(reg).getNextStartedActivity());

        ((EditText) reg.findViewById(R.id.etLoginEmail)).setText(login + "@shop.test");
        AccountsFlow.tap(reg, "Scan");
        // Scan starts the SCAN action for a result. That result is fed back by hand, with the
        // address in SCAN_RESULT.
        Intent scan = shadowOf(reg).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        shadowOf(reg).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", BTC));
        AccountsFlow.tap(reg, "Register");
        // A successful registration finishes the form.
        Idle.until(reg::isFinishing);

        Intent next = shadowOf(reg).getNextStartedActivity();
        assertEquals(ProductTabsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("isFirstLogin", false));
        LocalUser stored = new LocalUser(RuntimeEnvironment.getApplication());
        assertEquals(login, stored.Login);
        // Reads the seller back with the password fill set, "pw" plus the login.
        JsonObject shop = Backend.call("GET", "selleruser/", login, "pw" + login, null).getAsJsonObject()
                .getAsJsonArray("Sellers").get(0).getAsJsonObject();
        assertEquals("Corner Shop", shop.get("Name").getAsString());
        assertEquals("Grocery", shop.get("Description").getAsString());
        assertEquals("EUR", shop.get("CurrencyCode").getAsString());
        assertEquals(BTC, shop.get("PaymentAddress").getAsString());
        // The locally stored Address must equal the one the server gave the shop.
        assertEquals(shop.get("Address").getAsString(), stored.Address);
        assertEquals(48.5, shop.get("Latitude").getAsDouble(), 1e-6);
        assertEquals(2.25, shop.get("Longitude").getAsDouble(), 1e-6);

        ProductTabsActivity products = AccountsFlow.open(next);
        // Opening the products screen with isFirstLogin shows the welcome dialog, and its close
        // button dismisses it without leaving the screen.
        Dialog welcome = ShadowDialog.getLatestDialog();
        assertTrue(welcome.isShowing());
        welcome.findViewById(R.id.btn_close).performClick();
        assertFalse(welcome.isShowing());
        assertFalse(products.isFinishing());
    }

    /** Job 28: empty required fields are refused before any call; a login the server already has shows the server's error and stores nobody. */
    @Test
    public void registrationRefusesMissingFieldsAndATakenLogin() throws Exception {
        String taken = AccountsFlow.unique("taken");
        Backend.registerSeller(taken);
        RegistrationActivity reg = openRegistration();

        // An empty login and business name give error_code_5. The next line checks that no
        // progress dialog appeared, meaning no request was sent.
        fill(reg, "", AccountsFlow.unique("x") + "@shop.test", "");
        AccountsFlow.tap(reg, "Register");
        assertEquals(reg.getString(R.string.error_code_5), error(reg));
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

        fill(reg, taken, AccountsFlow.unique("x") + "@shop.test", "Second Shop");
        AccountsFlow.tap(reg, "Register");
        // The server's message names the taken login, so the wait is on that text appearing.
        Idle.until(() -> error(reg).contains(taken));
        assertEquals("The login " + taken + " is already taken", error(reg));
        assertFalse(reg.isFinishing());
        // Nothing is stored locally: the local user is not logged in.
        assertFalse(new LocalUser(RuntimeEnvironment.getApplication()).IsLoggined);
    }

    /** Job 28: Exit on the intro dialog leaves the registration. */
    @Test
    public void exitOnTheIntroLeavesTheRegistration() {
        RegistrationActivity reg = AccountsFlow.open(new Intent(RuntimeEnvironment.getApplication(), RegistrationActivity.class));
        // The intro dialog opens with the activity itself, so its Exit button can be tapped
        // straight away.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_exit).performClick();
        assertTrue(reg.isFinishing());
    }

    /** Taps Register on the home screen and Continue on the registration's intro dialog. */
    private static RegistrationActivity openRegistration() {
        SelectModeActivity home = AccountsFlow.home();
        AccountsFlow.tap(home, "Register as a seller");
        RegistrationActivity reg = AccountsFlow.open(shadowOf(home).getNextStartedActivity());
        Dialog intro = ShadowDialog.getLatestDialog();
        intro.findViewById(R.id.btn_continue).performClick();
        // Continue must close the intro dialog before the form can be filled.
        assertFalse(intro.isShowing());
        return reg;
    }

    /** The barcode scanner app the registration hands the address scan to. */
    private static void installScanner() {
        // Adds an activity with a filter for the SCAN action in the default category, so an intent
        // for that action has an activity to resolve to.
        ComponentName scanner = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
        IntentFilter filter = new IntentFilter("com.google.zxing.client.android.SCAN");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(scanner);
        pm.addIntentFilterForActivity(scanner, filter);
    }

    /**
     * Fills every field of the form. The password is always "pw" plus the login and the business
     * type always Grocery, which the backend checks rely on.
     */
    private static void fill(Activity reg, String login, String email, String business) {
        ((EditText) reg.findViewById(R.id.etLoginReg)).setText(login);
        ((EditText) reg.findViewById(R.id.etLoginEmail)).setText(email);
        ((EditText) reg.findViewById(R.id.etPasswordReg)).setText("pw" + login);
        ((EditText) reg.findViewById(R.id.etBusinessName)).setText(business);
        ((EditText) reg.findViewById(R.id.etBusinessTypeReg)).setText("Grocery");
    }

    private static String error(Activity reg) {
        // Reads the form's error text, which is empty until a check or the server sets it.
        return ((TextView) reg.findViewById(R.id.tvLoginErrorReg)).getText().toString();
    }
}

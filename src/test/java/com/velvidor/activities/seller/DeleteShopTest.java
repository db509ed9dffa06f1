/*
 * Drives the seller's "delete account" flow end to end in Robolectric against the server that
 * Backend.call reaches. Each test registers a seller and logs in from the home screen. It then
 * opens Settings from the orders menu with openSettings and taps the deleteSeller preference with
 * askToDelete. It checks the dialogs, the flag that LocalUser reads and what the server still
 * returns. Clicks go through press, which drains the main looper so that work posted by the click
 * has run before anything is asserted.
 */
package com.velvidor.activities.seller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.Preference;
import android.widget.ListView;

import com.velvidor.AccountsFlow;
import com.velvidor.AppTestRunner;
import com.velvidor.Backend;
import com.velvidor.Idle;
import com.velvidor.activities.buyer.SelectModeActivity;
import com.velvidor.browser.v1.R;
import com.velvidor.model.LocalUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class DeleteShopTest {

    /** Job 49: from the orders, Settings, Delete seller account; Cancel keeps the shop, Delete removes it, logs out and goes home. */
    @Test
    public void sellerDeletesTheShop() throws Exception {
        String login = AccountsFlow.unique("closing");
        Backend.registerSeller(login);
        SellerSettingsActivity settings = openSettings(login);

        AlertDialog confirm = askToDelete(settings);
        // Cancel is clicked directly rather than through press, and the looper is drained by hand
        // so that the dismissal has been handled before isShowing is read.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(confirm.isShowing());
        // The server must still return this seller for the original password, which shows that
        // Cancel sent no delete.
        assertEquals(login, Backend.call("GET", "selleruser/", login, Backend.PASSWORD, null).getAsJsonObject().get("UserName").getAsString());

        // A second, fresh confirmation is opened because the first one was dismissed by Cancel.
        press(askToDelete(settings), DialogInterface.BUTTON_POSITIVE);
        // The answer dialog arrives only after the request finishes, so answer waits past the
        // progress dialog.
        AlertDialog deleted = answer();
        assertEquals("Seller account was deleted", shadowOf(deleted).getMessage().toString());
        press(deleted, DialogInterface.BUTTON_POSITIVE);
        // A new LocalUser is built from the application so the stored login flag is read as it is
        // now, after OK.
        assertFalse(new LocalUser(RuntimeEnvironment.getApplication()).IsLoggined);
        assertEquals(SelectModeActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertTrue(settings.isFinishing());

        // Logging in again with the same credentials must give logIn a null result, so the account
        // is gone on the server as well.
        assertNull(AccountsFlow.logIn(AccountsFlow.home(), login, Backend.PASSWORD));
    }

    /** Job 49: when the server refuses the delete (the password was changed elsewhere) the shop stays, the seller stays logged in and is told why. */
    @Test
    public void refusedDeleteKeepsTheShopAndTheLogin() throws Exception {
        String login = AccountsFlow.unique("keeping");
        Backend.registerSeller(login);
        SellerSettingsActivity settings = openSettings(login);
        // The seller's ID is read first because the PUT below addresses the seller by ID.
        String id = Backend.call("GET", "selleruser/", login, Backend.PASSWORD, null).getAsJsonObject().get("ID").getAsString();
        // The server password is changed behind the app, so the delete request that uses the
        // stored password is refused.
        Backend.call("PUT", "SellerUser/" + id + "/", login, Backend.PASSWORD, "{\"password\":\"changed\"}");

        press(askToDelete(settings), DialogInterface.BUTTON_POSITIVE);
        // The refusal arrives asynchronously as a toast, so the test waits for one instead of
        // asserting at once.
        Idle.until(() -> ShadowToast.getLatestToast() != null);
        assertEquals(settings.getString(R.string.error_code_12), ShadowToast.getTextOfLatestToast());
        // No answer dialog replaces the progress dialog on this path, so the latest dialog is
        // still the ProgressDialog.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
        assertTrue(new LocalUser(RuntimeEnvironment.getApplication()).IsLoggined);
        assertFalse(settings.isFinishing());
        // The account still exists and now answers only to the changed password.
        assertEquals(login, Backend.call("GET", "selleruser/", login, "changed", null).getAsJsonObject().get("UserName").getAsString());
    }

    /** Logs in from the home screen and opens Settings from the seller menu of the orders. */
    private static SellerSettingsActivity openSettings(String login) throws Exception {
        SellerOrdersActivity orders = AccountsFlow.open(AccountsFlow.logIn(AccountsFlow.home(), login, Backend.PASSWORD));
        // clickMenuItem returns true only when the activity handled the item, so a missing
        // Settings entry fails here.
        assertTrue(shadowOf(orders).clickMenuItem(R.id.menu_seller_settings));
        return AccountsFlow.open(shadowOf(orders).getNextStartedActivity());
    }

    /** Taps "Delete seller account" in the settings list and returns the confirmation. */
    private static AlertDialog askToDelete(SellerSettingsActivity settings) {
        // Preferences are rows of the activity's ListView, so the delete row is found by comparing
        // each adapter item by identity with the preference found by key.
        ListView list = settings.getListView();
        Preference delete = settings.findPreference("deleteSeller");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == delete) {
                // If no row matches, nothing is clicked; the latest dialog is then an older one or
                // none, and the assertions below fail.
                list.performItemClick(null, i, i);
            }
        }
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirm.isShowing());
        assertEquals("Delete", shadowOf(confirm).getTitle().toString());
        return confirm;
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Draining the main looper runs the handlers posted by the click before the caller checks
        // any state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the dialog shown once the server has answered. */
    private static AlertDialog answer() throws Exception {
        // The dialog must be showing and must not be a ProgressDialog, so the loading spinner
        // shown while the request runs is skipped.
        Idle.until(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing() && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}

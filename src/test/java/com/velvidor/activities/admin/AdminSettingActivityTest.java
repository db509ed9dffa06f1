/*
 * Checks the admin settings screen's escrow payment address, reached from the dashboard menu. The
 * address is set both by typing in a dialog and by a scan result handed back through the shadow
 * activity. It is server-wide, so each test records it first and writes it back afterwards through
 * AppSettings. Checks read both the preference summary and the server's value. Helpers open the
 * screen, tap the address row, press dialog buttons and find the text field.
 */
package com.velvidor.activities.admin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.velvidor.AdminFlow;
import com.velvidor.AppTestRunner;
import com.velvidor.Backend;
import com.velvidor.Idle;
import com.velvidor.browser.v1.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppTestRunner.class)
public class AdminSettingActivityTest {

    /**
     * A fixed value the tests write, then expect in both the summary and the server.
     */
    private static final String ADDRESS = "3J98t1WpEZ73CNmQviecrnyiWrnqRhWNLy";

    /**
     * The server's address before the test, read in keepAddress and written back in
     * restoreAddress.
     */
    private String original;

    @Before
    public void keepAddress() throws Exception {
        original = escrowAddress();
    }

    /** The escrow address is global on the server; it goes back to what it was for the other tests. */
    @After
    public void restoreAddress() throws Exception {
        // The posted settings object holds only the escrow address, the one key these tests
        // change.
        Backend.call("POST", "AppSettings", "admin", "admin", "{\"settings\":{\"EscrowPaymentAddress\":\"" + original + "\"}}");
    }

    /** Job 58: from the admin menu's Settings the admin types a new escrow address; Cancel first changes nothing. */
    @Test
    public void adminSetsEscrowAddress() throws Exception {
        AdminSettingActivity settings = openSettings();
        Preference address = address(settings);
        assertEquals(original, address.getSummary().toString());

        AlertDialog dialog = tapAddress(settings);
        input(dialog).setText("typo");
        // The negative button drops the typed text, so the summary keeps the server value.
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(original, address.getSummary().toString());

        dialog = tapAddress(settings);
        EditText input = input(dialog);
        // Reopening fills the field with the current value, not the dropped text.
        assertEquals(original, input.getText().toString());
        input.setText(ADDRESS);
        // The neutral button saves the typed address; the summary changes at once, while the
        // server copy is polled.
        click(dialog, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(ADDRESS, address.getSummary().toString());
        Idle.until(() -> ADDRESS.equals(escrowAddress()));
    }

    /** A scanned QR code becomes the address and is saved; a cancelled scan changes nothing. */
    @Test
    public void scannedAddressIsSavedAndCancelledScanIsNot() throws Exception {
        // The scanner must be registered before the positive button is pressed so the scan intent
        // has an activity to resolve to.
        installScanner();
        AdminSettingActivity settings = openSettings();
        click(tapAddress(settings), DialogInterface.BUTTON_POSITIVE);
        Intent scan = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        // A cancelled result with no data leaves the old address.
        shadowOf(settings).receiveResult(scan, Activity.RESULT_CANCELED, null);
        assertEquals(original, address(settings).getSummary().toString());

        click(tapAddress(settings), DialogInterface.BUTTON_POSITIVE);
        scan = shadowOf(settings).getNextStartedActivityForResult().intent;
        Intent data = new Intent().putExtra("SCAN_RESULT", ADDRESS).putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
        shadowOf(settings).receiveResult(scan, Activity.RESULT_OK, data);
        assertEquals(ADDRESS, address(settings).getSummary().toString());
        Idle.until(() -> ADDRESS.equals(escrowAddress()));
    }

    private static AdminSettingActivity openSettings() throws Exception {
        AdminDashboardActivity dash = AdminFlow.dashboard();
        shadowOf(dash).clickMenuItem(R.id.menu_settings);
        final AdminSettingActivity settings = AdminFlow.open(dash, AdminSettingActivity.class);
        // After the fragment exists, idling the looper lets its preference list be built before a
        // row is tapped.
        Idle.until(() -> settings.getFragmentManager().findFragmentById(android.R.id.content) != null);
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    private static Preference address(AdminSettingActivity settings) {
        return ((AdminPreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content)).findPreference("paymentaddress");
    }

    /** Taps the address row of the settings list; returns the dialog it opens. */
    private static AlertDialog tapAddress(AdminSettingActivity settings) {
        ListView list = (ListView) settings.getFragmentManager().findFragmentById(android.R.id.content).getView().findViewById(android.R.id.list);
        // Row 0 is the address preference.
        list.performItemClick(list.getChildAt(0), 0, 0);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs what the click posted, so the summary is updated before the caller checks
        // it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static EditText input(AlertDialog dialog) {
        return (EditText) find(dialog.getWindow().getDecorView());
    }

    /**
     * Depth-first search for the first EditText under v; gives null when there is none.
     */
    private static View find(View v) {
        if (v instanceof EditText) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String escrowAddress() throws Exception {
        return Backend.call("GET", "AppSettings", null, null, null).getAsJsonObject().getAsJsonObject("Settings")
                .get("EscrowPaymentAddress").getAsString();
    }

    /** Makes the ZXing Barcode Scanner app known, so IntentIntegrator hands the scan to it. */
    private static void installScanner() {
        ComponentName scanner = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
        IntentFilter filter = new IntentFilter("com.google.zxing.client.android.SCAN");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Both the activity and a filter with the SCAN action and the DEFAULT category are needed
        // for the implicit scan intent to resolve.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(scanner);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(scanner, filter);
    }
}

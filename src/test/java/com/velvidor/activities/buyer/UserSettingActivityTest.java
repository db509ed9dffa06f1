/*
 * Exercises the buyer settings screen, reached from the home screen through seller search and its
 * Settings menu item. openSettings chains the three activities by replaying each started intent.
 * click finds a preference's row in the list adapter and performs the item click, since
 * preferences are not views. The first test sets the refund address four ways: a cancelled scan,
 * typing, typing while the backend fails, and scanning. The second changes the radius and the
 * orientation, then checks that the summary, the stored value and the next screen follow.
 */
package com.velvidor.activities.buyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.velvidor.AppTestRunner;
import com.velvidor.Backend;
import com.velvidor.BrowseFlow;
import com.velvidor.Idle;
import com.velvidor.browser.v1.R;
import com.velvidor.utils.UserPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppTestRunner.class)
public class UserSettingActivityTest {

    /**
     * Two distinct address values: REFUND is typed, while SCANNED is typed during the failure and
     * later returned by the scanner.
     */
    private static final String REFUND = "1BoatSLRHtKNngkdXEeobR76b53LETtpyT";
    private static final String SCANNED = "3J98t1WpEZ73CNmQviecrnyiWrnqRhWNLy";

    @Before
    public void setUp() {
        BrowseFlow.reset();
    }

    /** Home screen, seller search, Settings in its menu. */
    private static UserSettingActivity openSettings() throws Exception {
        SelectModeActivity home = Robolectric.buildActivity(SelectModeActivity.class).setup().get();
        home.findViewById(R.id.btnSellerSearch).performClick();
        // Each hop builds the next activity from the intent the previous one started, so every
        // screen receives the extras the app passes along.
        BuyerFindTabActivity find = Robolectric.buildActivity(BuyerFindTabActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        shadowOf(find).clickMenuItem(R.id.menu_settings);
        Intent settings = shadowOf(find).getNextStartedActivity();
        return Robolectric.buildActivity(UserSettingActivity.class, settings).setup().get();
    }

    private static void click(UserSettingActivity settings, String key) {
        Preference preference = settings.findPreference(key);
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The adapter lists the Preference objects themselves, so matching by identity finds
            // the row to click.
            if (adapter.getItem(i) == preference) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                return;
            }
        }
        // Reached only when the key names no preference in the list, including when findPreference
        // returns null.
        throw new AssertionError("no preference " + key);
    }

    /**
     * Job 25: a cancelled scan saves nothing; a typed refund address is sent to the server and kept; one the server fails to store
     * is not shown; a scanned one replaces it.
     */
    @Test
    public void buyerSetsTheRefundAddressByTypingAndByScanning() throws Exception {
        // Installed first because the positive button of the address dialog is later used to start
        // a scan.
        BrowseFlow.installScanner();
        UserSettingActivity settings = openSettings();
        // The version summary is expected to read 1.0 in the test build.
        assertEquals("1.0", settings.findPreference("appVersion").getSummary());

        click(settings, "refundpaymentaddress");
        // The positive button starts a scan; idling lets the request go out before
        // BrowseFlow.scanned answers it with null, a cancelled result.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        BrowseFlow.scanned(settings, null);
        // Nothing may be stored under the refund-address key after the cancelled scan.
        assertNull(UserPreferences.getCustomUserPreferences(settings, "refund-address", null));

        click(settings, "refundpaymentaddress");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = BrowseFlow.first(dialog.getWindow().getDecorView(), EditText.class);
        input.setText(REFUND);
        // The neutral button saves the typed text; the stored value is polled for because it
        // appears only after the server call.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Idle.until(() -> REFUND.equals(UserPreferences.getCustomUserPreferences(settings, "refund-address", null)));
        assertEquals(REFUND, settings.findPreference("refundpaymentaddress").getSummary());

        // While the backend fails, the typed value is sent once and the dialog closes, but the
        // summary must keep REFUND.
        try (Backend.Failing down = new Backend.Failing()) {
            click(settings, "refundpaymentaddress");
            dialog = ShadowAlertDialog.getLatestAlertDialog();
            BrowseFlow.first(dialog.getWindow().getDecorView(), EditText.class).setText(SCANNED);
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            // Waiting for exactly one connection and a closed dialog makes the summary check run
            // after the failed reply is handled.
            Idle.until(() -> down.connections() == 1 && !ShadowDialog.getLatestDialog().isShowing());
        }
        assertEquals(REFUND, settings.findPreference("refundpaymentaddress").getSummary());

        click(settings, "refundpaymentaddress");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // This time the scanner returns SCANNED, which must replace REFUND in both the stored
        // value and the summary.
        BrowseFlow.scanned(settings, SCANNED);
        Idle.until(() -> SCANNED.equals(UserPreferences.getCustomUserPreferences(settings, "refund-address", null)));
        assertEquals(SCANNED, settings.findPreference("refundpaymentaddress").getSummary());
    }

    /** The radius and orientation summaries follow the new values, and the chosen orientation applies to the next screen. */
    @Test
    public void radiusAndOrientationAreKeptAndApplied() throws Exception {
        UserSettingActivity settings = openSettings();
        // The default radius of 5 is shown before any change.
        assertEquals("Radius (5 Km) to filter search results", settings.findPreference("radius").getSummary());

        click(settings, "radius");
        ((EditTextPreference) settings.findPreference("radius")).getEditText().setText("25");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Radius (25 Km) to filter search results", settings.findPreference("radius").getSummary());

        ListPreference orientation = (ListPreference) settings.findPreference("screenOrientationPref");
        click(settings, "screenOrientationPref");
        AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 of the choices is expected to be Landscape.
        shadowOf(choices).clickOnItem(1);
        // The list dialog closes itself through a post on its window that Robolectric doesn't run.
        choices.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Landscape", orientation.getValue());
        assertEquals("Landscape", orientation.getSummary());

        // A fresh home screen reads the stored orientation when it is created, so it must request
        // landscape.
        SelectModeActivity home = Robolectric.buildActivity(SelectModeActivity.class).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, home.getRequestedOrientation());
        // The radius is kept as a string under the radius key in the default preferences.
        assertEquals("25", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("radius", null));
    }
}

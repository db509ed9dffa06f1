/*
 * Robolectric tests of the seller settings screen, SellerSettingsActivity: the shop's name,
 * opening hours, currency, country, video, privacy, logo and payment addresses, including the PIN
 * that can guard the addresses. Each test opens the screen for a fresh shop, taps preferences by
 * key, answers the dialogs that follow, then polls the server through seller() until the change is
 * stored. PIN state lives in the default SharedPreferences, which the payment tests clear or
 * preset first so that earlier runs do not decide which dialog appears. The helpers enter, setTime
 * and firstList drive the PIN pad, the time pickers and the country list.
 */
package com.velvidor.activities.seller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.velvidor.Screens;
import com.velvidor.AppTestRunner;
import com.velvidor.Backend;
import com.velvidor.Idle;
import com.velvidor.SellerFlow;
import com.velvidor.ShopFlow;
import com.velvidor.activities.buyer.Share;
import com.velvidor.activities.common.Country;
import com.velvidor.browser.v1.R;
import com.velvidor.dashboard.tabs.Activities.ProductTabsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(AppTestRunner.class)
@Config(shadows = {Screens.RealTabHost.class, Screens.RealTabSpec.class})
public class SellerSettingsActivityTest {

    /**
     * Job 46: from the seller menu the seller renames the shop and sets Monday's opening hours (saving them with Monday
     * open but no times is refused first); Back leads to the orders.
     */
    @Test
    public void sellerEditsNameAndOpeningHours() throws Exception {
        String owner = ShopFlow.shop("owner");
        ProductTabsActivity tabs = SellerFlow.start(SellerFlow.open(ProductTabsActivity.class, SellerFlow.login(owner)));
        // clickMenuItem returns true only if the menu item was handled, so this also checks that
        // the settings entry exists.
        assertTrue(shadowOf(tabs).clickMenuItem(R.id.menu_seller_settings));
        SellerSettingsActivity settings = SellerFlow.start(ShopFlow.started(tabs, SellerSettingsActivity.class));

        ShopFlow.tapPreference(settings, "sellername");
        ShopFlow.answerDialog("Corner Shop", DialogInterface.BUTTON_POSITIVE);
        Idle.until(() -> "Corner Shop".equals(seller(owner).get("Name").getAsString()));

        ShopFlow.tapPreference(settings, "openinghours");
        AlertDialog hours = ShopFlow.dialog();
        ((CheckBox) hours.findViewById(R.id.ch_Open)).setChecked(false);
        ((CheckBox) hours.findViewById(R.id.ch_mon)).setChecked(false);
        hours.findViewById(R.id.btn_save).performClick();
        assertEquals("Set Monday Opening and Close Time !", shadowOf(ShopFlow.dialog()).getMessage().toString());
        // The message dialog is dismissed so that the hours dialog can be used again.
        ShopFlow.dialog().dismiss();
        setTime(hours, R.id.txt_mon_start, 9, 0);
        setTime(hours, R.id.txt_mon_end, 17, 30);
        // 17:30 is shown on a 12-hour clock as "5 : 30 PM".
        assertEquals("5 : 30 PM", ((TextView) hours.findViewById(R.id.txt_mon_end)).getText().toString());
        hours.findViewById(R.id.btn_save).performClick();
        Idle.until(() -> seller(owner).has("OpeningHours"));
        JsonObject monday = seller(owner).getAsJsonObject("OpeningHours").getAsJsonObject("Monday");
        // Times are stored as minutes after midnight: 9:00 is 9 × 60 = 540, and 17:30 is 17 × 60 +
        // 30 = 1050.
        assertEquals("540", monday.get("OpenHours").getAsString());
        assertEquals("1050", monday.get("ClosedHours").getAsString());
        assertFalse(monday.get("IsClosed").getAsBoolean());
        // Sunday was not touched and is saved as closed.
        assertTrue(seller(owner).getAsJsonObject("OpeningHours").getAsJsonObject("Sunday").get("IsClosed").getAsBoolean());
        ShopFlow.settled();

        settings.onBackPressed();
        Intent orders = ShopFlow.started(settings, SellerOrdersActivity.class);
        // Back starts the orders screen as a new task with the old task cleared, so settings is
        // not left below it.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, orders.getFlags());
    }

    /** Job 46: the currency comes from a list, the country from the country picker, the video link is kept as its id; the privacy switch is saved. */
    @Test
    public void currencyCountryVideoAndPrivacyAreSaved() throws Exception {
        String owner = ShopFlow.shop("owner");
        ActivityController<SellerSettingsActivity> screen = Robolectric.buildActivity(SellerSettingsActivity.class,
                SellerFlow.open(SellerSettingsActivity.class, SellerFlow.login(owner))).setup();
        SellerSettingsActivity settings = screen.get();

        ShopFlow.tapPreference(settings, "currency");
        // Picking "EUR" from the list saves it straight away, with no further button.
        ShopFlow.pick("EUR");
        Idle.until(() -> "EUR".equals(seller(owner).get("CurrencyCode").getAsString()));

        // Country_name is static, so it is cleared first and the value read after the pick can
        // only come from this pick.
        Share.Country_name = null;
        ShopFlow.tapPreference(settings, "co_country");
        Country picker = SellerFlow.start(ShopFlow.started(settings, Country.class));
        // The settings screen is paused while the picker is used and resumed afterwards, as when
        // the picker covers it, so its resume work runs after the pick.
        screen.pause();
        // The picker's list is found by searching its window, and tapping row 0 must finish the
        // picker.
        ShopFlow.tap(firstList(picker.getWindow().getDecorView()), 0);
        assertTrue(picker.isFinishing());
        String country = Share.Country_name;
        screen.resume();
        Idle.until(() -> country.equals(seller(owner).get("Country").getAsString()));

        ShopFlow.tapPreference(settings, "sellervideo");
        AlertDialog video = ShopFlow.dialog();
        ((TextView) video.findViewById(R.id.etProductVideo)).setText("https://youtu.be/dQw4w9WgXcQ");
        ShopFlow.press(video, DialogInterface.BUTTON_POSITIVE);
        Idle.until(() -> "dQw4w9WgXcQ".equals(seller(owner).get("YoutubeVideoLink").getAsString()));

        ShopFlow.tapPreference(settings, "ch_privacy");
        // Toggling the privacy preference stores PrivacySwitchOff as true.
        Idle.until(() -> seller(owner).get("PrivacySwitchOff").getAsBoolean());
        ShopFlow.settled();
    }

    /** Job 46: a logo picked in the gallery is shown and uploaded (the gallery copy is decoded for the MediaStore: real graphics). */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void logoFromTheGalleryIsUploaded() throws Exception {
        String owner = ShopFlow.shop("owner");
        SellerSettingsActivity settings = SellerFlow.start(SellerFlow.open(SellerSettingsActivity.class, SellerFlow.login(owner)));
        ShopFlow.click(settings, "From gallery");
        Intent pick = ShopFlow.answer(settings, new Intent().setData(ShopFlow.file("logo.png", ShopFlow.png())));
        // The gallery request asks for any image type.
        assertEquals("image/*", pick.getType());
        // The progress bar hides when the upload ends; the logo must then be visible, and the
        // server must have a non-empty ImageName.
        Idle.until(() -> settings.findViewById(R.id.pbUploadPhoto).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.imgProductImage).getVisibility());
        assertFalse(seller(owner).get("ImageName").getAsString().isEmpty());
    }

    /** Job 46: a change the server refuses (here the shop was closed meanwhile) says so. */
    @Test
    public void refusedChangeSaysSo() throws Exception {
        String owner = ShopFlow.shop("owner");
        SellerSettingsActivity settings = SellerFlow.start(SellerFlow.open(SellerSettingsActivity.class, SellerFlow.login(owner)));
        // The shop is deleted on the server while the screen is open, so the next change is
        // refused.
        Backend.call("DELETE", "seller/" + seller(owner).get("ID").getAsString(), owner, Backend.PASSWORD, null);
        ShopFlow.tapPreference(settings, "sellername");
        ShopFlow.answerDialog("Corner Shop", DialogInterface.BUTTON_POSITIVE);
        Idle.until(() -> ShadowToast.getLatestToast() != null);
        // The refusal appears as a toast with the error_code_10 text.
        assertEquals(settings.getString(R.string.error_code_10), ShadowToast.getTextOfLatestToast());
    }

    /** Job 47: the bitcoin address is typed, the litecoin one scanned as a QR code. */
    @Test
    public void paymentAddressesAreTypedOrScanned() throws Exception {
        String owner = ShopFlow.shop("owner");
        // With no PIN stored, the address dialog opens directly instead of the PIN pad.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
        SellerSettingsActivity settings = SellerFlow.start(SellerFlow.open(SellerSettingsActivity.class, SellerFlow.login(owner)));

        ShopFlow.tapPreference(settings, "paymentaddress");
        assertEquals("Payment Address for Bitcoin", shadowOf(ShopFlow.dialog()).getTitle().toString());
        // The typed address is saved with the neutral button.
        ShopFlow.answerDialog("1BoatSLRHtKNngkdXEeobR76b53LETtpyT", DialogInterface.BUTTON_NEUTRAL);
        Idle.until(() -> "1BoatSLRHtKNngkdXEeobR76b53LETtpyT".equals(seller(owner).get("PaymentAddress").getAsString()));

        SellerFlow.installScanner();
        ShopFlow.tapPreference(settings, "paymentaddress_litecoin");
        // The positive button in the litecoin dialog starts a scan, and the scanned text becomes
        // the address.
        ShopFlow.press(ShopFlow.dialog(), DialogInterface.BUTTON_POSITIVE);
        SellerFlow.answerScan(settings, "LQTpS3VaYTjCr4s9Y1t5zbeY26zevf7Fb3");
        // Altcoin addresses are stored as CheckoutAltcoins entries with a Name, not in
        // PaymentAddress.
        Idle.until(() -> seller(owner).getAsJsonArray("CheckoutAltcoins").size() == 1);
        JsonObject ltc = seller(owner).getAsJsonArray("CheckoutAltcoins").get(0).getAsJsonObject();
        assertEquals("Litecoin", ltc.get("Name").getAsString());
        assertEquals("LQTpS3VaYTjCr4s9Y1t5zbeY26zevf7Fb3", ltc.get("PaymentAddress").getAsString());
        ShopFlow.settled();
    }

    /**
     * Job 47: turning the PIN on asks for the 4-digit PIN twice (a shorter one or a mismatch is refused) and a security question; the address then
     * opens only after the right PIN (a wrong one locks the pad a moment); a forgotten PIN is reset with the answer.
     */
    @Test
    public void pinGuardsThePaymentAddress() throws Exception {
        String owner = ShopFlow.shop("owner");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().clear().commit();
        SellerSettingsActivity settings = SellerFlow.start(SellerFlow.open(SellerSettingsActivity.class, SellerFlow.login(owner)));

        ShopFlow.tapPreference(settings, "ch_pinpro");
        AlertDialog setPin = ShopFlow.dialog();
        ((TextView) setPin.findViewById(R.id.edit_pin)).setText("123");
        ((TextView) setPin.findViewById(R.id.edit_con_pin)).setText("123");
        ((TextView) setPin.findViewById(R.id.edit_question)).setText("Pet?");
        ((TextView) setPin.findViewById(R.id.edit_answer)).setText("Rex");
        setPin.findViewById(R.id.btn_save).performClick();
        // A three-digit PIN is refused with this toast before the two entries are compared.
        assertEquals("Enter Pin ! ", ShadowToast.getTextOfLatestToast());
        ((TextView) setPin.findViewById(R.id.edit_pin)).setText("1234");
        ((TextView) setPin.findViewById(R.id.edit_con_pin)).setText("1243");
        setPin.findViewById(R.id.btn_save).performClick();
        // Four digits that differ from the confirmation are refused as a mismatch.
        assertEquals("Pin not matched..", ShadowToast.getTextOfLatestToast());
        ((TextView) setPin.findViewById(R.id.edit_con_pin)).setText("1234");
        setPin.findViewById(R.id.btn_save).performClick();
        // A matching pair closes the dialog and stores the PIN under "pin", with "setpin" set to
        // "on".
        assertFalse(setPin.isShowing());
        assertEquals("1234", prefs.getString("pin", ""));
        assertEquals("on", prefs.getString("setpin", ""));

        ShopFlow.tapPreference(settings, "paymentaddress");
        AlertDialog pad = ShopFlow.dialog();
        TextView status = (TextView) pad.findViewById(R.id.statusMessage);
        enter(pad, "1111");
        // A wrong PIN shows the message at once; the pad returns to "Enter Pin" only after a
        // delay, so the test polls for it.
        assertEquals(" Wrong PIN  ", status.getText().toString());
        Idle.until(() -> "Enter Pin".contentEquals(status.getText()));
        enter(pad, "1234");
        assertEquals("Correct", status.getText().toString());
        // After "Correct", the address dialog opens after a delay, so the main looper is advanced
        // by one second before checking its title.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Payment Address for Bitcoin", shadowOf(ShopFlow.dialog()).getTitle().toString());
        ShopFlow.dialog().dismiss();

        ShopFlow.tapPreference(settings, "paymentaddress");
        // The forgot-PIN link opens a dialog showing the stored question.
        ShopFlow.dialog().findViewById(R.id.lnr_forget).performClick();
        AlertDialog reset = ShopFlow.dialog();
        assertEquals("Pet?", ((TextView) reset.findViewById(R.id.txt_question)).getText().toString());
        ((TextView) reset.findViewById(R.id.edit_answer)).setText("Tom");
        reset.findViewById(R.id.btn_reset).performClick();
        assertEquals("Wrong answer !", ShadowToast.getTextOfLatestToast());
        ((TextView) reset.findViewById(R.id.edit_answer)).setText("rex");
        reset.findViewById(R.id.btn_reset).performClick();
        // A correct answer opens the set-PIN dialog again, and saving it replaces the stored PIN
        // with 5678.
        AlertDialog newPin = ShopFlow.dialog();
        ((TextView) newPin.findViewById(R.id.edit_pin)).setText("5678");
        ((TextView) newPin.findViewById(R.id.edit_con_pin)).setText("5678");
        ((TextView) newPin.findViewById(R.id.edit_question)).setText("Pet?");
        ((TextView) newPin.findViewById(R.id.edit_answer)).setText("Rex");
        newPin.findViewById(R.id.btn_save).performClick();
        assertEquals("5678", prefs.getString("pin", ""));
    }

    /** Job 47: with the PIN on, the right PIN opens the address of the row that was tapped, not the bitcoin one. */
    @Test
    public void pinOpensTheTappedCoinsAddress() throws Exception {
        String owner = ShopFlow.shop("owner");
        // The PIN state is preset directly in the preferences, so the pad appears without going
        // through the set-PIN dialog.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear()
                .putString("pin", "1234").putString("setpin", "on").putString("initialization", "OK").commit();
        // The bitcoin address is read before the test so it can be checked as unchanged after the
        // litecoin save.
        String bitcoin = seller(owner).get("PaymentAddress").getAsString();
        SellerSettingsActivity settings = SellerFlow.start(SellerFlow.open(SellerSettingsActivity.class, SellerFlow.login(owner)));

        ShopFlow.tapPreference(settings, "paymentaddress_litecoin");
        enter(ShopFlow.dialog(), "1234");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After the right PIN, the dialog that opens belongs to the tapped litecoin row.
        assertEquals("Payment Address for Litecoin", shadowOf(ShopFlow.dialog()).getTitle().toString());
        ShopFlow.answerDialog("LQTpS3VaYTjCr4s9Y1t5zbeY26zevf7Fb3", DialogInterface.BUTTON_NEUTRAL);
        Idle.until(() -> seller(owner).getAsJsonArray("CheckoutAltcoins").size() == 1);
        JsonObject ltc = seller(owner).getAsJsonArray("CheckoutAltcoins").get(0).getAsJsonObject();
        assertEquals("Litecoin", ltc.get("Name").getAsString());
        assertEquals("LQTpS3VaYTjCr4s9Y1t5zbeY26zevf7Fb3", ltc.get("PaymentAddress").getAsString());
        assertEquals(bitcoin, seller(owner).get("PaymentAddress").getAsString());
    }

    /** Types a PIN on the pad. */
    private static void enter(AlertDialog pad, String pin) {
        // The digit buttons are listed in order, so a digit's value is its index.
        int[] keys = {R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5, R.id.button6, R.id.button7,
            R.id.button8, R.id.button9};
        for (char c : pin.toCharArray()) {
            // c - '0' turns a digit character into that index, so '7' presses button7. A character
            // that is not a digit would fall outside the array.
            pad.findViewById(keys[c - '0']).performClick();
        }
    }

    /** Taps a time of the opening hours and sets it in the time picker. */
    private static void setTime(AlertDialog hours, int field, int hour, int minute) {
        hours.findViewById(field).performClick();
        // The tapped time field opens a TimePickerDialog, which becomes the latest dialog.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The main looper is idled so that the picker's callback has updated the field before the
        // caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Depth-first search that returns the first ListView in child order, or null when the tree has
    // none.
    private static ListView firstList(View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = firstList(((ViewGroup) v).getChildAt(i));
                if (l != null) {
                    return l;
                }
            }
        }
        return null;
    }

    static JsonObject seller(String login) throws Exception {
        // Returns the first seller of the user, read with the user's credentials, so each call
        // sees the current server state.
        return Backend.call("GET", "selleruser", login, Backend.PASSWORD, null).getAsJsonObject().getAsJsonArray("Sellers").get(0).getAsJsonObject();
    }
}

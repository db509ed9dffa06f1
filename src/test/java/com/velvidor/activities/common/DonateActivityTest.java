/*
 * Opens the donation screen from the home screen's menu and checks three ways the fixed donation
 * address is passed on: a bitcoin: URI for a wallet app, a clipboard copy made by tapping the QR
 * image, and a share chooser. All three run in one test on the same activity instance, reading
 * back Robolectric's recorded intents, clipboard and toasts.
 */
package com.velvidor.activities.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.ImageView;

import com.velvidor.AppTestRunner;
import com.velvidor.activities.buyer.SelectModeActivity;
import com.velvidor.browser.v1.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class DonateActivityTest {

    /**
     * The expected donation address, compared with the button text, the wallet URI, the clipboard
     * contents and the end of the shared text.
     */
    private static final String ADDRESS = "175tWpb8K1S7NmH4Zx6rewF9WQrcZv245W";

    /** Job 27, from the home screen's menu: the address opens a wallet with no amount, the QR copies it, Share sends it as text. */
    @Test
    public void userDonatesThroughAWalletTheClipboardOrASharedAddress() {
        SelectModeActivity home = Robolectric.buildActivity(SelectModeActivity.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.menu_buyer_donate);
        DonateActivity donate = Robolectric.buildActivity(DonateActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        Button address = (Button) donate.findViewById(R.id.btDonateAddress);
        assertEquals(ADDRESS, address.getText().toString());
        assertNotNull(((ImageView) donate.findViewById(R.id.ivQR)).getDrawable());

        address.performClick();
        ShadowActivity.IntentForResult wallet = shadowOf(donate).getNextStartedActivityForResult();
        // The wallet is started for a result with request code 10, and the address goes as a
        // bitcoin: URI with no amount.
        assertEquals(10, wallet.requestCode);
        assertEquals(Intent.ACTION_VIEW, wallet.intent.getAction());
        assertEquals("bitcoin:" + ADDRESS, wallet.intent.getDataString());
        // The same start also appears as the next plain started activity, and the assertion
        // expects it to be the identical intent.
        assertEquals(wallet.intent, shadowOf(donate).getNextStartedActivity());

        donate.findViewById(R.id.ivQR).performClick();
        ClipboardManager clipboard = (ClipboardManager) donate.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(ADDRESS, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Copying also shows a toast, which is checked by its exact text.
        assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast());

        donate.findViewById(R.id.btShareDonate).performClick();
        Intent chooser = shadowOf(donate).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Only the ending is checked: the shared text is some lead-in, then a newline, then the
        // address.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("\n" + ADDRESS));
    }
}

/*
 * Sends an order's receipt PDF to the print dialog screen and checks the JavaScript bridge its
 * WebView page reads: the MIME type, the title with the order number, the encoding and the file's
 * bytes as base64. It then fires page-load completion by hand to confirm a message-listener script
 * gets injected. Finally it posts messages through the bridge to see which one closes the screen.
 * Robolectric's native graphics mode is on for this class.
 */
package com.velvidor.activities.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;
import android.webkit.WebView;

import com.velvidor.AppTestRunner;
import com.velvidor.PrintingFlow;
import com.velvidor.activities.buyer.BuyerOrderDetailsActivity;
import com.velvidor.browser.v1.R;
import com.velvidor.helpers.PDFiTextHelper;
import com.velvidor.model.Order;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintDialogActivityTest {

    /**
     * The page URL the print screen is expected to load into its WebView.
     */
    private static final String DIALOG = "https://www.google.com/cloudprint/dialog.html";

    /** Job 20 before KitKat: the receipt button hands the invoice PDF to the cloud print dialog page, which closes the screen when done. */
    @Test
    public void receiptGoesToCloudPrintDialog() throws Exception {
        // nanoTime makes the login unique, so repeated runs do not meet a shop that already
        // exists.
        String login = "cloudprint" + System.nanoTime();
        PrintingFlow.shop(login);
        int id = PrintingFlow.order(null, PrintingFlow.product(login, "Main", "Mug", "12.50", null)).get("ID").getAsInt();
        BuyerOrderDetailsActivity details = PrintingFlow.openBuyerOrder(id);

        // Calls the helper directly with the order read from the details screen's private order
        // field, rather than tapping the receipt button.
        PDFiTextHelper.sentToVirtualPrinter(details, (Order) ReflectionHelpers.getField(details, "order"));
        Intent print = shadowOf(details).getNextStartedActivity();
        assertEquals(PrintDialogActivity.class.getName(), print.getComponent().getClassName());
        PrintDialogActivity dialog = Robolectric.buildActivity(PrintDialogActivity.class, print).setup().get();
        WebView page = (WebView) dialog.findViewById(R.id.wvPrintDialog);
        assertEquals(DIALOG, shadowOf(page).getLastLoadedUrl());

        PrintDialogActivity.PrintDialogJavaScriptInterface js =
                (PrintDialogActivity.PrintDialogJavaScriptInterface) shadowOf(page).getJavascriptInterface("AndroidPrintDialog");
        assertEquals("application/pdf", js.getType());
        assertEquals("RECEIPT for order #" + id, js.getTitle());
        assertEquals("base64", js.getEncoding());
        // The content is the whole PDF that the intent's data URI points to. Base64-decoding it
        // must give back exactly the file's bytes.
        assertArrayEquals(Files.readAllBytes(new File(print.getData().getPath()).toPath()), Base64.decode(js.getContent(), Base64.DEFAULT));

        // Robolectric does not finish page loads by itself, so onPageFinished is called by hand.
        // The screen reacts by loading a javascript: URL that adds a message listener.
        shadowOf(page).getWebViewClient().onPageFinished(page, DIALOG);
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("javascript:window.addEventListener('message'"));
        // Any message other than cp-dialog-on-close leaves the screen open; only that one finishes
        // it.
        js.onPostMessage("other");
        assertFalse(dialog.isFinishing());
        js.onPostMessage("cp-dialog-on-close");
        assertTrue(dialog.isFinishing());
    }
}

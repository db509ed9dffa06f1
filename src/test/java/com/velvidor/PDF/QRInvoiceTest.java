/*
 * Robolectric tests for the seller's QR sheet PDF, opened from the catalogs screen of a seller who
 * has logged in. One test reads every page's text and the widths of its pictures to check names,
 * truncation and page numbers; the other cuts the network for the first request and checks that a
 * later request succeeds. The pictures helper scans a page's resource dictionary for image
 * objects.
 */
package com.velvidor.PDF;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.velvidor.AppTestRunner;
import com.velvidor.Backend;
import com.velvidor.Idle;
import com.velvidor.PrintingFlow;
import com.velvidor.activities.buyer.Share;
import com.velvidor.browser.v1.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QRInvoiceTest {

    /** Job 39: the seller makes the QR sheet: logo, shop QR and name, then a labelled QR per catalog, product and location on numbered pages; long names are cut to 29 letters. */
    @Test
    public void sellerMakesQrSheet() throws Exception {
        String login = "qrsheet" + System.nanoTime();
        JsonObject seller = PrintingFlow.shop(login);
        PrintingFlow.product(login, "Gifts", "Vase", "9", null);
        // This name is longer than the 29-letter cut: "Hand-thrown stoneware teapot," is exactly
        // 29 characters, so "large" must drop.
        PrintingFlow.product(login, "Main", "Hand-thrown stoneware teapot, large", "30", null);
        Backend.call("POST", "location/", login, Backend.PASSWORD, "{\"name\":\"Front desk\"}");
        final Activity catalogs = PrintingFlow.openFromMenu(PrintingFlow.sellerLogsIn(login), R.id.menu_seller_catalogs);
        final ListView rows = (ListView) catalogs.findViewById(R.id.lvSellerCatalogs);
        // Waiting for the adapter makes sure the catalogs have loaded before the print button is
        // tapped.
        Idle.until(() -> rows.getAdapter() != null);

        catalogs.findViewById(R.id.lnr_qrcodeprint).performClick();
        Intent view = PrintingFlow.awaitStarted(catalogs);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        String name = seller.get("Name").getAsString();
        assertEquals(name + ".pdf", view.getData().getLastPathSegment());

        PdfReader pdf = new PdfReader(view.getData().getPath());
        // A tolerance of 0.1 points lets the width match A4 despite float rounding.
        assertEquals(PageSize.A4.getWidth(), pdf.getPageSize(1).getWidth(), 0.1);
        StringBuilder text = new StringBuilder();
        List<Integer> images = new ArrayList<Integer>();
        for (int page = 1; page <= pdf.getNumberOfPages(); page++) {
            text.append(PdfTextExtractor.getTextFromPage(pdf, page)).append('\n');
            pictures(pdf.getPageN(page).getAsDict(PdfName.RESOURCES), images);
        }
        for (String shown : new String[] {name, "Main", "Gifts", "Vase", "Hand-thrown stoneware teapot,", "Front desk", "Page No.1", "Page No.2"}) {
            assertTrue(shown + " in:\n" + text, text.toString().contains(shown));
        }
        // Checks the cut: the 29-letter prefix is shown above while the text past it is not.
        assertFalse(text.toString().contains("teapot, large"));
        // Sorting makes the comparison independent of page order and of the key order in each
        // XObject dictionary.
        Collections.sort(images);
        assertEquals("logo, a QR for each catalog (2), product (2) and location (1), shop QR", Arrays.asList(48, 95, 95, 95, 95, 95, 570), images);
    }

    /** Job 39: a QR sheet asked for while the products can't be fetched (a network failure) is not made; the next one lists them. */
    @Test
    public void qrSheetAfterAFailedFetchListsTheProducts() throws Exception {
        String login = "qrsheet" + System.nanoTime();
        PrintingFlow.shop(login);
        PrintingFlow.product(login, "Main", "Vase", "9", null);
        final Activity catalogs = PrintingFlow.openFromMenu(PrintingFlow.sellerLogsIn(login), R.id.menu_seller_catalogs);
        Idle.until(() -> ((ListView) catalogs.findViewById(R.id.lvSellerCatalogs)).getAdapter() != null);
        try (AutoCloseable down = Backend.offline()) {
            catalogs.findViewById(R.id.lnr_qrcodeprint).performClick();
            // The loading dialog is taken right after the tap; its closing marks that the failed
            // fetch has finished.
            Dialog loading = ShadowDialog.getLatestDialog();
            Idle.until(() -> !loading.isShowing());
        }
        assertEquals(catalogs.getString(R.string.error_code_10), ShadowToast.getTextOfLatestToast());
        catalogs.findViewById(R.id.lnr_qrcodeprint).performClick();
        PrintingFlow.awaitStarted(catalogs);
        // Share.Catalogs_menu is static text the app fills while building the sheet, so finding
        // Vase there shows the second fetch got the products.
        assertTrue(Share.Catalogs_menu.contains("Vase"));
    }

    /** The widths of the pictures drawn (each carries its transparency mask, which is an image too). */
    private static void pictures(PdfDictionary resources, List<Integer> widths) {
        // Pages without resources or without an XObject dictionary add no widths.
        PdfDictionary objects = resources == null ? null : resources.getAsDict(PdfName.XOBJECT);
        if (objects != null) {
            for (PdfName key : objects.getKeys()) {
                // getPdfObject resolves the indirect reference so the image's own dictionary can
                // be read.
                PdfDictionary object = (PdfDictionary) PdfReader.getPdfObject(objects.get(key));
                // Only image objects that carry an SMask are counted, so a picture and the image
                // that serves as its mask give one width, not two.
                if (PdfName.IMAGE.equals(object.getAsName(PdfName.SUBTYPE)) && object.get(PdfName.SMASK) != null) {
                    widths.add(object.getAsNumber(PdfName.WIDTH).intValue());
                }
            }
        }
    }
}

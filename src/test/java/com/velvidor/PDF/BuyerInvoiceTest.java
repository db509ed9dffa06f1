/*
 * Robolectric tests that seed the backend with a seller's shop, a product and an order, open the
 * buyer's order details for that order, tap the PDF button and read the invoice file back with
 * iText. The test reads the file from the path of the view intent's Uri, so the intent and the
 * file are checked together. Each test builds its own seller from a login with a nanoTime suffix,
 * so runs never reuse a shop.
 */
package com.velvidor.PDF;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.ImageRenderInfo;
import com.itextpdf.text.pdf.parser.PdfReaderContentParser;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.itextpdf.text.pdf.parser.RenderListener;
import com.itextpdf.text.pdf.parser.TextRenderInfo;
import com.itextpdf.text.pdf.parser.Vector;
import com.velvidor.AppTestRunner;
import com.velvidor.Backend;
import com.velvidor.PrintingFlow;
import com.velvidor.activities.buyer.BuyerOrderDetailsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * NATIVE graphics mode makes Robolectric use real Android graphics, so the canvas and bitmap work
 * the app does while drawing the PDF produces actual output.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BuyerInvoiceTest {

    /** Job 19: from the order details the buyer opens the invoice PDF (seller, buyer, items, fees, total), then shares it. */
    @Test
    public void buyerViewsAndSharesInvoice() throws Exception {
        // The nanoTime suffix gives each run a new login, so registering the seller never clashes
        // with an earlier run.
        String login = "invoice" + System.nanoTime();
        JsonObject seller = PrintingFlow.shop(login);
        JsonObject mug = PrintingFlow.product(login, "Main", "Mug", "12.50",
                "[{\"name\":\"Size\",\"isMultiple\":false,\"isRequired\":true,\"values\":[{\"attributeValue\":\"M\",\"additionalPrice\":0}]}]");
        // The fee JSON is passed in raw: a shipping fee of 5 is what makes "Shipping Fee:" appear
        // in the text checked below.
        int id = PrintingFlow.order("\"Fees\":[{\"Type\":\"shipping\",\"Amount\":\"5\"}]", mug).get("ID").getAsInt();
        BuyerOrderDetailsActivity details = PrintingFlow.openBuyerOrder(id);

        PrintingFlow.clickButton(details, "PDF");
        // getNextStartedActivity consumes the intent, so taking the view intent here leaves the
        // chooser as the next one for the Send PDF check.
        Intent view = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("Invoice" + id + ".pdf", view.getData().getLastPathSegment());
        // PdfReader opens the file at the Uri's path directly, which only works because the app
        // points the intent at a local file.
        PdfReader pdf = new PdfReader(view.getData().getPath());
        assertEquals(1, pdf.getNumberOfPages());
        String text = PdfTextExtractor.getTextFromPage(pdf, 1);
        // Each string is searched as a substring of the whole page text, so it passes wherever on
        // the page iText extracts it.
        for (String shown : new String[] {"INVOICE", seller.get("Name").getAsString(), "1 Main St", "Springfield IL 62701 US", "Ann Buyer", "2 Elm St",
                "Dover DE", "Mug", "Size : M", "Shipping Fee:", "Total:", "Page No. 1"}) {
            assertTrue(shown + " in:\n" + text, text.contains(shown));
        }

        PrintingFlow.clickButton(details, "Send PDF");
        Intent chooser = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real share intent in EXTRA_INTENT, so the send action and type are
        // read from that inner intent.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        // The shared stream must be the same Uri that was viewed, meaning the share sends the
        // invoice just made.
        assertEquals(view.getData(), (Uri) send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** An order picked up at the shop bills to the pickup location instead of a buyer address. */
    @Test
    public void pickupInvoiceBillsToTheLocation() throws Exception {
        String login = "pickup" + System.nanoTime();
        PrintingFlow.shop(login);
        JsonObject mug = PrintingFlow.product(login, "Main", "Mug", "12.50", null);
        JsonObject desk = null;
        // The loop leaves desk holding the last entry of the returned Locations array; an empty
        // array would leave it null and fail on the next line.
        for (JsonElement l : Backend.call("POST", "location/", login, Backend.PASSWORD, "{\"name\":\"Front desk\"}").getAsJsonObject().getAsJsonArray("Locations")) {
            desk = l.getAsJsonObject();
        }
        int id = PrintingFlow.order("\"sellerlocationid\":\"" + desk.get("ID").getAsString() + "\"", mug).get("ID").getAsInt();
        BuyerOrderDetailsActivity details = PrintingFlow.openBuyerOrder(id);

        PrintingFlow.clickButton(details, "PDF");
        // Only page 1 is read, since a one-item order's invoice fits there.
        String text = PdfTextExtractor.getTextFromPage(new PdfReader(shadowOf(details).getNextStartedActivity().getData().getPath()), 1);
        assertTrue(text, text.contains("Bill to: Front desk"));
        assertFalse(text, text.contains("Ann Buyer"));
    }

    /** A long order's invoice goes on over pages: every item and the total are drawn inside the page, no lower than its page number. */
    @Test
    public void longInvoiceKeepsEveryRowOnThePage() throws Exception {
        String login = "long" + System.nanoTime();
        PrintingFlow.shop(login);
        JsonObject[] lines = new JsonObject[45];
        // Arrays.fill puts the same product in all 45 slots, giving one order with 45 lines of the
        // same Mug.
        Arrays.fill(lines, PrintingFlow.product(login, "Main", "Mug", "12.50", null));
        BuyerOrderDetailsActivity details = PrintingFlow.openBuyerOrder(PrintingFlow.order(null, lines).get("ID").getAsInt());

        PrintingFlow.clickButton(details, "PDF");
        PdfReader pdf = new PdfReader(shadowOf(details).getNextStartedActivity().getData().getPath());
        final List<String> texts = new ArrayList<String>();
        for (int page = 1; page <= pdf.getNumberOfPages(); page++) {
            new PdfReaderContentParser(pdf).processContent(page, new RenderListener() {
                public void renderText(TextRenderInfo text) {
                    // Vector.I2 is the y coordinate of the baseline start; in PDF user space y
                    // grows upward from the page bottom, so the lower bound is the floor every
                    // text must stay above.
                    float y = text.getBaseline().getStartPoint().get(Vector.I2);
                    assertTrue(text.getText() + " at y=" + y, y >= 25 && y <= 792);
                    texts.add(text.getText());
                }

                public void beginTextBlock() {
                }

                public void endTextBlock() {
                }

                public void renderImage(ImageRenderInfo image) {
                }
            });
        }
        // Text chunks are compared whole, so 45 exact "Mug" strings across all pages means no item
        // row was lost at a page break.
        assertEquals(45, texts.stream().filter("Mug"::equals).count());
        assertTrue(texts.contains("Total:"));
    }
}

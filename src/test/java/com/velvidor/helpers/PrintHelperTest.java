/*
 * Checks receipt printing from the buyer's order details. PrintManager.print is shadowed by
 * SystemPrintDialog, which captures the job name and the PrintDocumentAdapter instead of showing a
 * dialog. The test then drives that adapter in three steps: a layout with an already cancelled
 * signal, a normal layout, and a write into a temporary file. The written file is compared byte
 * for byte with the invoice PDF the app saved. Native graphics mode lets real PDF drawing take
 * place.
 */
package com.velvidor.helpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import com.velvidor.AppTestRunner;
import com.velvidor.PrintingFlow;
import com.velvidor.activities.buyer.BuyerOrderDetailsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.nio.file.Files;

@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PrintHelperTest.SystemPrintDialog.class)
public class PrintHelperTest {

    /** Job 20: the receipt goes to Android printing; a layout the user cancels is reported so, then the invoice PDF is laid out and written as it is. */
    @Test
    public void buyerPrintsReceipt() throws Exception {
        String login = "receipt" + System.nanoTime();
        PrintingFlow.shop(login);
        int id = PrintingFlow.order(null, PrintingFlow.product(login, "Main", "Mug", "12.50", null)).get("ID").getAsInt();
        BuyerOrderDetailsActivity details = PrintingFlow.openBuyerOrder(id);
        // The static capture is cleared so that an adapter left from another test cannot satisfy
        // the assertions.
        SystemPrintDialog.adapter = null;

        PrintingFlow.clickButton(details, "Receipt");
        assertEquals("Receipt for order #" + id, SystemPrintDialog.jobName);

        final boolean[] cancelled = new boolean[1];
        CancellationSignal userCancels = new CancellationSignal();
        // The signal is cancelled before onLayout runs, so the adapter must notice a cancellation
        // that is already set and report onLayoutCancelled.
        userCancels.cancel();
        SystemPrintDialog.adapter.onLayout(null, new PrintAttributes.Builder().build(), userCancels,
                new PrintDocumentAdapter.LayoutResultCallback() {
                    @Override
                    public void onLayoutCancelled() {
                        cancelled[0] = true;
                    }
                }, null);
        assertTrue(cancelled[0]);

        final PrintDocumentInfo[] laidOut = new PrintDocumentInfo[1];
        SystemPrintDialog.adapter.onLayout(null, new PrintAttributes.Builder().build(), new CancellationSignal(),
                new PrintDocumentAdapter.LayoutResultCallback() {
                    @Override
                    public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                        laidOut[0] = info;
                    }
                }, null);
        assertEquals("Receipt for order #" + id, laidOut[0].getName());
        assertEquals(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT, laidOut[0].getContentType());

        // A temporary file receives the written pages through a read-write descriptor, which
        // try-with-resources closes before the bytes are read.
        File spooled = File.createTempFile("spool", ".pdf");
        final PageRange[][] written = new PageRange[1][];
        try (ParcelFileDescriptor out = ParcelFileDescriptor.open(spooled, ParcelFileDescriptor.MODE_READ_WRITE)) {
            SystemPrintDialog.adapter.onWrite(new PageRange[] {PageRange.ALL_PAGES}, out, new CancellationSignal(),
                    new PrintDocumentAdapter.WriteResultCallback() {
                        @Override
                        public void onWriteFinished(PageRange[] pages) {
                            written[0] = pages;
                        }
                    });
        }
        assertArrayEquals(new PageRange[] {PageRange.ALL_PAGES}, written[0]);
        // The invoice is saved under external storage and named after the order id. The size check
        // rules out an empty file, and identical bytes show the adapter writes that file
        // unchanged.
        byte[] invoice = Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "VelviDor/PDF/Invoice" + id + ".pdf").toPath());
        assertTrue(invoice.length > 1000);
        assertArrayEquals(invoice, Files.readAllBytes(spooled.toPath()));
    }

    /** Android's print dialog (another program): it takes the job and its document adapter. */
    @Implements(PrintManager.class)
    public static class SystemPrintDialog {
        /**
         * Static because Robolectric creates shadow instances itself, so the test reads the
         * captured values through the class.
         */
        static String jobName;
        static PrintDocumentAdapter adapter;

        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            jobName = printJobName;
            adapter = documentAdapter;
            // Returning null hands no PrintJob back to the caller.
            return null;
        }
    }
}

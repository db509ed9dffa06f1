/*
 * UI tests for the QR dialog, run under Robolectric with native graphics so that the dialog's
 * bitmap holds real pixels ZXing can read back. The first test opens the dialog from the seller's
 * catalogs screen and checks the shown name and the decoded address. It then shares the image and
 * hands the share intent to SharePrintActivity, stopping once a ticket reaches the paired
 * printer's stream. The second test opens the dialog from a catalog row and from a buyer order
 * row. Both read the encoded text through qrText, so they check what a scanner would get rather
 * than comparing images.
 */
package com.velvidor.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.velvidor.AppTestRunner;
import com.velvidor.Idle;
import com.velvidor.PrintingFlow;
import com.velvidor.activities.buyer.BuyerOrderListActivity;
import com.velvidor.activities.buyer.SelectModeActivity;
import com.velvidor.browser.v1.R;
import com.velvidor.bt_print.SharePrintActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;

@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QRHelperTest {

    /** Job 38: the seller shows the shop's QR code (its address) from the catalogs screen, shares it and picks the app's ticket printer as target. */
    @Test
    public void sellerShowsAndSharesShopQr() throws Exception {
        // The nanoTime suffix gives every run a login not used before, so the shop registered next
        // is a new one.
        String login = "qrshop" + System.nanoTime();
        JsonObject seller = PrintingFlow.shop(login);
        final Activity catalogs = PrintingFlow.openFromMenu(PrintingFlow.sellerLogsIn(login), R.id.menu_seller_catalogs);
        final ListView rows = (ListView) catalogs.findViewById(R.id.lvSellerCatalogs);
        // The QR button is clicked only after the list has its adapter, that is, after the
        // catalogs screen has loaded.
        Idle.until(() -> rows.getAdapter() != null);

        catalogs.findViewById(R.id.lnr_seller_qr).performClick();
        // getLatestDialog returns the dialog shown last, so this relies on the QR dialog being the
        // most recent one.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(seller.get("Name").getAsString(), ((TextView) dialog.findViewById(R.id.tvEntityName)).getText().toString());
        // Compares the decoded QR text, not the picture: the code must carry the shop's Address
        // exactly.
        assertEquals(seller.get("Address").getAsString(), qrText((ImageView) dialog.findViewById(R.id.fullimage)));

        dialog.findViewById(R.id.btnQRShare).performClick();
        // getNextStartedActivity takes the recorded intent off Robolectric's queue; the share
        // button starts a chooser, and its wrapped EXTRA_INTENT holds the actual send.
        Intent chooser = shadowOf(catalogs).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
        assertEquals(seller.get("Name").getAsString(), share.getStringExtra(Intent.EXTRA_TEXT));
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image is shared as a content URI rather than as a file path.
        assertEquals("content", image.getScheme());

        ByteArrayOutputStream paper = PrintingFlow.printerReceives(PrintingFlow.pairPrinter());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        PrintingFlow.startPrintService();
        // The chooser itself is not clicked; the wrapped send intent is handed straight to
        // SharePrintActivity, as if the app had been chosen as the target.
        Activity print = Robolectric.buildActivity(SharePrintActivity.class, share).setup().get();
        assertEquals(seller.get("Name").getAsString(), ((TextView) print.findViewById(R.id.tvSharePrintText)).getText().toString());
        PrintingFlow.clickButton(print, "Print");
        PrintingFlow.pickPrinter(print, true);
        // awaitTicket returns the bytes written to the stream that printerReceives set up for the
        // paired printer.
        byte[] ticket = PrintingFlow.awaitTicket(paper);
        assertEquals(48, ticket[4]);
        // Bytes 6 and 7 form a little-endian 16-bit value: for example, 0x80 and 0x01 give 128 +
        // (1 << 8) = 384. The & 0xFF undoes Java's signed bytes, so 0x80 counts as 128, not -128.
        assertEquals(384, (ticket[6] & 0xFF) + ((ticket[7] & 0xFF) << 8));
    }

    /** Job 38 from list rows: a catalog's QR shows its name (shared as "name from shop"), a buyer order's "Order #: id"; each encodes its address; Close dismisses. */
    @Test
    public void listRowsShowTheirEntityQr() throws Exception {
        String login = "qrrows" + System.nanoTime();
        JsonObject seller = PrintingFlow.shop(login);
        JsonObject order = PrintingFlow.order(null, PrintingFlow.product(login, "Gifts", "Vase", "9", null));

        final Activity catalogs = PrintingFlow.openFromMenu(PrintingFlow.sellerLogsIn(login), R.id.menu_seller_catalogs);
        final ListView catalogRows = (ListView) catalogs.findViewById(R.id.lvSellerCatalogs);
        // Waits for at least two child views, since the Gifts catalog is expected in the last row.
        Idle.until(() -> catalogRows.getAdapter() != null && catalogRows.getChildCount() >= 2);
        // Takes the last adapter position for Gifts, so two catalogs give position 1; the item's
        // Name is asserted next, so a different order fails clearly.
        int gifts = catalogRows.getAdapter().getCount() - 1;
        assertEquals("Gifts", ((com.velvidor.model.Catalog) catalogRows.getAdapter().getItem(gifts)).Name);
        // Uses the adapter position as a child index, which matches only while the list shows its
        // rows from position 0.
        catalogRows.getChildAt(gifts).findViewById(R.id.btnQrPopup).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Gifts", ((TextView) dialog.findViewById(R.id.tvEntityName)).getText().toString());
        assertEquals(((com.velvidor.model.Catalog) catalogRows.getAdapter().getItem(gifts)).Address, qrText((ImageView) dialog.findViewById(R.id.fullimage)));
        dialog.findViewById(R.id.btnQRShare).performClick();
        Intent share = shadowOf(catalogs).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // A catalog is shared with the text "<catalog> from <shop name>", unlike the shop QR,
        // which shares the bare shop name.
        assertEquals("Gifts from " + seller.get("Name").getAsString(), share.getStringExtra(Intent.EXTRA_TEXT));
        dialog.findViewById(R.id.btnQRClose).performClick();
        assertFalse(dialog.isShowing());

        SelectModeActivity home = Robolectric.buildActivity(SelectModeActivity.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.menu_buyer_orders);
        // The buyer orders list is built from the intent that the menu click started, so it gets
        // the same extras the app sent.
        BuyerOrderListActivity list = Robolectric.buildActivity(BuyerOrderListActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        final ListView orderRows = (ListView) list.findViewById(R.id.lvOrders);
        final int id = order.get("ID").getAsInt();
        // rowOf gives a negative index until the order's row appears; its result is reused below
        // as a child index.
        Idle.until(() -> PrintingFlow.rowOf(orderRows, id) >= 0);
        orderRows.getChildAt(PrintingFlow.rowOf(orderRows, id)).findViewById(R.id.btnQrPopup).performClick();
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("Order #: " + id, ((TextView) dialog.findViewById(R.id.tvEntityName)).getText().toString());
        assertEquals(order.get("Address").getAsString(), qrText((ImageView) dialog.findViewById(R.id.fullimage)));
    }

    /** What a QR scanner reads from the shown image. */
    static String qrText(ImageView image) throws Exception {
        // Throws ClassCastException if the ImageView holds anything but a BitmapDrawable.
        Bitmap qr = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        // Copies every pixel as an ARGB int, with the bitmap width as the row stride.
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // RGBLuminanceSource turns the pixels into gray levels and HybridBinarizer thresholds them
        // to black and white. QRCodeReader.decode throws NotFoundException when it finds no code,
        // which fails the test.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
    }
}

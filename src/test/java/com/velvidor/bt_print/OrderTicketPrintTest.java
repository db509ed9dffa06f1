package com.velvidor.bt_print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.velvidor.AppTestRunner;
import com.velvidor.Idle;
import com.velvidor.PrintingFlow;
import com.velvidor.activities.buyer.BuyerActivity;
import com.velvidor.activities.buyer.BuyerOrderComplete;
import com.velvidor.activities.buyer.BuyerOrderDetailsActivity;
import com.velvidor.browser.v1.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;

@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OrderTicketPrintTest {

    /** Job 21: the buyer prints the order details ticket; refusing Bluetooth first prints nothing, then the printer is picked. */
    @Test
    public void buyerPrintsOrderDetailsTicketOnPickedPrinter() throws Exception {
        String login = "ticket" + System.nanoTime();
        PrintingFlow.shop(login);
        JsonObject order = PrintingFlow.order(null, PrintingFlow.product(login, "Main", "Mug", "12.50", null));
        BluetoothDevice printer = PrintingFlow.pairPrinter();
        ByteArrayOutputStream paper = PrintingFlow.printerReceives(printer);
        final BuyerOrderDetailsActivity details = PrintingFlow.openBuyerOrder(order.get("ID").getAsInt());

        shadowOf(details).clickMenuItem(R.id.print_order_details);
        PrintingFlow.answerEnableRequest(details, false);
        assertEquals("BlueTooth not enable", ShadowToast.getTextOfLatestToast());
        assertEquals(0, paper.size());

        shadowOf(details).clickMenuItem(R.id.print_order_details);
        PrintingFlow.answerEnableRequest(details, true);
        PrintingFlow.pickPrinter(details, true);
        byte[] ticket = PrintingFlow.awaitTicket(paper);

        Bitmap drawn = BitmapFactory.decodeFile(new File(Environment.getExternalStorageDirectory(), "VelviDor/print/bit_happy_print.PNG").getPath());
        assertEquals(384, drawn.getWidth());
        assertEquals(0x1D, ticket[0]);
        assertEquals(0x76, ticket[1]);
        assertEquals(48, ticket[4]);
        assertEquals(drawn.getHeight(), (ticket[6] & 0xFF) + ((ticket[7] & 0xFF) << 8));
        assertEquals(8 + 48 * drawn.getHeight(), ticket.length);
        int dark = 0;
        for (int i = 8; i < ticket.length; i++) {
            dark += Integer.bitCount(ticket[i] & 0xFF);
        }
        assertTrue("the ticket has print on it", dark > 1000);
    }

    /** Job 21 at checkout: the pay step prints the order (with its QR) and the payment, the completion screen the receipt; the link made once serves all three. */
    @Test
    public void payStepAndCompletionPrintOnTheConnectedPrinter() throws Exception {
        String login = "paystep" + System.nanoTime();
        PrintingFlow.shop(login);
        int orderId = PrintingFlow.order(null, PrintingFlow.product(login, "Main", "Lamp", "40", null)).get("ID").getAsInt();
        ByteArrayOutputStream paper = PrintingFlow.printerReceives(PrintingFlow.pairPrinter());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BuyerOrderDetailsActivity details = PrintingFlow.openBuyerOrder(orderId);
        details.findViewById(R.id.btnMakePayments).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Activity checkout = PrintingFlow.open(PrintingFlow.awaitStarted(details));
        final LinearLayout coins = (LinearLayout) checkout.findViewById(R.id.vButtonContainer);
        Idle.until(() -> coins.getChildCount() > 0);
        coins.getChildAt(0).findViewById(R.id.llCheckoutWrapper).performClick();
        Activity payStep = PrintingFlow.open(PrintingFlow.awaitStarted(checkout));

        PrintingFlow.clickButton(payStep, "Print order");
        PrintingFlow.pickPrinter(payStep, true);
        assertTrue("the order ticket carries the 384-dot QR code", rows(PrintingFlow.awaitTicket(paper)) > 384);
        paper.reset();
        PrintingFlow.clickButton(payStep, "Print payment");
        assertTrue("the payment ticket is text only", rows(PrintingFlow.awaitTicket(paper)) < 384);
        assertNull(shadowOf(payStep).getNextStartedActivityForResult());
        paper.reset();

        AppTestRunner.server().receivePayment(orderId, "tx" + orderId, null, 1);
        final Intent[] next = new Intent[1];
        Idle.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return (next[0] = shadowOf(payStep).getNextStartedActivity()) != null;
        });
        Activity complete = PrintingFlow.open(next[0]);
        assertEquals(BuyerOrderComplete.class, complete.getClass());
        PrintingFlow.clickButton(complete, "Print receipt");
        assertTrue("the receipt carries the order's QR code", rows(PrintingFlow.awaitTicket(paper)) > 384);
        assertNull(shadowOf(complete).getNextStartedActivityForResult());
    }

    /** Job 21 in the cart: the buyer adds a product with one click, opens the cart and prints its summary on the connected printer. */
    @Test
    public void cartPrintsOrderSummary() throws Exception {
        String login = "cart" + System.nanoTime();
        JsonObject seller = PrintingFlow.shop(login);
        PrintingFlow.product(login, "Main", "Kettle", "25", null);
        ByteArrayOutputStream paper = PrintingFlow.printerReceives(PrintingFlow.pairPrinter());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        PrintingFlow.startPrintService();
        Intent slide = new Intent(RuntimeEnvironment.getApplication(), BuyerActivity.class);
        slide.setAction("action_find_seller");
        slide.putExtra("id", seller.get("Address").getAsString());
        final BuyerActivity shop = (BuyerActivity) PrintingFlow.open(slide);
        Idle.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return shop.findViewById(R.id.btnOneClick) != null && shop.findViewById(R.id.btnOneClick).getVisibility() == View.VISIBLE;
        });
        shop.findViewById(R.id.btnOneClick).performClick();
        shop.findViewById(R.id.cart).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        shadowOf(shop).clickMenuItem(R.id.print_order_summary);
        PrintingFlow.pickPrinter(shop, true);
        assertEquals("1", ((TextView) shop.findViewById(R.id.qty_text)).getText().toString());
        assertTrue("the summary lists the kettle", rows(PrintingFlow.awaitTicket(paper)) > 280);
    }

    private static int rows(byte[] ticket) {
        return (ticket[6] & 0xFF) + ((ticket[7] & 0xFF) << 8);
    }
}

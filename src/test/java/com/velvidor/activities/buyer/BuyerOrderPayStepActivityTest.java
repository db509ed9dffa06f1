/*
 * Exercises the crypto payment step from start to finish. payStep checks out two of a product,
 * picks a coin and returns once the invoice's QR code is drawn. The tests then read the invoice
 * through CheckoutFlow.lastOrder and drive the screen's buttons. The backend status moves from
 * Incomplete on creation to Unpaid on Pay or Pay on other device. The test server's receivePayment
 * is picked up by the screen's own polling, which finishes it. wallet picks the wallet's view
 * intent out of the started activities, and results are returned with receiveResult. The totals
 * follow from 0.0005 BTC for $20, and 0.25 LTC for $20 at $80.
 */
package com.velvidor.activities.buyer;

import static com.velvidor.CheckoutFlow.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.velvidor.AppTestRunner;
import com.velvidor.Backend;
import com.velvidor.CheckoutFlow;
import com.velvidor.Idle;
import com.velvidor.Screens;
import com.velvidor.browser.v1.R;
import com.velvidor.customControls.BTCPriceTextView;
import com.velvidor.model.Seller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInstrumentation;

import java.util.TimeZone;

/** Job 13: a buyer pays with a crypto invoice (POST Order/, QR, polling, the wallet) and sees the completion screen. */
@RunWith(AppTestRunner.class)
public class BuyerOrderPayStepActivityTest {

    /** The invoice is created and shown; a cancelled wallet changes nothing; the wallet's transaction, once on the chain, completes the order. */
    @Test
    public void walletPaymentCompletesTheOrder() throws Exception {
        String login = "pay" + System.nanoTime();
        CheckoutFlow.shop(login);
        JsonObject tea = CheckoutFlow.product(login, "Tea", "10", null);

        // payStep returns only after the QR image is set, so the invoice already exists on the
        // backend.
        final BuyerOrderPayStepActivity pay = payStep(tea, "btc");
        JsonObject order = CheckoutFlow.lastOrder();
        int id = order.get("ID").getAsInt();
        // A fresh invoice is Incomplete, and tapping Pay below turns it Unpaid before the wallet
        // opens.
        assertEquals("Incomplete", order.getAsJsonObject("Status").get("StatusName").getAsString());
        assertEquals(login + " shop", text(pay, R.id.tvPayOrderBusinessName));
        // $20 for two teas comes to 0.0005 BTC, that is $40,000 per coin.
        assertEquals("0.0005 BTC", text(pay, R.id.tvPayOrderTotal));
        assertEquals("$20.00", text(pay, R.id.tvPayOrderTotalCustom));

        CheckoutFlow.tap(pay, "Pay");
        ShadowActivity.IntentForResult wallet = wallet(pay);
        // The wallet is asked through a bitcoin: URI holding the invoice's temporary address and
        // the coin amount.
        assertEquals("bitcoin:" + order.get("TempPaymentAddress").getAsString() + "?amount=0.0005", wallet.intent.getDataString());
        assertEquals("Unpaid", CheckoutFlow.lastOrder().getAsJsonObject("Status").get("StatusName").getAsString());

        // A cancelled wallet result leaves the Pay button as it was, ready for another try.
        shadowOf(pay).receiveResult(wallet.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Pay", text(pay, R.id.btnOrderPay));
        assertTrue(pay.findViewById(R.id.btnOrderPay).isEnabled());

        // A result carrying transaction_hash moves the screen to waiting: the button text changes
        // and the button stays disabled until the payment is seen.
        shadowOf(pay).receiveResult(wallet.intent, Activity.RESULT_OK, new Intent().putExtra("transaction_hash", "tx" + id));
        assertEquals("Waiting for payment", text(pay, R.id.btnOrderPay));
        assertFalse(pay.findViewById(R.id.btnOrderPay).isEnabled());

        // The payment is recorded only on the test server, and the screen learns of it through its
        // own polling, hence pollUntil.
        AppTestRunner.server().receivePayment(id, "tx" + id, null, 1);
        CheckoutFlow.pollUntil(pay::isFinishing);
        Intent done = CheckoutFlow.started(pay, BuyerOrderComplete.class);
        // assertEquals on the whole flag set means the completion intent carries no other flags.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, done.getFlags());
        // Started activities are not run, so the completion screen is built from the recorded
        // intent.
        BuyerOrderComplete complete = Robolectric.buildActivity(BuyerOrderComplete.class, done).setup().get();
        assertEquals("OrderID: " + id, text(complete, R.id.tvPayOrderNumber));
        assertEquals("$20.00", text(complete, R.id.tvPayOrderTotal));
        assertEquals("0.0005 BTC", text(complete, R.id.tvPayOrderTotalBTC));
        assertNotNull(((ImageView) complete.findViewById(R.id.qrCode)).getDrawable());

        complete.findViewById(R.id.tvPaidOrderTX).performClick();
        // The transaction link opens a view intent whose address ends with the hash.
        assertEquals("https://insight.bitpay.com/tx/tx" + id, shadowOf(complete).getNextStartedActivity().getDataString());
        CheckoutFlow.tap(complete, "Order details");
        final BuyerOrderDetailsActivity details = CheckoutFlow.next(complete, BuyerOrderDetailsActivity.class);
        // The details screen opens with the refresh action, and its status is polled until the
        // backend's Paid shows.
        assertEquals(BuyerOrderDetailsActivity.ACTION_REFRESH_ORDER, details.getIntent().getAction());
        Idle.until(() -> "Paid".equals(text(details, R.id.tvOrderDetailsStatus)));
        // The same complete instance is still used after details started, for its My orders
        // button.
        CheckoutFlow.tap(complete, "My orders");
        CheckoutFlow.started(complete, BuyerOrderListActivity.class);
    }

    /** Cancel deletes the invoice and returns to the shop; Back before any payment choice cancels it too and closes the screen. */
    @Test
    public void cancelAndBackDeleteTheInvoice() throws Exception {
        String login = "cancel" + System.nanoTime();
        CheckoutFlow.shop(login);
        JsonObject tea = CheckoutFlow.product(login, "Tea", "10", null);

        BuyerOrderPayStepActivity pay = payStep(tea, "btc");
        int id = CheckoutFlow.lastOrder().get("ID").getAsInt();
        // Cancel order goes back to the shop screen, passing the seller as seller_obj, and deletes
        // the invoice.
        CheckoutFlow.tap(pay, "Cancel order");
        Intent shop = CheckoutFlow.started(pay, BuyerActivity.class);
        assertEquals(BuyerActivity.ACTION_SELLER_FOUND, shop.getAction());
        assertEquals(login + " shop", ((Seller) shop.getSerializableExtra("seller_obj")).Name);
        assertGone(id);

        final BuyerOrderPayStepActivity again = payStep(tea, "btc");
        id = CheckoutFlow.lastOrder().get("ID").getAsInt();
        // onKeyDown is called directly with a Back press. The screen does not finish at once, so
        // finishing is awaited before checking that the invoice is gone.
        again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Idle.until(again::isFinishing);
        assertGone(id);
    }

    /**
     * Pay on other device marks the invoice unpaid and waits; Pay later keeps it unpaid and opens the order list. An altcoin
     * goes to its own wallet, asking for the amount at that coin's rate ($20 at $80 a litecoin).
     */
    @Test
    public void payOnOtherDeviceOrLaterKeepsTheInvoiceUnpaid() throws Exception {
        String login = "later" + System.nanoTime();
        // The second argument adds raw JSON fields to the shop: a bitcoin payment address and one
        // Litecoin entry open for checkout, which gives the ltc coin row.
        CheckoutFlow.shop(login, "\"PaymentAddress\":\"" + CheckoutFlow.BTC_ADDRESS + "\","
                + "\"checkoutAltcoins\":[{\"name\":\"Litecoin\",\"paymentAddress\":\"LTC-address-of-the-shop\",\"checkoutAvailable\":true}]");
        JsonObject tea = CheckoutFlow.product(login, "Tea", "10", null);

        final BuyerOrderPayStepActivity pay = payStep(tea, "ltc");
        assertEquals("Litecoin", CheckoutFlow.lastOrder().get("CheckoutCurrency").getAsString());
        CheckoutFlow.tap(pay, "Pay on other device");
        // Pay on other device disables its own button once the invoice is marked, and the wait
        // covers that round trip.
        Idle.until(() -> !pay.findViewById(R.id.btnOrderPayOtherDevice).isEnabled());
        assertEquals("Waiting for payment", text(pay, R.id.btnOrderPayOtherDevice));
        assertEquals("Unpaid", CheckoutFlow.lastOrder().getAsJsonObject("Status").get("StatusName").getAsString());

        CheckoutFlow.tap(pay, "Pay");
        // The litecoin: URI asks for 20 / 80 = 0.25 of the coin, and Pay still opens the wallet
        // after Pay on other device.
        assertEquals("litecoin:" + CheckoutFlow.lastOrder().get("TempPaymentAddress").getAsString() + "?amount=0.25", wallet(pay).intent.getDataString());

        // Pay later finishes this screen and opens the order list while the status stays Unpaid.
        CheckoutFlow.tap(pay, "Pay later");
        CheckoutFlow.started(pay, BuyerOrderListActivity.class);
        assertTrue(pay.isFinishing());
        assertEquals("Unpaid", CheckoutFlow.lastOrder().getAsJsonObject("Status").get("StatusName").getAsString());
    }

    /**
     * The invoice counts down in minutes whatever the time zone; the payment check rests while the screen is paused (a reply
     * still on its way included), starts again on resume and goes on after failed polls and a lost network.
     */
    @Test
    public void paymentCheckRestsWhilePausedAndOutlivesFailures() throws Exception {
        String login = "poll" + System.nanoTime();
        CheckoutFlow.shop(login);
        JsonObject tea = CheckoutFlow.product(login, "Tea", "10", null);
        // The default zone is JVM-wide, so it is saved here and restored in finally for the tests
        // that follow.
        TimeZone zone = TimeZone.getDefault();
        // Kolkata is offset by five and a half hours, so a countdown that mixed local and UTC time
        // would show hours instead of 04 or 05 minutes.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        final BuyerOrderPayStepActivity pay;
        try {
            pay = payStep(tea, "btc");
            // The timer text is the assertion message, so a failure shows what was on screen.
            assertTrue(text(pay, R.id.tvOrderTimer), text(pay, R.id.tvOrderTimer).matches("0[45]:\\d\\d"));
        } finally {
            TimeZone.setDefault(zone);
        }

        // While the Failing backend is open, its connection count shows each poll, and reaching
        // two connections shows polling went on after a failed one.
        try (final Backend.Failing down = new Backend.Failing()) {
            CheckoutFlow.pollUntil(() -> down.connections() >= 2);
            // The first 2 seconds after onPause are left out, which leaves room for a reply
            // already on its way. Only then is the count taken.
            ShadowInstrumentation.getInstrumentation().callActivityOnPause(pay);
            CheckoutFlow.waitSeconds(2);
            final int paused = down.connections();
            CheckoutFlow.waitSeconds(3);
            // No new connections in the next 3 seconds show that polling rests while paused.
            assertEquals(paused, down.connections());
            ShadowInstrumentation.getInstrumentation().callActivityOnResume(pay);
            // Resuming must restart polling, seen as the count growing past the paused value.
            CheckoutFlow.pollUntil(() -> down.connections() > paused);
        }
        // Three seconds offline come first, and the payment below must still be picked up
        // afterwards.
        try (AutoCloseable offline = Screens.offline()) {
            CheckoutFlow.waitSeconds(3);
        }
        int id = CheckoutFlow.lastOrder().get("ID").getAsInt();
        AppTestRunner.server().receivePayment(id, "tx" + id, null, 1);
        CheckoutFlow.pollUntil(pay::isFinishing);
    }

    /** A price view inflated with a layout's text shows it as a price. */
    @Test
    public void priceViewTakesTheTextOfItsLayout() {
        BTCPriceTextView price = new BTCPriceTextView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.text, "0.5").build());
        // Non-breaking spaces become plain ones, so the check does not depend on which space the
        // view puts before the unit.
        assertEquals("0.5 BTC", price.getText().toString().replace('\u00a0', ' '));
    }

    /** From the launcher: scan the product, add two, check out and tap the coin; the pay step opens once its invoice is created. */
    private static BuyerOrderPayStepActivity payStep(JsonObject product, String ticker) throws Exception {
        // The 2 is the quantity added, which gives the $20 the tests check.
        BuyerOrderCheckoutListActivity list = CheckoutFlow.checkout(product.get("Address").getAsString(), 2, BuyerOrderCheckoutListActivity.class);
        // The coin row matching the ticker is clicked through its wrapper view, which starts the
        // pay step.
        CheckoutFlow.coin(CheckoutFlow.coins(list), ticker).findViewById(R.id.llCheckoutWrapper).performClick();
        final BuyerOrderPayStepActivity pay = CheckoutFlow.next(list, BuyerOrderPayStepActivity.class);
        // The QR image appears only once the invoice is created, so it marks the step as ready.
        Idle.until(() -> ((ImageView) pay.findViewById(R.id.qrCode)).getDrawable() != null);
        return pay;
    }

    private static ShadowActivity.IntentForResult wallet(final BuyerOrderPayStepActivity pay) throws Exception {
        // A one-element array carries the match out of the lambda, which can capture only
        // effectively final variables.
        final ShadowActivity.IntentForResult[] found = new ShadowActivity.IntentForResult[1];
        Idle.until(() -> {
            // Each getNextStartedActivityForResult call consumes an entry, so intents that are not
            // view intents are dropped during the search.
            for (ShadowActivity.IntentForResult r = shadowOf(pay).getNextStartedActivityForResult(); r != null; r = shadowOf(pay).getNextStartedActivityForResult()) {
                if (Intent.ACTION_VIEW.equals(r.intent.getAction())) {
                    found[0] = r;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static void assertGone(int orderId) throws Exception {
        try {
            // Backend.call fails with an AssertionError on an error answer, and a 404 means the
            // order was deleted.
            Backend.call("GET", "Order/" + orderId, null, null, null);
        } catch (AssertionError e) {
            assertTrue(e.getMessage(), e.getMessage().contains("answered 404"));
            return;
        }
        // This error is thrown outside the try, so the handler above does not catch it.
        throw new AssertionError("order " + orderId + " is still there");
    }
}

/*
 * Drives the buyer's payment step for one order. If the order has no ID yet, it is first POSTed to
 * the server. initOrder then shows a QR code, the totals and the seller name, and starts both a
 * five-minute countdown and the payment-polling chain. The polling runnable, postNextCheck and the
 * onPause/onResume pair share mHandler and isActive, so the chain stops while paused and resumes
 * with one pending check. The pay buttons POST a status update, and its nextAction decides whether
 * a wallet is opened for a result, the order list is shown, or the other-device button is marked
 * as waiting. A confirmed payment opens BuyerOrderComplete, and the two print buttons build
 * tickets that are printed once TicketWaiter reports them ready.
 */
package com.velvidor.activities.buyer;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvidor.activities.base.BaseBuyerActivity;
import com.velvidor.browser.v1.R;
import com.velvidor.bt_print.BTPrintManager;
import com.velvidor.bt_print.TicketWaiter;
import com.velvidor.bt_print.builder.AbstractTicketBuilder;
import com.velvidor.bt_print.builder.OrderTicketBuilder;
import com.velvidor.bt_print.builder.PaymentTicketBuilder;
import com.velvidor.bt_print.model.Ticket;
import com.velvidor.customControls.BTCPriceTextView;
import com.velvidor.enums.OrderStatuses;
import com.velvidor.helpers.BitcoinWalletIntegrationHelper;
import com.velvidor.helpers.ControlHelper;
import com.velvidor.helpers.HttpResponseHelper;
import com.velvidor.helpers.QRHelper;
import com.velvidor.helpers.StringHelper;
import com.velvidor.model.Payment;
import com.velvidor.utils.Utils;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.http.libcore.RawHeaders;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

/*
 * It checks if address was paid and shows user options to pay
 */
public class BuyerOrderPayStepActivity extends BaseBuyerActivity {
    /**
     * Created lazily in startRepeatingTask, so it stays null until an order has been initialized;
     * onPause and onResume check for that.
     */
    private Handler mHandler;
    private TextView tvOrderTimer;
    /**
     * Stays null until a check reply with status 200 (or testMode) fills it; polling ends as soon
     * as it reports isInit.
     */
    private Payment payment;
    /**
     * Null until the wallet returns a hash through onActivityResult, then passed into every check
     * URL; a 201 reply while it is set clears it, so later checks query without it.
     */
    private String transactionId;
    private ImageView qrImage;
    private Button btnOrderPay;
    private Button btnOrderPayOtherDevice;
    /**
     * Shown in qrImage and also passed to the order ticket; recycled in onDestroy.
     */
    private Bitmap mQRCode;

    private BTPrintManager mBTPrintManager;

    /**
     * Request code for the wallet activity, matched in onActivityResult to read the transaction
     * hash.
     */
    private static final int RESULT_PAYMENT_CODE = 2;
    private static final int PAY_ACTION_OPEN_WALLET = 1;
    private static final int PAY_ACTION_SHOW_LIST = 2;
    
    /**
     * Delay in milliseconds between the end of one check and the start of the next.
     */
    private int callBackInterval = 1000; // 1000 = 1 sec
    /**
     * Length of the countdown started in startRepeatingTask; the timer text starts near "05:00".
     */
    private int callBackTotalTime = 300000; // 300000 == 5 minuten
    /**
     * When true, a check reply that is neither 200 nor 201 (with a transaction set) builds a fixed
     * Payment, so the flow goes on to the completion screen.
     */
    private boolean testMode = false;
    /**
     * Cleared in onPause and set in onResume; postNextCheck reads it before posting.
     */
    boolean isActive = true;

    /**
     * Polls the payment-check endpoint once per callBackInterval (1000 ms) until a payment
     * arrives. Each reply, a failed one too, and an unavailable network post the next check
     * through postNextCheck, so one chain runs while the activity is resumed.
     */
    Runnable mPaymentsChecker = new Runnable() {
        @Override
        public void run() {
            // Without a network no request is made, but the chain goes on so checking resumes once
            // the network returns.
            if (Utils.isNetworkAvailable(BuyerOrderPayStepActivity.this)) {
                Ion
                        .with(getApplicationContext())
                        .load(order.getCheckPaymentAddress(transactionId))
                        .asJsonObject().withResponse()
                        .setCallback(new FutureCallback<Response<JsonObject>>() {
                            @Override
                            public void onCompleted(Exception e,
                                                    Response<JsonObject> result) {
                                if (e == null) {
                                    RawHeaders status = result.getHeaders();
                                    // Status 200 means the payment was seen; the JSON body is
                                    // parsed into a new Payment.
                                    if (status != null && status.getResponseCode() == 200) {
                                        payment = new Payment();
                                        payment.Init(result.getResult());
                                    } else if (!StringHelper.isNullOrEmpty(transactionId) && status != null && status.getResponseCode() == 201) {
                                        // reuse address and try again
                                        transactionId = null;
                                    } else if (testMode) {
                                        // Prepare a fake payment and continue
                                        payment = new Payment();
                                        payment.setId(200);
                                        payment.setAmount("0.0001111");
                                        payment.setTransactionId("81138c07c5ae45b3ada10a11f54650189862c95b27c2bad5e8bb122e1d7baffd");
                                    }
                                    // if payment was received stop more calls
                                    if (payment != null
                                            && payment.isInit()) {
                                        // Removes any pending check so none fires after this
                                        // screen has finished.
                                        stopRepeatingTask();
                                        Intent i = new Intent(
                                                BuyerOrderPayStepActivity.this,
                                                BuyerOrderComplete.class);
                                        i.putExtra("payment_obj", payment);
                                        i.putExtra("order_obj", order);
                                        // NEW_TASK with CLEAR_TASK drops this activity and the
                                        // steps before it, so back from the completion screen
                                        // cannot return to payment.
                                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(i);
                                        finish();
                                    } else {
                                        postNextCheck();
                                    }
                                } else
                                    postNextCheck();
                            }
                        });
            } else
                postNextCheck();
        }
    };

    /**
     * Posts the next check unless the activity is paused; a check already pending is dropped
     * first, so a reply that comes after onResume posted one does not start a second chain.
     */
    private void postNextCheck() {
        mHandler.removeCallbacks(mPaymentsChecker);
        if (isActive)
            mHandler.postDelayed(mPaymentsChecker, callBackInterval);
    }

    @Override
    protected void onPause() {
        // Polling is paused while the activity is not visible; isActive keeps a reply still in
        // flight from posting the next check. Both null checks are needed because mHandler is
        // only created once an order exists.
        isActive = false;
        if (mHandler != null && mPaymentsChecker != null)
            mHandler.removeCallbacks(mPaymentsChecker);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Set before postNextCheck, which only posts while isActive is true.
        isActive = true;
        if (mHandler != null && mPaymentsChecker != null)
            postNextCheck();
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean res = true;
        // Back on an order whose status is not Unpaid deletes it on the server through
        // cancelOrder(true), which finishes on success; returning true consumes the key. For an
        // Unpaid order, default back handling applies.
        if (keyCode == KeyEvent.KEYCODE_BACK && order.Status.StatusName != OrderStatuses.Unpaid)
            cancelOrder(true);
        else
            res = super.onKeyDown(keyCode, event);
        return res;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        btnOrderPay = (Button) findViewById(R.id.btnOrderPay);
        btnOrderPayOtherDevice = (Button) findViewById(R.id.btnOrderPayOtherDevice);
        // ID 0 means the order is not on the server yet; CreateOrder calls initOrder only after a
        // 201 reply that yields an ID, otherwise initOrder runs now.
        if (order.ID == 0)
            CreateOrder();
        else
            initOrder();
        mBTPrintManager = new BTPrintManager();
        mBTPrintManager.initialize(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the QR pixels; no ticket can use the bitmap after this.
        if (mQRCode != null)
            mQRCode.recycle();
        mQRCode = null;
        mBTPrintManager.destroy();
    }

    private CountDownTimer paymentTimer;

    private void startRepeatingTask() {
        // Ticks every 1000 ms on the main thread, so the timer text can be set directly.
        paymentTimer = new CountDownTimer(callBackTotalTime, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Formats the remaining milliseconds as minutes:seconds, e.g. 125000 ms shows
                // "02:05", whatever the time zone.
                tvOrderTimer.setText(String.format("%02d:%02d", millisUntilFinished / 60000, millisUntilFinished / 1000 % 60));
            }

            @Override
            public void onFinish() {
                // When the countdown ends the QR is hidden so the expired invoice is no longer
                // offered for scanning.
                tvOrderTimer.setText("Invoice Expired!");
                qrImage.setVisibility(View.INVISIBLE);
            }
        };
        paymentTimer.start();
        // An existing handler is kept, so a repeated call keeps posting to the same queue as
        // onPause removes from.
        if (mHandler == null)
            mHandler = new Handler();
        // The first check runs at once on the calling thread; later ones come through
        // postNextCheck.
        mPaymentsChecker.run();
    }

    void stopRepeatingTask() {
        mHandler.removeCallbacks(mPaymentsChecker);
    }

    private void initOrder() {
        qrImage = (ImageView) findViewById(R.id.qrCode);
        // The QR encodes the order's payment string at a size of 384 pixels.
        mQRCode = QRHelper.generateQRCodeAdvanced(order.getQRPaymentString(), 384);
        qrImage.setImageBitmap(mQRCode);
        BTCPriceTextView tvPayOrderTotal = (BTCPriceTextView) findViewById(R.id.tvPayOrderTotal);
        // The altcoin is set before the text so the BTC total is shown in the checkout currency;
        // the next view shows the total with fees in the order's own currency.
        tvPayOrderTotal.setAltcoin(order.getCheckoutCurrency());
        tvPayOrderTotal.setText(String.valueOf(order.getOrderTotalBTC()));
        setTextViewText(R.id.tvPayOrderTotalCustom, StringHelper
                .getPriceString(order.getOrderTotalWithFees(),
                        order.getOrderCurrencySymbol()));
        tvOrderTimer = (TextView) findViewById(R.id.tvOrderTimer);
        setTextViewText(R.id.tvPayOrderBusinessName, order.Seller.Name);
        // Must come after qrImage and tvOrderTimer are found, since the timer callbacks use both.
        startRepeatingTask();
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_buyer_order_pay_step;
    }

    /**
     * Click handlers tied from the layout; each posts a status update with its own nextAction.
     */
    public void btnOrderPayOther(View v) {
        updateOrderStatus("pay-other-device");
    }

    public void btnOrderPay(View v) {
        updateOrderStatus("pay");
    }

    public void btnOrderSend(View v) {
        updateOrderStatus("paylater");
    }
    
    public void btnPaymentPrint(View view) {
        // BitcoinLevelSetting comes from the base activity and is passed to both ticket builders.
        startPrint(new PaymentTicketBuilder(this, order, BitcoinLevelSetting));
    }

    public void btnOrderPrint(View view) {
        startPrint(new OrderTicketBuilder(this, order, mQRCode,
                BitcoinLevelSetting, tvOrderTimer.getText().toString()));
    }

    private TicketWaiter mTicketWaiter;

    private void startPrint(AbstractTicketBuilder ticketBuilder) {
        // One TicketWaiter is reused; each print swaps in a new builder, and the ready ticket
        // comes back as a message to mTicketBuilderHandler.
        if (mTicketWaiter == null)
            mTicketWaiter = new TicketWaiter();
        mTicketWaiter.setTicketBuilder(ticketBuilder);
        mTicketWaiter.buildTicket(mTicketBuilderHandler);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The print manager sees every result first, whatever the request code.
        mBTPrintManager.readActivityResult(requestCode, resultCode, data);

        if (requestCode == RESULT_PAYMENT_CODE) {
            if (resultCode == RESULT_OK) {

                // The wallet's transaction hash is stored so the following checks include it in
                // the check URL.
                transactionId = data
                        .getStringExtra("transaction_hash");
                // The pay button turns red, shows the waiting text and is disabled, so no second
                // wallet request can start.
                paymentButtonClicked(btnOrderPay);
            }
        }
    }

    private void paymentButtonClicked(Button button) {
        button.setBackgroundColor(getResources().getColor(R.color.RED));
        button.setText(getResources().getText(R.string.waitingPayment));
        button.setEnabled(false);
    }

    public void btnOrderCancel(View view) {
        cancelOrder(false);
    }

    private void cancelOrder(final boolean stepBack) {
        // With no network only a message is shown and the order is left as it is.
        if (Utils.isNetworkAvailable(BuyerOrderPayStepActivity.this)) {
            final ProgressDialog progressDialog = ControlHelper
                    .showCustomDialog(BuyerOrderPayStepActivity.this,
                            R.string.deleting);
            Ion
                    .with(getApplicationContext())
                    .load("DELETE", order.DeleteOrder(DeviceID)).setJsonObjectBody(
                            "")
                    .asJsonObject().withResponse()
                    .setCallback(new FutureCallback<Response<JsonObject>>() {
                        @Override
                        public void onCompleted(Exception e,
                                                Response<JsonObject> result) {
                            // Dismissed before branching so the dialog closes on every outcome,
                            // the error case too.
                            progressDialog.dismiss();
                            if (e != null) {
                                Toast.makeText(
                                        getApplicationContext(),
                                        StringHelper.getErrorMessage(
                                                R.string.error_code_10,
                                                getApplicationContext()),
                                        Toast.LENGTH_SHORT).show();
                            } else if (HttpResponseHelper
                                    .isResponseJsonOk(result)) {
                                // From the back key the activity just finishes; from the cancel
                                // button the seller page opens. A reply that is not OK shows
                                // nothing and the screen stays.
                                if (stepBack) {
                                    // it was a cancel order before it was paid
                                    finish();
                                } else {
                                    // go to seller page
                                    Intent newIntent = new Intent(
                                            BuyerOrderPayStepActivity.this,
                                            BuyerActivity.class);
                                    newIntent.putExtra("seller_obj",
                                            order.Seller);
                                    // The seller page is reached with this action and the seller
                                    // object; CLEAR_TOP removes activities above an existing
                                    // BuyerActivity.
                                    newIntent.setAction("action_seller_found");
                                    newIntent
                                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    newIntent
                                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(newIntent);
                                }
                            }
                        }
                    });
        } else
            Utils.showMessage(BuyerOrderPayStepActivity.this,
                    getString(R.string.err_network));
    }

    private void CreateOrder() {
        if (Utils.isNetworkAvailable(BuyerOrderPayStepActivity.this)) {
            final ProgressDialog progressDialog = ControlHelper
                    .showCustomDialog(BuyerOrderPayStepActivity.this,
                            R.string.creatingOrder);
            Ion
                    .with(getApplicationContext())
                    .load("POST", order.getCreateUrl())
                    .setJsonObjectBody(order.getJson(getApplicationContext()))
                    .asJsonObject().withResponse()
                    .setCallback(new FutureCallback<Response<JsonObject>>() {
                        @Override
                        public void onCompleted(Exception e,
                                                Response<JsonObject> result) {
                            progressDialog.dismiss();
                            if (e != null) {
                                Toast.makeText(
                                        getApplicationContext(),
                                        StringHelper.getErrorMessage(
                                                R.string.error_code_10,
                                                getApplicationContext()),
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                RawHeaders status = result.getHeaders();
                                // Only 201 counts as created; fillOrderCreated sets the ID, and
                                // initOrder runs only for an ID above 0, so polling never starts
                                // for an order the server did not accept.
                                if (status != null && status.getResponseCode() == 201) {
                                    order.fillOrderCreated(result.getResult());
                                    if (order != null && order.ID > 0)  initOrder(); else Toast.makeText(
                                            getApplicationContext(),
                                            "Error on the server, order was not created",
                                            Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(
                                            getApplicationContext(),
                                            StringHelper.getErrorMessage(
                                                    R.string.error_code_10,
                                                    getApplicationContext()),
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    });
        } else
            Utils.showMessage(BuyerOrderPayStepActivity.this,
                    getString(R.string.err_network));
    }
    
    /**
     * Built as a field while the activity is constructed on the main thread, so printing starts
     * there. A ticket-ready message fetches the ticket from the waiter and prints it; other
     * messages are ignored.
     */
    private Handler mTicketBuilderHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case TicketWaiter.MESSAGE_TICKET_READY:
                    Ticket ticket = mTicketWaiter.getTicket();
                    mBTPrintManager.printTicket(ticket);
                break;
            }
        }
    };    

    private void updateOrderStatus(final String nextAction) {
        if (Utils.isNetworkAvailable(this)) {

            String url = order.getUpdateStatusUrl(DeviceID);
            String action = "POST";
            // The status is set to Unpaid before the JSON body is built, so each update sends
            // Unpaid whatever button was pressed.
            order.Status.changeTo(OrderStatuses.Unpaid.getText());
            final ProgressDialog dialog = ControlHelper.showCustomDialog(
                    BuyerOrderPayStepActivity.this, R.string.updating);
            Ion.with(getApplicationContext())
                    .load(action, url).setJsonObjectBody(order.getJson(getApplicationContext()))
                    .asJsonObject().withResponse()
                    .setCallback(new FutureCallback<Response<JsonObject>>() {

                        @Override
                        public void onCompleted(Exception e,
                                                Response<JsonObject> result) {
                            dialog.dismiss();
                            if (e != null) {
                                Toast.makeText(getApplicationContext(),
                                        StringHelper.getErrorMessage(R.string.error_code_10, getApplicationContext()),
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                result.getHeaders();
                                if (HttpResponseHelper.isResponseJsonOk(result)) {
                                    // "pay" opens a wallet with the temporary address, BTC total
                                    // and currency, whose result arrives under
                                    // RESULT_PAYMENT_CODE. "paylater" opens the order list and
                                    // finishes. Any other action, as from the other-device button,
                                    // marks that button as waiting while polling goes on.
                                    if (nextAction == "pay")
                                        BitcoinWalletIntegrationHelper
                                                .requestForResult(
                                                        BuyerOrderPayStepActivity.this,
                                                        RESULT_PAYMENT_CODE,
                                                        order.TempPaymentAddress,
                                                        order.getOrderTotalBTC(),
                                                        order.getCheckoutCurrency());
                                    else if (nextAction == "paylater") {
                                        Intent i = new Intent(
                                                BuyerOrderPayStepActivity.this,
                                                BuyerOrderListActivity.class);
                                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(i);
                                        finish();
                                    }

                                    else
                                        paymentButtonClicked(btnOrderPayOtherDevice);
                                } else {
                                    Toast.makeText(
                                            getApplicationContext(),
                                            StringHelper.getErrorMessage(
                                                    R.string.error_code_10,
                                                    getApplicationContext()),
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        }

                    });
        } else
            Utils.showMessage(BuyerOrderPayStepActivity.this,
                    getString(R.string.err_network));
    }

}

/*
 * Shows the finished payment for an order: it reads the Payment extra and fills in the seller
 * name, order id, totals and a QR code built from the order address. It also offers navigation
 * buttons and ticket printing through a Bluetooth print manager. The order comes from the
 * inherited order field and is read right after super.onCreate. Printing runs from btnPaymentPrint
 * to startPrint, then through TicketWaiter and mTicketBuilderHandler to BTPrintManager, and the QR
 * bitmap is shared between the screen and the ticket. The print manager is initialized in
 * onCreate, gets every activity result and is destroyed in onDestroy.
 */
package com.velvidor.activities.buyer;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvidor.activities.base.BaseBuyerActivity;
import com.velvidor.activities.seller.SellerOrdersActivity;
import com.velvidor.browser.v1.R;
import com.velvidor.bt_print.BTPrintManager;
import com.velvidor.bt_print.TicketWaiter;
import com.velvidor.bt_print.builder.AbstractTicketBuilder;
import com.velvidor.bt_print.builder.PaymentCompleteTicketBuilder;
import com.velvidor.bt_print.model.Ticket;
import com.velvidor.customControls.BTCPriceTextView;
import com.velvidor.helpers.QRHelper;
import com.velvidor.helpers.StringHelper;
import com.velvidor.model.LocalUser;
import com.velvidor.model.Payment;

public class BuyerOrderComplete extends BaseBuyerActivity {
    private ImageView qrImage;
    private Bitmap mQRCode;
    /**
     * Created and initialized in onCreate and released in onDestroy, so it exists for the whole
     * life of this screen.
     */
    private BTPrintManager mBTPrintManager;
    private static final int RESULT_PAYMENT_CODE = 2;
    /**
     * Created lazily on the first print and reused for later prints; each print replaces its
     * ticket builder.
     */
    private TicketWaiter mTicketWaiter;
    /**
     * Payment passed in the payment_obj extra; it may be null, which onClickGoBlochainTX checks
     * before use.
     */
    private Payment payment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the print manager exists, so nothing in the view setup may touch
        // mBTPrintManager.
        showPaymentDone();
        mBTPrintManager = new BTPrintManager();
        mBTPrintManager.initialize(this);

    }

    protected int getLayoutResourceId() {
        return R.layout.activity_buyer_order_complete;
    }
    private void showPaymentDone(){
        // Only the transaction link uses payment; every other value shown on this screen comes
        // from the inherited order.
        this.payment=(Payment)getIntent().getSerializableExtra("payment_obj");

        TextView tvSellerName=(TextView)findViewById(R.id.tvSellerName);
        tvSellerName.setText(order.Seller.Name);
        qrImage = (ImageView) this.findViewById(R.id.qrCode);
        // The same bitmap is shown here, handed to the print ticket builder and recycled in
        // onDestroy.
        mQRCode=QRHelper.generateQRCodeAdvanced(order.Address,384);

        qrImage.setImageBitmap(mQRCode);
        setTextViewText(R.id.tvPayOrderNumber, "OrderID: " + String.valueOf(order.ID));
        ImageButton txID=(ImageButton)this.findViewById(R.id.tvPaidOrderTX);
        // The transaction button is always shown; its click handler returns early when there is no
        // transaction id.
        txID.setVisibility(View.VISIBLE);

        BTCPriceTextView tvPayOrderTotalBTC=(BTCPriceTextView)findViewById(R.id.tvPayOrderTotalBTC);
        tvPayOrderTotalBTC.setAltcoin(order.getCheckoutCurrency());
        tvPayOrderTotalBTC.setText(String.valueOf(order.getOrderTotalBTC()));
        setTextViewText(R.id.tvPayOrderTotal, StringHelper.getPriceString(order.getOrderTotal(),order.getOrderCurrencySymbol()));
        LocalUser localUser=new LocalUser(getApplicationContext());
        //Signed in users get a button leading to their orders
    if (localUser.IsLoggined) {

        Button btnAccount = (Button)findViewById(R.id.btnAccount);

            btnAccount.setVisibility(View.VISIBLE);


            btnAccount.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    Intent i=new Intent(BuyerOrderComplete.this,SellerOrdersActivity.class);
                    // Clearing the task makes the orders screen the new root, so Back does not
                    // return to this completed-order screen.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);



                }
            });
    }


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // Every result is forwarded to the print manager; this class starts no activity for a
        // result itself.
        mBTPrintManager.readActivityResult( requestCode,  resultCode,  data);

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Recycling frees the pixel memory at once, and the field is cleared so the released
        // bitmap is not used again.
        if(mQRCode!= null)
            mQRCode.recycle();
        mQRCode = null;
        mBTPrintManager.destroy();
    }
    public void btnSearch(View view) {
        Intent i = new Intent(getApplicationContext(),
                BuyerFindTabActivity.class);
        Share.bundlestring = "M";
        Share.home_location = true;
        startActivity(i);
    }
    public void btnOrderClose(View v) {
        Intent newIntent = new Intent(this, SelectModeActivity.class);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(newIntent);
    }
    public void onOrderDetailsClick(View view)
    {
        Intent orderDetails=new Intent(this,BuyerOrderDetailsActivity.class);
        orderDetails.putExtra("order_obj", order);
        orderDetails.setAction("refresh_order");
        startActivity(orderDetails);
    }

    public void btnOrderNew(View v) {
        Intent newIntent = new Intent(this, BuyerActivity.class);
        newIntent.putExtra("seller_obj", order.Seller);
        newIntent.setAction("action_seller_found");
        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(newIntent);

    }
    public void onClickGoBlochainTX(View view)
    {
        // Returns early without a payment or a transaction id, so in those cases the visible
        // button does nothing.
        if(payment==null||StringHelper.isNullOrEmpty(payment.getTranactionId()))
            return;
        // Opens a web page for the transaction in any app that handles ACTION_VIEW for the URI.
        Uri uri = Uri.parse("https://insight.bitpay.com/tx/"+payment.getTranactionId());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }
    public void btnPaymentPrint(View view) {
        // Builds a payment-complete ticket from the order, the on-screen QR bitmap and the
        // inherited BitcoinLevelSetting.
        startPrint(new PaymentCompleteTicketBuilder(this,order,mQRCode,BitcoinLevelSetting));
    }
    private void startPrint(AbstractTicketBuilder ticketBuilder) {
        if(mTicketWaiter == null) {
            mTicketWaiter = new TicketWaiter();
        }
        // The builder is set before buildTicket, so the ready message refers to the ticket from
        // this builder.
        mTicketWaiter.setTicketBuilder(ticketBuilder);
        mTicketWaiter.buildTicket(mTicketBuilderHandler);
    }
    /**
     * Receives messages from TicketWaiter and acts only on MESSAGE_TICKET_READY, fetching the
     * built ticket and sending it to the printer; any other message code is ignored.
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
    public void btnOrderHome(View v)
    {
        Intent newIntent = new Intent(this, BuyerOrderListActivity.class);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(newIntent);
    }
}

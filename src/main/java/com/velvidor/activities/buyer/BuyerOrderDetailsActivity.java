/*
 * Shows one buyer order, keeps it current from the server, and lets the buyer message the seller,
 * pay, leave feedback, open the seller, and print or share receipts. init chooses how the screen
 * starts: it renders a passed order, or fetches one (passed as an object or as a bare ID) through
 * refreshOrder. Each successful fetch replaces the order field, re-renders through initOrder and
 * reloads messages, and initOrder posts the next background fetch to mHandler while isActive
 * holds. Messages live in mlist, which the panel adapter shares, so loads and posts change that
 * list in place. A print request builds a ticket through a TicketWaiter, which reports back
 * through mTicketBuilderHandler to the BTPrintManager created in onCreate.
 */
package com.velvidor.activities.buyer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvidor.activities.base.BaseActionBarActivity;
import com.velvidor.activities.listviewadapters.BuyerOrderItemsAdapter;
import com.velvidor.activities.listviewadapters.OrderFeesAdapter;
import com.velvidor.adapters.BuyerMessageAdapter;
import com.velvidor.adapters.PrintPDFAdapter;
import com.velvidor.browser.v1.R;
import com.velvidor.bt_print.BTPrintManager;
import com.velvidor.bt_print.TicketWaiter;
import com.velvidor.bt_print.builder.OrderDetailsTicketBuilder;
import com.velvidor.bt_print.model.Ticket;
import com.velvidor.customControls.ActivityControlsHelper;
import com.velvidor.customControls.DownloadFileButton;
import com.velvidor.customControls.OrderStatusCircleTextView;
import com.velvidor.customControls.SlidingUpPanelLayout;
import com.velvidor.enums.OrderStatuses;
import com.velvidor.helpers.ControlHelper;
import com.velvidor.helpers.DateTimeHelper;
import com.velvidor.helpers.DialogHelper;
import com.velvidor.helpers.IntentHelper;
import com.velvidor.helpers.PDFiTextHelper;
import com.velvidor.helpers.PrintHelper;
import com.velvidor.helpers.StringHelper;
import com.velvidor.model.DownloadFile;
import com.velvidor.model.Order;
import com.velvidor.model.UserMessage;
import com.velvidor.utils.AppPreferences;
import com.velvidor.utils.Utils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.http.libcore.RawHeaders;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.util.ArrayList;
import java.util.List;

public class BuyerOrderDetailsActivity extends BaseActionBarActivity {
    /**
     * Intent action that makes init fetch the passed order from the server again instead of
     * rendering it as passed.
     */
    public static final String ACTION_REFRESH_ORDER = "refresh_order";
    /**
     * Replaced wholesale by each successful fetch and by the payment update, so click listeners
     * read this field when clicked and get the latest copy.
     */
    Order order;
    private final static String TAG = "BuyerOrderDetailsActivity";
    /**
     * Static, so one value is shared by every instance; each message load copies the stored seller
     * read id into it.
     */
    public static int sellerReadMessageId = 0;
    TextView tvNumber;
    TextView tvOrderDetailsLocation;
    TextView tvOrderDetailsStatus;
    ListView lvOrderItems;
    ListView lvOrderFees;
    TextView btnOrderDetailsSellerName;
    ProgressDialog dialog;
    OrderFeesAdapter orderFeesAdapter;
    BuyerOrderItemsAdapter orderItemsAdapter;

    RelativeLayout loadingPanel;
    OrderStatusCircleTextView tvOrderStatusCircle;


    Handler mHandler;
    /**
     * Gates scheduling: initOrder posts the next refresh only while this is true, so a fetch that
     * finishes after onPause does not restart the loop.
     */
    boolean isActive = true;
    /**
     * Delay in milliseconds between background fetches: 40000 ms is 40 seconds.
     */
    int refreshInterval = 40000;

    private SlidingUpPanelLayout mLayout;
    private TextView txtCommentLabel;
    private EditText edtxtComment;
    private ImageView imgSend, imgUpdown;
    private ListView listViewComment;
    private ProgressBar progressMsg;
    private BuyerMessageAdapter adapter;
    /**
     * The same list instance is handed to the message adapter, so it is filled in place rather
     * than reassigned.
     */
    private List<UserMessage> mlist;
    private String strComment;
    /**
     * Set by the first initOrder so the panel, its listeners and the first message load are wired
     * once, not on every refresh.
     */
    private boolean isInitCommentView = false;

    /**
     * Lives from onCreate to onDestroy; the ticket waiter below is made on the first print
     * request.
     */
    private BTPrintManager mBTPrintManager;
    private TicketWaiter mTicketWaiter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here because onActivityResult, the ticket handler and onDestroy all call it
        // without a null check.
        mBTPrintManager = new BTPrintManager();
        mBTPrintManager.initialize(this);

    }

    /**
     * True until the first initOrder finishes; download buttons are built only on that pass.
     */
    private boolean firstRun = true;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 11 comes back from the feedback screen and 12 from the tracking screen, and both
        // lead to a background refresh. Feedback refreshes only on RESULT_OK, while tracking
        // refreshes on any result. Any other code, including 11 with a cancelled result, is
        // forwarded to the print manager.
        if (requestCode == 11 && resultCode == RESULT_OK) {
            refreshOrder(order, true);
        } else if (requestCode == 12) {
            refreshOrder(order, true);
        } else {
            mBTPrintManager.readActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Renders the order field onto the screen and sets its listeners; the parameter feeds only the
     * status circle, so callers pass the field itself. It runs on first display and after every
     * successful fetch, so each step must be repeatable: views are looked up again, listeners are
     * replaced, and one-time work is gated by firstRun and isInitCommentView.
     */
    private void initOrder(Order o) {
        // Escrow orders tint both wrappers and the ID text yellow-orange and change the title, so
        // order 42 reads "Escrow Order# 42" instead of "Order# 42".
        if (order.isEscrowCheckoutMode()) {
            RelativeLayout rlWrapper = findViewById(R.id.rlWrapper);
            rlWrapper.setBackgroundColor(getResources().getColor(R.color.YELOWORANGE));

            LinearLayout llWrapper = findViewById(R.id.llWrapper);
            llWrapper.setBackgroundColor(getResources().getColor(R.color.YELOWORANGE));

            setTextViewText(R.id.tvOrderDetailsOrderID, String.format("Escrow Order# %1$s", Integer.toString(order.ID)));

            ((TextView) (findViewById(R.id.tvOrderDetailsOrderID))).setTextColor(getResources().getColor(R.color.YELOWORANGE));

        } else {
            setTextViewText(R.id.tvOrderDetailsOrderID, String.format("Order# %1$s", Integer.toString(order.ID)));
        }

        // Looked up here because a background refreshOrder toggles these two views, so a
        // background refresh needs initOrder to have run at least once.
        if (loadingPanel == null)
            loadingPanel = findViewById(R.id.rrLoadingPanel);

        if (tvOrderStatusCircle == null)
            tvOrderStatusCircle = findViewById(R.id.tvOrderStatusCircle);

        tvOrderStatusCircle.setContent(o);

        setTextViewText(R.id.tvOrderDetailsDate, DateTimeHelper.getDateTimeStringByFormat(order.CreatedDate, "dd MMM yyyy hh:mm"));
        setTextViewText(R.id.btnOrderDetailsSellerName, order.Seller.Name);

        tvOrderDetailsStatus = findViewById(R.id.tvOrderDetailsStatus);
        tvOrderDetailsStatus.setText(order.Status.StatusName.getName());
        // Only the Unpaid status shows the payment button in red; any other status hides it and
        // gives the status the layout's colour again, so a refresh to paid ends the offer.
        if (order.Status.StatusName == OrderStatuses.Unpaid) {
            findViewById(R.id.btnMakePayments).setVisibility(View.VISIBLE);
            tvOrderDetailsStatus.setTextColor(getResources().getColor(R.color.RED));
        } else {
            findViewById(R.id.btnMakePayments).setVisibility(View.GONE);
            tvOrderDetailsStatus.setTextColor(0xFF212121);
        }

        tvOrderDetailsLocation = findViewById(R.id.tvOrderDetailsLocation);
        // Formats the BTC total with the order's checkout currency through the price helper.
        setTextViewText(R.id.tvOrderItemsTotal, String.format("%1$s", StringHelper.getPriceStringAltcoin(getApplicationContext(),
                order.getOrderTotalBTC(), order.getCheckoutCurrency())));

        // Passes the payment transaction to a helper that sets up the ibBlockchainLink button.
        ActivityControlsHelper.showBlockchainTxLinkButton(order.getPaymentTransaction(), R.id.ibBlockchainLink, this);

        strComment = StringHelper.getStringOrEmpty(order.Comment);
        // A buyer location takes priority and is shown as HTML rows; otherwise the seller
        // location's name is shown; with neither, the whole location row is hidden.
        if (order.hasBuyerLocation()) {
            tvOrderDetailsLocation.setText(Html.fromHtml(order.OrderLocation.getBuyerLocationMultiRowString()));
        } else if (order.hasSellerLocation()) {
            tvOrderDetailsLocation.setText(order.OrderLocation.SellerLocation.getName());
        } else {
            ((LinearLayout) findViewById(R.id.llOrderDetailsLocation)).setVisibility(View.GONE);
        }

        // Tracking is offered for orders with a buyer location or in escrow mode; the tracking
        // screen returns with code 12, which always triggers a refresh.
        if (order.hasBuyerLocation() || order.isEscrowCheckoutMode()) {
            ((LinearLayout) findViewById(R.id.llTrackingWrapper)).setVisibility(View.VISIBLE);
            TextView tvTrackingStatus = findViewById(R.id.tvTrackingStatus);
            tvTrackingStatus.setText(order.getShippingTrackingStatus().getName());
            tvTrackingStatus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(BuyerOrderDetailsActivity.this, BuyerOrderTrackingActivity.class);
                    i.putExtra("order_obj", order);
                    startActivityForResult(i, 12);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
                }
            });
        }

        // Built only on the first pass, so later refreshes keep the first set of buttons. The
        // holder is emptied first, and then gets one button per download file.
        if (firstRun && order.hasOrderDownloads()) {
            ((LinearLayout) findViewById(R.id.lvOrderDownloads)).setVisibility(View.VISIBLE);
            LinearLayout lvOrderDownloadsHolder = findViewById(R.id.lvOrderDownloadsHolder);
            lvOrderDownloadsHolder.removeAllViews();
            for (DownloadFile file : order.getOrderDownloads()) {
                DownloadFileButton button = new DownloadFileButton(this);
                button.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                button.setFile(file);
                lvOrderDownloadsHolder.addView(button);
            }
        }

        lvOrderItems = findViewById(R.id.lvOrderItems);
        lvOrderFees = findViewById(R.id.lvOrderFees);

        // Rebuilt on each pass so the adapters use the newly fetched order object instead of the
        // old one.
        initOrderItemsList();
        registerForContextMenu(lvOrderItems);

        // Each render posts one fetch 40 s ahead; that fetch re-renders and posts the next, a loop
        // that stops when a fetch fails, the network is absent or isActive is false.
        if (mHandler == null) {
            mHandler = new Handler();
        }
        if (isActive) {
            mHandler.postDelayed(rDetailsRefresh, refreshInterval);
        }

        if (!isInitCommentView) {
            isInitCommentView = true;
            intitCommentView();
        }

        // Feedback is offered only for Confirmed or Completed orders; a RESULT_OK from that screen
        // (code 11) refreshes the order.
        if (order.Status.StatusName == OrderStatuses.Confirmed || order.Status.StatusName == OrderStatuses.Completed) {
            findViewById(R.id.llLeaveFeedback).setVisibility(View.VISIBLE);
            Button btnLeaveFeedback = findViewById(R.id.btnLeaveFeedback);
            btnLeaveFeedback.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent orderDetails = new Intent(BuyerOrderDetailsActivity.this, BuyerFeedbackActivity.class);
                    orderDetails.putExtra("order_obj", order);
                    startActivityForResult(orderDetails, 11);
                }
            });
        }

        firstRun = false;
    }


    /**
     * Wires the sliding message panel: it binds the views, attaches the adapter to mlist, starts
     * the first message load, and sets listeners that swap the label and arrow icon as the panel
     * opens and closes. Called once, from the first initOrder.
     */
    private void intitCommentView() {
        mLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        txtCommentLabel = (TextView) findViewById(R.id.txt_label);
        edtxtComment = (EditText) findViewById(R.id.edtxt_comment);
        imgSend = (ImageView) findViewById(R.id.img_send);
        imgUpdown = (ImageView) findViewById(R.id.img_updown);
        listViewComment = (ListView) findViewById(R.id.listViewComment);
        progressMsg = (ProgressBar) findViewById(R.id.progressMsg);

        String txt = "Send message to " + order.Seller.Name;
        txtCommentLabel.setText(txt);
        //init listview
        mlist = new ArrayList<UserMessage>();
        adapter = new BuyerMessageAdapter(BuyerOrderDetailsActivity.this, mlist, order.Seller.Name);
        listViewComment.setAdapter(adapter);

        //load comments
        getOrderMessage(order);

        // Expanding shows the all-messages label and the expand icon; collapsing restores the send
        // prompt and the collapse icon. The other callbacks only log.
        mLayout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                Log.i(TAG, "onPanelSlide, offset " + slideOffset);
            }

            @Override
            public void onPanelExpanded(View panel) {
                Log.i(TAG, "onPanelExpanded");
                imgUpdown.setImageResource(R.drawable.ic_action_expand);
                txtCommentLabel.setText(getResources().getString(R.string.st_all_msg));
            }

            @Override
            public void onPanelCollapsed(View panel) {
                Log.i(TAG, "onPanelCollapsed");
                imgUpdown.setImageResource(R.drawable.ic_action_collapse);
                // Reads the order field when the panel collapses, so a seller name changed by a
                // refresh appears here.
                String txt = "Send message to " + order.Seller.Name;
                txtCommentLabel.setText(txt);
            }

            @Override
            public void onPanelAnchored(View panel) {
                Log.i(TAG, "onPanelAnchored");
            }

            @Override
            public void onPanelHidden(View panel) {
                Log.i(TAG, "onPanelHidden");
            }
        });

        imgSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String msg = edtxtComment.getText().toString();
                // Empty input does nothing. With no network the user sees an error and no request
                // is sent. The typed text stays until a post succeeds.
                if (msg != null && msg.length() > 0) {
                    if (Utils.isNetworkAvailable(BuyerOrderDetailsActivity.this)) {
                        postComment(order, msg);
                    } else {
                        Utils.showMessage(BuyerOrderDetailsActivity.this, getString(R.string.err_network));
                    }
                }
            }
        });
    }

    /**
     * Loads the order's messages and replaces the panel's list. With no network it shows an error
     * and keeps the old list. An error or a non-200 reply only hides the spinner.
     */
    private void getOrderMessage(Order orderTemp) {
        if (Utils.isNetworkAvailable(this)) {
            AppPreferences pr = AppPreferences.getInstance(this);
            // Copies the stored seller read id into the static field before each request.
            sellerReadMessageId = pr.getSellerReadId();

            progressMsg.setVisibility(View.VISIBLE);

            Ion.with(getApplicationContext())
                    .load(UserMessage.getReceiveMessageUrl(orderTemp))
                    .asJsonArray()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<JsonArray>>() {
                        @Override
                        public void onCompleted(Exception e, Response<JsonArray> result) {
                            progressMsg.setVisibility(View.GONE);
                            if (e == null) {
                                RawHeaders status = result.getHeaders();
                                if (status != null && status.getResponseCode() == 200) {
                                    ArrayList<UserMessage> messages = UserMessage.getMessages(result.getResult());
                                    // Saves the last message's getOrderId as the buyer read id. An
                                    // empty reply saves nothing, but it still empties the list
                                    // below.
                                    if (messages != null && messages.size() > 0) {
                                        int id = messages.get(messages.size() - 1).getOrderId();
                                        AppPreferences.getInstance(BuyerOrderDetailsActivity.this).setBuyerReadId(id);
                                    }
                                    // Cleared and refilled in place because the adapter holds this
                                    // exact list instance.
                                    mlist.clear();
                                    mlist.addAll(messages);
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    });
        } else {
            Utils.showMessage(this, getString(R.string.err_network));
        }
    }

    /**
     * Makes the same request with the same handling as getOrderMessage; refreshOrder calls it
     * after each successful order fetch so the panel follows the order.
     */
    private void getOrderMessageRefresh(Order orderTemp) {
        if (Utils.isNetworkAvailable(this)) {
            AppPreferences pr = AppPreferences.getInstance(this);
            sellerReadMessageId = pr.getSellerReadId();

            progressMsg.setVisibility(View.VISIBLE);

            Ion.with(getApplicationContext())
                    .load(UserMessage.getReceiveMessageUrl(orderTemp))
                    .asJsonArray()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<JsonArray>>() {
                        @Override
                        public void onCompleted(Exception e, Response<JsonArray> result) {
                            progressMsg.setVisibility(View.GONE);
                            if (e == null) {
                                RawHeaders status = result.getHeaders();
                                if (status != null && status.getResponseCode() == 200) {
                                    ArrayList<UserMessage> messages = UserMessage.getMessages(result.getResult());
                                    if (messages != null && messages.size() > 0) {
                                        int id = messages.get(messages.size() - 1).getOrderId();
                                        AppPreferences.getInstance(BuyerOrderDetailsActivity.this).setBuyerReadId(id);
                                    }
                                    mlist.clear();
                                    mlist.addAll(messages);
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    });
        } else {
            Utils.showMessage(this, getString(R.string.err_network));
        }
    }

    /**
     * Posts one message for the order. On 200 or 201 it appends a local copy built from the typed
     * text and the reply's Id, Created and IsFromSeller fields, then clears the input. Any
     * failure, including no response, shows a toast and leaves the typed text for another try.
     */
    private void postComment(Order orderTemp, final String msg) {
        progressMsg.setVisibility(View.VISIBLE);

        Ion.with(getApplicationContext())
                .load("POST", UserMessage.getCreateBuyerMessageUrl())
                .setJsonObjectBody(UserMessage.createMessage(orderTemp.ID, msg, false))
                .asJsonObject()
                .withResponse().setCallback(new FutureCallback<Response<JsonObject>>() {
            @Override
            public void onCompleted(Exception e, Response<JsonObject> result) {
                progressMsg.setVisibility(View.GONE);
                // Headers are read only when there was no error and a response arrived, so a
                // failed call falls through to the toast branch.
                RawHeaders status = (e == null && result != null) ? result.getHeaders() : null;
                if (status != null && (status.getResponseCode() == 201 || status.getResponseCode() == 200)) {
                    JsonObject json = result.getResult();
                    UserMessage message = new UserMessage();
                    message.setMessage(msg);
                    // The reply must carry the Id, Created and IsFromSeller keys for the local
                    // copy to be built.
                    message.setOrderId(json.get("Id").getAsInt());
                    message.setCreatedDate(json.get("Created").getAsString());
                    message.setIsFromSeller(json.get("IsFromSeller").getAsBoolean());
                    // Just sent, so the seller has not read it yet.
                    message.setUnread(true);
                    mlist.add(message);
                    adapter.notifyDataSetChanged();
                    edtxtComment.setText("");
                } else {
                    Toast.makeText(BuyerOrderDetailsActivity.this, "Problem to send message", Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_order_details, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        // Back first collapses an expanded or anchored panel. Only in any other panel state, or
        // with no panel yet, does it close the screen.
        if (mLayout != null && (mLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED || mLayout.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED)) {
            mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        // Clearing isActive and removing the pending runnable stops the loop: nothing fires while
        // paused, and a fetch already in flight re-renders without posting another.
        isActive = false;
        if (mHandler != null && rDetailsRefresh != null) {
            DialogHelper.debugMessage(this.getApplicationContext(), "buyer order pause");
            mHandler.removeCallbacks(rDetailsRefresh);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        isActive = true;
        // Posts a refresh 40 s ahead. Before the first initOrder mHandler is null, so nothing is
        // posted then.
        if (mHandler != null && rDetailsRefresh != null) {
            mHandler.postDelayed(rDetailsRefresh, refreshInterval);
        }
        super.onResume();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the print manager that onCreate made.
        mBTPrintManager.destroy();
    }

    /**
     * Chooses the start path from the launching intent. A passed order with ACTION_REFRESH_ORDER
     * is fetched behind a dialog, because the background spinner views are not found until
     * initOrder runs. A passed order flagged IsInit is rendered as is. A passed order with neither
     * is not touched here. With no order, a positive order_id, say 57, becomes a bare Order with
     * ID 57 for refreshOrder to fetch; zero or no id starts nothing.
     */
    @Override
    protected void init() {
        order = (Order) getIntent().getSerializableExtra("order_obj");
        if (order != null) {
            if (getIntent().getAction() != null && getIntent().getAction().equals(ACTION_REFRESH_ORDER)) {
                refreshOrder(order, false);
            } else if (order.IsInit) {
                initOrder(order);
            }
        } else if (getIntent().getExtras() != null && getIntent().getExtras().getInt("order_id") > 0) {
            int order_id = getIntent().getExtras().getInt("order_id");
            order = new Order();
            order.ID = order_id;
            refreshOrder(order, false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // Print is handled here. Every other item goes to the base class.
        if (item.getItemId() == R.id.print_order_details) {
            if (mTicketWaiter == null) {
                mTicketWaiter = new TicketWaiter();
            }

            // A new builder each time, so the ticket reflects the current order field.
            mTicketWaiter.setTicketBuilder(new OrderDetailsTicketBuilder(this, order));
            mTicketWaiter.buildTicket(mTicketBuilderHandler);
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }


    /**
     * Created with the thread that builds the activity, so ticket results arrive on that thread.
     * Only MESSAGE_TICKET_READY is acted on: it fetches the finished ticket from the waiter and
     * prints it.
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

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_buyer_order_details;
    }

    /**
     * A new item adapter is built for every render. The fees list gets an adapter only when the
     * order has at least one fee.
     */
    private void initOrderItemsList() {
        orderItemsAdapter = new BuyerOrderItemsAdapter(this, R.layout.buyer_order_item, order);
        lvOrderItems.setAdapter(orderItemsAdapter);

        if (order.Fees != null && order.Fees.size() > 0) {
            orderFeesAdapter = new OrderFeesAdapter(this, R.layout.buyer_order_fee_item, order);
            lvOrderFees.setAdapter(orderFeesAdapter);
        }

    }

    public void onClickPdfCreate(View v) {

        PDFiTextHelper.showPdfCreate(this, order);
    }

    public void onClickPdfSend(View v) {

        PDFiTextHelper.showPdfSend(this, order);
    }


    public void onClickSellerDetails(View v) {
        Intent i;
        // With PrivacySwitchOff false the seller opens in BuyerActivity under
        // "action_seller_found", with clear-top and new-task flags. With it true,
        // BuyerSellerDetailsActivity opens instead. Both receive the seller as seller_obj.
        if (!order.Seller.PrivacySwitchOff) {
            i = new Intent(this, BuyerActivity.class);
            i.setAction("action_seller_found");
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            i = new Intent(this, BuyerSellerDetailsActivity.class);
        }
        i.putExtra("seller_obj", order.Seller);
        startActivity(i);
    }

    public void onClickOrderReceipt(View v) {
        // On KitKat and newer, the invoice PDF goes to the print helper with a title such as
        // "Receipt for order #57". Older versions use the virtual-printer path instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String title = "Receipt for order #" + String.valueOf(order.ID);
            PrintPDFAdapter pda = new PrintPDFAdapter(PDFiTextHelper.createInvoice(order), title);
            PrintHelper.print(this, pda, title);

        } else {
            PDFiTextHelper.sentToVirtualPrinter(this, order);
        }

    }

    /**
     * Asks for confirmation first, because the price is recalculated at the current exchange rate.
     * On YES with a network and a 200 reply, the order field is replaced by the returned order and
     * the payment screen opens; the screen is not re-rendered here. NO, no network, errors and
     * non-200 replies start no payment.
     */
    public void onMakePaymentClick(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Confirm");
        builder.setMessage("Price will be re-calculated according current exchange rate. Do you want to continue?");

        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (Utils.isNetworkAvailable(BuyerOrderDetailsActivity.this)) {
                    Ion.with(BuyerOrderDetailsActivity.this.getApplicationContext())
                            .load(order.getUpdatePaymentDate())
                            .asJsonObject()
                            .withResponse().setCallback(new FutureCallback<Response<JsonObject>>() {
                        @Override
                        public void onCompleted(Exception e, Response<JsonObject> result) {
                            if (e == null) {
                                RawHeaders status = result.getHeaders();
                                if (status != null && status.getResponseCode() == 200) {
                                    // The returned order, not the earlier copy, goes into the
                                    // payment intent, so the payment screen gets the server's
                                    // updated order.
                                    BuyerOrderDetailsActivity.this.order = new Order(result.getResult(), false);
                                    BuyerOrderDetailsActivity.this.startActivity(IntentHelper.getPaymentIntent(getApplicationContext(), order));
                                }
                            }
                        }
                    });
                } else {
                    Utils.showMessage(BuyerOrderDetailsActivity.this, getString(R.string.err_network));
                }
            }
        });
        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Reads the order field when it runs, so each scheduled fetch uses the latest copy.
     */
    Runnable rDetailsRefresh = new Runnable() {
        @Override
        public void run() {
            refreshOrder(order, true);
        }
    };

    /**
     * Fetches the order and, on a 200, replaces the field, re-renders and reloads the messages.
     * The URL comes from the order field, and callers pass that same object. Background mode swaps
     * the status circle for the loading panel; otherwise a modal dialog shows. The callback undoes
     * either one before it checks the outcome.
     */
    private void refreshOrder(Order o, final boolean refreshInBackground) {
        if (Utils.isNetworkAvailable(this)) {
            DialogHelper.debugMessage(this.getApplicationContext(), "Buyer order details init ");
            if (refreshInBackground) {
                tvOrderStatusCircle.setVisibility(View.GONE);
                loadingPanel.setVisibility(View.VISIBLE);
            } else {
                dialog = ControlHelper.showCustomDialog(this, R.string.updating);
            }

            Ion.with(getApplicationContext())
                    .load(order.getOrderURL())
                    .asJsonObject()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<JsonObject>>() {
                        @Override
                        public void onCompleted(Exception e, Response<JsonObject> result) {

                            if (refreshInBackground) {
                                loadingPanel.setVisibility(View.GONE);
                                tvOrderStatusCircle.setVisibility(View.VISIBLE);
                            } else {
                                dialog.dismiss();
                            }
                            if (e == null) {
                                RawHeaders status = result.getHeaders();
                                if (status != null && status.getResponseCode() == 200) {

                                    // Only this success path calls initOrder, which posts the next
                                    // refresh. An error or non-200 reply keeps the old order and
                                    // ends the loop.
                                    BuyerOrderDetailsActivity.this.order = new Order(result.getResult(), false);
                                    BuyerOrderDetailsActivity.this.initOrder(BuyerOrderDetailsActivity.this.order);
                                    BuyerOrderDetailsActivity.this.getOrderMessageRefresh(BuyerOrderDetailsActivity.this.order);

                                }
                            }
                        }
                    });
        } else {
            Utils.showMessage(BuyerOrderDetailsActivity.this, getString(R.string.err_network));
        }
    }

}

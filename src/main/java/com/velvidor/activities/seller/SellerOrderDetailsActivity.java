/*
 * Shows one order and keeps it current. init either draws the order passed in or fetches it first,
 * and each successful fetch goes through initOrder, which redraws the views and schedules the next
 * fetch 40 seconds later while the screen is active. Status or item-highlight changes are applied
 * to the local Order and then posted whole to the server. A sliding panel holds the buyer
 * conversation, which is reloaded on each redraw after the first. The print menu item builds a
 * ticket asynchronously through TicketWaiter and prints it once the handler gets the ready
 * message.
 */
package com.velvidor.activities.seller;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvidor.activities.admin.AdminOrderEscrowDetailsActivity;
import com.velvidor.activities.base.BaseActionBarProtectedActivity;
import com.velvidor.activities.listviewadapters.OrderFeesAdapter;
import com.velvidor.activities.listviewadapters.SellerOrderItemsAdapter;
import com.velvidor.adapters.SellerMessageAdapter;
import com.velvidor.browser.v1.R;
import com.velvidor.bt_print.BTPrintManager;
import com.velvidor.bt_print.TicketWaiter;
import com.velvidor.bt_print.builder.OrderDetailsTicketBuilder;
import com.velvidor.bt_print.model.Ticket;
import com.velvidor.customControls.ActivityControlsHelper;
import com.velvidor.customControls.OrderStatusCircleTextView;
import com.velvidor.customControls.SlidingUpPanelLayout;
import com.velvidor.enums.OrderItemStatuses;
import com.velvidor.enums.OrderStatuses;
import com.velvidor.enums.UserRoles;
import com.velvidor.helpers.ControlHelper;
import com.velvidor.helpers.DateTimeHelper;
import com.velvidor.helpers.HttpResponseHelper;
import com.velvidor.helpers.QRHelper;
import com.velvidor.helpers.StringHelper;
import com.velvidor.model.Order;
import com.velvidor.model.OrderItem;
import com.velvidor.model.UserMessage;
import com.velvidor.utils.AppPreferences;
import com.velvidor.utils.SecurityHelper;
import com.velvidor.utils.Utils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.http.libcore.RawHeaders;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.util.ArrayList;
import java.util.List;

/**
 * Seller and admin view of one order: status change, item highlight, tracking, escrow payment,
 * buyer messages, QR code and ticket printing. Returns RESULT_OK when the order was changed.
 */
public class SellerOrderDetailsActivity extends BaseActionBarProtectedActivity {
    /**
     * The tracking and escrow screens both return here. A RESULT_OK from either triggers a reload
     * of the order.
     */
    private static final int REQUEST_TRACKING = 12;
    private static final int REQUEST_ESCROW = 13;
    /**
     * Static, so it is shared by every instance. getOrderMessage overwrites it from preferences
     * before each message load.
     */
    public static int buyerReadMessageId = 0;
    Order order;
    TextView tvOrderDetailsLocation;
    TextView tvOrderDetailsStatus;
    ListView lvOrderItems;
    ListView lvOrderFees;
    ProgressDialog dialog;
    OrderFeesAdapter orderFeesAdapter;
    SellerOrderItemsAdapter orderItemsAdapter;

    RelativeLayout loadingPanel;
    OrderStatusCircleTextView tvOrderStatusCircle;

    Handler mHandler;
    /**
     * Cleared in onPause and set in onResume. When false, initOrder does not schedule the next
     * refresh.
     */
    boolean isActive = true;
    /**
     * Delay in milliseconds, so 40000 means a refresh 40 seconds after each redraw.
     */
    int refreshInterval = 40000;

    private SlidingUpPanelLayout mLayout;
    private TextView txtCommentLabel;
    private EditText edtxtComment;
    private ImageView imgSend, imgUpdown;
    private ListView listViewComment;
    private ProgressBar progressMsg;
    private SellerMessageAdapter adapter;
    private List<UserMessage> mlist;
    /**
     * Lets the comment panel be wired up only once. Later redraws just reload the messages.
     */
    private boolean isInitCommentView = false;

    private BTPrintManager mBTPrintManager;
    private TicketWaiter mTicketWaiter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBTPrintManager = new BTPrintManager();
        // The print manager lives from here until onDestroy, which tears it down.
        mBTPrintManager.initialize(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code is handed to the print manager's readActivityResult.
        if (requestCode == REQUEST_TRACKING || requestCode == REQUEST_ESCROW) {
            if (resultCode == RESULT_OK) {
                // RESULT_OK is set before the reload, so the caller learns of the change even if
                // the refresh fails.
                setResult(RESULT_OK);
                refreshOrder(order, true);
            }
        } else {
            mBTPrintManager.readActivityResult(requestCode, resultCode, data);
        }
    }

    private boolean isGlobalAdmin() {
        return sellerUser.IsInRole(UserRoles.Global_Admin);
    }

    /**
     * Fills the order views from the order field. Runs on the first load and after every refresh.
     */
    private void initOrder() {
        // An escrow order gets the orange background and the "Escrow Order#" prefix. Other orders
        // show "Order#" followed by the ID.
        if (order.isEscrowCheckoutMode()) {
            RelativeLayout rlWrapper = (RelativeLayout) findViewById(R.id.rlWrapper);
            rlWrapper.setBackgroundColor(getResources().getColor(R.color.YELOWORANGE));

            LinearLayout llWrapper = (LinearLayout) findViewById(R.id.llWrapper);
            llWrapper.setBackgroundColor(getResources().getColor(R.color.YELOWORANGE));

            setTextViewText(R.id.tvOrderDetailsOrderID, String.format("Escrow Order# %1$s", Integer.toString(order.ID)));
        } else {
            setTextViewText(R.id.tvOrderDetailsOrderID, String.format("Order# %1$s", Integer.toString(order.ID)));
        }

        // Both views are looked up only once. refreshOrder hides and shows them when it refreshes
        // in the background, so initOrder must have run before any background refresh.
        if (loadingPanel == null)
            loadingPanel = (RelativeLayout) findViewById(R.id.rrLoadingPanel);

        if (tvOrderStatusCircle == null)
            tvOrderStatusCircle = (OrderStatusCircleTextView) findViewById(R.id.tvOrderStatusCircle);

        // The circle gets the current order here, and showStatus below then invalidates it so it
        // redraws.
        tvOrderStatusCircle.setContent(order);

        setTextViewText(R.id.tvOrderDetailsDate, DateTimeHelper.getDateTimeStringByFormat(order.CreatedDate, "dd MMM yyyy hh:mm"));

        tvOrderDetailsStatus = (TextView) findViewById(R.id.tvOrderDetailsStatus);
        showStatus();
        // Global admins change escrow orders through the escrow screen only.
        if (!isGlobalAdmin()) {
            tvOrderDetailsStatus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showChangeStatusDialog();
                }
            });
        }

        tvOrderDetailsLocation = (TextView) findViewById(R.id.tvOrderDetailsLocation);
        setTextViewText(R.id.tvOrderItemsTotal, String.format("%1$s", StringHelper.getPriceStringAltcoin(getApplicationContext(),
                order.getOrderTotalBTC(), order.getCheckoutCurrency())));

        ActivityControlsHelper.showBlockchainTxLinkButton(order.getPaymentTransaction(), R.id.ibBlockchainLink, this);

        // Buyer location wins over seller location. If there is neither, the whole location row is
        // hidden.
        if (order.hasBuyerLocation()) {
            tvOrderDetailsLocation.setText(Html.fromHtml(order.OrderLocation.getBuyerLocationMultiRowString()));
        } else if (order.hasSellerLocation()) {
            tvOrderDetailsLocation.setText(order.OrderLocation.SellerLocation.getName());
        } else {
            ((LinearLayout) findViewById(R.id.llOrderDetailsLocation)).setVisibility(View.GONE);
        }

        // Tracking is offered for orders with a buyer location or in escrow mode. The screen
        // opened from it reports back through REQUEST_TRACKING.
        if (order.hasBuyerLocation() || order.isEscrowCheckoutMode()) {
            ((LinearLayout) findViewById(R.id.llTrackingWrapper)).setVisibility(View.VISIBLE);
            TextView tvTrackingStatus = (TextView) findViewById(R.id.tvTrackingStatus);
            tvTrackingStatus.setText(order.getShippingTrackingStatus().getName());
            tvTrackingStatus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(SellerOrderDetailsActivity.this, SellerOrderTrackingActivity.class);
                    i.putExtra("order_obj", order);
                    i.putExtra("sellerUser_obj", sellerUser);
                    startActivityForResult(i, REQUEST_TRACKING);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
                }
            });
        }

        // The escrow details button appears only for a global admin viewing an escrow order.
        if (isGlobalAdmin() && order.isEscrowCheckoutMode()) {
            Button btnEscrowDetails = (Button) findViewById(R.id.btnEscrowDetails);
            btnEscrowDetails.setVisibility(View.VISIBLE);
            btnEscrowDetails.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(SellerOrderDetailsActivity.this, AdminOrderEscrowDetailsActivity.class);
                    i.putExtra("order_obj", order);
                    i.putExtra("sellerUser_obj", sellerUser);
                    startActivityForResult(i, REQUEST_ESCROW);
                }
            });
        }

        lvOrderItems = (ListView) findViewById(R.id.lvOrderItems);
        lvOrderFees = (ListView) findViewById(R.id.lvOrderFees);

        initOrderItemsList();

        if (mHandler == null) {
            mHandler = new Handler();
        }
        // Any pending refresh is removed before posting, so repeated redraws never stack more than
        // one scheduled refresh.
        mHandler.removeCallbacks(rDetailsRefresh);
        if (isActive) {
            // A refresh that completes after onPause still redraws, but does not reschedule.
            // onResume restarts the cycle.
            mHandler.postDelayed(rDetailsRefresh, refreshInterval);
        }

        // The first call wires up the panel, which loads messages itself. Later calls only reload
        // the messages.
        if (!isInitCommentView) {
            isInitCommentView = true;
            intitCommentView();
        } else {
            getOrderMessage();
        }
    }

    private void showStatus() {
        tvOrderDetailsStatus.setText(order.Status.StatusName.getName());
        // Unpaid is shown in red; every other status is shown in black.
        if (order.Status.StatusName == OrderStatuses.Unpaid) {
            tvOrderDetailsStatus.setTextColor(getResources().getColor(R.color.RED));
        } else {
            tvOrderDetailsStatus.setTextColor(getResources().getColor(R.color.BLACK));
        }
        tvOrderStatusCircle.invalidate();
    }

    private void showChangeStatusDialog() {
        // The dialog lists the order's status names, and the current one is pre-selected by
        // matching its name in that array.
        final String[] items = order.getStatusAsStringArray();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Change Status");
        int selected_pos = StringHelper.getArrayPosition(items, order.Status.StatusName.getName());
        builder.setSingleChoiceItems(items, selected_pos, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The local status changes and is shown before the server answers. If the save
                // fails, only a toast appears and the local change stays.
                order.Status.changeTo(items[which]);
                showStatus();
                saveOrderDetails();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Posts the whole order, with its status and the item statuses, to the order update URL.
     */
    private void saveOrderDetails() {
        // The whole order JSON is sent, so both status changes and item highlight changes go
        // through this one call.
        final ProgressDialog progressDialog = ControlHelper.showCustomDialog(this, R.string.updatingorder);

        Ion.with(getApplicationContext())
                .load("POST", order.getUpdateUrl())
                .setHeader("Authorization", SecurityHelper.getB64Auth(localUser.Login, localUser.Password))
                .setJsonObjectBody(order.getJson(getApplicationContext()))
                .asJsonObject()
                .withResponse()
                .setCallback(new FutureCallback<Response<JsonObject>>() {
                    @Override
                    public void onCompleted(Exception e, Response<JsonObject> result) {
                        progressDialog.dismiss();
                        if (e == null && HttpResponseHelper.isResponseJsonOk(result)) {
                            // Success only marks the result for the caller. The screen stays open
                            // and nothing is reloaded.
                            setResult(RESULT_OK);
                        } else {
                            Toast.makeText(SellerOrderDetailsActivity.this,
                                    StringHelper.getErrorMessage(R.string.error_code_10, SellerOrderDetailsActivity.this),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    private void intitCommentView() {
        mLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        txtCommentLabel = (TextView) findViewById(R.id.txt_label);
        edtxtComment = (EditText) findViewById(R.id.edtxt_comment);
        imgSend = (ImageView) findViewById(R.id.img_send);
        imgUpdown = (ImageView) findViewById(R.id.img_updown);
        listViewComment = (ListView) findViewById(R.id.listViewComment);
        progressMsg = (ProgressBar) findViewById(R.id.progressMsg);

        txtCommentLabel.setText("Send message to Buyer");
        mlist = new ArrayList<UserMessage>();
        // The adapter is handed mlist itself, which showMessages clears and refills in place
        // before notifying.
        adapter = new SellerMessageAdapter(SellerOrderDetailsActivity.this, mlist, order.Seller.Name);
        listViewComment.setAdapter(adapter);

        getOrderMessage();

        mLayout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
            }

            @Override
            public void onPanelExpanded(View panel) {
                imgUpdown.setImageResource(R.drawable.ic_action_expand);
                txtCommentLabel.setText(getResources().getString(R.string.st_all_msg));
            }

            @Override
            public void onPanelCollapsed(View panel) {
                imgUpdown.setImageResource(R.drawable.ic_action_collapse);
                txtCommentLabel.setText("Send message to Buyer");
            }

            @Override
            public void onPanelAnchored(View panel) {
            }

            @Override
            public void onPanelHidden(View panel) {
            }
        });

        imgSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String msg = edtxtComment.getText().toString();
                // Only a completely empty text is ignored. Text of only spaces is still sent.
                if (msg.length() > 0) {
                    if (Utils.isNetworkAvailable(SellerOrderDetailsActivity.this)) {
                        postComment(msg);
                    } else {
                        Utils.showMessage(SellerOrderDetailsActivity.this, getString(R.string.err_network));
                    }
                }
            }
        });
    }

    /**
     * Replaces the shown messages; the id of the last one is stored as the seller's read marker.
     */
    private void showMessages(ArrayList<UserMessage> messages) {
        // The read marker is written only when the reply holds at least one message, so an empty
        // reply keeps the previous marker.
        if (messages.size() > 0) {
            int id = messages.get(messages.size() - 1).getOrderId();
            AppPreferences.getInstance(SellerOrderDetailsActivity.this).setSellerReadId(id);
        }
        mlist.clear();
        mlist.addAll(messages);
        adapter.notifyDataSetChanged();
    }

    private void getOrderMessage() {
        if (Utils.isNetworkAvailable(this)) {
            // The buyer read marker is copied from preferences into the static field before every
            // message load.
            buyerReadMessageId = AppPreferences.getInstance(this).getBuyerReadId();

            progressMsg.setVisibility(View.VISIBLE);

            Ion.with(getApplicationContext())
                    .load(UserMessage.getReceiveMessageUrl(order))
                    .asJsonArray()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<JsonArray>>() {
                        @Override
                        public void onCompleted(Exception e, Response<JsonArray> result) {
                            progressMsg.setVisibility(View.GONE);
                            // A failed or non-OK reply leaves the current message list as it is.
                            if (e == null && HttpResponseHelper.isResponseJsonArrayOk(result)) {
                                showMessages(UserMessage.getMessages(result.getResult()));
                            }
                        }
                    });
        } else {
            Utils.showMessage(this, getString(R.string.err_network));
        }
    }

    /**
     * Sends one message to the buyer; the server answers with the whole conversation.
     */
    private void postComment(final String msg) {
        progressMsg.setVisibility(View.VISIBLE);

        Ion.with(getApplicationContext())
                .load("POST", UserMessage.getCreateSellerMessageToBuyerUrl())
                .setHeader("Authorization", SecurityHelper.getB64Auth(localUser.Login, localUser.Password))
                .setJsonObjectBody(UserMessage.createMessage(order.ID, msg, isGlobalAdmin()))
                .asJsonArray()
                .withResponse()
                .setCallback(new FutureCallback<Response<JsonArray>>() {
                    @Override
                    public void onCompleted(Exception e, Response<JsonArray> result) {
                        progressMsg.setVisibility(View.GONE);
                        if (e == null && HttpResponseHelper.isResponseJsonArrayOk(result)) {
                            showMessages(UserMessage.getMessages(result.getResult()));
                            // The input is cleared only on success, so a failed message stays in
                            // the box for another try.
                            edtxtComment.setText("");
                        } else {
                            Toast.makeText(SellerOrderDetailsActivity.this, "Problem to send message", Toast.LENGTH_LONG).show();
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
        // The first back press collapses an expanded or anchored panel. A later one leaves the
        // screen.
        if (mLayout != null && (mLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED || mLayout.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED)) {
            mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        isActive = false;
        if (mHandler != null) {
            // The scheduled refresh is dropped while paused, so no polling runs in the background.
            mHandler.removeCallbacks(rDetailsRefresh);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        isActive = true;
        if (mHandler != null) {
            mHandler.removeCallbacks(rDetailsRefresh);
            // The refresh cycle restarts a full interval after resuming. Before initOrder has
            // created the handler, nothing is scheduled.
            mHandler.postDelayed(rDetailsRefresh, refreshInterval);
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // super.onDestroy runs first, then the print manager is released.
        mBTPrintManager.destroy();
    }

    /**
     * An order without its seller (as sent from a feedback) is loaded from the server first.
     */
    @Override
    protected void init() {
        order = (Order) getIntent().getSerializableExtra("order_obj");
        if (order.IsInit && order.Seller != null) {
            initOrder();
        } else {
            // The first fetch uses a blocking dialog rather than the loading panel, because
            // initOrder has not looked those views up yet.
            refreshOrder(order, false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        if (item.getItemId() == R.id.print_order_details) {
            // One TicketWaiter is reused for every print, and each print gets a new builder for
            // the current order.
            if (mTicketWaiter == null) {
                mTicketWaiter = new TicketWaiter();
            }

            mTicketWaiter.setTicketBuilder(new OrderDetailsTicketBuilder(this, order));
            mTicketWaiter.buildTicket(mTicketBuilderHandler);
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Created when the activity is constructed, so it handles messages on that thread's looper.
     * Message codes other than MESSAGE_TICKET_READY are ignored.
     */
    private Handler mTicketBuilderHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == TicketWaiter.MESSAGE_TICKET_READY) {
                Ticket ticket = mTicketWaiter.getTicket();
                mBTPrintManager.printTicket(ticket);
            }
        }
    };

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_seller_order_details;
    }

    /**
     * A tap on an item (not for global admins) switches it between Highlight and Created and
     * saves the order.
     */
    private void initOrderItemsList() {
        // The adapter is rebuilt on every redraw, so it always holds the order from the latest
        // fetch.
        orderItemsAdapter = new SellerOrderItemsAdapter(this, R.layout.seller_order_item, order);
        lvOrderItems.setAdapter(orderItemsAdapter);

        if (!isGlobalAdmin()) {
            lvOrderItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The row position indexes order.Items directly, so the adapter's rows must
                    // match that list one to one. Highlight switches to Created, and any other
                    // status switches to Highlight.
                    OrderItem oi = order.Items.get(position);
                    OrderItemStatuses status = (oi.Status.StatusName == OrderItemStatuses.Highlight)
                            ? OrderItemStatuses.Created : OrderItemStatuses.Highlight;
                    order.ChangeOrderItemStatus(oi, status);
                    orderItemsAdapter.notifyDataSetChanged();
                    saveOrderDetails();
                }
            });
        }

        // An order without fees gives the fee list no new adapter.
        if (order.Fees != null && order.Fees.size() > 0) {
            orderFeesAdapter = new OrderFeesAdapter(this, R.layout.buyer_order_fee_item, order);
            lvOrderFees.setAdapter(orderFeesAdapter);
        }
    }

    public void onClickOrderQR(View v) {
        // The QR code is built from the order together with its seller.
        QRHelper.showQrCode(this, order, order.Seller);
    }

    Runnable rDetailsRefresh = new Runnable() {
        @Override
        public void run() {
            // Each run fetches the order in the background. The next run is scheduled only by
            // initOrder after a successful reply.
            refreshOrder(order, true);
        }
    };

    private void refreshOrder(Order o, final boolean refreshInBackground) {
        if (Utils.isNetworkAvailable(this)) {
            // A background refresh swaps the status circle for the loading panel, while a
            // foreground one shows a blocking dialog that the callback dismisses.
            if (refreshInBackground) {
                tvOrderStatusCircle.setVisibility(View.GONE);
                loadingPanel.setVisibility(View.VISIBLE);
            } else {
                dialog = ControlHelper.showCustomDialog(this, R.string.updating);
            }

            Ion.with(getApplicationContext())
                    .load(o.getOrderURL())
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
                            // On an exception or a non-200 reply, nothing is redrawn and no next
                            // refresh is scheduled, so polling stops until onResume.
                            if (e == null) {
                                RawHeaders status = result.getHeaders();
                                if (status != null && status.getResponseCode() == 200) {
                                    // The order field is replaced rather than updated. The
                                    // listeners read the field when they fire, so they pick up the
                                    // new order.
                                    SellerOrderDetailsActivity.this.order = new Order(result.getResult(), false);
                                    SellerOrderDetailsActivity.this.initOrder();
                                }
                            }
                        }
                    });
        } else {
            // Without a network, only a message is shown. When this comes from the timer, polling
            // stops here as well.
            Utils.showMessage(SellerOrderDetailsActivity.this, getString(R.string.err_network));
        }
    }

}

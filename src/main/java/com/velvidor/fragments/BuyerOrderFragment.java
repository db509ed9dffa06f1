/*
 * Shows the buyer's current order as a list with totals, lets the buyer edit or remove items
 * through a context menu, and leads to the next checkout step in normal or escrow mode.
 * onCreateView binds the views, settles the escrow mode and calls initCheckoutButton, which shows
 * the checkout buttons only for a non-empty order from an open seller with a valid payment
 * address, after a server availability check succeeds. The two buttons share onClick to switch
 * modes or move on, while switchToEscrowLayout and updateTotals keep labels, footer and totals in
 * step with the mode held by both the fragment and the order. A Bluetooth print manager lives from
 * onCreateView to onDestroy and prints a summary ticket that a TicketWaiter hands back through a
 * Handler message.
 */
package com.velvidor.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvidor.activities.buyer.BuyerOrderSelectLocationStepActivity;
import com.velvidor.activities.listviewadapters.OrderItemsAdapter;
import com.velvidor.browser.v1.VelviDorApp;
import com.velvidor.browser.v1.R;
import com.velvidor.bt_print.BTPrintManager;
import com.velvidor.bt_print.TicketWaiter;
import com.velvidor.bt_print.builder.OrderSummaryTicketBuilder;
import com.velvidor.bt_print.model.Ticket;
import com.velvidor.helpers.CheckoutHelper;
import com.velvidor.helpers.HttpResponseHelper;
import com.velvidor.helpers.IntentHelper;
import com.velvidor.helpers.StringHelper;
import com.velvidor.model.Catalog;
import com.velvidor.model.Order;
import com.velvidor.model.OrderItem;
import com.velvidor.utils.UserPreferences;
import com.velvidor.utils.Utils;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

/**
 * Becomes the click listener of both checkout buttons, but only after the availability check has
 * passed.
 */
public class BuyerOrderFragment extends BuyerBaseFragment implements View.OnClickListener {
    private ListView lvOrderItems;
    private TextView tvOrderTotal;
    private TextView tvOrderTotalCustom;
    private Catalog catalog;
    private Button btnOrderView;
    private Button btnOrderEscrow;
    private OrderItemsAdapter orderItemsAdapter;
    /**
     * The escrow footer last added to lvOrderItems, kept so updateTotals can remove it before
     * adding a fresh one.
     */
    View footerView = null;
    /**
     * Created and initialised in each onCreateView, fed activity results in onActivityResult, and
     * destroyed in onDestroy.
     */
    private BTPrintManager mBTPrintManager;

    //Message handler for a ticket
    private Handler mTicketBuilderHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only the ticket-ready message acts: the ticket is read from mTicketWaiter, which
            // onOptionsItemSelected sets before asking it to build, and sent to the printer.
            if (msg.what == TicketWaiter.MESSAGE_TICKET_READY) {
                Ticket ticket = mTicketWaiter.getTicket();
                mBTPrintManager.printTicket(ticket);
            }

        }
    };

    View layoutView;
    private TextView tvOrderSummary;
    /**
     * Mirrors the order's escrow mode; onCreateView and switchToEscrowLayout always set both
     * together. It decides what each checkout button does and whether the escrow footer is shown.
     */
    private boolean isEscrowCheckoutMode;
    /**
     * Created on the first print request and reused after that; each request gives it a new
     * builder.
     */
    private TicketWaiter mTicketWaiter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        getBuyerActivity().getSpinnerContainer().setVisibility(View.GONE);
        View view = inflater.inflate(R.layout.fragment_buyer_order, container, false);
        layoutView = view;
        tvOrderTotal = (TextView) view.findViewById(R.id.tvOrderTotal);
        tvOrderTotalCustom = (TextView) view.findViewById(R.id.tvOrderTotalCustom);
        lvOrderItems = (ListView) view.findViewById(R.id.lvOrderItems);
        tvOrderSummary = (TextView) view.findViewById(R.id.tvOrderSummary);
        lvOrderItems.setClickable(true);
        registerForContextMenu(lvOrderItems);
        // When the order cannot use escrow, escrow mode is forced off in both the fragment and the
        // order, so a mode left on earlier does not carry over into this view.
        if (!getOrder().isEscrowAvailable()) {
            isEscrowCheckoutMode = false;
            getOrder().setEscrowCheckoutMode(isEscrowCheckoutMode);
        }
        // Buttons start in their layout state and stay without listeners until the availability
        // check succeeds; a view rebuilt in escrow mode gets the escrow labels back.
        initCheckoutButton();
        if (isEscrowCheckoutMode)
            switchToEscrowLayout(true);
        updateViews(getOrder());

        //tell onCreateOptionsMenu to call.
        setHasOptionsMenu(true);

        // A new manager is made each time the view is built and initialised with this fragment;
        // onActivityResult forwards results to it.
        mBTPrintManager = new BTPrintManager();
        mBTPrintManager.initialize(this);

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //For bluetooth printing to work properly
        mBTPrintManager.readActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks, in order, for an empty order, a closed store, an invalid payment address and then
     * the network. The first three hide both buttons without a request; only an OK reply from the
     * availability URL shows them and attaches the click listeners. Offline, an error message is
     * shown and the buttons are left as they are.
     */
    private void initCheckoutButton() {
        btnOrderView = (Button) layoutView.findViewById(R.id.btnOrderView);
        btnOrderEscrow = (Button) layoutView.findViewById(R.id.btnOrderEscrow);
        final TextView tvStoreClosed = (TextView) layoutView.findViewById(R.id.tvStoreClosed);
        // An empty order hides both buttons and returns before any request, without changing the
        // tvStoreClosed text.
        if (getOrder().Items.size() == 0) {
            btnOrderView.setVisibility(View.GONE);
            btnOrderEscrow.setVisibility(View.GONE);
            return;
        }

        if (getOrder().Seller.storeIsClosed) {
            btnOrderView.setVisibility(View.GONE);
            btnOrderEscrow.setVisibility(View.GONE);
            tvStoreClosed.setText("Store is closed now");
            tvStoreClosed.setVisibility(View.VISIBLE);
        } else {
            if (!getOrder().Seller.hasValidPaymentAddress()) {
                btnOrderView.setVisibility(View.GONE);
                btnOrderEscrow.setVisibility(View.GONE);
                tvStoreClosed.setText("Checkout is not available for this seller");
                tvStoreClosed.setVisibility(View.VISIBLE);
            } else {
                if (Utils.isNetworkAvailable(getActivity())) {
                    Ion.with(BuyerOrderFragment.this.getActivity())
                            .load(CheckoutHelper.getCheckoutAvailableUrl())
                            .asString()
                            .withResponse()
                            .setCallback(new FutureCallback<Response<String>>() {
                                @Override
                                public void onCompleted(Exception e, Response<String> result) {
                                    // Listeners are attached only in this branch, so the buttons
                                    // react only after a successful check.
                                    if (HttpResponseHelper.isResponseOk(result)) {
                                        btnOrderView.setVisibility(View.VISIBLE);
                                        // The escrow button appears only if the order allows
                                        // escrow; the normal checkout button is shown whenever
                                        // checkout is available.
                                        if (getOrder().isEscrowAvailable()) {
                                            btnOrderEscrow.setVisibility(View.VISIBLE);
                                        } else {
                                            btnOrderEscrow.setVisibility(View.GONE);
                                        }
                                        tvStoreClosed.setVisibility(View.GONE);
                                        btnOrderView.setOnClickListener(BuyerOrderFragment.this);
                                        btnOrderEscrow.setOnClickListener(BuyerOrderFragment.this);
                                    } else {
                                        btnOrderView.setVisibility(View.GONE);
                                        btnOrderEscrow.setVisibility(View.GONE);
                                        tvStoreClosed.setText("Checkout is not available at the moment");
                                        tvStoreClosed.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                } else {
                    Utils.showMessage(getActivity(), getResources().getString(R.string.err_network));
                }

            }
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The print manager is released together with the fragment.
        mBTPrintManager.destroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the print item that onOptionsItemSelected matches by its id.
        inflater.inflate(R.menu.menu_order_summary, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.print_order_summary) {
            if(mTicketWaiter == null) {
                mTicketWaiter = new TicketWaiter();
            }
            // A new builder takes the current order and the bitcoin level setting, so the printout
            // matches the order at the time of the request; printing happens later, when the
            // handler receives TicketWaiter.MESSAGE_TICKET_READY.
            mTicketWaiter.setTicketBuilder(
                    new OrderSummaryTicketBuilder(getActivity(), getOrder(), getBitcoinLevelSetting()));
            mTicketWaiter.buildTicket(mTicketBuilderHandler);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Refreshes the activity's catalog button, then rebuilds the item list and totals from
     * getOrder().
     */
    public void updateViews(Order order) {
        setCatalog();
        updateTotals();
    }

    private void updateTotals() {
        // A new adapter over the order's Items is set on each call, so the list reflects items
        // removed or changed since the last call.
        orderItemsAdapter = new OrderItemsAdapter(getActivity(), R.layout.order_list_item, getOrder().Items);
        lvOrderItems.setAdapter(orderItemsAdapter);
        // This fragment adds at most one footer, so a count of 1 means the old escrow footer is
        // still attached; removing it first stops footers from piling up on each mode switch or
        // delete.
        if (lvOrderItems.getFooterViewsCount() == 1) {
            lvOrderItems.removeFooterView(footerView);
        }
        // The escrow footer is added only in escrow mode with at least one item, showing the
        // escrow amount in BTC, formatted by the user's bitcoin preference, and in the order's
        // currency.
        if (isEscrowCheckoutMode && getOrder().Items.size() > 0) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            footerView = inflater.inflate(R.layout.footer_escrow_layout, null, false);
            TextView tvProductPrice = (TextView) footerView.findViewById(R.id.tvProductPrice);
            TextView tvProductPriceCustom = (TextView) footerView.findViewById(R.id.tvProductPriceCustom);
            tvProductPrice.setText(StringHelper.getPriceStringBTC(getOrder().calculateTotalEscrowBTC(), UserPreferences.GetBitcoinPreference(getActivity())));
            tvProductPriceCustom.setText(String.format("%1$s", StringHelper.getPriceString(getOrder().calculateTotalEscrow(), getOrder().getOrderCurrencySymbol())));
            lvOrderItems.addFooterView(footerView);


        }

        // The BTC total with fees is shown as the plain number, while the other total is formatted
        // with the order's currency symbol.
        tvOrderTotal.setText(String.valueOf(getOrder().getOrderTotalWithFeesBTC()));
        tvOrderTotalCustom.setText(StringHelper.getPriceString(getOrder().getOrderTotalWithFees(),
                getOrder().getOrderCurrencySymbol()));

    }


    private void setCatalog() {
        getBuyerActivity().setCatalogButton();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getBuyerActivity().getMenuInflater();
        // Each long-pressed row of lvOrderItems, registered in onCreateView, gets the edit and
        // delete items from this menu.
        inflater.inflate(R.menu.menu_order_item_edit, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // info.position is the pressed row's position in the list, used to look up the OrderItem.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        OrderItem oItem = (OrderItem) lvOrderItems.getItemAtPosition(info.position);

        switch (item.getItemId()) {
            case R.id.menu_order_item_edit_qty:
                // What to do when 'edit' is pressed
                getBuyerActivity().getProductFragment().setOrderItem(oItem);
                navigate(getBuyerActivity().getProductFragment(), true);
                return true;
            case R.id.menu_order_item_delete:
                // What to do when 'delete' is pressed
                getOrder().Remove(oItem);
                // After the removal, the cart indicator gets the new item count and the order
                // total prefixed by the order's currency symbol.
                getCartIndicator().setQty(String.valueOf(getOrder().getTotalCount()));
                getCartIndicator().setTotal(new StringBuilder(String.valueOf(getOrder().getOrderCurrencySymbol())).append(StringHelper.getPriceFormattedAmount(getOrder().getOrderTotal())).toString());
                // Keeps the app's saved items for this seller in step with the order.
                VelviDorApp.getInstance().removeSavedOrderItems(getOrder().Seller.ID, oItem);
                updateViews(getOrder());
                // Runs initCheckoutButton again so removing the last item hides the buttons; for a
                // non-empty order it repeats the availability request.
                initCheckoutButton();
                return true;
        }

        return super.onContextItemSelected(item);
    }


    /**
     * Each button has two roles that depend on the mode: btnOrderView goes back to normal mode
     * while in escrow and otherwise checks out; btnOrderEscrow enters escrow mode when not in it
     * and otherwise checks out. The labels set in switchToEscrowLayout match these roles.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {

            case R.id.btnOrderView: {
                if (isEscrowCheckoutMode) {
                    switchToEscrowLayout(false);
                } else {
                    goNextCheckoutStep();
                }
                break;
            }
            case R.id.btnOrderEscrow: {
                if (!isEscrowCheckoutMode) {
                    switchToEscrowLayout(true);
                } else {
                    goNextCheckoutStep();
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Sets the button labels and the summary title and colour for the target mode, stores the mode
     * in the order and the field, then calls updateTotals so the escrow footer is added or
     * removed.
     */
    private void switchToEscrowLayout(boolean changeToEscrowMode) {
        if (changeToEscrowMode) {

            btnOrderEscrow.setText(R.string.escrowCheckout);
            btnOrderView.setText(R.string.backNormalCheckout);
            tvOrderSummary.setText(R.string.escrow);
            tvOrderSummary.setBackgroundColor(getResources().getColor(R.color.YELOWORANGE));
            getOrder().setEscrowCheckoutMode(true);
            isEscrowCheckoutMode = true;
            updateTotals();
        } else {
            btnOrderEscrow.setText(R.string.switchToExcrow);
            btnOrderView.setText(R.string.checkout);
            tvOrderSummary.setText(R.string.orderSummary);
            tvOrderSummary.setBackgroundColor(getResources().getColor(R.color.LIGHTBLUE));
            getOrder().setEscrowCheckoutMode(false);
            isEscrowCheckoutMode = false;
            updateTotals();
        }
    }

    /**
     * Guards on items and seller with toasts, then chooses the next screen: a seller with neither
     * shipping nor locations goes straight to the payment intent, and any other seller goes to the
     * location step with the order passed as the "order_obj" extra.
     */
    private void goNextCheckoutStep() {
        if (getOrder().Items.size() > 0) {
            if (getOrder().Seller != null) {


                if (!getOrder().Seller.hasShippingEnabled() &&
                        !getOrder().Seller.hasLocations()) {
                    Intent i = IntentHelper.getPaymentIntent(getActivity(), getOrder());
                    startActivity(i);
                } else {
                    Intent i = new Intent(getActivity(), BuyerOrderSelectLocationStepActivity.class);
                    i.putExtra("order_obj", getOrder());
                    startActivity(i);
                }
                // Saved order items are cleared right after either checkout screen is started,
                // before that screen returns.
                VelviDorApp.getInstance().clearSavedOrderItems();


            } else {
                Toast.makeText(getBuyerActivity(), "Seller is empty", Toast.LENGTH_SHORT).show();

            }

        } else {
            Toast.makeText(getBuyerActivity(), "There are no Items", Toast.LENGTH_SHORT).show();
        }

    }


}

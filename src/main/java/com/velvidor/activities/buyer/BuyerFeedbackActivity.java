/*
 * Shows a buyer's feedback for one order: a seller rating and comment, then one row per order
 * item, each read-only where feedback already exists and editable otherwise. The order comes in as
 * a serializable intent extra in init, and submissions go through Order.setFeedback with this
 * activity as the callback. Any completed submission reaches callBack, which asks
 * Order.refreshOrder for fresh data. A valid order passed to callBackWithNewOrder replaces the
 * current one and rebuilds both sections. On close, the result code tells the caller whether such
 * a replacement happened.
 */
package com.velvidor.activities.buyer;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.velvidor.activities.base.BaseActionBarActivity;
import com.velvidor.browser.v1.R;
import com.velvidor.contracts.ICallBackListener;
import com.velvidor.contracts.IOrderCallback;
import com.velvidor.model.Order;
import com.velvidor.model.OrderItem;

public class BuyerFeedbackActivity extends BaseActionBarActivity implements IOrderCallback, ICallBackListener {

    Order order;
    /**
     * Set only when callBackWithNewOrder accepts a valid order; it picks RESULT_OK over
     * RESULT_CANCELED when the screen closes.
     */
    boolean orderRefreshed;
    EditText etComment;
    LinearLayout llFeedbackHolder;
    RatingBar rbSeller;
    Button btnComment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        LinearLayout actionBarLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.altcoin_actionbar_layout, null);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, Gravity.LEFT);
        TextView titleTextView = (TextView) actionBarLayout.findViewById(R.id.actionbar_titleview);
        titleTextView.setText("Order Feedbacks");

        ImageView drawerImageView = (ImageView) actionBarLayout.findViewById(R.id.drawer_imageview);
        // The action bar icon closes the screen through the same path as the back button, so both
        // ways out report the same result.
        drawerImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFeedbackWithOrderRefresh();
            }
        });
        actionBar.setCustomView(actionBarLayout, params);
        actionBar.setDisplayHomeAsUpEnabled(false);
    }

    @Override
    public void onBackPressed() {
        closeFeedbackWithOrderRefresh();
    }

    /**
     * Every exit sets a result before finish, so the caller always gets a code. The intent carries
     * no extras; only the code signals whether the order changed.
     */
    private void closeFeedbackWithOrderRefresh(){
        Intent msg = new Intent();
        if (orderRefreshed) {
            setResult(RESULT_OK, msg);
        }else{
            setResult(RESULT_CANCELED, msg);
        }
        finish();
    }

    @Override
    protected int getLayoutResourceId(){
        return R.layout.activity_buyer_feedback;
    }

    /**
     * The intent must carry an Order under "order_obj" with a Seller set, or the order.Seller
     * lookup below throws a NullPointerException.
     */
    @Override
    protected void init() {

        //get arguments
        order = (Order)getIntent().getSerializableExtra("order_obj");

        etComment = (EditText)findViewById(R.id.etComment);
        TextView txtSellerName = (TextView)findViewById(R.id.txtSellerName);
        txtSellerName.setText(order.Seller.Name);
        llFeedbackHolder = (LinearLayout)findViewById(R.id.llFeedbackHolder);

        rbSeller = (RatingBar)findViewById(R.id.rbSeller);
        btnComment = (Button)findViewById(R.id.btnComment);

        //rate seller
        btnComment.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The star rating is a float and is rounded to an int, so 3.5 stars is sent as 4.
                // This overload has no OrderItem, so it rates the seller.
                order.setFeedback(BuyerFeedbackActivity.this, Math.round(rbSeller.getRating()),
                        etComment.getText().toString(), BuyerFeedbackActivity.this);
            }
        });


        loadSellerFeedback();
        loadOrderItemsFeedbacks(false);
    }

    /**
     * Does nothing when the order has no feedback, leaving the layout's editable defaults. Only
     * the first comment is shown, and the seller answer can appear only when a comment exists.
     */
    private void loadSellerFeedback(){
        if (order.hasFeedback()) {
            btnComment.setVisibility(View.GONE);
            etComment.setEnabled(false);
            rbSeller.setRating(order.feedback.getSummaryRating());
            if (order.feedback.hasComments()) {
                etComment.setText(order.feedback.getComments().get(0).getComment());
                etComment.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.GRAY));

                if (order.feedback.hasAnswer()){
                    LinearLayout llSellerAnswer = (LinearLayout)findViewById(R.id.llSellerAnswer);
                    llSellerAnswer.setVisibility(View.VISIBLE);
                    TextView tvAnswer = (TextView)findViewById(R.id.tvAnswer);
                    tvAnswer.setText(order.feedback.getSellerAnswer());
                }
            }

            rbSeller.setIsIndicator(true);
            rbSeller.setFocusable(false);
        }
    }

    /**
     * With false, rebuilds every item row from the current order. With true, it only asks
     * Order.refreshOrder and leaves the views as they are; the rows are rebuilt later by
     * callBackWithNewOrder.
     */
    public void loadOrderItemsFeedbacks(boolean refreshOrder){
        if (!refreshOrder) {
            // Clearing first keeps rebuilds after a refresh from adding duplicate rows.
            llFeedbackHolder.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            for (int i = 0; i < order.Items.size(); i++) {
                final OrderItem orderItem = order.Items.get(i);
                View layout = inflater.inflate(R.layout.feedback_item, null);

                TextView txtProductName = (TextView) layout.findViewById(R.id.txtProductName);
                txtProductName.setText(orderItem.ProductName);
                // This local etComment shadows the field. Each row's listener captures its own
                // final views and OrderItem, so a button submits only its own row.
                final EditText etComment = (EditText) layout.findViewById(R.id.etComment);
                final RatingBar rb = (RatingBar) layout.findViewById(R.id.rb);
                Button btnComment = (Button) layout.findViewById(R.id.btnComment);

                // Items that already have feedback get no click listener and a hidden button, so
                // they cannot be rated twice.
                if (orderItem.hasFeedback()) {
                    rb.setRating(orderItem.feedback.getSummaryRating());
                    if (orderItem.feedback.hasComments()){
                        etComment.setText(orderItem.feedback.getBuyerComment());
                    }
                    etComment.setEnabled(false);
                    rb.setIsIndicator(true);
                    rb.setFocusable(false);

                    etComment.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.GRAY));
                    btnComment.setVisibility(View.GONE);

                    if (orderItem.feedback.hasAnswer()){
                        LinearLayout llSellerAnswer = (LinearLayout)layout.findViewById(R.id.llSellerAnswer);
                        llSellerAnswer.setVisibility(View.VISIBLE);
                        TextView tvAnswer = (TextView)layout.findViewById(R.id.tvAnswer);
                        tvAnswer.setText(orderItem.feedback.getSellerAnswer());
                    }
                } else {
                    btnComment.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Hides the keyboard before submitting. getCurrentFocus can return
                            // null when nothing has focus, hence the check.
                            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                            View focused = getCurrentFocus();
                            if (focused != null) {
                                imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
                            }

                            order.setFeedback(BuyerFeedbackActivity.this, Math.round(rb.getRating()),
                                    etComment.getText().toString(), BuyerFeedbackActivity.this, orderItem);
                        }
                    });
                    // Editable rows are reset explicitly: zero stars, empty text and a white
                    // background.
                    rb.setRating(0);
                    rb.setIsIndicator(false);

                    etComment.setEnabled(true);
                    etComment.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.WHITE));
                    etComment.setText("");
                    btnComment.setVisibility(View.VISIBLE);
                }

                llFeedbackHolder.addView(layout);
            }
        }else {
            Order.refreshOrder(this, order);
        }
    }

    @Override
    public void callBackWithNewOrder(Order _order) {
        // A null order or one with ID 0 or below is ignored. The old order stays on screen and
        // orderRefreshed keeps its value.
        if (_order != null && _order.ID > 0){
            this.order = _order;
            loadSellerFeedback();
            loadOrderItemsFeedbacks(false);
            orderRefreshed = true;
        }
    }

    @Override
    public void callBack(int code, boolean isSuccess) {
        loadOrderItemsFeedbacks(true);
    }
}

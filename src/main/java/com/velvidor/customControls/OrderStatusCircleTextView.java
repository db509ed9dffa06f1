/*
 * Draws an order's status as a colored circle background, picking the drawable from the status
 * name on each draw and showing the confirmation count for confirmed orders with fewer than six.
 * setContent supplies the order; with no order, or no status, the view is drawn with empty text.
 */
package com.velvidor.customControls;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

import com.velvidor.browser.v1.R;
import com.velvidor.enums.OrderStatuses;
import com.velvidor.model.Order;

public class OrderStatusCircleTextView extends TextView {

    private Order order;

    public void setContent(Order val) {
        order = val;
    }

    public OrderStatusCircleTextView(Context context) {
        super(context);
    }

    public OrderStatusCircleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OrderStatusCircleTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void updateConfrmations(int confirmations) {
        // onDraw clears the text on every draw, so this value lasts only until the next draw.
        this.setText(String.valueOf(confirmations));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The text is cleared first, so only the Confirmed case below can show a number.
        this.setText("");

        if (order == null || order.Status == null || order.Status.StatusName == null) {
            return;
        }

        if (order.Status.StatusName == OrderStatuses.Unpaid) {
            this.setBackgroundResource(R.drawable.circle_btn_red);
        }

        else if (order.Status.StatusName == OrderStatuses.Paid) {
            this.setBackgroundResource(R.drawable.circle_btn_orange);
        }

        else if (order.Status.StatusName == OrderStatuses.Escrow_Paid) {
            this.setBackgroundResource(R.drawable.circle_btn_escrow);
        }

        else if (order.Status.StatusName == OrderStatuses.Confirmed) {
            // Under six confirmations the count shows, so 3 shows 3; at six or more the green
            // circle is blank.
            if (order.getConfirmations() < 6) {
                this.setText(String.valueOf(order.getConfirmations()));
            }
            this.setBackgroundResource(R.drawable.circle_btn_green);
        }

        else if (order.Status.StatusName == OrderStatuses.Completed) {
            this.setBackgroundResource(R.drawable.circle_btn_white);
        }


    }
}

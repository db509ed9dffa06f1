/*
 * Builds a five-row payment ticket with no image: title, seller name, BTC total, fiat total and
 * order ID. Every row except the seller name is rendered to a string in the constructor. The
 * ticket therefore shows the order's totals and ID as they were when the builder was created.
 * Nothing needs releasing.
 */
package com.velvidor.bt_print.builder;

import android.content.Context;

import com.velvidor.browser.v1.R;
import com.velvidor.bt_print.printer.AbstractCanvasPrintItem;
import com.velvidor.bt_print.printer.ICanvasPrinter;
import com.velvidor.bt_print.printer.TextPrintItem;
import com.velvidor.helpers.StringHelper;
import com.velvidor.model.Order;
import com.velvidor.utils.BitcoinLevel;

public class PaymentTicketBuilder extends CanvasTicketBuilder {

    private final String mTitle;
    private final String mTotalPrice;
    private Order mOrder;
    private final String mBtcPrice;
    private final String mOrderID;

    public PaymentTicketBuilder(Context aContext, Order order, BitcoinLevel bitcoinLevelSetting) {
        super(aContext);
        mTitle = aContext.getString(R.string.payment_received);
        // Computed from the constructor argument; the BitcoinLevel is used only here and is not
        // stored.
        mBtcPrice = StringHelper.getPriceStringBTC(order.getOrderTotalBTC(), bitcoinLevelSetting).toString();
        mOrder = order;
        // The fiat total uses the order-level currency symbol.
        mTotalPrice = StringHelper.getPriceString(mOrder.getOrderTotal(), mOrder.getOrderCurrencySymbol()).toString();
        mOrderID = aContext.getString(R.string.order_id_mask, mOrder.ID);
    }

    @Override
    protected AbstractCanvasPrintItem[] getItemsToPrint() {

        // Five slots for the five rows written below.
        AbstractCanvasPrintItem[] ret = new AbstractCanvasPrintItem[5];
        int i = 0;

        ret[i++] = new TextPrintItem(mTitle).setTextSize(BIG_TEXT_SIZE).setMargin(new ICanvasPrinter.Margin(0, 0, BIG_MARGIN, 0));
        ret[i++] = new TextPrintItem(mOrder.Seller.Name).setTextSize(BIG_TEXT_SIZE).setMargin(new ICanvasPrinter.Margin(0, 0, BIG_MARGIN, 0));
        ret[i++] = new TextPrintItem(mBtcPrice).setTextSize(BIG_TEXT_SIZE).setMargin(new ICanvasPrinter.Margin(0, 0, BIG_MARGIN, 0));
        ret[i++] = new TextPrintItem(mTotalPrice).setTextSize(NORMAL_TEXT_SIZE).setMargin(new ICanvasPrinter.Margin(0, 0, BIG_MARGIN, 0));
        ret[i++] = new TextPrintItem(mOrderID).setTextSize(NORMAL_TEXT_SIZE).setMargin(new ICanvasPrinter.Margin(0, 0, BIG_MARGIN, 0));

        return ret;
    }

    @Override
    protected void releaseResources() {

    }
}

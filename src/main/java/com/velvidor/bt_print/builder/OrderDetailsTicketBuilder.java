/*
 * Builds the printable rows for a detailed order ticket. It writes a header of order number,
 * seller name and status, then a quantity/name line, a BTC total line and a separator for each
 * order item, and finally the order's BTC total. The constructor resolves the localized string
 * masks once from the Context and keeps the Order. getItemsToPrint formats the masks against the
 * order's data each time it runs. No resources are held, so releaseResources does nothing.
 */
package com.velvidor.bt_print.builder;

import android.content.Context;

import com.velvidor.browser.v1.R;
import com.velvidor.bt_print.printer.AbstractCanvasPrintItem;
import com.velvidor.bt_print.printer.ICanvasPrinter;
import com.velvidor.bt_print.printer.LinePrintItem;
import com.velvidor.bt_print.printer.TextPrintItem;
import com.velvidor.model.Order;
import com.velvidor.model.OrderItem;

public class OrderDetailsTicketBuilder extends CanvasTicketBuilder {

    /**
     * Title text with the order ID already substituted into the order-number mask.
     */
    private String mTitle;
    private String mOrderItemQtyMask;
    private String mOrderItemTotalMask;

    private Order mOrder;

    public OrderDetailsTicketBuilder(Context aContext, Order order) {
        super(aContext);
        mTitle = aContext.getString(R.string.order_number_mask, order.ID);
        mOrderItemQtyMask = aContext.getString(R.string.order_item_qty);
        mOrderItemTotalMask = aContext.getString(R.string.btc_mask);
        mOrder = order;
    }

    @Override
    protected AbstractCanvasPrintItem[] getItemsToPrint() {

        // Size is three header rows, plus three rows per item, plus one total row, so the array is
        // filled exactly; e.g. 2 items give 2*3+4 = 10 slots, indexes 0–9. Adding or removing a
        // row without changing this formula leaves a null slot or overflows the array.
        AbstractCanvasPrintItem[] ret = new AbstractCanvasPrintItem[mOrder.Items.size() * 3 + 4];
        int i = 0;

        ret[i++] = new TextPrintItem(mTitle).setTextSize(BIG_TEXT_SIZE).setMargin(new ICanvasPrinter.Margin(0, 0, BIG_MARGIN, 0));
        ret[i++] = new TextPrintItem(mOrder.Seller.Name).setTextSize(BIG_TEXT_SIZE).setMargin(new ICanvasPrinter.Margin(0, 0, BIG_MARGIN, 0));
        ret[i++] = new TextPrintItem(mOrder.Status.StatusName.getName()).setTextSize(BIG_TEXT_SIZE).setMargin(new ICanvasPrinter.Margin(0, 0, BIG_MARGIN, 0));

        for (OrderItem item : mOrder.Items) {
            // The quantity mask receives the quantity first and the product name second, so its
            // placeholders must accept them in that order.
            ret[i++] = new TextPrintItem(String.format(mOrderItemQtyMask, item.Qty, item.ProductName)).setTextSize(NORMAL_TEXT_SIZE).setMargin(new ICanvasPrinter.Margin(0, 0, MARGIN, 0));
            // Unlike the summary ticket, the raw BTC value goes straight into the mask, with no
            // BitcoinLevel formatting.
            ret[i++] = new TextPrintItem(String.format(mOrderItemTotalMask, item.getPriceTotalBTC())).setTextSize(NORMAL_TEXT_SIZE).setMargin(new ICanvasPrinter.Margin(0, 0, MARGIN, 0));
            ret[i++] = new LinePrintItem(2).setMargin(new ICanvasPrinter.Margin(0, 0, BIG_MARGIN, 0));
        }

        ret[i++] = new TextPrintItem(String.format(mOrderItemTotalMask, mOrder.getOrderTotalBTC())).setTextSize(BIG_TEXT_SIZE).setMargin(new ICanvasPrinter.Margin(0, 0, BIG_MARGIN, 0));

        return ret;
    }

    @Override
    protected void releaseResources() {

    }
}

/*
 * Builds the rows for an order summary ticket: the seller name and a title, then three rows for
 * each order item, then the order total in BTC and in the order's own currency. Each item's total
 * line shows two strings. One is a BTC string rendered at the configured BitcoinLevel, and the
 * other is a fiat string using the item price's symbol. Masks and the level are captured in the
 * constructor, and the Order is read when getItemsToPrint runs.
 */
package com.velvidor.bt_print.builder;

import android.content.Context;

import com.velvidor.browser.v1.R;
import com.velvidor.bt_print.printer.AbstractCanvasPrintItem;
import com.velvidor.bt_print.printer.ICanvasPrinter;
import com.velvidor.bt_print.printer.LinePrintItem;
import com.velvidor.bt_print.printer.TextPrintItem;
import com.velvidor.helpers.StringHelper;
import com.velvidor.model.Order;
import com.velvidor.model.OrderItem;
import com.velvidor.utils.BitcoinLevel;

public class OrderSummaryTicketBuilder extends CanvasTicketBuilder {
    private String mTitle;
    private String mOrderItemQtyMask;
    private String mOrderItemTotalMask;
    /**
     * Display setting passed to StringHelper.getPriceStringBTC for every BTC amount on this
     * ticket.
     */
    private BitcoinLevel mBitcoinLevel;
    private Order mOrder;

    public OrderSummaryTicketBuilder(Context context, Order order, BitcoinLevel bitcoinLevelSetting) {
        super(context);
        mBitcoinLevel = bitcoinLevelSetting;
        mTitle = context.getString(R.string.orderSummary);
        mOrderItemQtyMask = context.getString(R.string.order_item_qty);
        mOrderItemTotalMask = context.getString(R.string.order_item_total);
        mOrder = order;
    }

    @Override
    protected AbstractCanvasPrintItem[] getItemsToPrint() {

        // Two header rows, three per item and two total rows give 3n+4, which matches the writes
        // below exactly; an order with no items yields four rows.
        AbstractCanvasPrintItem[] ret = new AbstractCanvasPrintItem[mOrder.Items.size() * 3 + 4];
        int i = 0;

        ret[i++] = new TextPrintItem(mOrder.Seller.Name).setTextSize(BIG_TEXT_SIZE).setMargin(new ICanvasPrinter.Margin(0, 0, BIG_MARGIN, 0));
        ret[i++] = new TextPrintItem(mTitle).setTextSize(BIG_TEXT_SIZE).setMargin(new ICanvasPrinter.Margin(0, 0, BIG_MARGIN, 0));

        for (OrderItem item : mOrder.Items) {
            ret[i++] = new TextPrintItem(String.format(mOrderItemQtyMask, item.Qty, item.ProductName)).setTextSize(NORMAL_TEXT_SIZE).setMargin(new ICanvasPrinter.Margin(0, 0, MARGIN, 0));
            // The total mask takes two arguments in order: the BTC string, then the fiat string
            // built with this item's own price symbol.
            ret[i++] = new TextPrintItem(String.format(mOrderItemTotalMask,
                    StringHelper.getPriceStringBTC(item.getPriceTotalBTC(), mBitcoinLevel),
                    StringHelper.getPriceString(item.getPriceTotal(), item.Price.Symbol))).setTextSize(NORMAL_TEXT_SIZE).setMargin(new ICanvasPrinter.Margin(0, 0, MARGIN, 0));
            ret[i++] = new LinePrintItem(2).setMargin(new ICanvasPrinter.Margin(0, 0, BIG_MARGIN, 0));
        }

        ret[i++] = new TextPrintItem(StringHelper.getPriceStringBTC(mOrder.getOrderTotalBTC(), mBitcoinLevel)
                .toString()).setTextSize(BIG_TEXT_SIZE).setMargin(new ICanvasPrinter.Margin(0, 0, BIG_MARGIN, 0));

        // The fiat total uses the order-level currency symbol, not any single item's symbol.
        ret[i++] = new TextPrintItem(StringHelper.getPriceString(mOrder.getOrderTotal(), mOrder.getOrderCurrencySymbol())
                .toString()).setTextSize(NORMAL_TEXT_SIZE).setMargin(new ICanvasPrinter.Margin(0, 0, MARGIN, 0));

        return ret;
    }

    @Override
    protected void releaseResources() {

    }
}

/*
 * Builds a six-row confirmation ticket for a completed payment. The rows are an upper-cased
 * success header, a payment-received title, the seller name, a QR code bitmap, the order ID line
 * and the order total in BTC. The header, title, order ID and BTC price are resolved to strings in
 * the constructor, so later changes to the Order's total or ID do not reach the printout. The
 * seller name is read from the Order at print time.
 */
package com.velvidor.bt_print.builder;

import android.content.Context;
import android.graphics.Bitmap;

import com.velvidor.browser.v1.R;
import com.velvidor.bt_print.printer.AbstractCanvasPrintItem;
import com.velvidor.bt_print.printer.BitmapPrintItem;
import com.velvidor.bt_print.printer.ICanvasPrinter;
import com.velvidor.bt_print.printer.TextPrintItem;
import com.velvidor.helpers.StringHelper;
import com.velvidor.model.Order;
import com.velvidor.utils.BitcoinLevel;

public class PaymentCompleteTicketBuilder extends CanvasTicketBuilder {

    private final String mHeader;
    private final String mTitle;
    private final String mOrderID;

    private Order mOrder;
    private final String mBtcPrice;
    private Bitmap mQRCodeBitmap;

    public PaymentCompleteTicketBuilder(Context aContext, Order order, Bitmap qrCode, BitcoinLevel bitcoinLevelSetting) {
        super(aContext);
        // toUpperCase without a Locale applies the default locale's casing rules.
        mHeader = aContext.getResources().getString(R.string.success).toUpperCase();
        mTitle = aContext.getString(R.string.payment_received);

        // Formatted once here at the given BitcoinLevel; the setting itself is not kept.
        mBtcPrice = StringHelper.getPriceStringBTC(order.getOrderTotalBTC(), bitcoinLevelSetting).toString();
        mOrder = order;
        mOrderID = aContext.getString(R.string.order_id_mask, mOrder.ID);
        mQRCodeBitmap = qrCode;
    }

    @Override
    protected AbstractCanvasPrintItem[] getItemsToPrint() {
        // Exactly six rows are written below, so the array has no spare or missing slot.
        AbstractCanvasPrintItem[] ret = new AbstractCanvasPrintItem[6];
        int i = 0;

        ret[i++] = new TextPrintItem(mHeader).setTextSize(BIG_TEXT_SIZE).setMargin(new ICanvasPrinter.Margin(0, 0, BIG_MARGIN, 0));
        ret[i++] = new TextPrintItem(mTitle).setTextSize(BIG_TEXT_SIZE).setMargin(new ICanvasPrinter.Margin(0, 0, BIG_MARGIN, 0));
        ret[i++] = new TextPrintItem(mOrder.Seller.Name).setTextSize(BIG_TEXT_SIZE).setMargin(new ICanvasPrinter.Margin(0, 0, MARGIN, 0));
        ret[i++] = new BitmapPrintItem(mQRCodeBitmap).setMargin(new ICanvasPrinter.Margin(0, 0, MARGIN, 0));
        ret[i++] = new TextPrintItem(mOrderID).setTextSize(BIG_TEXT_SIZE).setMargin(new ICanvasPrinter.Margin(0, 0, BIG_MARGIN, 0));
        ret[i++] = new TextPrintItem(mBtcPrice).setTextSize(BIG_TEXT_SIZE).setMargin(new ICanvasPrinter.Margin(0, 0, BIG_MARGIN, 0));

        return ret;
    }

    @Override
    protected void releaseResources() {
        // Drops the bitmap reference so it can be collected; the remaining fields are strings and
        // the order.
        mQRCodeBitmap = null;
    }
}

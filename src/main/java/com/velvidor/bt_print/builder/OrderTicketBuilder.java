/*
 * Builds a six-row payment-request ticket: a countdown label, the countdown value passed in by the
 * caller, the QR code bitmap, the seller name, and the order total in BTC and in fiat. The
 * countdown string is printed as given and is not refreshed by this class. The seller name and
 * totals are read from the Order when getItemsToPrint runs. releaseResources drops the bitmap
 * reference.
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

public class OrderTicketBuilder extends CanvasTicketBuilder {

    private final String mCountDownTimeDesc;
    /**
     * Preformatted countdown text supplied by the caller; it is printed verbatim beneath the timer
     * label.
     */
    private final String mCountDownTime;
    private final Order mOrder;
    private final BitcoinLevel mBitcoinLevel;
    /**
     * Not final, because releaseResources clears it.
     */
    private Bitmap mQRCodeBitmap;

    public OrderTicketBuilder(Context aContext, Order order, Bitmap qrCode, BitcoinLevel bitcoinLevel, String countdownTimeString) {
        super(aContext);
        mCountDownTimeDesc = aContext.getResources().getString(R.string.print_timer_text);
        mCountDownTime = countdownTimeString;
        mOrder = order;
        mQRCodeBitmap = qrCode;
        mBitcoinLevel = bitcoinLevel;
    }

    @Override
    protected AbstractCanvasPrintItem[] getItemsToPrint() {

        // Fixed size matching the six writes below; adding a row requires raising this count.
        AbstractCanvasPrintItem[] ret = new AbstractCanvasPrintItem[6];
        int i = 0;

        ret[i++] = new TextPrintItem(mCountDownTimeDesc).setTextSize(BIG_TEXT_SIZE).setMargin(new ICanvasPrinter.Margin(0, 0, MARGIN, 0));
        ret[i++] = new TextPrintItem(mCountDownTime).setTextSize(BIG_TEXT_SIZE).setMargin(new ICanvasPrinter.Margin(0, 0, BIG_MARGIN, 0));
        ret[i++] = new BitmapPrintItem(mQRCodeBitmap).setMargin(new ICanvasPrinter.Margin(0, 0, MARGIN, 0));
        ret[i++] = new TextPrintItem(mOrder.Seller.Name).setTextSize(BIG_TEXT_SIZE).setMargin(new ICanvasPrinter.Margin(0, 0, BIG_MARGIN, 0));
        ret[i++] = new TextPrintItem(StringHelper.getPriceStringBTC(mOrder.getOrderTotalBTC(), mBitcoinLevel).toString()).setTextSize(BIG_TEXT_SIZE).setMargin(new ICanvasPrinter.Margin(0, 0, BIG_MARGIN, 0));
        ret[i++] = new TextPrintItem(StringHelper.getPriceString(mOrder.getOrderTotal(), mOrder.getOrderCurrencySymbol()).toString()).setTextSize(NORMAL_TEXT_SIZE).setMargin(new ICanvasPrinter.Margin(0, 0, BIG_MARGIN, 0));

        return ret;
    }

    @Override
    protected void releaseResources() {
        // Clearing the reference lets the bitmap be garbage collected if nothing else holds it; a
        // later getItemsToPrint call would pass null to BitmapPrintItem.
        mQRCodeBitmap = null;
    }
}

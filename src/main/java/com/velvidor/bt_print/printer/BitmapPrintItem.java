/*
 * Prints one bitmap within the item's margin.
 */
package com.velvidor.bt_print.printer;

import android.graphics.Bitmap;

public class BitmapPrintItem extends AbstractCanvasPrintItem {
    private Bitmap mBitmap;

    public BitmapPrintItem(Bitmap bitmap) {
        this.mBitmap = bitmap;
    }

    @Override
    public void print(ICanvasPrinter printer) {
        printer.drawBitmap(mBitmap, mMargin);
        // Releases the bitmap after drawing, so getHeight must be called before print, and print
        // only once.
        this.mBitmap = null;
    }

    @Override
    public int getHeight() {
        return mBitmap.getHeight() + mMargin.getBottom() + mMargin.getTop();
    }
}

/*
 * Prints a line of a fixed height, with a preset margin that callers may replace through
 * setMargin.
 */
package com.velvidor.bt_print.printer;

public class LinePrintItem extends AbstractCanvasPrintItem {
    private int mLineHeight;

    public LinePrintItem(int lineHeight) {
        this.mLineHeight = lineHeight;
        setMargin(new ICanvasPrinter.Margin(20, 20, 0, 0));
    }

    @Override
    public void print(ICanvasPrinter printer) {
        printer.drawLine(mLineHeight, mMargin);
    }

    @Override
    public int getHeight() {
        // The height counts the line thickness plus the top and bottom margin.
        return mLineHeight + mMargin.getTop() + mMargin.getBottom();
    }
}

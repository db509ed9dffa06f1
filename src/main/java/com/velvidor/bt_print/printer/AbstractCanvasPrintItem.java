/*
 * Base for items drawn onto an ICanvasPrinter: each subclass draws itself in print and reports its
 * vertical size, margins included, through getHeight.
 */
package com.velvidor.bt_print.printer;

public abstract class AbstractCanvasPrintItem {
    protected final ICanvasPrinter.Margin mMargin = new ICanvasPrinter.Margin(0, 0, 0 ,0);

    /**
     * Copies the four sides into the item's own margin, so later changes to value do not reach
     * this item; returns this for chaining.
     */
    public AbstractCanvasPrintItem setMargin(ICanvasPrinter.Margin value) {
        mMargin.bottom = value.bottom;
        mMargin.top = value.top;
        mMargin.left = value.left;
        mMargin.right = value.right;
        return this;
    }

    public abstract void print(ICanvasPrinter printer);

    public abstract int getHeight();
}

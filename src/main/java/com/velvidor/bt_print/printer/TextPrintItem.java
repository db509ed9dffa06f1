/*
 * Prints one string at a chosen size and paint style, and estimates its height by measuring the
 * text the way a bold paint would draw it. The setters return the item, so size and style can be
 * chained after construction.
 */
package com.velvidor.bt_print.printer;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

public class TextPrintItem extends AbstractCanvasPrintItem {
    private static final int DEFAULT_TEXT_SIZE = 16;
    private final String mText;
    private int mTextSize = DEFAULT_TEXT_SIZE;
    private Paint.Style mTextStyle = Paint.Style.FILL;

    public TextPrintItem(String text) {
        this.mText = text;
    }

    @Override
    public void print(ICanvasPrinter printer) {
        printer.drawText(mText, mTextStyle, mTextSize, mMargin);
    }

    @Override
    public int getHeight() {
        // Measures with an anti-aliased, bold paint at mTextSize; mTextStyle plays no part, so
        // FILL and STROKE give the same height.
        Paint tmpTextPaint = new Paint();
        tmpTextPaint.setAntiAlias(true);
        tmpTextPaint.setFakeBoldText(true);
        Rect tmpTextBounds = new Rect();
        tmpTextPaint.setTextSize(mTextSize);
        tmpTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        // Uses the tight bounds of the glyphs, so the height depends on the characters, not on the
        // font's line height; a null text throws here.
        tmpTextPaint.getTextBounds(mText, 0, mText.length(), tmpTextBounds);
        return tmpTextBounds.height() + mMargin.top + mMargin.bottom;
    }

    public TextPrintItem setTextSize(int textSize) {
        this.mTextSize = textSize;
        return this;
    }

    public TextPrintItem setTextStyle(Paint.Style textStyle) {
        this.mTextStyle = textStyle;
        return this;
    }
}

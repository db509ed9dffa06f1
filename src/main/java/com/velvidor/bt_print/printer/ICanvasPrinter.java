package com.velvidor.bt_print.printer;

import android.graphics.Bitmap;
import android.graphics.Paint;

/**
 * A canvas that print items draw themselves on, one below the other.
 */
public interface ICanvasPrinter {

    void drawLine(int width, Margin margin);

    void drawBitmap(Bitmap bitmap, Margin margin);

    void drawText(String text, Paint.Style style, int textSize, Margin margin);

    /**
     * Space around a print item, in pixels.
     */
    static class Margin {
        public int left;
        public int right;
        public int top;
        public int bottom;

        public Margin(int left, int right, int top, int bottom) {
            this.left = left;
            this.right = right;
            this.top = top;
            this.bottom = bottom;
        }

        public int getLeft() {
            return left;
        }

        public int getRight() {
            return right;
        }

        public int getTop() {
            return top;
        }

        public int getBottom() {
            return bottom;
        }
    }
}

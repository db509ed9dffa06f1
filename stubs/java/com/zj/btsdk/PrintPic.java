// Stand-in for the vendor printer SDK (com.zj.btsdk), which is not served: draws an image file on a white canvas and turns it into ESC/POS raster bytes.
package com.zj.btsdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * Picture printing for a thermal printer: initCanvas, initPaint, drawImage, then printDraw gives
 * a "GS v 0" raster image (1 bit per pixel, dark pixels set, most significant bit leftmost)
 * covering the canvas down to the lowest drawn row.
 */
public class PrintPic {

    private Bitmap bitmap;
    private Canvas canvas;
    private Paint paint;
    private int width;
    private int length;

    public PrintPic() {
    }

    /**
     * Starts a white canvas of the given width in dots, e.g. 384 for a 58 mm printer.
     */
    public void initCanvas(int width) {
        this.width = width;
        this.length = 0;
        bitmap = Bitmap.createBitmap(width, 1, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
    }

    public void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setColor(Color.BLACK);
    }

    /**
     * Draws the image file with its top left corner at (x, y); the canvas grows downwards to fit.
     * A file that cannot be decoded draws nothing.
     */
    public void drawImage(float x, float y, String path) {
        Bitmap image = BitmapFactory.decodeFile(path);
        if (image == null)
            return;

        int bottom = (int) Math.ceil(y) + image.getHeight();
        if (bottom > bitmap.getHeight()) {
            Bitmap larger = Bitmap.createBitmap(width, bottom, Bitmap.Config.ARGB_8888);
            Canvas largerCanvas = new Canvas(larger);
            largerCanvas.drawColor(Color.WHITE);
            largerCanvas.drawBitmap(bitmap, 0, 0, null);
            bitmap.recycle();
            bitmap = larger;
            canvas = largerCanvas;
        }

        canvas.drawBitmap(image, x, y, paint);
        image.recycle();

        if (bottom > length)
            length = bottom;
    }

    /**
     * ESC/POS "GS v 0" command in normal mode: 1D 76 30 00 xL xH yL yH followed by the rows,
     * (width + 7) / 8 bytes each. A pixel is dark when its grey level is below the middle.
     */
    public byte[] printDraw() {
        int bytesPerRow = (width + 7) / 8;
        int rows = length;
        byte[] data = new byte[8 + bytesPerRow * rows];

        data[0] = 0x1D;
        data[1] = 0x76;
        data[2] = 0x30;
        data[3] = 0x00;
        data[4] = (byte) (bytesPerRow & 0xFF);
        data[5] = (byte) ((bytesPerRow >> 8) & 0xFF);
        data[6] = (byte) (rows & 0xFF);
        data[7] = (byte) ((rows >> 8) & 0xFF);

        int[] pixels = new int[width];
        int k = 8;
        for (int row = 0; row < rows; row++) {
            bitmap.getPixels(pixels, 0, width, 0, row, width, 1);
            for (int col = 0; col < width; col++) {
                if (isDark(pixels[col])) {
                    data[k + col / 8] |= (byte) (0x80 >> (col % 8));
                }
            }
            k += bytesPerRow;
        }
        return data;
    }

    private static boolean isDark(int pixel) {
        int grey = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
        return grey < 128;
    }
}

/*
 * Builds round cluster icons for a map. getClusterOptions picks a colour and a size from the
 * marker count, draws the count in white in the centre and caches the icon under that count. The
 * three static tables are read with the same index, so they must stay the same length.
 */
package com.velvidor.activities.buyer;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.LruCache;

import com.androidmapsextensions.ClusterOptions;
import com.androidmapsextensions.ClusterOptionsProvider;
import com.androidmapsextensions.Marker;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.util.List;

/**
 * Cluster icons for the sellers map: a circle showing the number of sellers, coloured and sized
 * by how many there are.
 */
public class DemoClusterOptionsProvider implements ClusterOptionsProvider {

    private static final int[] colors = {0xFF0099CC, 0xFF669900, 0xFFFF8800, 0xFFCC0000, 0xFF9933CC};
    private static final int[] sizesDp = {40, 46, 52, 58, 64};
    /**
     * Upper bounds: entry i serves counts from the previous bound up to just below forCounts[i].
     * The last bound is Integer.MAX_VALUE, so the search ends inside the table.
     */
    private static final int[] forCounts = {10, 100, 1000, 10000, Integer.MAX_VALUE};

    private final float density;
    /**
     * Keyed by marker count and holding up to 128 icons, so each count is drawn only once while
     * its icon stays cached.
     */
    private final LruCache<Integer, BitmapDescriptor> cache = new LruCache<Integer, BitmapDescriptor>(128);
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect bounds = new Rect();
    /**
     * One instance is reused: each call replaces its icon and returns it.
     */
    private final ClusterOptions clusterOptions = new ClusterOptions().anchor(0.5f, 0.5f);

    public DemoClusterOptionsProvider(Resources resources) {
        density = resources.getDisplayMetrics().density;
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(density * 14);
    }

    @Override
    public ClusterOptions getClusterOptions(List<Marker> markers) {
        int markersCount = markers.size();
        BitmapDescriptor cachedIcon = cache.get(markersCount);
        if (cachedIcon != null) {
            return clusterOptions.icon(cachedIcon);
        }

        int i = 0;
        // Example: a count of 150 passes the bounds 10 and 100 and stops at 1000, giving i = 2, a
        // 52 dp circle in the third colour; at density 2.0 that is 104 px.
        while (markersCount >= forCounts[i]) {
            i++;
        }
        int size = Math.round(sizesDp[i] * density);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        circlePaint.setColor(colors[i]);
        canvas.drawCircle(size / 2.0f, size / 2.0f, size / 2.0f, circlePaint);

        String text = String.valueOf(markersCount);
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        float x = size / 2.0f;
        // bounds.top is negative, above the baseline, so subtracting it moves the baseline down
        // until the text's box sits centred vertically.
        float y = (size - bounds.height()) / 2.0f - bounds.top;
        canvas.drawText(text, x, y, textPaint);

        BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(bitmap);
        cache.put(markersCount, icon);
        return clusterOptions.icon(icon);
    }
}

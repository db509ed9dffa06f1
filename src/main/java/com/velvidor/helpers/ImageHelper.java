package com.velvidor.helpers;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.velvidor.browser.v1.R;
import com.velvidor.model.AltCoins;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.service.ServiceURL;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Image loading into ImageViews (Ion), image URLs, and local image files.
 */
public class ImageHelper {
    public static String mScreenshotPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/VelviDor/Images";

    private static final String THUMB_LIST_SIZE = "200";

    /**
     * With useCache false the image is fetched again rather than taken from Ion's cache.
     */
    public static void LoadImage(ImageView imageView, String url, Context context, boolean useCache) {
        Builders.Any.B request = Ion.with(context).load(url);
        if (!useCache) {
            request.noCache();
        }
        request.withBitmap()
                .error(R.drawable.ic_no_image_available)
                .intoImageView(imageView);
    }

    /**
     * Loads the image scaled to fit a square of sizePx pixels.
     */
    public static void LoadImageCustomSize(ImageView imageView, String url, int sizePx, Context context) {
        Ion.with(context)
                .load(url)
                .withBitmap()
                .error(R.drawable.ic_no_image_available)
                .resize(sizePx, sizePx)
                .centerInside()
                .intoImageView(imageView);
    }

    public static String getImageURLThumbList(String imageName) {
        return String.format("%1s%2s/%3s", ServiceURL.productIconsURL, THUMB_LIST_SIZE, imageName);
    }

    public static String getAltCoinsImageLink(AltCoins coin) {
        return ServiceURL.altcoinsIconsURL.concat(coin.getCode()).concat(".png");
    }

    public static Uri getImageURI(Intent data) {
        return data.getData();
    }

    /**
     * File path behind a content or file Uri picked from the gallery or a file manager.
     */
    public static String getPath(Context context, Uri uri) {
        String path = null;
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            if (columnIndex >= 0 && cursor.moveToFirst()) {
                path = cursor.getString(columnIndex);
            }
            cursor.close();
        }
        if (path == null) {
            path = uri.getPath();
        }
        return path;
    }

    /**
     * Writes the bitmap as a PNG into the cache directory and returns the file.
     */
    public static File ConvertToFile(Context context, Bitmap bitmap) {
        File file = new File(context.getCacheDir(), "image_" + System.currentTimeMillis() + ".png");
        try {
            FileOutputStream fOut = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.flush();
            fOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }
}

/*
 * Downloads the image at the address in the "imageName" extra and shows it full screen with Ion's
 * deep zoom. A horizontal progress dialog reports the download as a percentage: Ion's progress
 * callback feeds getDownloadStatus. When the load ends, with or without an error, the bar is set
 * to 100, held for a second and then dismissed.
 */
package com.velvidor.activities.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageView;

import com.velvidor.browser.v1.R;
import com.velvidor.utils.AppSettings;
import com.velvidor.utils.Utils;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;

public class FullScreenImageActivity extends Activity {
    /**
     * Set by the first progress report that carries a total, and kept after that.
     */
    long filesize = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppSettings.setOrientation(FullScreenImageActivity.this);
        setContentView(R.layout.fullscreenimage);
        // Get the image address from the intent

        Intent intent = getIntent();
        // The extra is passed straight to Ion's load as the image address.
        String imageName = intent.getExtras().getString("imageName");

        getWindowManager().getDefaultDisplay();
        ImageView imageView = (ImageView) findViewById(R.id.imgFullScreen);
        if (Utils.isNetworkAvailable((this))) {

            final ProgressDialog progressBar = new ProgressDialog(FullScreenImageActivity.this);
            // Cancelable, so the user can close the dialog with back while the load goes on.
            progressBar.setCancelable(true);
            progressBar.setMessage("Downloading Image...");
            progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressBar.setProgress(0);
            progressBar.setMax(100);

            Drawable customDrawable = getResources().getDrawable(R.drawable.custom_progressbar);
            progressBar.setProgressDrawable(customDrawable);
            progressBar.show();
            Ion.with(FullScreenImageActivity.this)
                    .load(imageName)
                    .progressHandler(new ProgressCallback() {
                        @Override
                        public void onProgress(int downloaded, int total) {
                            // Only the first total is kept, because later reports skip the
                            // assignment once filesize is nonzero.
                            if (filesize == 0)
                                filesize = total;
                            progressBar.setProgress(getDownloadStatus(downloaded, total));
                        }
                    })
                    .withBitmap()
                    .deepZoom()
                    .intoImageView(imageView)
                    .setCallback(new FutureCallback<ImageView>() {
                        @Override
                        public void onCompleted(Exception e, ImageView result) {
                            // Runs on success and on failure alike, so the bar always reaches 100
                            // before closing.
                            progressBar.setProgress(100);
                            try {
                                // Pauses the callback thread for one second so the full bar stays
                                // visible before it is dismissed.
                                Thread.sleep(1000);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                            progressBar.dismiss();
                        }
                    });
        } else
            Utils.showMessage(FullScreenImageActivity.this, getString(R.string.err_network));
    }

    /**
     * number / 1024 is long division, so it truncates before Math.round: 1536 bytes give 1, not 2.
     */
    private double getFileSizeInkB(long number) {
        return Math.round(number / 1024);
    }

    /**
     * Integer percent of the download: 512 of 2048 gives 51200 / 2048 = 25. totalKb must be above
     * zero, because a zero total throws ArithmeticException from the long division.
     */
    public int getDownloadStatus(long downloaded, long totalKb) {
        return (int) ((downloaded * 100) / totalKb);
    }
}

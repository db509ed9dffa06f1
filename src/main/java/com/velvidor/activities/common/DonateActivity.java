/*
 * Shows the donation address in three ways: a button that hands it to a Bitcoin wallet, a share
 * button, and a QR code image that copies it to the clipboard when tapped. Each of them reads
 * AppSettings.getDonateAddress() when it is used.
 */
package com.velvidor.activities.common;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.velvidor.activities.base.BaseActionBarActivity;
import com.velvidor.browser.v1.R;
import com.velvidor.helpers.BitcoinWalletIntegrationHelper;
import com.velvidor.helpers.DeviceHelper;
import com.velvidor.helpers.QRHelper;
import com.velvidor.helpers.ShareHelper;
import com.velvidor.utils.AppSettings;

import java.math.BigDecimal;

public class DonateActivity extends BaseActionBarActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void init() {


        Button btDonateAddress = (Button) findViewById(R.id.btDonateAddress);
        btDonateAddress.setText(AppSettings.getDonateAddress());
        btDonateAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the donate address to the wallet helper with request code 10 and
                // BigDecimal.ZERO as the amount.
                BitcoinWalletIntegrationHelper.requestForResult(DonateActivity.this, 10, AppSettings.getDonateAddress(), BigDecimal.ZERO);
            }
        });
        Button btShareDonate = (Button) findViewById(R.id.btShareDonate);
        btShareDonate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares the address as plain text under the heading "Donate to Sample Shop".
                ShareHelper.shareText(DonateActivity.this, "Donate to Sample Shop", AppSettings.getDonateAddress());
            }
        });
        // Math.round turns the reported screen width into whole pixels for the QR size.
        int size = Math.round(DeviceHelper.getScreenWidth(getApplicationContext()));
        // Makes the QR code a fifth narrower than the screen. For a width of 1080 that is 1080 -
        // 216 = 864 pixels. Integer division rounds the fifth down, so 1081 also loses 216.
        size = size - (size / 5);
        final Bitmap img = QRHelper.generateQRCodeAdvanced(AppSettings.getDonateAddress(), size);
        ImageView ivQR = (ImageView) findViewById(R.id.ivQR);
        ivQR.setImageBitmap(img);
        ivQR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Donate Address", AppSettings.getDonateAddress());
                // Tapping the code copies the address itself, labelled "Donate Address", rather
                // than the image.
                clipboard.setPrimaryClip(clip);
                Toast.makeText(getApplicationContext(), "Copied to clipboard", Toast.LENGTH_SHORT).show();
            }
        });


    }


    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_donate;
    }
}

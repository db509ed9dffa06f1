package com.velvidor.customControls;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.velvidor.helpers.StringHelper;

/**
 * Helpers for controls shared by several activities.
 */
public class ActivityControlsHelper {

    /**
     * Shows the button opening the transaction in the block explorer, or hides it when there is
     * no transaction.
     */
    public static void showBlockchainTxLinkButton(final String txId, int viewId, final Activity activity) {
        View button = activity.findViewById(viewId);
        if (StringHelper.isNullOrEmpty(txId)) {
            button.setVisibility(View.GONE);
            return;
        }
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Uri uri = Uri.parse("https://insight.bitpay.com/tx/" + txId);
                activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
        });
    }
}

package com.velvidor.helpers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.velvidor.enums.SupportedAltcoins;

import java.math.BigDecimal;
import java.util.Locale;

/**
 * Hands a payment request to a wallet app as a BIP21-style URI (bitcoin:address?amount=x). The
 * wallet answers RESULT_OK with the extra "transaction_hash".
 */
public class BitcoinWalletIntegrationHelper {

    public static void requestForResult(Activity activity, int requestCode, String address, BigDecimal amount) {
        requestForResult(activity, requestCode, address, amount, SupportedAltcoins.Bitcoin);
    }

    public static void requestForResult(Activity activity, int requestCode, String address, BigDecimal amount,
            SupportedAltcoins coin) {
        String scheme = coin.getOrigin().replace("_", "").toLowerCase(Locale.US);
        StringBuilder uri = new StringBuilder(scheme).append(':').append(address);
        if (amount != null && amount.compareTo(BigDecimal.ZERO) > 0) {
            uri.append("?amount=").append(amount.stripTrailingZeros().toPlainString());
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri.toString()));
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "No " + coin.getName() + " wallet app found", Toast.LENGTH_LONG).show();
        }
    }
}

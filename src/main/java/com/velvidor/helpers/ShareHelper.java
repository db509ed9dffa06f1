package com.velvidor.helpers;

import android.content.Context;
import android.content.Intent;

public class ShareHelper {

    /**
     * Opens the share chooser with the text as subject and the text plus link as the message.
     */
    public static void shareText(Context context, String text, String link) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, text);
        share.putExtra(Intent.EXTRA_TEXT, text + "\n" + link);
        context.startActivity(Intent.createChooser(share, "Share via"));
    }
}

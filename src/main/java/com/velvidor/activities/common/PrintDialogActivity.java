/*
 * Hosts the print dialog web page and feeds it the document to print. onCreate enables JavaScript,
 * registers PrintDialogJavaScriptInterface as window.AndroidPrintDialog and loads the dialog page.
 * When that page finishes loading, PrintDialogWebClient runs two scripts. The first passes the
 * type, title, content and encoding to the page; the second forwards the page's messages to
 * onPostMessage, which closes the screen on the close message.
 */
package com.velvidor.activities.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velvidor.browser.v1.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Google Cloud Print dialog in a WebView, used before KitKat. The document comes as the intent
 * data (with its MIME type) and the "title" extra; the page reads them through a JavaScript
 * interface and the screen closes when the dialog does.
 */
public class PrintDialogActivity extends Activity {
    private static final String PRINT_DIALOG_URL = "https://www.google.com/cloudprint/dialog.html";
    private static final String JS_INTERFACE = "AndroidPrintDialog";
    private static final String CONTENT_TRANSFER_ENCODING = "base64";
    private static final String CLOSE_POST_MESSAGE_NAME = "cp-dialog-on-close";

    private WebView dialogWebView;
    /**
     * The launching intent, kept so that the JavaScript callbacks can later read its type, data
     * and title.
     */
    private Intent cloudPrintIntent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print_dialog);
        cloudPrintIntent = getIntent();

        dialogWebView = (WebView) findViewById(R.id.wvPrintDialog);
        dialogWebView.getSettings().setJavaScriptEnabled(true);
        dialogWebView.setWebViewClient(new PrintDialogWebClient());
        dialogWebView.addJavascriptInterface(new PrintDialogJavaScriptInterface(), JS_INTERFACE);
        dialogWebView.loadUrl(PRINT_DIALOG_URL);
    }

    final class PrintDialogJavaScriptInterface {
        @JavascriptInterface
        public String getType() {
            return cloudPrintIntent.getType();
        }

        @JavascriptInterface
        public String getTitle() {
            return cloudPrintIntent.getStringExtra("title");
        }

        /**
         * The document file, base64 encoded; an unreadable file gives an empty string.
         */
        @JavascriptInterface
        public String getContent() {
            try {
                // Reads the whole file into memory in 4096-byte chunks until read returns -1, then
                // encodes it with Base64.DEFAULT, which wraps lines.
                InputStream is = getContentResolver().openInputStream(cloudPrintIntent.getData());
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = is.read(buffer)) >= 0) {
                    baos.write(buffer, 0, n);
                }
                is.close();
                return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return "";
        }

        @JavascriptInterface
        public String getEncoding() {
            return CONTENT_TRANSFER_ENCODING;
        }

        @JavascriptInterface
        public void onPostMessage(String message) {
            // Any message that merely begins with the close name closes the screen.
            if (message.startsWith(CLOSE_POST_MESSAGE_NAME)) {
                finish();
            }
        }
    }

    private final class PrintDialogWebClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return false;
        }

        /**
         * Once the dialog page is loaded, hands it the document and listens for its messages.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            // Only the exact dialog URL gets the scripts; other pages loaded in the view are left
            // as they are.
            if (PRINT_DIALOG_URL.equals(url)) {
                view.loadUrl("javascript:printDialog.setPrintDocument(printDialog.createPrintDocument("
                        + "window." + JS_INTERFACE + ".getType(),window." + JS_INTERFACE + ".getTitle(),"
                        + "window." + JS_INTERFACE + ".getContent(),window." + JS_INTERFACE + ".getEncoding()))");
                view.loadUrl("javascript:window.addEventListener('message',"
                        + "function(evt){window." + JS_INTERFACE + ".onPostMessage(evt.data)}, false)");
            }
        }
    }
}

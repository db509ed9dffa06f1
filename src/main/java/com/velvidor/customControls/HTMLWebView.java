/*
 * A WebView subclass that adds no behavior and has only the constructor used for layout inflation.
 */
package com.velvidor.customControls;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class HTMLWebView extends WebView {

    public HTMLWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

/*
 * A TextView that, when inflated from a layout, renders its text as HTML, with double braces
 * standing in for angle brackets.
 */
package com.velvidor.customControls;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.widget.TextView;

public class HTMLTextView extends TextView {

    String originalText;

    public HTMLTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setText(textTransform());

        // Links become clickable only when the raw text starts with {{a , that is, with an anchor
        // tag.
        if (originalText.startsWith("{{a ")) {
            this.setMovementMethod(LinkMovementMethod.getInstance());
        }

    }

    private Spanned textTransform() {
        originalText = this.getText().toString();
        // For example, {{b}}Hi{{/b}} becomes <b>Hi</b> before parsing; text set later through
        // setText is not transformed.
        String text = this.getText().toString().replace("{{", "<").replace("}}", ">");
        return Html.fromHtml(text);
    }
}

/*
 * An EditText that marks itself required by appending an asterisk to its hint once, at
 * construction.
 */
package com.velvidor.customControls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class EditTextRequired extends EditText {

    public EditTextRequired(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHintAsterisk();
    }

    public EditTextRequired(Context context) {
        super(context);
        setHintAsterisk();
    }

    public EditTextRequired(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHintAsterisk();
    }

    public void FlashBorder() {

    }

    private void setHintAsterisk() {
        // A null or empty hint stays as it is, and a hint set after construction gets no asterisk.
        if (getHint() == null || getHint().length() == 0) return;

        setHint(getHint() + "*");
    }

}

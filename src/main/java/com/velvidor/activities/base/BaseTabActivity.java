/*
 * Gives tabbed admin pages a helper that puts text into a TextView found by id, writing an empty
 * string when the value is null.
 */
package com.velvidor.activities.base;

import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

/**
 * Base FragmentActivity of the tabbed admin pages.
 */
public abstract class BaseTabActivity extends FragmentActivity {

    protected void setTextViewText(int id, String value) {
        String s = (value == null) ? "" : value;
        TextView v = (TextView) findViewById(id);
        v.setText(s);
    }

}//BaseTabActivity

/*
 * Minimal base activity: onCreate sets the layout the subclass supplies, and null-safe helpers
 * fill EditText and TextView content by id.
 */
package com.velvidor.activities.base;

import android.app.Activity;
import android.os.Bundle;
import android.text.Spanned;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velvidor.helpers.StringHelper;

/**
 * This is the base Activity implementation for the VelviDor Android App
 */
public abstract class BaseActivity extends Activity {
    protected String DeviceID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set inside super.onCreate, so a subclass can call findViewById right after
        // calling it.
        setContentView(getLayoutResourceId());
    }

    /**
     * Provides the resource id for the layout file
     */
    protected abstract int getLayoutResourceId();

    /**
     * Simple EditText setter
     * @param id
     * @param value
     */
    protected void setEditTextViewText(int id, String value, View customView) {
        // A null value is shown as empty text.
        String s = (value == null) ? "" : value;
        EditText v = (EditText) customView.findViewById(id);
        v.setText(s);
    }

    protected void setTextViewText(int id, String value) {
        String s = (value == null) ? "" : value;
        TextView v = (TextView) findViewById(id);
        v.setText(s);
    }

    protected void setTextViewText(int id, int value) {
        setTextViewText(id, Integer.toString(value));
    }

    protected void setTextViewText(int id, Spanned value) {
        TextView v = (TextView) findViewById(id);
        v.setText(value);
    }

    protected void setTextViewTextVisible(int id, String value) {
        // A null or empty value leaves the view untouched, so a view hidden in the layout stays
        // hidden.
        if (value != null && !StringHelper.isNullOrEmpty(value)) {
            TextView v = (TextView) findViewById(id);
            v.setVisibility(View.VISIBLE);
            v.setText(value);
        }
    }

}//BaseActivity

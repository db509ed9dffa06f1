/*
 * Support screen with two actions, both started by view click handlers: one opens the in-app email
 * activity, the other opens the helpdesk page in whatever app handles web links. init sets up
 * nothing of its own.
 */
package com.velvidor.activities.common;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.velvidor.activities.base.BaseActionBarActivity;
import com.velvidor.browser.v1.R;

public class SellerSupportActivity extends BaseActionBarActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void init() {


    }


    /**
     * Public with a single View parameter, the form that a layout's android:onClick attribute can
     * call.
     */
    public void onClickContactUs(View v)
    {
        Intent i = new Intent(this, SendEmailActivity.class);
        startActivity(i);
    }
    public void onClickCreateTicket(View v)
    {
        Uri uri = Uri.parse("http://helpdesk.example");
        // ACTION_VIEW on an http Uri goes to an installed browser. If none is installed,
        // startActivity throws ActivityNotFoundException.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);

    }
    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_seller_support;
    }
}

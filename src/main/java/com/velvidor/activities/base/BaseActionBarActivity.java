/*
 * Base activity for the buyer-facing screens, built on the platform action bar. onCreate turns on
 * the action bar feature, reads the "is_admin_menu" extra, loads the stored LocalUser, inflates
 * the subclass layout and then hands control to the subclass through init(). The options menu is
 * the buyer menu unless a logged-in user opened the screen with the admin-menu flag. Entries that
 * point at the current screen are hidden, and selections open the matching activity.
 */
package com.velvidor.activities.base;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.velvidor.activities.admin.AdminDashboardActivity;
import com.velvidor.activities.buyer.BuyerOrderListActivity;
import com.velvidor.activities.buyer.SelectModeActivity;
import com.velvidor.activities.buyer.UserSettingActivity;
import com.velvidor.activities.common.DonateActivity;
import com.velvidor.activities.common.SellerSupportActivity;
import com.velvidor.activities.seller.SellerOrdersActivity;
import com.velvidor.browser.v1.R;
import com.velvidor.helpers.StringHelper;
import com.velvidor.model.LocalUser;
import com.velvidor.utils.AppSettings;
import com.google.zxing.integration.android.IntentIntegrator;

/**
 * This is the base Activity implementation for the VelviDor Android App
 */
public abstract class BaseActionBarActivity extends Activity{
    protected Context cntx;
    protected LocalUser localUser;
    protected ActionBar actionBar;
    protected boolean isAdminMenu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature has to run before setContentView below, because Android rejects window
        // feature requests once content has been added.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);

        // When this is true and the user is logged in, onCreateOptionsMenu inflates nothing, so
        // the menu is empty.
        isAdminMenu = getIntent().getBooleanExtra("is_admin_menu", false);
        cntx = getApplicationContext();
        AppSettings.setOrientation(this);
        localUser = new LocalUser(getApplicationContext());
        // The layout id comes from the subclass, so it must be valid before onCreate runs.
        setContentView(getLayoutResourceId());
        actionBar = getActionBar();
        // init runs last, after the layout and actionBar exist, so subclasses can look up views
        // and configure the bar in it.
        init();
    }

    /**
     * Provides the resource id for the layout file
     * @return id of the layout file
     */
    protected abstract int getLayoutResourceId();

    /**
     * Handles onCreate implementation for the children
     */
    protected abstract void init();

    /**
     * Simple EditText setter
     * @param id
     * @param value
     */
    protected void setEditTextViewText(int id, String value, View customView) {
        // A null value is shown as empty text instead of the string "null".
        String s = (value == null) ? "" : value;
        // The lookup runs in the given view, such as an inflated dialog layout, not in the
        // activity's content.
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

    protected String getTextViewText(int id, View customView) {
        TextView v = (TextView) customView.findViewById(id);
        return (v.getText() != null) ? v.getText().toString() : "";
    }

    protected void setTextViewTextVisible(int id, String value) {
        // A null or empty value changes nothing, not even visibility, so a view hidden in the
        // layout stays hidden.
        if (value != null && !StringHelper.isNullOrEmpty(value)) {
            TextView v = (TextView) findViewById(id);
            v.setVisibility(View.VISIBLE);
            v.setText(value);
        }
    }

    protected void ShowScanner() {
        // ZXing's IntentIntegrator starts a scan for every code type, and the scan result comes
        // back through this activity's onActivityResult.
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.initiateScan(IntentIntegrator.ALL_CODE_TYPES);
    }//ShowScanner

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Case table: logged in with the admin flag means no items are added; logged out, or
        // logged in without the flag, means the buyer menu.
        if (!localUser.IsLoggined || !isAdminMenu) {
            getMenuInflater().inflate(R.menu.menu_buyer, menu);
            // The user is read again from storage here, and this local variable hides the field
            // inside this block.
            LocalUser localUser = new LocalUser(getApplicationContext());
            if (localUser.IsLoggined) {
                MenuItem item = menu.findItem(R.id.menu_account);
                item.setVisible(true);
            }

            // Hides the entry that would reopen the screen the user is already on.
            if (this instanceof SelectModeActivity) {
                MenuItem item = menu.findItem(R.id.menu_home);
                item.setVisible(false);
            } else if (this instanceof BuyerOrderListActivity) {
                MenuItem item = menu.findItem(R.id.menu_buyer_orders);
                item.setVisible(false);
            }
        }
        // Returning true displays the menu, even when nothing was inflated.
        return true;
    }//onCreateOptionsMenu

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean wasHandled = false;

        switch (item.getItemId()) {
            case R.id.menu_settings: {
                Intent i = new Intent(BaseActionBarActivity.this, UserSettingActivity.class);
                // Opens settings with request code 1, so a subclass can match the returned result
                // in onActivityResult.
                startActivityForResult(i, 1);
                wasHandled = true;
                break;
            }
            case R.id.menu_home: {
                Intent i = new Intent(BaseActionBarActivity.this, SelectModeActivity.class);
                startActivity(i);
                wasHandled = true;
                break;
            }
            case R.id.menu_account: {
                Intent i;
                // Admins go to the admin dashboard and everyone else goes to seller orders. This
                // screen is finished, so Back does not return to it.
                if (localUser.getIsAdmin()) {
                    i = new Intent(BaseActionBarActivity.this, AdminDashboardActivity.class);
                } else {
                    i = new Intent(BaseActionBarActivity.this, SellerOrdersActivity.class);
                }
                startActivity(i);
                finish();
                wasHandled = true;
                break;
            }
            case R.id.menu_buyer_orders: {
                Intent i = new Intent(BaseActionBarActivity.this, BuyerOrderListActivity.class);
                startActivity(i);
                wasHandled = true;
                break;
            }
            case R.id.menu_buyer_demo: {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://youtu.be/IS_JL9Dv2bA"));
                startActivity(i);
                break;
            }
            case R.id.menu_buyer_support:
                Intent i = new Intent(this, SellerSupportActivity.class);
                startActivity(i);
                break;
            case R.id.menu_buyer_donate:
                startActivity(new Intent(this, DonateActivity.class));
                break;
        }

        // Ids not listed above return false, which leaves the event to other handlers.
        return wasHandled;
    }//onOptionsItemSelected

}//BaseActionBarActivity

/*
 * Base activity for screens that need a signed-in seller, built on the support ActionBarActivity.
 * onCreate sends a logged-out user to SelectModeActivity. It then takes the SellerUser from the
 * "sellerUser_obj" intent extra, or fetches it from the server when the extra is missing. Both
 * paths end in initBase, which sets the layout, calls the subclass init() and applies role-based
 * menu visibility. Because the fetch is asynchronous, the options menu can be built before
 * sellerUser exists, so updateMenu runs from both onCreateOptionsMenu and initBase. Menu handlers
 * pass sellerUser on as the same extra so the next screen can skip the fetch.
 */
package com.velvidor.activities.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.TextView;

import com.velvidor.activities.admin.AdminDashboardActivity;
import com.velvidor.activities.admin.AdminSettingActivity;
import com.velvidor.activities.buyer.BuyerActivity;
import com.velvidor.activities.buyer.SelectModeActivity;
import com.velvidor.activities.buyer.Share;
import com.velvidor.activities.common.SellerSupportActivity;
import com.velvidor.activities.seller.SellerCatalogListActivity;
import com.velvidor.activities.seller.SellerFeedbackListActivity;
import com.velvidor.activities.seller.SellerLocationListActivity;
import com.velvidor.activities.seller.SellerMessagingActivity;
import com.velvidor.activities.seller.SellerOrdersActivity;
import com.velvidor.activities.seller.SellerSettingsActivity;
import com.velvidor.activities.seller.SellerUserListActivity;
import com.velvidor.browser.v1.R;
import com.velvidor.dashboard.tabs.Activities.ProductTabsActivity;
import com.velvidor.enums.PageTypes;
import com.velvidor.enums.UserRoles;
import com.velvidor.helpers.ControlHelper;
import com.velvidor.helpers.StringHelper;
import com.velvidor.model.LocalUser;
import com.velvidor.model.SellerUser;
import com.velvidor.utils.AppPreferences;
import com.velvidor.utils.AppSettings;
import com.velvidor.utils.BitcoinLevel;
import com.velvidor.utils.SecurityHelper;
import com.velvidor.utils.UserPreferences;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.http.libcore.RawHeaders;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.lang.reflect.Field;

/**
 * This is the base Activity implementation for the VelviDor Android App
 */
public abstract class BaseActionBarProtectedActivity extends ActionBarActivity {
    protected Context cntx;
    protected LocalUser localUser;
    protected SellerUser sellerUser;
    /**
     * Read from UserPreferences in initBase before init(), so subclasses can use it inside init().
     */
    protected BitcoinLevel BitcoinLevelSetting;
    protected ActionBar actionBar;
    protected PageTypes pageType;
    /**
     * Saved only when the seller menu is inflated, so that updateMenu can change it after the user
     * loads.
     */
    protected Menu menu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppSettings.setOrientation(this);
        cntx = getApplicationContext();
        localUser = new LocalUser(cntx);
        // Logout starts SelectModeActivity and finishes this activity, but onCreate keeps running
        // after it returns.
        if (!localUser.IsLoggined) {
            Logout(cntx);
        }
        actionBar = getSupportActionBar();

        // Present when the previous screen's menu handler passed the user along. A missing extra
        // triggers a network fetch.
        sellerUser = (SellerUser) getIntent().getSerializableExtra("sellerUser_obj");
        if (sellerUser == null) {
            // Asynchronous: init() runs later, from the request callback, and only when the fetch
            // succeeds.
            resfreshUser();
        } else {
            initBase();
        }

        // Reflection sets ViewConfiguration's private sHasPermanentMenuKey to false, which makes
        // the action bar show its overflow button even on devices with a hardware menu key. Any
        // exception, such as a missing field, is ignored.
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {

        }
        // Read again here, after the extra path may already have run initBase and set the content
        // view.
        actionBar = getSupportActionBar();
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
     * Makes the call to refresh user to server then passes it to the page init.
     */
    public void resfreshUser() {
        // The dialog stays up until the callback dismisses it.
        final ProgressDialog progressDialog = ControlHelper.showCustomDialog(this, R.string.loading);
        // Sends a GET request to the user URL with an Authorization header built from the stored
        // login and password, and keeps the response so its status code can be checked.
        Ion.with(cntx)
                .load(SellerUser.getUrl())
                .setHeader("Authorization", SecurityHelper.getB64Auth(localUser.Login, localUser.Password))
                .asJsonObject()
                .withResponse()
                .setCallback(new FutureCallback<Response<JsonObject>>() {
                    @Override
                    public void onCompleted(Exception e, Response<JsonObject> result) {
                        // Dismissed first, so the dialog closes on every outcome below.
                        progressDialog.dismiss();
                        // Any transport or parse error logs the user out rather than leaving the
                        // page without data.
                        if (e != null) {
                            Logout(cntx);
                            return;
                        }
                        RawHeaders status = result.getHeaders();
                        // Only status 200 is accepted; missing headers or any other code lead to
                        // Logout.
                        if (status != null && status.getResponseCode() == 200) {
                            sellerUser = new SellerUser(cntx);
                            sellerUser.initUser(result.getResult());
                            // A user who fails to initialise, or who holds Global_Admin, is logged
                            // out. This check only applies to a user fetched here, not to one
                            // passed in the intent extra.
                            if (sellerUser.IsInit && sellerUser.isNotInRole(UserRoles.Global_Admin)) {
                                initBase();
                            } else {
                                Logout(cntx);
                            }
                        } else {
                            Logout(cntx);
                        }

                    }
                });
    }

    private void initBase() {
        // The deserialised SellerUser needs a context attached again before use.
        sellerUser.setContext(cntx);
        BitcoinLevelSetting = UserPreferences.GetBitcoinPreference(cntx);
        // A layout id of 0 or less skips setContentView, so a subclass can build its own views in
        // init().
        if (getLayoutResourceId() > 0) {
            setContentView(getLayoutResourceId());
        }
        init();
        // A menu made before the user was loaded is set to the user's role now.
        updateMenu();
    }

    /**
     * Clears the stored login. With FLAG_ACTIVITY_CLEAR_TOP, an existing SelectModeActivity in the
     * task is brought forward and the activities above it are removed. finish() then ends this
     * screen as well.
     */
    public void Logout(Context context) {
        localUser.LogOut(context);
        Intent i = new Intent(context, SelectModeActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean wasHandled = false;
        // Precondition: sellerUser must be set, which holds once the extra was present or the
        // fetch has completed.
        if (sellerUser.IsInRole(UserRoles.Global_Admin)) {
            switch (item.getItemId()) {
                case R.id.menu_admin_home: {
                    Intent i = new Intent(BaseActionBarProtectedActivity.this, SelectModeActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    finish();
                    wasHandled = true;
                    break;
                }
                case R.id.menu_admin_dashboard: {
                    Intent i = new Intent(BaseActionBarProtectedActivity.this, AdminDashboardActivity.class);
                    i.putExtra("sellerUser_obj", sellerUser);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    wasHandled = true;
                    break;
                }
                case R.id.menu_settings: {
                    Intent i = new Intent(BaseActionBarProtectedActivity.this, AdminSettingActivity.class);
                    i.putExtra("sellerUser_obj", sellerUser);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    wasHandled = true;
                    break;
                }
                case R.id.menu_admin_signout: {
                    localUser.LogOut(getApplicationContext());
                    Intent i = new Intent(BaseActionBarProtectedActivity.this, SelectModeActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    startActivity(i);
                    finish();
                    wasHandled = true;
                    break;
                }
                default:
                    // Ids this branch does not list are passed to ActionBarActivity.
                    wasHandled = super.onOptionsItemSelected(item);
                    break;
            }
        } else {
            switch (item.getItemId()) {
                case R.id.menu_seller_products: {
                    Intent i = new Intent(BaseActionBarProtectedActivity.this, ProductTabsActivity.class);
                    i.putExtra("sellerUser_obj", sellerUser);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    finish();
                    wasHandled = true;
                    break;
                }
                case R.id.menu_seller_orders:
                // The Up/home button and the orders entry both lead to the seller orders screen.
                case android.R.id.home: {
                    Intent i = new Intent(BaseActionBarProtectedActivity.this, SellerOrdersActivity.class);
                    i.putExtra("sellerUser_obj", sellerUser);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    finish();
                    wasHandled = true;
                    break;
                }
                case R.id.menu_seller_locations: {
                    Intent i = new Intent(BaseActionBarProtectedActivity.this, SellerLocationListActivity.class);
                    i.putExtra("sellerUser_obj", sellerUser);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    wasHandled = true;
                    break;
                }
                case R.id.menu_seller_catalogs: {
                    Intent i = new Intent(BaseActionBarProtectedActivity.this, SellerCatalogListActivity.class);
                    i.putExtra("sellerUser_obj", sellerUser);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    break;
                }
                case R.id.menu_seller_settings: {
                    Intent i = new Intent(BaseActionBarProtectedActivity.this, SellerSettingsActivity.class);
                    i.putExtra("sellerUser_obj", sellerUser);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    finish();
                    wasHandled = true;
                    break;
                }
                case R.id.menu_seller_spend: {
                    // Resets the stored seller-only filter, with -1 as the seller id, before
                    // switching to buyer mode.
                    AppPreferences.getInstance(this).setIsThisSellerOnly(false);
                    AppPreferences.getInstance(this).setThisSellerId(-1);
                    Intent i = new Intent(BaseActionBarProtectedActivity.this, BuyerActivity.class);
                    // BuyerActivity gets the user's seller under "seller_obj" and the action
                    // "action_seller_found". It is started with NEW_TASK together with CLEAR_TOP.
                    i.putExtra("seller_obj", sellerUser.getUserSeller());
                    i.setAction("action_seller_found");
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    break;
                }
                case R.id.menu_seller_users: {
                    Intent i = new Intent(BaseActionBarProtectedActivity.this, SellerUserListActivity.class);
                    i.putExtra("sellerUser_obj", sellerUser);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    wasHandled = true;
                    break;
                }
                case R.id.menu_seller_messages: {
                    Intent i = new Intent(BaseActionBarProtectedActivity.this, SellerMessagingActivity.class);
                    i.putExtra("sellerUser_obj", sellerUser);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    wasHandled = true;
                    break;
                }
                case R.id.menu_seller_demo: {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://youtu.be/oOyaRGi6Eqg"));
                    startActivity(i);
                    break;
                }
                case R.id.menu_seller_feedbacks: {
                    Intent i = new Intent(BaseActionBarProtectedActivity.this, SellerFeedbackListActivity.class);
                    startActivity(i);
                    break;
                }
                case R.id.menu_seller_support:
                    Intent i = new Intent(this, SellerSupportActivity.class);
                    startActivity(i);
                    break;
                case R.id.menu_seller_signout: {
                    // Sets the shared static flag on Share before clearing the stored login and
                    // returning to SelectModeActivity.
                    Share.signout = true;
                    localUser.LogOut(cntx);
                    Intent it = new Intent(BaseActionBarProtectedActivity.this, SelectModeActivity.class);
                    it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(it);
                    finish();
                    wasHandled = true;
                    break;
                }
            }
            // super is consulted only when no case above set wasHandled. That includes unlisted
            // ids and the entries that leave it false.
            wasHandled = (wasHandled) ? wasHandled : super.onOptionsItemSelected(item);
        }

        return wasHandled;
    }//onOptionsItemSelected

    /**
     * Both the menu and the user must exist; whichever of onCreateOptionsMenu or initBase runs
     * second applies the rules. Five seller-management entries follow the Admin role, so for a
     * non-Admin seller users, products, locations, catalogs and settings are all hidden. The spend
     * entry is always hidden.
     */
    private void updateMenu() {
        if (menu != null && sellerUser != null) {
            menu.findItem(R.id.menu_seller_users).setVisible(sellerUser.IsInRole(UserRoles.Admin));
            menu.findItem(R.id.menu_seller_products).setVisible(sellerUser.IsInRole(UserRoles.Admin));
            menu.findItem(R.id.menu_seller_locations).setVisible(sellerUser.IsInRole(UserRoles.Admin));
            menu.findItem(R.id.menu_seller_catalogs).setVisible(sellerUser.IsInRole(UserRoles.Admin));
            menu.findItem(R.id.menu_seller_settings).setVisible(sellerUser.IsInRole(UserRoles.Admin));
            menu.findItem(R.id.menu_seller_spend).setVisible(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // While the user is still loading, sellerUser is null, so the seller menu is inflated.
        if (sellerUser != null && sellerUser.IsInRole(UserRoles.Global_Admin)) {
            // The admin menu is not stored in this.menu, so updateMenu never touches it.
            getMenuInflater().inflate(R.menu.menu_admin, menu);
        } else {
            getMenuInflater().inflate(R.menu.menu_seller, menu);
            // On the products page, the entry that would reopen that page is hidden.
            if (pageType == PageTypes.Products) {
                MenuItem item;
                item = menu.findItem(R.id.menu_seller_products);
                item.setVisible(false);
            }
            this.menu = menu;
            updateMenu();
        }
        return true;
    }//onCreateOptionsMenu


    /**
     * Simple EditText setter
     * @param id
     * @param value
     */
    protected void setEditTextViewText(int id, String value, View customView) {
        String s = (value == null) ? "" : value;
        EditText v = (EditText) customView.findViewById(id);
        v.setText(s);
    }

    protected void setEditTextViewText(int id, String value) {
        String s = (value == null) ? "" : value;
        EditText v = (EditText) findViewById(id);
        v.setText(s);
    }

    /**
     * Overload for callers that already hold the EditText; null becomes empty text.
     */
    protected void setEditTextViewText(EditText et, String value) {
        et.setText((value == null) ? "" : value);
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
        // A null or empty value leaves the view and its visibility unchanged.
        if (value != null && !StringHelper.isNullOrEmpty(value)) {
            TextView v = (TextView) findViewById(id);
            v.setVisibility(View.VISIBLE);
            v.setText(value);
        }
    }
}//BaseActionBarProtectedActivity

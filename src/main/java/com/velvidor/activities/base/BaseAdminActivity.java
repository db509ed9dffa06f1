/*
 * Base for the admin screens. onCreate checks the stored login, takes the SellerUser from the
 * "sellerUser_obj" extra or loads it from the server, and calls the subclass init() once a user is
 * available. Unlike the seller base, the layout is set before loading starts. A failed request
 * only shows a toast, and deciding whether the response is acceptable is left to
 * HttpResponseHelper. The options menu is always the admin menu, and navigation passes sellerUser
 * on so the next screen need not fetch it.
 */
package com.velvidor.activities.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewConfiguration;

import com.velvidor.activities.admin.AdminDashboardActivity;
import com.velvidor.activities.admin.AdminSettingActivity;
import com.velvidor.activities.buyer.SelectModeActivity;
import com.velvidor.browser.v1.R;
import com.velvidor.helpers.ControlHelper;
import com.velvidor.helpers.HttpResponseHelper;
import com.velvidor.model.LocalUser;
import com.velvidor.model.SellerUser;
import com.velvidor.utils.SecurityHelper;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.lang.reflect.Field;

/**
 * This is the base Activity implementation for the Admin pages
 */
public abstract class BaseAdminActivity extends BaseTabActivity {
    protected LocalUser localUser;
    protected SellerUser sellerUser;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localUser = new LocalUser(getApplicationContext());
        if (!localUser.IsLoggined) {
            // logout finishes the activity, but onCreate continues past this call.
            logout(getApplicationContext());
        }
        sellerUser = (SellerUser) getIntent().getSerializableExtra("sellerUser_obj");

        // The layout is set before init() or the fetch, so it is already in place under the
        // loading dialog.
        setContentView(getLayoutResourceId());

        if (sellerUser == null) {
            // Asynchronous: init() runs later, from the request callback, and only on success.
            initSellerUser();
        } else {
            init();
        }

        // Reflection makes ViewConfiguration report no permanent menu key, so the overflow button
        // appears in the action bar. Any failure is ignored.
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {

        }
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
     * Loads the user from the server and initializes data
     */
    private void initSellerUser() {
        resfreshUser();
    }

    /**
     * Clears the stored login and returns to SelectModeActivity. CLEAR_TOP removes the activities
     * above an existing instance of it.
     */
    public void logout(Context context) {
        localUser.LogOut(context);
        Intent i = new Intent(context, SelectModeActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    /**
     * Makes the call to refresh user to server then initializes the page
     */
    public void resfreshUser() {
        // Called from onCreate, the field is always null here, so an empty SellerUser is created
        // for the callback to fill.
        if(sellerUser == null) {
            sellerUser = new SellerUser(getApplicationContext());
        }
        final ProgressDialog progressDialog = new ProgressDialog(BaseAdminActivity.this);
        progressDialog.setMessage("Loading...");
        progressDialog.show();
        Ion.with(getApplicationContext())
                .load(SellerUser.getUrl())
                .setHeader("Authorization", SecurityHelper.getB64Auth(localUser.Login, localUser.Password))
                .asJsonObject()
                .withResponse()
                .setCallback(new FutureCallback<Response<JsonObject>>() {
                    @Override
                    public void onCompleted(Exception e, Response<JsonObject> result) {
                        progressDialog.dismiss();
                        if (e != null) {
                            // On a transport or parse error the user stays on the page with a
                            // toast, and init() is never called.
                            ControlHelper.getToast(getApplicationContext(), R.string.error_code_10);
                            return;
                        }
                        result.getHeaders();
                        // The helper decides whether the response is usable. When it returns
                        // false, neither the user nor the page is initialised.
                        if (HttpResponseHelper.checkUserResponseCode(result, getApplicationContext())) {
                            sellerUser.initUser(result.getResult());
                            init();
                        }
                    }
                });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as true, so every listed id counts as handled and only the default branch asks
        // super.
        boolean handled = true;

        switch (item.getItemId()) {
            // The Up/home button returns to the admin dashboard with the current user and finishes
            // this screen.
            case android.R.id.home: {
                Intent intent = new Intent(BaseAdminActivity.this, AdminDashboardActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("sellerUser_obj", sellerUser);
                startActivity(intent);
                finish();
                break;
            }
            case R.id.menu_admin_home: {
                Intent i = new Intent(BaseAdminActivity.this, SelectModeActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                finish();
                break;
            }
            case R.id.menu_admin_dashboard: {
                Intent i = new Intent(BaseAdminActivity.this, AdminDashboardActivity.class);
                i.putExtra("sellerUser_obj", sellerUser);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                break;
            }
            case R.id.menu_settings: {
                Intent i = new Intent(BaseAdminActivity.this, AdminSettingActivity.class);
                i.putExtra("sellerUser_obj", sellerUser);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                break;
            }
            case R.id.menu_admin_signout: {
                localUser.LogOut(getApplicationContext());
                Intent i = new Intent(BaseAdminActivity.this, SelectModeActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                finish();
                break;
            }
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }//onOptionsItemSelected

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Every admin screen gets the same menu, whatever the user's role.
        getMenuInflater().inflate(R.menu.menu_admin, menu);
        return true;
    }//onCreateOptionsMenu
}//BaseAdminActivity

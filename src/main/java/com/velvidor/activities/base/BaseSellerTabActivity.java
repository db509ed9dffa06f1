/*
 * Base for the seller's tabbed pages, which builds a page only once a logged-in seller user
 * without the Global_Admin role is loaded. onCreate takes that user from the "sellerUser_obj"
 * extra or fetches it with resfreshUser. Either way, initBase sets the layout, calls the
 * subclass's init and then fits the options menu to the user's role. Failed loads and failed
 * checks lead to Logout, which clears the stored login and returns to the mode selection screen.
 * The options menu hides the entry for the current pageType and opens the other seller screens,
 * passing the seller user along in the intent.
 */
package com.velvidor.activities.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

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
import com.velvidor.model.LocalUser;
import com.velvidor.model.SellerUser;
import com.velvidor.utils.AppPreferences;
import com.velvidor.utils.AppSettings;
import com.velvidor.utils.SecurityHelper;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.http.libcore.RawHeaders;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

/**
 * Base of the seller's tabbed pages (orders and products): requires a login and holds the seller
 * user.
 */
public abstract class BaseSellerTabActivity extends FragmentActivity {
    /**
     * Static, so one flag is shared by every seller page in the process. A successful resfreshUser
     * clears it, and while it is set, onResume on a products page reloads the seller.
     */
    public static boolean mustRefreshSeller;
    public SellerUser sellerUser;
    /**
     * Stored login of this device; its Login and Password build the Authorization header in
     * resfreshUser.
     */
    public LocalUser localUser;
    protected Context cntx;
    /**
     * Decides which menu entry onCreateOptionsMenu hides, which entry updateMenu leaves alone, and
     * whether onResume may reload the seller.
     */
    protected PageTypes pageType;
    protected ImageButton ibOrderRefresh;
    protected RelativeLayout loadingPanel;
    /**
     * True only when the launching intent has a "refresh" extra equal to "YES"; a missing extra or
     * any other value gives false.
     */
    protected boolean mustRefreshProducts;
    /**
     * Kept from onCreateOptionsMenu so that updateMenu can change item visibility after the user
     * has loaded.
     */
    protected Menu menu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppSettings.setOrientation(this);
        cntx = getApplicationContext();
        localUser = new LocalUser(cntx);
        if (!localUser.IsLoggined) {
            Logout(cntx);
        }
        mustRefreshProducts = "YES".equals(getIntent().getStringExtra("refresh"));

        // Serialized user handed over by the previous page; when it is present, no network request
        // is made here.
        sellerUser = (SellerUser) getIntent().getSerializableExtra("sellerUser_obj");
        if (sellerUser == null) {
            resfreshUser(false);
        } else {
            initBase(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Catalogs were changed elsewhere; the products page reloads the seller to show them.
        if (mustRefreshSeller && sellerUser != null && pageType == PageTypes.Products) {
            resfreshUser(true);
        }
    }

    /**
     * Provides the resource id for the layout file
     * @return id of the layout file
     */
    protected abstract int getLayoutResourceId();

    /**
     * Builds the page; isRefresh is true when the page is rebuilt with a reloaded seller.
     */
    protected abstract void init(boolean isRefresh);

    /**
     * Loads the user from the server, then builds the page.
     */
    public void resfreshUser(final boolean isRefresh) {
        // The dialog stays up until the request completes, and the callback dismisses it first, on
        // success and failure alike.
        final ProgressDialog progressDialog = ControlHelper.showCustomDialog(this, R.string.loading);
        Ion.with(cntx)
                .load(SellerUser.getUrl())
                .setHeader("Authorization", SecurityHelper.getB64Auth(localUser.Login, localUser.Password))
                .asJsonObject()
                .withResponse()
                .setCallback(new FutureCallback<Response<JsonObject>>() {
                    @Override
                    public void onCompleted(Exception e, Response<JsonObject> result) {
                        progressDialog.dismiss();
                        // A network or parse error ends the session; there is no retry.
                        if (e != null) {
                            Logout(cntx);
                            return;
                        }
                        RawHeaders status = result.getHeaders();
                        // Only a 200 reply is parsed. A missing header set or any other status
                        // code logs the user out.
                        if (status != null && status.getResponseCode() == 200) {
                            SellerUser user = new SellerUser(cntx);
                            user.initUser(result.getResult());
                            // The user must be initialised from the JSON and must not hold the
                            // Global_Admin role; a global admin is logged out of these pages.
                            if (user.IsInit && user.isNotInRole(UserRoles.Global_Admin)) {
                                sellerUser = user;
                                // Cleared before the page is rebuilt, so the next onResume does
                                // not reload again.
                                mustRefreshSeller = false;
                                initBase(isRefresh);
                            } else {
                                Logout(cntx);
                            }
                        } else {
                            Logout(cntx);
                        }
                    }
                });
    }

    /**
     * Needs sellerUser to be set. On the first build the layout is set before init so that init
     * can find its views; on a refresh the existing views are kept and init(true) works on them.
     */
    private void initBase(boolean isRefresh) {
        sellerUser.setContext(cntx);
        if (!isRefresh) {
            setContentView(getLayoutResourceId());
        }
        init(isRefresh);
        // A menu made before the user was loaded is set to the user's role now.
        updateMenu();
    }

    /**
     * Clears the stored login and starts the mode selection screen with CLEAR_TOP, removing
     * activities above it in the task. It then finishes this page.
     */
    public void Logout(Context context) {
        localUser.LogOut(context);
        Intent i = new Intent(context, SelectModeActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_seller, menu);
        this.menu = menu;
        // Hides the entry that would open the page already shown.
        if (pageType == PageTypes.Orders) {
            menu.findItem(R.id.menu_seller_orders).setVisible(false);
        } else if (pageType == PageTypes.Products) {
            menu.findItem(R.id.menu_seller_products).setVisible(false);
        } else if (pageType == PageTypes.Spend) {
            menu.findItem(R.id.menu_seller_spend).setVisible(false);
        }
        // The framework may build the menu before the user has loaded; updateMenu then does
        // nothing, and initBase applies the role later.
        updateMenu();
        return true;
    }//onCreateOptionsMenu

    /**
     * Called from both onCreateOptionsMenu and initBase, because either the menu or the user may
     * be ready first; it does nothing until both exist. Admin-only entries are shown only to users
     * in the Admin role.
     */
    private void updateMenu() {
        if (menu != null && sellerUser != null) {
            boolean isAdmin = sellerUser.IsInRole(UserRoles.Admin);
            menu.findItem(R.id.menu_seller_users).setVisible(isAdmin);
            menu.findItem(R.id.menu_seller_locations).setVisible(isAdmin);
            menu.findItem(R.id.menu_seller_catalogs).setVisible(isAdmin);
            menu.findItem(R.id.menu_seller_settings).setVisible(isAdmin);
            // On the products page the products entry stays hidden as onCreateOptionsMenu left it;
            // on other pages it is shown only to admins.
            if (pageType != PageTypes.Products) {
                menu.findItem(R.id.menu_seller_products).setVisible(isAdmin);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean wasHandled = false;
        switch (item.getItemId()) {
            case R.id.menu_seller_products: {
                // Products and orders replace this page with CLEAR_TOP plus finish, so the back
                // key does not return here. The other screens are opened on top and keep this page
                // below them.
                Intent i = new Intent(BaseSellerTabActivity.this, ProductTabsActivity.class);
                i.putExtra("sellerUser_obj", sellerUser);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                finish();
                wasHandled = true;
                break;
            }
            case R.id.menu_seller_orders:
            // The action bar home button also leads to the orders page.
            case android.R.id.home: {
                Intent i = new Intent(BaseSellerTabActivity.this, SellerOrdersActivity.class);
                i.putExtra("sellerUser_obj", sellerUser);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                finish();
                wasHandled = true;
                break;
            }
            case R.id.menu_seller_locations: {
                Intent i = new Intent(BaseSellerTabActivity.this, SellerLocationListActivity.class);
                i.putExtra("sellerUser_obj", sellerUser);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                wasHandled = true;
                break;
            }
            case R.id.menu_seller_catalogs: {
                Intent i = new Intent(BaseSellerTabActivity.this, SellerCatalogListActivity.class);
                i.putExtra("sellerUser_obj", sellerUser);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                wasHandled = true;
                break;
            }
            case R.id.menu_seller_settings: {
                Intent i = new Intent(BaseSellerTabActivity.this, SellerSettingsActivity.class);
                i.putExtra("sellerUser_obj", sellerUser);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                wasHandled = true;
                break;
            }
            case R.id.menu_seller_spend: {
                // Spending as a buyer first resets the stored single-seller filter (false, id -1).
                // The buyer screen then opens with this user's seller and the
                // "action_seller_found" action.
                AppPreferences.getInstance(this).setIsThisSellerOnly(false);
                AppPreferences.getInstance(this).setThisSellerId(-1);
                Intent i = new Intent(BaseSellerTabActivity.this, BuyerActivity.class);
                i.putExtra("seller_obj", sellerUser.getUserSeller());
                i.setAction("action_seller_found");
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                wasHandled = true;
                break;
            }
            case R.id.menu_seller_users: {
                Intent i = new Intent(BaseSellerTabActivity.this, SellerUserListActivity.class);
                i.putExtra("sellerUser_obj", sellerUser);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                wasHandled = true;
                break;
            }
            case R.id.menu_seller_messages: {
                Intent i = new Intent(BaseSellerTabActivity.this, SellerMessagingActivity.class);
                i.putExtra("sellerUser_obj", sellerUser);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                wasHandled = true;
                break;
            }
            case R.id.menu_seller_demo: {
                // Opens the demo video in whatever app handles a view intent for that address.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://youtu.be/oOyaRGi6Eqg"));
                startActivity(i);
                wasHandled = true;
                break;
            }
            case R.id.menu_seller_feedbacks: {
                // Feedbacks and support are opened without the seller user extra.
                Intent i = new Intent(BaseSellerTabActivity.this, SellerFeedbackListActivity.class);
                startActivity(i);
                wasHandled = true;
                break;
            }
            case R.id.menu_seller_support: {
                Intent i = new Intent(this, SellerSupportActivity.class);
                startActivity(i);
                wasHandled = true;
                break;
            }
            case R.id.menu_seller_signout: {
                // Marks the sign-out in the static Share.signout flag before Logout clears the
                // login.
                Share.signout = true;
                Logout(cntx);
                wasHandled = true;
                break;
            }
        }
        // Items not handled above fall through to the framework's default handling.
        return wasHandled || super.onOptionsItemSelected(item);
    }//onOptionsItemSelected

}//BaseSellerTabActivity

package com.velvidor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;

import com.velvidor.activities.admin.AdminDashboardActivity;
import com.velvidor.activities.admin.AdminSellerListActivity;
import com.velvidor.activities.buyer.SelectModeActivity;
import com.velvidor.browser.v1.R;
import com.velvidor.model.Seller;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Test support for issue 9 (admin): logging in from the home screen and following the screens the app starts. */
public final class AdminFlow {

    private AdminFlow() {
    }

    /** Types login and password on the home screen and taps Login; returns the home screen. */
    public static SelectModeActivity typeLogin(String login, String password) {
        SelectModeActivity home = Robolectric.buildActivity(SelectModeActivity.class).setup().get();
        ((EditText) home.findViewById(R.id.etLogin)).setText(login);
        ((EditText) home.findViewById(R.id.etPassword)).setText(password);
        home.findViewById(R.id.btnLogin).performClick();
        return home;
    }

    /** Logs in as the stand-in's Global_Admin and opens the dashboard the app starts. */
    public static AdminDashboardActivity dashboard() throws Exception {
        return open(typeLogin("admin", "admin"), AdminDashboardActivity.class);
    }

    /** Dashboard, then its Sellers button; waits for the seller list. */
    public static AdminSellerListActivity sellerList() throws Exception {
        AdminDashboardActivity dash = dashboard();
        dash.findViewById(R.id.btnSellers).performClick();
        final AdminSellerListActivity list = open(dash, AdminSellerListActivity.class);
        Idle.until(() -> list.findViewById(R.id.lvAdminSellers) != null);
        return list;
    }

    /** A new seller {login} with one product; returns the seller. */
    public static JsonObject shop(String login) throws Exception {
        JsonObject seller = Backend.registerSeller(login).getAsJsonObject();
        JsonObject product = Backend.call("POST", "product", login, Backend.PASSWORD, "{\"Name\":\"Tea\",\"Price\":{\"Amount\":\"10\"}}").getAsJsonObject();
        seller.addProperty("ProductId", product.get("ID").getAsString());
        return seller;
    }

    /** A buyer's order of the shop's product in this status, paid to escrow or not; returns its id. */
    public static int order(JsonObject shop, String status, boolean escrow) throws Exception {
        return Backend.call("POST", "Order", null, null, "{\"deviceID\":\"buyer1\",\"sellerID\":\"" + shop.get("ID").getAsString()
                + "\",\"orderstatus\":\"" + status + "\",\"escrowCheckoutMode\":" + escrow + ",\"items\":[{\"ProductId\":\""
                + shop.get("ProductId").getAsString() + "\",\"Qty\":\"1\"}]}").getAsJsonObject().get("ID").getAsInt();
    }


    /** Clicks the shown view with this text (buttons wired by android:onClick have no id). */
    public static void tap(Activity activity, String text) {
        View v = Screens.findShown(activity.getWindow().getDecorView(), text);
        if (v == null) {
            throw new AssertionError("no view shows " + text);
        }
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }


    /** Lets a second of frames pass, drawing the screen as the device would, so animations (the chat panel's slide) run. */
    public static void frames(Activity activity) {
        View root = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
            root.draw(canvas);
        }
    }

    /** Waits for the next screen `from` starts and opens it. */
    public static <T extends Activity> T open(final Activity from, Class<T> cls) throws Exception {
        Intent next = started(from);
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    /** Waits for the next intent `from` starts. */
    public static Intent started(final Activity from) throws Exception {
        final Intent[] next = new Intent[1];
        Idle.until(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The intent `from` started for a result with this request code (taken off both of Robolectric's lists). */
    public static Intent startedForResult(Activity from, int requestCode) {
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        shadowOf(from).getNextStartedActivity();
        return started.intent;
    }

    /** Scrolls the list to the seller with this name and returns its row. */
    public static View row(ListView lv, String name) {
        for (int i = 0; i < lv.getCount(); i++) {
            if (((Seller) lv.getItemAtPosition(i)).Name.equals(name)) {
                lv.setSelection(i);
                shadowOf(Looper.getMainLooper()).idle();
                return lv.getChildAt(i - lv.getFirstVisiblePosition());
            }
        }
        throw new AssertionError(name + " is not in the list");
    }

    /** Long-presses the row and taps the context menu item with this title. */
    public static void contextItem(ListView lv, View row, String title) {
        lv.showContextMenuForChild(row);
        shadowOf(Looper.getMainLooper()).idle();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (String.valueOf(items.getItemAtPosition(i)).equals(title)) {
                items.performItemClick(null, i, items.getItemIdAtPosition(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no context item " + title);
    }
}

package com.velvidor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;

import com.google.gson.JsonObject;
import com.velvidor.activities.seller.SellerOrdersActivity;
import com.velvidor.enums.UserRoles;
import com.velvidor.model.LocalUser;
import com.velvidor.model.SellerUser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * A seller in tests: a shop registered through the stand-in, logged in as the home screen does
 * (the user stored in the local DB) and the intent that opens one of the seller's screens.
 */
public final class SellerFlow {

    private SellerFlow() {
    }

    /** A unique login for this test run. */
    public static String newLogin(String prefix) {
        return prefix + System.nanoTime();
    }

    /** Logs the registered user in (POST login/), stores it as the home screen's login does and returns it. */
    public static SellerUser login(String login) throws Exception {
        return login(login, Backend.PASSWORD);
    }

    /** As login(login), with another password (the stand-in's admin is admin / admin). */
    public static SellerUser login(String login, String password) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        JsonObject json = Backend.call("POST", "login/", login, password, "{}").getAsJsonObject();
        SellerUser user = new SellerUser(app);
        user.initUser(json);
        new LocalUser(app).Create(app, user.userName, password, user.Address, user.userName, user.IsInRole(UserRoles.Global_Admin));
        return user;
    }

    /** The intent the login builds for a seller screen: the user as sellerUser_obj. */
    public static Intent open(Class<?> screen, SellerUser user) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), screen);
        i.putExtra("sellerUser_obj", user);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return i;
    }

    /** Starts the screen an intent names, as the system would: its window gets the focus, the printer service binds as on a device. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) {
        Screens.bindPrinter();
        try {
            return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().windowFocusChanged(true).get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The row view of a list at an adapter position (the list laid out as on a phone screen). */
    public static View row(AbsListView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** The button with this text on the screen (for buttons the layout gives no id). */
    public static Button button(Activity screen, String text) {
        return find((ViewGroup) screen.findViewById(android.R.id.content), text);
    }

    private static Button find(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if (v instanceof Button && text.contentEquals(((Button) v).getText())) {
                return (Button) v;
            }
            Button b = v instanceof ViewGroup ? find((ViewGroup) v, text) : null;
            if (b != null) {
                return b;
            }
        }
        return null;
    }

    /** Makes the ZXing Barcode Scanner app known to the package manager, so IntentIntegrator hands the scan to it. */
    public static void installScanner() {
        ComponentName scanner = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
        IntentFilter filter = new IntentFilter("com.google.zxing.client.android.SCAN");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(scanner);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(scanner, filter);
    }

    /** The scanner app answers the activity's pending scan with this code. */
    public static void answerScan(Activity activity, String contents) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        if (!"com.google.zxing.client.android.SCAN".equals(request.getAction())) {
            throw new AssertionError("no scan was asked for: " + request);
        }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", contents).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
    }

    /** Adds an in-stock product to the seller's default catalog; returns the product. */
    public static JsonObject addProduct(String login, String name, String amount) throws Exception {
        return Backend.call("POST", "Product/", login, Backend.PASSWORD, "{\"Name\":\"" + name
                + "\",\"Price\":{\"Amount\":\"" + amount + "\",\"Code\":\"USD\"},\"InStock\":true}").getAsJsonObject();
    }

    /**
     * Places an order for one product as the buyer app does (POST Order/), shipped to a buyer
     * address, with the given status (e.g. Unpaid); returns the order.
     */
    public static JsonObject placeOrder(JsonObject product, int qty, String status, String deviceId) throws Exception {
        return placeOrder(deviceId, status, false, item(product, qty));
    }

    /** An order line for placeOrder. */
    public static String item(JsonObject product, int qty) {
        return "{\"ID\":\"0\",\"ProductId\":\"" + product.get("ID").getAsString() + "\",\"Qty\":\"" + qty + "\",\"Status\":\"Created\"}";
    }

    /** Places an order of these lines (escrow or not) shipped to a buyer address, as the buyer app does; returns the order. */
    public static JsonObject placeOrder(String deviceId, String status, boolean escrow, String... items) throws Exception {
        return Backend.call("POST", "Order/", null, null, "{\"deviceID\":\"" + deviceId + "\",\"sharedOrder\":false,\"escrowCheckoutMode\":" + escrow
                + ",\"checkoutCurrency\":\"Bitcoin\",\"names\":\"Ann Buyer\",\"buyeraddress1\":\"1 Main St\",\"buyercity\":\"Springfield\","
                + "\"buyercountry\":\"US\",\"items\":[" + String.join(",", items) + "],\"orderstatus\":\"" + status + "\",\"comment\":\"\"}").getAsJsonObject();
    }

    /** The order list's filter lives in static fields; puts it back to "all orders, all time". */
    public static void clearOrderFilter() {
        SellerOrdersActivity.StatusSelectedIndex = 0;
        SellerOrdersActivity.TimeSelectedIndex = 0;
        SellerOrdersActivity.dateFilterParams = "";
    }
}

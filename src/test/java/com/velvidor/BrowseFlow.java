package com.velvidor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velvidor.activities.buyer.BuyerActivity;
import com.velvidor.activities.buyer.SelectModeActivity;
import com.velvidor.activities.buyer.Share;
import com.velvidor.browser.v1.R;
import com.velvidor.helpers.DeviceHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

/** Steps of the buyer browsing tests (issue 5): shops made through the stand-in's API, the scanner app, taps. */
public final class BrowseFlow {

    public static final String SCAN = "com.google.zxing.client.android.SCAN";

    private BrowseFlow() {
    }


    /** Clears what earlier screens left in the buyer screens' shared static state. */
    public static void reset() {
        Share.buyer_scanned_act = false;
        Share.buyer_activity_call = false;
        Share.zoom = false;
        Share.entity = null;
    }

    public static String login(String prefix) {
        return prefix + System.nanoTime();
    }

    /** A new shop; more holds further gson Seller fields (e.g. Latitude); returns the seller. */
    public static JsonObject shop(String login, String more) throws Exception {
        JsonObject seller = Backend.registerSeller(login).getAsJsonObject();
        if (more != null) {
            seller = Backend.call("POST", "seller/" + seller.get("ID").getAsString(), login, Backend.PASSWORD, "{" + more + "}").getAsJsonObject();
        }
        return seller;
    }

    /** A product in the named catalog (made when new) and category, as the product screen posts it; more holds further fields. */
    public static JsonObject product(String login, String name, String amount, String catalog, String category, String more) throws Exception {
        return Backend.call("POST", "product", login, Backend.PASSWORD, "{\"Name\":\"" + name + "\",\"Price\":{\"Amount\":\"" + amount
                + "\"},\"InStock\":true,\"Catalog\":\"" + catalog + "\",\"Category\":{\"Name\":\"" + category + "\"}"
                + (more == null ? "" : "," + more) + "}").getAsJsonObject();
    }

    /** A review from another buyer who ordered the product: of the product (its item), or of its seller (the order). */
    public static void review(JsonObject product, boolean ofSeller, int rating, String comment) throws Exception {
        String buyer = "reviewer" + System.nanoTime();
        JsonObject order = Backend.call("POST", "Order", null, null, "{\"deviceID\":\"" + buyer + "\",\"orderstatus\":\"Completed\",\"items\":[{\"ProductId\":\""
                + product.get("ID").getAsString() + "\",\"Qty\":\"1\"}]}").getAsJsonObject();
        String target = ofSeller ? "\"orderId\":" + order.get("ID").getAsString()
                : "\"orderItemId\":" + order.getAsJsonArray("OrderItems").get(0).getAsJsonObject().get("ID").getAsString();
        Backend.call("POST", "Feedback", null, null, "{" + target + ",\"deviceId\":\"" + buyer + "\",\"rating\":" + rating
                + ",\"comment\":\"" + comment + "\"}");
    }

    /** A small PNG picture in one colour. */
    public static byte[] png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Removes every bookmark of this device through the stand-in's API. */
    public static void clearBookmarks() throws Exception {
        String device = DeviceHelper.id(RuntimeEnvironment.getApplication());
        for (JsonElement bookmark : Backend.call("GET", "Device/" + device + "/Bookmarks", null, null, null).getAsJsonArray()) {
            Backend.call("DELETE", "Bookmark/" + bookmark.getAsJsonObject().get("Id").getAsString(), null, null, null);
        }
    }

    /** Bookmarks the seller for this device through the stand-in's API. */
    public static void bookmark(JsonObject seller) throws Exception {
        Backend.call("POST", "Bookmark", null, null, "{\"deviceId\":\"" + DeviceHelper.id(RuntimeEnvironment.getApplication())
                + "\",\"sellerId\":" + seller.get("ID").getAsString() + "}");
    }

    /** Installs the Barcode Scanner app, so that IntentIntegrator hands the scan to it. */
    public static void installScanner() {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.google.zxing.client.android";
        info.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
        Intent scan = new Intent(SCAN).addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(scan, info);
    }

    /** Gives the device a playable notification sound (the map plays it on a marker tap). */
    public static void notificationSound() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }


    /** Home screen, Spend: the shop screen opens and asks the scanner app for a code. */
    public static BuyerActivity spend() {
        installScanner();
        Screens.bindPrinter();
        SelectModeActivity home = Robolectric.buildActivity(SelectModeActivity.class).setup().get();
        home.findViewById(R.id.btnSpend).performClick();
        Intent spend = shadowOf(home).getNextStartedActivity();
        return Robolectric.buildActivity(BuyerActivity.class, spend).setup().get();
    }

    /** The scanner app hands back the code for the activity's pending scan; returns the scan request. */
    public static Intent scanned(Activity activity, String code) {
        ShadowActivity.IntentForResult started;
        do {
            started = shadowOf(activity).getNextStartedActivityForResult();
            if (started == null) {
                throw new AssertionError("no scan was asked for");
            }
        } while (!SCAN.equals(started.intent.getAction()));
        Intent request = started.intent;
        Intent next;
        do {
            next = shadowOf(activity).getNextStartedActivity();
        } while (next != null && next != request);
        Intent data = code == null ? null : new Intent().putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
        shadowOf(activity).receiveResult(request, code == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        return request;
    }

    /** Spend on the home screen and the scanner handing back the code; waits for the lookup. */
    public static BuyerActivity scan(String code) throws Exception {
        BuyerActivity buyer = spend();
        scanned(buyer, code);
        shadowOf(Looper.getMainLooper()).idle();
        return buyer;
    }

    /** Lets the app's clock run on (delayed posts such as the catalog pager's 700 ms). */
    public static void settle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }


    /** Clicks the view of the screen that shows this text. */
    public static void tap(Activity activity, String text) {
        View v = Screens.find(activity.getWindow().getDecorView(), text);
        if (v == null) {
            throw new AssertionError("no view shows " + text);
        }
        v.performClick();
    }

    /** The first view of that kind under root, or null. */
    public static <T extends View> T first(View root, Class<T> kind) {
        if (kind.isInstance(root)) {
            return kind.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = first(((ViewGroup) root).getChildAt(i), kind);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Lays the list out on a screen of that height (a small one scrolls). */
    public static void layout(ListView list, int height) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, height);
    }

    /** Lays the list out and returns the view of a row. */
    public static View row(ListView list, int position) {
        layout(list, 4000);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Taps a row of a list. */
    public static void tapRow(ListView list, int position) {
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
    }
}

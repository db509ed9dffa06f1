package com.velvidor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velvidor.activities.buyer.BuyerActivity;
import com.velvidor.activities.buyer.BuyerOrderCheckoutListActivity;
import com.velvidor.activities.buyer.BuyerOrderDetailsActivity;
import com.velvidor.activities.buyer.BuyerOrderListActivity;
import com.velvidor.activities.buyer.SelectModeActivity;
import com.velvidor.browser.v1.R;
import com.velvidor.fragments.BuyerOrderFragment;
import com.velvidor.fragments.BuyerProductFragment;
import com.velvidor.helpers.DeviceHelper;
import com.velvidor.model.Order;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Shared steps of the buyer checkout tests (issue 6): shops made through the stand-in's API, the
 * other apps (barcode scanner, printer service) made available, and the screens walked from the
 * launcher as a buyer taps them.
 */
public final class CheckoutFlow {

    /**
     * Payment address that shop(login) puts on every shop it makes.
     */
    public static final String BTC_ADDRESS = "1BoatSLRHtKNngkdXEeobR76b53LETtpyT";
    /**
     * Both the scanner's intent filter and scanned() key on this action, so they must stay the
     * same string.
     */
    public static final String SCAN = "com.google.zxing.client.android.SCAN";

    private CheckoutFlow() {
    }

    // ---- the stand-in's data

    /** A USD shop of a new seller with a valid bitcoin payment address; returns the seller. */
    public static JsonObject shop(String login) throws Exception {
        // The fields go in without braces; shop(login, fields) wraps them in {}.
        return shop(login, "\"PaymentAddress\":\"" + BTC_ADDRESS + "\"");
    }

    /** A USD shop of a new seller with these gson Seller fields; returns the seller. */
    public static JsonObject shop(String login, String fields) throws Exception {
        // The seller has to be registered first so its ID exists for the update below. The same
        // login is then used with Backend.PASSWORD.
        JsonObject seller = Backend.registerSeller(login).getAsJsonObject();
        // fields is spliced raw into the body, so it must be comma-separated JSON members. Quotes
        // inside values are not escaped.
        return Backend.call("POST", "seller/" + seller.get("ID").getAsString(), login, Backend.PASSWORD, "{" + fields + "}").getAsJsonObject();
    }

    /** A product of the seller's default catalog; more holds further gson Product fields, or null. */
    public static JsonObject product(String login, String name, String price, String more) throws Exception {
        // Name and price are spliced unescaped, and the price is sent as a string Amount. more
        // follows after a comma only when it is not null.
        return Backend.call("POST", "product", login, Backend.PASSWORD, "{\"Name\":\"" + name + "\",\"Price\":{\"Amount\":\"" + price + "\"}"
                + (more == null ? "" : "," + more) + "}").getAsJsonObject();
    }

    /** A pickup location of the seller; returns its address (the code on its QR). */
    public static String location(String login, String name) throws Exception {
        // The reply is the whole seller with every location, not only the new one.
        JsonObject seller = Backend.call("POST", "location", login, Backend.PASSWORD, "{\"name\":\"" + name + "\"}").getAsJsonObject();
        String address = null;
        // The loop keeps the last location with this name. It returns null when no location
        // matches.
        for (JsonElement l : seller.getAsJsonArray("Locations")) {
            if (name.equals(l.getAsJsonObject().get("Name").getAsString())) {
                address = l.getAsJsonObject().get("Address").getAsString();
            }
        }
        return address;
    }

    /** Fixed-rate shipping from Germany: 5 + 1 per further item at home, 15 + 3 abroad when international. */
    public static void shipping(String login, boolean international) throws Exception {
        // Example: 3 items at home cost 5 + 2×1 = 7; abroad they cost 15 + 2×3 = 21.
        Backend.call("POST", "Delivery", login, Backend.PASSWORD, "{\"rate\":5,\"rateForItem\":1,\"internationalRate\":15,\"internationalRateForItem\":3,"
                + "\"country\":\"Germany\",\"hasIntenationalDelivery\":" + international + "}");
    }

    /** An order line as the app sends it. */
    public static String item(JsonObject product, int qty) {
        // Qty is sent as a string, as the app sends it.
        return "{\"ProductId\":\"" + product.get("ID").getAsString() + "\",\"Qty\":\"" + qty + "\"}";
    }

    /** An order of this device as the pay step posts it (POST Order/), in the given status; more holds further fields (a location), or null. */
    public static JsonObject order(JsonObject seller, String status, String more, String... items) throws Exception {
        // The device ID ties the order to this device, so lastOrder() and My orders find it.
        String device = DeviceHelper.id(RuntimeEnvironment.getApplication());
        // No login is used, as the app posts it. Items are joined with commas, so no items gives
        // an empty array.
        return Backend.call("POST", "Order", null, null, "{\"deviceID\":\"" + device + "\",\"sellerID\":\"" + seller.get("ID").getAsString()
                + "\",\"orderstatus\":\"" + status + "\",\"items\":[" + String.join(",", items) + "]" + (more == null ? "" : "," + more) + "}").getAsJsonObject();
    }

    /** A buyer's shipping address in the form the app posts it. */
    public static final String ADDRESS = "\"names\":\"Ann Lee\",\"buyeraddress1\":\"Main St 1\",\"buyercity\":\"Berlin\",\"buyercountry\":\"Germany\","
            + "\"buyerzip\":\"10115\",\"buyerstate\":\"BE\"";

    /** The seller ships the order item (POST OrderItemTracking as the seller's tracking screen does). */
    public static void ship(String login, int orderItemId) throws Exception {
        // orderItemId is an order item's ID from itemId(), not the order's ID.
        Backend.call("POST", "OrderItemTracking", login, Backend.PASSWORD, "[{\"orderItemId\":" + orderItemId + ",\"status\":\"Shipped\","
                + "\"shippingInfo\":{\"trackingNumber\":\"TN42\",\"note\":\"Fragile\",\"company\":{\"Id\":1,\"CompanyName\":\"DHL\"}}}]");
    }

    /**
     * index is the 0-based position in OrderItems; an out-of-range index throws from the array
     * access.
     */
    public static int itemId(JsonObject order, int index) {
        return order.getAsJsonArray("OrderItems").get(index).getAsJsonObject().get("ID").getAsInt();
    }

    /** This device's newest order on the server. */
    public static JsonObject lastOrder() throws Exception {
        // get(0) throws when the reply array is empty, that is, when the device has no order.
        return Backend.call("GET", "Order/GetOrdersByDevice/" + DeviceHelper.id(RuntimeEnvironment.getApplication()) + "/0/1", null, null, null)
                .getAsJsonArray().get(0).getAsJsonObject();
    }

    // ---- other apps


    /** Makes the ZXing Barcode Scanner app known to the package manager, so IntentIntegrator starts it. */
    public static void installScanner() {
        ComponentName capture = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
        IntentFilter filter = new IntentFilter(SCAN);
        // An implicit intent passed to startActivity only matches filters with CATEGORY_DEFAULT,
        // so without it the scan would resolve to nothing.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // The activity is registered before its filter is attached; IfNotPresent lets a test call
        // this more than once.
        pm.addActivityIfNotPresent(capture);
        pm.addIntentFilterForActivity(capture, filter);
    }

    /** The scanner app answers the scan the activity started with this code. */
    public static void scanned(Activity activity, String code) {
        ShadowActivity.IntentForResult scan;
        // Intents started for a result before the scan are consumed and dropped. If the queue runs
        // out first, the test fails.
        do {
            scan = shadowOf(activity).getNextStartedActivityForResult();
            if (scan == null) {
                throw new AssertionError("no scan was started");
            }
        } while (!SCAN.equals(scan.intent.getAction()));
        // SCAN_RESULT and SCAN_RESULT_FORMAT are the extras the scanner returns and
        // IntentIntegrator reads.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
    }

    /** The intent of the activity the screen started for a result last, skipping others. */
    public static ShadowActivity.IntentForResult startedForResult(Activity activity, Class<?> screen) {
        // This returns the first matching intent in the queue. The ones before it are consumed;
        // with no match, all of them are.
        for (ShadowActivity.IntentForResult r = shadowOf(activity).getNextStartedActivityForResult(); r != null;
                r = shadowOf(activity).getNextStartedActivityForResult()) {
            // Implicit intents have no component and never match.
            if (r.intent.getComponent() != null && screen.getName().equals(r.intent.getComponent().getClassName())) {
                return r;
            }
        }
        throw new AssertionError("nothing started for a result: " + screen.getSimpleName());
    }

    // ---- waiting and tapping

    /** Like Idle.until, but lets a second of the app's clock pass each round, for screens that poll or post delayed work. */
    public static void pollUntil(Callable<Boolean> condition) throws Exception {
        // The deadline is wall-clock time and does not depend on the app clock that idleFor
        // advances.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for the app");
            }
            // Moves the looper's clock on one second and runs what became due, so delayed posts
            // and polling fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // Real time for background threads to deliver network replies.
            Thread.sleep(20);
        }
    }

    /** Lets seconds of the app's clock pass as pollUntil does, with time for the replies between them. */
    public static void waitSeconds(final int seconds) throws Exception {
        // A one-element array, because the lambda can only capture effectively final locals. With
        // seconds = 3, the checks see 0, 1, 2 (false) and then 3, which makes three one-second
        // rounds. With 0 there is no wait.
        final int[] round = {0};
        pollUntil(() -> round[0]++ >= seconds);
    }

    /** Waits for the app to start a screen of this class (skipping other started intents) and returns its intent. */
    public static Intent started(final Activity activity, final Class<?> screen) throws Exception {
        final Intent[] found = new Intent[1];
        Idle.until(() -> {
            // Non-matching intents are consumed and lost to later checks; the first match wins.
            for (Intent i = shadowOf(activity).getNextStartedActivity(); i != null; i = shadowOf(activity).getNextStartedActivity()) {
                if (i.getComponent() != null && screen.getName().equals(i.getComponent().getClassName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        // Never null here, because Idle.until throws on timeout.
        return found[0];
    }

    /** Forgets the intents started so far, so that a later check sees only new ones. */
    public static void forgetStarted(Activity activity) {
        // Each call removes an intent from the queue.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            continue;
        }
    }

    /** Waits for the screen of this class the activity starts and opens it. */
    public static <T extends Activity> T next(Activity from, Class<T> screen) throws Exception {
        // The screen is built with the started intent so it sees its extras. setup() runs it
        // through create, start and resume.
        return Robolectric.buildActivity(screen, started(from, screen)).setup().get();
    }

    /** Clicks the view of the screen that shows this text (buttons wired by android:onClick have no id). */
    public static void tap(Activity activity, String text) {
        View v = Screens.findShown(activity.getWindow().getDecorView(), text);
        // Fails loudly rather than skipping the click.
        if (v == null) {
            throw new AssertionError("no view shows " + text);
        }
        v.performClick();
    }


    /** The text a view shows, no-break spaces as plain ones. */
    public static String text(Activity activity, int id) {
        // Formatted amounts may contain no-break spaces, and this lets assertions compare them
        // with plain ones.
        return ((TextView) activity.findViewById(id)).getText().toString().replace('\u00a0', ' ');
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString().replace('\u00a0', ' ');
    }

    // ---- the buyer's screens

    /** Home screen, Spend, and the scanner app handing back the code. */
    public static BuyerActivity scan(String code) throws Exception {
        Screens.bindPrinter();
        // The scanner must be known before BuyerActivity is set up, because scanned() needs the
        // scan intent it started.
        installScanner();
        SelectModeActivity home = Robolectric.buildActivity(SelectModeActivity.class).setup().get();
        home.findViewById(R.id.btnSpend).performClick();
        BuyerActivity buyer = Robolectric.buildActivity(BuyerActivity.class, started(home, BuyerActivity.class)).setup().get();
        scanned(buyer, code);
        return buyer;
    }

    public static Fragment shown(BuyerActivity buyer) {
        // null while buyer_content holds no fragment.
        return buyer.getSupportFragmentManager().findFragmentById(R.id.buyer_content);
    }

    /** Scans a product from the home screen and waits for its page. */
    public static View productPage(String productAddress) throws Exception {
        final BuyerActivity buyer = scan(productAddress);
        // A fragment can be attached before its view exists, so both conditions are awaited.
        Idle.until(() -> shown(buyer) instanceof BuyerProductFragment && shown(buyer).getView() != null);
        return shown(buyer).getView();
    }

    public static BuyerActivity buyer(View view) {
        // The cast holds only when the view was inflated with the activity as its context.
        return (BuyerActivity) view.getContext();
    }

    /** Adds the scanned product as it is set on its page; the app then shows the cart, whose view is returned once checkout is offered. */
    public static View addToCart(View productPage) throws Exception {
        final BuyerActivity buyer = buyer(productPage);
        productPage.findViewById(R.id.btAddProductToOrder).performClick();
        // The cart fragment shows before its checkout button turns visible, so the button itself
        // is awaited.
        Idle.until(() -> shown(buyer) instanceof BuyerOrderFragment && shown(buyer).getView() != null
                && shown(buyer).getView().findViewById(R.id.btnOrderView).getVisibility() == View.VISIBLE);
        return shown(buyer).getView();
    }

    /** Scans a product, adds qty of it, taps Checkout and opens the next step, of this class. */
    public static <T extends Activity> T checkout(String productAddress, int qty, Class<T> step) throws Exception {
        View page = productPage(productAddress);
        // Counting starts at 1: qty 3 taps bAdd twice, and qty 0 or 1 taps it never.
        for (int i = 1; i < qty; i++) {
            page.findViewById(R.id.bAdd).performClick();
        }
        View cart = addToCart(page);
        cart.findViewById(R.id.btnOrderView).performClick();
        return next(buyer(cart), step);
    }

    /** Waits for the coin buttons and their converted prices. */
    public static LinearLayout coins(final BuyerOrderCheckoutListActivity list) throws Exception {
        final LinearLayout box = (LinearLayout) list.findViewById(R.id.vButtonContainer);
        Idle.until(() -> {
            // An empty container is not ready yet.
            if (box.getChildCount() == 0) {
                return false;
            }
            for (int i = 0; i < box.getChildCount(); i++) {
                // A rate line without '=' means that coin's converted price has not arrived.
                if (text(box.getChildAt(i), R.id.tvRate).indexOf('=') < 0) {
                    return false;
                }
            }
            return true;
        });
        return box;
    }

    /** The coin button whose rate line starts with this ticker. */
    public static View coin(LinearLayout box, String ticker) {
        for (int i = 0; i < box.getChildCount(); i++) {
            // With ticker BTC this matches a line starting "1BTC ". The trailing space keeps it
            // from matching a longer ticker with the same start.
            if (text(box.getChildAt(i), R.id.tvRate).startsWith("1" + ticker + " ")) {
                return box.getChildAt(i);
            }
        }
        throw new AssertionError("no coin " + ticker);
    }

    /** Home screen, menu My orders, and the first page loaded. */
    public static BuyerOrderListActivity myOrders() throws Exception {
        Screens.bindPrinter();
        SelectModeActivity home = Robolectric.buildActivity(SelectModeActivity.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.menu_buyer_orders);
        final BuyerOrderListActivity list = next(home, BuyerOrderListActivity.class);
        final ListView lv = (ListView) list.findViewById(R.id.lvOrders);
        // A set adapter means the first page has loaded.
        Idle.until(() -> lv.getAdapter() != null);
        return list;
    }

    /** From the launcher, My orders, and a tap on the row of this order. */
    public static BuyerOrderDetailsActivity openOrder(int orderId) throws Exception {
        BuyerOrderListActivity list = myOrders();
        ListView lv = (ListView) list.findViewById(R.id.lvOrders);
        // Only rows already loaded are searched; further pages are not fetched.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Assumes every adapter item is an Order.
            if (((Order) lv.getAdapter().getItem(i)).ID == orderId) {
                shadowOf(lv).performItemClick(i);
                return next(list, BuyerOrderDetailsActivity.class);
            }
        }
        throw new AssertionError("order " + orderId + " is not listed");
    }
}

/*
 * Robolectric tests of the admin's seller list. Each test registers a fresh seller through
 * Backend, opens the list via AdminFlow and finds that seller's row by its shop name, the login
 * followed by " shop". Actions go through the row buttons, the row context menu, and the dialogs
 * and chat panel these open. Results are read back from the UI or from the backend's REST calls.
 * Backend updates finish asynchronously, so Idle.until polls for the expected server or view
 * state, while the main looper is idled or advanced where a step only needs posted work or a timer
 * to run.
 */
package com.velvidor.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.velvidor.AdminFlow;
import com.velvidor.AppTestRunner;
import com.velvidor.Backend;
import com.velvidor.Idle;
import com.velvidor.activities.admin.AdminSellerListActivity;
import com.velvidor.activities.buyer.BuyerActivity;
import com.velvidor.activities.seller.SellerOrdersActivity;
import com.velvidor.browser.v1.R;
import com.velvidor.customControls.SlidingUpPanelLayout;
import com.velvidor.model.LocalUser;
import com.velvidor.model.Seller;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class AdminSellersTabTest {

    /** Job 52: the admin opens a seller's shop, turns its Ad flag on and deletes it (after first cancelling). */
    @Test
    public void adminOpensShopSetsAdAndDeletesSeller() throws Exception {
        String login = "tab" + System.nanoTime();
        // The JSON from registerSeller carries the new seller's ID. It is kept as a string for the
        // REST paths and parsed to an int where it is compared with Seller.ID.
        final String id = Backend.registerSeller(login).getAsJsonObject().get("ID").getAsString();
        final AdminSellerListActivity list = AdminFlow.sellerList();
        ListView lv = (ListView) list.findViewById(R.id.lvAdminSellers);
        View row = AdminFlow.row(lv, login + " shop");

        // Ad off is the button shown while the flag is off. The row swaps to Ad on at once, while
        // the server write is awaited separately below.
        row.findViewById(R.id.btnSetAdOff).performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.btnSetAdOn).getVisibility());
        Idle.until(() -> seller(id).get("IsAd").getAsBoolean());

        // A plain item click opens the seller's shop in BuyerActivity, with the Seller object as a
        // serializable extra.
        lv.performItemClick(row, lv.getPositionForView(row), 0);
        Intent shop = shadowOf(list).getNextStartedActivity();
        assertEquals(BuyerActivity.class.getName(), shop.getComponent().getClassName());
        assertEquals("action_seller_found", shop.getAction());
        assertEquals(Integer.parseInt(id), ((Seller) shop.getSerializableExtra("seller_obj")).ID);

        AdminFlow.contextItem(lv, row, "Delete");
        // Cancel first: after the looper runs any posted work, the seller must still exist on the
        // server.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(id, seller(id).get("ID").getAsString());
        AdminFlow.contextItem(lv, row, "Delete");
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final String name = login + " shop";
        Idle.until(() -> !names(list).contains(name));
        // The unauthenticated search no longer lists the shop either.
        assertFalse(Backend.call("GET", "seller/list/search", null, null, null).toString().contains(name));
        // With the chat panel never opened, Back finishes the activity.
        list.onBackPressed();
        assertTrue(list.isFinishing());
    }

    /** Job 53: the admin logs in as a seller from the seller's context menu and lands on that seller's orders; with the server out of reach it says so. */
    @Test
    public void adminLogsInAsSeller() throws Exception {
        String login = "imp" + System.nanoTime();
        Backend.registerSeller(login);
        AdminSellerListActivity list = AdminFlow.sellerList();
        ListView lv = (ListView) list.findViewById(R.id.lvAdminSellers);
        // offline() cuts the backend until closed, and try-with-resources brings it back even if
        // the wait fails. The toast is awaited inside the block so that the error is seen while
        // offline.
        try (AutoCloseable down = Backend.offline()) {
            AdminFlow.contextItem(lv, AdminFlow.row(lv, login + " shop"), "Log in as seller");
            Idle.until(() -> ShadowToast.getLatestToast() != null);
        }
        // A failed call shows the text of error_code_10 and leaves the admin on the list.
        assertEquals(list.getString(R.string.error_code_10), ShadowToast.getTextOfLatestToast());
        assertFalse(list.isFinishing());
        AdminFlow.contextItem(lv, AdminFlow.row(lv, login + " shop"), "Log in as seller");

        Intent next = AdminFlow.started(list);
        assertEquals(SellerOrdersActivity.class.getName(), next.getComponent().getClassName());
        // Exact equality: the intent carries NEW_TASK and CLEAR_TASK and no other flag.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        // LocalUser is read back from the app's context. It must hold the seller's login with the
        // password "admin" and must not be marked as admin.
        LocalUser me = new LocalUser(list);
        assertEquals(login, me.Login);
        assertEquals("admin", me.Password);
        assertFalse(me.getIsAdmin());
        SellerOrdersActivity orders = Robolectric.buildActivity(SellerOrdersActivity.class, next).setup().get();
        assertFalse(orders.isFinishing());
    }

    /** Job 54: the admin messages a seller from the chat panel; an empty message is not sent. */
    @Test
    public void adminMessagesSeller() throws Exception {
        String login = "msg" + System.nanoTime();
        String id = Backend.registerSeller(login).getAsJsonObject().get("ID").getAsString();
        AdminSellerListActivity list = AdminFlow.sellerList();
        ListView lv = (ListView) list.findViewById(R.id.lvAdminSellers);
        AdminFlow.contextItem(lv, AdminFlow.row(lv, login + " shop"), "Send message");
        assertEquals("Message to " + login + " shop", ((TextView) list.findViewById(R.id.tvPanelTitle)).getText().toString());

        EditText text = (EditText) list.findViewById(R.id.etComment);
        // Send is tapped once while the field is empty; the single stored message checked below
        // shows that this tap sent nothing.
        list.findViewById(R.id.imgSend).performClick();
        text.setText("Please add a logo");
        list.findViewById(R.id.imgSend).performClick();
        // A successful send clears the field.
        assertEquals("", text.getText().toString());
        final ListView chat = (ListView) list.findViewById(R.id.listViewComment);
        Idle.until(() -> chat.getAdapter() != null && chat.getAdapter().getCount() == 1);
        // The stored messages are read with admin credentials; exactly one must exist, and it must
        // hold the typed text.
        JsonArray stored = Backend.call("GET", "AdminMessage/Seller/" + id, "admin", "admin", null).getAsJsonArray();
        assertEquals(1, stored.size());
        assertEquals("Please add a logo", stored.get(0).getAsJsonObject().get("Message").getAsString());
    }

    /** Job 55: a reported seller's blinking button lists the reasons; Go to seller opens the shop, Cancel reports clears them. */
    @Test
    public void adminReviewsAndClearsAbuseReports() throws Exception {
        String login = "abuse" + System.nanoTime();
        final String id = Backend.registerSeller(login).getAsJsonObject().get("ID").getAsString();
        // The abuse report is posted without credentials before the list loads, so the row is
        // built with its report button shown.
        Backend.call("POST", "ReportAbuse", null, null, "{\"sellerId\":" + id + ",\"reason\":\"Sells fakes\"}");
        AdminSellerListActivity list = AdminFlow.sellerList();
        ListView lv = (ListView) list.findViewById(R.id.lvAdminSellers);
        View report = AdminFlow.row(lv, login + " shop").findViewById(R.id.btnReportAbuse);
        assertEquals(View.VISIBLE, report.getVisibility());

        report.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        LinearLayout reasons = (LinearLayout) dialog.findViewById(R.id.llAbuseItems);
        // Each reason is a TextView child of llAbuseItems; the only reason is the first child.
        assertEquals("Sells fakes", ((TextView) reasons.getChildAt(0)).getText().toString());
        // Go to seller starts the same BuyerActivity intent as an item click; the dialog is closed
        // afterwards through Cancel.
        dialog.findViewById(R.id.btnReport).performClick();
        Intent shop = shadowOf(list).getNextStartedActivity();
        assertEquals("action_seller_found", shop.getAction());
        assertEquals(Integer.parseInt(id), ((Seller) shop.getSerializableExtra("seller_obj")).ID);

        dialog.findViewById(R.id.btnCancel).performClick();
        assertFalse(dialog.isShowing());
        // Cancel reports clears the reports on the server, so the wait ends when the seller's
        // ReportAbuses array is empty.
        Idle.until(() -> seller(id).getAsJsonArray("ReportAbuses").size() == 0);
    }

    /** A seller without reports shows no abuse button; the Ad flag turns off again from the Ad on button. */
    @Test
    public void unreportedSellerHasNoAbuseButtonAndAdTurnsOff() throws Exception {
        String login = "adoff" + System.nanoTime();
        final String id = Backend.registerSeller(login).getAsJsonObject().get("ID").getAsString();
        // The flag is set on the server before the list loads, so the row starts in its Ad on
        // state with Ad off hidden.
        Backend.call("POST", "Seller/" + id, "admin", "admin", "{\"IsAd\":true}");
        AdminSellerListActivity list = AdminFlow.sellerList();
        View row = AdminFlow.row((ListView) list.findViewById(R.id.lvAdminSellers), login + " shop");
        assertEquals(View.GONE, row.findViewById(R.id.btnReportAbuse).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.btnSetAdOff).getVisibility());

        row.findViewById(R.id.btnSetAdOn).performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.btnSetAdOff).getVisibility());
        Idle.until(() -> !seller(id).get("IsAd").getAsBoolean());
    }

    /** Deleting a seller another admin removed already shows an error and leaves the list as it was. */
    @Test
    public void deletingAGoneSellerShowsError() throws Exception {
        String login = "gone" + System.nanoTime();
        String id = Backend.registerSeller(login).getAsJsonObject().get("ID").getAsString();
        AdminSellerListActivity list = AdminFlow.sellerList();
        ListView lv = (ListView) list.findViewById(R.id.lvAdminSellers);
        View row = AdminFlow.row(lv, login + " shop");
        // The seller is deleted behind the list's back; the row fetched earlier still shows it.
        Backend.call("DELETE", "Seller/" + id, "admin", "admin", null);

        AdminFlow.contextItem(lv, row, "Delete");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Idle.until(() -> ShadowToast.getLatestToast() != null);
        assertEquals(list.getString(R.string.error_code_10), ShadowToast.getTextOfLatestToast());
        // After the failure the seller is still among the adapter's items.
        assertTrue(names(list).contains(login + " shop"));
    }

    /** The open chat polls every 20 s and shows the seller's answer; Back first hides the panel, then leaves. */
    @Test
    public void chatPollsForAnswersAndBackHidesPanel() throws Exception {
        String login = "poll" + System.nanoTime();
        Backend.registerSeller(login);
        AdminSellerListActivity list = AdminFlow.sellerList();
        ListView lv = (ListView) list.findViewById(R.id.lvAdminSellers);
        AdminFlow.contextItem(lv, AdminFlow.row(lv, login + " shop"), "Send message");
        final View loading = list.findViewById(R.id.pbLoadingMessage);
        // The hidden progress bar marks the end of the first message load; with no messages the
        // chat has no adapter yet.
        Idle.until(() -> loading.getVisibility() == View.INVISIBLE);
        final ListView chat = (ListView) list.findViewById(R.id.listViewComment);
        assertEquals(null, chat.getAdapter());
        // The answer is posted with the seller's own login and Backend.PASSWORD.
        Backend.call("POST", "AdminMessage", login, Backend.PASSWORD, "{\"message\":\"Logo is coming\"}");

        // Advances the main looper's clock in Robolectric by 20 s so the poll scheduled on it
        // runs; real time passing alone would not fire it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        Idle.until(() -> chat.getAdapter() != null && chat.getAdapter().getCount() == 1);

        SlidingUpPanelLayout panel = (SlidingUpPanelLayout) list.findViewById(R.id.spAdminChat);
        // frames is called before each read of the panel state.
        AdminFlow.frames(list);
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, panel.getPanelState());
        // The first Back only hides the expanded panel; the second one finishes the activity.
        list.onBackPressed();
        AdminFlow.frames(list);
        assertEquals(SlidingUpPanelLayout.PanelState.HIDDEN, panel.getPanelState());
        assertFalse(list.isFinishing());
        list.onBackPressed();
        assertTrue(list.isFinishing());
    }

    /** Closing the chat while its messages are still on their way leaves the list working. */
    @Test
    public void chatClosedWhileItsMessagesLoad() throws Exception {
        String login = "shut" + System.nanoTime();
        Backend.registerSeller(login);
        Backend.call("POST", "AdminMessage", login, Backend.PASSWORD, "{\"message\":\"Hello\"}");
        AdminSellerListActivity list = AdminFlow.sellerList();
        ListView lv = (ListView) list.findViewById(R.id.lvAdminSellers);
        lv.showContextMenuForChild(AdminFlow.row(lv, login + " shop"));
        shadowOf(Looper.getMainLooper()).idle();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position 1 is clicked, then checked to be the Send message item of the context menu,
        // which is shown as an AlertDialog list.
        items.performItemClick(null, 1, items.getItemIdAtPosition(1));
        assertEquals("Send message", String.valueOf(items.getItemAtPosition(1)));
        // Before the messages are in, the panel reports itself collapsed, as it does when the admin slides it shut.
        View panel = list.findViewById(R.id.spAdminChat);
        // dispatchOnPanelCollapsed is looked up on the library's SlidingUpPanelLayout class and
        // made accessible. It is then called on the panel with the panel as its argument, so
        // collapse listeners run as if the admin had slid the panel shut.
        Method collapsed = com.sothree.slidinguppanel.SlidingUpPanelLayout.class.getDeclaredMethod("dispatchOnPanelCollapsed", View.class);
        collapsed.setAccessible(true);
        collapsed.invoke(panel, panel);
        final View loading = list.findViewById(R.id.pbLoadingMessage);
        // Once the load ends, the activity must still be running.
        Idle.until(() -> loading.getVisibility() == View.INVISIBLE);
        assertFalse(list.isFinishing());
    }

    /**
     * Unauthenticated GET of one seller; the waits on IsAd and ReportAbuses poll it.
     */
    private static JsonObject seller(String id) throws Exception {
        return Backend.call("GET", "seller/" + id, null, null, null).getAsJsonObject();
    }

    /**
     * Reads the Name of every adapter item, not only the visible rows, from the list's current
     * adapter on each call.
     */
    private static List<String> names(AdminSellerListActivity list) {
        ListView lv = (ListView) list.findViewById(R.id.lvAdminSellers);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < lv.getCount(); i++) {
            names.add(((Seller) lv.getItemAtPosition(i)).Name);
        }
        return names;
    }
}

/*
 * Robolectric tests that drive the seller messaging screen against the backend. Each test
 * registers a seller under its own login and seeds messages through direct REST calls. It then
 * starts the screen, waits for the conversation list, opens a conversation and checks both the
 * screen and the messages read back from the backend. A row must come from conversation before
 * open can tap it, and open hands the panel to frames so the slide runs to its end before the chat
 * views are used.
 */
package com.velvidor.activities.seller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.velvidor.AppTestRunner;
import com.velvidor.Backend;
import com.velvidor.Idle;
import com.velvidor.Screens;
import com.velvidor.SellerFlow;
import com.velvidor.browser.v1.R;
import com.velvidor.customControls.SlidingUpPanelLayout;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowInstrumentation;

@RunWith(AppTestRunner.class)
public class SellerMessagingActivityTest {

    /** Job 44: the seller opens Messages, picks the buyer's order conversation and answers (an empty message is not sent); the buyer's message counts as read. */
    @Test
    public void sellerAnswersBuyerInOrderConversation() throws Exception {
        // Each test passes its own tag to newLogin, so the conversation list it waits for holds
        // only that seller's conversations.
        String login = SellerFlow.newLogin("chat");
        Backend.registerSeller(login);
        // A one-item order gives a conversation whose title carries the order's ID, as asserted
        // below.
        JsonObject order = SellerFlow.placeOrder(SellerFlow.addProduct(login, "Tea", "10"), 1, "Paid", "dev-" + login);
        // The buyer's message is stored before the screen starts, so the first load already shows
        // it as one unread message.
        buyerWrites(order, "Is it in stock?");
        SellerOrdersActivity orders = SellerFlow.start(SellerFlow.open(SellerOrdersActivity.class, SellerFlow.login(login)));
        // The screen is reached through the orders screen's menu; getNextStartedActivity hands
        // back the intent that menu click started.
        shadowOf(orders).clickMenuItem(R.id.menu_seller_messages);
        SellerMessagingActivity chat = SellerFlow.start(shadowOf(orders).getNextStartedActivity());

        View row = conversation(chat, 0);
        assertEquals("Order " + order.get("ID").getAsInt(), ((TextView) row.findViewById(R.id.tvTitle)).getText().toString());
        // "1" is the single buyer message seeded above, still unread at this point.
        assertEquals("1", ((TextView) row.findViewById(R.id.tvUnreadMessageCount)).getText().toString());
        open(chat, row);
        assertEquals("Message to Buyer", ((TextView) chat.findViewById(R.id.tvCommentLabel)).getText().toString());
        final ListView comments = (ListView) chat.findViewById(R.id.listViewComment);
        // Only the buyer's message is in the thread before the seller writes.
        assertEquals(1, comments.getAdapter().getCount());

        // This click is made with the box still empty; the count of 2 awaited below, rather than
        // 3, shows that it sent nothing.
        chat.findViewById(R.id.imgSendComment).performClick();
        ((EditText) chat.findViewById(R.id.etComment)).setText("Yes, shipping today");
        chat.findViewById(R.id.imgSendComment).performClick();
        // The send completes off the click, so the test polls the adapter instead of checking it
        // at once.
        Idle.until(() -> comments.getAdapter().getCount() == 2);
        // The thread is read straight from the backend so the check does not depend on what the
        // screen shows.
        JsonArray stored = Backend.call("GET", "OrderMessage/" + order.get("ID").getAsInt(), null, null, null).getAsJsonArray();
        assertEquals(2, stored.size());
        // The buyer's message is stored as read, because the seller opened the conversation.
        assertFalse(stored.get(0).getAsJsonObject().get("IsUnread").getAsBoolean());
        assertEquals("Yes, shipping today", stored.get(1).getAsJsonObject().get("Message").getAsString());
        assertTrue(stored.get(1).getAsJsonObject().get("IsFromSeller").getAsBoolean());
    }

    /** The admin's conversation (order 0) is answered to the admin, not to a buyer; a message whose reply comes after the panel closed is kept too. */
    @Test
    public void sellerAnswersTheAdmin() throws Exception {
        String login = SellerFlow.newLogin("adminchat");
        // The ID returned on registration addresses the seller in the admin message calls below.
        int sellerId = Backend.registerSeller(login).getAsJsonObject().get("ID").getAsInt();
        // The admin posts with orderId 0, which puts the message in the seller's admin
        // conversation rather than an order's.
        Backend.call("POST", "AdminMessage/Admin/true", "admin", "admin", "{\"sellerId\":" + sellerId + ",\"message\":\"Welcome\",\"isAdminMessage\":true,\"orderId\":0}");
        SellerMessagingActivity chat = SellerFlow.start(SellerFlow.open(SellerMessagingActivity.class, SellerFlow.login(login)));

        View row = conversation(chat, 0);
        // The admin conversation is titled with a fixed name instead of "Order " and an ID.
        assertEquals("VelviDor Admin", ((TextView) row.findViewById(R.id.tvTitle)).getText().toString());
        open(chat, row);
        assertEquals("Message to Admin", ((TextView) chat.findViewById(R.id.tvCommentLabel)).getText().toString());
        ((EditText) chat.findViewById(R.id.etComment)).setText("Thanks");
        chat.findViewById(R.id.imgSendComment).performClick();
        final ListView comments = (ListView) chat.findViewById(R.id.listViewComment);
        Idle.until(() -> comments.getAdapter().getCount() == 2);
        JsonArray stored = Backend.call("GET", "AdminMessage/Seller/" + sellerId, "admin", "admin", null).getAsJsonArray();
        assertEquals(2, stored.size());
        assertEquals("Thanks", stored.get(1).getAsJsonObject().get("Message").getAsString());

        ((EditText) chat.findViewById(R.id.etComment)).setText("Bye");
        chat.findViewById(R.id.imgSendComment).performClick();
        SlidingUpPanelLayout panel = (SlidingUpPanelLayout) chat.findViewById(R.id.spChat);
        panel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        // Frames are stepped until the activity's selectedSellerMessageGroup is null, or until 60
        // frames have passed.
        frames(panel, () -> chat.selectedSellerMessageGroup == null);
        // Three stored messages are Welcome, Thanks and Bye, so the reply sent just before the
        // collapse still reached the backend.
        Idle.until(() -> Backend.call("GET", "AdminMessage/Seller/" + sellerId, "admin", "admin", null).getAsJsonArray().size() == 3);
        // A further second lets work still queued from the send run inside this test.
        Idle.runFor(1000);
    }

    /**
     * While a conversation is open, the 20-second poll brings the buyer's next message into it, a poll without network
     * included; paused with a poll on its way, the screen polls no more until it resumes.
     */
    @Test
    public void openConversationReceivesNewMessages() throws Exception {
        String login = SellerFlow.newLogin("chatpoll");
        Backend.registerSeller(login);
        JsonObject order = SellerFlow.placeOrder(SellerFlow.addProduct(login, "Tea", "10"), 1, "Paid", "dev-" + login);
        buyerWrites(order, "Hello");
        SellerMessagingActivity chat = SellerFlow.start(SellerFlow.open(SellerMessagingActivity.class, SellerFlow.login(login)));
        open(chat, conversation(chat, 0));
        final ListView comments = (ListView) chat.findViewById(R.id.listViewComment);

        // Only this 20-second step runs without network, so exactly one poll meets the outage and
        // the screen must keep running afterwards.
        try (AutoCloseable offline = Screens.offline()) {
            // idleFor moves the main looper's clock forward 20 seconds, which fires the poll
            // posted on it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        }
        buyerWrites(order, "Are you there?");
        // Back online, the next 20-second step fetches the buyer's second message into the open
        // conversation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        Idle.until(() -> comments.getAdapter().getCount() == 2);

        final ListView topics = (ListView) chat.findViewById(R.id.lvTopics);
        // The adapter is kept so a later poll can be detected by the list getting a new one.
        final ListAdapter before = topics.getAdapter();
        // After 20 more seconds a poll is under way, and the pause comes right after it, before
        // its response is handled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(chat);
        // A new topics adapter shows that the poll started before the pause still finished.
        Idle.until(() -> topics.getAdapter() != before);
        buyerWrites(order, "Hello?");
        // Another full interval plus 1.5 seconds passes while paused; a comment count still at 2
        // shows the paused screen fetched nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        Idle.runFor(1500);
        assertEquals(2, comments.getAdapter().getCount());
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(chat);
        // Once resumed, the next poll brings "Hello?" in, making 3 comments.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        Idle.until(() -> comments.getAdapter().getCount() == 3);
    }

    /**
     * The text is pasted into the JSON as it is, so callers pass text without quotes or
     * backslashes; isFromSeller false stores it as the buyer's.
     */
    private static void buyerWrites(JsonObject order, String text) throws Exception {
        Backend.call("POST", "OrderMessage/PostMessage/", null, null, "{\"orderId\":" + order.get("ID").getAsInt() + ",\"message\":\"" + text
                + "\",\"isAdminMessage\":false,\"isFromSeller\":false,\"isUnread\":false,\"sellerId\":0}");
    }

    /** The conversation list's row, once the conversations have loaded. */
    private static View conversation(SellerMessagingActivity chat, int position) throws Exception {
        final ListView topics = (ListView) chat.findViewById(R.id.lvTopics);
        // Waits for an adapter with more rows than position; position 0 needs at least one
        // conversation.
        Idle.until(() -> topics.getAdapter() != null && topics.getCount() > position);
        return SellerFlow.row(topics, position);
    }

    /** Taps the conversation; the chat panel slides up (Robolectric draws no frames, so the slide is stepped here as the display's frames would). */
    private static void open(SellerMessagingActivity chat, View row) {
        ListView topics = (ListView) chat.findViewById(R.id.lvTopics);
        // The position comes from the row itself and the item ID is given as 0.
        topics.performItemClick(row, topics.getPositionForView(row), 0);
        SlidingUpPanelLayout panel = (SlidingUpPanelLayout) chat.findViewById(R.id.spChat);
        frames(panel, () -> panel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED);
        // frames gives up after 60 steps, so this assertion catches a panel that never expanded.
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, panel.getPanelState());
    }

    /** Steps the panel's slide as the display's frames would, until it is done. */
    private static void frames(SlidingUpPanelLayout panel, BooleanSupplier done) {
        // done is checked before every step, so an already finished slide takes no frames; 60
        // steps of 16 ms cap the slide at 960 ms of looper time.
        for (int frame = 0; frame < 60 && !done.getAsBoolean(); frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            // computeScroll advances the panel's slide by one step, as a drawn frame would.
            panel.computeScroll();
        }
    }
}

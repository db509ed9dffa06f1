/*
 * Covers the home screen's start-up work: device registration when the backend is unreachable, and
 * the layout with its ad slider and login form. The first test waits for the registration done at
 * start, clears the default preferences and registers again offline. It drains Ion's pending
 * requests and the main looper before checking that nothing was recorded. The second test seeds
 * two ad sellers and steps the main looper in half-second slices, recording each page change and
 * expecting pages 0 through the last and then 0 again. It then taps the clickable pager children
 * and the middle layout's buttons.
 */
package com.velvidor.activities.buyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.google.gson.JsonArray;
import com.velvidor.AppTestRunner;
import com.velvidor.Backend;
import com.velvidor.Idle;
import com.velvidor.browser.v1.R;
import com.velvidor.helpers.DeviceHelper;
import com.velvidor.utils.UserPreferences;
import com.koushikdutta.ion.Ion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(AppTestRunner.class)
public class SelectModeActivityTest {

    /** Job 1: a device registration the server cannot answer is left for a later start, without a crash. */
    @Test
    public void registrationWithoutTheServerIsLeftForLater() throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        // The app registers itself on start; waiting here keeps that first registration from
        // landing after the preferences are cleared.
        Idle.until(() -> UserPreferences.isDeviceRegistered(app));
        // Clearing removes the stored registration, so the final check sees only the offline
        // attempt's outcome.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        try (AutoCloseable down = Backend.offline()) {
            DeviceHelper.registerDevice(app);
            // Both the pending request and the main looper are drained, so the assertion runs
            // after any callback of the failed call.
            Idle.until(() -> Ion.getDefault(app).getPendingRequestCount(app) == 0);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(UserPreferences.isDeviceRegistered(app));
    }

    /**
     * Job 1: the home screen shows its buttons, opens its login form and fills the slider from the server's ad sellers; the
     * slider moves by itself through every slide, the last one included, then starts over.
     */
    @Test
    public void homeScreenShowsLoginFormButtonsAndAdSlides() throws Exception {
        // Two ad sellers make sure the slider has at least two slides, which the click checks
        // below rely on.
        Backend.adSeller("adseller" + System.nanoTime(), new byte[] {1, 2, 3});
        Backend.adSeller("adseller" + System.nanoTime(), new byte[] {1, 2, 3});

        final SelectModeActivity activity = Robolectric.buildActivity(SelectModeActivity.class).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.layout_login).getVisibility());
        assertNotNull(activity.findViewById(R.id.btnSpend));
        assertNotNull(activity.findViewById(R.id.btnSellerSearch));

        final ViewPager pager = (ViewPager) activity.findViewById(R.id.imagePager);
        Idle.until(() -> pager.getAdapter() != null);
        // Index of the last slide; the expected sequence holds last + 2 entries, so 3 slides give
        // 0, 1, 2, 0.
        int last = pager.getAdapter().getCount() - 1;
        List<Integer> shown = new ArrayList<Integer>(Arrays.asList(pager.getCurrentItem()));
        // Each step advances the clock by 500 ms and stops once last + 2 pages are recorded or
        // after 20 * (last + 2) steps. For 3 slides that is 80 steps or 40 seconds, so a stuck
        // slider fails the equality check instead of looping forever.
        for (int step = 0; step < 20 * (last + 2) && shown.size() < last + 2; step++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // Only changes of the current page are recorded, so several reads of the same page
            // count once.
            if (pager.getCurrentItem() != shown.get(shown.size() - 1)) {
                shown.add(pager.getCurrentItem());
            }
        }
        List<Integer> slides = new ArrayList<Integer>();
        for (int i = 0; i <= last; i++) {
            slides.add(i);
        }
        // The wrap back to the first slide closes the expected sequence.
        slides.add(0);
        assertEquals(slides, shown);
        Set<String> opened = new HashSet<String>();
        // Only children with a click listener are tapped; each must start the find-seller action
        // with its slide's seller address as the id extra.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).hasOnClickListeners()) {
                pager.getChildAt(i).performClick();
                Intent shop = shadowOf(activity).getNextStartedActivity();
                assertEquals("action_find_seller", shop.getAction());
                opened.add(shop.getStringExtra("id"));
            }
        }
        // Having started over, the pager holds slides 0 and 1: each opens the shop of its slide.
        JsonArray served = Backend.call("GET", "HomePage", null, null, null).getAsJsonObject().getAsJsonArray("Slides");
        // Compared as sets, so the order of the pager's children does not matter.
        assertEquals(new HashSet<String>(Arrays.asList(served.get(0).getAsJsonObject().get("SellerAddress").getAsString(),
                served.get(1).getAsJsonObject().get("SellerAddress").getAsString())), opened);

        // Every Button in the middle layout is clicked; afterwards the login form must be shown
        // and the middle layout hidden.
        android.view.ViewGroup middle = (android.view.ViewGroup) activity.findViewById(R.id.layout_middle);
        for (int i = 0; i < middle.getChildCount(); i++) {
            if (middle.getChildAt(i) instanceof android.widget.Button) {
                middle.getChildAt(i).performClick();
            }
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_login).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_middle).getVisibility());
    }
}

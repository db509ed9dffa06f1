package com.velvidor.activities.buyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.velvidor.AppTestRunner;
import com.velvidor.Backend;
import com.velvidor.Idle;
import com.velvidor.browser.v1.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class SelectModeActivityTest {

    /** Job 1: the home screen shows its buttons, opens its login form and fills the slider from the server's ad sellers. */
    @Test
    public void homeScreenShowsLoginFormButtonsAndAdSlides() throws Exception {
        String login = "adseller" + System.nanoTime();
        JsonObject seller = Backend.registerSeller(login).getAsJsonObject();
        String id = seller.get("ID").getAsString();
        Backend.upload("seller/" + id + "/UploadImage", login, Backend.PASSWORD, "logo.png", new byte[] {1, 2, 3});
        Backend.call("POST", "Seller/" + id, "admin", "admin", "{\"IsAd\":true}");

        final SelectModeActivity activity = Robolectric.buildActivity(SelectModeActivity.class).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.layout_login).getVisibility());
        assertNotNull(activity.findViewById(R.id.btnSpend));
        assertNotNull(activity.findViewById(R.id.btnSellerSearch));

        final ViewPager pager = (ViewPager) activity.findViewById(R.id.imagePager);
        Idle.until(() -> pager.getAdapter() != null);
        assertTrue(pager.getAdapter().getCount() >= 1);
        int last = pager.getAdapter().getCount() - 1;
        pager.setCurrentItem(last);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ImageView slide = (ImageView) pager.getChildAt(0);
        for (int i = 0; i < pager.getChildCount(); i++) {
            slide = pager.getChildAt(i).hasOnClickListeners() ? (ImageView) pager.getChildAt(i) : slide;
        }
        slide.performClick();
        Intent shop = shadowOf(activity).getNextStartedActivity();
        assertEquals("action_find_seller", shop.getAction());
        assertEquals(seller.get("Address").getAsString(), shop.getStringExtra("id"));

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

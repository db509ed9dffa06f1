/*
 * Drives the admin dashboard against the test backend through AdminFlow. One test registers a
 * seller first and waits for the sellers button to name that seller's shop. The other opens the
 * dashboard while Backend.offline() keeps the server away, then waits for the error toast.
 */
package com.velvidor.activities.admin;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;

import com.velvidor.AdminFlow;
import com.velvidor.AppTestRunner;
import com.velvidor.Backend;
import com.velvidor.Idle;
import com.velvidor.browser.v1.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class AdminDashboardActivityTest {

    /** Job 51: the admin logs in from the home screen and the dashboard shows the server's counts. */
    @Test
    public void dashboardShowsCounts() throws Exception {
        // The nanoTime suffix keeps the login apart from sellers already on the backend, so the
        // shop name checked below can only come from this registration.
        String login = "dash" + System.nanoTime();
        Backend.registerSeller(login);
        AdminDashboardActivity dash = AdminFlow.dashboard();
        final Button sellers = (Button) dash.findViewById(R.id.btnSellers);
        Idle.until(() -> sellers.getText().toString().contains("SELLERS"));
        assertTrue(sellers.getText().toString(), sellers.getText().toString().contains(login + " shop"));
    }

    /** Job 51: when the counts cannot be loaded, the dashboard says so. */
    @Test
    public void failedCountsShowTheServerError() throws Exception {
        // The login intent is built before the server goes offline, so the outage only meets what
        // the dashboard requests during setup.
        final Intent next = AdminFlow.started(AdminFlow.typeLogin("admin", "admin"));
        try (AutoCloseable down = Backend.offline()) {
            Robolectric.buildActivity(AdminDashboardActivity.class, next).setup();
            Idle.until(() -> "Server Error".equals(ShadowToast.getTextOfLatestToast()));
        }
    }
}

package com.velvidor.activities.admin;

import static org.junit.Assert.assertTrue;

import android.widget.Button;

import com.velvidor.AdminFlow;
import com.velvidor.AppTestRunner;
import com.velvidor.Backend;
import com.velvidor.Idle;
import com.velvidor.browser.v1.R;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class AdminDashboardActivityTest {

    /** Job 51: the admin logs in from the home screen and the dashboard shows the server's counts. */
    @Test
    public void dashboardShowsCounts() throws Exception {
        String login = "dash" + System.nanoTime();
        Backend.registerSeller(login);
        AdminDashboardActivity dash = AdminFlow.dashboard();
        final Button sellers = (Button) dash.findViewById(R.id.btnSellers);
        Idle.until(() -> sellers.getText().toString().contains("SELLERS"));
        assertTrue(sellers.getText().toString(), sellers.getText().toString().contains(login + " shop"));
    }
}

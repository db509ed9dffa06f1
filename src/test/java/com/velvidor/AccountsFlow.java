package com.velvidor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velvidor.activities.buyer.SelectModeActivity;
import com.velvidor.browser.v1.R;

import org.robolectric.Robolectric;

/** Steps of the seller and admin account jobs (issue 4), taken on the screens as a user would. */
public final class AccountsFlow {

    private AccountsFlow() {
    }

    /** A login no other test uses. */
    public static String unique(String prefix) {
        return prefix + System.nanoTime();
    }

    /** Opens the launcher and its login form. */
    public static SelectModeActivity home() {
        SelectModeActivity home = Robolectric.buildActivity(SelectModeActivity.class).setup().get();
        tap(home, "Seller login");
        return home;
    }

    /**
     * Types the login and password into the home screen's form, taps Log in, waits for the answer and returns the screen it
     * starts. The wait outlasts Ion's 30 s timeout, which is how a call to a server that does not answer ends.
     */
    public static Intent logIn(SelectModeActivity home, String login, String password) throws Exception {
        ((EditText) home.findViewById(R.id.etLogin)).setText(login);
        ((EditText) home.findViewById(R.id.etPassword)).setText(password);
        final TextView error = (TextView) home.findViewById(R.id.tvLoginError);
        error.setText("waiting");
        tap(home, "Log in");
        long deadline = System.currentTimeMillis() + 45000;
        while ("waiting".contentEquals(error.getText())) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("no answer to the login");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return shadowOf(home).getNextStartedActivity();
    }

    /** Starts the screen an intent names, as the system would, with the app's print service there to bind. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) {
        Screens.bindPrinter();
        try {
            return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Taps the shown button with this text. */
    public static void tap(Activity activity, String text) {
        View button = find(activity.getWindow().getDecorView(), text);
        if (button == null) {
            throw new AssertionError("no button " + text);
        }
        button.performClick();
    }

    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof Button && text.contentEquals(((Button) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

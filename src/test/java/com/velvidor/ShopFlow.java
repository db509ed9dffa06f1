package com.velvidor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.velvidor.activities.buyer.SelectModeActivity;
import com.velvidor.browser.v1.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

/** Steps of the seller shop jobs (issue 8) beside SellerFlow's: shop data through the stand-in, lists, menus, other apps' answers. */
public final class ShopFlow {

    private ShopFlow() {
    }


    /** A new shop; returns its admin's login (password Backend.PASSWORD). */
    public static String shop(String prefix) throws Exception {
        String login = SellerFlow.newLogin(prefix);
        Backend.registerSeller(login);
        return login;
    }

    /** A product in the named catalog (made when new) and category, as the product screen posts it. */
    public static JsonObject product(String login, String name, String amount, String catalog, String category) throws Exception {
        return Backend.call("POST", "product", login, Backend.PASSWORD, "{\"Name\":\"" + name + "\",\"Price\":{\"Amount\":\"" + amount
                + "\"},\"InStock\":true,\"Catalog\":\"" + catalog + "\",\"Category\":{\"Name\":\"" + category + "\"}}").getAsJsonObject();
    }

    /** Types login and password into the home screen's form, taps Login and returns the screen the app starts (null when none). */
    public static Intent logInFromHome(String login, String password) throws Exception {
        SelectModeActivity home = Robolectric.buildActivity(SelectModeActivity.class).setup().get();
        home.onLoginClick(home.findViewById(R.id.layout_middle));
        ((EditText) home.findViewById(R.id.etLogin)).setText(login);
        ((EditText) home.findViewById(R.id.etPassword)).setText(password);
        final TextView error = (TextView) home.findViewById(R.id.tvLoginError);
        error.setText("waiting");
        home.findViewById(R.id.btnLogin).performClick();
        Idle.until(() -> !"waiting".contentEquals(error.getText()));
        return shadowOf(home).getNextStartedActivity();
    }

    /** Taps a row of a list. */
    public static void tap(ListView list, int position) {
        list.performItemClick(SellerFlow.row(list, position), position, list.getItemIdAtPosition(position));
    }

    /** Long-presses a row and picks an entry of the context menu that opens. */
    public static void contextMenu(AbsListView list, int position, int itemId) {
        SellerFlow.row(list, position).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItemAtPosition(i)).getItemId() == itemId) {
                items.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("the context menu has no such entry");
    }

    /** Types into a field of the screen, which takes the focus as it does on a device. */
    public static void type(Activity activity, int field, String text) {
        EditText e = (EditText) activity.findViewById(field);
        e.requestFocus();
        shadowOf(activity).setCurrentFocus(e);
        e.setText(text);
    }

    /** Taps an entry of a settings screen. */
    public static void tapPreference(PreferenceActivity screen, String key) {
        Preference p = screen.findPreference(key);
        ListView list = screen.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) == p) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no setting " + key);
    }

    /** Taps the first view on the screen that shows this text. */
    public static void click(Activity activity, String text) {
        View v = Screens.find(activity.getWindow().getDecorView(), text);
        if (v == null) {
            throw new AssertionError("nothing shows " + text);
        }
        v.performClick();
    }


    /** Picks an entry of the popup menu on top. */
    public static void popupMenu(int itemId) {
        ListView items = list(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItemAtPosition(i)).getItemId() == itemId) {
                items.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("the popup menu has no such entry");
    }

    private static ListView list(View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView found = list(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits until the app's answer to its last request came in (its progress dialog closes). */
    public static void settled() throws Exception {
        Idle.until(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()));
    }

    /** The dialog on top. */
    public static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Picks an entry of the list in the dialog on top. */
    public static void pick(int index) {
        ListView items = dialog().getListView();
        items.performItemClick(items.getChildCount() > index ? items.getChildAt(index) : null, index, index);
    }

    /** Picks the entry that shows this text in the list of the dialog on top. */
    public static void pick(String text) {
        ListView items = dialog().getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (text.equals(String.valueOf(items.getItemAtPosition(i)))) {
                pick(i);
                return;
            }
        }
        throw new AssertionError("the dialog lists no " + text);
    }

    /** Types into the field of the dialog on top and presses its button. */
    public static void answerDialog(String text, int button) {
        AlertDialog d = dialog();
        field(d.getWindow().getDecorView()).setText(text);
        press(d, button);
    }

    /** Presses a button of a dialog (the dialog hands the press on through the main looper). */
    public static void press(AlertDialog d, int button) {
        d.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static EditText field(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText found = field(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A small picture, as a camera or gallery app makes it. */
    public static byte[] png() {
        Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF2E7D32);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Waits for the activity to start the given screen (other intents it started before are passed over). */
    public static Intent started(final Activity activity, final Class<?> screen) throws Exception {
        final Intent[] found = new Intent[1];
        Idle.until(() -> {
            for (Intent i = shadowOf(activity).getNextStartedActivity(); i != null && found[0] == null; i = shadowOf(activity).getNextStartedActivity()) {
                if (i.getComponent() != null && screen.getName().equals(i.getComponent().getClassName())) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** A file another app hands back, as a file Uri. */
    public static Uri file(String name, byte[] data) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), System.nanoTime() + "-" + name);
        Files.write(f.toPath(), data);
        return Uri.fromFile(f);
    }

    /** Another app answers the activity's last request for a result; returns that request. */
    public static Intent answer(Activity activity, Intent data) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, data);
        return request;
    }
}

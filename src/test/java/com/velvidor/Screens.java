package com.velvidor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.velvidor.bt_print.BTPrintService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** What every flow needs on a screen: views found by their text, the print service the screens bind, a working TabHost. */
public final class Screens {

    private Screens() {
    }

    /**
     * Robolectric's own TabHost shadow keeps its tabs apart and leaves the TabWidget empty; with this one
     * (in {@code @Config(shadows = ...)}) the framework's TabHost runs as on a device.
     */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    /** The framework's TabSpec, beside RealTabHost. */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    /** Takes the device's network away, as Utils.isNetworkAvailable sees it, until close. */
    public static AutoCloseable offline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        return () -> shadowOf(cm).setActiveNetworkInfo(online);
    }

    /** Lets the screens bind the printer service as they do on a device. */
    public static void bindPrinter() {
        Application app = RuntimeEnvironment.getApplication();
        BTPrintService service = Robolectric.setupService(BTPrintService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BTPrintService.class), service.onBind(null));
    }

    /** The view under root that shows this text, or null. */
    public static View find(View root, String text) {
        return find(root, text, false);
    }

    /** The view under root that shows this text and is shown on the screen, or null. */
    public static View findShown(View root, String text) {
        return find(root, text, true);
    }

    private static View find(View v, String text, boolean shown) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && (!shown || v.isShown())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text, shown);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

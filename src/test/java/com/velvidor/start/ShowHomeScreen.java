package com.velvidor.start;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvidor.AppTestRunner;
import com.velvidor.Backend;
import com.velvidor.activities.buyer.SelectModeActivity;
import com.velvidor.browser.v1.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (not part of the test run): opens the launcher with the backend stand-in running,
 * prints the texts the screen shows and saves a screenshot. Run it with the README's start command.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShowHomeScreen {

    @Test
    public void show() throws Exception {
        // The ad seller must exist before the launcher opens, so its slide is in the first
        // home-page load.
        adShop();
        ActivityController<SelectModeActivity> controller = Robolectric.buildActivity(SelectModeActivity.class).setup();
        final SelectModeActivity activity = controller.get();
        // Three seconds pass on the app's clock too, so the slide's image arrives and fades in.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The real sleep gives work on other threads time to run between looper steps. Looper
            // time alone would not let that work progress.
            Thread.sleep(100);
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        ViewPager slider = (ViewPager) activity.findViewById(R.id.imagePager);
        System.out.println("  [slider] " + (slider.getAdapter() == null ? 0 : slider.getAdapter().getCount()) + " slide(s) from the server's home page");
        printTexts(root);
        // createBitmap throws for a zero width or height, so the root view must already be laid
        // out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The screenshot.dir system property picks the folder; without it the file goes under
        // target.
        File out = new File(System.getProperty("screenshot.dir", "target"), "home.png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }

    /** A shop that the admin flags as an ad, with a logo: the stand-in's home page makes a slide of it. */
    private static void adShop() throws Exception {
        Bitmap logo = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.rgb(255, 167, 38));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        logo.compress(Bitmap.CompressFormat.PNG, 100, png);
        // nanoTime keeps the seller login unique on every run.
        Backend.adSeller("demo" + System.nanoTime(), png.toByteArray());
    }

    private static void printTexts(View view) {
        // A hidden view skips its whole subtree, including children that are themselves visible.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Empty text falls back to the hint in parentheses. With neither, nothing is printed.
            String shown = text.getText().length() > 0 ? text.getText().toString() : text.getHint() == null ? "" : "(" + text.getHint() + ")";
            if (!shown.isEmpty()) {
                System.out.println("  [" + view.getClass().getSimpleName() + "] " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}

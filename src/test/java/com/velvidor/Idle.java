package com.velvidor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/** Runs the main looper until a condition holds: Ion delivers its answers there. */
public final class Idle {

    private Idle() {
    }

    public static void until(Callable<Boolean> condition) throws Exception {
        // The 20-second wall-clock limit fails a hung wait instead of blocking the run.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for the app");
            }
            // idle() runs only tasks due now and does not advance the clock.
            shadowOf(Looper.getMainLooper()).idle();
            // Gives Ion's background threads time to post their replies.
            Thread.sleep(10);
        }
    }

    /** Runs the main looper for this long, taking the replies that come in. */
    public static void runFor(int millis) throws Exception {
        final long end = System.currentTimeMillis() + millis;
        // The condition checks only the time, so this returns after at least millis even if the
        // app went idle sooner.
        until(() -> System.currentTimeMillis() > end);
    }
}

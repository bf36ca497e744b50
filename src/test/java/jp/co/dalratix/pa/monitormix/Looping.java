/*
 * Lets tests wait for work that other threads post to the main looper: until polls a condition,
 * moving Robolectric's main-looper clock and real time forward together, and gives up at a
 * wall-clock deadline.
 */
package jp.co.dalratix.pa.monitormix;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Runs the main looper until a condition holds: native-lib and the console stand-in answer from
 * their own threads, and ControllerFacade posts what they say to the main looper.
 */
public final class Looping {
    private Looping() {}

    /** Idles the main looper (and its due timers) until done holds or ms pass; returns done. */
    public static boolean until(BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // Both steps are needed: idleFor runs posts due within 10 ms of looper time, and the
            // sleep gives the other threads real time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        // Runs what is already due once more, so posts queued as the condition turned true land
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }
}

package app.mixer.strip;

import android.os.Handler;
import android.os.Looper;

import java.util.TimerTask;

/**
 * On each tick, adds 500 to tracker.detectElapsedMs and posts hide or show work for the view to
 * the main looper.
 */
public class IdleTickTask extends TimerTask {
    public final MixerSelectView tracker;

    public IdleTickTask(MixerSelectView _tracker) {
        tracker = _tracker;
    }

    // Advances the elapsed time by 500 ms on each tick
    @Override
    public void run() {
        tracker.detectElapsedMs = tracker.detectElapsedMs + 500;

        // Ticks at 3000 through 4500 each post a hide. At 5000 the counter resets to 0 and a show
        // is posted instead.
        if (tracker.detectElapsedMs >= 5000) {
            tracker.detectElapsedMs = 0;
            new Handler(Looper.getMainLooper()).post(new ShowViewTask(tracker));
        } else if (tracker.detectElapsedMs >= 3000) {
            new Handler(Looper.getMainLooper()).post(new HideViewTask(tracker));
        }
    }
}

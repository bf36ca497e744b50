/*
 * A TimerTask that, on each tick, reads the target panel's current scrollDelta and posts one
 * ScrollRunnable with it to ControllerFacade.mHandler.
 */
package app.mixer.strip;

import java.util.TimerTask;

import jp.co.dalratix.pa.monitormix.ControllerFacade;

public class ScrollTaskSecond extends TimerTask {

    public final ChannelStripPanel target;

    public ScrollTaskSecond(ChannelStripPanel target) {
        this.target = target;
    }

    @Override
    public void run() {
        // Same as ScrollTaskFirst: posts one step of target.scrollDelta.
        ControllerFacade.mHandler.post(new ScrollRunnable(this.target, this.target.scrollDelta));
    }
}

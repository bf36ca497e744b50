package app.mixer.strip;

import java.util.TimerTask;

import jp.co.dalratix.pa.monitormix.ControllerFacade;

// A pretty simple auto-scrolling mechanism.
public class ScrollTaskFirst extends TimerTask {

    public final ChannelStripPanel target;

    public ScrollTaskFirst(ChannelStripPanel target) {
        this.target = target;
    }

    @Override
    public void run() {
        // Posts the step to mHandler instead of running it on the Timer thread.
        ControllerFacade.mHandler.post(new ScrollRunnable(this.target, this.target.scrollDelta));
    }
}

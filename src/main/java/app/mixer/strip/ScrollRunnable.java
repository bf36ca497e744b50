package app.mixer.strip;

import jp.co.dalratix.pa.monitormix.ControllerFacade;

/**
 * Runs one auto-scroll step during a strip drag. It scrolls mixerView by delta and moves the
 * dragged strip, its group members and its stereo pair with it.
 */
public class ScrollRunnable implements Runnable {

    public final ChannelStripPanel owner;
    public final int delta;

    public ScrollRunnable(ChannelStripPanel owner, int delta) {
        this.owner = owner;
        this.delta = delta;
    }

    @Override
    public void run() {
        // The drag can end before a posted step runs.
        if(owner.strip == null) return;

        if (delta < 0 && owner.mixerView.getScrollX() == 0) {
            // Already scrolled all the way to the left.
            return;
        } else if (delta > 0 && owner.mixerView.getScrollX() == (owner.mixerView.getScrollViewRight() - owner.mixerView.getWidth())) {
            // Already scrolled all the way to the right.
            return;
        } else {
            // Compute the overscroll, if any.
            int targetScrollX = owner.mixerView.getScrollX() + delta;
            // This is the largest scrollX. For example, a right edge of 2000 and a width of 800
            // give 1200.
            int xRight = owner.mixerView.getScrollViewRight() - owner.mixerView.getWidth();
            // For example, scrollX 1180 and delta 40 give targetScrollX 1220 and overscroll 20, so the
            // strip moves 20 instead of 40. At scrollX 10 with delta -30, overscroll is -20 and
            // the strip moves -10.
            int overscroll = 0;
            if (targetScrollX < 0) {
                overscroll = targetScrollX;
            } else if (xRight < targetScrollX) {
                overscroll = targetScrollX - xRight;
            }

            // Scroll by the requested amount minus the overscroll, and translate the dragged view by the overscroll.
            owner.mixerView.smoothScrollBy(delta, 0);
            int newLocation = owner.strip.getLeft() + (int)owner.strip.getTranslationX() + delta - overscroll;
            owner.strip.setX(newLocation);
            if(owner.strip instanceof GroupStrip)
            {
                GroupStrip tempGroupStrip = (GroupStrip)owner.strip;
                tempGroupStrip.shiftSubStrips(newLocation, false, tempGroupStrip.getWidth());
            }

            //fix strip location for stereo pair strip
            ControllerFacade.StripInfo dragInfo = ControllerFacade.getInstance().getStripById(owner.strip.stripIndex);
            ChannelStrip2 pairStrip = null;

            if(dragInfo != null) {
                pairStrip = (dragInfo.isStereo) ? ControllerFacade.getInstance().getStereoPairStrip(owner.strip) : null;
                int draggedChannel = owner.strip.channelNo;
                if (pairStrip != null) {
                    int pairChannel = pairStrip.channelNo;
                    int dragStripWidth = owner.strip.getWidth();
                    // The pair goes one dragged-strip width to the left if the dragged strip's
                    // channel number is greater, otherwise one width to the right.
                    pairStrip.setX(draggedChannel > pairChannel ? newLocation - dragStripWidth : newLocation + dragStripWidth);
                }
            }
            owner.mixerView.updateDropIndicator(newLocation, owner.strip);
        }
    }
}

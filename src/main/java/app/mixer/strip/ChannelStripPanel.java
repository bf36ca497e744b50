/*
 * Owns the strip scroll view and acts as its strip delegate for picking up and dropping strips.
 * While a strip is held, strip points at it. deselectStrip ends the gesture by moving the strip,
 * with its stereo partner, to the drop indicator's place in both the controller's model and the
 * scroll view. It then prunes empty groups, lays the strips out again, undims them and stops the
 * timer, and a synchronous broadcast clears every selection. Only one strip can be held at a time.
 */
package app.mixer.strip;

import android.content.Context;
import android.content.Intent;
import android.widget.RelativeLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Timer;

import jp.co.dalratix.pa.monitormix.ControllerFacade;
import jp.co.dalratix.pa.monitormix.R;

/**
 * Hosts the strip scroll view and tracks the strip picked up for a drag in strip. Null means no
 * strip is held.
 */
public class ChannelStripPanel extends RelativeLayout implements ChannelStrip2.StripDelegate {
    public int scrollDelta = 0;
    /**
     * This is a daemon thread, so a pending task never keeps the process alive.
     */
    public Timer timer = new Timer(true);

    public ChannelStrip2 strip;
    public ChannelStripScrollView mixerView;
    /**
     * autoScrolling and dragStartTop are reset to false and 0 when a drop finishes.
     */
    public boolean autoScrolling;
    public int dragStartTop;

    public ChannelStripPanel(Context context) {
        super(context);

        mixerView = new ChannelStripScrollView(context);
        mixerView.setChannelStripViewDelegate(this);
        // Clipping is off so children can draw past the scroll view's bounds.
        mixerView.setClipChildren(false);
        mixerView.setClipToPadding(false);
        addView(mixerView);
    }

    public boolean isEmpty() {
        return strip == null;
    }

    /**
     * A strip may be picked up, and so taken from or put into its place, only while no other
     * strip is held.
     */
    public boolean canAddOrRemove() {
        return isEmpty();
    }

    /**
     * Drops the held strip, and its stereo pair if it has one, at the drop target in both the
     * model and the view. Calls for any other strip are ignored.
     */
    public void deselectStrip(ChannelStrip2 rcv) {
        // The comparison is by reference, so only the very object that was picked up is dropped.
        if (rcv != strip) {
            return;
        }
        // Scrolling comes back on and the drop indicator is hidden before anything moves.
        mixerView.setScrollEnabled(true);
        mixerView.setDropIndicatorVisible(false);
        dragStartTop = 0;

        ChannelStrip2 pairStrip = null;
        // ステレオの場合はペアのstripを取得
        ControllerFacade.StripInfo stripInfo = ControllerFacade.getInstance().getStripById(rcv.stripIndex);
        // The pair is looked up before either strip is removed from the view.
        if (stripInfo != null && stripInfo.isStereo) {
            pairStrip = ControllerFacade.getInstance().getStereoPairStrip(rcv);
        }

        // ViewGroupからstripを除去
        mixerView.removeStrip(rcv);
        // The partner is taken out as well, so both strips can be put back side by side.
        if (pairStrip != null) {
            mixerView.removeStrip(pairStrip);
        }

        // RCに移動
        ChannelStrip2 prevStrip = mixerView.dropIndicator.getPrevStrip();
        // -1 tells replaceStrip that no strip comes before the drop point.
        int prevIndex = -1;
        // prevIndex is the stripIndex of the strip to the left of the drop point.
        if (prevStrip != null) {
            prevIndex = prevStrip.stripIndex;
        }
        // The model moves first. The view then follows with the same prev strip and highlighted
        // flag, so the two orders match.
        ControllerFacade.getInstance().replaceStrip(rcv.stripIndex, prevIndex, mixerView.dropIndicator.highlighted);
        // Either way the lower channel number ends up first. If rcv is lower, the pair goes right
        // after rcv, giving prev, rcv, pair. Otherwise the pair goes after prev, ahead of rcv,
        // giving prev, pair, rcv.
        if (pairStrip != null) {
            // ステレオの場合、channelNoの大小でペアの移動先を変える
            if (rcv.channelNo < pairStrip.channelNo) {
                ControllerFacade.getInstance().replaceStrip( pairStrip.stripIndex, rcv.stripIndex, mixerView.dropIndicator.highlighted);
            } else {
                ControllerFacade.getInstance().replaceStrip( pairStrip.stripIndex, prevIndex, mixerView.dropIndicator.highlighted);
            }
        }
        // ViewGroupにstripを挿入
        mixerView.insertStripAfter(rcv, mixerView.dropIndicator.getPrevStrip(), mixerView.dropIndicator.highlighted);
        // The view uses the same rule. Holding channel 3 with partner 4 gives prev, 3, 4. Holding
        // 4 with partner 3 also gives prev, 3, 4, because the partner is inserted after prev, in
        // front of 4.
        if (pairStrip != null) {
            // ステレオの場合、channelNoの大小でペアの挿入位置を変える
            if (rcv.channelNo < pairStrip.channelNo) {
                mixerView.insertStripAfter(pairStrip, rcv, mixerView.dropIndicator.highlighted);
            } else {
                mixerView.insertStripAfter(pairStrip, mixerView.dropIndicator.getPrevStrip(), mixerView.dropIndicator.highlighted);
            }
        }
        // アサイン箇所に空のグループが存在した場合は
        // 全て削除
        mixerView.removeEmptyGroups();
        // The model is pruned too, which keeps it in step with the view.
        ControllerFacade.getInstance().removeEmptyGroup();

        // 再配置
        mixerView.layoutStrips(true);
        // This must run before strip is cleared, because it reads strip.
        setSelectedState(false);
        // With strip cleared, isEmpty is true again and another strip can be picked up.
        strip = null;

        // A cancelled Timer takes no new tasks. Scheduling on it again throws
        // IllegalStateException.
        timer.cancel();
        this.autoScrolling = false;

        // 全ての選択解除を通知
        Intent intent = new Intent();
        // The action is the string resource, so receivers must register with the same text.
        intent.setAction(getResources().getString(R.string.NotificationClearAllSelections));
        // 送信
        LocalBroadcastManager instance = LocalBroadcastManager.getInstance(getContext());
        // Receivers run before this returns, so every selection is cleared by the time
        // deselectStrip ends.
        instance.sendBroadcastSync(intent);
    }

    /**
     * Dims or undims the held strip and its stereo pair together. strip must not be null.
     */
    public final void setSelectedState(boolean selected) {
        // true dims the held strip and false undims it; deselectStrip passes false.
        strip.setDimmed(selected);
        ControllerFacade.StripInfo stripInfo = ControllerFacade.getInstance().getStripById(strip.stripIndex);
        // A strip the controller does not know is still dimmed, but no partner is looked up for
        // it.
        if (stripInfo != null) {
            ChannelStrip2 pairStrip = null;
            if (stripInfo.isStereo) {
                pairStrip = ControllerFacade.getInstance()
                        .getStereoPairStrip(strip);
            }
            if (pairStrip != null) {
                pairStrip.setDimmed(selected);
            }
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

}

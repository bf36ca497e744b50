/*
 * Splits its width between a left ChannelStripPanel and a right MasterStripLayout pinned to the
 * end edge. Collapsed, the left panel takes 17/20 of the width and the right panel 3/20. When
 * expanded is true, the left panel grows to the full width and the right panel is translated right
 * by its own width. onSizeChanged posts the resizing so getWidth reports the new size.
 * applyHiddenTargets marks strips as hidden or not according to MainMixerView.hideUnusedChannels,
 * then refreshes the strip view.
 */
package app.mixer.strip;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import jp.co.dalratix.pa.monitormix.ControllerFacade;
import jp.co.dalratix.pa.monitormix.MainMixerView;

public class SplitPanelLayout extends RelativeLayout {
    public ChannelStripPanel leftPanel;
    public MasterStripLayout rightPanel;
    /**
     * Read by setLeftPanelWidth and setRightPanelTranslation. A change has no visible effect until
     * those methods run.
     */
    public boolean expanded = false;

    /**
     * With hiding on, each plain strip, and each sub strip of a GroupStrip, gets the filter's
     * verdict; the GroupStrip itself is not passed to the filter. With hiding off, every strip,
     * group and sub strip is cleared. Both branches end by updating visibility and laying the
     * strips out again with true.
     */
    public void applyHiddenTargets() {
        StripHideFilter shf;
        ChannelStripScrollView mixerView = leftPanel.mixerView;
        if (MainMixerView.hideUnusedChannels) {
            // One filter is built per call from the current strip view and reused for every strip.
            shf = new StripHideFilter(mixerView);
            for (final ChannelStrip2 channelStrip : ControllerFacade.getInstance().channelStripArray) {
                if (channelStrip instanceof GroupStrip) {
                    for (final ChannelStrip2 childStrip : ((GroupStrip) channelStrip).getSubStripArray()) {
                        childStrip.setHiddenTargetByUnusedChannelsButtonBehavior(shf.isHidden(childStrip));
                    }
                } else {
                    channelStrip.setHiddenTargetByUnusedChannelsButtonBehavior(shf.isHidden(channelStrip));
                }
            }
        } else {
            for (final ChannelStrip2 channelStrip : ControllerFacade.getInstance().channelStripArray) {
                if (channelStrip instanceof GroupStrip) {
                    GroupStrip groupStrip = (GroupStrip) channelStrip;
                    groupStrip.setHiddenTargetByUnusedChannelsButtonBehavior(false);
                    for (final ChannelStrip2 childStrip : groupStrip.getSubStripArray()) {
                        childStrip.setHiddenTargetByUnusedChannelsButtonBehavior(false);
                    }
                } else {
                    channelStrip.setHiddenTargetByUnusedChannelsButtonBehavior(false);
                }
            }
        }

        leftPanel.mixerView.updateStripVisibility();
        leftPanel.mixerView.layoutStrips(true);
    }

    public SplitPanelLayout(Context context) {
        super(context);

        // Create View
        leftPanel = new ChannelStripPanel(context);
        // A width of 0 is only a placeholder until onSizeChanged sizes the panels.
        RelativeLayout.LayoutParams lct = new RelativeLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        leftPanel.setLayoutParams(lct);
        addView(leftPanel);

        rightPanel = new MasterStripLayout(context);
        rightPanel.setId(View.generateViewId());
        RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        // The right panel is pinned to the end edge, so a positive translation pushes it past that
        // edge.
        rp.addRule(RelativeLayout.ALIGN_PARENT_END);
        rightPanel.setLayoutParams(rp);
        rightPanel.setOrientation(LinearLayout.HORIZONTAL);
        addView(rightPanel);
    }

    public final void setLeftPanelWidth(boolean animated) {
        int w;
        if (this.expanded) {
            w = getWidth();
        } else {
            // Example: a width of 2000 gives 2000 * 17 / 20 = 1700.
            w = getWidth() * 17 / 20;
        }
        if (animated) {
            // The animation runs from the panel's actual current width to the target over 500 ms,
            // writing the layout width on every frame.
            ValueAnimator sizeAnimator = ValueAnimator.ofInt(leftPanel.getWidth(), w);
            sizeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    int value = (int)animator.getAnimatedValue();
                    RelativeLayout.LayoutParams llp = (RelativeLayout.LayoutParams) leftPanel.getLayoutParams();
                    llp.width = value;
                    leftPanel.setLayoutParams(llp);
                }
            });
            sizeAnimator.setDuration(500);
            sizeAnimator.start();
        } else {
            RelativeLayout.LayoutParams llp = (RelativeLayout.LayoutParams) leftPanel.getLayoutParams();
            llp.width = w;
            leftPanel.setLayoutParams(llp);
        }
    }

    public final void setRightPanelTranslation(boolean animated) {
        float tx = 0;
        if (this.expanded) {
            // Example: a width of 2000 gives 300, the same as the right panel's width, so the
            // expanded state moves the panel fully past the edge.
            tx = getWidth() * 3 / 20;
        }
        if (animated) {
            rightPanel.animate().setDuration(500);
            rightPanel.animate().translationX(tx);
            rightPanel.animate().start();
        } else {
            rightPanel.setTranslationX(tx);
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Posting defers the work until after the current layout, so getWidth returns the new
        // size. Both sizing calls run without animation.
        post(new Runnable() {
            @Override
            public void run() {
                setLeftPanelWidth(false);

                // The right panel always gets 3/20 of the width, whether expanded or not;
                // expansion only changes its translation.
                int rw = getWidth() * 3 / 20;
                RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) rightPanel.getLayoutParams();
                rlp.width = rw;
                rightPanel.setLayoutParams(rlp);
                setRightPanelTranslation(false);

                // The strips are laid out after both panels have their new sizes.
                leftPanel.mixerView.layoutStrips(false);
            }
        });
    }
}

package app.mixer.strip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import jp.co.dalratix.pa.monitormix.ControllerFacade;
import jp.co.dalratix.pa.monitormix.MainMixerView;
import jp.co.dalratix.pa.monitormix.R;

public class MuteGroupView extends ChannelStrip
{
    public ImageView groupingIcon;

    /**
     * Handle long-click events on the mute/grouping button.
     * If grouping mode is active, the event is not handled (returns false).
     * Otherwise, toggles the mute state of the parent group's info view,
     * updates its background to reflect the new state,
     * applies the mute state to all sub-strip controllers,
     * and temporarily disables further long-clicks to debounce the interaction.
     */
    @Override
    public boolean onLongClick(View view)
    {
        if (MainMixerView.groupingActive) return false;

        // If the group is no longer there, the long click is still reported as handled.
        final GroupStrip groupStrip = (GroupStrip) parentView.get();
        if (groupStrip != null)
        {
            MuteGroupView infoView = groupStrip.infoView;
            infoView.muteOn = !infoView.muteOn;
            infoView.refreshBackground();

            // The new state is copied into a final local so the lambda can capture it.
            final boolean muted = infoView.muteOn;
            groupStrip.subStrips.forEach((subStrip) ->
            {
                // Parent-group mute and group mute are set to the same value on every sub-strip.
                subStrip.stripController.setParentGroupMute(muted);
                subStrip.stripController.setGroupMute(muted);
            });

            // Blocks repeat long clicks for 500 ms. The no-argument Handler uses the current
            // thread's Looper, so this must run on the UI thread.
            setLongClickable(false);
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    setLongClickable(true);
                }
            }, 500);
        }
        return true;
    }

    /**
     * When grouping mode is active and the parent view is available,
     * the event is also passed to the parent's onTouchEvent.
     * Always calls super.onTouchEvent(evt) and consumes the event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent evt)
    {
        if (MainMixerView.groupingActive)
        {
            if (parentView.get() != null)
            {
                parentView.get().onTouchEvent(evt);
            }
            super.onTouchEvent(evt);
            return true;
        }

        super.onTouchEvent(evt);
        return true;
    }

    @Override
    public void setChannelColor(StripColor color)
    {
        colorBar.setColor(color);
        iconView.setColorFilter(color.iconColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    public void refreshBackground()
    {
        int colorValue;
        GradientDrawable gradientDrawable = new GradientDrawable();
        if (muteOn)
        {
            // Muted shows a darker grey (168) than unmuted (208).
            colorValue = 168;
        }
        else
        {
            colorValue = 208;
        }
        gradientDrawable.setColor(Color.rgb(colorValue, colorValue, colorValue));
        backgroundView.setBackground(gradientDrawable);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        // The icon spans the middle two-thirds across and the top two-thirds down. For width 90
        // and height 120 that gives x 15..75 and y 0..80.
        iconView.layout(width/3/2, 0, width - width/3/2, height/3*2);
        // The grouping badge sits in the top-right third, inset 10 px. For width 90 and height 120
        // it spans x 60..80 and y 10..40.
        groupingIcon.layout(width - width/3, 10, width - 10, height/3);
    }

    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        // Attached again after a detach: the badge, still the last child, and the parent link
        // come back.
        if (groupingIcon == null)
        {
            groupingIcon = (ImageView) getChildAt(getChildCount() - 1);
            groupingIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_grouping_dark2x));
            setParentView((ChannelStrip2) getParent());
        }
    }

    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        if (groupingIcon != null) groupingIcon.setImageDrawable(null);
        groupingIcon = null;
        // Releases the badge image and the parent link on detach; onAttachedToWindow restores them.
        parentView = null;
    }

    public MuteGroupView(Context context, ControllerFacade.StripInfo info)
    {
        super(context, info);

        // The channel id label is dropped so the icon can fill the strip.
        removeView(channelIdView);
        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        iconParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        iconView.setLayoutParams(iconParams);

        groupingIcon = new ImageView(context);
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_grouping_dark2x);
        groupingIcon.setImageBitmap(bitmap);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        groupingIcon.setLayoutParams(lp);
        addView(groupingIcon);
    }
}

/*
 * Custom layout that paints a channel strip colour into three child views: a top-to-bottom
 * gradient in the middle view plus solid top and bottom edges. onFinishInflate gives the middle
 * view a fresh GradientDrawable, which setColor later reconfigures, so setColor must only be
 * called after inflation.
 */
package jp.co.dalratix.pa.monitormix;

import app.helpers.ViewHelper;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.mixer.strip.StripColor;

public class ChannelColorBar extends ConstraintLayout
{
    public StripColor color;

    public void setColor(StripColor color) {
        this.color = color;
        View colorView = findViewById(R.id.color_view);
        // The cast holds because onFinishInflate installed a GradientDrawable; any other
        // background would throw ClassCastException.
        GradientDrawable background = (GradientDrawable)colorView.getBackground();
        background.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
        background.setColors(new int[]{ViewHelper.scaleColor(color.backgroundColor, 1.3f), ViewHelper.scaleColor(color.backgroundColor, 0.8f)});
        colorView.setBackground(background);

        View topView = findViewById(R.id.top_view);
        // The top edge uses the smallest factor (0.6), while the bottom edge reuses the gradient's
        // 1.3 start factor.
        topView.setBackgroundColor(ViewHelper.scaleColor(color.backgroundColor, 0.6f));

        View bottomView = findViewById(R.id.bottom_view);
        bottomView.setBackgroundColor(ViewHelper.scaleColor(color.backgroundColor, 1.3f));
    }

    public StripColor getColor() {
        return color;
    }

    public ChannelColorBar(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        View colorView = findViewById(R.id.color_view);
        colorView.setBackground(new GradientDrawable());
    }
}

/*
 * Custom layout that fills its color_view child with a top-to-bottom gradient built from a strip
 * colour, with no separate top or bottom edge views. onFinishInflate installs the GradientDrawable
 * that setColor reuses, so setColor must run after inflation.
 */
package jp.co.dalratix.pa.monitormix;

import app.helpers.ViewHelper;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.mixer.strip.StripColor;

public class ChannelColorView extends ConstraintLayout {
    public StripColor color;

    public void setColor(StripColor color) {
        this.color = color;
        View colorView = findViewById(R.id.color_view);
        GradientDrawable background = (GradientDrawable) colorView.getBackground();
        background.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
        // The gradient runs from the colour scaled by 1.3 at the top to the colour scaled by 0.8
        // at the bottom.
        background.setColors(new int[]{ViewHelper.scaleColor(color.backgroundColor, 1.3f), ViewHelper.scaleColor(color.backgroundColor, 0.8f)});
        colorView.setBackground(background);
    }

    public StripColor getColor() {
        return color;
    }

    public ChannelColorView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        View colorView = findViewById(R.id.color_view);
        colorView.setBackground(new GradientDrawable());
    }
}

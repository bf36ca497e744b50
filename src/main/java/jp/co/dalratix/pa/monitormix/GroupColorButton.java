/*
 * A layout that wraps an inflated Button and a bar ImageView and draws the button as a rounded
 * two-tone pill. onFinishInflate gives the button a fresh GradientDrawable. setColor then fills it
 * with a vertical gradient, and onLayout rounds it to half the button's height. Both cast the
 * background, so they rely on that drawable being in place. The remaining setters forward text,
 * colour, typeface, bar visibility and clicks to the children.
 */
package jp.co.dalratix.pa.monitormix;

import app.helpers.ViewHelper;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.mixer.strip.StripColor;

public class GroupColorButton extends ConstraintLayout {
    public StripColor color;

    public void setColor(StripColor color) {
        this.color = color;
        Button button = findViewById(R.id.button);
        GradientDrawable drawable = (GradientDrawable)button.getBackground();
        drawable.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
        // The gradient runs top to bottom from scaleColor(backgroundColor, 1.3f) to scaleColor(backgroundColor,
        // 0.8f). The cast needs the GradientDrawable set in onFinishInflate.
        drawable.setColors(new int[] {ViewHelper.scaleColor(color.backgroundColor, 1.3f), ViewHelper.scaleColor(color.backgroundColor, 0.8f)});
        button.setBackground(drawable);
    }

    public GroupColorButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StripColor getColor() {
        return color;
    }

    /**
     * Replaces whatever background the layout gave the button; the bar stays hidden until
     * setBarVisibility shows it.
     */
    public void onFinishInflate()
    {
        super.onFinishInflate();
        Button button = findViewById(R.id.button);
        button.setBackground(new GradientDrawable());
        ImageView bar = findViewById(R.id.bar);
        bar.setVisibility(INVISIBLE);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        Button button = findViewById(R.id.button);
        GradientDrawable drawable = (GradientDrawable)button.getBackground();
        // Integer division: a height of 45 gives a radius of 22, which makes the ends almost
        // semicircular.
        drawable.setCornerRadius(button.getHeight() / 2);
        button.setBackground(drawable);
    }

    public void setBarVisibility(int visibility) {
        ImageView bar = findViewById(R.id.bar);
        bar.setVisibility(visibility);
    }

    /**
     * Only the inner button gets the listener. The caller's listener receives this
     * GroupColorButton rather than the Button, so getColor can be read from the view passed in.
     */
    public void setOnClickListener(final OnClickListener listener) {
        Button button = findViewById(R.id.button);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onClick(GroupColorButton.this);
            }
        });
    }

    public void setText(String text) {
        Button button = findViewById(R.id.button);
        button.setText(text);
    }

    public void setTextColor(int textcolor) {
        Button button = findViewById(R.id.button);
        button.setTextColor(textcolor);
    }

    public void setTypeFace(Typeface face) {
        Button button = findViewById(R.id.button);
        button.setTypeface(face);
    }

}

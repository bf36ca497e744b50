/*
 * Draws a full-width filled rectangle, green normally and orange when highlighted, which placeAt
 * moves horizontally. prevStrip is only stored and returned.
 */
package app.mixer.strip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import app.helpers.ViewHelper;

public class StripMeterView extends View {
    public boolean highlighted = false;
    public ChannelStrip2 prevStrip = null;

    public StripMeterView(Context context) {
        super(context);
    }

    /**
     * A null highlighted throws on unboxing.
     */
    public void placeAt(float x, Boolean highlighted) {
        // Centres the view on x, rounded to a whole pixel. For example, x 100 and width 20 give
        // round(90.5), which is 91.
        this.setX(Math.round(x + 0.5f - (getWidth() / 2.0f)));
        this.highlighted = highlighted;
        invalidate();
    }

    public ChannelStrip2 getPrevStrip() {
        return prevStrip;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A fresh Paint is built on every draw, so no paint state carries over between frames.
        Paint paint = new Paint();
        float start = 0.f;
        // Highlighting changes the colour and starts the rectangle 5 dp lower, leaving that top
        // band unpainted.
        if (highlighted) {
            paint.setColor(Color.argb(255, 255, 127, 0));
            start = ViewHelper.dpToPx(5, this);
        }
        else
            paint.setColor(Color.argb(255, 84, 192, 6));
        paint.setStyle(Paint.Style.FILL);
        // The height runs down to getBottom(), which is the view's bottom edge in its parent's
        // coordinates.
        canvas.drawRect(0, start, getWidth(), getBottom(), paint);
    }

    public void setPrevStrip(ChannelStrip2 strip) {
        prevStrip = strip;
    }
}

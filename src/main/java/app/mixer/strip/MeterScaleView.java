/*
 * Draws short horizontal ticks centered in the view, each at a height taken from tickLevels and
 * scaled by FaderView.levelCount.
 */
package app.mixer.strip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import app.helpers.ViewHelper;

public class MeterScaleView extends View {

    /**
     * Must hold at least 11 levels before the first draw, because onDraw reads indexes 0 to 10
     * with no null check.
     */
    public static int[] tickLevels;

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(2.0F);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.argb(255, 187, 187, 187));

        final float h = getHeight();
        final float w = getWidth();
        // The height is split into 11 slots. Rate 0 lands on the bottom edge and rate 1 one slot
        // below the top; for example, a height of 220 puts rate 0.5 at y 120.
        final float slotHeight = h / 11;
        final float cpos = h - slotHeight;
        final float longtick = ViewHelper.dpToPx(7, this);
        final float shorttick = ViewHelper.dpToPx(3, this);

        for (int i = 0; i < 11; ++i) {
            float rate;
            if (i >= 0 && i <= 10) {
                final long level = MeterScaleView.tickLevels[i];
                // The level is divided by FaderView.levelCount - 1, so that value maps to rate 1.
                rate = ((float)level / (FaderView.levelCount - 1));

            } else {
                rate = 0.0f;
            }
            final float pos = cpos - rate * cpos + slotHeight;
            float offset;
            float leftx;
            float rightx;

            // Indexes 6 and 8 get 7 dp ticks on each side of center, and 1, 3, 5 and 10 get 3 dp
            // ticks. The remaining indexes draw nothing.
            if (i == 6 || i == 8) {
                offset = longtick;
                leftx = (float)(w / 2.0) - offset;
                rightx = (float)(w / 2.0) + offset;
            }
            else if (i == 0 || i == 9 || i == 7 || i == 2 || i == 4) {
                continue;
            }
            else {
                offset = shorttick;
                leftx = (float)(w / 2.0) - offset;
                rightx = (float)(w / 2.0) + offset;
            }
            canvas.drawLine(leftx, pos, rightx, pos, paint);
        }
    }

    public MeterScaleView(final Context context) {
        super(context);
        this.setBackgroundColor(Color.TRANSPARENT);
    }
}

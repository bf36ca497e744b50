/*
 * When every entry in levels is zero, only a center line is drawn. Otherwise drawing goes to an
 * offscreen bitmap: a translucent bar from the baseline to the highest level, a marker per nonzero
 * level, and a center line whose color depends on whether any level is zero. That bitmap is then
 * cut to the inherited box shape with DST_IN. Only the band of rows the bar covers is cropped out
 * and drawn onto the real canvas at the baseline row, with getLevelY from the parent turning
 * levels into Y positions.
 */
package app.mixer.strip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A view that draws level bars with markers and a center line,
 * masked by the box bitmap of PanIndicatorView.
 */
public class LevelBarView extends PanIndicatorView
{
    public ArrayList<Integer> levels;
    public static final int colorOnLevel = Color.argb(255, 67, 85, 31);
    public static final int colorOffLevel = Color.argb(255, 108, 67, 31);
    public static final int colorMarker = Color.argb(255, 108, 67, 31);
    public static final int colorBar = Color.argb(156, 123, 51, 7);

    public LevelBarView(Context context) {
        super(context);
        // Starts with a single zero level, so the first draw takes the center-line-only path.
        levels = new ArrayList<>(Arrays.asList(0));
    }

    public void onDraw(Canvas canvas)
    {
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        Rect drawRect = new Rect(0, 0, w, h);

        boolean showZeroLevel = true;
        for (int l : levels)
        {
            if (l != 0)
            {
                showZeroLevel = false;
                break;
            }
        }

        if (showZeroLevel)
        {
            drawCenterLine(canvas, colorOnLevel);
        }
        else
        {
            Bitmap tmpBmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas tmpCanvas = new Canvas(tmpBmp);

            // The baseline is the Y of the smallest level, with zero as a ceiling on that minimum.
            // Levels {3, 7} give getLevelY(0), while {-2, 5} give getLevelY(-2).
            float baseLevelY = computeBaseline(levels);

            // Compute max level
            int maxLevel = 0;
            // The maximum also starts at zero, so all-negative levels make getLevelY(0) the bar's
            // far edge.
            for (int l : levels) {
                if (maxLevel < l) {
                    maxLevel = l;
                }
            }
            float maxLevelY = super.getLevelY(maxLevel);
            // Capped at the view height so the bar and the later crop stay inside the view.
            if (getHeight() < maxLevelY) {
                maxLevelY = getHeight();
            }

            // Draw BAR
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setStyle(Paint.Style.FILL_AND_STROKE);
            p.setColor(colorBar);
            tmpCanvas.drawRect(0, baseLevelY, getWidth(), maxLevelY, p);

            // Draw Marker
            boolean isZero = false;
            // Zero levels get no marker; instead they switch the center line to colorOnLevel.
            for (int lvl : levels)
            {
                if (lvl != 0)
                {
                    super.drawLevelLine(tmpCanvas, colorMarker, lvl);
                }
                else
                {
                    isZero = true;
                }
            }

            // Draw Center
            int colorCenter;
            if (isZero)
            {
                colorCenter = LevelBarView.colorOnLevel;
            }
            else
            {
                colorCenter = LevelBarView.colorOffLevel;
            }
            super.drawCenterLine(tmpCanvas, colorCenter);

            // DST_IN keeps drawn pixels only where the box bitmap is opaque, trimming bar, markers
            // and center line to the box shape. The xfermode is reset right after, so later draws
            // with maskPaint are not masked.
            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            tmpCanvas.drawBitmap(box, maskRect, drawRect, maskPaint);

            maskPaint.setXfermode(null);

            int baseRow = super.getTopRow(baseLevelY);
            // Pads the max Y by 2.5 and rounds, then caps the result at the bitmap height; for
            // example, 40.3 becomes 43.
            int maxRow = Math.round(maxLevelY + 2.5f);
            if (tmpBmp.getHeight() < maxRow) {
                maxRow = tmpBmp.getHeight();
            }

            int rowHeight = maxRow - baseRow;
            // If the padded band would run past the bottom of the view, fall back to the unpadded
            // span from baseline to max level.
            if (drawRect.height() < baseRow + rowHeight) {
                baseRow = (int)baseLevelY;
                rowHeight = (int)(maxLevelY - baseLevelY);
            }

            // Copies only the rows from baseRow down through rowHeight, at full width, for drawing
            // on screen.
            Bitmap subBmp = Bitmap.createBitmap(tmpBmp, 0, baseRow, tmpBmp.getWidth(), rowHeight);

            Paint matrixPaint = new Paint();

            // The band is drawn at the top row derived from the recomputed baseline, where the bar
            // starts.
            canvas.drawBitmap(subBmp, 0, super.getTopRow(computeBaseline(levels)), matrixPaint);
        }
    }

    /**
     * Returns the Y of the smallest level, counting zero as an upper bound on that minimum, and
     * clamps the result so it is never below 0.
     */
    public final float computeBaseline(List<Integer> ls)
    {
        int minLevel = 0;
        for (int l : ls) {
            if (l < minLevel) {
                minLevel = l;
            }
        }

        float y = super.getLevelY(minLevel);

        if (y < 0f)
        {
            y = 0f;
        }

        return y;
    }
}

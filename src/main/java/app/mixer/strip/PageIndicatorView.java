/*
 * Draws one dot bitmap centered in the view: the selected dot when selecting is true, otherwise
 * the unselected one. setIsSelecting flips that choice and invalidates so the view redraws. Both
 * bitmaps are recycled and the paint is dropped on detach. A null paint on reattach signals that
 * all three must be rebuilt, so the view must be attached whenever onDraw runs.
 */
package app.mixer.strip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import jp.co.dalratix.pa.monitormix.R;

public class PageIndicatorView extends View {

    public Bitmap selectedDot;
    public Bitmap unselectedDot;
    public boolean selecting = false;
    public Paint paint = new Paint();

    public PageIndicatorView(Context context)
    {
        super(context);

        selectedDot = StripHeaderView.loadScaledBitmap(R.drawable.dot_selected2x, this);
        unselectedDot = StripHeaderView.loadScaledBitmap(R.drawable.dot_unselected2x, this);
    }

    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        // Attached again after a detach: the paint and both bitmaps that onDraw uses come back.
        if (paint == null)
        {
            paint = new Paint();
            selectedDot = StripHeaderView.loadScaledBitmap(R.drawable.dot_selected2x, this);
            unselectedDot = StripHeaderView.loadScaledBitmap(R.drawable.dot_unselected2x, this);
        }
    }

    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        if (selectedDot != null)
        {
            // After detach, both bitmaps and the paint are gone until onAttachedToWindow reloads
            // them.
            selectedDot.recycle();
        }
        if (unselectedDot != null)
        {
            unselectedDot.recycle();
        }

        paint = null;
        selectedDot = null;
        unselectedDot = null;
    }

    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        paint.setAntiAlias(true);
        Bitmap selectedBitmap = selecting ? selectedDot : unselectedDot;
        // The drawn dot is centered using the selected dot's size, so the unselected dot lands
        // exactly centered only when both images share dimensions.
        int w = selectedDot.getWidth();
        int h = selectedDot.getHeight();
        // For example, a 100 px wide view and a 20 px dot give x = 50 - 10 = 40.
        int x = getWidth()/2 - w/2;
        int y = getHeight()/2 - h/2;
        canvas.drawBitmap(selectedBitmap, x, y, paint);
    }

    public void setIsSelecting(boolean select)
    {
        selecting = select;
        invalidate();
    }

}

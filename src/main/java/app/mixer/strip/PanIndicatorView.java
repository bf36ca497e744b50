/*
 * Draws a horizontal pan meter whose center row stands for pan 0 and whose ends stand for -13 and
 * +13. At zero only a green center line is drawn. For any other value a filled band between the
 * center and the level row is drawn into a scratch bitmap, then masked to the box image's shape,
 * and the band's rows are copied onto the view. setPanValue stores the value and triggers a
 * redraw. The box bitmap is decoded when the view is built, freed on detach and decoded again on
 * attach.
 */
package app.mixer.strip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.View;

import jp.co.dalratix.pa.monitormix.R;

public class PanIndicatorView extends View {

    public static final int GREEN_COLOR = Color.argb(0xff,0x7e,0xb7,0x06);
    public static final int ORANGE_COLOR = Color.argb(0xff,0xff,0x78,0x00);
    public static final int DARK_ORANGE_COLOR = Color.argb(0xff,0xca,0x65,0x0b);
    public static final int DARK_BROWN_COLOR = Color.argb(0xff, 0x7b,0x33,0x07);

    /**
     * The sign decides the side, with negative values above the center and positive values below.
     * Each step moves one thirteenth of half the height.
     */
    public int panValue = 0;

    public Bitmap box;
    public Rect maskRect;
    public Paint maskPaint;

    public PanIndicatorView(Context context) {
        super(context);

        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The view is drawn into a hardware layer that is composited with maskPaint.
        setLayerType(View.LAYER_TYPE_HARDWARE, maskPaint);

        box = BitmapFactory.decodeResource(getResources(), R.drawable.box_1);
        maskRect = new Rect(0, 0, box.getWidth(), box.getHeight());
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Decoded again when the view is attached again after a detach.
        if (box == null) {
            box = BitmapFactory.decodeResource(getResources(), R.drawable.box_1);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // The bitmap is freed here, and onAttachedToWindow decodes it again.
        if (box != null) {
            box.recycle();
        }
        box = null;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = canvas.getWidth();
        int height = canvas.getHeight();

        Rect shaderRect = new Rect(0, 0, width, height);
        if(panValue == 0) {
            drawCenterLine(canvas, GREEN_COLOR);
        } else {
            Bitmap newBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas newCanvas = new Canvas(newBitmap);

            //黄色枠の中身を作成
            {
                int pan = panValue;
                Canvas canvas1 = newCanvas;
                int color = DARK_BROWN_COLOR;
                Paint paint;
                paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                paint.setColor(color);

                Rect r = null;
                // The band runs from the smaller of the level row and the center row to the
                // larger, so it always touches the center whichever side the value is on.
                float capY = getClampedY(pan);
                float lvlY = getLevelY(pan);

                int top = Math.round(capY);
                int bottom = Math.round((int)(lvlY < getCenterLineY() ? getCenterLineY() : lvlY));
                r = new Rect(0, top, getWidth(), bottom);
                canvas1.drawRect(r, paint);


                drawLevelLine(canvas1, DARK_ORANGE_COLOR, pan);
                drawCenterLine(canvas1, ORANGE_COLOR);
            }


            //BOXの形状でマスクします
            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            newCanvas.drawBitmap(box, maskRect, shaderRect, maskPaint);
            maskPaint.setXfermode(null);

            Bitmap lineBitmap = newBitmap;

            //表示する範囲を切り出す
                int start = (int)getClampedY(panValue);
                float levelY = getLevelY(panValue);
                float centerLineY = getCenterLineY();
                int end = (int)(levelY < centerLineY ? centerLineY : levelY);

                // Extends the slice 2.5 px past both ends so that the 5 px lines at each end are
                // fully included. For example, with a height of 260 and a pan of -5, the level row
                // is 80 and the center row is 130. The slice then runs from round(77.5) = 78 up
                // to, but not including, round(132.5) = 133.
                int top = getTopRow(start);
                int bottom = Math.round(end + 2.5f);
                if(bottom > lineBitmap.getHeight()) {
                    bottom = lineBitmap.getHeight();
                }
                int lineHeight = bottom - top;
                if(shaderRect.height() < top + lineHeight) {
                    lineHeight = end - start;
                } else {
                    start = top;
                }
                lineBitmap = Bitmap.createBitmap(lineBitmap, 0, start, lineBitmap.getWidth(), lineHeight);

            Paint p = new Paint();
            // The slice goes back to the row it was cut from.
            canvas.drawBitmap(lineBitmap, 0, start, p);

        }


    }

    private float getCenterLineY() {
        // Halving as a float keeps odd heights exact. For example, a height of 261 gives 130.5.
        return getHeight() / 2.0f;
    }

    public final float getClampedY(int pan) {
        float posY = getLevelY(pan);
        float centerLineY = getCenterLineY();
        // Returns the upper of the two rows. For example, with a height of 260, a pan of 4 gives
        // min(170, 130) = 130.
        return posY < centerLineY ? posY : centerLineY;
    }

    public int getTopRow(float capY) {
        int rowNo = Math.round(capY - 2.5f);
        // The row is floored at 0 so the slice never starts above the bitmap.
        return rowNo < 0 ? 0 : rowNo;
    }

    public void drawCenterLine(Canvas canvas, int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5f);
        paint.setColor(color);

        float y = getCenterLineY();
        canvas.drawLine(0, y, getWidth(), y, paint);
    }

    public void drawLevelLine(Canvas canvas, int color, int pan) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5f);
        paint.setColor(color);

        float y = getLevelY(pan);
        canvas.drawLine(0, y, getWidth(), y, paint);
    }

    public float getLevelY(int pan) {

        double halfHeight = (getHeight() / 2.0);
        float div = (float)(halfHeight / 13.0);
        // Maps a pan value linearly onto the height. For example, with a height of 260 the step is
        // 10, so -13 gives 0, 0 gives 130 and 13 gives 260. Values outside -13 to 13 land outside
        // the view.
        return (float)pan * div + getHeight() / 2.0f;
    }

    public int getPanValue() {
        return panValue;
    }

    public void setPanValue(int panValue) {
        this.panValue = panValue;
        // Requests a redraw so onDraw shows the new value.
        invalidate();
    }
}

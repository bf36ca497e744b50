package app.mixer.strip;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import jp.co.dalratix.pa.monitormix.R;

public class FaderKnobView extends View {

    public Bitmap knobBitmap;

    public FaderKnobView(Context context) {
        super(context);
        this.setBackgroundColor(android.graphics.Color.TRANSPARENT);

        Resources res = context.getResources();
        knobBitmap = BitmapFactory.decodeResource(res, R.drawable.fader_knob2x);
    }

    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // onDraw expects knobBitmap to be set, so a view attached again after a detach reloads it.
        if (knobBitmap == null) {
            knobBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.fader_knob2x);
        }
    }

    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        if (knobBitmap != null) {
            knobBitmap.recycle();
            knobBitmap = null;
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 이미지의 너비와 비트맵의 높이를 알아오기 위한 코드 (1)
        int w = knobBitmap. getWidth(); // 이미지의 너비
        int h = knobBitmap.getHeight(); // 이미지의 높이
        Rect source = new Rect (0, 0, w, h);

        // 화면에 출력하는 코드 (2)
        Rect destination = new Rect (0, 0, getWidth(), getHeight());
        // Stretches the whole bitmap over the view, ignoring aspect ratio. A 60×120 bitmap in a
        // 30×30 view is halved in width and quartered in height.
        canvas.drawBitmap(knobBitmap, source, destination, null);
    }
}

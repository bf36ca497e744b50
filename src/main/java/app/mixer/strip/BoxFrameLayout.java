/*
 * Shows one box image stretched over the whole layout through a single full-size ImageView child.
 * The constructor adds that child showing leftBitmap. A detach clears the image, recycles both
 * bitmaps and nulls all three references. A later attach finds imageView null, takes child 0 again
 * and reloads leftBitmap.
 */
package app.mixer.strip;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import jp.co.dalratix.pa.monitormix.R;

public class BoxFrameLayout extends RelativeLayout {

    public ImageView imageView;
    /**
     * Field initializers run after the RelativeLayout constructor returns, so this view already
     * exists when it is passed in.
     */
    public Bitmap leftBitmap = StripHeaderView.loadScaledBitmap(R.drawable.box_1, this);
    public Bitmap rightBitmap = StripHeaderView.loadScaledBitmap(R.drawable.box_2, this);

    public BoxFrameLayout(Context context) {
        super(context);

        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setImageBitmap(leftBitmap);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams(params);
        this.addView(imageView);
    }

    /**
     * Attached again after a detach: the image view, still the first child, gets its bitmap back.
     * rightBitmap stays released, as nothing draws it.
     */
    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        if (imageView == null) {
            imageView = (ImageView) getChildAt(0);
            leftBitmap = StripHeaderView.loadScaledBitmap(R.drawable.box_1, this);
            imageView.setImageBitmap(leftBitmap);
        }
    }

    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        if (imageView != null) {
            // The view drops its image before the bitmaps are recycled, so it never keeps a
            // recycled bitmap.
            imageView.setImageDrawable(null);
        }
        if (leftBitmap != null) {
            leftBitmap.recycle();
        }
        if (rightBitmap != null) {
            rightBitmap.recycle();
        }
        // The null imageView is what onAttachedToWindow checks to know it must restore the image.
        imageView = null;
        leftBitmap = null;
        rightBitmap = null;
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The child gets this layout's full bounds, starting at 0,0 in the layout's own
        // coordinates.
        imageView.layout(0, 0, getWidth(), getHeight());
    }
}

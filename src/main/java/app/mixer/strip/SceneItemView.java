/*
 * Builds a scene tile from four children: a stretched background image, a small SCENE caption at
 * the top left, a fixed-size scene number box below it with auto-sized text, and a scene name to
 * the number's right limited to two lines. onMeasure sizes the name to the background width left
 * after the number box and fixed spacing. Both setters post their text change through the hosting
 * Activity's UI thread, so the context must be an Activity. On detach, the background image is
 * released.
 */
package app.mixer.strip;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatTextView;

import app.helpers.ViewHelper;
import jp.co.dalratix.pa.monitormix.R;

public class SceneItemView extends RelativeLayout
{
    /**
     * Children are added in the order background, caption, number, name, so each one draws over
     * the earlier ones. The number and name are placed against the ids generated for the caption
     * and the number.
     */
    @SuppressLint("WrongConstant")
    public SceneItemView(Context context)
    {
        super(context);

        backgroundImage = new ImageView(context);
        Bitmap bmp = StripHeaderView.loadScaledBitmap(R.drawable.onlineiconbackground2x, this);
        backgroundImage.setImageBitmap(bmp);
        backgroundImage.setScaleType(ImageView.ScaleType.FIT_XY);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        backgroundImage.setLayoutParams(params);
        addView(backgroundImage);

        TextView sceneTitleText = new TextView(context);
        // The number box is placed BELOW this caption, which needs a real id.
        sceneTitleText.setId(View.generateViewId());
        sceneTitleText.setText("SCENE");
        sceneTitleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ViewHelper.textSize(8f, this));
        sceneTitleText.setTypeface(AppConstants.lightTypeface);
        sceneTitleText.setTextColor(Color.rgb(172, 172, 172));
        LayoutParams sctParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // setX and setY move the caption 3 dp only after layout, so sibling layout rules do not
        // see this offset.
        sceneTitleText.setX(ViewHelper.dpToPx(3, this));
        sceneTitleText.setY(ViewHelper.dpToPx(3, this));
        sceneTitleText.setLayoutParams(sctParams);
        addView(sceneTitleText);

        sceneNoText = new AppCompatTextView(context);
        sceneNoText.setId(View.generateViewId());
        sceneNoText.setText("");
        sceneNoText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ViewHelper.textSize(18f, this));
        sceneNoText.setTypeface(AppConstants.lightTypeface);
        sceneNoText.setTextColor(Color.rgb(172, 172, 172));
        // The -4 dp Y translation partly offsets the 4 dp topMargin set below, drawing the number
        // closer to the caption while its layout slot stays below it.
        sceneNoText.setY(-ViewHelper.dpToPx(4, this));
        sceneNoText.setX(ViewHelper.dpToPx(3, this));
        sceneNoText.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        // Text sizes uniformly between 8 and 20 dp in 1 dp steps inside the fixed 40 x 30 dp box,
        // so a longer number shrinks to fit.
        sceneNoText.setAutoSizeTextTypeUniformWithConfiguration(8, 20, 1, TypedValue.COMPLEX_UNIT_DIP);
        sceneNoText.setGravity(Gravity.CENTER_VERTICAL);
        LayoutParams stParams = new LayoutParams(ViewHelper.dpToPx(40, this), ViewHelper.dpToPx(30, this));
        stParams.addRule(RelativeLayout.CENTER_VERTICAL);
        stParams.addRule(RelativeLayout.BELOW, sceneTitleText.getId());
        stParams.topMargin = ViewHelper.dpToPx(4, this);
        sceneNoText.setLayoutParams(stParams);
        addView(sceneNoText);

        sceneNameText = new TextView(context);
        sceneNameText.setText("");
        sceneNameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ViewHelper.textSize(12f, this));
        sceneNameText.setTypeface(AppConstants.lightTypeface);
        sceneNameText.setTextColor(Color.rgb(172, 172, 172));
        sceneNameText.setMaxLines(2);
        sceneNameText.setGravity(Gravity.CENTER_VERTICAL);
        LayoutParams sndParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        sndParams.addRule(RelativeLayout.CENTER_VERTICAL);
        // RIGHT_OF needs the number box's generated id, so that id must be set before this rule.
        sndParams.addRule(RelativeLayout.RIGHT_OF, sceneNoText.getId());
        sndParams.leftMargin = ViewHelper.dpToPx(10, this);
        sceneNameText.setLayoutParams(sndParams);
        addView(sceneNameText);
    }

    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        // Releases the background's image reference when the tile leaves the window.
        if(backgroundImage != null) backgroundImage.setImageDrawable(null);
    }

    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int height = backgroundImage.getMeasuredHeight();
        // The width left for the name is the background width minus the fixed 14 and 20 and the
        // number box width. For example, 200 - 14 - 20 - 80 = 86.
        int width = backgroundImage.getMeasuredWidth() - 14 - 20 - sceneNoText.getMeasuredWidth();

        // A zero or negative remainder leaves the name's earlier size untouched.
        if (width > 0)
        {
            ViewGroup.LayoutParams params = sceneNameText.getLayoutParams();
            params.width = width;
            // Height matches the background, so the name's CENTER_VERTICAL gravity centers its one
            // or two lines in the full tile.
            params.height = height;
            sceneNameText.setLayoutParams(params);
        }
    }

    public void setSceneName(String name)
    {
        ((Activity) getContext()).runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                sceneNameText.setText(name);
            }
        });
    }

    public void setSceneNo(final String str)
    {
        ((Activity) getContext()).runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                sceneNoText.setText(str);
            }
        });
    }

    /**
     * Kept as fields because onMeasure, onDetachedFromWindow and the setters reach these children
     * after construction.
     */
    public ImageView backgroundImage;
    public TextView sceneNameText;
    public AppCompatTextView sceneNoText;
}

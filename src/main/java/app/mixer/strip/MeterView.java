/*
 * Shows a level meter as three colored bars inside a container whose top edge moves with the
 * level, with a red peak marker at the top that appears on overload. The container does no layout
 * of its own, so onLayout and setMeterLevel both place every bar by hand with the same arithmetic.
 * Levels pass through meterScaleTable to become pixels. setMeterLevel and setIsOver post their
 * view changes through runOnUiThread, so the changes happen on the UI thread whichever thread
 * calls them, and the view's context must be an Activity.
 */
package app.mixer.strip;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class MeterView extends RelativeLayout {
    public ViewGroup container;
    public View peakIndicator;
    public View topBar;
    public View middleBar;
    public View bottomBar;

    public int meterLevel = 0;
    public boolean isOver;

    public static final int[] levelColorRed = { 255, 60, 0 };
    public static final int[] levelColorOrange = { 217, 94, 13 };
    public static final int[] levelColorYellow = { 213, 175, 13 };
    public static final int[] levelColorGreen = { 166, 213, 23 };
    public static final int[] meterScaleTable = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 1, 2, 4, 5, 6, 7, 8, 10, 11, 12, 13, 14, 16, 17, 18, 19, 20, 22, 23, 24, 25, 26, 28, 29, 30, 31, 32,
            34, 35, 36, 38, 41, 43, 46, 48, 50, 53, 55, 58, 60, 62, 65, 67, 70, 72, 76, 80, 84, 88, 92, 96, 100, 104,
            108, 112, 116, 120, 123, 126, 129, 132};

    public MeterView(Context context) {
        super(context);
        // With an empty onLayout the container never positions its children; MeterView does that
        // directly.
        this.container = new ViewGroup(context) {
            public void onLayout(boolean changed, int l, int t, int r, int b) {
            }
        };
        this.container.setBackgroundColor(Color.TRANSPARENT);
        this.container.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        this.addView(this.container);
        this.peakIndicator = new View(context);
        this.peakIndicator.setId(View.generateViewId());
        this.peakIndicator.setBackgroundColor(Color.rgb(levelColorRed[0], levelColorRed[1], levelColorRed[2]));
        this.peakIndicator.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT) {{ addRule(RelativeLayout.ALIGN_PARENT_TOP); }});
        // Stays hidden until setIsOver(true) is called.
        this.peakIndicator.setVisibility(View.INVISIBLE);
        this.addView(this.peakIndicator);

        this.topBar = new View(context);
        this.topBar.setId(View.generateViewId());
        this.topBar.setBackgroundColor(Color.rgb(levelColorOrange[0], levelColorOrange[1], levelColorOrange[2]));
        this.topBar.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT) {{ addRule(RelativeLayout.BELOW, peakIndicator.getId()); }});
        this.container.addView(this.topBar);
        this.middleBar = new View(context);
        this.middleBar.setId(View.generateViewId());
        this.middleBar.setBackgroundColor(Color.rgb(levelColorYellow[0], levelColorYellow[1], levelColorYellow[2]));
        this.middleBar.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT) {{ addRule(RelativeLayout.BELOW, topBar.getId()); }});
        this.container.addView(this.middleBar);
        this.bottomBar = new View(context);
        this.bottomBar.setId(View.generateViewId());
        this.bottomBar.setBackgroundColor(Color.rgb(levelColorGreen[0], levelColorGreen[1], levelColorGreen[2]));
        this.bottomBar.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT) {{ addRule(RelativeLayout.BELOW, middleBar.getId()); }});
        this.container.addView(this.bottomBar);
    }

    /**
     * Looks up meterScaleTable[level] and scales it against 140 to the view's height, so an entry
     * of 70 on a 280 px view gives 140 px. The level must be a valid index into the table.
     */
    public int levelToPixels(int level) {
        float maxLevel = 140.0F;
        float maxPixels = this.getHeight();
        return Math.round(((float) meterScaleTable[level] / maxLevel) * maxPixels);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        final int height = this.getHeight();
        final int bottomPadding = 20;
        final int peakIndicatorPadding = 0;
        final int margin = 10;

        // Table levels where the top, middle and bottom bars end, converted through levelToPixels.
        final int h1 = 122;
        final int h2 = 105;
        final int h3 = 66;

        final int bottomEndY = height - bottomPadding;
        // The marker's bottom is set to the view's width, making it as tall as the view is wide.
        peakIndicator.layout(0, peakIndicatorPadding, getRight(), getWidth());
        // For example, a height of 300 gives a bottomEndY of 280, and a level worth 100 px gives a
        // middleStartY of 180, which moves the container's top 180 px further down.
        final int middleStartY = bottomEndY - levelToPixels(meterLevel);
        // The bars are children of the container, which clips whatever lies above its top, so a
        // lower level shows less of the bars.
        container.layout(0, peakIndicator.getBottom() + margin + middleStartY, getRight(), bottomEndY);

        // Subtracting middleStartY undoes the container's shifted top, so the top bar starts where
        // the container would start at full level.
        topBar.layout(0, -middleStartY, getRight(), bottomEndY - levelToPixels(h1));
        middleBar.layout(0, topBar.getBottom() - middleStartY, getRight(), bottomEndY - levelToPixels(h2));
        bottomBar.layout(0, middleBar.getBottom() - middleStartY, getRight(), bottomEndY - levelToPixels(h3));
    }

    public void setIsOver(boolean isOver) {
        this.isOver = isOver;
        ((Activity) this.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                peakIndicator.setVisibility(MeterView.this.isOver ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }

    public void setMeterLevel(int meterLevel) {
        int level;
        // A value of 127 counts as overload: the peak marker shows and the bar is drawn at 126.
        // Any other value is used as given and hides the marker.
        if (meterLevel == 127) {
            this.setIsOver(true);
            level = meterLevel - 1;
        } else {
            this.setIsOver(false);
            level = meterLevel;
        }

        this.meterLevel = level;
        ((Activity) this.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final int height = getHeight();
                final int bottomPadding = 20;
                final int margin = 10;
                final int h1 = 122;
                final int h2 = 105;
                final int h3 = 66;

                final int bottomEndY = height - bottomPadding;
                final int middleStartY = bottomEndY - levelToPixels(MeterView.this.meterLevel);

                container.layout(0, peakIndicator.getBottom() + margin + middleStartY, getRight(), bottomEndY);
                topBar.layout(0, -middleStartY, getRight(), bottomEndY - levelToPixels(h1));
                middleBar.layout(0, topBar.getBottom() - middleStartY, getRight(), bottomEndY - levelToPixels(h2));
                bottomBar.layout(0, middleBar.getBottom() - middleStartY, getRight(), bottomEndY - levelToPixels(h3));
            }
        });
    }
}

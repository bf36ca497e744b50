/*
 * A PanControl variant that puts a full-size LevelBarView in the pan container, shows "---" as its
 * value label, and consumes every touch. As a result, it only shows values that other code writes
 * into valueView.
 */
package app.mixer.strip;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import jp.co.dalratix.pa.monitormix.ControllerFacade;

public class ValueOverlayStrip extends PanControl {

    public ValueOverlayStrip(Context context,ControllerFacade.StripInfo stripInfo) {
        super(context,stripInfo);
        valueLabel.setText("---");
    }

    /**
     * Created in initViews; onLayout checks it for null in case layout runs before initViews has.
     */
    public LevelBarView valueView;

    @Override
    public void initViews(Context context){
        valueView = new LevelBarView(context);
        RelativeLayout.LayoutParams valueViewLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        valueView.setLayoutParams(valueViewLayout);
        panContainer.addView(valueView );
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if(null!=valueView) {
            // Laid out by hand to cover the whole pan container.
            valueView.layout(0, 0, panContainer.getWidth(), panContainer.getHeight());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true; // consume all touches
    }
}

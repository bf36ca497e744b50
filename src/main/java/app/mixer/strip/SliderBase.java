/*
 * Base class for the strip's touch controls; FaderView and PanControl report the start and end of
 * a touch through sliderDelegate.
 */
package app.mixer.strip;

import android.content.Context;
import android.widget.RelativeLayout;

public class SliderBase extends RelativeLayout {
    public interface SliderBaseDelegate {
        /**
         * started is true at an accepted touch down and false at up or cancel; slider is the
         * control itself.
         */
        public void onResult(boolean started, Object slider);
    }

    public SliderBaseDelegate sliderDelegate;

    public SliderBase(Context context) {
        super(context);

    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The listener is dropped on detach. It has to be set again after the layout is
        // re-attached.
        sliderDelegate = null;
    }
}

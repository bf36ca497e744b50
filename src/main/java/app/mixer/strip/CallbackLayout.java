package app.mixer.strip;

import android.content.Context;
import android.widget.RelativeLayout;

public class CallbackLayout extends RelativeLayout {
    public interface ResultListener {
        public void onResult(boolean result, Object data);
    }

    public ResultListener listener;

    public CallbackLayout(Context context) {
        super(context);

    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The listener is dropped on detach. It has to be set again after the layout is
        // re-attached.
        listener = null;
    }
}

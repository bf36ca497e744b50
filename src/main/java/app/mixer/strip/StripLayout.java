package app.mixer.strip;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;

import app.helpers.ViewHelper;
import jp.co.dalratix.pa.monitormix.ControllerFacade;
import jp.co.dalratix.pa.monitormix.R;

/**
 * Container for one strip. The constructor adds only the top bar and the meter scale. infoPanel
 * and panControl are not created here, so they must be set before updateVisibility runs with
 * editMode false.
 */
public class StripLayout extends RelativeLayout {
    
    public boolean panMode = false;
    public boolean editMode = false;
    public boolean dragging = false;
    public String colorAddress, iconAddress, nameAddress;
    public int stripIndex, channelNo;
    public StripType stripType;
    public ChannelType channelType;
    public GradientBackgroundView topBar;
    public MeterScaleView bottomBar;
    public FaderView infoPanel;
    public ChannelStrip stripController;
    public WeakReference<GroupStrip> parentRef;
    public PanControl panControl;
    public MotionEvent lastTouchEvent;
    public boolean isSubStrip;
    public interface AttachedListener {
        void onAttached();
    }
    public AttachedListener attachedListener;

    public StripLayout(Context context) {
        super(context);
 
        // First create and add the TopBar.
        topBar = new GradientBackgroundView(context);

        LayoutParams barParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Both bars start below a band of AppConstants.stripHeight. Their bottom margins are tied
        // to the info view height, so the bars end above the info panel area.
        barParams.topMargin  = AppConstants.stripHeight;
        barParams.bottomMargin = getInfoViewHeight() - ViewHelper.dpToPx(5, this);
        barParams.rightMargin = 2;
        barParams.leftMargin = 2;
        barParams.addRule(ALIGN_PARENT_TOP);

        topBar.setLayoutParams(barParams);

        addView(topBar);

        // Add the bottom bar view:
        bottomBar = new MeterScaleView(context);

        LayoutParams scaleParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        scaleParams.topMargin  = ViewHelper.dpToPx(0, this) + AppConstants.stripHeight;
        scaleParams.bottomMargin = getInfoViewHeight() - ViewHelper.dpToPx(7, this);
        scaleParams.rightMargin = 2;
        scaleParams.leftMargin = 2;
        scaleParams.addRule(ALIGN_PARENT_TOP);

        bottomBar.setLayoutParams(scaleParams);

        addView(bottomBar);
    }

    /**
     * The pan mode is recorded even in edit mode, but a strip in edit mode keeps its current
     * visibility. In pan mode the Mix -/+ controls show only when the bus type is neither fixed
     * nor mix-minus.
     */
    public void updateVisibility(boolean panMode) {
        this.panMode = panMode;

        if(editMode) {
            return;
        }

        if(panMode) {
            // make the FaderView invisible
            infoPanel.setVisibility(INVISIBLE);
            // make the bottom bar invisible
            bottomBar.setVisibility(INVISIBLE);
            // make the Mix -/+ controls visible or...
            if(!ControllerFacade.getInstance().isBusTypeFixed() &&
                    !ControllerFacade.getInstance().isBusTypeMixMinus()) {
                panControl.setVisibility(VISIBLE);
            } else {
                // make them invisible
                panControl.setVisibility(INVISIBLE);
            }
        } else {
            infoPanel.setVisibility(VISIBLE);
            bottomBar.setVisibility(VISIBLE);
            panControl.setVisibility(INVISIBLE);
        }
    }

    public int getInfoViewHeight() {
        // getDimension returns pixels as a float. The cast drops the fraction.
        return (int) this.getResources().getDimension(R.dimen.strip_infoview_height);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The listener is optional and fires on every attach, so a detach and re-attach calls it
        // again.
        if(null != attachedListener) {
            attachedListener.onAttached();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    public void setAttachedDelegate(AttachedListener listener) {
        attachedListener = listener;
    }
}

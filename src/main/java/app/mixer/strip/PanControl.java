/*
 * Pan control for one strip that follows the console and sends drags to it. The constructor puts a
 * value label in the top stripHeight band and the indicator below it. On channel strips it then
 * registers for the pan address, or the master balance address. A vertical drag sets the pan from
 * the distance travelled since touch down and sends each new value. setValue is the single path
 * that updates the label, the indicator and the listener, for drags and console values alike.
 */
package app.mixer.strip;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.helpers.ViewHelper;
import jp.co.dalratix.pa.monitormix.ControllerFacade;
import jp.co.dalratix.pa.monitormix.ParamsObserverInterface;
import jp.co.dalratix.pa.monitormix.R;

/**
 * Pan of a strip: the channel's pan to the chosen bus (for the master strip, the bus's balance),
 * -63 (L63) to 63 (R63). A vertical drag changes it, up to the left; the indicator shows it with
 * its own scale of 13 steps each way, and the label above shows the value.
 */
public class PanControl extends SliderBase implements ParamsObserverInterface {

    public interface PanListener {
        void onPanChanged();
    }

    public TextView valueLabel;
    public ViewGroup panContainer;
    public PanIndicatorView panSlider;
    public PanListener panListener;

    /**
     * Starts at centre, shown as C, until the console reports a value.
     */
    public int value = 0;
    public String address;
    public int stripInfoId;
    public boolean isMaster;
    public boolean touching = false;
    /**
     * downY and downValue anchor a drag; each move is measured from them, not from the previous
     * move.
     */
    public float downY;
    public int downValue;

    public PanControl(Context context, ControllerFacade.StripInfo stripInfo) {
        super(context);
        stripInfoId = stripInfo.stripInfoId;
        isMaster = stripInfo.channelType == ChannelType.EChannelTypeMaster;

        valueLabel = new TextView(context);
        // The label fills the header band, so AppConstants.stripHeight must already be set when
        // this runs.
        RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, AppConstants.stripHeight);
        labelParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        valueLabel.setLayoutParams(labelParams);
        valueLabel.setGravity(Gravity.CENTER);
        valueLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ViewHelper.textSize(12.0f, this));
        valueLabel.setTypeface(AppConstants.normalTypeface);
        valueLabel.setTextColor(Color.rgb(0xac, 0xac, 0xac));
        valueLabel.setText(panText(value));
        addView(valueLabel);

        panContainer = new BoxFrameLayout(context);
        RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // A top margin equal to the label's height keeps the indicator below the label.
        containerParams.topMargin = AppConstants.stripHeight;
        panContainer.setLayoutParams(containerParams);
        addView(panContainer);

        initViews(context);

        // Group strips have no pan of their own.
        if (stripInfo.stripType == StripType.EStripTypeChannel) {
            ControllerFacade controllerFacade = ControllerFacade.getInstance();
            if (isMaster) {
                address = controllerFacade.parameterAddressWithParameterType(ParameterType.ParameterTypeMasterBalance, ChannelType.EChannelTypeMaster, 0);
            } else {
                address = controllerFacade.parameterAddressWithParameterType(ParameterType.ParameterTypePan, stripInfo.channelType, stripInfo.channelNo);
            }
            // Group strips leave address null, which onDetachedFromWindow checks.
            controllerFacade.registerParameterObserver(address, this);
        }
    }

    /**
     * Fills panContainer; runs inside the constructor.
     */
    public void initViews(Context context) {
        panSlider = new PanIndicatorView(context);
        panSlider.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        panContainer.addView(panSlider);
    }

    public static String panText(int pan) {
        if (pan < 0) {
            // For example, -5 gives L5, 12 gives R12 and 0 gives C.
            return "L" + (-pan);
        } else if (pan > 0) {
            return "R" + pan;
        }
        return "C";
    }

    public void setValue(int pan) {
        value = pan;
        valueLabel.setText(panText(pan));
        if (panSlider != null) {
            // Scales -63..63 onto the indicator's -13..13: 32 gives 6.6, which rounds to 7, and 63
            // gives 13.
            panSlider.setPanValue(Math.round(pan * 13 / 63.0f));
        }
        if (panListener != null) {
            panListener.onPanChanged();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A refused touch still consumes the gesture but leaves touching false, so the
                // moves and the up that follow do nothing.
                if (!isMaster && !ControllerFacade.getInstance().canEditPan(stripInfoId)) {
                    Intent intent = new Intent();
                    intent.setAction(getResources().getString(R.string.NotificationPanLinkIsOn));
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcastSync(intent);
                    return true;
                }
                touching = true;
                downY = event.getY();
                downValue = value;
                if (sliderDelegate != null) {
                    sliderDelegate.onResult(true, this);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (touching) {
                    // Half the indicator's height is 63 steps.
                    float half = panContainer.getHeight() / 2.0f;
                    // With a 200 px indicator, half is 100, so a 50 px drag downward adds 31.5,
                    // rounded to 32, taking C to R32. Dragging up gives negative values, to the
                    // left.
                    int pan = downValue + Math.round((event.getY() - downY) * 63 / half);
                    pan = Math.max(-63, Math.min(63, pan));
                    // Nothing is sent while the rounded value stays the same. setValue runs before
                    // the send, so the screen updates ahead of the console.
                    if (pan != value) {
                        setValue(pan);
                        ControllerFacade.getInstance().sendRawValueMessage(address, pan);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (touching) {
                    touching = false;
                    if (sliderDelegate != null) {
                        sliderDelegate.onResult(false, this);
                    }
                }
                return true;
        }
        return true;
    }

    /**
     * The console's value, also the echo of what this control sent. While the finger holds the
     * control it keeps its own value.
     */
    @Override
    public void update(String address, int number, String text, int notificationType) {
        if (touching || !address.equals(this.address)) {
            return;
        }
        // Console values take the same setValue path as drags, but nothing is sent back.
        setValue(number);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (address != null) {
            ControllerFacade.getInstance().unregisterParameterObserver(address, this);
        }
    }
}

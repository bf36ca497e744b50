/*
 * Touch-driven level fader for one strip, kept in step with the console. A drag moves the cap by
 * the finger's travel times the sensitivity preference and turns the cap's y into a table index.
 * When the level changes, the fader sends it and tells the listener the change. Console values
 * arrive through update and move the bar and cap unless a finger is down. The level bar's top
 * follows index and the cap's centre follows position; layoutParts places both.
 */
package app.mixer.strip;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import app.helpers.ViewHelper;
import jp.co.dalratix.pa.monitormix.ControllerFacade;
import jp.co.dalratix.pa.monitormix.ParamsObserverInterface;
import jp.co.dalratix.pa.monitormix.R;

/**
 * Vertical fader of a strip. Its level is the send level of the channel to the chosen bus (for the
 * master strip, the bus's own level), in 0.01 dB, with -32768 for minus infinity. The fader moves
 * by table index: index 0 is minus infinity, and the others run from -60 dB to +10 dB in 0.01 dB
 * steps, evenly over the height, on the same scale as MeterScaleView's ticks.
 */
public class FaderView extends SliderBase implements ParamsObserverInterface, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Callbacks for whatever owns this fader. During a drag they arrive as down, then any number
     * of changes, then up.
     */
    public interface FaderListener {
        // A touch on the fader begins.
        void onFaderTouchDown();
        // The level moved by delta (0.01 dB) under the finger.
        void onValueChanged(int delta);
        // The level moved, by the finger or by the console.
        void onLevelUpdated();
        // The touch ends.
        void onFaderTouchUp();
    }

    /**
     * Shared by all faders; indexOf maps a level back to its index in this table.
     */
    public static short[] levels;
    public static int levelCount;

    static {
        // -32768 (minus infinity), then -6000 to 1000.
        levelCount = 1 + 7001;
        levels = new short[levelCount];
        // Short.MIN_VALUE is -32768, the same marker that value starts at.
        levels[0] = Short.MIN_VALUE;
        for (int i = 1; i < levelCount; i++) {
            // levels[1] is -6000, levels[6001] is 0 and levels[7001] is 1000, so every integer
            // from -60 dB to +10 dB has its own index.
            levels[i] = (short)(-6000 + i - 1);
        }
    }

    /**
     * Stays at minus infinity until the console reports a level or a drag sets one.
     */
    public int value = Short.MIN_VALUE;
    // Table index of the level bar; position is the y of the cap's centre.
    public int index = 0;
    public int position = 0;
    public String address;
    // The observer registered on address; null for group faders and after detach.
    public ParamsObserverInterface feedbackListener;
    public FaderListener listener;
    /**
     * Only EWidgetTypeChannelFader sends levels; other widget types only move on screen.
     */
    public WidgetType widgetType = WidgetType.EWidgetTypeChannelFader;

    // Holds the level bar and the cap, so a collapsed group can hide a member's fader.
    public RelativeLayout view;
    public View levelBar;
    public FaderKnobView knob;
    /**
     * Height over width of the cap bitmap, which keeps the cap's proportions at any strip width.
     */
    public float knobRatio;

    public int stripInfoId;
    public boolean isMaster;
    public SharedPreferences preferences;
    public boolean touching = false;
    public float downY;
    public int downPosition;
    public float sensitivity;

    public FaderView(Context context, ControllerFacade.StripInfo stripInfo) {
        super(context);
        stripInfoId = stripInfo.stripInfoId;
        isMaster = stripInfo.channelType == ChannelType.EChannelTypeMaster;

        view = new RelativeLayout(context);
        view.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(view);

        levelBar = new View(context);
        view.addView(levelBar);

        knob = new FaderKnobView(context);
        knobRatio = (float)knob.knobBitmap.getHeight() / knob.knobBitmap.getWidth();
        view.addView(knob);

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.registerOnSharedPreferenceChangeListener(this);
        applyFaderCap();

        // Group faders have no level of their own; they move their members.
        if (stripInfo.stripType == StripType.EStripTypeChannel) {
            ControllerFacade controllerFacade = ControllerFacade.getInstance();
            if (isMaster) {
                address = controllerFacade.parameterAddressWithParameterType(ParameterType.ParameterTypeMasterLevel, ChannelType.EChannelTypeMaster, 0);
            } else {
                address = controllerFacade.parameterAddressWithParameterType(ParameterType.ParameterTypeLevel, stripInfo.channelType, stripInfo.channelNo);
            }
            // Only channel strips register. feedbackListener records the registration so that
            // detach unregisters it exactly once.
            controllerFacade.registerParameterObserver(address, this);
            feedbackListener = this;
        }
    }

    public void setWidgetType(WidgetType widgetType) {
        this.widgetType = widgetType;
    }

    public void setChannelColor(StripColor color) {
        levelBar.setBackgroundColor(color.backgroundColor);
    }

    /**
     * The index of the highest table level at or below value; 0 for minus infinity and anything
     * below -60 dB.
     */
    public int indexOf(int value) {
        // A binary search for the last entry not above value. mid rounds up so that low = mid
        // always makes progress. Value 0 gives 6001, -6500 gives 0 and 2000 gives 7001.
        int low = 0;
        int high = levelCount - 1;
        while (low < high) {
            int mid = (low + high + 1) / 2;
            if (levels[mid] <= value) {
                low = mid;
            } else {
                high = mid - 1;
            }
        }
        return low;
    }

    public float toPosition(int dB) {
        return positionOfIndex(indexOf(dB));
    }

    /**
     * The track starts below the header band. As in MeterScaleView, index 0 is at the bottom and
     * the last index one eleventh of the track below its top.
     */
    public float positionOfIndex(int index) {
        float top = AppConstants.stripHeight;
        float trackHeight = getHeight() - top;
        // With a height of 1200 and stripHeight 100, the track is 1100 px. Index 0 sits at y 1200,
        // index 7001 at y 200, and 0 dB (index 6001) at about y 342.8.
        return top + trackHeight - index * (trackHeight * 10.0f / 11.0f) / (levelCount - 1);
    }

    public int indexAtPosition(float y) {
        float top = AppConstants.stripHeight;
        float trackHeight = getHeight() - top;
        // This is the inverse of positionOfIndex, rounded: y 342.8 on the same view gives 6001.
        // Points past either end are clamped to 7001 or 0.
        int i = Math.round((top + trackHeight - y) * (levelCount - 1) / (trackHeight * 10.0f / 11.0f));
        return Math.max(0, Math.min(levelCount - 1, i));
    }

    public void setPosition(int position) {
        this.position = position;
        layoutParts();
    }

    public void setIndex(int index, boolean redraw) {
        this.index = index;
        if (redraw) {
            layoutParts();
        }
    }

    /**
     * Shows a table level and sends it; value is left to the caller.
     */
    public void applyTableValue(short dB) {
        setIndex(indexOf(dB), true);
        sendValue(dB);
    }

    public void sendValue(int level) {
        if (widgetType == WidgetType.EWidgetTypeChannelFader) {
            ControllerFacade.getInstance().sendRawValueMessage(address, level);
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // A size change moves the y of every index, so the cap is placed again from the stored
        // value.
        if (changed) {
            position = Math.round(toPosition(value));
        }
        layoutParts();
    }

    public void layoutParts() {
        int width = getWidth();
        int barWidth = ViewHelper.dpToPx(4, this);
        // The bar is 4 dp wide and centred, and runs from the level's y down to the bottom of the
        // view.
        int barTop = Math.round(positionOfIndex(index));
        levelBar.layout((width - barWidth) / 2, barTop, (width + barWidth) / 2, getHeight());
        // The cap is three fifths of the width, with its height from knobRatio, centred on
        // position.
        int knobWidth = width * 3 / 5;
        int knobHeight = Math.round(knobWidth * knobRatio);
        knob.layout((width - knobWidth) / 2, position - knobHeight / 2, (width + knobWidth) / 2, position - knobHeight / 2 + knobHeight);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A locked channel fader consumes the gesture without setting touching, so the
                // moves and the up that follow are ignored. The notice depends on the bus type;
                // neither bus type sends nothing.
                if (!isMaster && !ControllerFacade.getInstance().canEditFader(stripInfoId)) {
                    ControllerFacade controllerFacade = ControllerFacade.getInstance();
                    if (controllerFacade.isBusTypeFixed()) {
                        sendNotification(R.string.NotificationBusTypeFixedSendLevel);
                    } else if (controllerFacade.isBusTypeMixMinus()) {
                        sendNotification(R.string.NotificationBusTypeMixMinusSendLevel);
                    }
                    return true;
                }
                touching = true;
                downY = event.getY();
                downPosition = position;
                // FaderSensitivity 0-9 is x0.1-x1.0 of the finger's movement.
                sensitivity = (preferences.getInt("FaderSensitivity", 4) + 1) / 10.0f;
                // The delegate is told first, then the listener, with touching already true.
                if (sliderDelegate != null) {
                    sliderDelegate.onResult(true, this);
                }
                if (listener != null) {
                    listener.onFaderTouchDown();
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (touching) {
                    // The cap follows the finger scaled by sensitivity: at the default 0.5, a 100
                    // px drag moves it 50 px.
                    float y = downPosition + (event.getY() - downY) * sensitivity;
                    // positionOfIndex(0) is the bottom and the larger y, so this keeps the cap
                    // between index 7001 and index 0.
                    y = Math.max(positionOfIndex(levelCount - 1), Math.min(positionOfIndex(0), y));
                    setPosition(Math.round(y));
                    int newIndex = indexAtPosition(y);
                    if (levels[newIndex] != value) {
                        // delta is the new level minus the old one, in 0.01 dB: from -1000 to
                        // -1050 it is -50, and from minus infinity to -6000 it is 26768.
                        int delta = levels[newIndex] - value;
                        value = levels[newIndex];
                        setIndex(newIndex, true);
                        sendValue(value);
                        // The listener runs after value, the bar and the console have been
                        // updated, so it reads the new level.
                        if (listener != null) {
                            listener.onValueChanged(delta);
                            listener.onLevelUpdated();
                        }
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
                    if (listener != null) {
                        listener.onFaderTouchUp();
                    }
                }
                return true;
        }
        return true;
    }

    public void sendNotification(int action) {
        Intent intent = new Intent();
        intent.setAction(getResources().getString(action));
        // Receivers run before this call returns.
        LocalBroadcastManager.getInstance(getContext()).sendBroadcastSync(intent);
    }

    /**
     * The console's value, also the echo of what this fader sent. While the finger holds the fader
     * it keeps its own value.
     */
    @Override
    public void update(String address, int number, String text, int notificationType) {
        if (touching || !address.equals(this.address)) {
            return;
        }
        // Unlike a drag, a console value snaps the cap to that value's table position.
        value = number;
        setIndex(indexOf(number), true);
        setPosition(Math.round(toPosition(number)));
        if (listener != null) {
            listener.onLevelUpdated();
        }
    }

    public void applyFaderCap() {
        // The cap is shown by default. INVISIBLE keeps it laid out, so layoutParts still places
        // it.
        knob.setVisibility(preferences.getBoolean("FaderCap", true) ? VISIBLE : INVISIBLE);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Other keys are ignored; FaderSensitivity is read fresh at each touch down instead.
        if ("FaderCap".equals(key)) {
            applyFaderCap();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // After detach the fader no longer reacts to preference changes or to console values.
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        // Clearing feedbackListener makes a second detach skip the unregister call.
        if (feedbackListener != null) {
            ControllerFacade.getInstance().unregisterParameterObserver(address, this);
            feedbackListener = null;
        }
    }
}

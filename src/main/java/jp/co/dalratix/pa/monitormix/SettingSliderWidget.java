/*
 * A settings row built in code from a SeekBar and a right-aligned value label. The position picks
 * how the slider's progress becomes the label text, and it is sent with each user change to the
 * delegate. setPosition and setDelegate must therefore come before setSliderMax and
 * setSliderDefault, whose progress changes call onProgressChanged.
 */
package jp.co.dalratix.pa.monitormix;

import app.helpers.ViewHelper;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.mixer.strip.AppConstants;
import app.mixer.strip.SettingListAdapter;

public class SettingSliderWidget extends RelativeLayout implements SeekBar.OnSeekBarChangeListener {
    /**
     * Starts at -1, a value for which onProgressChanged neither sets the label nor notifies.
     */
    public int position;
    public SettingListAdapter.SettingChangeListener delegate;
    public TextView valueText;
    public SeekBar slider;

    /**
     * Called by every constructor. The label is added first with a generated id so the slider's
     * LEFT_OF rule can refer to it; the fixed widths from resources replace WRAP_CONTENT.
     */
    public final void initViews(Context context){
        Resources res = getResources();
        position = -1;
        this.valueText = new TextView(context);
        this.valueText.setId(View.generateViewId());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.width = (int) res.getDimension(R.dimen.setting_slider_value_width);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        this.valueText.setLayoutParams(layoutParams);
        this.valueText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ViewHelper.textSize(12.0f, this));
        this.valueText.setTypeface(AppConstants.lightTypeface);
        this.valueText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        addView(this.valueText);

        this.slider = new SeekBar(context);
        layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.width = (int) res.getDimension(R.dimen.setting_slider_width);
        layoutParams.addRule(RelativeLayout.LEFT_OF, this.valueText.getId());
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        this.slider.setLayoutParams(layoutParams);
        // The widget is its own listener, so all three callbacks below come through this object.
        this.slider.setOnSeekBarChangeListener(this);
        addView(this.slider);
    }

    public SettingSliderWidget(Context context) {
        super(context);
        initViews(context);
    }

    public SettingSliderWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public SettingSliderWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    public int getPosition(){
        return position;
    }

    @Override
    public void onProgressChanged(SeekBar slider, int value, boolean fromUser) {
        String str = "";
        // Positions 1–3 format the label and then, for a user's move, notify the delegate, which
        // must already be set. Any other position returns without notifying.
        switch(position){
            case 1:
                // Scale: value 0 shows x0.1, 9 shows x1.0 and 14 shows x1.5. String.format uses
                // the default locale, so some locales show a comma, as in x1,0.
                str = String.format("x%.1f", (float)(1+value)/10.0f);
                valueText.setText(str);
                break;
            case 2:
                // Count offset by four: value 0 shows 4, and 6 shows 10.
                str = String.format("%d",4+value);
                valueText.setText(str);
                break;
            case 3:
                // Values outside 0–3 leave str empty, so the label is cleared.
                switch(value){
                    case 0:
                        str = "Extra Small";
                        break;
                    case 1:
                        str = "Small";
                        break;
                    case 2:
                        str = "Medium";
                        break;
                    case 3:
                        str = "Large";
                        break;
                }
                valueText.setText(str);
                break;
            default:
                return;
        }
        // Progress set from code arrives with fromUser false, so only touches reach the delegate,
        // and they carry the raw progress rather than the label value.
        if (fromUser) delegate.onSliderChanged(position, value);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    public void setDelegate(SettingListAdapter.SettingChangeListener delegate){
        this.delegate = delegate;
    }

    public void setPosition(int position){
        this.position = position;
    }

    /**
     * A changed progress fires onProgressChanged, so set position and delegate first.
     */
    public void setSliderDefault(int progress){
        // SeekBar calls back only when the progress actually changes, so setting the current
        // value, such as 0 on a new slider, leaves the label empty.
        this.slider.setProgress(progress);
    }

    /**
     * A new maximum fires onProgressChanged with the (possibly clamped) progress; that change is
     * not the user's and is not sent.
     */
    public void setSliderMax(int maxValue){
        this.slider.setMax(maxValue);
    }
}

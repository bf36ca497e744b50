/*
 * Binds ControlParams rows to one of three layouts, switch, slider or text, chosen by each row's
 * type, then fills the shared title, subtitle and separator views. Switch and slider changes go to
 * the listener field, which must be set before a switch is toggled. Both getItemViewType and
 * getViewTypeCount come from ControlType, so a recycled view always comes from a row of the same
 * type and can be reused without checking its layout.
 */
package app.mixer.strip;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import java.util.List;

import app.helpers.ViewHelper;
import jp.co.dalratix.pa.monitormix.R;
import jp.co.dalratix.pa.monitormix.SettingSliderWidget;

public class SettingListAdapter extends ArrayAdapter<ControlParams> {

    public SettingListAdapter.SettingChangeListener listener;
    public LayoutInflater inflater;

    public interface SettingChangeListener {
        void onSwitchChanged(int position, boolean isOn);
        void onSliderChanged(int position, int value);
    }

    public SettingListAdapter(Context context, int resourceId, List<ControlParams> objects) {
        super(context, resourceId, objects);
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Returns the ControlType ordinal, which stays below getViewTypeCount as the adapter contract
     * requires.
     */
    public int getItemViewType(int position) {
        ControlParams data = getItem(position);
        return data.type.ordinal();
    }

    public View getView(final int position, View convertedView, ViewGroup parent) {
        final ControlParams data = getItem(position);

        switch (data.type) {
            case Switch:
                if (convertedView == null) {
                    convertedView = inflater.inflate(R.layout.setting_list_layout_check, null);
                }

                Switch cellSwitch = convertedView.findViewById(R.id.cell_switch);
                // The listener is replaced on every bind, before the state is set, so a recycled
                // switch reports this row's position.
                cellSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        listener.onSwitchChanged(position, isChecked);
                    }
                });
                // If the bound value differs from the switch's current state, setChecked calls the
                // new listener, so binding itself can report onSwitchChanged for this position.
                cellSwitch.setChecked(data.checked);
                break;
            case Slider: {
                if (convertedView == null) {
                    convertedView = inflater.inflate(R.layout.setting_list_layout_slider, null);
                }

                SettingSliderWidget sliderWidget = convertedView.findViewById(R.id.sliderWidget);
                // The widget gets the adapter's listener and this row's position; the adapter
                // itself never calls onSliderChanged.
                sliderWidget.setDelegate(this.listener);
                sliderWidget.setPosition(position);
                // Only rows 1, 2 and 3 set a max, of 9, 12 and 3. Any other slider row keeps
                // whatever max its widget already has, which on a recycled view is the previous
                // row's.
                switch (position) {
                    case 3:
                        sliderWidget.setSliderMax(3);
                        break;
                    case 2:
                        sliderWidget.setSliderMax(12);
                        break;
                    case 1:
                        sliderWidget.setSliderMax(9);
                        break;
                }
                sliderWidget.setSliderDefault(data.value);
                break;
            }
            case Text:
                if (convertedView == null) {
                    convertedView = inflater.inflate(R.layout.setting_list_layout_about, null);
                }
                break;
        }

        // These lookups are null-checked because a layout may lack a title, subtitle or separator
        // view; all three layouts share this block.
        TextView titleLabel = convertedView.findViewById(R.id.titleLabel);
        if (titleLabel != null) {
            titleLabel.setText(data.title);
            titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ViewHelper.textSize(16.0F, convertedView));
            titleLabel.setTypeface(AppConstants.lightTypeface);
        }

        TextView subTitleLabel = convertedView.findViewById(R.id.subTitleLabel);
        if (subTitleLabel != null) {
            subTitleLabel.setText(data.text);
            subTitleLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ViewHelper.textSize(16.0F, convertedView));
            subTitleLabel.setTypeface(AppConstants.lightTypeface);
        }

        View line = convertedView.findViewById(R.id.sepalate_line);
        if (line != null) {
            // INVISIBLE keeps the line's space in the layout.
            line.setVisibility(data.showSeparator ? View.VISIBLE : View.INVISIBLE);
        }

        return convertedView;
    }

    public int getViewTypeCount() {
        return ControlParams.ControlType.values().length;
    }
}

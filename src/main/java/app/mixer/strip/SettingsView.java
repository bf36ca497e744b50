/*
 * Shows a full-screen black settings panel: a toolbar with a centered SETTINGS title and a Done
 * button above a list of ControlParams rows without dividers. loadSettings fills the rows from
 * default SharedPreferences and mirrors their values into faderCap, hideOff, hideLevel and
 * settingValues. The adapter reports edits through onSliderChanged and onSwitchChanged, which
 * update the row and the matching field. saveSettings writes those fields back, and close drops
 * edits by reloading. This class only recolors Done while it is pressed; whatever obtains it
 * through getDoneButton handles the click.
 */
package app.mixer.strip;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import app.helpers.ViewHelper;
import jp.co.dalratix.pa.monitormix.R;

public class SettingsView extends RelativeLayout implements SettingListAdapter.SettingChangeListener
{
    public ListView settingList;
    public SettingListAdapter settingsAdapter;
    public Button doneButton;
    public List<ControlParams> settingItems;
    /**
     * Holds the slider values by row index minus one: index 0 is sensitivity, 1 the fader count
     * and 2 the text size.
     */
    public boolean faderCap;
    public int[] settingValues;
    public TextView title;
    /**
     * The switch states below, with faderCap and settingValues, are what saveSettings writes; the
     * row objects are not read back.
     */
    public boolean hideOff;
    public boolean hideLevel;

    public SettingsView(Context context)
    {
        super(context);

        setBackgroundColor(Color.BLACK);

        faderCap = true;
        settingValues = new int[5];

        // The toolbar height comes from the tool_bar_height dimension and replaces the
        // MATCH_PARENT height in the params below.
        int defaultHeight = (int) getResources().getDimension(R.dimen.tool_bar_height);

        RelativeLayout topRelativeLayout = new RelativeLayout(context);
        topRelativeLayout.setId(View.generateViewId());
        RelativeLayout.LayoutParams topParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        topParams.height = defaultHeight;
        topParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        topRelativeLayout.setLayoutParams(topParams);
        addView(topRelativeLayout);

        title = new TextView(context);
        RelativeLayout.LayoutParams titleParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        title.setLayoutParams(titleParams);
        title.setText("SETTINGS");
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ViewHelper.textSize(20f, this));
        title.setTextColor(Color.rgb(0xac, 0xac, 0xac));
        title.setGravity(Gravity.CENTER);
        topRelativeLayout.addView(title);

        doneButton = new Button(context);
        doneButton.setBackgroundColor(Color.TRANSPARENT);
        RelativeLayout.LayoutParams doneBtnParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // This margin is in raw pixels, unlike the dp-converted margins on the list.
        doneBtnParams.rightMargin = 100;
        doneBtnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        doneButton.setLayoutParams(doneBtnParams);
        doneButton.setId(View.generateViewId());
        doneButton.setText("Done");
        doneButton.setAllCaps(false);
        doneButton.setGravity(Gravity.CENTER);
        doneButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ViewHelper.textSize(18f, this));
        doneButton.setTypeface(AppConstants.lightTypeface);
        doneButton.setTextColor(Color.rgb(172, 172, 172));
        // Only the text color changes while pressed. Returning false lets the Button still handle
        // the touch, so a click listener set elsewhere still fires.
        doneButton.setOnTouchListener(new View.OnTouchListener()
        {

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                switch ( event.getAction() ){
                    case MotionEvent.ACTION_DOWN:
                        ((TextView) v).setTextColor(Color.rgb(45, 45, 45));
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        ((TextView) v).setTextColor(Color.rgb(172, 172, 172));
                        break;
                }

                return false;
            }
        });
        topRelativeLayout.addView(doneButton);

        settingList = new ListView(context);
        settingList.setDivider(null);
        RelativeLayout.LayoutParams listParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The list fills everything below the toolbar, inset 20 dp on each side.
        listParams.addRule(RelativeLayout.BELOW, topRelativeLayout.getId());
        listParams.leftMargin = ViewHelper.dpToPx(20, this);
        listParams.rightMargin = ViewHelper.dpToPx(20, this);
        settingList.setLayoutParams(listParams);
        addView(settingList);

        // Add data to the list
        settingItems = new ArrayList<>();
        // Rows must exist before the adapter is built over settingItems.
        loadSettings();
        // Setting ListAdapter
        settingsAdapter = new SettingListAdapter(context, 0, settingItems);
        // The adapter calls back into this view whenever a slider or switch changes.
        settingsAdapter.listener = this;
        settingList.setAdapter(settingsAdapter);

    }

    /**
     * Loads saved preferences and rebuilds the list of ControlParams
     * shown in the settings list. Each entry gets a title, a control
     * type and the stored switch or slider value. Only the hideOff
     * entry has showSeparator set to false.
     */
    public void loadSettings()
    {
        // Clearing first lets close call this again without duplicating rows.
        settingItems.clear();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        ControlParams item = new ControlParams();
        // Defaults when nothing is stored, as the readers use them: FaderCap true, both hide flags
        // false, sensitivity 4, fader count 4, text size 0.
        faderCap = preferences.getBoolean("FaderCap", true);
        item.title = "Fader Cap";
        item.checked = faderCap;
        item.type = ControlParams.ControlType.Switch;
        item.showSeparator = true;
        settingItems.add(item);

        ControlParams item2 = new ControlParams();
        // Each slider value goes both into settingValues, at its row index minus one, and into its
        // row.
        int sensitivity = preferences.getInt("FaderSensitivity", 4);
        settingValues[0] = sensitivity;
        item2.title = "Fader Sensitivity";
        item2.value = sensitivity;
        item2.type = ControlParams.ControlType.Slider;
        item2.showSeparator = true;
        settingItems.add(item2);

        ControlParams item3 = new ControlParams();
        int fadersNumber =  preferences.getInt("NumberOfFaders", 4);
        settingValues[1] = fadersNumber;
        item3.title = "Number of faders";
        item3.value = fadersNumber;
        item3.type = ControlParams.ControlType.Slider;
        item3.showSeparator = true;
        settingItems.add(item3);

        ControlParams item4 = new ControlParams();
        int size =  preferences.getInt("TextSize", 0);
        settingValues[2] = size;
        item4.title = "Channel Name text size";
        item4.value = size;
        item4.type = ControlParams.ControlType.Slider;
        item4.showSeparator = true;
        settingItems.add(item4);

        ControlParams item5 = new ControlParams();
        hideOff = preferences.getBoolean("HideOff", false);
        item5.title = "Hide Unused Channels button behavior";
        item5.text = "Send Off";
        item5.checked = hideOff;
        item5.type = ControlParams.ControlType.Switch;
        item5.showSeparator = false;
        settingItems.add(item5);

        ControlParams item6 = new ControlParams();
        hideLevel = preferences.getBoolean("HideLevel", false);
        // This row has an empty title and follows the separator-less hide-off row, so the two
        // Switch rows sit under one heading.
        item6.title = "";
        item6.text = "Send Level -\u221E";
        item6.checked = hideLevel;
        item6.type = ControlParams.ControlType.Switch;
        item6.showSeparator = true;
        settingItems.add(item6);


        ControlParams item7 = new ControlParams();
        // The About row is a Text control with no stored value behind it.
        item7.title = "About";
        item7.type = ControlParams.ControlType.Text;
        item7.showSeparator = true;
        settingItems.add(item7);
    }

    public void onSliderChanged(int position, int newValue)
    {
        // Position is the row index in settingItems; subtracting one maps slider rows 1 to 3 onto
        // settingValues 0 to 2. For example, the fader count at row 2 goes to settingValues[1].
        // Row 0 would give index -1 and throw ArrayIndexOutOfBoundsException.
        settingValues[position-1] = newValue;
        settingItems.get(position).value = newValue;
    }

    public void onSwitchChanged(int position, boolean checkedValue)
    {
        // Positions follow the loadSettings order; any other position is ignored. The row keeps the
        // edit, so a recycled row view shows it again.
        settingItems.get(position).checked = checkedValue;
        switch(position)
        {
            // The last case needs no break, since nothing follows it.
            case 0 : faderCap = checkedValue;break;
            case 4 : hideOff = checkedValue;break;
            case 5 : hideLevel = checkedValue;
        }
    }

    /**
     * Persists the current settings into SharedPreferences, writing
     * fader cap, sensitivity, fader count, text size, and the hideOff
     * and hideLevel flags to storage. Uses apply() to commit changes asynchronously.
     */
    public void saveSettings()
    {
        // Writes to the default preferences file, the same one loadSettings reads, under the same
        // keys.
        SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        prefsEditor.putBoolean("FaderCap", faderCap);
        prefsEditor.putInt("FaderSensitivity", settingValues[0]);
        prefsEditor.putInt("NumberOfFaders", settingValues[1]);
        prefsEditor.putInt("TextSize", settingValues[2]);
        prefsEditor.putBoolean("HideOff", hideOff);
        prefsEditor.putBoolean("HideLevel", hideLevel);
        prefsEditor.apply();
    }

    /**
     * Back closes the panel without Done: the unsaved edits are dropped, and the fields and rows
     * hold the stored settings again.
     */
    public void close()
    {
        loadSettings();
        // loadSettings replaced every row with new ControlParams objects, so the list must rebind
        // to show them.
        settingsAdapter.notifyDataSetChanged();
    }

    public Button getDoneButton()
    {
        return doneButton;
    }
    public ListView getSettingList(){ return settingList; }

    /**
     * Consumes every touch, so taps on empty parts of the panel do not reach views behind it.
     */
    public boolean onTouchEvent(MotionEvent evt)
    {
        super.onTouchEvent(evt);
        return true;
    }

}

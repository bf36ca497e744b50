/*
 * Plain data for one settings row; which fields matter depends on type.
 */
package app.mixer.strip;

/**
 * One row of the settings list: its kind, texts and current value.
 */
public class ControlParams {
    // The ordinal is the row's view type in SettingListAdapter.
    public enum ControlType {
        Switch,
        Slider,
        Text
    }

    public ControlType type;
    public String title;
    public String text;
    // Slider value.
    public int value;
    /**
     * Switch state.
     */
    public boolean checked;
    public boolean showSeparator;
}

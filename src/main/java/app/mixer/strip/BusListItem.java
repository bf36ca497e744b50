/*
 * Plain data for one bus list row, filled in by the bus select panel's refreshItems.
 */
package app.mixer.strip;

public class BusListItem {
    public ChannelIcon icon;
    public String label;
    public String name;
    public StripColor colorTheme;
}

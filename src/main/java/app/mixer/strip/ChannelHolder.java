/*
 * Plain holder with one icon reference per grid cell.
 */
package app.mixer.strip;

/**
 * One cell of the icon grid.
 */
public class ChannelHolder {
    public ChannelIcon icon;
}

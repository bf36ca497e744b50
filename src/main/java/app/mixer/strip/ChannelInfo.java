/*
 * Mutable holder for a channel's titles, addresses and session-full flag.
 */
package app.mixer.strip;

public class ChannelInfo {
    public boolean sessionFull;
    public String title;
    public String subtitle;
    public String macAddress;
    public String ipAddress;
}

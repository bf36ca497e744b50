/*
 * Decides whether a channel strip is hidden, using the current default preferences.
 */
package app.mixer.strip;

import android.content.SharedPreferences;
import androidx.preference.PreferenceManager;

public class StripHideFilter {

    public final ChannelStripScrollView view;

    public StripHideFilter(ChannelStripScrollView v) {
        view = v;
    }


    /**
     * Preferences are read on each call, so a toggle applies at once, and item must be a
     * ChannelStrip2 or the cast throws. For example, HideOff true with a muted strip returns true.
     */
    public boolean isHidden(Object item) {
        ChannelStrip2 strip = (ChannelStrip2)item;

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(view.getContext());

        final boolean hideOff = prefs.getBoolean("HideOff", false)
                && (strip.stripController.muteOn || strip.stripController.groupMuted);
        final boolean hideMinusInf = prefs.getBoolean("HideLevel", false)
                && strip.infoPanel.indexOf(strip.infoPanel.value) == 0;
        return hideOff || hideMinusInf;
    }
}

package app.mixer.strip;

import android.content.SharedPreferences;

public class StripHideFilter {

    public final DragContext view;

    public StripHideFilter(DragContext v) {
        view = v;
    }


    public boolean isHidden(Object item) {
        // Throws ClassCastException for any item that is not a ChannelStrip2.
        ChannelStrip2 strip = (ChannelStrip2)item;

        final SharedPreferences prefs = a.m.a_2.a(view.getContext());

        // Both preferences default to false. A strip hides if either enabled check matches.
        final boolean hideOff = prefs.getBoolean("HideOff", false)
                && (strip.onState.off || strip.onState.muted);
        final boolean hideMinusInf = prefs.getBoolean("HideLevel", false)
                && strip.fader.positionOf(strip.fader.value) == 0;
        return hideOff || hideMinusInf;
    }
}

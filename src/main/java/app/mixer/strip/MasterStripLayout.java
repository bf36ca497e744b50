/*
 * Builds a black row, in LinearLayout's default horizontal orientation, holding an empty spacer
 * followed by one ChannelStripView built from the master strip that ControllerFacade supplies.
 */
package app.mixer.strip;

import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.Space;

import jp.co.dalratix.pa.monitormix.ControllerFacade;

public class MasterStripLayout extends LinearLayout {
    public ChannelStripView masterFader;

    public MasterStripLayout(Context context) {
        super(context);

        setBackgroundColor(Color.BLACK);

        // Add a space on the left side of the master to push the master to the edge:
        Space space = new Space(context);
        // Zero widths let the weights split the whole row, 19 against 81 out of 100, so a 1000 px
        // row gives 190 px of space and 810 px of fader.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
        params.weight = 19;
        space.setLayoutParams(params);
        addView(space);

        ControllerFacade.StripInfo strip = ControllerFacade.getInstance().getMasterStrip();
        masterFader = new ChannelStripView(context, strip);
        masterFader.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 81));
        addView(masterFader);
    }
}

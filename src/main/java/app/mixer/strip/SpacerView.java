/*
 * A transparent View that draws nothing itself and only fills its laid-out space.
 */
package app.mixer.strip;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class SpacerView extends View
{
    public SpacerView(Context context)
    {
        super(context);

        setBackgroundColor(Color.TRANSPARENT);
    }
}

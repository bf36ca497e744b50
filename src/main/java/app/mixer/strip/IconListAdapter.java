/*
 * Fills a list with one row per ChannelHolder, showing its icon and short name, and marks the row
 * whose position equals selectedIndex with a visible bar and a brighter icon tint.
 */
package app.mixer.strip;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.co.dalratix.pa.monitormix.R;

public class IconListAdapter extends ArrayAdapter<ChannelHolder> {
    public LayoutInflater inflater;
    /**
     * -1 matches no position, so no row is marked until a caller sets this; changing the field
     * alone does not redraw the list.
     */
    public int selectedIndex;

    public IconListAdapter(Context context, int textViewResourceId, List<ChannelHolder> itemList) {
        super(context, textViewResourceId, itemList);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        selectedIndex = -1;
    }

    @Override
    public View getView(int pos, View v, ViewGroup parent) {
        ChannelHolder holder = getItem(pos);

        if(v == null) {
            // A recycled row is reused as is, and the layout is inflated only when none is given.
            v = inflater.inflate(R.layout.icon_list_layout, null);
        }

        ImageView bar = (ImageView)v.findViewById(R.id.selectingBar);
        bar.setImageResource(R.drawable.select_bar2x);

        ImageView img = (ImageView)v.findViewById(R.id.groupIcon);
        img.setImageResource(holder.icon.getResourceId("ch_icon_large_"));

        int colorFactor = 117;
        // The selected row is tinted 233 and every other row 117, so icons stay dimmed unless
        // selected.
        if(selectedIndex == pos) {
            colorFactor = 233;
            bar.setVisibility(View.VISIBLE);
        } else {
            bar.setVisibility(View.INVISIBLE);
        }
        img.setColorFilter(Color.rgb(colorFactor, colorFactor, colorFactor));

        TextView label = (TextView)v.findViewById(R.id.iconName);
        label.setText(holder.icon.shortName);

        return v;
    }
}

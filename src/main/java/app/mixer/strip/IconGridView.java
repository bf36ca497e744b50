/*
 * Shows a dark panel holding a six-column grid with one cell per ChannelIcon value, in enum order.
 * A tap stores the cell position in the adapter's selectedIndex, greys every visible cell,
 * highlights the tapped one and hands its icon to selectListener. setSelectIconButton works the
 * other way: it turns an icon into its ordinal, stores that as the index and lets the adapter
 * redraw. Reattaching to a window sets the adapter again and scrolls back to the stored index.
 */
package app.mixer.strip;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import jp.co.dalratix.pa.monitormix.R;

public class IconGridView extends RelativeLayout implements AdapterView.OnItemClickListener
{
    public GridView gridView;
    public IconListAdapter adapter;
    public OnIconSelectedListener selectListener;
    public ArrayList<ChannelHolder> items;

    public IconGridView(Context context)
    {
        super(context);

        setBackgroundColor(Color.rgb(46, 46, 46));

        // Grid view
        gridView = new GridView(context);
        gridView.setNumColumns(6);
        gridView.setHorizontalSpacing(5);
        gridView.setVerticalSpacing(5);
        gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);

        RelativeLayout.LayoutParams gridParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        gridParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        gridView.setLayoutParams(gridParams);
        gridView.setOnItemClickListener(this);
        addView(gridView);

        // Add data to the list
        items = new ArrayList<>();
        items.clear();
        // Cells follow ChannelIcon declaration order, so a cell's position equals its icon's
        // ordinal. setSelectIconButton relies on this when it uses ordinal() as the grid position.
        for (ChannelIcon icon : ChannelIcon.values())
        {
            ChannelHolder holder = new ChannelHolder();
            holder.icon = icon;
            items.add(holder);
        }

        // Setting ListAdapter
        adapter = new IconListAdapter(context, 0, items);
        gridView.setAdapter(adapter);
    }

    /**
     * Handles item click events from the icon list.
     * Updates the selected index, highlights the selected item,
     * and notifies the external listener of the chosen icon.
     */
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
    {
        adapter.selectedIndex = i;
        // Only the child views that currently exist are reset here, and getChildAt counts those
        // children rather than adapter positions.
        for (int j = 0; j < adapterView.getChildCount(); j++)
        {
            adapterView.getChildAt(j).findViewById(R.id.selectingBar).setVisibility(INVISIBLE);
            ((ImageView) adapterView.getChildAt(j).findViewById(R.id.groupIcon)).setColorFilter(Color.rgb(117, 117, 117));
        }
        view.findViewById(R.id.selectingBar).setVisibility(VISIBLE);
        ((ImageView) view.findViewById(R.id.groupIcon)).setColorFilter(Color.rgb(233, 233, 233));
        ChannelHolder item = (ChannelHolder) adapterView.getAdapter().getItem(i);
        // selectListener is called without a null check, so it must be assigned before the first
        // tap.
        selectListener.onIconSelected(item.icon);
    }

    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        gridView.setAdapter(adapter);
        // After reattaching, scroll so the stored selection is in view again.
        gridView.setSelection(adapter.selectedIndex);
    }

    public void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        // The grid is resized to exactly this view's new width and height.
        LayoutParams layoutParams = (LayoutParams) gridView.getLayoutParams();
        layoutParams.width = w;
        layoutParams.height = h;
        gridView.setLayoutParams(layoutParams);
    }

    /**
     * Callback that receives the icon the user tapped in the grid.
     */
    public interface OnIconSelectedListener
    {
        void onIconSelected(ChannelIcon channelIcon);
    }

    /**
     * Selects the specified icon in the grid and updates visual selection.
     * Does nothing if the icon does not exist in ChannelIcon.values().
     */
    public void setSelectIconButton(ChannelIcon selectedIcon)
    {
        // The loop only confirms that selectedIcon is one of the enum values. A null argument
        // matches nothing and leaves the selection unchanged.
        for (ChannelIcon icon : ChannelIcon.values())
        {
            if (icon == selectedIcon)
            {
                adapter.selectedIndex = selectedIcon.ordinal();
                // Nothing on this path touches the child views directly, so the adapter is told to
                // rebind its cells after selectedIndex changes.
                adapter.notifyDataSetChanged();
                gridView.setSelection(selectedIcon.ordinal());
                break;
            }
        }
    }
}

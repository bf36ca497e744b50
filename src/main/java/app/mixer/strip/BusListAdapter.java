/*
 * Fills the rows of a bus list from R.layout.bus_list_layout, showing each item's name, its icon
 * tinted by its strip colour, and its label. The row at selectedPosition gets a selected
 * background. New rows have text size and typeface set once when inflated. Recycled rows only get
 * their text, icon and tint refreshed, and keep the sizes and typefaces set when they were first
 * inflated. selectedPosition starts at -1, which matches no row; the owner must change it and
 * redraw the list to show a selection.
 */
package app.mixer.strip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import app.helpers.ViewHelper;
import jp.co.dalratix.pa.monitormix.R;

public class BusListAdapter extends ArrayAdapter<BusListItem>{
    public LayoutInflater inflater;
    /**
     * Index of the highlighted row; -1 means no row is highlighted.
     */
    public int selectedPosition;

    public BusListAdapter(Context context, int resourceId, List<BusListItem> objects) {
        super(context, resourceId, objects);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        selectedPosition = -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BusListItem item = getItem(position);
        // A null convertView means a new row. Otherwise the view is recycled from another
        // position, so every item-dependent field must be set again.
        if (convertView == null) {
            // Inflate CellView
            convertView = inflater.inflate(R.layout.bus_list_layout, null);
            TextView labelView = (TextView)convertView.findViewById(R.id.busId);
            labelView.setText(item.name);
            float pointSize = ViewHelper.textSize(16f,convertView);
            labelView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,pointSize);
            // font family
            labelView.setTypeface(AppConstants.normalTypeface);
            ImageView imageView = (ImageView)convertView.findViewById(R.id.busIcon);
            int resid = item.icon.getLargeIconId();
            // A new bitmap is decoded from resources on every call, for new rows and recycled rows
            // alike.
            Bitmap bmp = BitmapFactory.decodeResource(getContext().getResources(), resid);
            imageView.setImageBitmap(bmp);
            StripColor stripColor = item.colorTheme;
            // A strip whose colour is Off still tints its icon, but through scaleColor with 1.3 rather
            // than the raw background colour.
            if(stripColor.colorId== StripColor.ColorId.Off)
            {
                imageView.setColorFilter(ViewHelper.scaleColor(stripColor.backgroundColor, 1.3f));
            }
            else
            {
                imageView.setColorFilter(stripColor.backgroundColor);
            }

            TextView labelView2 = (TextView)convertView.findViewById(R.id.busName);
            labelView2.setText(item.label);
            pointSize = ViewHelper.textSize(16f,convertView);
            labelView2.setTextSize(TypedValue.COMPLEX_UNIT_DIP,pointSize);
            // font family
            labelView2.setTypeface(AppConstants.normalTypeface);
        } else {
            // Reuse cellView
            TextView labelView = (TextView)convertView.findViewById(R.id.busId);
            labelView.setText(item.name);
            ImageView imageView = (ImageView)convertView.findViewById(R.id.busIcon);
            int resid = item.icon.getLargeIconId();
            Bitmap bmp = BitmapFactory.decodeResource(getContext().getResources(), resid);
            imageView.setImageBitmap(bmp);
            StripColor stripColor = item.colorTheme;
            if(stripColor.colorId== StripColor.ColorId.Off)
            {
                imageView.setColorFilter(ViewHelper.scaleColor(stripColor.backgroundColor, 1.3f));
            }
            else
            {
                imageView.setColorFilter(stripColor.backgroundColor);
            }
            TextView labelView2 = (TextView)convertView.findViewById(R.id.busName);
            labelView2.setText(item.label);

        }

        // Both branches set the background, so a recycled row that was highlighted loses its
        // highlight; setImageDrawable(null) clears it.
        if (selectedPosition == position) {
            // Modify the background to reflect that the item is selected.
            ImageView imageView = (ImageView)convertView.findViewById(R.id.backgroundImage);
            imageView.setImageResource(R.drawable.cellselectedbackground2x);
        } else {
            // Modify the background to reflect that the item is not selected.
            ImageView imageView = (ImageView)convertView.findViewById(R.id.backgroundImage);
            imageView.setImageDrawable(null);
        }

        return convertView;
    }
}

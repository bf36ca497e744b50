package app.mixer.strip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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

/**
 * Device list adapter. A row is highlighted when its item's macAddress equals selectedDevice.
 */
public class DeviceListAdapter extends ArrayAdapter<ChannelInfo>{
    public LayoutInflater inflater;
    public String selectedDevice;

    public DeviceListAdapter(Context context, int resourceId, List<ChannelInfo> objects) {
        super(context, resourceId, objects);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        selectedDevice = "";
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChannelInfo device = getItem(position);
        if (convertView == null) {
            // Inflate CellView
            convertView = inflater.inflate(R.layout.device_list_layout, null);
        }

        TextView labelView = (TextView)convertView.findViewById(R.id.deviceName);
        labelView.setText(device.title);
        float pointSize = ViewHelper.textSize(16f, convertView);
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, pointSize);
        // font family
        labelView.setTypeface(AppConstants.normalTypeface);

        TextView labelView2 = (TextView)convertView.findViewById(R.id.ipAddress);
        labelView2.setText(device.subtitle);
        pointSize = ViewHelper.textSize(16f, convertView);
        labelView2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, pointSize);
        // font family
        labelView2.setTypeface(AppConstants.normalTypeface);

        // The spacer shows an icon only for session-full devices: bright on the selected row, dark
        // otherwise.
        ImageView imageView = (ImageView)convertView.findViewById(R.id.spacer);
        // equals is called on device.macAddress, so it must be non-null.
        if (device.macAddress.equals(selectedDevice)) {
            // Modify the background to reflect that the item is selected.
            ImageView backImageView = (ImageView)convertView.findViewById(R.id.backgroundImage);
            backImageView.setImageResource(R.drawable.cellselectedbackground2x);
            labelView.setTextColor(Color.WHITE);
            labelView2.setTextColor(Color.WHITE);
            if(device.sessionFull){
                Bitmap sessionFullIcon = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.sessionfullprohibitedredbright2x);
                imageView.setImageBitmap(sessionFullIcon);
                // Returning early skips the clear at the end, which would erase this icon.
                return convertView;
            }
        } else {
            // Modify the background to reflect that the item is not selected.
            ImageView backImageView = (ImageView)convertView.findViewById(R.id.backgroundImage);
            backImageView.setImageDrawable(null);
            // Opaque grey text for unselected rows.
            labelView.setTextColor(0xff666666);
            labelView2.setTextColor(0xff666666);
            if(device.sessionFull){
                Bitmap sessionFullIcon = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.sessionfullprohibitedreddark2x);
                imageView.setImageBitmap(sessionFullIcon);
                return convertView;
            }
        }
        // Cleared so a recycled cell does not keep another row's icon.
        imageView.setImageBitmap(null);
        return convertView;
    }
}

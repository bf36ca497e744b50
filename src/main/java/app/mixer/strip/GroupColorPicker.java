/*
 * Builds a palette of StripColor buttons laid out in two rows and reports each tap to one
 * listener. The constructor creates every button. A tap first moves the selection bar to the
 * tapped button through setSelectColorButton, then passes its color to the listener. Callers can
 * also call setSelectColorButton directly to mark a color without notifying anyone. The listener
 * must be set, through setDelegate or the field, before the first tap, because the click handler
 * calls it without a check.
 */
package app.mixer.strip;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import app.helpers.ViewHelper;
import jp.co.dalratix.pa.monitormix.GroupColorButton;
import jp.co.dalratix.pa.monitormix.R;

/**
 * Has one button per StripColor, in declaration order. Ordinals 0 to 4 go in the top row and the
 * rest in the bottom row.
 */
public class GroupColorPicker extends RelativeLayout {


    public interface OnColorSelectedListener {
        void onColorSelected(StripColor color);
    }

    /**
     * Receives the color of every tapped button. It is called after the selection bar has already
     * moved.
     */
    public OnColorSelectedListener listener;


    /**
     * Filled in StripColor.values() order, so a button's list index equals its color's ordinal.
     * setSelectColorButton relies on this.
     */
    public ArrayList<GroupColorButton> colorButtons;

    public GroupColorPicker(Context context) {
        super(context);

        setBackgroundColor(Color.rgb(46, 46, 46));
        colorButtons = new ArrayList<GroupColorButton>();
        LinearLayout layout = new LinearLayout(context);
        layout.setWeightSum(1);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        addView(layout);


        LinearLayout topRow = new LinearLayout(context);
        topRow.setWeightSum(1);
        topRow.setGravity(Gravity.CENTER_HORIZONTAL);
        topRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        params.topMargin = ViewHelper.dpToPx(20,this);
        // Each row gets 0.15 of the vertical weightSum of 1, so the two rows together fill about
        // 30% of the height left after the top margins.
        params.weight = 0.15f;
        topRow.setLayoutParams(params);
        layout.addView(topRow);

        LinearLayout bottomRow = new LinearLayout(context);
        bottomRow.setWeightSum(1);
        bottomRow.setGravity(Gravity.CENTER_HORIZONTAL);
        bottomRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams bottomRowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        bottomRowParams.topMargin = ViewHelper.dpToPx(15,this);
        bottomRowParams.weight = 0.15f;
        bottomRow.setLayoutParams(bottomRowParams);
        layout.addView(bottomRow);

        for(StripColor color : StripColor.values()) {
            GroupColorButton colorButton = (GroupColorButton)GroupColorButton.inflate(context, R.layout.group_color_button, null);
            colorButton.setColor(color);

            LinearLayout.LayoutParams colorButtonParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
            // The row's weightSum is 1 and each button takes 1/7 of it. Five buttons fill 5/7 of
            // the width, and the centered gravity splits the leftover width on both sides.
            colorButtonParams.weight = 1f / 7f;
            colorButtonParams.leftMargin = ViewHelper.dpToPx(10, this);
            colorButtonParams.rightMargin = ViewHelper.dpToPx(10, this);
            colorButton.setLayoutParams(colorButtonParams);

            colorButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    GroupColorButton colorButton = (GroupColorButton)v;
                    // Marks the selection before notifying, so the bar is already correct while
                    // the listener runs.
                    setSelectColorButton(colorButton.getColor());
                    listener.onColorSelected(colorButton.getColor());
                }
            });

            // Only the Off color is labelled, with black "OFF" text, and its inner button text
            // size is set in dip.
            if ( color.colorId == StripColor.ColorId.Off ) {
                colorButton.setText("OFF");
                colorButton.setTextColor(Color.BLACK);
                float textSize = ViewHelper.textSize(15.0f, this);
                Button button = (Button)colorButton.findViewById(R.id.button);
                button.setTextSize( TypedValue.COMPLEX_UNIT_DIP, textSize );
                colorButton.setTypeFace(AppConstants.normalTypeface);
            }

            colorButtons.add(colorButton);

            if (color.ordinal() < 5) {
                topRow.addView(colorButton);
            } else {
                bottomRow.addView(colorButton);
            }

        }
    }

    public void setDelegate(OnColorSelectedListener listener) {
        this.listener = listener;
    }

    public void setSelectColorButton(StripColor color ) {
        for (int i = 0; i < colorButtons.size(); i++) {
            // Exactly one bar is shown: the one whose index matches the ordinal. Every other bar
            // is made invisible rather than gone, so the button sizes do not change.
            int visibility = (i == color.ordinal()) ? View.VISIBLE : View.INVISIBLE;
            colorButtons.get(i).setBarVisibility(visibility);
        }
    }


}

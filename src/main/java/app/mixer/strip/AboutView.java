package app.mixer.strip;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.helpers.ViewHelper;
import jp.co.dalratix.pa.monitormix.R;

public class AboutView extends RelativeLayout {
    /**
     * Public so the owner can attach the action that closes this panel.
     */
    public Button backButton;
    public TextView aboutText;

    public AboutView(Context context) {
        super(context);

        setBackgroundColor(Color.BLACK);

        // getDimension returns pixels as a float, and the cast truncates it. The same value sets
        // the toolbar height and both top margins below.
        int toolbarHeight = (int)getResources().getDimension(R.dimen.tool_bar_height);
        // toolbar
        RelativeLayout toolbar = new RelativeLayout(context);
        // The toolbar needs an id because versionText is placed BELOW it by id.
        toolbar.setId(View.generateViewId());
        // The MATCH_PARENT height is replaced by toolbarHeight on the next line.
        RelativeLayout.LayoutParams toolbarLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        toolbarLayout.height = toolbarHeight;
        toolbarLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        toolbar.setLayoutParams(toolbarLayout);
        addView(toolbar);

        aboutText = new TextView(context);
        RelativeLayout.LayoutParams aboutTextLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        aboutTextLayout.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        aboutText.setLayoutParams(aboutTextLayout);
        aboutText.setText("ABOUT");
        // The base size of 20 is adjusted by ViewHelper.textSize for this view, and the result is
        // applied in dip units.
        float fontSize = ViewHelper.textSize(20.0f,this);
        aboutText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,fontSize);
        aboutText.setTextColor(Color.rgb(172, 172, 172));
        aboutText.setGravity(Gravity.CENTER);
        toolbar.addView(aboutText);

        backButton = new Button(context);
        backButton.setBackgroundColor(Color.TRANSPARENT);
        RelativeLayout.LayoutParams backButtonLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // This margin is in raw pixels and is not scaled by screen density.
        backButtonLayout.leftMargin = 100;
        backButtonLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        backButton.setLayoutParams(backButtonLayout);

        backButton.setText("Back");
        backButton.setAllCaps(false);
        fontSize = ViewHelper.textSize(18.0f,this);
        backButton.setGravity(Gravity.CENTER);
        backButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP,fontSize);
        backButton.setTextColor(Color.rgb(172, 172, 172));
        // The listener only changes the colour: dark while the finger is down, and back to the
        // normal grey on release or cancel.
        backButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ((TextView)view).setTextColor(Color.rgb(45, 45, 45));
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        ((TextView)view).setTextColor(Color.rgb(172, 172, 172));
                        break;
                }
                // Returning false leaves the event unconsumed, so the Button still does its own
                // press and click handling.
                return false;
            }
        });
        toolbar.addView(backButton);
        // Version
        String version = "1.3.0";

        TextView versionText = new TextView(context);
        versionText.setId(View.generateViewId());
        versionText.setText(String.format("Version %s",version));
        fontSize = ViewHelper.textSize(22.0f,this);
        versionText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,fontSize);
        RelativeLayout.LayoutParams versionTextLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        versionTextLayout.addRule(RelativeLayout.BELOW, toolbar.getId());
        versionTextLayout.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        // A top margin equal to toolbarHeight leaves a gap of one toolbar height under the
        // toolbar.
        versionTextLayout.topMargin =toolbarHeight;
        versionText.setLayoutParams(versionTextLayout);
        addView(versionText);

        TextView copyrightText = new TextView(context);
        copyrightText.setText("(C) 2015 – 2020 Example Audio Ltd.");
        fontSize = ViewHelper.textSize(18.0f,this);
        copyrightText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,fontSize);
        copyrightText.setTextColor(Color.DKGRAY);
        copyrightText.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams copyrightTextLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        copyrightTextLayout.topMargin = toolbarHeight;
        copyrightTextLayout.addRule(RelativeLayout.BELOW, versionText.getId());
        copyrightTextLayout.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        copyrightText.setLayoutParams(copyrightTextLayout);
        addView(copyrightText);
    }

    /**
     * Returning true stops touches from passing to views beneath this panel while it is shown.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true; // consume all touches
    }
}

/*
 * Builds a black tool bar entirely in code: a top row with a share icon, a centred title and a
 * Done button, and a bottom row where Group, Ungroup, Edit and Reset sit in a left-to-right chain
 * separated by five spacer views. Each bottom view is placed RIGHT_OF the one created before it by
 * generated id, so that chain must be built in order. onMeasure then widens the spacers to share
 * whatever width the four buttons leave free. Group, Ungroup and Edit start disabled and greyed,
 * and callers turn them on through the setEnabledFor methods.
 */
package app.mixer.strip;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.helpers.ViewHelper;
import jp.co.dalratix.pa.monitormix.R;

public class EditToolBar extends RelativeLayout {
    /**
     * These are public so the owner can attach click listeners; text greys used throughout are 172
     * for normal, 45 for pressed and 90 for disabled.
     */
    public Button groupButton, ungroupButton, editButton, resetButton, doneButton;
    public SpacerView firstDivider, secondDivider, thirdDivider, fourthDivider, fifthDivider;
    public ImageButton shareButton;
    public TextView titleView;
    /**
     * Every child lives in container; the bar itself only paints the black background and consumes
     * touches.
     */
    public RelativeLayout container;

    public EditToolBar(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
        Resources r = this.getResources();

        // height sizes the top row (share, title, Done) and sectionHeight sizes the bottom row of
        // buttons and spacers, both read from dimension resources as pixels.
        int height = (int)r.getDimension(R.dimen.tool_bar_height);
        int sectionHeight = (int)r.getDimension(R.dimen.strip_infoview_height);

        container = new RelativeLayout(context);
        RelativeLayout.LayoutParams cParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        cParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        container.setLayoutParams(cParams);
        addView(container);

        shareButton = new ImageButton(context);
        shareButton.setImageResource(android.R.drawable.ic_menu_share);
        shareButton.setBackgroundColor(Color.TRANSPARENT);
        RelativeLayout.LayoutParams sharelp =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, height);
        sharelp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        sharelp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // Layout-param margins are raw pixels, so this 50 and the 100 on Done do not scale with
        // screen density.
        sharelp.leftMargin = 50;
        shareButton.setLayoutParams(sharelp);

        container.addView(shareButton);

        titleView = new TextView(context);
        RelativeLayout.LayoutParams titleParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, height);
        titleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        titleParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        titleView.setLayoutParams(titleParams);
        titleView.setText("PERSONAL GROUP & ORDER");
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ViewHelper.textSize(20.0f, this));
        titleView.setTypeface(AppConstants.normalTypeface);
        titleView.setTextColor(Color.rgb(172, 172, 172));
        titleView.setGravity(Gravity.CENTER);

        container.addView(titleView);

        doneButton = new Button(context);
        doneButton.setBackgroundColor(Color.TRANSPARENT);
        RelativeLayout.LayoutParams donelp =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, height);
        donelp.rightMargin = 100;
        donelp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        donelp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        doneButton.setLayoutParams(donelp);
        doneButton.setText("Done");
        doneButton.setAllCaps(false);
        doneButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ViewHelper.textSize(18.0f, this));
        doneButton.setTypeface(AppConstants.lightTypeface);
        doneButton.setTextColor(Color.rgb(172, 172, 172));
        doneButton.setGravity(Gravity.CENTER);

        container.addView(doneButton);

        // One listener is shared by Done and the four bottom buttons: a press darkens the text to
        // 45, release or cancel restores 172, and other actions such as moves leave the colour
        // alone. It returns false so the button still handles the touch itself and fires its
        // click. Android calls a touch listener only while the view is enabled, so a disabled
        // button keeps its grey 90.
        Button.OnTouchListener highlightButton = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int color = 172;
                int currentAction = event.getAction();

                if(currentAction == MotionEvent.ACTION_DOWN) {
                    color = 45;
                } else if(currentAction == MotionEvent.ACTION_UP ||
                          currentAction == MotionEvent.ACTION_CANCEL) {
                    color = 172;
                } else {
                    // Returning here skips the colour change for every action other than down, up
                    // and cancel.
                    return false;
                }

                ((TextView)v).setTextColor(Color.rgb(color, color, color));

                return false;
            }
        };

        doneButton.setOnTouchListener(highlightButton);

        // The first spacer anchors the chain to the left edge; its width of 10 is only a starting
        // value until onMeasure resizes it.
        firstDivider = new SpacerView(context);
        firstDivider.setId(View.generateViewId());
        RelativeLayout.LayoutParams firstDividerParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, sectionHeight);
        firstDividerParams.addRule(RelativeLayout.CENTER_VERTICAL);
        firstDividerParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        firstDividerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // This overrides the MATCH_PARENT width given above; otherwise the first spacer would span
        // the whole row and Group, placed to its right, would start past the right edge.
        firstDividerParams.width = 10;

        firstDivider.setLayoutParams(firstDividerParams);
        container.addView(firstDivider);

        groupButton = new Button(context);
        groupButton.setBackgroundColor(Color.TRANSPARENT);
        // This id is replaced by the later setId call, and the next spacer reads getId() only
        // after that, so its RIGHT_OF rule uses the final id.
        groupButton.setId(View.generateViewId());
        RelativeLayout.LayoutParams groupParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, sectionHeight);
        // RIGHT_OF needs the anchor's id already set, which is why each spacer receives its id
        // before the next view's rules are built.
        groupParams.addRule(RelativeLayout.RIGHT_OF, firstDivider.getId());
        groupParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        groupButton.setLayoutParams(groupParams);

        groupButton.setId(View.generateViewId());
        groupButton.setText("Group");
        groupButton.setAllCaps(false);
        groupButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ViewHelper.textSize(18.0f, this));
        groupButton.setTypeface(AppConstants.lightTypeface);
        groupButton.setTextColor(Color.rgb(172, 172, 172));
        groupButton.setGravity(Gravity.CENTER);
        groupButton.setOnTouchListener(highlightButton);

        container.addView(groupButton);

        secondDivider = new SpacerView(context);
        secondDivider.setId(View.generateViewId());
        RelativeLayout.LayoutParams secondDividerParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, sectionHeight);
        secondDividerParams.addRule(RelativeLayout.CENTER_VERTICAL);
        // The second spacer follows Group; Ungroup, the third spacer, Edit, the fourth spacer,
        // Reset and the fifth spacer repeat this pattern, each anchored to the view created just
        // before it.
        secondDividerParams.addRule(RelativeLayout.RIGHT_OF, groupButton.getId());
        secondDividerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        secondDividerParams.width = 10;

        secondDivider.setLayoutParams(secondDividerParams);
        container.addView(secondDivider);

        ungroupButton = new Button(context);
        ungroupButton.setBackgroundColor(Color.TRANSPARENT);
        ungroupButton.setId(View.generateViewId());
        RelativeLayout.LayoutParams ungroupParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, sectionHeight);
        ungroupParams.addRule(RelativeLayout.RIGHT_OF, secondDivider.getId());
        ungroupParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        ungroupButton.setLayoutParams(ungroupParams);

        ungroupButton.setId(View.generateViewId());
        ungroupButton.setText("Ungroup");
        ungroupButton.setAllCaps(false);
        ungroupButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ViewHelper.textSize(18.0f, this));
        ungroupButton.setTypeface(AppConstants.lightTypeface);
        ungroupButton.setTextColor(Color.rgb(172, 172, 172));
        ungroupButton.setGravity(Gravity.CENTER);
        ungroupButton.setOnTouchListener(highlightButton);

        container.addView(ungroupButton);

        thirdDivider = new SpacerView(context);
        thirdDivider.setId(View.generateViewId());
        RelativeLayout.LayoutParams thirdDividerParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, sectionHeight);
        // This is the spacer onMeasure makes twice as wide, separating the Group/Ungroup pair from
        // Edit and Reset.
        thirdDividerParams.addRule(RelativeLayout.RIGHT_OF, ungroupButton.getId());
        thirdDividerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        thirdDividerParams.width = 10;

        thirdDivider.setLayoutParams(thirdDividerParams);
        container.addView(thirdDivider);

        editButton = new Button(context);
        editButton.setBackgroundColor(Color.TRANSPARENT);
        editButton.setId(View.generateViewId());
        RelativeLayout.LayoutParams editParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, sectionHeight);
        editParams.addRule(RelativeLayout.RIGHT_OF, thirdDivider.getId());
        editParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        editButton.setLayoutParams(editParams);

        editButton.setId(View.generateViewId());
        editButton.setText("Edit");
        editButton.setAllCaps(false);
        editButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ViewHelper.textSize(18.0f, this));
        editButton.setTypeface(AppConstants.lightTypeface);
        editButton.setTextColor(Color.rgb(172, 172, 172));
        editButton.setGravity(Gravity.CENTER);
        editButton.setOnTouchListener(highlightButton);

        container.addView(editButton);

        fourthDivider = new SpacerView(context);
        fourthDivider.setId(View.generateViewId());
        RelativeLayout.LayoutParams fourthDividerParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, sectionHeight);
        fourthDividerParams.addRule(RelativeLayout.CENTER_VERTICAL);
        fourthDividerParams.addRule(RelativeLayout.RIGHT_OF, editButton.getId());
        fourthDividerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        fourthDividerParams.width = 10;

        fourthDivider.setLayoutParams(fourthDividerParams);
        container.addView(fourthDivider);

        resetButton = new Button(context);
        resetButton.setBackgroundColor(Color.TRANSPARENT);
        resetButton.setId(View.generateViewId());
        RelativeLayout.LayoutParams resetParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, sectionHeight);
        resetParams.addRule(RelativeLayout.RIGHT_OF, fourthDivider.getId());
        resetParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        resetButton.setLayoutParams(resetParams);

        resetButton.setId(View.generateViewId());
        resetButton.setText("Reset");
        resetButton.setAllCaps(false);
        resetButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ViewHelper.textSize(18.0f, this));
        resetButton.setTypeface(AppConstants.lightTypeface);
        resetButton.setTextColor(Color.rgb(172, 172, 172));
        resetButton.setGravity(Gravity.CENTER);
        resetButton.setOnTouchListener(highlightButton);

        container.addView(resetButton);

        fifthDivider = new SpacerView(context);
        fifthDivider.setId(View.generateViewId());
        RelativeLayout.LayoutParams fifthDividerParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, sectionHeight);
        fifthDividerParams.addRule(RelativeLayout.CENTER_VERTICAL);
        fifthDividerParams.addRule(RelativeLayout.RIGHT_OF, resetButton.getId());
        fifthDividerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        fifthDividerParams.width = 10;

        fifthDivider.setLayoutParams(fifthDividerParams);
        container.addView(fifthDivider);

        // The bar starts with Group, Ungroup and Edit disabled, while Reset and Done stay enabled.
        disableSelectionButtons();

        // With splitting off, later pointers of a multi-touch gesture go to the child that took
        // the first one, so two buttons cannot be pressed at once.
        container.setMotionEventSplittingEnabled(false);
    }

    /**
     * Sets Group, Ungroup and Edit to disabled with the grey 90 text; Reset and Done are not
     * touched.
     */
    public void disableSelectionButtons() {
        groupButton.setEnabled(false);
        groupButton.setTextColor(Color.rgb(90, 90, 90));
        ungroupButton.setEnabled(false);
        ungroupButton.setTextColor(Color.rgb(90, 90, 90));
        editButton.setEnabled(false);
        editButton.setTextColor(Color.rgb(90, 90, 90));
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(null != shareButton) {
            // Drops the share icon drawable when the bar leaves the window; the icon is set only
            // in the constructor, so a bar that is attached again shows no share image.
            shareButton.setImageDrawable(null);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure runs first so the buttons' wrap-content widths are known before the
        // spacer widths are computed.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int barWidth = MeasureSpec.getSize(widthMeasureSpec);
        // The free width is the bar's width spec minus the four bottom buttons; share, title and
        // Done sit in the top row and are not counted.
        int extraWidth = barWidth -
                groupButton.getMeasuredWidth() -
                ungroupButton.getMeasuredWidth() -
                editButton.getMeasuredWidth() -
                resetButton.getMeasuredWidth();
        // When the buttons already fill or overflow the bar, the spacers keep whatever widths they
        // had, 10 px at first.
        if(extraWidth > 0) {
            // The leftover is split into six units: four spacers take one each and the third takes
            // two. For example, a 1200 px bar with buttons of 150, 200, 130 and 160 px leaves 560,
            // giving 93 px units, spacers of 93, 93, 186, 93 and 93, and 2 px unused from integer
            // division.
            int dividerWidth = extraWidth / 6;
            ViewGroup.LayoutParams param1 = firstDivider.getLayoutParams();
            param1.width = dividerWidth;
            // The new widths are set after this pass has already measured the children, so they
            // apply when the container is next laid out.
            firstDivider.setLayoutParams(param1);

            ViewGroup.LayoutParams param2 = secondDivider.getLayoutParams();
            param2.width = dividerWidth;
            secondDivider.setLayoutParams(param2);

            ViewGroup.LayoutParams param3 = thirdDivider.getLayoutParams();
            param3.width = 2 * dividerWidth;
            thirdDivider.setLayoutParams(param3);

            ViewGroup.LayoutParams param4 = fourthDivider.getLayoutParams();
            param4.width = dividerWidth;
            fourthDivider.setLayoutParams(param4);

            ViewGroup.LayoutParams param5 = fifthDivider.getLayoutParams();
            param5.width = dividerWidth;
            fifthDivider.setLayoutParams(param5);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Consumes every touch that reaches the bar itself, so touches on empty parts of the bar
        // do not fall through to views behind it.
        super.onTouchEvent(ev);
        // Intercept the gesture
        return true;
    }

    /**
     * Enabling restores text 172; disabling sets 90, and the shared highlight listener then stops
     * firing for that button.
     */
    public void setEnabledForEditButton(boolean enabled) {
        if(enabled) {
            editButton.setEnabled(true);
            editButton.setTextColor(Color.rgb(172, 172, 172));
        } else {
            editButton.setEnabled(false);
            editButton.setTextColor(Color.rgb(90, 90, 90));
        }
    }

    public void setEnabledForGroupButton(boolean enabled) {
        if(enabled) {
            groupButton.setEnabled(true);
            groupButton.setTextColor(Color.rgb(172, 172, 172));
        } else {
            groupButton.setEnabled(false);
            groupButton.setTextColor(Color.rgb(90, 90, 90));
        }
    }

    public void setEnabledForUngroupButton(boolean enabled) {
        if(enabled) {
            ungroupButton.setEnabled(true);
            ungroupButton.setTextColor(Color.rgb(172, 172, 172));
        } else {
            ungroupButton.setEnabled(false);
            ungroupButton.setTextColor(Color.rgb(90, 90, 90));
        }
    }
}

/*
 * Shows a full-screen editor for a group's name, color and icon. The top bar holds Cancel, a title
 * and Done, and a name field sits below it with two square swatches to its right. Tapping a swatch
 * brings up either the color palette or the icon grid along the bottom, and only one of the two is
 * a child at any time. Focusing or tapping the name field, attaching to a window or detaching
 * removes both. Picks come back through onColorSelected and onIconSelected into selectedColor and
 * iconType. setChannelColor, setChannelIcon and setGroupName seed that same state from outside.
 * Both the Enter key and the keyboard's Done action end in doneButton.performClick, so a click
 * listener set on doneButton handles the commit.
 */
package app.mixer.strip;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.helpers.ViewHelper;
import jp.co.dalratix.pa.monitormix.ChannelColorView;
import jp.co.dalratix.pa.monitormix.R;

public class GroupNameEditor extends RelativeLayout implements View.OnClickListener, IconGridView.OnIconSelectedListener, GroupColorPicker.OnColorSelectedListener {
    public Button cancelButton;
    public TextView titleView;
    public Button doneButton;
    public EditText nameEdit;
    public ImageView iconView;

    public ChannelColorView colorView;
    public GroupColorPicker colorPicker;
    public IconGridView iconPicker;

    /**
     * Stays null until setChannelColor runs or a palette color is tapped.
     */
    public StripColor selectedColor;
    /**
     * Set both by setChannelIcon and by picks from the grid, and may be null.
     */
    public ChannelIcon iconType;

    public GroupingJobType jobType = GroupingJobType.EGroupingJobTypeGrouping;

    public enum GroupingJobType {
        EGroupingJobTypeGrouping,
        EGroupingJobTypeEdit,
        EGroupingJobTypeNew
    }

    public GroupNameEditor(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);

        Resources resources = getResources();
        // getDimension returns pixels as a float, and the cast truncates it. This value sizes the
        // bar, the field margin and the picker tops.
        int tool_bar_height = (int)resources.getDimension(R.dimen.tool_bar_height);

        // EditTextのフォーカスを外せるようにする
        setFocusableInTouchMode(true);

        RelativeLayout toolBar = new RelativeLayout(context);
        RelativeLayout.LayoutParams toolBarParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        toolBarParams.height = tool_bar_height;
        toolBarParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        toolBar.setLayoutParams(toolBarParams);
        addView(toolBar);

        cancelButton = new Button(context);
        cancelButton.setBackgroundColor(Color.TRANSPARENT);
        RelativeLayout.LayoutParams cancelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // This margin is 100 raw pixels, not dp, so the gap changes with screen density.
        cancelParams.leftMargin = 100;
        cancelParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        cancelButton.setLayoutParams(cancelParams);
        cancelButton.setId(View.generateViewId());
        cancelButton.setText("Cancel");
        cancelButton.setAllCaps(false);
        cancelButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
        cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ViewHelper.textSize(18.0f, this));
        cancelButton.setTypeface(AppConstants.lightTypeface);
        cancelButton.setTextColor(Color.rgb(172, 172, 172));

        // Darkens the text while the button is pressed and restores it on release or cancel.
        // Returning false lets the Button still run its own press and click handling.
        cancelButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        ((TextView) v).setTextColor(Color.rgb(45, 45, 45));
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        ((TextView) v).setTextColor(Color.rgb(172, 172, 172));
                        break;
                    }
                    default: {
                        break;
                    }
                }
                return false;
            }
        });

        toolBar.addView(cancelButton);

        titleView = new TextView(context);
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        titleView.setLayoutParams(titleParams);
        titleView.setText("GROUP NAME");
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ViewHelper.textSize(20.0f, this));
        titleView.setTypeface(AppConstants.normalTypeface);
        titleView.setTextColor(Color.rgb(172, 172, 172));
        titleView.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
        toolBar.addView(titleView);

        doneButton = new Button(context);
        doneButton.setBackgroundColor(Color.TRANSPARENT);
        RelativeLayout.LayoutParams doneParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        doneParams.rightMargin = 100;
        doneParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        doneButton.setLayoutParams(doneParams);
        doneButton.setId(View.generateViewId());
        doneButton.setText("Done");
        doneButton.setAllCaps(false);
        doneButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
        doneButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ViewHelper.textSize(18.0f, this));
        doneButton.setTypeface(AppConstants.lightTypeface);
        doneButton.setTextColor(Color.rgb(172, 172, 172));

        doneButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        ((TextView) v).setTextColor(Color.rgb(45, 45, 45));
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        ((TextView) v).setTextColor(Color.rgb(172, 172, 172));
                        break;
                    }
                    default: {
                        break;
                    }
                }
                return false;
            }
        });

        toolBar.addView(doneButton);

        nameEdit = new EditText(context);
        RelativeLayout.LayoutParams lpParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The field sits just below the bar. For example, a 48 px bar gives (int)(62.4) = 62 px.
        lpParams.topMargin = (int)(tool_bar_height*1.3);
        lpParams.width = (int)resources.getDimension(R.dimen.edit_name_width);
        lpParams.height = (int)resources.getDimension(R.dimen.edit_name_height);
        lpParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        nameEdit.setLayoutParams(lpParams);
        nameEdit.setId(View.generateViewId());

        nameEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        nameEdit.setTypeface(AppConstants.normalTypeface);

        nameEdit.setSingleLine();
        nameEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        nameEdit.setBackgroundColor(Color.rgb(46, 46, 46));

        nameEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        // Accepts an insertion only when every character lies in 0x20 to 0x7E, which is printable
        // ASCII including the space. Otherwise the whole insertion is replaced with nothing. For
        // example, pasting "ab" plus one kana character inserts nothing at all, not "ab". An empty
        // source counts 0 of 0 and passes unchanged.
        InputFilter onlyMonoByte = new InputFilter() {
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                                       int dstart, int dend) {
                String strValue = source.toString();
                int monoByteCounter = 0;
                for( int i = 0 ; i < strValue.length() ; i++ ) {
                    char c = strValue.charAt(i);
                    for( int j = 0x20; j < 0x7F ; j++ ) {
                        if ( c == j ) {
                            monoByteCounter++;
                            break;
                        }
                    }
                }
                if ( strValue.length() == monoByteCounter ) {
                    return source;
                } else {
                    return "";
                }
            }
        };
        // The filters run in order, so the character check goes first and the length filter then
        // trims the result to 8 characters. With 7 characters present, pasting "xyz" keeps only
        // "x".
        nameEdit.setFilters(new InputFilter[]{ onlyMonoByte, new InputFilter.LengthFilter(8) });

        addView(nameEdit);

        nameEdit.setOnKeyListener(new OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Reacts only on key-down, so one press of Enter clicks Done once. Returning true
                // consumes the Enter key, so no newline or further handling follows.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER: {
                            InputMethodManager mgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
                            doneButton.performClick();
                            return true;
                        }
                        default:
                            break;
                    }
                }
                return false;
            }
        });

        nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The soft keyboard's action button arrives with a null event. Key events are left
                // to the key listener above.
                if (event == null) {
                    if (actionId == EditorInfo.IME_ACTION_DONE ) {
                        doneButton.performClick();
                    }
                }
                return false;
            }
        });

        nameEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    final View view = v;
                    // The keyboard is shown 100 ms after focus is gained rather than at once.
                    // resetViews then removes any open picker, so the keyboard and a picker never
                    // share the screen.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            InputMethodManager mgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            mgr.showSoftInput(view, InputMethodManager.SHOW_FORCED);
                            resetViews();
                        }
                    }, 100);

                }
            }

        });
        // Covers taps on the field while it already has focus, when the focus listener does not
        // fire again.
        nameEdit.setOnClickListener(this);

        // Both pickers are built here but not added. onClick adds one of them when its swatch is
        // tapped.
        colorPicker = new GroupColorPicker(context);
        RelativeLayout.LayoutParams colorPickerParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        colorPickerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        colorPicker.setLayoutParams(colorPickerParams);
        colorPicker.setDelegate(this);

        iconPicker = new IconGridView(context);
        RelativeLayout.LayoutParams iconPickerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        iconPickerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        iconPicker.setLayoutParams(iconPickerParams);
        iconPicker.selectListener = this;

        colorView = (ChannelColorView) RelativeLayout.inflate(context, R.layout.channel_color_view, null);
        int paddingPx = ViewHelper.dpToPx(6, this);
        colorView.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
        colorView.setBackgroundColor(Color.rgb(46, 46, 46));
        colorView.setId(View.generateViewId());

        RelativeLayout.LayoutParams colorViewLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The color swatch sits right of the field, and the icon swatch sits right of the color
        // swatch. Both are squares of edit_name_height, each with a left gap of half that size.
        colorViewLayoutParams.addRule(RelativeLayout.RIGHT_OF, nameEdit.getId());

        colorViewLayoutParams.height = (int)resources.getDimension(R.dimen.edit_name_height);
        colorViewLayoutParams.width = (int)resources.getDimension(R.dimen.edit_name_height);
        colorViewLayoutParams.topMargin = (int)(tool_bar_height*1.3);
        colorViewLayoutParams.leftMargin = (int)resources.getDimension(R.dimen.edit_name_height)/2;
        colorView.setLayoutParams(colorViewLayoutParams);
        colorView.setOnClickListener(this);
        addView(colorView);

        iconView = new ImageView(context);
        iconView.setBackgroundColor(Color.rgb(46, 46, 46));
        iconView.setId(View.generateViewId());

        RelativeLayout.LayoutParams imageViewLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        imageViewLayoutParams.addRule(RelativeLayout.RIGHT_OF, colorView.getId());
        imageViewLayoutParams.height = (int)resources.getDimension(R.dimen.edit_name_height);
        imageViewLayoutParams.width = (int)resources.getDimension(R.dimen.edit_name_height);
        imageViewLayoutParams.topMargin = (int)(tool_bar_height*1.3);
        imageViewLayoutParams.leftMargin = (int)resources.getDimension(R.dimen.edit_name_height)/2;
        iconView.setLayoutParams(imageViewLayoutParams);
        iconView.setOnClickListener(this);
        addView(iconView);
    }

    /**
     * Returns both swatches to their idle look and removes any open picker. With the color palette
     * open, the second check removes it. With the grid open, the first check removes the grid and
     * the second finds nothing left to remove. When at most one picker is a child, as onClick
     * keeps it, neither is left attached.
     */
    public final void resetViews() {
        colorView.setBackgroundColor(Color.rgb(46, 46, 46));
        iconView.setBackgroundColor(Color.rgb(46, 46, 46));
        iconView.setColorFilter(Color.rgb(200, 200, 200));

        if (indexOfChild(colorPicker) == -1) {
            removeView(iconPicker);
        }

        if (indexOfChild(iconPicker) == -1) {
            removeView(colorPicker);
        }
    }

    @Override
    public void onColorSelected(StripColor color) {
        setChannelColor(color);
    }

    @Override
    public void onIconSelected(ChannelIcon iconType) {
        this.iconType = iconType;

        // The dark tint suits the light background that the icon swatch has while the grid is
        // open.
        if (iconType != null) {
            iconView.setImageResource(iconType.getLargeIconId());
            iconView.setColorFilter(Color.rgb(10, 10, 10));
        }
    }

    public StripColor getSelectedColor() {
        return selectedColor;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Taking focus here fires the field's focus listener, which shows the keyboard. The cursor
        // is placed after any name set before attaching.
        nameEdit.requestFocus();
        nameEdit.setSelection(nameEdit.getText().length());

        colorView.setBackgroundColor(Color.rgb(46, 46, 46));
        iconView.setBackgroundColor(Color.rgb(46, 46, 46));
        iconView.setColorFilter(Color.rgb(200, 200, 200));

        // Repeats the resetViews steps so that each attach starts with no picker shown.
        if (indexOfChild(colorPicker) == -1) {
            removeView(iconPicker);
        }

        if (indexOfChild(iconPicker) == -1) {
            removeView(colorPicker);
        }
    }

    @Override
    public void onClick(View v) {
        if(v == colorView) {
            // The tapped swatch turns light and the other goes dark. Only one swatch is
            // highlighted, matching the picker that is shown.
            colorView.setBackgroundColor(Color.rgb(246, 246, 246));
            iconView.setBackgroundColor(Color.rgb(46, 46, 46));
            iconView.setColorFilter(Color.rgb(200, 200, 200));

            // The add runs only when this picker is absent, so a second tap on the same swatch
            // does not add it twice. The keyboard is still hidden.
            if (indexOfChild(colorPicker) == -1) {
                addView(colorPicker);
                removeView(iconPicker);
            }
        } else if (v == iconView) {
            colorView.setBackgroundColor(Color.rgb(46, 46, 46));
            iconView.setBackgroundColor(Color.rgb(246, 246, 246));
            iconView.setColorFilter(Color.rgb(10, 10, 10));

            if (indexOfChild(iconPicker) == -1) {
                addView(iconPicker);
                removeView(colorPicker);
            }
        } else if( v == nameEdit ) {
            // Tapping the name field only closes the pickers. It returns before the code that
            // hides the keyboard, so typing can go on.
            resetViews();
            return;
        } else {
            return;
        }

        InputMethodManager mgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);

        // Moves focus to this layout, which the constructor made focusable in touch mode, so the
        // name field loses focus after a swatch is chosen.
        requestFocus();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Removing both pickers means no picker is shown at the next attach.
        if (indexOfChild(colorPicker) != -1) {
            removeView(colorPicker);
        }

        if (indexOfChild(iconPicker) != -1) {
            removeView(iconPicker);
        }

        if (iconView != null) {
            // After this, setChannelIcon or a grid pick is needed again for the icon to show.
            iconView.setImageDrawable(null);
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        Resources r = getResources();
        // Each picker is stretched from a fixed top to the bottom edge, whatever its bottom
        // alignment says. For example, a 48 px bar and a 40 px field give a top of 48*2+40 = 136.
        colorPicker.layout(colorPicker.getLeft(), (int)((r.getDimension(R.dimen.tool_bar_height) * 2) + r.getDimension(R.dimen.edit_name_height)), right, bottom);
        iconPicker.layout(iconPicker.getLeft(), (int)((r.getDimension(R.dimen.tool_bar_height) * 2) + r.getDimension(R.dimen.edit_name_height)), right, bottom);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        // Reports every touch as handled, whatever super returned, so touches on empty parts of
        // the editor stop here.
        return true;
    }

    public void setChannelColor(StripColor color) {
        this.selectedColor = color;
        colorView.setColor(this.selectedColor);
        // Updates the palette's selection bar without calling onColorSelected, so no notification
        // loop forms.
        colorPicker.setSelectColorButton(selectedColor);
    }

    public void setChannelIcon(ChannelIcon type) {
        this.iconType = type;

        if (iconType != null) {
            iconView.setImageResource(iconType.getLargeIconId());
            // Uses the light idle tint, because the icon swatch is not highlighted when the icon
            // is set from outside.
            iconView.setColorFilter(Color.rgb(200, 200, 200));
        }
        // Passed on even when null, which lets the grid update its own selection to match.
        iconPicker.setSelectIconButton(iconType);
    }

    public void setGroupName(String groupName) {
        // Replaces the whole text. The field's filters apply to it.
        nameEdit.setText(groupName, TextView.BufferType.NORMAL);
    }
}

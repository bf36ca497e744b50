/*
 * Builds a vertical panel with a title, a list of buses and a Cancel/Done button row, and turns a
 * chosen row plus a Done tap into a call on the connect view. The caller passes every bus to
 * setBusDataList and then calls refreshItems, which fills the adapter's list with only the
 * editable buses. Done later indexes a freshly filtered array by the selected row, so the row
 * index matches only while the bus array is unchanged between refresh and Done. Picking a row
 * enables Done, and Cancel and Done both clear the selection and disable Done again. The listener
 * given to setOnClickButtonListener is cast to ConnectView.BusSelectButtonListener to reach the
 * connect view.
 */
package app.mixer.strip;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import java.util.ArrayList;

import app.helpers.ViewHelper;
import jp.co.dalratix.pa.monitormix.ConnectView;
import jp.co.dalratix.pa.monitormix.ControllerFacade;
import jp.co.dalratix.pa.monitormix.R;

public class BusSelectPanel extends LinearLayout {

    public TextView titleView;
    public TextView cancelButton;
    public TextView doneButton;
    public SpacerView leftSpacer;
    public SpacerView middleSpacer;
    public SpacerView rightSpacer;
    public ListView busList;
    public BusListAdapter adapter;
    public LinearLayout buttonRow;
    /**
     * This is the same list object the adapter was built on. refreshItems clears and refills it in
     * place and then notifies the adapter, so assigning a new list here would leave the adapter
     * showing the old one.
     */
    public ArrayList<BusListItem> items;
    /**
     * Set through setOnClickButtonListener. Both button handlers cast it to
     * ConnectView.BusSelectButtonListener, so it must be of that type and be set before either
     * button is tapped.
     */
    public BusSelectPanel.OnButtonClickListener clickListener;

    /**
     * Holds every bus passed to setBusDataList, editable or not; only the editable ones reach the
     * list.
     */
    public ControllerFacade.BusInfo[] busDataList;

    /**
     * Declares no methods and only types the listener field; the handlers cast it to the concrete
     * ConnectView listener.
     */
    public interface OnButtonClickListener {
    }

    public BusSelectPanel(final Context context) {
        super(context);

        final Resources res = getResources();
        // Toolbar height in pixels, truncated from the float dimension, shared by the title and
        // the button row.
        final int toolBarHeight = (int)res.getDimension(R.dimen.tool_bar_height);

        this.setBackgroundColor(Color.TRANSPARENT);
        this.setOrientation(LinearLayout.VERTICAL);

        titleView = new TextView(context);
        titleView.setId(View.generateViewId());
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ViewHelper.textSize(25.0F, this));
        titleView.setTypeface(AppConstants.normalTypeface);
        titleView.setTextColor(Color.rgb(172, 172, 172));
        titleView.setGravity(Gravity.CENTER);
        // The anonymous subclass sets height after construction, so the title is exactly one
        // toolbar tall despite WRAP_CONTENT.
        titleView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT) {{ height = toolBarHeight; }});

        addView(titleView);

        busList = new ListView(context);
        busList.setId(View.generateViewId());
        // Height 0 with weight 1 lets the list take whatever height the title, gap and button row
        // leave. Its width comes from a dimension and is centered horizontally.
        busList.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0) {{ weight = 1.0f; gravity = Gravity.CENTER_HORIZONTAL; width = (int)res.getDimension(R.dimen.listView_width); }});

        addView(busList);

        items = new ArrayList<>();

        // Because the adapter is bound to items itself, refreshItems only has to change the list
        // and notify.
        adapter = new BusListAdapter(context, 0, items);
        busList.setAdapter(adapter);
        busList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Records the row for the Done handler, which reads selectedPosition back from the
                // adapter.
                adapter.selectedPosition = position;
                // Clears the highlight on every visible row before setting it on the tapped one,
                // so at most one visible row shows as selected.
                for (int i = 0; i < parent.getChildCount(); i++) {
                    ((ImageView) parent.getChildAt(i).findViewById(R.id.backgroundImage)).setImageDrawable(null);
                }
                ((ImageView) view.findViewById(R.id.backgroundImage)).setImageResource(R.drawable.cellselectedbackground2x);
                // NOTE: Done ボタンを有効にしたい
                setDoneEnabled(true);
            }
        });

        Space space = new Space(context);
        // A fixed 10 dp gap between the list and the button row.
        space.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewHelper.dpToPx(10, this)));
        addView(space);

        buttonRow = new LinearLayout(context) {{
            // With splitting off, a second finger goes to the child the first finger touched, so
            // Cancel and Done can't be pressed together.
            setMotionEventSplittingEnabled(false);
        }};
        buttonRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT) {{ height = toolBarHeight; }});
        addView(buttonRow);

        leftSpacer = new SpacerView(context);
        leftSpacer.setId(View.generateViewId());
        // Starts 10 px wide; onMeasure widens all three spacers once the buttons have been
        // measured.
        leftSpacer.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT) {{ addRule(RelativeLayout.CENTER_VERTICAL); addRule(RelativeLayout.ALIGN_LEFT); width = 10; }});
        buttonRow.addView(leftSpacer);

        cancelButton = new TextView(context);
        cancelButton.setText("Cancel");
        cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ViewHelper.textSize(20.0F, this));
        cancelButton.setTypeface(AppConstants.normalTypeface);
        cancelButton.setTextColor(Color.rgb(172, 172, 172));
        cancelButton.setWidth((int)res.getDimension(R.dimen.connect_button_width));
        cancelButton.setHeight((int)res.getDimension(R.dimen.connect_button_height));
        cancelButton.setGravity(Gravity.CENTER);
        cancelButton.setId(View.generateViewId());
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d("ConnectView", "Cancel Click");
                // Reaches the connect view through the listener's connectView field; the cast
                // throws if a listener of any other type was set.
                ConnectView connectView = ((ConnectView.BusSelectButtonListener) clickListener).connectView;
                // abortConnect is skipped while a layout animation runs, but the selection is
                // still cleared below.
                if (!connectView.layoutAnimating) {
                    connectView.abortConnect();
                }
                // -1 means nothing is selected, and the Done handler returns early on it.
                adapter.selectedPosition = -1;
                BusSelectPanel.this.setDoneEnabled(false);
            }
        });
        cancelButton.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ((TextView)view).setTextColor(Color.rgb(70, 70, 70));
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        ((TextView)view ).setTextColor(Color.rgb(172, 172, 172));
                        break;

                    default:
                        break;
                }
                // Returning false lets the click listener still fire. This listener only tints the
                // text, using grey 70 while pressed and back to 172 on release or cancel.
                return false;
            }
        });
        cancelButton.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT) {{ addRule(RelativeLayout.CENTER_VERTICAL); addRule(RelativeLayout.RIGHT_OF, leftSpacer.getId()); }});
        buttonRow.addView(cancelButton);

        middleSpacer = new SpacerView(context);
        middleSpacer.setId(View.generateViewId());
        middleSpacer.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT) {{ addRule(RelativeLayout.CENTER_VERTICAL); addRule(RelativeLayout.RIGHT_OF, cancelButton.getId()); width = 10; }});
        buttonRow.addView(middleSpacer);

        doneButton = new TextView(context);
        doneButton.setText("Done");
        doneButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ViewHelper.textSize(20.0F, this));
        doneButton.setTypeface(AppConstants.normalTypeface);
        // Gives Done its first, disabled state and dim color before any other color is set on it.
        // It needs doneButton to be assigned just above.
        this.setDoneEnabled(false);
        doneButton.setWidth((int)res.getDimension(R.dimen.connect_button_width));
        doneButton.setHeight((int)res.getDimension(R.dimen.connect_button_height));
        doneButton.setGravity(Gravity.CENTER);
        doneButton.setId(View.generateViewId());
        doneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d("ConnectView", "Done Click");
                // Guards against a Done tap with no row picked, which setDoneEnabled(false)
                // normally prevents.
                if (adapter.selectedPosition == -1) {
                    return;
                }
                // Filters the buses again so the index refers to the same row refreshItems listed.
                // For example, buses [A editable, B not, C editable] give rows [A, C], so row 1 is
                // C.
                final ControllerFacade.BusInfo bus = getConnectableBusDataList()[adapter.selectedPosition];
                if (bus != null) {
                    ConnectView.BusSelectButtonListener listener = (ConnectView.BusSelectButtonListener)clickListener;
                    ConnectView connectView = listener.connectView;
                    // applyBusData runs only when no connect is pending and no layout animation
                    // runs. Otherwise the tap is dropped, yet the selection is still cleared
                    // below.
                    if (!connectView.isConnectPending()) {
                        if (!connectView.layoutAnimating) {
                            // Set before applyBusData, so the flag is already true while that call
                            // runs.
                            connectView.pendingResume = true;
                            connectView.applyBusData(bus);
                        }
                    }
                }
                // Reached on every path past the early return, so each Done tap needs a fresh row
                // selection.
                adapter.selectedPosition = -1;
                setDoneEnabled(false);
            }
        });
        // Android calls a touch listener only while its view is enabled, so a disabled Done keeps
        // the dim color that setDoneEnabled gave it.
        doneButton.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ((TextView)view).setTextColor(Color.rgb(70, 70, 70));
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        ((TextView)view).setTextColor(Color.rgb(172, 172, 172));
                        break;

                    default:
                        break;
                }
                return false;
            }
        });
        doneButton.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT) {{ addRule(RelativeLayout.CENTER_VERTICAL); addRule(RelativeLayout.RIGHT_OF, middleSpacer.getId()); }});
        buttonRow.addView(doneButton);

        rightSpacer = new SpacerView(context);
        rightSpacer.setId(View.generateViewId());
        rightSpacer.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT) {{ addRule(RelativeLayout.CENTER_VERTICAL); addRule(RelativeLayout.RIGHT_OF, doneButton.getId()); width = 10; }});
        buttonRow.addView(rightSpacer);
    }

    /**
     * Rebuilds the rows from the editable buses and needs setBusDataList to have been called
     * first, since the filter iterates busDataList. Each row takes the bus's name as label and
     * getDisplayName() as name. An empty array, or one with no editable bus, yields an empty list.
     */
    public void refreshItems() {
        this.items.clear();

        final ControllerFacade.BusInfo[] buses = this.getConnectableBusDataList();

        for (ControllerFacade.BusInfo bus : buses) {
            final BusListItem busListItem = new BusListItem();

            busListItem.label = bus.name;
            busListItem.name = bus.getDisplayName();
            busListItem.icon = bus.iconType;
            busListItem.colorTheme = bus.color;

            this.items.add(busListItem);
        }
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Keeps the original order and drops buses whose isEditable is false. When none qualify it
     * returns an empty array, not null.
     */
    private ControllerFacade.BusInfo[] getConnectableBusDataList() {
        ArrayList<ControllerFacade.BusInfo> buses = new ArrayList<>();

        for (ControllerFacade.BusInfo bus : busDataList) {
            // NOTE: editable なものが connectable とみなされる
            if (bus.isEditable) {
                buses.add(bus);
            }
        }

        return buses.toArray(new ControllerFacade.BusInfo[buses.size()]);
    }

    public void setBusDataList(ControllerFacade.BusInfo[] busDataList) {
        this.busDataList = busDataList;
    }

    /**
     * When enabled, Done is drawn in the normal grey 172; when disabled, in the darker grey 70,
     * the same shade a pressed button gets.
     */
    public void setDoneEnabled(boolean value) {
        doneButton.setEnabled(value);
        if (value) {
            doneButton.setTextColor(Color.rgb(172, 172, 172));
        } else {
            doneButton.setTextColor(Color.rgb(70, 70, 70));
        }
    }

    public void setOnClickButtonListener(OnButtonClickListener listener) {
        clickListener = listener;
    }

    /**
     * Runs after super.onMeasure so the buttons' measured widths are known, then splits the
     * remaining width equally among the three spacers. For example, a 900 px width with two 200 px
     * buttons leaves 500, so each spacer becomes 166 px and the 2 px remainder is dropped. When
     * the buttons fill the width, the spacers keep their previous widths.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        int freeWidth = maxWidth - cancelButton.getMeasuredWidth() - doneButton.getMeasuredWidth();
        if (freeWidth > 0) {
            int spacerWidth = freeWidth / 3;
            ViewGroup.LayoutParams lp = leftSpacer.getLayoutParams();
            lp.width = spacerWidth;
            // setLayoutParams requests a new layout, so the new spacer widths take effect on the
            // following pass.
            leftSpacer.setLayoutParams(lp);
            lp = middleSpacer.getLayoutParams();
            lp.width = spacerWidth;
            middleSpacer.setLayoutParams(lp);
            lp = rightSpacer.getLayoutParams();
            lp.width = spacerWidth;
            rightSpacer.setLayoutParams(lp);
        }
    }
}

/*
 * Builds a vertical mixer-picking screen with three parts: a header with a title and spinner, a
 * device list that fills the remaining height, and a bottom bar with Offline Demo, Connect and
 * Resume text buttons separated by spacers. The list shows mixerItems through DeviceListAdapter.
 * Tapping a row stores it in selectedItem and enables Connect. A handled button click reaches the
 * ConnectView carried by buttonListener and goes ahead only when no connect is pending and no
 * layout animation is running. It then configures the ControllerFacade singleton and either opens
 * MainActivity for the offline demo or starts a connection behind a progress dialog. onMeasure
 * splits the bar's spare width evenly among the four spacers.
 */
package app.mixer.strip;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import app.helpers.TextHelper;
import app.helpers.ViewHelper;
import jp.co.dalratix.pa.monitormix.ConnectActivity;
import jp.co.dalratix.pa.monitormix.ConnectView;
import jp.co.dalratix.pa.monitormix.ControllerFacade;
import jp.co.dalratix.pa.monitormix.MainActivity;
import jp.co.dalratix.pa.monitormix.R;

public class MixerSelectView extends LinearLayout {
    public int detectElapsedMs = 0;

    /**
     * Empty marker type: the click handlers cast buttonListener to
     * ConnectView.ClickButtonListener, so a listener of any other type makes a click throw
     * ClassCastException.
     */
    public interface OnClickButtonListener { }

    // View
    public RelativeLayout headerLayout;
    public RelativeLayout buttonBar;
    public TextView titleView;
    public ProgressBar progressBar;
    public ListView mixerList;
    public DeviceListAdapter mixerAdapter;
    public List<ChannelInfo> mixerItems;
    public TextView connectButton;
    public TextView offlineButton;
    public SpacerView connectSpacer;
    public SpacerView offlineSpacer;
    public SpacerView leadingSpacer;
    public TextView resumeButton;
    public SpacerView resumeSpacer;
    public Timer detectTimer;

    // callback
    public OnClickButtonListener buttonListener;

    // Currently selected mixer
    public ChannelInfo selectedItem;


    public MixerSelectView(Context context) {
        super(context);

        final Resources resources = getResources();
        // The same height is used for the header and the button bar, so both bars match.
        final int toolBarHeight = (int) resources.getDimension(R.dimen.tool_bar_height);


        // Create View
        setBackgroundColor(Color.TRANSPARENT);

        // Vertical Linear Layout
        this.setOrientation(LinearLayout.VERTICAL);

        // Header
        headerLayout = new RelativeLayout(context);
        headerLayout.setId(View.generateViewId());
        LinearLayout.LayoutParams hdlp = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        // The WRAP_CONTENT passed above is replaced here, so the header has a fixed height.
        hdlp.height = toolBarHeight;
        hdlp.gravity = Gravity.CENTER_HORIZONTAL;
        headerLayout.setLayoutParams(hdlp);

        addView(headerLayout);

        // TitleView
        titleView = new TextView(context);
        titleView.setText("SELECT MIXER");
        titleView.setId(View.generateViewId());
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ViewHelper.textSize(25f, this));
        titleView.setTypeface(AppConstants.normalTypeface);
        titleView.setTextColor(Color.rgb(172, 172, 172));
        titleView.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams tvlp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        tvlp.addRule(RelativeLayout.CENTER_IN_PARENT);
        titleView.setLayoutParams(tvlp);
        headerLayout.addView(titleView);
        
        // progressBar
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyle);
        RelativeLayout.LayoutParams pblp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The spinner is anchored to the left of the centred title, so it follows the title's
        // position. The 150 margin is in raw pixels, not dp.
        pblp.rightMargin = 150;
        pblp.addRule(RelativeLayout.LEFT_OF, titleView.getId());
        pblp.addRule(RelativeLayout.CENTER_VERTICAL);
        progressBar.setLayoutParams(pblp);
        headerLayout.addView(progressBar);

        // Mixer List
        mixerList = new ListView(context);
        mixerList.setId(View.generateViewId());
        // A height of 0 with weight 1 makes the list take all the height left after the header,
        // the 10dp gap and the button bar. The MATCH_PARENT width is then replaced by a fixed
        // dimension and centred.
        LinearLayout.LayoutParams lvlp = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                0);
        lvlp.weight = 1.0f;
        lvlp.width = (int) resources.getDimension(R.dimen.listView_width);
        lvlp.gravity = Gravity.CENTER_HORIZONTAL;
        mixerList.setLayoutParams(lvlp);
        addView(mixerList);
        
        mixerItems = new ArrayList<>();

        // The adapter is built on the same mixerItems list object, so entries added to mixerItems
        // appear once the adapter is notified. The resource id passed is 0.
        mixerAdapter = new DeviceListAdapter(context, 0, mixerItems);
        mixerList.setAdapter(mixerAdapter);

        mixerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clear the selection background of every visible row
                for (int i = 0; i < parent.getChildCount(); i++) {
                    View v = parent.getChildAt(i);

                    // Every row view must contain a backgroundImage view; otherwise findViewById
                    // returns null and the next call throws. Only the rows currently attached to
                    // the list are visited.
                    ImageView imageView = (ImageView) v.findViewById(R.id.backgroundImage);
                    imageView.setImageDrawable(null);
                }

                ImageView imageView = (ImageView) view.findViewById(R.id.backgroundImage);
                imageView.setImageResource(R.drawable.cellselectedbackground2x);

                // タップされたアイテム
                ListView selectedList = (ListView) parent;
                // This local shadows the field; the field is assigned from it further down.
                ChannelInfo selectedItem = (ChannelInfo) selectedList.getItemAtPosition(position);
                // Recording the chosen MAC address on the adapter keeps the highlight on the right
                // row after notifyDataSetChanged or scrolling rebinds rows.
                mixerAdapter.selectedDevice = selectedItem.macAddress;

                MixerSelectView.this.selectedItem = selectedItem;
                // Enables Connect only after a row has been chosen; it starts disabled.
                updateConnectButton(true);
                // Rebinding rows lets the adapter redraw the highlight from selectedDevice rather
                // than from the view just tapped.
                mixerAdapter.notifyDataSetChanged();
            }
        });

        Space listSpace = new Space(context);
        listSpace.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewHelper.dpToPx(10, this)));
        addView(listSpace);


        // Button Bar
        buttonBar = new RelativeLayout(context);
        // With splitting off, a second finger landing on another button goes to the child that
        // received the first touch. Two buttons therefore cannot be pressed at the same time.
        buttonBar.setMotionEventSplittingEnabled(false);
        LinearLayout.LayoutParams bblp = new LinearLayout.LayoutParams
                (LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT);
        bblp.height = toolBarHeight;
        buttonBar.setLayoutParams(bblp);

        addView(buttonBar);

        // Left Spacer
        leadingSpacer = new SpacerView(context);
        leadingSpacer.setId(View.generateViewId());
        RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        llp.addRule(RelativeLayout.CENTER_VERTICAL);
        llp.addRule(RelativeLayout.ALIGN_LEFT);
        // 10 pixels is only the starting width; onMeasure replaces it once the button widths are
        // known.
        llp.width = 10;
        leadingSpacer.setLayoutParams(llp);
        buttonBar.addView(leadingSpacer);


        // Offline Button
        offlineButton = new TextView(context);
        offlineButton.setText("Offline Demo");
        offlineButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ViewHelper.textSize(20f, this));
        offlineButton.setTypeface(AppConstants.normalTypeface);
        offlineButton.setTextColor(Color.rgb(172, 172, 172));
        offlineButton.setWidth((int) resources.getDimension(R.dimen.connect_button_width));
        offlineButton.setHeight((int) resources.getDimension(R.dimen.connect_button_height));
        offlineButton.setGravity(Gravity.CENTER);
        offlineButton.setId(View.generateViewId());
        offlineButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("ConnectView", "Offline Click");

                // The button is disabled for 3000 ms to absorb repeated taps. The Handler is
                // created on the thread running the click, so the re-enable runs on that same
                // thread.
                offlineButton.setEnabled(false);
                (new Handler()).postDelayed(new Runnable() {
                    public void run() {
                        offlineButton.setEnabled(true);
                    }
                }, 3000);

                // The cast requires buttonListener to be a ConnectView.ClickButtonListener. Its
                // connectView owns the shared pending flags, the dialogs and the device detection.
                ConnectView connectView = ((ConnectView.ClickButtonListener) buttonListener).connectView;
                // When a connect is already pending or the layout is animating, the click does
                // nothing beyond the 3-second disable.
                if (!connectView.isConnectPending()
                        && !connectView.layoutAnimating) {
                    // The pending flag is raised before any controller setup, so later clicks that
                    // check isConnectPending are refused.
                    connectView.pendingConnect = true;

                    ControllerFacade controller = ControllerFacade.getInstance();
                    // The chained assignment gives connectView and controller the same connect
                    // type.
                    connectView.connectType =
                            controller.connectType = ConnectType.ConnectType_Offline;
                    // Setup order: model name, a strip manager for the aux bus, offline data,
                    // prepareSync for the aux bus with 8, and offline strips last.
                    controller.setModelName("TF5");
                    controller.createStripManager(BusType.BusTypeAux);
                    controller.setOfflineData();
                    controller.prepareSync(BusType.BusTypeAux, 8);
                    controller.createOfflineStrips();

                    // Device detection is stopped before the next screen is opened.
                    connectView.stopDeviceDetect();

                    // 全ての変数を初期化したので画面を開く
                    ConnectActivity activity = (ConnectActivity) connectView.getContext();
                    // connectView's context must be a ConnectActivity, or the cast throws. That
                    // activity's onActivityResult receives the result under request code 12345.
                    activity.startActivityForResult(new Intent(activity, MainActivity.class), 12345);
                }
            }
        });
        // The text darkens while the button is pressed and returns to grey on release or cancel.
        // Returning false leaves the event unconsumed, so the click listener still fires.
        offlineButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ((TextView)v).setTextColor(Color.rgb(70, 70, 70));
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        ((TextView)v).setTextColor(Color.rgb(172, 172, 172));
                        break;
                }

                return false;
            }
        });
        RelativeLayout.LayoutParams olp = new RelativeLayout.LayoutParams
                (RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
        olp.addRule(RelativeLayout.CENTER_VERTICAL);
        olp.addRule(RelativeLayout.RIGHT_OF, leadingSpacer.getId());
        offlineButton.setLayoutParams(olp);
        buttonBar.addView(offlineButton);

        // offline Spacer
        offlineSpacer = new SpacerView(context);
        offlineSpacer.setId(View.generateViewId());
        RelativeLayout.LayoutParams vlp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        vlp.addRule(RelativeLayout.CENTER_VERTICAL);
        vlp.addRule(RelativeLayout.RIGHT_OF, offlineButton.getId());
        vlp.width = 10;
        offlineSpacer.setLayoutParams(vlp);
        buttonBar.addView(offlineSpacer);

        // Connect Button
        connectButton = new TextView(context);
        connectButton.setText("Connect");
        connectButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ViewHelper.textSize(20f, this));
        connectButton.setTypeface(AppConstants.normalTypeface);
        // Called after connectButton is assigned because it dereferences the field. It starts
        // Connect disabled and dark until a row is tapped.
        updateConnectButton(false);
        connectButton.setWidth((int) resources.getDimension(R.dimen.connect_button_width));
        connectButton.setHeight((int) resources.getDimension(R.dimen.connect_button_height));
        connectButton.setGravity(Gravity.CENTER);
        connectButton.setId(View.generateViewId());
        connectButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("ConnectView", "Connect Click");

                // A Connect click without a selection is ignored. This early return also skips the
                // selection reset at the end.
                if (selectedItem == null) return;
                String unitName = selectedItem.title;
                String macAddress = selectedItem.macAddress;
                String modelName = selectedItem.subtitle;
                // The session-full flag comes from the list item as it was when the row was
                // tapped, not from a fresh lookup.
                boolean sessionFull = selectedItem.sessionFull;
                ConnectView connectView = ((ConnectView.ClickButtonListener) buttonListener).connectView;
                if (!connectView.isConnectPending()
                        && !connectView.layoutAnimating) {
                    // pendingSync marks the attempt as under way. The full-session branch lowers
                    // it again so the user can try once more.
                    connectView.pendingSync = true;

                    // サインインセッションが満杯かどうか
                    if (sessionFull) {
                        // Any dialog connectView is showing is closed before the alert replaces it
                        // in connectView.dialog.
                        connectView.dismissDialog();
                        AlertDialog.Builder ad = new AlertDialog.Builder(connectView.getContext());
                        TextHelper.configureDialog(ad, false, R.string.sessionFullAlertPopupTitle, R.string.sessionFullAlertPopupMessage);
                        ad.setPositiveButton("OK", null);
                        connectView.dialog = ad.create();
                        connectView.dialog.show();
                        connectView.pendingSync = false;
                    } else {
                        ControllerFacade controller = ControllerFacade.getInstance();
                        connectView.connectType =
                                controller.connectType = ConnectType.ConnectType_Default;
                        // Unit name, model name and MAC address are each written both to
                        // connectView's pending fields and to the controller, so the two stay in
                        // step.
                        connectView.pendingUnitName = unitName;
                        controller.unitName = unitName;
                        connectView.pendingModelName = modelName;
                        controller.setModelName(modelName);
                        connectView.pendingMacAddress = macAddress;
                        controller.macAddress = macAddress;

                        connectView.stopDeviceDetect();

                        // The check avoids showing the sync dialog twice; its text uses the
                        // pending unit name just stored.
                        if (!connectView.syncDialog.isShowing()) {
                            connectView.syncDialog.showProgress(ProgressDialog.ProgressType.EProgressTypeConnecting, connectView.pendingUnitName);
                            connectView.syncDialog.show();
                        }
                        // The 4-char buffer is discarded; only the boolean matters here. On true
                        // the controller retries the connection. On false the progress dialog is
                        // closed and a non-cancellable alert is shown.
                        if (controller.ipAddressFromMacAddress(macAddress, new char[4])) {
                            controller.retryToConnect();
                        } else {
                            connectView.dismissDialog();
                            AlertDialog.Builder ad = new AlertDialog.Builder(connectView.getContext());
                            // The alert cannot be cancelled, so closing it always runs
                            // ConnectDisconnectListener.
                            ad.setCancelable(false);
                            ad.setTitle(R.string.incorrectIPAddressPopupTitle);
                            ad.setMessage(R.string.incorrectIPAddressPopupMessage);
                            ad.setPositiveButton("OK", new ConnectDisconnectListener(connectView));
                            connectView.dialog = ad.create();
                            connectView.dialog.show();
                        }
                    }
                }
                // Runs after every Connect click that had a selection, whatever the outcome, so
                // the user must pick a row again before the next attempt.
                selectedItem = null;
                mixerAdapter.selectedDevice = "";
                updateConnectButton(false);
            }
        });
        connectButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ((TextView)v).setTextColor(Color.rgb(70, 70, 70));
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        ((TextView)v).setTextColor(Color.rgb(172, 172, 172));
                        break;
                }

                return false;
            }
        });
        RelativeLayout.LayoutParams constlp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        constlp.addRule(RelativeLayout.CENTER_VERTICAL);
        constlp.addRule(RelativeLayout.RIGHT_OF, offlineSpacer.getId());
        connectButton.setLayoutParams(constlp);
        buttonBar.addView(connectButton);

        // connect Spacer
        connectSpacer = new SpacerView(context);
        connectSpacer.setId(View.generateViewId());
        RelativeLayout.LayoutParams ctlp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        ctlp.addRule(RelativeLayout.CENTER_VERTICAL);
        ctlp.addRule(RelativeLayout.RIGHT_OF, connectButton.getId());
        ctlp.width = 10;
        connectSpacer.setLayoutParams(ctlp);
        buttonBar.addView(connectSpacer);


        // Resume Button
        resumeButton = new TextView(context);
        resumeButton.setText("Resume");
        resumeButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ViewHelper.textSize(20f, this));
        resumeButton.setTypeface(AppConstants.normalTypeface);
        // The colour reflects whether resume data exists at construction time only. The button
        // stays enabled, and its click checks again.
        if (ControllerFacade.getInstance().isResumeDataExist()) {
            resumeButton.setTextColor(Color.rgb(172,172,172));
        } else {
            resumeButton.setTextColor(Color.rgb(70,70,70));
        }
        resumeButton.setWidth((int) resources.getDimension(R.dimen.connect_button_width));
        resumeButton.setHeight((int) resources.getDimension(R.dimen.connect_button_height));
        resumeButton.setGravity(Gravity.CENTER);
        resumeButton.setId(View.generateViewId());
        resumeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("ConnectView", "Resume Click");

                // Without resume data the click does nothing, and the button is not disabled.
                if (ControllerFacade.getInstance().isResumeDataExist()) {
                    resumeButton.setEnabled(false);
                    (new Handler()).postDelayed(new Runnable() {
                        public void run() {
                            resumeButton.setEnabled(true);
                        }
                    }, 3000);

                    ConnectView connectView = ((ConnectView.ClickButtonListener) buttonListener).connectView;
                    if (!connectView.isConnectPending()
                            && !connectView.layoutAnimating) {
                        // On the resume path pendingPasswordRetry serves as the pending flag. It
                        // is lowered again when the session is full.
                        connectView.pendingPasswordRetry = true;

                        // connectView's type is set before the inner check, while the controller's
                        // type is set only after loadSavedConnection.
                        connectView.connectType = ConnectType.ConnectType_Resume;
                        ControllerFacade controller = ControllerFacade.getInstance();
                        if (controller.isResumeDataExist()) {
                            connectView.loadSavedConnection();
                            controller.connectType = ConnectType.ConnectType_Resume;
                            // The pending fields are copied from the controller after
                            // loadSavedConnection has run.
                            connectView.pendingUnitName = controller.unitName;
                            connectView.pendingMacAddress = controller.macAddress;
                            connectView.pendingModelName = controller.modelName;
                            connectView.pendingBusNo = controller.busNo;
                            connectView.pendingBusRole = controller.busRole;

                            // サインインセッションが満杯かどうか
                            if (controller.sessionFullFromMacAddress(connectView.pendingMacAddress)) {
                                connectView.dismissDialog();
                                AlertDialog.Builder ad = new AlertDialog.Builder(connectView.getContext());
                                TextHelper.configureDialog(ad, false, R.string.sessionFullAlertPopupTitle, R.string.sessionFullAlertPopupMessage);
                                ad.setPositiveButton("OK", null);
                                connectView.dialog = ad.create();
                                connectView.dialog.show();
                                connectView.pendingPasswordRetry = false;
                            } else {
                                connectView.stopDeviceDetect();

                                // The saved unit name is replaced by the name currently known for
                                // that MAC address. An empty result keeps the saved name.
                                String name = controller.getUnitNameFromMacAddress(connectView.pendingMacAddress);
                                if (!name.equals("")) {
                                    connectView.pendingUnitName = name;
                                    controller.unitName = name;
                                }
                                if (!connectView.syncDialog.isShowing()) {
                                    connectView.syncDialog.showProgress(ProgressDialog.ProgressType.EProgressTypeConnecting, connectView.pendingUnitName);
                                    connectView.syncDialog.show();
                                }
                                // The buffer starts zero-filled and is not read after the call;
                                // only the boolean decides between retrying and showing the alert.
                                char[] ipStr = {0, 0, 0, 0};
                                if (controller.ipAddressFromMacAddress(connectView.pendingMacAddress, ipStr)) {
                                    controller.retryToConnect();
                                } else {
                                    connectView.dismissDialog();
                                    AlertDialog.Builder ad = new AlertDialog.Builder(connectView.getContext());
                                    ad.setCancelable(false);
                                    ad.setTitle(R.string.incorrectIPAddressPopupTitle);
                                    ad.setMessage(R.string.incorrectIPAddressPopupMessage);
                                    // The OK button here runs ConnectResetListener, whereas the
                                    // Connect path uses ConnectDisconnectListener.
                                    ConnectResetListener listener = new ConnectResetListener(connectView);
                                    ad.setPositiveButton("OK", listener);
                                    connectView.dialog = ad.create();
                                    connectView.dialog.show();
                                }
                            }
                        }
                    }
                }
            }
        });
        resumeButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ((TextView)v).setTextColor(Color.rgb(70, 70, 70));
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // The grey is restored only when resume data exists, so without it the
                        // button stays dark after a press.
                        if (ControllerFacade.getInstance().isResumeDataExist()) {
                            ((TextView)v).setTextColor(Color.rgb(172, 172, 172));
                        }
                        break;
                }

                return false;
            }
        });
        RelativeLayout.LayoutParams rlayout = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlayout.addRule(RelativeLayout.CENTER_VERTICAL);
        rlayout.addRule(RelativeLayout.RIGHT_OF, connectSpacer.getId());
        resumeButton.setLayoutParams(rlayout);
        buttonBar.addView(resumeButton);

        // resume Spacer
        resumeSpacer = new SpacerView(context);
        resumeSpacer.setId(View.generateViewId());
        RelativeLayout.LayoutParams rslp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        rslp.addRule(RelativeLayout.CENTER_VERTICAL);
        rslp.addRule(RelativeLayout.RIGHT_OF, resumeButton.getId());
        rslp.width = 10;
        resumeSpacer.setLayoutParams(rslp);
        buttonBar.addView(resumeSpacer);
    }

    public void setOnClickButtonListener(OnClickButtonListener listener) {
        this.buttonListener = listener;
    }

    /**
     * Enabled state and colour change together: grey 172 when enabled, dark 70 when disabled. The
     * touch listeners use the same dark 70 while a finger is down.
     */
    public void updateConnectButton(boolean enabled) {
        this.connectButton.setEnabled(enabled);

        if (enabled) {
            connectButton.setTextColor(Color.rgb(172,172,172));
        } else {
            connectButton.setTextColor(Color.rgb(70,70,70));
        }
    }


    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure must run first so the three buttons have measured widths to subtract.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);  // Width
        width -= offlineButton.getMeasuredWidth();
        width -= connectButton.getMeasuredWidth();
        width -= resumeButton.getMeasuredWidth();
        // Example: a 1000 px width with three 200 px buttons leaves 400, giving 100 px for each of
        // the four spacers. Integer division drops any remainder, so 1003 also gives 100. When the
        // buttons fill or exceed the width, the spacers keep their previous widths, 10 px at
        // first.
        if (width > 0) {
            width /= 4;  // (offline/connect Spacer), leading, trailingの幅
            // The spacers are resized after measuring; setLayoutParams requests layout again, so
            // the new widths apply on a following pass.
            ViewGroup.LayoutParams lp = offlineSpacer.getLayoutParams();
            lp.width = width;
            offlineSpacer.setLayoutParams(lp);
            lp = connectSpacer.getLayoutParams();
            lp.width = width;
            connectSpacer.setLayoutParams(lp);
            lp = leadingSpacer.getLayoutParams();
            lp.width = width;
            leadingSpacer.setLayoutParams(lp);
            lp = resumeSpacer.getLayoutParams();
            lp.width = width;
            resumeSpacer.setLayoutParams(lp);
        }
    }
}

/*
 * Runs the mixer-selection screen. It lists the devices the ControllerFacade singleton discovers,
 * reacts to its connect callbacks, checks the password and picks a bus, then hands off to
 * MainActivity once sync starts. Control runs startDeviceDetect → onDevicesUpdated, then
 * onConnected (password prompt or bus query) → onBusInfoUpdated (show the bus list, or apply the
 * saved bus when resuming) → applyBusData → onSyncCompleted. The pending* fields hold the
 * candidate device and bus until onSyncCompleted copies them into the controller and preferences.
 * connectType, mainViewOpen and busListShown decide which branch each callback and broadcast
 * takes.
 */
package jp.co.dalratix.pa.monitormix;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.helpers.TextHelper;
import app.mixer.strip.BusSelectPanel;
import app.mixer.strip.BusType;
import app.mixer.strip.ChannelInfo;
import app.mixer.strip.AppConstants;
import app.mixer.strip.HideViewTask;
import app.mixer.strip.MixerSelectView;
import app.mixer.strip.NameComparator;
import app.mixer.strip.IdleTickTask;
import app.mixer.strip.XmlManager;
import app.mixer.strip.ProgressDialog;
import app.mixer.strip.ConnectType;
import app.mixer.strip.ConnectCancelListener;
import app.mixer.strip.ConnectResetTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;

/**
 * Fills the screen and registers itself as the controller's connect observer, so device lists, bus
 * information, connection and sync results all arrive as calls on this view.
 */
public class ConnectView extends RelativeLayout implements ControllerFacade.ConnectObserver {

    /**
     * Children are added in the order background, device list, bus panel, so each draws over the
     * one before. The constructor then wires the sync dialog, the observer, the local broadcasts
     * and the back key. It ends by checking Wi-Fi and starting device detection, which needs
     * deviceListView to exist.
     */
    public ConnectView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Initialise the transient flags used to detect connection status
        pendingConnect = false;
        pendingSync = false;
        pendingResume = false;
        pendingPasswordRetry = false;

        // Starts on the default path. onConnected and onBusInfoUpdated branch on this value, and
        // onSyncCompleted and a successful resume put it back to default.
        connectType = ConnectType.ConnectType_Default;

        // Stays false until applyBusData launches the mixer activity. While it is true, the
        // broadcast handlers and onBusInfoUpdated switch to their main-view behaviour.
        mainViewOpen = false;

        // Together these two drive the back key: busListShown makes back abort the connection, and
        // layoutAnimating swallows back while a slide is running.
        busListShown = false;
        layoutAnimating = false;

        this.setBackgroundColor(Color.BLACK);

        // Restore the settings saved from a previous connection
        loadSavedConnection();

        backgroundImage = new ImageView(context);
        backgroundImage.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        backgroundImage.setImageResource(R.drawable.selectmixerbackground2x);
        backgroundImage.setScaleType(ImageView.ScaleType.FIT_XY);
        // FIT_XY stretches the image to the view's exact size, ignoring its aspect ratio.
        this.addView(backgroundImage);

        deviceListView = new MixerSelectView(context);
        deviceListView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // The listener keeps a reference to this view so the list's buttons can act on it.
        deviceListView.setOnClickButtonListener(new ClickButtonListener(this));
        this.addView(deviceListView);

        busSelectView = new BusSelectPanel(context);
        busSelectView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // The panel is added last so that, once slid to x = 0, it sits above the device list.
        busSelectView.setOnClickButtonListener(new BusSelectButtonListener(this));
        this.addView(busSelectView);

        // Initialise the progress dialog used for the wait screen here
        syncDialog = new ProgressDialog(context);
        // Cancelling the wait screen aborts the attempt, restarts detection, slides the bus list
        // back if it is out, and clears all four pending flags. cancelConnection, by contrast,
        // clears only two of them.
        syncDialog.cancelListener = new ProgressDialog.CancelListener() {
            @Override
            public void onCancel() {
                ControllerFacade.getInstance().cancelToConnectDevice();

                startDeviceDetect();

                if (busListShown) {
                    hideBusList();
                }

                resetConnectFlags();
            }
        };

        // Register ourselves as the controller's connect observer
        ControllerFacade.getInstance().registerConnectObserver(this);

        // Register for some notifications
        notificationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Runnable runnable;
                if (intent.getAction().equals(getResources().getString(R.string.NotificationSyncingOverlapAppear))) {
                    // This is the ordinal of the ProgressType to show. It is read here so the
                    // runnable captures it as a final value.
                    final int syncType = intent.getIntExtra(getResources().getString(R.string.NotificationSyncingTypeKey), -1);

                    Activity activity = (Activity) getContext();
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            // The dialog is only replaced when the connect screen is attached and
                            // showing a different type. For example, if the dialog already shows
                            // ordinal 2 and syncType is 2, nothing happens, so a repeated
                            // broadcast does not flicker the dialog.
                            if (!mainViewOpen && isAttachedToWindow() && syncDialog.progressType.ordinal() != syncType) {

                                syncDialog.cancel();

                                // values()[syncType] maps the ordinal back to the enum constant.
                                ProgressDialog.ProgressType progressType = ProgressDialog.ProgressType.values()[syncType];

                                syncDialog.showProgress(progressType, ControllerFacade.getInstance().unitName);
                                syncDialog.show();

                                Log.d("ConnectView", "syncingOverlapAppear");
                            }
                        }
                    };

                    activity.runOnUiThread(runnable);

                } else if (intent.getAction().equals(getResources().getString(R.string.NotificationSyncingOverlapDisappear))) {

                    Activity activity = (Activity) getContext();
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            // hideSyncDialog also checks that the activity is not destroyed before
                            // cancelling.
                            hideSyncDialog();
                        }
                    };

                    activity.runOnUiThread(runnable);

                } else if (intent.getAction().equals(getResources().getString(R.string.ApplicationDidEnterBackgroundNotification))) {

                    Activity activity = (Activity) getContext();
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            // Going to the background while on the connect screen drops any
                            // half-made connection state, closes the tracked popup and stops the
                            // detection timer.
                            if (!mainViewOpen) {
                                resetConnectFlags();
                                dismissDialog();
                                stopDeviceDetect();
                            }
                        }
                    };

                    activity.runOnUiThread(runnable);

                } else if (intent.getAction().equals(getResources().getString(R.string.ApplicationWillEnterForegroundNotification))) {

                    Activity activity = (Activity) getContext();
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            // When returning to the foreground, the old popup is dismissed first
                            // so a Wi-Fi alert from checkWifiConnection becomes the tracked
                            // dialog. abortConnect then restarts the detection that was stopped on
                            // entering the background.
                            if (!mainViewOpen && isAttachedToWindow()) {

                                dismissDialog();
                                checkWifiConnection();
                                abortConnect();

                                hideSyncDialog();

                            } else if (mainViewOpen) {

                                // The connection counts as lost only when the state is offline and
                                // the user had not chosen the offline mode on purpose.
                                boolean isOffline = (ControllerFacade.getInstance().getState() == AppConstants.ConnectionState.EConnectionOffline &&
                                        ControllerFacade.getInstance().connectType != ConnectType.ConnectType_Offline);

                                if (isOffline) {

                                    // Go back to the select mixer screen, where the message popup will be displayed
                                    Intent intent = new Intent();
                                    intent.setAction(getResources().getString(R.string.NotificationCloseMainMixerView));

                                    LocalBroadcastManager broadcastHelper = LocalBroadcastManager.getInstance(getContext());
                                    // sendBroadcastSync runs the matching receivers right away, on
                                    // this thread.
                                    broadcastHelper.sendBroadcastSync(intent);
                                }
                            }
                        }

                    };

                    activity.runOnUiThread(runnable);
                }
            }
        };

        // These are the same four actions the receiver compares against. An action added here also
        // needs a branch above.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(this.getResources().getString(R.string.NotificationSyncingOverlapAppear));
        intentFilter.addAction(this.getResources().getString(R.string.NotificationSyncingOverlapDisappear));
        intentFilter.addAction(this.getResources().getString(R.string.ApplicationDidEnterBackgroundNotification));
        intentFilter.addAction(this.getResources().getString(R.string.ApplicationWillEnterForegroundNotification));

        // Registered with the local manager, so it only hears broadcasts sent through
        // LocalBroadcastManager in this process.
        LocalBroadcastManager.getInstance(this.getContext()).registerReceiver(notificationReceiver, intentFilter);

        // Without this, the view could not take focus in touch mode, and the key listener below
        // would never see the back key.
        this.setFocusableInTouchMode(true);

        // Override the back button behaviour on this view to bring us back to the connection screen (when the bus list is visible too)
        this.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the release of the back key is handled. Returning true consumes it during a
                // slide or while the bus list is out; any other case returns false so the
                // activity's normal back handling runs.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (layoutAnimating) {
                            return true;
                        } else if (busListShown) {
                            abortConnect();
                            return true;
                        }
                    }
                }

                return false;
            }
        });

        // Check the connection status of the Wi-Fi
        checkWifiConnection();

        // Starts the controller's discovery and the list's 500 ms tick timer.
        startDeviceDetect();
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Layout deviceListView to fill the window
        deviceListView.layout(l, t, r, b);

        // Position busSelectView just off the right edge of the screen horizontally
        busSelectView.layout(this.getRight() - 1, t, this.getRight() + this.getWidth() - 1, b);
    }

    // ConnectObserver
    @Override
    public void onDevicesUpdated() {

        deviceListView.mixerItems.clear();

        ArrayList<ControllerFacade.DiscoveredDevice> list = ControllerFacade.getInstance().discoveredDevice;

        // Collections.sort reorders the controller's own ArrayList in place, so anything else
        // reading discoveredDevice sees the same sorted order.
        Collections.sort(list, new NameComparator(deviceListView));

        // In case the previously selected device disappears, whether no more available or if the device has been rebooted.
        boolean existingDevice = false;

        for (ControllerFacade.DiscoveredDevice discoveredDevice : list) {
            // Each discovered device becomes a ChannelInfo row; sessionFull is carried over with
            // it.
            ChannelInfo item = new ChannelInfo();
            item.title = discoveredDevice.unitName;
            item.subtitle = discoveredDevice.modelName;
            item.ipAddress = discoveredDevice.ipAddress;
            item.macAddress = discoveredDevice.macAddress;
            item.sessionFull = discoveredDevice.sessionFull;

            deviceListView.mixerItems.add(item);

            // Selection is matched on the MAC address, not the IP. A device that comes back with a
            // new address keeps its selection.
            if (discoveredDevice.macAddress.equals(deviceListView.mixerAdapter.selectedDevice)) {
                existingDevice = true;
            }
        }

        // When the selected MAC is missing from the new list, which includes an empty list, the
        // selection is cleared and the connect button is updated with false.
        if (!existingDevice || ControllerFacade.getInstance().discoveredDevice.size() == 0) {
            deviceListView.selectedItem = null;
            deviceListView.mixerAdapter.selectedDevice = "";

            // Update the connect button
            deviceListView.updateConnectButton(false);
        }

        // The adapter must be notified after mixerItems changes, or the list keeps drawing stale
        // rows.
        deviceListView.mixerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBusInfoUpdated() {
        ControllerFacade.BusInfo[] busInfos = ControllerFacade.getInstance().busInformation();

        boolean success = true;

        this.busSelectView.setBusDataList(busInfos);
        // The bus is looked up by the controller's busNo, which is the saved or last synced index,
        // not pendingBusNo.
        ControllerFacade.BusInfo busData = ControllerFacade.getInstance().getBusData(ControllerFacade.getInstance().busNo);

        AlertDialog.Builder builder = null;
        DialogInterface.OnClickListener listener = null;

        if (this.connectType == ConnectType.ConnectType_Default) {
            Intent intent;
            LocalBroadcastManager broadcastHelper;

            // Online
            if (ControllerFacade.getInstance().getState() == AppConstants.ConnectionState.EConnectionOnline) {

                // Order matters here: a missing role is reported as a failure first, then an
                // unchanged role resumes sync and returns with no broadcast, then any role
                // containing "Surr" is reported as a switch to surround. Every other role counts
                // as a role change.
                if (busData.role == null) {
                    intent = new Intent();
                    intent.setAction(this.getResources().getString(R.string.NotificationDidFailToGetBusInformation));
                    broadcastHelper = LocalBroadcastManager.getInstance(this.getContext());
                    broadcastHelper.sendBroadcastSync(intent);
                } else if (this.pendingBusRole.equals(busData.role)) {
                    ControllerFacade.getInstance().startSyncWithDevice();
                    ControllerFacade.getInstance().ssCurrent();
                    return;
                } else if (busData.role.contains("Surr")) {
                    intent = new Intent();
                    intent.setAction(this.getResources().getString(R.string.NotificationDidChangeToSurround));
                    broadcastHelper = LocalBroadcastManager.getInstance(this.getContext());
                    broadcastHelper.sendBroadcastSync(intent);
                } else {
                    intent = new Intent();
                    intent.setAction(this.getResources().getString(R.string.NotificationDidChangeBusRole));
                    broadcastHelper = LocalBroadcastManager.getInstance(this.getContext());
                    broadcastHelper.sendBroadcastSync(intent);
                }

                // Returning here keeps the online path away from the bus list and the failure
                // popup below.
                return;

            // Main mixer view is open but the connection is not online
            } else if (mainViewOpen) {

                if (busData.role == null) {
                    intent = new Intent();
                    intent.setAction(this.getResources().getString(R.string.NotificationDidFailToGetBusInformation));
                    broadcastHelper = LocalBroadcastManager.getInstance(this.getContext());
                    broadcastHelper.sendBroadcastSync(intent);
                } else if (this.pendingBusRole.equals(busData.role)) {
                    ControllerFacade.getInstance().startSyncWithDevice();
                    ControllerFacade.getInstance().ssCurrent();
                    return;
                } else if (busData.role.contains("Surr")) {
                    intent = new Intent();
                    intent.setAction(this.getResources().getString(R.string.NotificationDidChangeToSurround));
                    broadcastHelper = LocalBroadcastManager.getInstance(this.getContext());
                    broadcastHelper.sendBroadcastSync(intent);
                } else {
                    intent = new Intent();
                    intent.setAction(this.getResources().getString(R.string.NotificationDidChangeBusRole));
                    broadcastHelper = LocalBroadcastManager.getInstance(this.getContext());
                    broadcastHelper.sendBroadcastSync(intent);
                }

                return;
            }

            // To select which bus to use with the new device, hide the current mixer list and display the list of busses

            if (this.syncDialog.isShowing()) {
                this.syncDialog.cancel();
            }

            // A null array counts as zero entries and leads to the failure popup.
            int count = busInfos == null ? 0 : busInfos.length;
            if (count > 0) {
                // We have valid bus entries
                this.busSelectView.refreshItems();
                this.busSelectView.titleView.setText(ControllerFacade.getInstance().getSelectBusViewTitle());

                // Animate to the Bus Selection view
                this.busListShown = true;
                // In touch mode nothing else gives this view the focus its back-key listener needs.
                this.requestFocus();

                // The device list slides to x = −width and the bus panel to x = 0 over 500 ms.
                // With a width of 1080, the list moves to −1080 and the panel from 1079 to 0.
                // animate() returns the view's single animator, so the separate calls combine into
                // one animation.
                this.deviceListView.animate().setDuration(500);
                this.deviceListView.animate().x(-this.getWidth());

                this.busSelectView.animate().setDuration(500);
                this.busSelectView.animate().x(0);

                // Set before the end action is attached, so back presses during the slide are
                // swallowed until ConnectResetTask runs.
                this.layoutAnimating = true;

                this.busSelectView.animate().withEndAction(new ConnectResetTask(this));
            } else {
                // No bus entries to display
                success = false;

                // The OK button and the show call for this builder come after the branches, in the
                // shared failure block.
                builder = new AlertDialog.Builder(getContext());
                TextHelper.configureDialog(builder, false, R.string.failedToConnectPopupTitle, R.string.failedToConnectPopupMessage);
            }
        } else if (this.connectType == ConnectType.ConnectType_Resume) {

            // On resume, the bus list is never shown; the wait screen just closes.
            if (this.syncDialog.isShowing()) {
                this.syncDialog.cancel();
            }

            // Resume goes ahead only if the bus exists, is editable, and has the same role as
            // pendingBusRole. Any other case shows the role popup.
            if (busData != null && busData.isEditable && this.pendingBusRole.equals(busData.role)) {
                this.applyBusData(busData);

                // Back to default, so later bus updates take the normal path.
                this.connectType = ConnectType.ConnectType_Default;
            } else {
                // The selected bus doesn't have the same role as the bus from our earlier connection
                success = false;

                // Inform the user that they should select a bus which has the same role and try again
                dismissDialog();
                builder = new AlertDialog.Builder(this.getContext());
                builder.setCancelable(false);
                builder.setTitle(R.string.busRoleIncorrectPopupTitle);
                builder.setMessage(R.string.busRoleIncorrectPopupMessage);

                // Pressing OK returns the user to the device list with detection running and
                // clears the retry flag.
                listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startDeviceDetect();
                        pendingPasswordRetry = false;
                    }
                };
            }
        } else {
            return;
        }

        // Both failure branches set builder, so it is non-null whenever success is false. A null
        // listener leaves OK just closing the popup.
        if (!success) {
            builder.setPositiveButton("OK", listener);

            // Stored in the field so dismissDialog can close it later.
            dialog = builder.create();
            dialog.show();
        }
    }

    // ConnectObserver
    @Override
    public void onConnected() {
        ControllerFacade controller = ControllerFacade.getInstance();

        boolean success = true;

        if (controller.isPasswordAvailable()) {

            if (connectType == ConnectType.ConnectType_Default) {
                if (mainViewOpen) {

                    // If the main mixer view is open and the password no longer matches, notify that it has changed
                    if (!controller.checkConvertedPassword(controller.password)) {
                        // A password changed while mixing is broadcast, and bus information is not
                        // queried.
                        Intent intent = new Intent();
                        intent.setAction(this.getResources().getString(R.string.NotificationDidChangePassword));

                        LocalBroadcastManager broadcastHelper = LocalBroadcastManager.getInstance(this.getContext());
                        broadcastHelper.sendBroadcastSync(intent);
                        return;
                    }
                } else {
                    // Prompt for a password
                    showPasswordDialog();
                    return;
                }

            } else if (this.connectType == ConnectType.ConnectType_Resume) {

                if (!controller.checkConvertedPassword(controller.password)) {
                    success = false;

                    // Close any open popup
                    this.dismissDialog();

                    // Show an error popup
                    AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
                    builder.setCancelable(false);
                    builder.setTitle(R.string.passwordAlertPopupTitle);
                    builder.setMessage(R.string.passwordAlertPopupMessage);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (syncDialog.isShowing()) {
                                syncDialog.cancel();
                            }

                            startDeviceDetect();

                            pendingPasswordRetry = false;
                        }
                    });

                    this.dialog = builder.create();
                    this.dialog.show();

                    // Cancel the connection attempt
                    controller.cancelToConnectDevice();
                }
            } else {
                // With a password required and any other connectType, nothing further is asked of
                // the device.
                success = false;
            }
        }

        if (success) {
            // Query the bus information from the device
            controller.queryBusInformation();
        }
    }

    // ConnectObserver
    @Override
    public void onSyncCompleted() {
        ControllerFacade controller = ControllerFacade.getInstance();

        // The connection is now in sync mode
        controller.setState(AppConstants.ConnectionState.EConnectionOnline);

        controller.unitName = pendingUnitName;
        controller.setModelName(pendingModelName);
        controller.macAddress = pendingMacAddress;
        // The password stored is the one the device reported, not the text the user typed.
        controller.password = controller.receivedPassword();
        controller.busRole = pendingBusRole;
        controller.busNo = pendingBusNo;
        controller.ebusType = pendingBusType;

        this.deviceListView.resumeButton.setEnabled(true);
        // rgb(172, 172, 172) is a light grey, giving the resume button its enabled look.
        this.deviceListView.resumeButton.setTextColor(Color.rgb(172, 172, 172));

        // This matches loadSavedConnection, which treats saved data as present whenever the bus
        // number is not −1.
        controller.setIsResumeDataExist(true);

        // Save the current connection details
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.getContext());
        SharedPreferences.Editor edit = pref.edit();

        edit.putString("UnitName", controller.unitName);
        edit.putString("MACAddress", controller.macAddress);
        edit.putString("Password", controller.receivedPassword());
        edit.putString("BusRole", controller.busRole);
        edit.putString("Model", controller.modelName);
        edit.putInt("MonitorBus", controller.busNo);
        edit.apply();

        // Move to the default state
        this.connectType = ConnectType.ConnectType_Default;
    }

    /**
     * Records the chosen bus in the pending fields and has the controller prepare sync and build
     * the strips. It then loads group info, shows the wait screen, slides the bus list away and
     * opens MainActivity. mainViewOpen is set before the activity starts, so broadcasts arriving
     * meanwhile take the main-view branches.
     */
    public void applyBusData(ControllerFacade.BusInfo busInfo) {
        this.pendingBusNo = busInfo.busIndex;
        this.pendingBusRole = busInfo.role;
        this.pendingBusType = busInfo.busType;

        // Tell the model to use this bus
        ControllerFacade.getInstance().prepareSync(this.pendingBusType, busInfo.busIndex);

        ControllerFacade.getInstance().createStripManager(this.pendingBusType);

        ControllerFacade.getInstance().createMasterStrip(busInfo.getDisplayName(), busInfo.name, busInfo.iconType, busInfo.isSelected, busInfo.color);

        XmlManager manager = new XmlManager(this.getContext());
        XmlManager.XmlResult result;
        try {
            // An IOException is treated the same as a Failed result. Either way it is only logged,
            // and setup continues without the group info.
            result = manager.loadGroupInfo("GroupInfo.xml");
        } catch (IOException e) {
            e.printStackTrace();
            result = XmlManager.XmlResult.XMLError_Failed;
        }

        if (result == XmlManager.XmlResult.XMLError_Failed) {
            Log.d("Connect", "XML Load Failed");
        }
        
        // Runs after the group info load, whatever its outcome.
        ControllerFacade.getInstance().adjustStripForModel();

        // Display the sync wait screen
        if (!this.syncDialog.isShowing()) {
            ProgressDialog.ProgressType type = ProgressDialog.ProgressType.EProgressTypeConnectingSync;
            this.syncDialog.showProgress(type, this.pendingUnitName);
            this.syncDialog.show();
        }

        // Since we've started syncing with the device, get rid of the bus list
        this.hideBusList();

        // Flag that we've gone into the main mixer view
        this.mainViewOpen = true;

        // Change to the mixer view
        ConnectActivity activity = (ConnectActivity) this.getContext();
        // The result returns to ConnectActivity under request code 12345.
        activity.startActivityForResult(new Intent(activity, MainActivity.class), 12345);
    }

    // ConnectObserver
    @Override
    public void onVersionError(String modelName) {

        // Close any open popup
        this.dismissDialog();

        // Display an error popup to inform the user that the firmware on the device isn't compatible with this app
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
        builder.setCancelable(false);

        builder.setTitle(R.string.firmVersionErrorPopupTitle);
        // The message resource must hold one format specifier for the model name.
        builder.setMessage(String.format(this.getResources().getString(R.string.firmVersionErrorPopupMessage), modelName));
        builder.setPositiveButton("OK", null);

        this.dialog = builder.create();
        this.dialog.show();

        if (this.syncDialog.isShowing()) {
            this.syncDialog.cancel();
        }

        startDeviceDetect();
    }

    /**
     * True while any of the four connection stages is in progress.
     */
    public boolean isConnectPending() {
        return (this.pendingConnect || this.pendingSync || this.pendingResume || this.pendingPasswordRetry);
    }

    /**
     * Clears every stage flag; the controller's connection is left untouched.
     */
    public void resetConnectFlags() {
        this.pendingConnect = false;
        this.pendingSync = false;
        this.pendingResume = false;
        this.pendingPasswordRetry = false;
    }

    /**
     * Used by the back key and on returning to the foreground. It releases the device, slides the
     * list back even if it is already in place, and restarts detection.
     */
    public void abortConnect() {
        ControllerFacade.getInstance().cancelToConnectDevice();
        this.hideBusList();
        this.startDeviceDetect();
    }

    /**
     * Fills the controller from preferences, using empty strings and −1 when a key is missing. For
     * example, on a first run busNo is −1 and resume data is marked absent; after a sync that
     * saved bus 3, it is marked present.
     */
    public final void loadSavedConnection() {

        // Read the serialised saved settings
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        ControllerFacade controller = ControllerFacade.getInstance();

        controller.unitName = pref.getString("UnitName", "");
        controller.macAddress = pref.getString("MACAddress", "");
        controller.password = pref.getString("Password", "");
        controller.busRole = pref.getString("BusRole", "");
        controller.setModelName(pref.getString("Model", ""));
        controller.busNo = pref.getInt("MonitorBus", -1);

        controller.setIsResumeDataExist(controller.busNo != -1);
    }

    /**
     * A no-op when nothing is tracked. A dialog that is tracked but already hidden stays in the
     * field.
     */
    public void dismissDialog() {
        if (this.dialog != null && this.dialog.isShowing()) {
            this.dialog.cancel();
            this.dialog = null;
        }
    }

    /**
     * Wi-Fi counts as available only when it is enabled and the supplicant state is COMPLETED,
     * meaning association and authentication have finished. Otherwise an alert is shown and
     * becomes the tracked dialog. The WifiManager is taken from the application context.
     */
    public final void checkWifiConnection() {
        final WifiManager wifiManager = (WifiManager) this.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int state = 1;

        if (!wifiManager.isWifiEnabled() || wifiManager.getConnectionInfo().getSupplicantState() != SupplicantState.COMPLETED) {
            state = 0;
        }

        if (state == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            TextHelper.configureDialog(builder, false, R.string.wifiNotAvailablePopupTitle, R.string.wifiNotAvailablePopupMessage);
            builder.setPositiveButton("OK", null);

            dialog = builder.create();
            dialog.show();

            Log.d("ConnectView", "WiFiAlert");
        }
    }

    /**
     * Hides the keyboard and checks the typed password. On a match, the controller keeps the
     * device's reported password and asks for bus information. On a mismatch, the prompt is
     * replaced by an error popup whose OK goes through ConnectCancelListener.
     */
    public static void submitPassword(ConnectView view, EditText passwordField) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);

        String password = passwordField.getText().toString();
        ControllerFacade controller = ControllerFacade.getInstance();

        // Validate the password
        if (controller.checkPassword(password)) {

            controller.password = controller.receivedPassword();

            controller.queryBusInformation();

        } else {
            // Close any open popup and show an error
            view.dismissDialog();

            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
            builder.setCancelable(false);
            builder.setTitle(R.string.passwordAlertPopupTitle);
            builder.setMessage(R.string.passwordAlertPopupMessage);
            builder.setPositiveButton("OK", new ConnectCancelListener(view));

            view.dialog = builder.create();
            view.dialog.show();
        }
    }

    /**
     * Builds the password prompt as the tracked dialog. OK and the keyboard's Done key both go
     * through submitPassword, and Cancel goes through cancelConnection.
     */
    public void showPasswordDialog() {

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The inflate root is looked up inside this view.
        View layout = inflater.inflate(R.layout.password_input_layout, findViewById(R.id.layout_root));

        final EditText passwordField = layout.findViewById(R.id.customDlg_pass);

        this.dismissDialog();

        this.dialog = new AlertDialog.Builder(this.getContext())
                .setCancelable(false).setView(layout).setTitle(R.string.passwordEnterPopupTitle)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        submitPassword(ConnectView.this, passwordField);
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelConnection(ConnectView.this);
                    }
                }).create();

        // Display the keyboard automatically once the password entry dialog has been shown
        this.dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Posting defers showSoftInput until the dialog's window is attached, after which
                // the field can accept the keyboard.
                post(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(passwordField, 0);
                    }
                });
            }
        });

        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the action bits of actionId are compared, so option flags combined with the
                // action don't stop Done from matching.
                if ((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE) {
                    // Carry out actions required to validate the password and perform a connection
                    submitPassword(ConnectView.this, passwordField);

                    // Close the dialog
                    if (dialog != null && dialog.isShowing()) {

                        // The platform's alertTitle view is found by name, and the dialog is
                        // closed only if it is still the password prompt. After a mismatch,
                        // submitPassword has already swapped in the error popup, whose title
                        // differs, so that popup stays open.
                        TextView alertTitle = dialog.findViewById(getResources().getIdentifier("alertTitle", "id", "android"));
                        String title = alertTitle.getText().toString();

                        if (getResources().getString(R.string.passwordEnterPopupTitle).equals(title)) {
                            dialog.cancel();
                            dialog = null;
                        }
                    }
                }

                // Returning false lets the editor carry on with its default handling of the
                // action.
                return false;
            }
        });

        this.dialog.show();
    }

    /**
     * Releases the device, closes the wait screen and bus list, and restarts detection. Only
     * pendingSync and pendingPasswordRetry are cleared; pendingConnect and pendingResume keep
     * their values.
     */
    public static void cancelConnection(ConnectView view) {
        ControllerFacade.getInstance().cancelToConnectDevice();

        if (view.syncDialog.isShowing()) {
            view.syncDialog.cancel();
        }

        if (view.busListShown) {
            view.hideBusList();
        }

        view.startDeviceDetect();

        view.pendingSync = false;
        view.pendingPasswordRetry = false;
    }

    public void startDeviceDetect() {
        // Any running timer is cancelled and replaced, so only one tick task runs at a time. A
        // cancelled Timer can't be rescheduled, which is why a new one is made. IdleTickTask runs
        // at once and then every 500 ms.
        ControllerFacade.getInstance().runDeviceDetect();

        if (deviceListView != null) {
            Timer detectTimer = deviceListView.detectTimer;
            if (detectTimer != null) {
                detectTimer.cancel();
                deviceListView.detectTimer = null;
            }

            deviceListView.detectTimer = new Timer();
            IdleTickTask task = new IdleTickTask(deviceListView);
            deviceListView.detectTimer.scheduleAtFixedRate(task, 0L, 500L);
        }
    }

    public void stopDeviceDetect() {
        // Stops discovery and the tick timer. HideViewTask is posted to the main looper, so it
        // runs on the UI thread whichever thread calls this.
        ControllerFacade.getInstance().terminateDeviceDetect();

        if (deviceListView != null) {
            Timer detectTimer = deviceListView.detectTimer;
            if (detectTimer != null) {
                detectTimer.cancel();
                deviceListView.detectTimer = null;
                // The elapsed time is reset only when a timer was actually running.
                deviceListView.detectElapsedMs = 0;
            }

            new Handler(Looper.getMainLooper()).post(new HideViewTask(deviceListView));
        }
    }

    public void hideSyncDialog() {
        // The cast requires the view to live in a ConnectActivity. The destroyed check keeps the
        // dialog's window from being touched after the activity is gone.
        if (this.syncDialog.isShowing() && !((ConnectActivity) this.getContext()).isDestroyed()) {
            this.syncDialog.cancel();

            Log.d("ConnectView", "syncingOverlapDisappear");
        }
    }

    /**
     * This is the reverse of the slide in onBusInfoUpdated: the list returns to x = 0 and the
     * panel goes to x = width. With a width of 1080, the panel lands at 1080, one pixel beyond its
     * laid-out left edge. The end action clears layoutAnimating.
     */
    public void hideBusList() {
        this.busListShown = false;

        this.deviceListView.animate().setDuration(500);
        this.deviceListView.animate().x(0);

        this.busSelectView.animate().setDuration(500);
        this.busSelectView.animate().x(this.getWidth());

        this.layoutAnimating = true; // just to avoid unnecessary key event reactions during animation

        this.busSelectView.animate().withEndAction(new Runnable() {
            @Override
            public void run() {
                layoutAnimating = false;
            }
        });
    }

    public MixerSelectView deviceListView;
    public BusSelectPanel busSelectView;
    public ImageView backgroundImage;

    /**
     * The single popup this view tracks. Each new popup is assigned here so dismissDialog can
     * close it.
     */
    public AlertDialog dialog;
    public BroadcastReceiver notificationReceiver;
    public ProgressDialog syncDialog;

    /**
     * Initialised in the constructor; isConnectPending ORs these four, and resetConnectFlags
     * clears them.
     */
    public boolean pendingConnect;
    public boolean pendingSync;
    public boolean pendingResume;
    public boolean pendingPasswordRetry;

    public ConnectType connectType;

    public boolean mainViewOpen;
    public boolean busListShown;
    public boolean layoutAnimating;

    /**
     * These hold the candidate connection until onSyncCompleted copies it into the controller.
     * applyBusData sets the bus fields.
     */
    public String pendingUnitName = "";
    public String pendingModelName = "";
    public String pendingMacAddress = "";
    public String pendingBusRole = "";
    public int pendingBusNo = 0;
    public BusType pendingBusType = BusType.BusTypeAux;

    /**
     * Given to the mixer list, whose buttons act on this view through it.
     */
    public static class ClickButtonListener implements MixerSelectView.OnClickButtonListener {
        /**
         * Final, so the listener always acts on the view it was created for.
         */
        public final ConnectView connectView;

        public ClickButtonListener(ConnectView connectView) {
            this.connectView = connectView;
        }
    }

    /**
     * Given to the bus list, whose Cancel and Done buttons act on this view through it.
     */
    public static class BusSelectButtonListener implements BusSelectPanel.OnButtonClickListener {
        /**
         * Final, so the panel's buttons always act on the view they were created for.
         */
        public final ConnectView connectView;

        public BusSelectButtonListener(ConnectView connectView) {
            this.connectView = connectView;
        }
    }
}

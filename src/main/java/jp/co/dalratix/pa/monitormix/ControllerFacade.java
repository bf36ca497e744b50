/*
 * Connects an Android UI to a native mixer-control library. Java calls go down through native
 * methods, and the native side calls back into the static dispatch methods, which post onto the
 * main thread and drive the connection, sync, scene-recall and metering steps. One shared instance
 * holds the connection and UI settings, the discovered-device list that a timer ages, and the
 * current ChannelStrip2 layout. The online or offline state lives on the native side and is read
 * through getState. Broadcasts to LocalBroadcastManager show and hide a progress overlay, and a
 * single ConnectObserver receives connection events. setContext must be given an Activity before
 * any method that broadcasts, reads resources or runs on the UI thread.
 */
package jp.co.dalratix.pa.monitormix;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.helpers.TextHelper;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.mixer.strip.AppConstants;
import app.mixer.strip.BusType;
import app.mixer.strip.ChannelIcon;
import app.mixer.strip.ChannelStrip2;
import app.mixer.strip.ChannelType;
import app.mixer.strip.ConnectType;
import app.mixer.strip.GroupStrip;
import app.mixer.strip.MasterParameterType;
import app.mixer.strip.MessageType;
import app.mixer.strip.ModelName;
import app.mixer.strip.ParameterType;
import app.mixer.strip.ProgressDialog;
import app.mixer.strip.StripColor;
import app.mixer.strip.StripLayout;
import app.mixer.strip.StripType;
import app.mixer.strip.SyncType;
import app.mixer.strip.ToBusParamType;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * mContext and mHandler are static, so the static dispatch methods that the native side calls can
 * use them without an instance reference.
 */
public class ControllerFacade {
    /**
     * This must be an Activity, because several paths cast it to Activity to call runOnUiThread.
     */
    public static Context mContext;
    /**
     * Main-looper handler: native callbacks are reposted through it, and cancelToConnectDevice
     * clears its whole queue.
     */
    public static Handler mHandler;
    /**
     * It is created when the class is initialised, so the constructor has set mHandler before any
     * static dispatch method can use it.
     */
    public static ControllerFacade controllerFacade = new ControllerFacade();
    public BroadcastReceiver mReceiver;

    // ConnectionParams
    public String macAddress;
    /**
     * The disconnect and foreground paths set this to ConnectType_Reconnect, and didConnectDevice
     * shows its overlay only for that type.
     */
    public ConnectType connectType;

    // Observer
    public ConnectObserver connectObserver;

    // AppState
    public String unitName;
    /**
     * Java copy of the model name. setModelName keeps it in step with the native copy, and
     * canEditPan, ssCurrent, createStripManager and getModelName read it.
     */
    public String modelName = "";
    public String busRole;
    /**
     * Stays -1 until prepareSync stores the chosen bus; getBusRole indexes bus information with
     * it.
     */
    public int busNo = -1;
    public BusType ebusType;
    /**
     * Tells didSynchronizedDevice which kind of sync has just finished; it is reset to
     * SyncingType_None after every sync.
     */
    public SyncType syncingType;

    // Reconnect timer
    public static final int ReconnectInterval = 5000;
    /**
     * A daemon timer that retryToConnect replaces each time, so at most one retry check is
     * pending.
     */
    public Timer timeoutTimer;

    // ReconnectParams
    public String password;
    /**
     * Controls the retry loop. retryToConnectWithDisconnectOverlap and its UI runnable both check
     * it again, so clearing it in didConnectDevice or cancelToConnectDevice stops further
     * attempts.
     */
    public boolean isRetryToConnect = false;

    // Resume
    public boolean isResumeDataExist = false;

    // Setting
    public boolean faderKnob = true;
    public float faderSwipeValue = 0.5f;
    public int channelCount = 8;
    public int channelTextSize = 0;

    /**
     * Second argument of the mtrstart command built in meterStart.
     */
    public static final int MeterSpan = 30;

    /**
     * The commands end with %n, the platform line separator, which is "\n" on Android.
     */
    public static final String MeterStartFormat = "mtrstart %s %d%n";
    public static final String MeterStopFormat  = "mtrstop %s%n";

    // ChannelStripArray
    public ArrayList<ChannelStrip2> channelStripArray = new ArrayList<>();

    // DiscoveredDeviceData
    public ArrayList<DiscoveredDevice> discoveredDevice = new ArrayList<>();


    // Timer for Device Detect
    public Timer deviceUpdateTimer;

    /**
     * Set when a recall-start message arrives, so the completion handling in didMessageReceive
     * skips a second presetWillRecall.
     */
    public boolean isPresetRecall = false;
    /**
     * Bank name and number joined with no separator, e.g. bank "A" and number 3 give "A3";
     * ssUpdate messages are matched against this value.
     */
    public String currentSceneBank = "";

    /**
     * Each construction replaces the static handler; the singleton is the only construction shown.
     */
    public ControllerFacade(){
        mHandler = new Handler(Looper.getMainLooper());
    }

    public static ControllerFacade getInstance(){
        return controllerFacade;
    }

    /**
     * The context is stored statically and shared with the native callbacks. Call this before
     * initBroadCastReceiver and before any connect or detect method.
     */
    public void setContext(Context context){
        mContext = context;
    }

    public void initBroadCastReceiver(){
        // The foreground action leads to a reconnect when online, and the background action tears
        // the connection down.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The action strings come from string resources, so the sender and this receiver
                // must use the same resource ids.
                if (intent.getAction().equals(mContext.getResources().getString(R.string.ApplicationWillEnterForegroundNotification))){
                    applicationWillEnterForeground();
                }
                else if (intent.getAction().equals(mContext.getResources().getString(R.string.ApplicationDidEnterBackgroundNotification))){
                    applicationDidEnterBackground();
                }
            }
        };
        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(mContext.getResources().getString(R.string.ApplicationWillEnterForegroundNotification));
        mIntentFilter.addAction(mContext.getResources().getString(R.string.ApplicationDidEnterBackgroundNotification));
        // Registration goes through LocalBroadcastManager, so only broadcasts sent inside this app
        // reach the receiver.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mReceiver,mIntentFilter);
    }

    //============================================================================
    // Native Method

    public native void jnIssCurrent(String modelName);
    /**
     * Returns an ordinal into AppConstants.ConnectionState.values(); getState and setState convert
     * in both directions.
     */
    public native int jniGetState();
    public native void jniSetState(int state);
    public native void jniSetBusType(String busType);
    public native void jniCreateStripManager(int busId,String modelName);
    public native void jniDeleteStripManager();
    public native void jniSetStripRole(int stripInfoId,String role);
    public native void jniSetStripName(int stripInfoId,String name);
    public native void jniSetStripType(int stripInfoId,int strip);
    public native void jniSetChannelType(int stripInfoId,int channelType);
    public native void jniSetStripColor(int stripInfoId,int color);
    public native void jniSetStripIconNo(int stripInfoId,int iconType);
    public native void jniSetStripIsStereo(int stripInfoId,boolean isStereo);
    public native void jniSetStripCategory(int stripInfoId,String category);
    public native void jniSetStripID(int stripInfoId,String itemId);
    public native void jniSetChannelNo(int stripInfoId,int channelNo);
    private native void jniSetModelName(String modelName);
    public native void jniAdjustStripForModel();
    public native void jniRemoveEmptyGroup();
    public native void jniClearStripInfo();
    /**
     * Fills out-arrays whose size comes from jniGetStripSizeById. Element 0 is the strip itself
     * and the later elements are its sub-strips, which getChannelStrip unpacks.
     */
    public native boolean jniGetStripById(int stripInfoId, int[] stripId, int[] stripType, int[] channelType,
                                           int[] sliIndex, String[] name, String[] itemId, String[] role,
                                           int[] colorId, int[] iconNo,boolean[] isStereo);
    public native int jniGetStripSizeById(int stripInfoId);
    public native int jniGetStripVectorSize();
    public native int jniGetStripIndexById(int stripInfoId);
    public native boolean jniGetStripByIndex(int index, int[] stripId, int[] stripType, int[] channelType,
                                              int[] sliIndex, String[] name, String[] itemId, String[] role,
                                              int[] colorId, int[] iconNo,boolean[] isStereo);
    public native int jniGetStripSizeByIndex(int index);
    public native int jniGetGroupIdByStripInfoId(int stripInfoId);
    public native int[] jniGetLinkStripByStripInfoId(int stripInfoId);
    /**
     * The out-arrays must have room for the AUX, MIX and MATRIX total from
     * jniGetChannelInformation, which busInformation works out.
     */
    public native boolean jniBusInformation(String[] labels, String[] displayNames,
                                             String[] names, String[] roles, boolean[] selected);
    public native int jniCreateGroup(String name,int color,int iconType,int anchorId,int[]stripIds);
    public native void jniCreateNoGroupStrips();

    public native boolean jniCanEditFader(int stripInfoId);
    public native boolean jniCanEditSendOn(int stripInfoId);
    public native boolean jniCanEditPan(int stripInfoId,String modelName);
    public native void jniSetPanLink(boolean isPanLink);
    public native void jniMoveStrips(int[] groupArray,int beforeIndex);
    public native void jniRemoveStrip(int stripInfoId);
    public native void jniRemoveGroups(int[] idList);
    public native void jniQueryBusInformation();
    public native boolean jniCheckPassword(String password);
    public native void jniSendMessage(String source);
    public native String jniMeterAddress();
    public native boolean jniCheckConvertedPassword(String inputPassword);

    public native void jniReplaceStrip(int stripInfoId,int prevStripInfoId,boolean intoGroup);

    public native void jniRegisterMeterObserver(String address, MeterObserverInterface ob);
    public native void jniUnregisterMeterObserver(String address, MeterObserverInterface ob);
    public native void jniRegisterParamsObserver(String address, ParamsObserverInterface ob);
    public native void jniUnregisterParamsObserver(String address, ParamsObserverInterface ob);
    public native void jniRegisterSceneObserver(SceneObserverInterface ob);
    public native void jniUnregisterSceneObserver(SceneObserverInterface ob);

    public native String jniPassword();

    public native void jniAddStripInfo(int stripType,int channelType,int channelNo, String stripId, boolean isStereo);
    public native void jniAddGroupStripInfo(int[] stripType,int[] channelType,int[] channelNo, String[] stripId,String[] name, int[]color,int[]iconno, boolean[]isStereo);

    public native int[] jniGetChannelInformation();

    private native boolean jniIsConnectedRivagePM();

    private native boolean jniIsSurroundMode();

    public native boolean jniGetMasterStrip(int[] stripType, int[] channelType,
                                           int[] sliIndex, String[] name, String[] itemId, String[] role,
                                           int[] colorId, int[] iconNo,boolean[] isStereo,String[]busType);

    /**
     * parameterAddressWithParameterType picks among these address lookups using the channel-type
     * and parameter-type ordinals.
     */
    public native String jniGetParameterAddressInput(int channelType,int parameterType,int channelNo);
    public native String jniGetParameterAddressInputToBus(int channelType,int parameterType,int busNo);
    public native String jniGetParameterAddressOutput(int outputType,int busNo);
    public native String jniGetParameterAddressOutputToBus(int parameterType);
    public native String jniGetParameterAddressMixingMode();
    public native String jniGetParameterAddressPassword();
    public native String jniGetParameterAddressChannelLink(int linkType,int channelType,int channelNo);
    public native String jniGetParameterAddressChannelLinkParam(int linkType,int channelType,int linkTranslateChannel);


    public native void jniCreateMasterStrip(String name, String displayName, int icon,boolean isStereo, int color);

    public native boolean jniIsPasswordAvailable();

    public native boolean jniIsSupportModel(String modelName);

    public native void jniRunDeviceDetect();

    public native void jniTerminateDeviceDetect();

    public native void jniConnectDevice(int [] ipAddress, String modelName);

    public native void jniTerminateDeviceCommunication();

    public native void jniStartSyncWithDevice();

    public native void jniPrepareSync(int busType,int busNo);

    public native int jniGetModel(String modelName);

    public native void jniCreateOfflineStrips();

    public native void jniCancelToConnectDevice();

    /**
     * These are static, so the Java dispatch code can pass values back without an instance.
     * sendRawValueMessage uses jniValueDidReceive to loop values back while offline.
     */
    public static native void jniPresetInfoDidReceive(String sceneFilePath,int sceneNo,String sceneLastModified,int sceneProtected);
    public static native void jniMeterDidReceive(String address, int value, String unit, int valid);
    public static native void jniValueDidReceive(String address,int value);
    public static native void jniUpdateChannelLink(String address,int channelNumber,int linkNumber);
    public static native void jniValueAndStringDidReceive(int id,String address,int value,String id_str,int length);

    //============================================================================
    // OfflineParams
    public void setOfflineData(){
        // Fixed offline master strip: a non-stereo AUX9/10 bus shown as E.Guitar in navy, with the
        // icon and colour passed as ordinals.
        jniCreateMasterStrip("AUX9/10","E.Guitar",ChannelIcon.eguitar.iconType.ordinal(), false,StripColor.Navy.ordinal());
    }

    //============================================================================
    // DispatchStatic
    public static void didConnectDevice() {
        Log.d("Facade","didConnectDevice");
        // Runs on the main looper through didMessageReceive. Clearing the flag first means the
        // pending retry check finds it false and starts no further attempt.
        getInstance().isRetryToConnect = false;

        // Only a reconnect shows an overlay: synchronizing when the native state is still online,
        // connecting when it is offline. The type is sent as an ordinal extra.
        if(getInstance().connectType ==  ConnectType.ConnectType_Reconnect){
            ProgressDialog.ProgressType type = ProgressDialog.ProgressType.EProgressTypeSynchronizing;
            if(getInstance().getState() == AppConstants.ConnectionState.EConnectionOnline){
                getInstance().syncingType = SyncType.SyncingType_DeviceConnect;
            }else if(getInstance().getState() == AppConstants.ConnectionState.EConnectionOffline){
                type = ProgressDialog.ProgressType.EProgressTypeConnecting;
            }
            Intent intent=new Intent();
            intent.setAction(mContext.getResources().getString(R.string.NotificationSyncingOverlapAppear));
            intent.putExtra(mContext.getResources().getString(R.string.NotificationSyncingTypeKey),type.ordinal());
            LocalBroadcastManager localBroadcastHelper = LocalBroadcastManager.getInstance(mContext);
            // sendBroadcastSync delivers to the receivers before it returns, so the overlay is up
            // before onConnected runs.
            localBroadcastHelper.sendBroadcastSync(intent);
        }
        // Called after every connect, first or reconnect, so a ConnectObserver must be registered.
        getInstance().connectObserver.onConnected();
    }

    public static void didSynchronizedDevice() {
        Log.d("Facade","didSynchronizedDevice");
        // The state is set to online before the overlay is hidden and meters start; meterStart
        // runs once for each completed sync.
        getInstance().setState(AppConstants.ConnectionState.EConnectionOnline);

        Intent intent = new Intent();
        intent.setAction(mContext.getResources().getString(R.string.NotificationSyncingOverlapDisappear));
        LocalBroadcastManager localBroadcastHelper = LocalBroadcastManager.getInstance(mContext);
        localBroadcastHelper.sendBroadcastSync(intent);

        // Metering Start
        getInstance().meterStart();

        // Only the SyncType whose ordinal is 1 reaches onSyncCompleted; any other sync type just
        // ends here.
        if(getInstance().syncingType.ordinal() == 1){
            getInstance().connectObserver.onSyncCompleted();
        }
        // Reset so that a later sync started without a new type skips the callback.
        getInstance().syncingType = SyncType.SyncingType_None;
    }

    public static void presetWillRecall() {
        Log.d("Facade","presetWillRecall");

        // The scene-recalling overlay is shown only while online; offline recalls show nothing.
        if(getInstance().getState() == AppConstants.ConnectionState.EConnectionOnline){
            ProgressDialog.ProgressType type = ProgressDialog.ProgressType.EProgressTypeSceneRecalling;
            Intent intent=new Intent();
            intent.setAction(mContext.getResources().getString(R.string.NotificationSyncingOverlapAppear));
            intent.putExtra(mContext.getResources().getString(R.string.NotificationSyncingTypeKey),type.ordinal());
            LocalBroadcastManager localBroadcastHelper = LocalBroadcastManager.getInstance(mContext);
            localBroadcastHelper.sendBroadcastSync(intent);
        }

    }

    public static void presetDidRecall() {
        Log.d("Facade","presetDidRecall");

        if(getInstance().getState() == AppConstants.ConnectionState.EConnectionOnline){
            // Tagging the sync lets didSynchronizedDevice hide the overlay and reset the type once
            // the device has sent its state again.
            getInstance().syncingType = SyncType.SyncingType_SceneRecall;
            getInstance().startSyncWithDevice();
        }
    }

    private void retryToConnectWithDisconnectOverlap(){
        // Runs on the retry timer thread. It broadcasts the reconnecting overlay from there, then
        // moves the actual retry onto the UI thread.
        if(isRetryToConnect){
            ProgressDialog.ProgressType type = ProgressDialog.ProgressType.EProgressTypeReconnecting;
            Intent intent=new Intent();
            intent.setAction(mContext.getResources().getString(R.string.NotificationSyncingOverlapAppear));
            intent.putExtra(mContext.getResources().getString(R.string.NotificationSyncingTypeKey),type.ordinal());
            LocalBroadcastManager localBroadcastHelper = LocalBroadcastManager.getInstance(mContext);
            localBroadcastHelper.sendBroadcastSync(intent);
            ((Activity)mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked again because a connect or cancel can clear the flag between posting
                    // and running; otherwise a stale retry would restart the connection.
                    if(isRetryToConnect){
                        retryToConnect();
                    }
                }
            });
            Log.d("Facade","retryToConnectWithOverlap:true");
        }
    }

    public static void didDisconnectDevice() {
        Log.d("Facade","didDisconnectDevice");

        // Losing an online connection starts the overlay loop. The flag is set first, so a
        // repeated disconnect message during the retry is ignored.
        if(getInstance().getState() == AppConstants.ConnectionState.EConnectionOnline){
            if(!getInstance().isRetryToConnect) {

                getInstance().connectType = ConnectType.ConnectType_Reconnect;
                Log.d("Facade", "startReconnect");
                getInstance().isRetryToConnect = true;

                // 同期前オーバレイ
                getInstance().retryToConnectWithDisconnectOverlap();
            }
        }else if(getInstance().getState() == AppConstants.ConnectionState.EConnectionOffline){
            // When offline, the retry starts directly with no overlay; retryToConnect sets
            // isRetryToConnect itself. Any other state ignores the disconnect.
            if(!getInstance().isRetryToConnect) {
                Log.d("Facade", "startReconnect:offline");
                getInstance().connectType = ConnectType.ConnectType_Reconnect;
                getInstance().retryToConnect();
            }
        }
    }

    public static void firmVersionFailed(){
        Log.d("Facade","firmVersionFailed");
        // Reports with the Java-side modelName, then tears the connection down the same way as
        // moving to the background.
        getInstance().connectObserver.onVersionError(getInstance().modelName);
        getInstance().cancelToConnectDevice();
    }

    public static void didUpdateBusInformation(){
        Log.d("Facade","didUpdateBusInformation");
        getInstance().connectObserver.onBusInfoUpdated();
    }

    public static void deviceDiscovered(final String name,final String modelName,final String ipAddress,final String macAddress,final boolean sessionFull) {
        // Runs on a native thread, so only a new record is built here and the list is changed on
        // the UI thread.
        DiscoveredDevice data = new DiscoveredDevice();
        data.unitName=name;
        data.modelName=modelName;
        data.ipAddress=ipAddress;
        data.macAddress=macAddress;
        data.sessionFull=sessionFull;
        // The entry lives for two aging ticks: the first drops it to 1, the second to 0 and
        // removes it, unless a new report resets it to 2.
        data.timeToLive=2;
        ((Activity)mContext).runOnUiThread(new Runnable(){public void run(){addDiscoveredDeviceData(data);}});
    }


    public static void addDiscoveredDeviceData(DiscoveredDevice data){
        ControllerFacade instance = getInstance();
        // Devices of unsupported models are dropped before the list is touched.
        if(!instance.jniIsSupportModel(data.modelName)){
            return;
        }
        // Records with an empty MAC are ignored, and no update is sent for them.
        if(!data.macAddress.equals("")){
            int i = 0;
            for(i=0;i<instance.discoveredDevice.size();i++){
                // A record with the same MAC replaces the old entry in place, keeping its position
                // and resetting timeToLive to 2.
                if(instance.discoveredDevice.get(i).macAddress.equals(data.macAddress)){
                    instance.discoveredDevice.set(i,data);
                    break;
                }
            }
            // i equals the size only when the loop found no match.
            if(i == instance.discoveredDevice.size()){
                instance.discoveredDevice.add(data);
            }
            if(instance.connectObserver != null){
                instance.connectObserver.onDevicesUpdated();
            }
        }
    }

    /**
     * These relays post native callbacks onto the main looper in the order they arrive;
     * cancelToConnectDevice drops any that have not run yet.
     */
    public static void update(final String address, final int number, final String string, final int valid,
                              final ParamsObserverInterface observerInterface){
        mHandler.post(new Runnable(){@Override public void run(){observerInterface.update(address,number,string,valid);}});
    }

    public static void updateMeter(final String address, final byte left, final byte right,
                                   final MeterObserverInterface meterObserverInterface){
        mHandler.post(new Runnable(){@Override public void run(){meterObserverInterface.update(address,left,right);}});
    }

    public static void updateScene(final String sceneNo,final String sceneName,final SceneObserverInterface observerInterface){
        mHandler.post(new Runnable(){@Override public void run(){observerInterface.update(sceneNo,sceneName);}});
    }

    public static void updateLink(final String address, final int channelNumber, final int linkNumber){
        // Channel-link updates take the same main-thread hop before going back into native code
        // through updateChannelLink.
        mHandler.post(new Runnable(){@Override public void run(){updateChannelLink(address,channelNumber,linkNumber);}});
    }

    public static void updateChannelLink(String address, int channelNumber, int linkNumber){
        jniUpdateChannelLink(address,channelNumber,linkNumber);
    }

    public static void didMessageReceive(final int messageType, final String source, final int argc, final String secondArg, final int lastArg) {
        // Every message type is handled on the main looper; source, argc, secondArg and lastArg
        // carry different data for each type.
        mHandler.post((new Runnable(){
            @Override
            public void run() {
                Log.d("Facade","didMessageReceive");
                // messageType indexes MessageType.values(), so the native message ids and the
                // MessageType order must stay aligned, or an unknown id throws
                // ArrayIndexOutOfBoundsException.
                switch (MessageType.values()[messageType]){
                    case k_messageType_connected:
                        didConnectDevice();
                        break;
                    case k_messageType_disconnected:
                        didDisconnectDevice();
                        break;
                    case k_messageType_versionFailed:
                        firmVersionFailed();
                        break;
                    case k_messageType_busInformation:
                        didUpdateBusInformation();
                        break;
                    case k_messageType_synced:
                        didSynchronizedDevice();
                        break;
                    case k_messageType_sscurrent:
                        // Requests details for the bank and number the device reports as current.
                        ControllerFacade.presetInformation(source,argc);
                        break;
                    case k_messageType_ssInfo:
                        // Passes the path, number, modified string and protection flag straight to
                        // native code.
                        jniPresetInfoDidReceive(source,argc,secondArg,lastArg);
                        break;
                    case k_messageType_ssUpdate:
                        // Refreshes only when the updated bank and number match the last ones
                        // requested, e.g. source "A" with argc 3 matches "A3".
                        if(getInstance().currentSceneBank.equals(String.format("%s%d",source,argc))){
                            ControllerFacade.presetInformation(source,argc);
                        }
                        break;
                    // A clear-mix or recall-undo reply ends a recall. If no recall-start message
                    // (k_messageType_presetWillRecall) set isPresetRecall, the overlay is shown
                    // here first so that presetDidRecall always follows a presetWillRecall. The
                    // flag is cleared either way.
                    case k_messageType_event:
                        if((source.equals("MIXER:Lib/Scene/ClearMixData") && secondArg.equals("done"))
                                || (source.equals("MIXER:Lib/Scene/RecallUndo") && secondArg.equals("done"))){
                            if(!getInstance().isPresetRecall) {
                                ControllerFacade.presetWillRecall();
                                ControllerFacade.presetDidRecall();
                                getInstance().isPresetRecall = false;
                            }else{
                                ControllerFacade.presetDidRecall();
                                getInstance().isPresetRecall = false;
                            }
                        }
                        break;
                    case k_messageType_presetWillRecall:
                        // The flag is set before the overlay so that the later completion
                        // message (event or presetRecalled) skips the second presetWillRecall.
                        getInstance().isPresetRecall = true;
                        ControllerFacade.presetWillRecall();
                        break;
                    case k_messageType_presetRecalled:
                        // Scene info is requested first, then the recall is completed with the
                        // same will/did pairing as k_messageType_event.
                        ControllerFacade.presetInformation(source,argc);

                        if(!getInstance().isPresetRecall){
                            ControllerFacade.presetWillRecall();
                            ControllerFacade.presetDidRecall();
                            getInstance().isPresetRecall = false;
                        }else{
                            ControllerFacade.presetDidRecall();
                            getInstance().isPresetRecall = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }));
    }

    public static void presetInformation(String bank,int no){
        Log.d("Facade","presetInformation");
        getInstance().currentSceneBank = bank + no;
        // The command keeps a space before the line end. currentSceneBank is updated first so a
        // later k_messageType_ssUpdate reply can be matched against it.
        String command = String.format("ssinfo_ex %s %d %n",bank,no);
        getInstance().jniSendMessage(command);
    }

    //============================================================================
    // Method
    public void applicationWillEnterForeground() {
        // Only an online app reconnects on return: the overlay first, then a reconnect. Offline or
        // other states do nothing.
        if(this.getState() == AppConstants.ConnectionState.EConnectionOnline){
            ProgressDialog.ProgressType type = ProgressDialog.ProgressType.EProgressTypeSynchronizing;
            Intent intent=new Intent();
            intent.setAction(mContext.getResources().getString(R.string.NotificationSyncingOverlapAppear));
            intent.putExtra(mContext.getResources().getString(R.string.NotificationSyncingTypeKey),type.ordinal());
            LocalBroadcastManager localBroadcastHelper = LocalBroadcastManager.getInstance(mContext);
            localBroadcastHelper.sendBroadcastSync(intent);
            connectType = ConnectType.ConnectType_Reconnect;
            retryToConnect();
        }
    }


    public void applicationDidEnterBackground() {
        // アプリ、バックグラウンド時処理
        this.cancelToConnectDevice();
    }

    public void retryToConnect(){
        // Any earlier attempt is cancelled before connecting again. connectDevice sends nothing
        // when discoveredDevice has no four-part IP for macAddress.
        jniCancelToConnectDevice();
        connectDevice(macAddress);
        // After ReconnectInterval (5000 ms) the task retries if the flag is still set, so attempts
        // repeat every five seconds until a connect or cancel clears it.
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                retryToConnectWithDisconnectOverlap();
            }
        };
        // Cancelling the old timer keeps a single retry check pending.
        if(timeoutTimer != null){
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
        // A daemon thread, so this timer does not keep the process alive.
        timeoutTimer = new Timer(true);
        isRetryToConnect = true;
        timeoutTimer.schedule(task, ReconnectInterval);
    }

    private void meterStart(){
        // With a meter address addr, this sends "mtrstart addr 30" followed by a newline.
        jniSendMessage(String.format(MeterStartFormat, jniMeterAddress(), MeterSpan));
    }

    private void meterStop(){
        jniSendMessage(String.format(MeterStopFormat, jniMeterAddress()));
    }

    public void adjustStripForModel(){
        jniAdjustStripForModel();
    }

    public void terminateDeviceDetect(){
        // Stops native detection and the aging timer; the discovered list itself is kept.
        jniTerminateDeviceDetect();
        if(deviceUpdateTimer != null){
            deviceUpdateTimer.cancel();
            deviceUpdateTimer = null;
        }
    }

    public void runDeviceDetect(){
        // Native detection is started on its own thread, so this call returns at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                jniRunDeviceDetect();
            }
        }).start();
        // Replacing the old timer keeps a single aging task.
        if(deviceUpdateTimer != null) {
            deviceUpdateTimer.cancel();
            deviceUpdateTimer = null;
        }
        deviceUpdateTimer = new Timer();

        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // The list is aged on the UI thread, where discovery reports are added to it.
                ((Activity)mContext).runOnUiThread(new Runnable(){public void run(){timerForDeviceUpdate();}});
            }
        };

        // The first tick runs immediately, then one every 5300 ms. With timeToLive 2, a silent
        // device disappears on its second tick, about 5.3 to 10.6 seconds after its last report.
        deviceUpdateTimer.scheduleAtFixedRate(task, 0,5300);
    }

    private void timerForDeviceUpdate() {
        for(int i=0;i<discoveredDevice.size();i++){
            // Example: entries with timeToLive 1 and 2. The first reaches 0 and is removed; the
            // second moves to index 0 and becomes 1.
            int time = discoveredDevice.get(i).timeToLive-1;
            if(time == 0){
                // The next entry moves into this index, so it is looked at next.
                discoveredDevice.remove(i--);
            }else{
                discoveredDevice.get(i).timeToLive = time;
            }
        }
        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                connectObserver.onDevicesUpdated();
            }
        });
    }

    public String getSelectBusViewTitle(){
        String busNameStr = "";
        // getChannelInformation never returns null, so the returned title always starts with
        // SELECT.
        ChannelInformation channelInformation = getChannelInformation();
        if(channelInformation != null){
                // Names with a count above zero are joined by slashes in AUX, MIX, MATRIX order,
                // e.g. 8 AUX, 0 MIX and 4 MATRIX give "AUX/MATRIX" before the prefix.
                if(channelInformation.auxCount > 0){
                    busNameStr = "AUX";
                }
                if(channelInformation.mixCount > 0){
                    busNameStr = TextHelper.startBuilder(busNameStr).append((busNameStr.length() > 0) ? "/MIX" : "MIX").toString();
                }
                if(channelInformation.matrixCount > 0){
                    busNameStr = TextHelper.startBuilder(busNameStr).append((busNameStr.length() > 0) ? "/MATRIX" : "MATRIX").toString();
                }
            busNameStr = TextHelper.concat("SELECT ", busNameStr);
        }
        return busNameStr;
    }

    public int getStripIndexById(int stripInfoId){
        return jniGetStripIndexById(stripInfoId);
    }

    public StripInfo getStripById(int stripId){
        // The size comes from native code and counts the strip plus its sub-strips, so each
        // out-array has room for all of them.
        int size = jniGetStripSizeById(stripId);
        int[] stripIds = new int[size];
        int[] stripTypes = new int[size];
        int[] channelTypes = new int[size];
        int[] channelNos = new int[size];
        String[] itemIds = new String[size];
        String[] names = new String[size];
        String[] roles = new String[size];
        int[] stripColors = new int[size];
        int[] stripIntIcons = new int[size];
        boolean[] isStereos = new boolean[size];
        // The native "name" slot returns the strip ids and the "itemId" slot the names.
        boolean result = jniGetStripById(stripId,stripIds,stripTypes,
                channelTypes, channelNos, itemIds,names,
                roles, stripColors, stripIntIcons,isStereos);
        // A false native result or a size of 0 gives null.
        StripInfo stripInfo = (result) ? getChannelStrip(size, stripIds, stripTypes,
                channelTypes, channelNos, itemIds,names,
                roles, stripColors, stripIntIcons,isStereos) : null;
        return stripInfo;
    }

    public StripInfo getMasterStrip(){
        // The master strip is a single element. Unlike getStripById, this fills busType and leaves
        // stripInfoId and subStrips at their defaults.
        int size = 1;
        int[] stripTypes = new int[size];
        int[] channelTypes = new int[size];
        int[] channelNos = new int[size];
        String[] stripIds = new String[size];
        String[] names = new String[size];
        String[] roles = new String[size];
        int[] stripColors = new int[size];
        int[] stripIntIcons = new int[size];
        boolean[] isStereos = new boolean[size];
        String[] busType = new String[size];
        boolean result = jniGetMasterStrip(stripTypes,
                channelTypes, channelNos, stripIds, names,
                roles, stripColors, stripIntIcons,isStereos,busType);
        StripInfo stripInfo = null;
        if (result) {
            stripInfo = new StripInfo();
            // Native ints index the enums by ordinal, so the native and Java enum orders must
            // match.
            stripInfo.stripType = StripType.values()[stripTypes[0]];
            stripInfo.channelType = ChannelType.values()[channelTypes[0]];
            stripInfo.channelNo = channelNos[0];
            stripInfo.stripId = stripIds[0];
            stripInfo.name = names[0];
            stripInfo.role = roles[0];
            stripInfo.stripColor = StripColor.fromColorId(stripColors[0]);
            stripInfo.iconType = ChannelIcon.fromIconType(stripIntIcons[0]);
            stripInfo.isStereo = isStereos[0];
            stripInfo.busType = busType[0];
        }

        return stripInfo;
    }

    public StripInfo getStripByIndex(int index){
        int size = jniGetStripSizeByIndex(index);
        int[] stripIds = new int[size];
        int[] stripTypes = new int[size];
        int[] channelTypes = new int[size];
        int[] channelNos = new int[size];
        String[] itemIds = new String[size];
        String[] names = new String[size];
        String[] roles = new String[size];
        int[] stripColors = new int[size];
        int[] stripIntIcons = new int[size];
        boolean[] isStereos = new boolean[size];
        // Same argument layout as getStripById, so itemIds and names end up in the same StripInfo
        // fields.
        boolean result = jniGetStripByIndex(index,stripIds,stripTypes,
                channelTypes, channelNos, itemIds, names,
                roles, stripColors, stripIntIcons,isStereos);
        StripInfo stripInfo = (result) ? getChannelStrip(size, stripIds, stripTypes,
                channelTypes, channelNos, itemIds, names,
                roles, stripColors, stripIntIcons, isStereos) : null;
        return stripInfo;
    }

    private StripInfo getChannelStrip(int size,int[] stripInfoId,int[] stripType,int[] channelType,int[] sliIndex,
                                      String[] stripId,String[]name,String[]role,int[]colorId,int[]iconNo,boolean[]isStereo){
        StripInfo stripInfo = null;
        // Element 0 becomes the returned strip and elements 1 to size-1 its subStrips, e.g. size 3
        // gives a parent with two sub-strips; size 1 gives an empty array, and size 0 gives null.
        if (size > 0) {
            stripInfo = new StripInfo();
            int index = 0;
            stripInfo.stripInfoId = stripInfoId[index];
            stripInfo.stripType = StripType.values()[stripType[index]];
            stripInfo.channelType = ChannelType.values()[channelType[index]];
            stripInfo.channelNo = sliIndex[index];
            stripInfo.stripId = stripId[index];
            stripInfo.name = name[index];
            stripInfo.role = role[index];
            stripInfo.stripColor = StripColor.fromColorId(colorId[index]);
            stripInfo.iconType = ChannelIcon.fromIconType(iconNo[index]);
            stripInfo.isStereo = isStereo[index];

            if (size > 0) {
                StripInfo [] subStripArray = new StripInfo[size - 1];

                for (index = 1; index < size; index++) {
                    StripInfo subStrip = new StripInfo();
                    subStrip.stripInfoId = stripInfoId[index];
                    subStrip.stripType = StripType.values()[stripType[index]];
                    subStrip.channelType = ChannelType.values()[channelType[index]];
                    subStrip.channelNo = sliIndex[index];
                    subStrip.stripId = stripId[index];
                    subStrip.name = name[index];
                    subStrip.role = role[index];
                    subStrip.stripColor = StripColor.fromColorId(colorId[index]);
                    subStrip.iconType = ChannelIcon.fromIconType(iconNo[index]);
                    subStrip.isStereo = isStereo[index];
                    subStripArray[index-1] = subStrip;
                }
                stripInfo.subStrips = subStripArray;
            }
        }

        return stripInfo;
    }

    public String getUnitNameFromMacAddress(String macAddress){
        String name = "";
        for(int i=0;i<discoveredDevice.size();i++) {
            DiscoveredDevice data = discoveredDevice.get(i);
            // The first MAC match ends the search. Its name is returned only if that entry's IP
            // splits into four dotted parts; otherwise the result is empty.
            if(data.macAddress.equals(macAddress)){
                String[] addressArray = data.ipAddress.split("\\.");
                if(addressArray.length == 4) {
                    name = data.unitName;
                }
                break;
            }
        }
        return name;
    }

    public void clearDiscoveredDevice(){
        discoveredDevice.clear();
        // The observer is notified on the caller's thread and must be registered.
        connectObserver.onDevicesUpdated();
    }

    public void clearStripInfo(){
        jniClearStripInfo();
    }

    public boolean connectDevice(String macAddress){
        char[] addressArray = new char[4];
        boolean result = ipAddressFromMacAddress(macAddress,addressArray);
        if(!result){
            return false;
        }
        // modelNameFromMacAddress uses the same four-part check, so it finds the model whenever
        // the IP lookup above succeeded.
        String modelName = modelNameFromMacAddress(macAddress);
        int array[] = {addressArray[0],addressArray[1],addressArray[2],addressArray[3]};
        jniConnectDevice(array,modelName);
        return true;
    }

    public boolean checkPassword(String inputPassword){
        // Any input other than four characters is rejected without a native call; a null input
        // throws.
        if(inputPassword.length() != 4){
            return false;
        }

        return jniCheckPassword(inputPassword);
    }

    public boolean checkConvertedPassword(String inputPassword){
        return jniCheckConvertedPassword(inputPassword);
    }

    public ModelName getModelName(){
        // The native model ordinal indexes ModelName.values().
        return ModelName.values()[jniGetModel(modelName)];
    }

    public AppConstants.ConnectionState getState(){
        return AppConstants.ConnectionState.values()[jniGetState()];
    }

    public void setState(AppConstants.ConnectionState type){
        jniSetState(type.ordinal());
    }

    public String getBusType(){
        // Read from the native master strip on every call.
        return getMasterStrip().busType;
    }

    public void setBusType(String busType){
        jniSetBusType(busType);
    }

    // Surround Functions
    public boolean isBusTypeMixMinus(){
        return getBusType().equals("MIXMINUS");
    }

    public boolean isBusTypeFixed(){
        return getBusType().equals("FIXED");
    }

    public boolean isSurroundMode(){
        return jniIsSurroundMode();
    }

    public String stripRoleWithinCondition(StripLayout stripLayout){ //mono or stereo
        // stripLayout.stripIndex serves as the strip-info id for the native lookup.
        StripInfo info = ControllerFacade.getInstance().getStripById(stripLayout.stripIndex);
        String role = info.role;

        // AUXch送先がmonoの場合のステレオチェック処理
        if(getBusRole().equals("Mono")){
            // When the destination bus is mono, StMono and MixBus strips report Mono whatever
            // their own role.
            if(stripLayout.channelType == ChannelType.EChannelTypeStMono || stripLayout.channelType == ChannelType.EChannelTypeMixBus){
                role = "Mono";
            }
        }
        return role;
    }

    public void queryBusInformation(){
        jniQueryBusInformation();
    }

    public BusInfo[] busInformation(){
        ChannelInformation channelInformation = getChannelInformation();
        if(channelInformation == null){
            return null;
        }
        // The arrays are sized to the total bus count and laid out AUX first, then MIX, then
        // MATRIX.
        int stripNum = channelInformation.auxCount+channelInformation.mixCount+channelInformation.matrixCount;
        String[] labelArray = new String[stripNum];
        String[] displayNameStrings = new String[stripNum];
        String[] names = new String[stripNum];
        String[] roles = new String[stripNum];
        boolean selectedArray[] = new boolean[stripNum];
        boolean result = jniBusInformation(labelArray,displayNameStrings,names,roles,selectedArray);
        if(!result){
            return null;
        }
        ArrayList<BusInfo> busInfoArray = new ArrayList<>();
        for(int busIndex=0;busIndex<stripNum;busIndex++) {
            BusInfo busInfo = new BusInfo();
            busInfo.busIndex = busIndex;
            busInfo.name = names[busIndex];
            busInfo.role = roles[busIndex];
            busInfo.color = StripColor.fromLabel(labelArray[busIndex]);
            busInfo.iconType = ChannelIcon.fromDisplayName(displayNameStrings[busIndex]);
            busInfo.isSelected = false;
            BusType busType;
            int no;
            // busIndex maps to a type and a number within that type, e.g. with 8 AUX, 4 MIX and 2
            // MATRIX, index 9 gives MIX number 1 and index 12 gives MATRIX number 0.
            if (busIndex < channelInformation.auxCount) {
                busType = BusType.BusTypeAux;
                no = busIndex;
            } else if (busIndex < (channelInformation.auxCount + channelInformation.mixCount)) {
                busType = BusType.BusTypeMix;
                no = busIndex - (channelInformation.auxCount);
            } else if (busIndex < (channelInformation.auxCount + channelInformation.mixCount + channelInformation.matrixCount)) {
                busType = BusType.BusTypeMatrix;
                no = busIndex - channelInformation.auxCount - channelInformation.mixCount;
            } else {
                busType = BusType.BusTypeAux;
                no = 0;
            }
            busInfo.busType = busType;
            busInfo.busNo = no;

            busInfo.isEditable = true;
            // The right half of a stereo pair, and any role containing "Surr", is never editable.
            if (busInfo.role.equals("StereoR") || busInfo.role.contains("Surr")) {
                busInfo.isEditable = false;
            } else {
                // When the native connected-model check is true and surround mode is on, MATRIX
                // numbers 0 to 3 are locked.
                if (isConnectedRivagePM()) {
                    if (isSurroundMode()) {
                        if (busInfo.busType == BusType.BusTypeMatrix && busInfo.busNo >= 0 && busInfo.busNo <= 3) {
                            busInfo.isEditable = false;
                        }
                    }
                }
            }

            busInfoArray.add(busInfo);
        }

        return busInfoArray.toArray(new BusInfo[busInfoArray.size()]);
    }

    public boolean isConnectedRivagePM(){
        return jniIsConnectedRivagePM();
    }

    public String getBusRole(){
        BusInfo[] buses = busInformation();
        // Falls back to "Mono" when there is no bus information or when busNo is at or past its
        // length; prepareSync sets busNo.
        if(buses != null && busNo<buses.length){
            return buses[busNo].role;
        }
        return "Mono";
    }

    /**
     * When no bus has the index, or there is no bus information, a new BusInfo with default fields
     * is returned, and its busType is null.
     */
    public BusInfo getBusData(int index){
        // Every call rebuilds the whole bus list from native code.
        BusInfo[] buses = busInformation();
        BusInfo result = new BusInfo();
        if(buses == null){
            return result;
        }
        for(BusInfo bus:buses){
            if(index == bus.busIndex){
                result = bus;
                break;
            }
        }
        return result;
    }

    /**
     * Expects at least seven ints: index 0 is the total, index 1 the input channels and indices 4
     * to 6 the AUX, MIX and MATRIX counts. A null result gives all-zero counts, never a null object.
     */
    public ChannelInformation getChannelInformation(){
        ChannelInformation info = new ChannelInformation();
        int[] result = jniGetChannelInformation();
        if(result == null){
            return info;
        }
        // Indices 2 and 3 of the native result are not read.
        info.channelTotal = result[0];

        info.channelCount = result[1];

        info.auxCount = result[4];
        info.mixCount = result[5];
        info.matrixCount = result[6];

        return info;
    }

    /**
     * These counts size and split the bus arrays in busInformation and build the bus-selection
     * title.
     */
    public class ChannelInformation{
        public int channelTotal = 0;
        public int channelCount = 0;
        public int auxCount = 0;
        public int mixCount = 0;
        public int matrixCount = 0;
    }

    public int getGroupIdByStripInfoId(int stripInfoId){
        return jniGetGroupIdByStripInfoId(stripInfoId);
    }

    public ArrayList<ChannelStrip2> getLinkStripByStripInfoId(int stripInfoId){
        ArrayList<ChannelStrip2> stripLayouts = new ArrayList<>();
        // For each linked id, every top-level strip and each group member is checked by
        // stripIndex. Results follow the native id order, and groups are searched one level deep.
        int[] linkedStripIds = jniGetLinkStripByStripInfoId(stripInfoId);
        for(int id:linkedStripIds){
            for(ChannelStrip2 channelLayout:channelStripArray){
                if(channelLayout.stripType == StripType.EStripTypeGroup) {
                    GroupStrip groupStripLayout = (GroupStrip) channelLayout;
                    for(ChannelStrip2 sub:groupStripLayout.getSubStripArray()){
                        if(id == sub.stripIndex){
                            stripLayouts.add(sub);
                        }
                    }
                }else{
                    if (id == channelLayout.stripIndex) {
                        stripLayouts.add(channelLayout);
                    }
                }
            }
        }
        return stripLayouts;
    }

    public ChannelStrip2 getStereoPairStrip(ChannelStrip2 strip){
        StripInfo stripInfo = getStripById(strip.stripIndex);
        ChannelStrip2 pairStrip = null;
        if(stripInfo != null){
            int channelNo = stripInfo.channelNo;
            ChannelType channelType = stripInfo.channelType;
            String role = stripInfo.role;
            // A StereoL strip pairs with channelNo+1 and a StereoR strip with channelNo-1 of the
            // same channel type, e.g. StereoL on 3 looks for 4. Any other role returns null.
            if(role.equals("StereoL")){
                channelNo++;
            }else{
                if(!role.equals("StereoR")){
                    return pairStrip;
                }
                channelNo--;
            }
            for(ChannelStrip2 channelLayout:channelStripArray){
                // A top-level match returns at once. A group member match is only remembered, so a
                // later top-level match or a later group match replaces it.
                if(channelLayout.channelNo == channelNo && channelLayout.channelType == channelType){
                    return channelLayout;
                }
                if(channelLayout instanceof GroupStrip){
                    for(ChannelStrip2 sub:((GroupStrip) channelLayout).getSubStripArray()){
                        if(sub.channelNo == channelNo && sub.channelType == channelType){
                            pairStrip = sub;
                            break;
                        }
                    }
                }
            }
        }
        return pairStrip;
    }

    public String parameterAddressWithParameterType(ParameterType type, ChannelType channelType, int channelNo){
        String address = "";
        // Switches on the channel-type ordinal: ordinals 0 to 5 share the input handling, 6 and 8
        // have their own branches, and the rest return an empty string.
        switch (channelType.ordinal()){
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                // parameter ordinals below 5 address the input itself, 5 to 7 its send to the bus
                if(type.ordinal()<5){
                    address = jniGetParameterAddressInput(channelType.ordinal(), type.ordinal(),channelNo);
                }else if(type.ordinal()<8){
                    // Example: parameter ordinal 6 passes 1 as the to-bus parameter.
                    address = jniGetParameterAddressInputToBus(channelType.ordinal(),
                                                               type.ordinal()-5,
                                                               channelNo);
                }else if(type == ParameterType.ParameterTypeChLink){
                        int linkType;
                        // Only Input and StereoIn (link type 0) and MixBus (link type 1) have
                        // channel-link addresses; the break leaves the address empty for the rest.
                        if(channelType == ChannelType.EChannelTypeInput || channelType == ChannelType.EChannelTypeStereoIn){
                            linkType = 0;
                        }else if(channelType == ChannelType.EChannelTypeMixBus){
                            linkType = 1;
                        }else{
                            break;
                        }
                    address = jniGetParameterAddressChannelLink(linkType,channelType.ordinal(),channelNo);
                }
                break;
            case 6:
                // For this channel type, parameter ordinals below 5 have no address.
                if(type.ordinal()<5){
                    break;
                }else if(type.ordinal()<8){
                    // Parameter ordinals 5 to 7 map to ToBusParamType 0 to 2.
                    address = jniGetParameterAddressOutputToBus(ToBusParamType.values()[type.ordinal()-5].ordinal());
                }else if(type.ordinal()<= 18){
                    // Ordinals 8 to 18 map to MasterParameterType 0 to 10, with channelNo passed
                    // as the bus number, e.g. ordinal 10 passes 2.
                    address = jniGetParameterAddressOutput(MasterParameterType.values()[type.ordinal()-8].ordinal(),channelNo);
                }
                break;
            case 8:
                // Only parameter ordinals 20 and 21 resolve; any other leaves the address empty.
                switch (type.ordinal()){
                    case 20:
                        address = jniGetParameterAddressMixingMode();
                        break;
                    case 21:
                        address = jniGetParameterAddressPassword();
                        break;
                }
                break;
            default:
                break;
        }
        return address;
    }

    public void registerParameterObserver(String address,ParamsObserverInterface observer){
        jniRegisterParamsObserver(address,observer);
    }

    public void unregisterParameterObserver(String address,ParamsObserverInterface observer){
        // A null address is skipped instead of reaching native code.
        if(address != null){
            jniUnregisterParamsObserver(address,observer);
        }
    }

    public void registerMeterObserver(String address,MeterObserverInterface observer){
        jniRegisterMeterObserver(address, observer);
    }

    public void unregisterMeterObserver(String address,MeterObserverInterface observer){
        jniUnregisterMeterObserver(address, observer);
    }

    public void registerSceneObserver(SceneObserverInterface observer){
        jniRegisterSceneObserver(observer);
    }

    public void unregisterSceneObserver(SceneObserverInterface observer){
        jniUnregisterSceneObserver(observer);
    }

    public String receivedPassword(){
        return jniPassword();
    }

    public void sendGetValue(String address){
        // Sends a raw text command; no reply value is returned here.
        jniSendMessage("get "+address + "\n");
    }

    public void sendRawValueMessage(final String address, final int value){
        // When offline, the value goes straight into the native receive path as if the device had
        // sent it; when online, "set <address> <value>" is sent with a newline.
        if (getState() == AppConstants.ConnectionState.EConnectionOffline){
            jniValueDidReceive(address, value);
        }
        else {
            jniSendMessage(String.format("set %s %d%n", address,value));
        }
    }

    public String meterAddress(){
        return jniMeterAddress();
    }

    public void createOfflineStrips(){
        jniCreateOfflineStrips();
    }

    public void createNoGroupStrips(){
        jniCreateNoGroupStrips();
    }

    public void cancelToConnectDevice(){
        // Cleared first, so a pending retry timer or UI runnable finds it false and stops.
        isRetryToConnect = false;
        Log.d("Facade", TextHelper.startBuilder("CancelToConnectDevice:").append(isRetryToConnect).toString());
        // The meter stop is sent only when online, and before communication ends, while the
        // connection can still carry it.
        if(getState() == AppConstants.ConnectionState.EConnectionOnline){
            meterStop();
        }
        jniTerminateDeviceCommunication();
        // Drops every queued main-looper task, including pending observer updates and unhandled
        // messages.
        mHandler.removeCallbacksAndMessages(null);
        jniCancelToConnectDevice();
    }

    public void cancelToSynchronizing(){
        // Only cancels the native connect; unlike cancelToConnectDevice, it leaves meters, flags
        // and queued callbacks alone.
        jniCancelToConnectDevice();
    }

    public void startSyncWithDevice(){
        jniStartSyncWithDevice();
    }

    public void prepareSync(BusType type,int busNo){
        jniPrepareSync(type.ordinal(), busNo);
        // Stored because getBusRole and other paths read busNo and ebusType later.
        this.busNo = busNo;
        this.ebusType = type;
    }

    public void cleanObservers(){
    }

    public void removeStrip(int stripId){
        jniRemoveStrip(stripId);
    }

    public void removeGroups(ArrayList<Integer> group){
        int [] array = new int[group.size()];
        int i = 0;
        // Unboxed in list order; a null element throws NullPointerException.
        for(Integer integer :group){
            array[i]=integer;
            i++;
        }
        jniRemoveGroups(array);
    }

    public void removeEmptyGroup(){
        jniRemoveEmptyGroup();
    }

    public void replaceStrip(int stripInfoId,int prevStripInfoId,boolean intoGroup){
        jniReplaceStrip(stripInfoId,prevStripInfoId,intoGroup);
    }

    public void setPanlink(boolean isOn){
        jniSetPanLink(isOn);
    }

    public void setChannelType(int stripInfoId,ChannelType type){
        jniSetChannelType(stripInfoId,type.ordinal());
    }

    public boolean canEditFader(int stripInfoId){
        return jniCanEditFader(stripInfoId);
    }

    public boolean canEditSendOn(int stripInfoId){
        return jniCanEditSendOn(stripInfoId);
    }

    public boolean canEditPan(int stripInfoId){
        // Uses the Java-side modelName, so setModelName must run first.
        return jniCanEditPan(stripInfoId,modelName);
    }

    public void ssCurrent(){
        jnIssCurrent(modelName);
    }

    public void setStripRole(int strip,String role){
        jniSetStripRole(strip, role);
    }

    public void setStripIsStereo(int strip,boolean isStereo){
        jniSetStripIsStereo(strip, isStereo);
    }

    public void setStripType(int strip,StripType type){
        jniSetStripType(strip, type.ordinal());
    }

    public void setStripColor(int strip,StripColor color){
        jniSetStripColor(strip, color.ordinal());
    }

    public void setStripIconNo(int strip,ChannelIcon icon){
        jniSetStripIconNo(strip, icon.iconType.ordinal());
    }

    public void setStripCategory(int strip,String category){
        jniSetStripCategory(strip, category);
    }

    public void setStripID(int strip,String itemID){
        jniSetStripID(strip, itemID);
    }

    public void setChannelNo(int strip,int channelNo){
        jniSetChannelNo(strip, channelNo);
    }

    public void setModelName(String modelName){
        // Updates both copies together, so Java readers and native code see the same model.
        this.modelName = modelName;
        jniSetModelName(modelName);
    }

    public void setStripName(int strip,String name){
        jniSetStripName(strip, name);
    }

    //============================================================================
    // Modules
    public static class DiscoveredDevice{
        public String unitName;
        public String modelName;
        public String ipAddress;
        public String macAddress;
        public boolean sessionFull;
        /**
         * Ticks left before removal; each report sets it to 2, and timerForDeviceUpdate counts it
         * down.
         */
        public int timeToLive;
    }

    public class BusInfo{
        public BusType busType;
        /**
         * Position in the combined AUX, MIX, MATRIX list; busNo is the number within the bus's own
         * type.
         */
        public int busIndex = 0;
        public int busNo = 0;
        public String name = "";
        public String role = "Mono";
        public StripColor color = StripColor.Blue;
        public ChannelIcon iconType = ChannelIcon.blank;
        public boolean isSelected = false;
        /**
         * busInformation clears this for StereoR, surround roles and locked MATRIX buses.
         */
        public boolean isEditable = true;

        /**
         * Both halves of a stereo pair show the same pair. StereoL on busNo 0 gives "AUX1/2", and
         * StereoR on busNo 1 also gives "AUX1/2".
         */
        public String getDisplayName(){
            String prefix = "";
            switch (busType){
                case BusTypeAux:
                    prefix = "AUX";
                    break;
                case BusTypeMix:
                    prefix = "MIX";
                    break;
                case BusTypeMatrix:
                    prefix = "MTRX";
                    break;
            }
            String suffix;
            switch (role){
                case "StereoL":
                    suffix = String.format("%d/%d",busNo+1,busNo+2);
                    break;
                case "StereoR":
                    suffix = String.format("%d/%d",busNo,busNo+1);
                    break;
                default:
                    // Roles other than the stereo ones give a single number, e.g. MIX with busNo 2
                    // gives "MIX3".
                    suffix = String.format("%d",busNo+1);
                    break;
            }
            return TextHelper.concat(prefix,suffix);
        }
    }

    public static class StripInfo{
        /**
         * Only getMasterStrip fills this.
         */
        public String busType;
        public int stripInfoId = 0;
        public int channelNo = 0;
        public ChannelType channelType = ChannelType.EChannelTypeInput;
        public String name = "";
        public StripType stripType = StripType.EStripTypeChannel;
        public String  stripId = "";
        public StripColor stripColor = StripColor.Blue;
        public ChannelIcon iconType = ChannelIcon.blank;
        public String role = "Mono";
        public boolean isStereo = false;
        /**
         * Null for single strips. getChannelStrip sets it, possibly to an empty array, and
         * addStripInfo reads it for groups.
         */
        public StripInfo [] subStrips = null;

        public StripInfo(){
        }
    }

    //============================================================================
    // Observers
    public void registerConnectObserver(ConnectObserver connectObserver) {
        // A single slot: a new observer replaces the old one.
        this.connectObserver = connectObserver;
    }

    public void unregisterConnectObserver() {
        this.connectObserver = null;
    }

    /**
     * The facade calls these from main-looper dispatch or UI-thread runnables, except
     * clearDiscoveredDevice, which calls onDevicesUpdated on its caller's thread.
     */
    public interface ConnectObserver{
        void onDevicesUpdated();
        void onVersionError(String modelName);
        void onBusInfoUpdated();
        void onSyncCompleted();
        void onConnected();
    }

    //============================================================================
    // Accessor
    public boolean isResumeDataExist(){
        return isResumeDataExist;
    }

    public void setIsResumeDataExist(boolean isResumeDataExist){
        this.isResumeDataExist = isResumeDataExist;
    }

    public boolean isFaderKnob(){
        return faderKnob;
    }

    public void setFaderKnob(boolean faderKnob) {
        this.faderKnob = faderKnob;
    }

    public float getFaderSwipeValue(){
        return faderSwipeValue;
    }

    public void setFaderSwipeValue(float faderSwipeValue) {
        this.faderSwipeValue = faderSwipeValue;
    }

    public int getStripVectorSize(){
        return jniGetStripVectorSize();
    }

    public boolean isPasswordAvailable(){
        return jniIsPasswordAvailable();
    }

    public int getChannelCount() {
        return this.channelCount;
    }

    public void setChannelCount(int channelCount){
        this.channelCount = channelCount;
    }

    public int getChannelTextSize(){
        return channelTextSize;
    }

    public void setChannelTextSize(int channelTextSize) { this.channelTextSize = channelTextSize; }

    public String modelNameFromMacAddress(String macAddress){
        String model = "";
        for(int i=0;i<discoveredDevice.size();i++){
            DiscoveredDevice data = discoveredDevice.get(i);
            // Same rule as getUnitNameFromMacAddress: the first MAC match ends the search, and the
            // model is returned only for a four-part IP.
            if(data.macAddress.equals(macAddress)){
                String[] addressArray = data.ipAddress.split("\\.");
                if(addressArray.length == 4){
                    model = data.modelName;
                }
                break;
            }
        }
        return model;
    }

    public boolean sessionFullFromMacAddress(String macAddress){
        boolean full = false;
        for(int i=0;i<discoveredDevice.size();i++){
            DiscoveredDevice data = discoveredDevice.get(i);
            // Unlike the name and model lookups, this does not check the IP form; an unknown MAC
            // gives false.
            if(data.macAddress.equals(macAddress)){
                full = data.sessionFull;
                break;
            }
        }
        return full;
    }

    public boolean ipAddressFromMacAddress(String macAddress,char [] addressArray){
        boolean result = false;
        for (int i = 0;i<discoveredDevice.size();i++){
            DiscoveredDevice data = discoveredDevice.get(i);
            if(data.macAddress.equals(macAddress)){
                String[]addressList = data.ipAddress.split("\\.");
                if(addressList.length == 4){
                    for(int j=0;j<addressList.length;j++){
                        // Each dotted part is parsed as a decimal int and narrowed to char. A
                        // non-numeric part throws NumberFormatException, and addressArray needs at
                        // least four slots.
                        addressArray[j]=(char)Integer.parseInt(addressList[j]);
                    }
                    result = true;
                }
                break;
            }
        }
        return result;
    }

    public void createStripManager(BusType type){
        // Passes the Java-side modelName, so setModelName must run first.
        jniCreateStripManager(type.ordinal(), modelName);
    }

    public void deleteStripManager(){
        jniDeleteStripManager();
    }

    public ArrayList<Integer> getParentAllSelected(){
        ArrayList<Integer> stripIndexList = new ArrayList<>();
        for(ChannelStrip2 cr:channelStripArray) {
            // Returns, by stripIndex, the groups that are not themselves selected but whose every
            // member is, e.g. a group of three with all three members selecting.
            if (cr instanceof GroupStrip && !cr.selectionView.selecting) {
                GroupStrip parent = (GroupStrip) cr;
                int selectCount = 0;
                for (ChannelStrip2 sub: parent.getSubStripArray()) {
                    if (sub.selectionView.selecting) {
                        selectCount++;
                    }
                }
                if (selectCount == parent.getSubStripCount()) {
                    stripIndexList.add(parent.stripIndex);
                }
            }
        }
        return stripIndexList;
    }

    public int createGroup(String name, StripColor color, ChannelIcon icon, int anchorId, ArrayList<Integer> strips) {
        int[] list = new int[strips.size()];
        int i = 0;
        for(Integer integer:strips){
            list[i]=integer;
            i++;
        }
        // Colour and icon are passed as ordinals; the native result is returned unchanged.
        return jniCreateGroup(name, color.ordinal(), icon.iconType.ordinal(), anchorId, list);
    }

    public void moveStrips(ArrayList<Integer> groupArray, int beforeIndex){
        int[] list = new int[groupArray.size()];
        int i = 0;
        for(Integer integer:groupArray){
            list[i]=integer;
            i++;
        }
        jniMoveStrips(list,beforeIndex);
    }

    public void addStripInfo(StripInfo info) {
        if(info.stripType == StripType.EStripTypeGroup){
            StripInfo []subStrips = info.subStrips;
            // Group arrays hold size+1 slots. Slot 0 carries the group's type, colour, name and
            // icon, and slots 1 to size carry each member's type, channel type, number, id and
            // stereo flag, e.g. three members give four slots.
            int size = subStrips.length;
            int[] channelgroup_types = new int[size+1];
            int[] channel_types = new int[size+1];
            int[] channel_numbers = new int[size+1];
            String[] audioids = new String[size+1];
            String[] names = new String[size+1];
            int[] colorNumbers = new int[size+1];
            int[] iconTypes = new int[size+1];
            boolean[] isStereos = new boolean[size+1];

            // Slot 0's channel fields stay 0, null or false, and the members' name, colour and
            // icon slots stay null or 0.
            channelgroup_types[0]=info.stripType.ordinal();
            colorNumbers[0]=info.stripColor.colorId.ordinal();
            names[0]=info.name;
            iconTypes[0]=info.iconType.iconType.ordinal();
            int i=1;
            for(StripInfo strip:subStrips){
                channelgroup_types[i]=strip.stripType.ordinal();
                channel_types[i]=strip.channelType.ordinal();
                channel_numbers[i]=strip.channelNo;
                audioids[i]=strip.stripId;
                isStereos[i]=strip.isStereo;
                i++;
            }
            jniAddGroupStripInfo(channelgroup_types,channel_types,channel_numbers,audioids,names,colorNumbers
                                 ,iconTypes, isStereos);
        }else{
            // Single strips go through jniAddStripInfo without a name, colour or icon.
            jniAddStripInfo(info.stripType.ordinal(),info.channelType.ordinal(),info.channelNo, info.stripId, info.isStereo);
        }
    }

    public void updateChannelStripInfo() {
        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Set before the sync starts, so didSynchronizedDevice sees this sync type when
                // the synced message arrives.
                syncingType = SyncType.SyncingType_GroupInfoUpdate;
                startSyncWithDevice();
            }
        });
    }

    public void createMasterStrip(String name, String displayName, ChannelIcon icon,boolean isStereo, StripColor color){
        // Icon and colour are passed to native code as ordinals.
        jniCreateMasterStrip(name,displayName,icon.iconType.ordinal(),isStereo,color.ordinal());
    }

}

/*
 * Drives native-lib's network side against a ConsoleStandIn started anew for each test, calling
 * ControllerFacade the way the app does. The test object registers itself as the ConnectObserver
 * and records each callback as a string in a list. The parameter, meter and scene observers and
 * the overlay broadcast receiver record into lists the same way, so the assertions just poll those
 * lists. connect() repeats the app's detect-then-retryToConnect path, and connectAndSync() adds
 * the bus query, bus selection, observer registration and first sync. tearDown undoes all of this
 * on the shared singleton, then stops the console.
 */
package jp.co.dalratix.pa.monitormix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.mixer.strip.AppConstants.ConnectionState;
import app.mixer.strip.BusType;
import app.mixer.strip.ChannelType;
import app.mixer.strip.ConnectType;
import app.mixer.strip.ParameterType;
import app.mixer.strip.StripColor;
import app.mixer.strip.SyncType;
import console.ConsoleStandIn;

import java.net.BindException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * native-lib's network half against the console stand-in, through ControllerFacade as the app drives it: detection,
 * connection and password, bus information, sync, values, meters, scenes, and a dropped connection. The test is the
 * ConnectObserver (the screen itself is MixerScreenTest's).
 */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {
    static final ControllerFacade cf = ControllerFacade.getInstance();
    ConsoleStandIn console;
    Activity activity;
    String nameAddr, levelAddr;
    /** ConnectObserver calls, parameter updates ("address number text valid"), meter frames, scenes, overlays. */
    final List<String> calls = new ArrayList<>(), values = new ArrayList<>(), meters = new ArrayList<>(),
            scenes = new ArrayList<>(), overlays = Collections.synchronizedList(new ArrayList<>());

    final ControllerFacade.ConnectObserver observer = new ControllerFacade.ConnectObserver() {
        public void onDevicesUpdated() { calls.add("devices"); }
        public void onVersionError(String modelName) { calls.add("version"); }
        public void onBusInfoUpdated() { calls.add("businfo"); }
        public void onSyncCompleted() { calls.add("synced"); }
        public void onConnected() { calls.add("connected"); }
    };
    final ParamsObserverInterface params = (a, n, t, v) -> values.add(a + " " + n + " " + t + " " + v);
    final MeterObserverInterface meter = (a, l, r) -> meters.add(l + " " + r);
    final SceneObserverInterface scene = (no, name) -> scenes.add(no + " " + name);
    final BroadcastReceiver overlay = new BroadcastReceiver() {
        // Records the int extra as text, or "-1" if the intent lacks it.
        public void onReceive(Context c, Intent i) { overlays.add("" + i.getIntExtra("NotificationSyncingTypeKey", -1)); }
    };

    @Before
    public void setUp() {
        System.loadLibrary("native-lib");
        // A real Activity gives cf a Context for the local broadcasts and for resolving R.string
        // names.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        cf.setContext(activity);
        cf.registerConnectObserver(observer);
        // The singleton keeps devices found in earlier tests, so the list is cleared before and
        // after each test.
        cf.discoveredDevice.clear();
        LocalBroadcastManager.getInstance(activity).registerReceiver(overlay,
                new IntentFilter(activity.getString(R.string.NotificationSyncingOverlapAppear)));
    }

    @After
    public void tearDown() {
        // Detection and any reconnect loop are stopped before the strip manager is deleted and the
        // state forced offline, so nothing keeps working against a model that has gone.
        cf.terminateDeviceDetect();
        cf.cancelToConnectDevice();
        cf.deleteStripManager();
        cf.setState(ConnectionState.EConnectionOffline);
        // nameAddr is set only by connectAndSync, so its observers are unregistered only in tests
        // that registered them.
        if (nameAddr != null) {
            cf.unregisterParameterObserver(nameAddr, params);
            cf.unregisterParameterObserver(levelAddr, params);
            cf.unregisterMeterObserver(cf.meterAddress(), meter);
            cf.unregisterSceneObserver(scene);
        }
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(overlay);
        cf.unregisterConnectObserver();
        cf.discoveredDevice.clear();
        if (console != null) console.stop();
    }

    /**
     * Fails the test if the condition is not met within 10 s.
     */
    static void waitFor(BooleanSupplier done) { assertTrue(Looping.until(done, 10000)); }

    /** Starts the stand-in; while another test run holds UDP 54330, waits and tries again. */
    ConsoleStandIn start(ConsoleStandIn c) throws Exception {
        // Looping.until with a condition that never holds just waits the full 500 ms between
        // tries. A BindException is rethrown once 180 s have passed; any other exception
        // propagates at once.
        for (long end = System.currentTimeMillis() + 180000; ; Looping.until(() -> false, 500)) {
            try {
                // Stores the started console so tearDown can stop it even if the test fails later.
                return console = c.start();
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) throw e;
            }
        }
    }

    ControllerFacade.DiscoveredDevice detect() {
        cf.runDeviceDetect();
        waitFor(() -> !cf.discoveredDevice.isEmpty());
        return cf.discoveredDevice.get(0);
    }

    /** MixerSelectView's Connect: detection, then retryToConnect, until message 0. */
    void connect() {
        ControllerFacade.DiscoveredDevice d = detect();
        // The MAC address, connect type and model name must be set before retryToConnect, which
        // works from these fields.
        cf.macAddress = d.macAddress;
        cf.connectType = ConnectType.ConnectType_Default;
        cf.setModelName(d.modelName);
        cf.terminateDeviceDetect();
        cf.retryToConnect();
        waitFor(() -> calls.contains("connected"));
        // Once connected, the retry flag must be down, so no further attempts run.
        assertFalse(cf.isRetryToConnect);
    }

    /** Connect, bus information, AUX9/10 chosen (ConnectView.applyBusData), then MainMixerView's first sync. */
    void connectAndSync() {
        connect();
        cf.queryBusInformation();
        waitFor(() -> calls.contains("businfo"));
        // The bus choice follows the bus information reply. The observers are registered before
        // startSyncWithDevice so they receive the values the sync delivers.
        cf.prepareSync(BusType.BusTypeAux, 8);
        cf.createStripManager(BusType.BusTypeAux);
        nameAddr = cf.parameterAddressWithParameterType(ParameterType.ParameterTypeLabelName, ChannelType.EChannelTypeInput, 3);
        levelAddr = cf.parameterAddressWithParameterType(ParameterType.ParameterTypeLevel, ChannelType.EChannelTypeInput, 3);
        cf.registerParameterObserver(nameAddr, params);
        cf.registerParameterObserver(levelAddr, params);
        cf.registerMeterObserver(cf.meterAddress(), meter);
        cf.registerSceneObserver(scene);
        cf.syncingType = SyncType.SyncingType_DeviceConnect;
        cf.startSyncWithDevice();
        waitFor(() -> calls.contains("synced"));
    }

    @Test
    public void detectionListsTheConsole() throws Exception {
        start(new ConsoleStandIn().name("FOH Left").full(true));
        ControllerFacade.DiscoveredDevice d = detect();
        assertEquals("FOH Left", d.unitName);
        assertEquals("TF5", d.modelName);
        assertEquals("127.0.0.1", d.ipAddress);
        assertEquals("02:00:5e:00:00:01", d.macAddress);
        assertTrue(d.sessionFull);
        assertTrue(calls.contains("devices"));
        // a stop right after a restart (the app going to the background and back, then Connect) ends detection
        cf.terminateDeviceDetect();
        // Stops detection 20 ms after restarting it, then clears the list. If detection kept
        // running after that stop, the 2 s wait would refill the list.
        cf.runDeviceDetect();
        Looping.until(() -> false, 20);
        cf.terminateDeviceDetect();
        Looping.until(() -> false, 300);
        cf.discoveredDevice.clear();
        Looping.until(() -> false, 2000);
        assertTrue(cf.discoveredDevice.isEmpty());
    }

    @Test
    public void connectRejectsAWrongPasswordThenTakesTheRightOne() throws Exception {
        start(new ConsoleStandIn().password("1234"));
        connect();
        assertTrue(cf.isPasswordAvailable());
        // A wrong password is rejected without disturbing the right one, which still passes.
        assertFalse(cf.checkPassword("4321"));
        assertTrue(cf.checkPassword("1234"));
        // receivedPassword gives the console's password in the converted form that
        // checkConvertedPassword accepts, and an empty converted value is rejected.
        assertEquals("6b68696e", cf.receivedPassword());
        assertTrue(cf.checkConvertedPassword("6b68696e"));
        assertFalse(cf.checkConvertedPassword(""));
        // a password changed at the console keeps the snapshot, so MainMixerView can tell it changed
        String pw = cf.parameterAddressWithParameterType(ParameterType.ParameterTypePassword, ChannelType.EChannelTypeNetWork, 0);
        cf.registerParameterObserver(pw, params);
        console.password("5678");
        waitFor(() -> !values.isEmpty());
        cf.unregisterParameterObserver(pw, params);
        // The observer gets the new converted text in the string slot with 0 as the number.
        // checkConvertedPassword still matches only the old value.
        assertEquals(pw + " 0 6f6c6d62 1", values.get(0));
        assertFalse(cf.checkConvertedPassword("6f6c6d62"));
        assertTrue(cf.checkConvertedPassword("6b68696e"));
    }

    @Test
    public void busInformationListsAuxThenMixThenMatrix() throws Exception {
        // Counts of 10 aux, 2 mix and 2 matrix give 14 entries: AUX at 0 to 9, MIX at 10 and 11,
        // MTRX at 12 and 13. Aux label 8 is renamed before connecting.
        start(new ConsoleStandIn().counts(24, 10, 2, 2)).change("MIXER:Current/Aux/Label/Name/8", "Lead Vox");
        connect();
        assertFalse(cf.isPasswordAvailable());
        assertEquals("", cf.receivedPassword());
        cf.queryBusInformation();
        waitFor(() -> calls.contains("businfo"));
        assertEquals(24, cf.getChannelInformation().channelCount);
        assertEquals("SELECT AUX/MIX/MATRIX", cf.getSelectBusViewTitle());
        ControllerFacade.BusInfo[] buses = cf.busInformation();
        assertEquals(14, buses.length);
        assertEquals("Lead Vox", buses[8].name);
        assertEquals("AUX9/10", buses[8].getDisplayName());
        assertEquals(StripColor.Yellow, buses[8].color);
        assertTrue(buses[8].isEditable);
        // Index 9 is listed separately but not editable, while index 8 shows the pair name
        // AUX9/10.
        assertFalse(buses[9].isEditable);
        assertEquals("MIX1", buses[10].getDisplayName());
        assertEquals("MTRX1/2", buses[12].getDisplayName());
        for (ControllerFacade.BusInfo b : buses) assertNotNull(b.iconType);
        // a role changed at the console shows on the next query
        console.busRole("Aux", 0, "StereoL");
        cf.queryBusInformation();
        // Bus information is not pushed: the new role shows only after another query.
        waitFor(() -> cf.getBusData(0).role.equals("StereoL"));
    }

    @Test
    public void syncEndsOnlineWithMetersRunning() throws Exception {
        start(new ConsoleStandIn()).meter(100, 20);
        connectAndSync();
        assertEquals(ConnectionState.EConnectionOnline, cf.getState());
        assertEquals(SyncType.SyncingType_None, cf.syncingType);
        assertTrue(values.contains(nameAddr + " 0 ch4 0"));
        // Right after sync, the observer has the level as -32768 in both the number and text
        // slots.
        assertTrue(values.contains(levelAddr + " -32768 -32768 0"));
        // Metering is started for the chosen bus index 8 once sync completes.
        assertEquals("mtrstart MIXER:Current/Aux/Meter/8 30", console.awaitLine("mtrstart", 2000));
        waitFor(() -> meters.contains("100 20"));
        console.meter(200, 0);
        // A meter level of 200 sent by the console arrives at the observer as 127.
        waitFor(() -> meters.contains("127 0"));
    }

    @Test
    public void aSetComesBackToItsObserver() throws Exception {
        start(new ConsoleStandIn());
        connectAndSync();
        cf.sendRawValueMessage(levelAddr, -1000);
        // The set comes back from the console to the observer, and the console records the raw
        // value that was sent.
        waitFor(() -> values.contains(levelAddr + " -1000 -1000 1"));
        assertEquals(-1000, (int) console.lastSet(levelAddr));
        console.change(nameAddr, "Kick In");
        waitFor(() -> values.contains(nameAddr + " 0 Kick In 1"));
    }

    @Test
    public void scenesReachTheSceneObserverAndARecallResyncs() throws Exception {
        start(new ConsoleStandIn());
        connectAndSync();
        // Asks for the current scene, which reaches the scene observer and sets currentSceneBank
        // to "A1".
        cf.ssCurrent();
        waitFor(() -> scenes.contains("A01 Soundcheck"));
        assertEquals("A1", cf.currentSceneBank);
        console.broadcast("event recallstart");
        waitFor(() -> cf.isPresetRecall && overlays.contains("3"));
        console.recall("B", 1);
        // The recall triggers a second "sync " line to the console, counting the one from
        // connectAndSync. The wait lasts until syncingType is back to None.
        waitFor(() -> scenes.contains("B01 Rehearsal") && console.received().stream().filter(l -> l.startsWith("sync ")).count() == 2
                && cf.syncingType == SyncType.SyncingType_None);
        // Exactly two overlays with code 3 were posted during the recall.
        assertEquals("[3, 3]", overlays.toString());
        assertFalse(cf.isPresetRecall);
        assertEquals("B1", cf.currentSceneBank);
        // A scene change sent with false updates only the scene name. "synced" stays at one, so
        // the recall's resync never called onSyncCompleted.
        console.scene("B", 1, "Encore", false);
        waitFor(() -> scenes.contains("B01 Encore"));
        assertEquals(1, Collections.frequency(calls, "synced"));
    }

    @Test
    public void aDroppedConnectionReconnectsThroughTheRetryLoop() throws Exception {
        start(new ConsoleStandIn());
        connectAndSync();
        // The port is kept so the restarted console listens where the retry loop reconnects.
        int port = console.port();
        console.stop();
        // message 1: reconnecting overlay and a first retry, which finds nothing to connect to
        waitFor(() -> overlays.contains("5"));
        assertEquals(ConnectType.ConnectType_Reconnect, cf.connectType);
        assertTrue(cf.isRetryToConnect);
        // The 500 ms pause with no console lets the first retry fail before the console returns.
        Looping.until(() -> false, 500);
        start(new ConsoleStandIn().tcpPort(port));
        // the 5 s loop connects again: message 0 while Online syncs again and keeps the observers
        assertTrue(Looping.until(() -> Collections.frequency(calls, "connected") == 2, 15000));
        // The overlay codes must be one or more 5s followed by a single 1.
        assertTrue(overlays.toString(), overlays.toString().matches("\\[5(, 5)+, 1]"));
        assertEquals(SyncType.SyncingType_DeviceConnect, cf.syncingType);
        // Values are cleared so the check below proves the second sync delivered the label again.
        values.clear();
        cf.startSyncWithDevice();
        waitFor(() -> Collections.frequency(calls, "synced") == 2 && values.contains(nameAddr + " 0 ch4 0"));
        // a close the app makes itself posts no message 1
        int shown = overlays.size();
        // Ends the connection from the app side; after 500 ms the retry flag is down and no new
        // overlay was posted.
        cf.cancelToConnectDevice();
        Looping.until(() -> false, 500);
        assertFalse(cf.isRetryToConnect);
        assertEquals(shown, overlays.size());
    }
}

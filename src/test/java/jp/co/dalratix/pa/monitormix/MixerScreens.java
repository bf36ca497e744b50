/*
 * Drives the app the way a user does and puts everything back afterwards. An instance holds the
 * activity controllers, the connect view and the running ConsoleStandIn: openOffline or openOnline
 * builds ConnectActivity, picks a row and a bus, then builds MainActivity from the intent it
 * started. returnToSelect followed by connectOnline repeats the select step, and close must run
 * last. Static helpers read ControllerFacade's singleton, wait on the main looper and synthesise
 * taps, drags and alert presses.
 */
package jp.co.dalratix.pa.monitormix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import app.mixer.strip.AppConstants;
import app.mixer.strip.ChannelStrip2;
import console.ConsoleStandIn;

/** Opens the mixer screen as a user does (offline, or through the select screen with the stand-in) and leaves it clean. */
public class MixerScreens {
    /**
     * These are path prefixes for input-channel and Aux parameters; tests append the parameter
     * name and zero-based indices.
     */
    public static final String CH = "MIXER:Current/InCh/";
    public static final String AUX = "MIXER:Current/Aux/";
    public ActivityController<ConnectActivity> connect;
    public ActivityController<MainActivity> main;
    public ConnectView connectView;
    public ConsoleStandIn console;

    public static ControllerFacade cf() { return ControllerFacade.getInstance(); }
    public static ChannelStrip2 strip(int i) { return cf().channelStripArray.get(i); }
    public static String str(int id) { return RuntimeEnvironment.getApplication().getString(id); }
    public static boolean waitFor(BooleanSupplier c) { return Looping.until(c, 10000); }
    /** Runs the main looper's clock ms ahead (animations, delayed posts) in 10 ms steps, so at least ms pass for real too. */
    public static void idle(long ms) {
        // SystemClock here follows the looper clock, which Looping moves 10 ms per pass, so
        // idle(600) takes about 60 passes; the extra 60 s only bounds the real wait.
        long end = SystemClock.uptimeMillis() + ms;
        Looping.until(() -> SystemClock.uptimeMillis() >= end, ms + 60000);
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * The intent ConnectActivity started for MainActivity; returnToSelect hands it back as the
     * result.
     */
    public Intent mainIntent;
    /** The console's entry when the mixer was left (returnToSelect), before detection restarted. */
    public Object seen;

    /** The device is on Wi-Fi (Robolectric's default WifiInfo is not associated: the select screen would alert). */
    public MixerScreens() {
        WifiInfo info = ShadowWifiInfo.newInstance();
        // COMPLETED marks the supplicant as associated, and the info is then set on the app's
        // WifiManager.
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    MainMixerView openMain() {
        // Takes the MainActivity intent that ConnectActivity has just started, so it must follow
        // the click that starts it.
        mainIntent = shadowOf(connect.get()).getNextStartedActivity();
        main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup();
        return main.get().findViewById(R.id.main_base_layout);
    }

    void openConnect() {
        connect = Robolectric.buildActivity(ConnectActivity.class).setup();
        connectView = connect.get().findViewById(R.id.connect_base_layout);
    }

    /** ConnectActivity, Offline Demo, MainActivity. */
    public MainMixerView openOffline() {
        openConnect();
        // The offline button on the device list starts MainActivity with the demo.
        connectView.deviceListView.offlineButton.performClick();
        MainMixerView v = openMain();
        idle(300);
        return v;
    }

    /** Starts the stand-in; UDP 54330 may be held for a while by another test JVM on this host. */
    public ConsoleStandIn start(ConsoleStandIn c) throws Exception {
        // Makes up to 601 tries, 100 ms apart, about a minute in all, then rethrows the
        // BindException.
        for (int i = 0; ; i++) {
            try {
                return console = c.start();
            } catch (java.net.BindException e) {
                if (i == 600) throw e;
                Thread.sleep(100);
            }
        }
    }

    /** ConnectActivity, the stand-in's row, Connect, the password if asked, the bus named busName, Done: MainActivity synced. */
    public MainMixerView openOnline(String busName, String password) throws Exception {
        // A console that is already running is reused, so a test can start one with its own
        // settings first.
        if (console == null) start(new ConsoleStandIn());
        openConnect();
        return connectOnline(busName, password);
    }

    /** On the select screen already open (first time or back from the mixer): the stand-in's row, Connect, ... as openOnline. */
    public MainMixerView connectOnline(String busName, String password) throws Exception {
        ConnectView cv = connectView;
        // seen is null the first time, so any listing counts; after returnToSelect it is the entry
        // from before detection restarted.
        assertTrue(listedAgain(seen));
        click(cv.deviceListView.mixerList, 0);
        cv.deviceListView.connectButton.performClick();
        if (password != null) {
            assertTrue(waitFor(() -> str(R.string.passwordEnterPopupTitle).equals(alertTitle())));
            ((EditText) cv.dialog.findViewById(R.id.customDlg_pass)).setText(password);
            cv.dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        // Waits until the bus list is shown and its layout animation has ended, so the list is
        // ready for a click.
        assertTrue(waitFor(() -> cv.busListShown && !cv.layoutAnimating));
        int bus = 0;
        while (!cv.busSelectView.items.get(bus).name.equals(busName)) bus++;
        click(cv.busSelectView.busList, bus);
        cv.busSelectView.doneButton.performClick();
        MainMixerView v = openMain();
        // The screen is ready once ControllerFacade reports online and the progress dialog is
        // gone.
        assertTrue(waitFor(() -> cf().getState() == AppConstants.ConnectionState.EConnectionOnline && !v.progressDialog.isShowing()));
        idle(300);
        return v;
    }

    /** The first listed console's entry; each sighting replaces it with a new one. */
    public static Object sighting() {
        return cf().discoveredDevice.isEmpty() ? null : cf().discoveredDevice.get(0);
    }

    /**
     * After detection restarts, its first tick ages what was listed before and may drop it: waits, as a user
     * waits for the row, until the console is listed by a sighting newer than seen (the entry before the restart).
     */
    public boolean listedAgain(Object seen) {
        // Compared by identity: the same entry object means there has been no new sighting yet.
        return waitFor(() -> sighting() != null && sighting() != seen && !connectView.deviceListView.mixerItems.isEmpty());
    }

    public MainMixerView openOnline(String busName) throws Exception {
        return openOnline(busName, null);
    }

    /** Leaves as the app does (activities destroyed, native state reset), then drops what the singletons keep. */
    public void close() {
        try {
            // MainActivity goes first; device detection then stops before ConnectActivity is
            // destroyed.
            if (main != null) main.pause().stop().destroy();
            if (connect != null) {
                connectView.stopDeviceDetect();
                connect.pause().stop().destroy();
                // ControllerFacade and MainMixerView keep static state across tests, so
                // connection, strips, hide mode, receivers and discovered devices are reset by
                // hand.
                cf().cancelToConnectDevice();
                cf().setState(AppConstants.ConnectionState.EConnectionOffline);
                cf().clearStripInfo();
                cf().deleteStripManager();
                MainMixerView.setHideUnusedChannels(false);
                LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
                lbm.unregisterReceiver(connectView.notificationReceiver);
                lbm.unregisterReceiver(cf().mReceiver);
                cf().discoveredDevice.clear();
            }
        } finally {
            // This sits in finally so the console is stopped even when teardown throws, leaving
            // the port free for the next test's start.
            if (console != null) console.stop();
        }
    }

    public static void click(ListView list, int row) {
        // populateItems builds the rows so getChildAt(row) has a view to pass; the row number also
        // serves as the item id.
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(row), row, row);
    }

    public static void touch(View v, int action, float y) {
        // Down and event times are 0 and x is the view's centre; y is in the view's own
        // coordinates.
        MotionEvent e = MotionEvent.obtain(0, 0, action, v.getWidth() / 2f, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Drags v vertically from y by dy: down, move, up. */
    public static void drag(View v, float y, float dy) {
        touch(v, MotionEvent.ACTION_DOWN, y);
        touch(v, MotionEvent.ACTION_MOVE, y + dy);
        touch(v, MotionEvent.ACTION_UP, y + dy);
    }

    /** The title of the alert on screen, or null. */
    public static String alertTitle() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null || !d.isShowing() ? null : shadowOf(d).getTitle().toString();
    }

    /** Presses a button of the latest alert; its listener runs from the main looper. */
    public static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle(50);
    }

    /** MainActivity has finished: ConnectActivity gets its result (request 12345), as the select screen comes back. */
    public void returnToSelect() {
        // Mirrors MainActivity finishing; main is cleared so close does not destroy it a second
        // time.
        main.pause().stop().destroy();
        main = null;
        // Recorded before the result arrives, because the result restarts detection and
        // listedAgain must then see a newer entry.
        seen = sighting();
        shadowOf(connect.get()).receiveResult(mainIntent, Activity.RESULT_CANCELED, null);
        idle(50);
    }

    public void back() {
        // The key goes straight to MainActivity.onKeyDown, and idle(600) lets closing animations
        // finish.
        main.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle(600);
    }
}

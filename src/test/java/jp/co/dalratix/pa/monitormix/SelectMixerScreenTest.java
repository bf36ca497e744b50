/*
 * Drives the select-mixer screen end to end under Robolectric, with a ConsoleStandIn console
 * serving loopback sockets and the app's activities built by hand wherever the system would start
 * them. Each test goes through the shared MixerScreens `s`: open() starts the console and the
 * connect screen and waits for a listed row, then helpers click rows and buttons, type into the
 * password dialog, or bring up MainActivity from the intent ConnectActivity recorded. Assertions
 * read the ConnectView `cv` fields, the shared preferences and the console's client count. Order
 * matters throughout: a row must be listed before connectFirst(), and the bus list must have
 * finished sliding in before positions are read.
 */
package jp.co.dalratix.pa.monitormix;

import static jp.co.dalratix.pa.monitormix.MixerScreens.alertTitle;
import static jp.co.dalratix.pa.monitormix.MixerScreens.cf;
import static jp.co.dalratix.pa.monitormix.MixerScreens.click;
import static jp.co.dalratix.pa.monitormix.MixerScreens.idle;
import static jp.co.dalratix.pa.monitormix.MixerScreens.prefs;
import static jp.co.dalratix.pa.monitormix.MixerScreens.press;
import static jp.co.dalratix.pa.monitormix.MixerScreens.sighting;
import static jp.co.dalratix.pa.monitormix.MixerScreens.str;
import static jp.co.dalratix.pa.monitormix.MixerScreens.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.text.Layout;
import android.view.View;
import android.view.ViewGroup;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import app.mixer.strip.AppConstants.ConnectionState;
import app.mixer.strip.BusListItem;
import app.mixer.strip.ChannelInfo;
import app.mixer.strip.ConnectType;
import app.mixer.strip.MixerSelectView;
import app.mixer.strip.ProgressDialog.ProgressType;
import console.ConsoleStandIn;

/** The select-mixer screen from the app's start, with the console stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class SelectMixerScreenTest {
    /**
     * Equals the ConsoleStandIn default MAC, so saved resume data built with it points at the
     * console the tests start.
     */
    static final String MAC = "02:00:5e:00:00:01";
    MixerScreens s = new MixerScreens();
    ConnectView cv;

    /**
     * JUnit makes a new instance, and so a new MixerScreens, for every test; this runs after each
     * one, including failed ones.
     */
    @After
    public void tearDown() {
        s.close();
    }

    /**
     * Robolectric shadows this manager, so setWifiEnabled(false) on it is what the Wi-Fi check
     * sees.
     */
    static WifiManager wifi() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    /** The stand-in, then the select screen until the stand-in's console is listed. */
    void open(ConsoleStandIn console) throws Exception {
        s.start(console);
        s.openConnect();
        cv = s.connectView;
        // Fails the test if waitFor gives up before the first console row shows up, so no helper
        // below runs on an empty list.
        assertTrue(waitFor(() -> !cv.deviceListView.mixerItems.isEmpty()));
    }

    ChannelInfo row(int i) {
        return cv.deviceListView.mixerItems.get(i);
    }

    void connectFirst() {
        // The row is picked before Connect is pressed; Connect works on the current pick, so the
        // order cannot be swapped.
        click(cv.deviceListView.mixerList, 0);
        cv.deviceListView.connectButton.performClick();
    }

    /**
     * Fills the password field of the open dialog and presses OK, then idles 50 ms so the answer
     * (the bus list or an alert) has been handled before the caller checks alertTitle().
     */
    void typePassword(String password) {
        ((EditText) cv.dialog.findViewById(R.id.customDlg_pass)).setText(password);
        cv.dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(50);
    }

    boolean busListIn() {
        // Waits for both flags, so the X positions read afterwards are where the slide animation
        // ended, not mid-way.
        return waitFor(() -> cv.busListShown && !cv.layoutAnimating);
    }

    List<String> busNames() {
        List<String> names = new ArrayList<>();
        // Names come from the adapter items in list order, so a dropped or merged bus shows up as
        // a changed list.
        for (BusListItem item : cv.busSelectView.items) names.add(item.name);
        return names;
    }

    /** MainActivity was started for request 12345; it is brought up as the system would. */
    MainMixerView mixerOpened() {
        // Robolectric only records started activities, so the test takes the recorded intent and
        // builds MainActivity from it itself.
        ShadowActivity.IntentForResult started = shadowOf(s.connect.get()).getNextStartedActivityForResult();
        assertEquals(12345, started.requestCode);
        assertEquals(MainActivity.class.getName(), started.intent.getComponent().getClassName());
        s.mainIntent = started.intent;
        // setup() runs MainActivity through create, start and resume with that same intent, and
        // s.main and s.mainIntent keep it for later steps.
        s.main = Robolectric.buildActivity(MainActivity.class, started.intent).setup();
        return s.main.get().findViewById(R.id.main_base_layout);
    }

    /**
     * Writes the resume record the connect screen reads: unit name and model match the
     * ConsoleStandIn defaults, and mac, password, role and bus vary per test.
     */
    static void save(String mac, String password, String role, int bus) {
        prefs().edit().putString("UnitName", "Stage Console").putString("MACAddress", mac).putString("Password", password)
                .putString("BusRole", role).putString("Model", "TF5").putInt("MonitorBus", bus).commit();
    }

    void resume() {
        // Resume acts on the saved preferences, not on the row picked in the list.
        cv.deviceListView.resumeButton.performClick();
    }

    // ---- one test per job

    @Test
    public void launchShowsSplashThenFadesToSelectScreen() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // Main-looper time is paused under Robolectric, so idleFor moves the clock exactly:
        // nothing has started after 1400 ms, and ConnectActivity has started by 1500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        // getNextStartedActivity consumes the intent it returns, so the later call sees only what
        // started in the extra 100 ms.
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(ConnectActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
        // The fade pair is checked on the finishing splash, which is where
        // overridePendingTransition records it.
        assertEquals(R.anim.activity_close_enter_fade, shadowOf(splash.get()).getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.activity_close_exit_fade, shadowOf(splash.get()).getPendingTransitionExitAnimationResourceId());
        // The recorded intent is used so ConnectActivity starts exactly as the splash asked.
        s.connect = Robolectric.buildActivity(ConnectActivity.class, next).setup();
        s.connectView = s.connect.get().findViewById(R.id.connect_base_layout);
        assertEquals("SELECT MIXER", s.connectView.deviceListView.titleView.getText().toString());
        assertNull(alertTitle());
    }

    @Test
    public void findListsByNameMarksSessionFullDropsSilentConsoleAndAlertsWithoutWifi() throws Exception {
        open(new ConsoleStandIn());
        // a second console's discovery reply, as native-lib hands it over
        ControllerFacade.deviceDiscovered("Monitor Desk", "TF1", "127.0.0.2", "02:00:5e:00:00:02", true);
        // deviceDiscovered adds rows off the main thread, so the count is polled; the new console
        // sorts ahead of "Stage Console" by name.
        assertTrue(waitFor(() -> cv.deviceListView.mixerItems.size() == 2));
        assertEquals("Monitor Desk", row(0).title);
        assertEquals("Stage Console", row(1).title);
        assertEquals("TF5", row(1).subtitle);
        // Robolectric does not lay out list rows on its own; populateItems creates the child views
        // so the full-session mark can be read.
        shadowOf(cv.deviceListView.mixerList).populateItems();
        ImageView fullMark = cv.deviceListView.mixerList.getChildAt(0).findViewById(R.id.spacer);
        ImageView noMark = cv.deviceListView.mixerList.getChildAt(1).findViewById(R.id.spacer);
        // The discovery call passed true for a full session, so row 0 shows a bitmap while the
        // ConsoleStandIn row, started without full(true), shows none.
        assertNotNull(((BitmapDrawable) fullMark.getDrawable()).getBitmap());
        assertNull(((BitmapDrawable) noMark.getDrawable()).getBitmap());
        // the second console never answers again: gone after two 5.3 s ticks; the stand-in stays
        assertTrue(Looping.until(() -> cv.deviceListView.mixerItems.size() == 1, 15000));
        assertEquals("Stage Console", row(0).title);
        wifi().setWifiEnabled(false);
        // newIntent delivers onNewIntent to the running activity; with Wi-Fi now off, that check
        // raises the Wi-Fi alert.
        s.connect.newIntent(new Intent(s.connect.get(), ConnectActivity.class));
        assertEquals(str(R.string.wifiNotAvailablePopupTitle), alertTitle());
    }

    @Test
    public void connectAsksPasswordSlidesInEditableBusesAndBackAborts() throws Exception {
        open(new ConsoleStandIn().password("1234"));
        // in touch mode (graphicsMode=NATIVE) with no focus given here; Back aborts again after a second connect
        for (int round = 0; round < 2; round++) {
            connectFirst();
            // The connecting progress shows at once, before the console answers.
            assertTrue(cv.syncDialog.isShowing());
            assertEquals(ProgressType.EProgressTypeConnecting, cv.syncDialog.progressType);
            assertTrue(waitFor(() -> str(R.string.passwordEnterPopupTitle).equals(alertTitle())));
            typePassword("1234");
            assertTrue(busListIn());
            // After the slide the bus list sits at 0 and the device list is pushed left by the
            // whole screen width.
            assertEquals(0f, cv.busSelectView.getX(), 0f);
            assertEquals(-cv.getWidth(), cv.deviceListView.getX(), 0f);
            assertEquals("SELECT AUX/MIX/MATRIX", cv.busSelectView.titleView.getText().toString());
            // With the default counts (10 AUX, 2 MIX, 2 MATRIX), ConsoleStandIn gives AUX1 to AUX4
            // and both MIX buses mono and the rest StereoL/StereoR pairs, so each pair is one row:
            // 10 rows in all.
            assertEquals(List.of("AUX1", "AUX2", "AUX3", "AUX4", "AUX5/6", "AUX7/8", "AUX9/10", "MIX1", "MIX2", "MTRX1/2"), busNames());
            Object seen = sighting();
            // The first Back closes the bus list and keeps the activity; it also closes the TCP
            // session, which is why the client count below drops to 0.
            back();
            assertFalse(s.connect.get().isFinishing());
            assertFalse(cv.busListShown);
            assertTrue(waitFor(() -> s.console.clientCount() == 0 && !cv.layoutAnimating));
            assertEquals(0f, cv.deviceListView.getX(), 0f);
            // Detection is running again after the abort, which is what lets the console be listed
            // again.
            assertNotNull(cv.deviceListView.detectTimer);
            assertTrue(s.listedAgain(seen));
        }
        // with no bus list shown, Back leaves the app
        back();
        assertTrue(s.connect.get().isFinishing());
    }

    void back() {
        // Touch mode is asserted first so Back is always tested with no view in focus, the state
        // the loop above relies on.
        assertTrue(s.connect.get().getWindow().getDecorView().isInTouchMode());
        // Both key actions are sent, as a real key press does; Back handling on the key-up depends
        // on the down having been seen.
        s.connect.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        s.connect.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void choosingBusOpensMixerAndSavesConnectionAfterSync() throws Exception {
        open(new ConsoleStandIn());
        // A fresh run has no resume data, and the Resume label shows the dark grey rgb(70, 70, 70)
        // checked just below.
        assertFalse(cf().isResumeDataExist());
        assertEquals(Color.rgb(70, 70, 70), cv.deviceListView.resumeButton.getCurrentTextColor());
        connectFirst();
        assertTrue(busListIn());
        // Row 4 is AUX5/6, whose first bus is index 4 with role StereoL; that is what the saved
        // MonitorBus and BusRole show below.
        click(cv.busSelectView.busList, 4);
        cv.busSelectView.doneButton.performClick();
        assertTrue(cv.syncDialog.isShowing());
        assertEquals(ProgressType.EProgressTypeConnectingSync, cv.syncDialog.progressType);
        // The mixer activity must be built before the sync can finish and the resume record be
        // written.
        mixerOpened();
        assertTrue(waitFor(() -> cf().isResumeDataExist()));
        assertEquals(ConnectionState.EConnectionOnline, cf().getState());
        assertFalse(cv.syncDialog.isShowing());
        // Once resume data exists, Resume turns light grey rgb(172, 172, 172).
        assertEquals(Color.rgb(172, 172, 172), cv.deviceListView.resumeButton.getCurrentTextColor());
        assertEquals("Stage Console", prefs().getString("UnitName", null));
        assertEquals(MAC, prefs().getString("MACAddress", null));
        // The console has no password, and the saved password is then the empty string.
        assertEquals("", prefs().getString("Password", null));
        assertEquals("StereoL", prefs().getString("BusRole", null));
        assertEquals("TF5", prefs().getString("Model", null));
        assertEquals(4, prefs().getInt("MonitorBus", -1));
    }

    @Test
    public void resumeReconnectsToSavedConsoleAndBus() throws Exception {
        // The record is saved before open(), so the connect screen reads it at start and shows
        // Resume in light grey.
        save(MAC, ConsoleStandIn.converted("1234"), "StereoL", 4);
        open(new ConsoleStandIn().password("1234"));
        assertEquals(Color.rgb(172, 172, 172), cv.deviceListView.resumeButton.getCurrentTextColor());
        resume();
        assertTrue(cv.syncDialog.isShowing());
        // peek leaves the recorded intent in place, so mixerOpened() can still take it with
        // getNext.
        assertTrue(waitFor(() -> shadowOf(s.connect.get()).peekNextStartedActivityForResult() != null));
        // No password dialog was made: resume sends the saved password instead of asking.
        assertNull(cv.dialog);
        mixerOpened();
        // The mixer asks the console for the level of saved bus 4, which shows the resumed bus is
        // the one in use.
        assertNotNull(s.console.awaitLine("get MIXER:Current/Aux/Level/4", 5000));
        assertTrue(waitFor(() -> cf().getState() == ConnectionState.EConnectionOnline && !cv.syncDialog.isShowing()));
        assertEquals(ConnectType.ConnectType_Default, cv.connectType);
    }

    @Test
    public void offlineOpensDemoMixerWithoutConsole() throws Exception {
        open(new ConsoleStandIn());
        // Offline needs no console: detection stops and no TCP session is opened.
        cv.deviceListView.offlineButton.performClick();
        assertEquals(ConnectType.ConnectType_Offline, cf().connectType);
        assertNull(cv.deviceListView.detectTimer);
        mixerOpened();
        idle(300);
        assertTrue(cf().getStripVectorSize() > 0);
        assertEquals(ConnectionState.EConnectionOffline, cf().getState());
        // The demo strips come without any client connecting to the console.
        assertEquals(0, s.console.clientCount());
    }

    @Test
    public void returnFromMixerRestartsDetectionAndDropsStrips() throws Exception {
        MainMixerView mixer = s.openOnline("AUX1");
        cv = s.connectView;
        assertTrue(cf().getStripVectorSize() > 0);
        // Tapping the online indicator and confirming with OK ends the online session and finishes
        // MainActivity.
        mixer.headerView.getOnlineView().performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(s.main.get().isFinishing());
        // After returning, the strips are gone, the state is offline and no session or connect
        // attempt is left.
        s.returnToSelect();
        assertEquals(0, cf().getStripVectorSize());
        assertEquals(ConnectionState.EConnectionOffline, cf().getState());
        assertFalse(cv.mainViewOpen);
        assertFalse(cv.isConnectPending());
        assertEquals(0, s.console.clientCount());
        assertTrue(s.listedAgain(s.seen));
    }

    @Test
    public void backgroundAndLostConnectionReconnectThroughFacade() throws Exception {
        MainMixerView mixer = s.openOnline("AUX1");
        // Both activities go to the background, and the app closes its console session while they
        // are there.
        s.connect.pause().stop();
        s.main.pause().stop();
        assertTrue(waitFor(() -> s.console.clientCount() == 0));
        // Coming back shows Synchronizing until the new session is up again.
        s.main.restart().resume();
        assertTrue(mixer.progressDialog.isShowing());
        assertEquals(ProgressType.EProgressTypeSynchronizing, mixer.progressDialog.progressType);
        assertTrue(waitFor(() -> s.console.clientCount() == 1 && !mixer.progressDialog.isShowing()));
        // the console goes away: reconnect overlay, then a retry every 5 s until it is back
        int port = s.console.port();
        // The port is read first so the replacement console can take the same TCP port.
        s.console.stop();
        assertTrue(waitFor(() -> mixer.progressDialog.isShowing()));
        long lost = System.currentTimeMillis();
        assertEquals(ProgressType.EProgressTypeReconnecting, mixer.progressDialog.progressType);
        // udpPort(0) puts discovery on a free ephemeral port rather than 54330, while
        // tcpPort(port) reuses the lost console's TCP port.
        s.start(new ConsoleStandIn().tcpPort(port).udpPort(0));
        // No client within 3.5 s of the overlay, then one within a further 4 s: the retry falls
        // between about 3.5 s and 7.5 s after the loss, which holds for a 5 s retry.
        assertFalse(Looping.until(() -> s.console.clientCount() > 0, lost + 3500 - System.currentTimeMillis()));
        assertTrue(Looping.until(() -> s.console.clientCount() > 0, 4000));
        assertTrue(waitFor(() -> !mixer.progressDialog.isShowing()));
        assertEquals(ConnectionState.EConnectionOnline, cf().getState());
    }

    // ---- the rules these jobs rest on

    @Test
    public void passwordMustBeFourMatchingCharactersAndCancelDropsAttempt() throws Exception {
        open(new ConsoleStandIn().password("1234"));
        connectFirst();
        assertTrue(waitFor(() -> str(R.string.passwordEnterPopupTitle).equals(alertTitle())));
        // "123" is too short and "1235" has the right length but the wrong digits; each gets the
        // password alert, and OK brings back the entry dialog.
        for (String wrong : new String[] {"123", "1235"}) {
            typePassword(wrong);
            assertEquals(wrong, str(R.string.passwordAlertPopupTitle), alertTitle());
            press(AlertDialog.BUTTON_POSITIVE);
            assertEquals(str(R.string.passwordEnterPopupTitle), alertTitle());
        }
        // No bus info has been asked for while the password is wrong; the 100 ms wait is only a
        // short look.
        assertNull(s.console.awaitLine("businfo", 100));
        Object seen = sighting();
        // Cancel drops the attempt: the session closes and detection starts again, so a second
        // Connect with the right password still works.
        cv.dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(waitFor(() -> s.console.clientCount() == 0));
        assertNotNull(cv.deviceListView.detectTimer);
        assertTrue(s.listedAgain(seen));
        connectFirst();
        assertTrue(waitFor(() -> str(R.string.passwordEnterPopupTitle).equals(alertTitle())));
        typePassword("1234");
        assertTrue(busListIn());
    }

    @Test
    public void sessionFullConsoleIsRefusedOnConnectAndResume() throws Exception {
        // The saved MAC is the full console's, so Resume hits the same refusal as Connect.
        save(MAC, "", "Mono", 0);
        open(new ConsoleStandIn().full(true));
        assertTrue(row(0).sessionFull);
        connectFirst();
        assertEquals(str(R.string.sessionFullAlertPopupTitle), alertTitle());
        press(AlertDialog.BUTTON_POSITIVE);
        resume();
        assertEquals(str(R.string.sessionFullAlertPopupTitle), alertTitle());
        // After the refusals no session was ever opened and no connect is left pending.
        idle(300);
        assertEquals(0, s.console.clientCount());
        assertFalse(cv.isConnectPending());
    }

    @Test
    public void busListHoldsOnlyEditableBusesAndDoneTakesTheListedOne() throws Exception {
        ConsoleStandIn console = new ConsoleStandIn();
        // Giving AUX1 the role SurrL takes it out of the list, leaving only buses the app can
        // edit.
        console.busRole("Aux", 0, "SurrL");
        open(console);
        connectFirst();
        assertTrue(busListIn());
        assertEquals(List.of("AUX2", "AUX3", "AUX4", "AUX5/6", "AUX7/8", "AUX9/10", "MIX1", "MIX2", "MTRX1/2"), busNames());
        // Done stays disabled until a row is picked.
        assertFalse(cv.busSelectView.doneButton.isEnabled());
        // Row 3 is now AUX5/6, because AUX1 has gone; its first bus is index 4, role StereoL,
        // which is what pendingBusNo and pendingBusRole hold after Done.
        click(cv.busSelectView.busList, 3);
        assertTrue(cv.busSelectView.doneButton.isEnabled());
        cv.busSelectView.doneButton.performClick();
        assertEquals(4, cv.pendingBusNo);
        assertEquals("StereoL", cv.pendingBusRole);
    }

    @Test
    public void consoleWithoutBusesShowsFailedToConnect() throws Exception {
        // 16 inputs and no AUX, MIX or MATRIX buses: there is nothing to list, so the connect
        // fails.
        open(new ConsoleStandIn().counts(16, 0, 0, 0));
        connectFirst();
        assertTrue(waitFor(() -> str(R.string.failedToConnectPopupTitle).equals(alertTitle())));
        assertFalse(cv.busListShown);
        assertFalse(cv.syncDialog.isShowing());
    }

    @Test
    public void tooOldConsoleShowsVersionError() throws Exception {
        // "0.9" is below the ConsoleStandIn default of "4.0"; the app refuses the console, closes
        // the session and resumes detection.
        open(new ConsoleStandIn().version("0.9"));
        connectFirst();
        assertTrue(waitFor(() -> str(R.string.firmVersionErrorPopupTitle).equals(alertTitle())));
        assertFalse(cv.syncDialog.isShowing());
        assertTrue(waitFor(() -> s.console.clientCount() == 0));
        assertNotNull(cv.deviceListView.detectTimer);
    }

    @Test
    public void resumeRefusesChangedPasswordChangedRoleAndUnseenConsole() throws Exception {
        // The saved password is the converted form of "1111" while the console expects "1234", so
        // Resume gets the password alert and the session closes.
        save(MAC, ConsoleStandIn.converted("1111"), "Mono", 0);
        open(new ConsoleStandIn().password("1234"));
        resume();
        assertTrue(waitFor(() -> str(R.string.passwordAlertPopupTitle).equals(alertTitle())));
        assertTrue(waitFor(() -> s.console.clientCount() == 0));
        Object seen = sighting();
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(cv.syncDialog.isShowing());
        // Password now right but role StereoL for bus 0, which ConsoleStandIn makes Mono, so the
        // next Resume gets the bus-role alert.
        save(MAC, ConsoleStandIn.converted("1234"), "StereoL", 0);
        // Three seconds of main-looper time let detection list the console again before the next
        // Resume.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(s.listedAgain(seen));
        resume();
        assertTrue(waitFor(() -> str(R.string.busRoleIncorrectPopupTitle).equals(alertTitle())));
        seen = sighting();
        press(AlertDialog.BUTTON_POSITIVE);
        // A MAC no console announces: Resume gets the IP-address alert and starts no activity.
        save("02:00:5e:00:00:09", "", "Mono", 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(s.listedAgain(seen));
        resume();
        assertEquals(str(R.string.incorrectIPAddressPopupTitle), alertTitle());
        assertNull(shadowOf(s.connect.get()).getNextStartedActivity());
    }

    @Test
    public void backgroundOnSelectScreenDropsPendingConnect() throws Exception {
        open(new ConsoleStandIn().password("1234"));
        connectFirst();
        assertTrue(waitFor(() -> str(R.string.passwordEnterPopupTitle).equals(alertTitle())));
        // Going to the background with the password dialog open closes it, stops detection, drops
        // the pending connect and closes the session.
        s.connect.pause().stop();
        assertNull(alertTitle());
        assertNull(cv.deviceListView.detectTimer);
        assertFalse(cv.isConnectPending());
        assertTrue(waitFor(() -> s.console.clientCount() == 0));
        Object seen = sighting();
        // Resuming starts detection again without a progress dialog, and a new Connect asks for
        // the password afresh.
        s.connect.restart().resume();
        assertFalse(cv.syncDialog.isShowing());
        assertNotNull(cv.deviceListView.detectTimer);
        assertTrue(waitFor(() -> !cv.layoutAnimating));
        assertTrue(s.listedAgain(seen));
        connectFirst();
        assertTrue(waitFor(() -> str(R.string.passwordEnterPopupTitle).equals(alertTitle())));
    }

    /** Labels and highlights read in full, with real text metrics (robolectric.properties: graphicsMode=NATIVE): a phone in portrait, a landscape screen, a tablet (sw600dp). */
    @Test
    public void buttonLabelsReadInFullAndPickedRowsAreHighlightedWhole() throws Exception {
        for (String screen : new String[] {"w360dp-h640dp-port", "w820dp-h480dp-land", "w600dp-h960dp-port"}) {
            // Qualifiers apply to activities created after this call, which is why each round
            // closes s and builds a new MixerScreens before opening anything.
            RuntimeEnvironment.setQualifiers(screen);
            s.close();
            s = new MixerScreens();
            open(new ConsoleStandIn());
            MixerSelectView d = cv.deviceListView;
            click(d.mixerList, 0);
            idle(50);
            assertHighlightedWhole(d.mixerList.getChildAt(0));
            connectFirst();
            assertTrue(busListIn());
            click(cv.busSelectView.busList, 1);
            idle(50);
            assertHighlightedWhole(cv.busSelectView.busList.getChildAt(1));
            // Each button's text must fit its height, lie inside its bar and fit its width on
            // every line; only the Offline label may wrap.
            for (TextView b : List.of(d.offlineButton, d.connectButton, d.resumeButton, cv.busSelectView.cancelButton, cv.busSelectView.doneButton)) {
                Layout l = b.getLayout();
                ViewGroup bar = (ViewGroup) b.getParent();
                String at = screen + " " + b.getText();
                assertTrue(at, l.getHeight() <= b.getHeight() && b.getTop() >= 0 && b.getBottom() <= bar.getHeight() && b.getRight() <= bar.getWidth());
                for (int i = 0; i < l.getLineCount(); i++) assertTrue(at, l.getLineWidth(i) <= b.getWidth());
                if (b != d.offlineButton) assertEquals(at, 1, l.getLineCount());
            }
            // Every bus row's number and name must read on one line within the row.
            for (int i = 0; i < cv.busSelectView.busList.getChildCount(); i++) {
                View row = cv.busSelectView.busList.getChildAt(i);
                assertInFull(screen, row.findViewById(R.id.busId));
                assertInFull(screen, row.findViewById(R.id.busName));
            }
            // the settings sliders' value labels, each value in turn
            s.close();
            s = new MixerScreens();
            // The settings sliders live in the mixer, so the same screen size is tried on the
            // offline mixer.
            MainMixerView mixer = s.openOffline();
            mixer.headerView.settingsButton.performClick();
            idle(300);
            // Rows 1 to 3 of the settings list hold sliders; each step from max down to 0 is set
            // and given 20 ms to update its label.
            for (int i = 1; i <= 3; i++) {
                SettingSliderWidget w = mixer.settingsView.getSettingList().getChildAt(i).findViewById(R.id.sliderWidget);
                for (int value = w.slider.getMax(); value >= 0; value--) {
                    w.slider.setProgress(value);
                    idle(20);
                    assertInFull(screen, w.valueText);
                }
            }
        }
    }

    /**
     * A label reads in full when it takes one line, that line fits the width left after padding,
     * and the view ends inside its parent.
     */
    static void assertInFull(String screen, TextView t) {
        Layout l = t.getLayout();
        String at = screen + " " + t.getText();
        assertEquals(at, 1, l.getLineCount());
        assertTrue(at, l.getLineWidth(0) <= t.getWidth() - t.getTotalPaddingLeft() - t.getTotalPaddingRight() && t.getRight() <= ((View) t.getParent()).getWidth());
    }

    /**
     * A picked row counts as highlighted whole when its background image has a drawable and is
     * exactly as tall as the row.
     */
    static void assertHighlightedWhole(View row) {
        ImageView background = row.findViewById(R.id.backgroundImage);
        assertNotNull(background.getDrawable());
        assertEquals(row.getHeight(), background.getHeight());
    }
}

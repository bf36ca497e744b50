/*
 * Drives the app from its launcher intent up to the mixer-selection screen under Robolectric, with
 * a ConsoleStandIn serving on loopback, and prints what each screen shows. The shadow Wi-Fi state
 * is set first. Then the splash activity is built, the main looper is advanced 1.5 s so the splash
 * hands off, and the activity it started is built in turn. The ConnectActivity's device list is
 * polled until the console appears. The finally block stops device detection and the console even
 * when an assertion fails.
 */
package jp.co.dalratix.pa.monitormix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.mixer.strip.ChannelInfo;
import console.ConsoleStandIn;

/**
 * The start (README): the app from its launcher activity in Robolectric, the console stand-in on loopback, up to the
 * select-mixer screen with the stand-in's console listed. Not a test of the suite (its name matches no surefire
 * include); run it with: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Enables the shadow Wi-Fi and gives it connection info whose supplicant state is
        // COMPLETED, all before any activity is built.
        wifi.setWifiEnabled(true);
        WifiInfo info = org.robolectric.shadows.ShadowWifiInfo.newInstance();
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);
        ConsoleStandIn console = new ConsoleStandIn().start();
        System.out.println("console stand-in on 127.0.0.1: tcp " + console.port() + ", udp 54330");
        // Stays null until the connect screen is built, so the finally block skips
        // stopDeviceDetect when the run fails earlier.
        ActivityController<ConnectActivity> connect = null;
        try {
            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup();
            System.out.println("SplashActivity shown (launcher " + launcher.getComponent().getShortClassName() + ")");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            // Only reads what the splash has already started; without the 1.5 s idle above this
            // would be null and the assert below would fail.
            Intent next = shadowOf(splash.get()).getNextStartedActivity();
            assertTrue(next != null && splash.get().isFinishing());
            connect = Robolectric.buildActivity(ConnectActivity.class, next).setup();
            ConnectView view = connect.get().findViewById(R.id.connect_base_layout);
            System.out.println("ConnectActivity shown after 1.5 s (fade), title " + view.deviceListView.titleView.getText());
            // Looping.until must see the device list filled within its 10000 limit; an empty list
            // fails the run here.
            assertTrue(Looping.until(() -> !view.deviceListView.mixerItems.isEmpty(), 10000));
            for (ChannelInfo item : view.deviceListView.mixerItems) {
                System.out.println("console listed: " + item.title + " " + item.subtitle + (item.sessionFull ? " (session full)" : ""));
            }
            System.out.println("Connect " + (view.deviceListView.connectButton.isEnabled() ? "enabled" : "waits for a row")
                    + ", Resume " + (ControllerFacade.getInstance().isResumeDataExist() ? "active" : "inactive") + ", Offline Demo ready");
        } finally {
            // Detection is stopped only when a connect screen exists, and the console is stopped
            // in every case.
            if (connect != null) {
                ((ConnectView) connect.get().findViewById(R.id.connect_base_layout)).stopDeviceDetect();
            }
            console.stop();
        }
    }
}

package jp.co.dalratix.pa.monitormix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowAlertDialog;

import app.mixer.strip.AppConstants;
import console.ConsoleStandIn;

@RunWith(RobolectricTestRunner.class)
public class H7Scratch {
    ConsoleStandIn console;
    ActivityController<ConnectActivity> connect;
    ConnectView view;

    @Before public void up() {
        ShadowLog.stream = System.out;
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new android.app.Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(android.app.Activity a, android.os.Bundle b) {}
            public void onActivityStarted(android.app.Activity a) { System.out.println("H7 started " + a.getClass().getSimpleName()); }
            public void onActivityResumed(android.app.Activity a) {}
            public void onActivityPaused(android.app.Activity a) {}
            public void onActivityStopped(android.app.Activity a) { System.out.println("H7 stopped " + a.getClass().getSimpleName()); }
            public void onActivitySaveInstanceState(android.app.Activity a, android.os.Bundle b) {}
            public void onActivityDestroyed(android.app.Activity a) {}
        });
        WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wm).setConnectionInfo(info);
    }

    @After
    public void tearDown() {
        if (connect == null) { if (console != null) console.stop(); return; }
        ControllerFacade cf = ControllerFacade.getInstance();
        cf.terminateDeviceDetect();
        cf.cancelToConnectDevice();
        cf.deleteStripManager();
        cf.setState(AppConstants.ConnectionState.EConnectionOffline);
        if (console != null) console.stop();
        view.stopDeviceDetect();
        androidx.localbroadcastmanager.content.LocalBroadcastManager lbm = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        lbm.unregisterReceiver(view.notificationReceiver);
        lbm.unregisterReceiver(cf.mReceiver);
        if (main != null) main.pause().stop().destroy();
        connect.pause().stop().destroy();
        cf.discoveredDevice.clear();
    }

    static class SC { ConsoleStandIn c; SC(ConsoleStandIn c){this.c=c;} 
        ConsoleStandIn start2() throws Exception { for (int i = 0; ; i++) { try { return c.start(); } catch (java.net.BindException e) { if (i > 300) throw e; Thread.sleep(200); } } }
        SC password(String p){c.password(p);return this;} SC full(boolean f){c.full(f);return this;} SC counts(int a,int b,int d,int e){c.counts(a,b,d,e);return this;}
        SC version(String v){c.version(v);return this;} SC tcpPort(int p){c.tcpPort(p);return this;} SC udpPort(int p){c.udpPort(p);return this;} }
    static SC sc(ConsoleStandIn c) { return new SC(c); }
    void open() throws Exception {
        connect = Robolectric.buildActivity(ConnectActivity.class).setup();
        view = connect.get().findViewById(R.id.connect_base_layout);
        assertTrue(Looping.until(() -> !view.deviceListView.mixerItems.isEmpty(), 10000));
    }
    void clickConnect() {
        shadowOf(view.deviceListView.mixerList).performItemClick(0);
        view.deviceListView.connectButton.performClick();
    }
    static String title(AlertDialog d) { return d == null ? "null" : (d.isShowing() ? "" : "(hidden)") + shadowOf(d).getTitle(); }
    void p(String s) { System.out.println("H7 " + s + " | dialog=" + title(view.dialog) + " sync=" + view.syncDialog.isShowing() + " bus=" + view.busListShown + " pend=" + view.isConnectPending()); }

    ActivityController<MainActivity> main;
    void toMixer() {
        Looping.until(() -> view.busListShown && !view.layoutAnimating, 5000);
        shadowOf(view.busSelectView.busList).performItemClick(0);
        view.busSelectView.doneButton.performClick();
        Intent next = shadowOf(connect.get()).getNextStartedActivity();
        connect.pause();
        main = Robolectric.buildActivity(MainActivity.class, next).setup();
        connect.stop();
        assertTrue(Looping.until(() -> ControllerFacade.getInstance().isResumeDataExist() && !view.syncDialog.isShowing(), 10000));
    }
    void back() {
        main.pause();
        connect.restart();
        shadowOf(connect.get()).receiveResult(new Intent(connect.get(), MainActivity.class), 0, null);
        connect.resume();
        main.stop().destroy();
        main = null;
        Looping.until(() -> false, 300);
    }
    static String prefs(Context c) { return android.preference.PreferenceManager.getDefaultSharedPreferences(c).getAll().toString(); }

    @Test public void resume() throws Exception {
        console = sc(new ConsoleStandIn()).password("1234").start2();
        open();
        clickConnect();
        Looping.until(() -> view.dialog != null && view.dialog.isShowing(), 5000);
        ((EditText) view.dialog.findViewById(R.id.customDlg_pass)).setText("1234");
        view.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        toMixer();
        p("in mixer prefs=" + prefs(connect.get()) + " strips=" + ControllerFacade.getInstance().getStripVectorSize());
        back();
        p("back strips=" + ControllerFacade.getInstance().getStripVectorSize() + " state=" + ControllerFacade.getInstance().getState() + " detect=" + (view.deviceListView.detectTimer != null) + " clients=" + console.clientCount());
        Looping.until(() -> !view.deviceListView.mixerItems.isEmpty(), 5000);
        view.deviceListView.resumeButton.performClick();
        p("resume clicked");
        Intent[] next = new Intent[1];
        Looping.until(() -> (next[0] = shadowOf(connect.get()).getNextStartedActivity()) != null, 5000);
        p("resume -> " + next[0] + " busNo=" + view.pendingBusNo);
        connect.pause();
        main = Robolectric.buildActivity(MainActivity.class, next[0]).setup();
        connect.stop();
        Looping.until(() -> !view.syncDialog.isShowing(), 5000);
        p("resumed state=" + ControllerFacade.getInstance().getState());
        // background / foreground
        main.pause().stop();
        Looping.until(() -> false, 500);
        p("background clients=" + console.clientCount());
        main.restart().resume();
        Looping.until(() -> false, 200);
        MainMixerView mv = main.get().findViewById(R.id.main_base_layout);
        System.out.println("H7 main overlay " + mv.progressDialog.isShowing() + " " + mv.progressDialog.progressType);
        Looping.until(() -> console.clientCount() > 0 && !mv.progressDialog.isShowing(), 5000);
        System.out.println("H7 main overlay after " + mv.progressDialog.isShowing() + " clients=" + console.clientCount() + " state " + ControllerFacade.getInstance().getState());
        // lost connection
        int port = console.port();
        console.stop();
        Looping.until(() -> mv.progressDialog.isShowing(), 3000);
        System.out.println("H7 lost overlay " + mv.progressDialog.isShowing() + " " + mv.progressDialog.progressType);
        console = sc(new ConsoleStandIn()).password("1234").tcpPort(port).udpPort(0).start2();
        long t0 = System.currentTimeMillis();
        Looping.until(() -> console.clientCount() > 0, 8000);
        System.out.println("H7 reconnected after ms " + (System.currentTimeMillis() - t0));
        Looping.until(() -> !mv.progressDialog.isShowing(), 5000);
        System.out.println("H7 lost overlay after " + mv.progressDialog.isShowing());
    }

    @Test public void resumeWrong() throws Exception {
        android.content.SharedPreferences.Editor e = android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        e.putString("UnitName", "Stage Console").putString("MACAddress", "02:00:5e:00:00:01").putString("Password", ConsoleStandIn.converted("1111"))
         .putString("BusRole", "Mono").putString("Model", "TF5").putInt("MonitorBus", 0).commit();
        console = sc(new ConsoleStandIn()).password("1234").start2();
        open();
        view.deviceListView.resumeButton.performClick();
        Looping.until(() -> false, 1500);
        p("resume wrong pw clients=" + console.clientCount());
        view.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Looping.until(() -> false, 300);
        e.putString("Password", ConsoleStandIn.converted("1234")).putString("BusRole", "StereoL").commit();
        view.deviceListView.resumeButton.setEnabled(true);
        view.deviceListView.resumeButton.performClick();
        Looping.until(() -> false, 1500);
        p("resume wrong role clients=" + console.clientCount());
    }

    @Test public void offline() throws Exception {
        console = sc(new ConsoleStandIn()).start2();
        open();
        view.deviceListView.offlineButton.performClick();
        Intent next = shadowOf(connect.get()).getNextStartedActivity();
        p("offline -> " + next + " detect=" + (view.deviceListView.detectTimer != null));
        connect.pause();
        main = Robolectric.buildActivity(MainActivity.class, next).setup();
        connect.stop();
        Looping.until(() -> false, 500);
        System.out.println("H7 strips " + ControllerFacade.getInstance().getStripVectorSize());
        back();
        p("back from offline strips=" + ControllerFacade.getInstance().getStripVectorSize());
    }

    @Test public void find() throws Exception {
        console = sc(new ConsoleStandIn()).start2();
        open();
        ControllerFacade.deviceDiscovered("Monitor Desk", "TF1", "127.0.0.2", "02:00:5e:00:00:02", true);
        Looping.until(() -> view.deviceListView.mixerItems.size() == 2, 3000);
        for (app.mixer.strip.ChannelInfo i : view.deviceListView.mixerItems) System.out.println("H7 item " + i.title + " full=" + i.enabled);
        long t0 = System.currentTimeMillis();
        Looping.until(() -> view.deviceListView.mixerItems.size() == 1, 15000);
        System.out.println("H7 dropped after " + (System.currentTimeMillis() - t0) + " " + view.deviceListView.mixerItems.get(0).title);
        WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(false);
        connect.newIntent(new Intent());
        p("wifi off");
    }
}

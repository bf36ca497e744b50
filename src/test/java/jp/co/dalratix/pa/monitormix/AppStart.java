package jp.co.dalratix.pa.monitormix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.mixer.strip.ChannelInfo;
import console.ConsoleStandIn;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        ConsoleStandIn console = new ConsoleStandIn().start();
        try {
            ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
            System.out.println("SplashActivity shown");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            Intent next = shadowOf(splash.get()).getNextStartedActivity();
            ActivityController<ConnectActivity> connect = Robolectric.buildActivity(ConnectActivity.class, next).setup();
            System.out.println("ConnectActivity shown");
            ConnectView view = connect.get().findViewById(R.id.connect_base_layout);
            assertTrue(Looping.until(() -> !view.deviceListView.mixerItems.isEmpty(), 10000));
            for (ChannelInfo item : view.deviceListView.mixerItems) {
                System.out.println("console listed: " + item.title + " " + item.subtitle);
            }
        } finally {
            console.stop();
        }
    }
}

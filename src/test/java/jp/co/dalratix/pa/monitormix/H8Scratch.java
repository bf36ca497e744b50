package jp.co.dalratix.pa.monitormix;

import static jp.co.dalratix.pa.monitormix.MixerScreens.*;
import static org.junit.Assert.*;

import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.mixer.strip.*;

@RunWith(RobolectricTestRunner.class)
public class H8Scratch {
    final MixerScreens screens = new MixerScreens();
    @After public void tearDown() { screens.close(); }

    static void screenTouch(View root, View target, int action, float dy) {
        int[] loc = new int[2];
        target.getLocationInWindow(loc);
        MotionEvent e = MotionEvent.obtain(0, 0, action, loc[0] + target.getWidth() / 2f, loc[1] + dy, 0);
        root.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void realTouch() {
        MainMixerView v = screens.openOffline();
        View root = screens.main.get().getWindow().getDecorView();
        FaderView f = strip(2).infoPanel;
        System.out.println("H8 fader " + f.getWidth() + "x" + f.getHeight() + " pos=" + f.position + " val=" + f.value + " shown=" + f.isShown());
        int y = f.position;
        screenTouch(root, f, MotionEvent.ACTION_DOWN, y);
        screenTouch(root, f, MotionEvent.ACTION_MOVE, y - 30);
        screenTouch(root, f, MotionEvent.ACTION_MOVE, y - 60);
        screenTouch(root, f, MotionEvent.ACTION_UP, y - 60);
        idle(100);
        System.out.println("H8 after pos=" + f.position + " val=" + f.value);
        ChannelStrip cs = strip(2).stripController;
        int[] loc = new int[2]; cs.getLocationInWindow(loc);
        System.out.println("H8 box " + cs.getWidth() + "x" + cs.getHeight() + " at " + loc[0] + "," + loc[1] + " root " + root.getWidth() + "x" + root.getHeight());
        GroupStrip g = (GroupStrip) strip(0);
        screenTouch(root, g.infoView, MotionEvent.ACTION_DOWN, 20);
        screenTouch(root, g.infoView, MotionEvent.ACTION_UP, 20);
        idle(100);
        System.out.println("H8 expanded " + g.expanded);
    }
}

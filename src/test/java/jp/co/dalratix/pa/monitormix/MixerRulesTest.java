/*
 * Checks the rules behind the mixer screen, mostly on the offline demo: the level-to-index table
 * and fader geometry, stereo pairing by role, the hide filter and which console notifications
 * raise alerts. Most tests feed values straight into a view's update method, so no network is
 * involved; the last one connects to a ConsoleStandIn and waits on the main looper. tearDown
 * closes the screens after each test so ControllerFacade's singleton state does not leak into the
 * next.
 */
package jp.co.dalratix.pa.monitormix;

import static jp.co.dalratix.pa.monitormix.MixerScreens.*;
import static org.junit.Assert.*;

import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.mixer.strip.AppConstants;
import app.mixer.strip.ChannelStrip2;
import app.mixer.strip.FaderView;
import app.mixer.strip.GroupStrip;
import app.mixer.strip.MeterScaleView;
import app.mixer.strip.StripHideFilter;

/** The rules the mixer screen's jobs rest on: level table and fader position, stereo pairing, hide filter, alert conditions. */
@RunWith(RobolectricTestRunner.class)
public class MixerRulesTest {
    final MixerScreens screens = new MixerScreens();

    @After
    public void tearDown() {
        screens.close();
    }

    /** The offline strip (top level or in a group) with this name. */
    static ChannelStrip2 named(String name) {
        // Searches top-level strips, then one level into each GroupStrip's subStrips; the first
        // match wins, and a missing name fails the test with an AssertionError carrying that name.
        for (ChannelStrip2 s : cf().channelStripArray) {
            if (s.stripController.getChName().equals(name)) return s;
            if (s instanceof GroupStrip) {
                for (ChannelStrip2 m : ((GroupStrip) s).subStrips) {
                    if (m.stripController.getChName().equals(name)) return m;
                }
            }
        }
        throw new AssertionError(name);
    }

    static void dismissAlert() {
        // Does nothing when no alert is showing, so it can follow steps that may not raise one.
        if (alertTitle() != null) ShadowAlertDialog.getLatestAlertDialog().dismiss();
    }

    @Test
    public void levelTableAndFaderPosition() {
        screens.openOffline();
        FaderView f = named("Bass").infoPanel;
        // Indices run from 0 to 7001: index 0 is minus infinity, and the rest cover -6000 to 1000
        // in steps of one.
        assertEquals(7002, FaderView.levelCount);
        // Everything from -32768 up to -6001 maps to index 0; from -6000 on, the index is level +
        // 6001, so -6000 gives 1, -1 gives 6000 and 0 gives 6001; above 1000 it stays at 7001.
        assertEquals(0, f.indexOf(-32768));
        assertEquals(0, f.indexOf(-6001));
        assertEquals(1, f.indexOf(-6000));
        assertEquals(6001, f.indexOf(0));
        assertEquals(6000, f.indexOf(-1));
        assertEquals(7001, f.indexOf(1000));
        assertEquals(7001, f.indexOf(1500));
        // The meter scale's ticks sit on the same table: -inf, -60 dB, 0 dB, +10 dB.
        assertEquals(0, MeterScaleView.tickLevels[0]);
        assertEquals(1, MeterScaleView.tickLevels[1]);
        assertEquals(6001, MeterScaleView.tickLevels[8]);
        assertEquals(7001, MeterScaleView.tickLevels[10]);
        // Bottom of the track is minus infinity, +10 dB one eleventh of the track below its top.
        float top = AppConstants.stripHeight, track = f.getHeight() - top;
        assertEquals(f.getHeight(), f.toPosition(-32768), 0.01f);
        assertEquals(top + track / 11, f.toPosition(1000), 0.01f);
        // A larger position is lower on screen, so -10 dB must come out below 0 dB.
        assertTrue(f.toPosition(-1000) > f.toPosition(0));
        // indexAtPosition must undo toPosition at each of these levels, from minus infinity up to
        // the top.
        for (int level : new int[] {-32768, -6000, -2000, 0, 1000}) {
            assertEquals(f.indexOf(level), f.indexAtPosition(f.toPosition(level)));
        }
        // The console's value places the cap: -3 dB at its position.
        f.update(f.address, -300, "-300", 1);
        assertEquals(Math.round(f.toPosition(-300)), f.position);
        assertEquals(f.indexOf(-300), f.index);
    }

    @Test
    public void stereoPairsFollowRolesAndSelectTogether() {
        MainMixerView v = screens.openOffline();
        ChannelStrip2 keysL = named("Keys L"), keysR = named("Keys R"), bass = named("Bass"), eGtr = named("E.Gtr");
        // Pairing is symmetric: each half of Keys returns the other.
        assertSame(keysR, cf().getStereoPairStrip(keysL));
        assertSame(keysL, cf().getStereoPairStrip(keysR));
        assertSame(named("OH R"), cf().getStereoPairStrip(named("OH L")));
        assertNull(cf().getStereoPairStrip(bass));
        // A role the console notifies pairs the strip with its neighbour; Mono parts them again.
        bass.update(bass.roleAddress, 0, "StereoL", 1);
        assertSame(eGtr, cf().getStereoPairStrip(bass));
        bass.update(bass.roleAddress, 0, "Mono", 1);
        assertNull(cf().getStereoPairStrip(bass));
        // In grouping mode a tap selects the pair, and a tap on a mono strip only itself.
        v.headerView.getGroupButton().performClick();
        // Lets the switch to grouping mode finish its animation and delayed posts before any
        // touches are sent.
        idle(600);
        touch(keysL, MotionEvent.ACTION_DOWN, 10);
        touch(keysL, MotionEvent.ACTION_UP, 10);
        assertTrue(keysL.selectionView.selecting && keysR.selectionView.selecting);
        touch(bass, MotionEvent.ACTION_DOWN, 10);
        touch(bass, MotionEvent.ACTION_UP, 10);
        assertTrue(bass.selectionView.selecting);
        assertFalse(eGtr.selectionView.selecting);
        // Three strips are selected: both Keys halves and Bass. E.Gtr stays out now that Bass is
        // mono.
        assertEquals(3, v.selectedStrips.size());
    }

    @Test
    public void hideFilterFollowsSendOffAndMinusInfinity() {
        MainMixerView v = screens.openOffline();
        // The filter reads the HideLevel and HideOff preferences whenever isHidden is called, as
        // the commits below show.
        StripHideFilter filter = new StripHideFilter(v.channelArea.leftPanel.mixerView);
        ChannelStrip2 mc = named("MC"), bass = named("Bass"), vocal = named("Vocal");
        // The long click turns Bass's send off; muteOn changes only after the main looper runs.
        assertTrue(bass.stripController.performLongClick());
        assertTrue(waitFor(() -> bass.stripController.muteOn));
        assertFalse(filter.isHidden(mc) || filter.isHidden(bass));
        prefs().edit().putBoolean("HideLevel", true).commit();
        // With HideLevel alone, only MC hides, because it is at minus infinity; Bass is off but
        // not at minus infinity.
        assertTrue(filter.isHidden(mc));
        assertFalse(filter.isHidden(bass) || filter.isHidden(vocal));
        prefs().edit().putBoolean("HideLevel", false).putBoolean("HideOff", true).commit();
        assertTrue(filter.isHidden(bass) && filter.isHidden(mc));   // the demo's MC send is off at minus infinity
        assertFalse(filter.isHidden(vocal));
        // A group hides only when every member is hidden: muting the group hides its members.
        GroupStrip drums = (GroupStrip) strip(0);
        v.headerView.updateHideButton();
        v.headerView.getHideUnusedChannelsView().performClick();
        // Drums stays shown because not every member is hidden yet, while Bass, now off, goes
        // invisible.
        assertEquals(View.VISIBLE, drums.getVisibility());
        assertEquals(View.INVISIBLE, bass.getVisibility());
        assertTrue(drums.infoView.performLongClick());
        // Waits on member 6 as the sign that the group mute has reached the members.
        assertTrue(waitFor(() -> drums.subStrips.get(6).stripController.groupMuted));
        // Two clicks turn hiding off and on again, so it is applied anew now that every Drums
        // member is hidden.
        v.headerView.getHideUnusedChannelsView().performClick();
        v.headerView.getHideUnusedChannelsView().performClick();
        assertEquals(View.INVISIBLE, drums.getVisibility());
        assertEquals(View.VISIBLE, vocal.getVisibility());
    }

    @Test
    public void consoleChangeAlertConditions() {
        MainMixerView v = screens.openOffline();
        // The bus's own role again: no alert, the fader/pan button stays for a stereo bus.
        v.update(v.masterRoleAddress, 0, "StereoL", 1);
        assertNull(alertTitle());
        assertEquals(View.VISIBLE, v.headerView.getFaderPanView().getVisibility());
        v.update(v.masterRoleAddress, 0, "Mono", 1);
        // Mono raises the role-changed alert, which must be dismissed before the next check
        // because alertTitle reads only the latest dialog.
        assertEquals(str(R.string.busRoleChangedPopupTitle), alertTitle());
        dismissAlert();
        v.update(v.masterRoleAddress, 0, "SurrL", 1);
        assertEquals(str(R.string.busRoleChangedToSurroundTitle), alertTitle());
        dismissAlert();
        // Surround mixing on an AUX bus is no change for this app.
        cf().sendRawValueMessage(v.mixingModeAddress, 1);
        // The mode change shows only after the main looper runs, hence the wait rather than a
        // direct read.
        assertTrue(waitFor(() -> cf().isSurroundMode()));
        assertNull(alertTitle());
        // Our own password again is no change; another one is.
        v.update(v.passwordAddress, 0, cf().receivedPassword(), 1);
        assertNull(alertTitle());
        // Any other password text raises the password-changed alert.
        v.update(v.passwordAddress, 0, "6b68696e", 1);
        assertEquals(str(R.string.passwordChangedPopupTitle), alertTitle());
        dismissAlert();
        // A fixed bus keeps strips on their faders when the header switches to pan.
        v.update(v.masterBusTypeAddress, 0, "FIXED", 1);
        assertTrue(cf().isBusTypeFixed());
        v.headerView.getFaderPanView().performClick();
        assertEquals(View.INVISIBLE, named("Bass").panControl.getVisibility());
    }

    @Test
    public void surroundOnAMixBusAlertsAndMonoBusHasNoPanButton() throws Exception {
        MainMixerView v = screens.openOnline("MIX1");
        // For MIX1 the fader/pan button is invisible from the start.
        assertEquals(View.INVISIBLE, v.headerView.getFaderPanView().getVisibility());
        assertNull(alertTitle());
        // The console changes its own mixing mode, and the alert comes through the main looper, so
        // the test waits for the title instead of reading it once.
        screens.console.change("MIXER:Current/System/MixingMode", 1);
        assertTrue(waitFor(() -> str(R.string.busRoleChangedToSurroundTitle).equals(alertTitle())));
    }
}

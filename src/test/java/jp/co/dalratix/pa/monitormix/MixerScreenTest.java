/*
 * Exercises the mixer screen end to end: each test opens it through MixerScreens, either on the
 * offline demo or connected to a ConsoleStandIn, then acts as a user would and checks views,
 * preferences and what the console received. Console changes arrive on the console's own thread
 * and reach the views only through the main looper, so those checks go through waitFor, while
 * offline checks read state at once. tearDown closes the activities, resets ControllerFacade and
 * stops the console after every test.
 */
package jp.co.dalratix.pa.monitormix;

import static jp.co.dalratix.pa.monitormix.MixerScreens.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.mixer.strip.AppConstants;
import app.mixer.strip.ChannelIcon;
import app.mixer.strip.ChannelStrip2;
import app.mixer.strip.ChannelStripView;
import app.mixer.strip.FaderView;
import app.mixer.strip.GroupStrip;
import app.mixer.strip.PanControl;
import app.mixer.strip.ProgressDialog.ProgressType;
import app.mixer.strip.StripColor;
import console.ConsoleStandIn;

/** The mixer screen: one test per job, through ConnectActivity and MainActivity, offline or with the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MixerScreenTest {
    final MixerScreens screens = new MixerScreens();

    @After
    public void tearDown() {
        screens.close();
    }

    ConsoleStandIn c() { return screens.console; }

    static String scene(MainMixerView v) {
        // Joins the scene number and name with one space, for example "A00 Initial Data".
        return v.headerView.sceneInfo.sceneNoText.getText() + " " + v.headerView.sceneInfo.sceneNameText.getText();
    }

    @Test
    public void offlineShowsDemoStripsAndScene() {
        MainMixerView v = screens.openOffline();
        assertEquals("A00 Initial Data", scene(v));
        assertFalse(v.progressDialog.isShowing());
        assertTrue(strip(0) instanceof GroupStrip);
        assertEquals("Drums", ((GroupStrip) strip(0)).infoView.getChName());
        assertEquals("Bass", strip(1).stripController.getChName());
        assertEquals(StripColor.Orange, strip(1).stripController.getChColor());
        // Bass starts at -300, which the level table places at -3 dB.
        assertEquals(-300, strip(1).infoPanel.value);
        // The master strip in the right panel carries the demo bus's name.
        assertEquals("E.Guitar", v.channelArea.rightPanel.masterFader.stripController.getChName());
    }

    @Test
    public void onlineStripsFollowTheConsole() throws Exception {
        // The console is started first so the changes below are in place before the app connects
        // and syncs.
        screens.start(new ConsoleStandIn());
        c().change(CH + "Label/Name/0", "Kick");
        c().change(CH + "Label/Color/0", "red");
        // Paths count channels and buses from 0: this is channel 0's send to Aux 8, the bus listed
        // as AUX9/10, and channel 0 is shown as CH1.
        c().change(CH + "ToAux/Level/0/8", -1000);
        c().change(AUX + "Label/Name/8", "Drummer");
        MainMixerView v = screens.openOnline("AUX9/10");
        ChannelStrip2 s = strip(0);
        assertEquals(16, cf().channelStripArray.size());
        assertEquals("Kick", s.stripController.getChName());
        assertEquals(StripColor.Red, s.stripController.getChColor());
        // No icon was set, so the expected icon is the one ChannelIcon.fromDisplayName gives for
        // the name.
        assertEquals(ChannelIcon.fromDisplayName("Kick"), s.stripController.getIcon());
        assertEquals("CH1", s.stripController.channelIdView.getText().toString());
        assertEquals(-1000, s.infoPanel.value);
        assertEquals("ch2", strip(1).stripController.getChName());
        ChannelStripView m = v.channelArea.rightPanel.masterFader;
        assertEquals("Drummer", m.stripController.getChName());
        // Only the bus's name was changed here, so its colour and icon are the console's own.
        assertEquals(StripColor.Yellow, m.stripController.getChColor());
        assertEquals(ChannelIcon.fromDisplayName("In-Ear"), m.stripController.getIcon());
        assertEquals("A01 Soundcheck", scene(v));
    }

    @Test
    public void faderSendsLevelAndEchoSetsIt() throws Exception {
        screens.openOnline("AUX9/10");
        FaderView f = strip(0).infoPanel;
        f.update(f.address, 0, "0", 0);   // at 0 dB, then up by 20 px (x0.5 by default)
        int y = f.position;
        drag(f, y, -20);
        // At the default sensitivity, a 20 px finger movement moves the cap 10 px.
        assertEquals(y - 10, f.position);
        int sent = f.value;
        assertTrue(sent > 0);
        // The level reaches the console on another thread; lastSet holds the last value written to
        // that path.
        assertTrue(waitFor(() -> Integer.valueOf(sent).equals(c().lastSet(CH + "ToAux/Level/0/8"))));
        // A value coming back from the console sets both the level and the cap, and position
        // follows toPosition.
        c().change(CH + "ToAux/Level/0/8", -2000);
        assertTrue(waitFor(() -> f.value == -2000));
        assertEquals(Math.round(f.toPosition(-2000)), f.position);
    }

    @Test
    public void faderCapAndSensitivitySettingsApply() {
        screens.openOffline();
        FaderView f = strip(1).infoPanel;
        assertEquals(View.VISIBLE, f.knob.getVisibility());
        // FaderCap false hides the knob at once, and sensitivity 9 makes travel one to one: a 40
        // px drag moves the cap 40 px.
        prefs().edit().putBoolean("FaderCap", false).putInt("FaderSensitivity", 9).commit();
        assertEquals(View.INVISIBLE, f.knob.getVisibility());
        int y = f.position;
        drag(f, y, -40);
        assertEquals(y - 40, f.position);
        prefs().edit().putInt("FaderSensitivity", 0).commit();
        // At sensitivity 0 a 40 px drag down moves the cap only 4 px, from y - 40 to y - 36.
        drag(f, y - 40, 40);
        assertEquals(y - 36, f.position);
    }

    @Test
    public void fixedAndMixMinusBusesBlockEditsWithAlerts() throws Exception {
        screens.start(new ConsoleStandIn());
        // The bus type and mix-minus owner are set before connecting, so the first sync already
        // blocks edits.
        c().change(AUX + "BusType/8", "MIXMINUS");
        c().change(AUX + "MixMinusOwner/8/0", 1);
        screens.openOnline("AUX9/10");
        touch(strip(0).infoPanel, MotionEvent.ACTION_DOWN, strip(0).infoPanel.position);
        assertEquals(str(R.string.busTypeMixMinusSendLevelAlertPopupTitle), alertTitle());
        // The long click is refused, returning false, and raises the send-on alert instead.
        assertFalse(strip(0).stripController.performLongClick());
        assertEquals(str(R.string.busTypeMixMinusSendOnAlertPopupTitle), alertTitle());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        c().change(AUX + "BusType/8", "FIXED");
        // The new bus type reaches the app asynchronously, hence the wait.
        assertTrue(waitFor(() -> cf().isBusTypeFixed()));
        touch(strip(1).infoPanel, MotionEvent.ACTION_DOWN, strip(1).infoPanel.position);
        assertEquals(str(R.string.busTypeFixedAlertPopupTitle), alertTitle());
        // Neither blocked touch wrote a level to the console.
        assertNull(c().lastSet(CH + "ToAux/Level/0/8"));
        assertNull(c().lastSet(CH + "ToAux/Level/1/8"));
    }

    @Test
    public void longPressTogglesSendOn() throws Exception {
        screens.openOnline("AUX9/10");
        ChannelStrip2 s = strip(2);
        assertFalse(s.stripController.muteOn);
        assertTrue(s.stripController.performLongClick());
        assertTrue(waitFor(() -> s.stripController.muteOn));
        // Turning the send off is written to the console as 0 on ToAux/On.
        assertEquals(Integer.valueOf(0), c().lastSet(CH + "ToAux/On/2/8"));
        c().change(CH + "ToAux/On/2/8", 1);
        // Turning the send back on from the console clears muteOn.
        assertTrue(waitFor(() -> !s.stripController.muteOn));
    }

    @Test
    public void panButtonShowsPansThatSendAndPanLinkAlerts() throws Exception {
        MainMixerView v = screens.openOnline("AUX9/10");
        assertEquals(View.VISIBLE, v.headerView.getFaderPanView().getVisibility());
        v.headerView.getFaderPanView().performClick();
        PanControl p = strip(3).panControl;
        assertEquals(View.VISIBLE, p.getVisibility());
        // In pan mode each strip swaps its fader for its pan control.
        assertEquals(View.INVISIBLE, strip(3).infoPanel.getVisibility());
        // Dragging down from the middle of the control by a quarter of the container's height
        // gives a positive pan value.
        drag(p, p.getHeight() / 2f, p.panContainer.getHeight() / 4f);
        assertTrue(p.value > 0);
        int sent = p.value;
        assertTrue(waitFor(() -> Integer.valueOf(sent).equals(c().lastSet(CH + "ToAux/Pan/3/8"))));
        c().change(CH + "ToAux/Pan/3/8", -63);
        // A console value of -63 shows as L63.
        assertTrue(waitFor(() -> p.value == -63 && "L63".equals(p.valueLabel.getText().toString())));
        c().change(AUX + "PanLink/8", 1);
        // With pan link on for the bus, strip 4's pan can no longer be edited, and a touch on it
        // alerts.
        assertTrue(waitFor(() -> !cf().canEditPan(strip(4).stripIndex)));
        touch(strip(4).panControl, MotionEvent.ACTION_DOWN, 10);
        assertEquals(str(R.string.panLinkAlertPopupTitle), alertTitle());
        v.headerView.getFaderPanView().performClick();
        assertEquals(View.VISIBLE, strip(3).infoPanel.getVisibility());
    }

    @Test
    public void masterMetersFollowMeterFrames() throws Exception {
        MainMixerView v = screens.openOnline("AUX9/10");
        ChannelStripView m = v.channelArea.rightPanel.masterFader;
        c().meter(100, 40);
        assertTrue(waitFor(() -> m.meterLeft.meterLevel == 100 && m.meterRight.meterLevel == 40));
        c().meter(127, 0);
        // At 127 the left meter reports over, while the right meter drops to 0.
        assertTrue(waitFor(() -> m.meterLeft.isOver && m.meterRight.meterLevel == 0));
    }

    @Test
    public void groupFaderOnAndExpand() {
        screens.openOffline();
        GroupStrip g = (GroupStrip) strip(0);
        ChannelStrip2 kick = g.subStrips.get(0), snare = g.subStrips.get(1);
        int kickBefore = kick.infoPanel.value, snareBefore = snare.infoPanel.value, groupBefore = g.infoPanel.value;
        // Moves the group fader up 10 px; idle gives the posted member updates time to land.
        drag(g.infoPanel, g.infoPanel.position, -10);
        idle(200);
        int delta = g.infoPanel.value - groupBefore;
        assertTrue(delta > 0);
        // Each member moves by the group's change in value, so the offsets between members are
        // kept.
        assertEquals(kickBefore + delta, kick.infoPanel.value);
        assertEquals(snareBefore + delta, snare.infoPanel.value);

        assertTrue(g.infoView.performLongClick());
        assertTrue(g.infoView.muteOn);
        // Muting the group sets groupMuted on the members, which is a separate flag from each
        // member's own muteOn.
        assertTrue(waitFor(() -> kick.stripController.groupMuted && snare.stripController.groupMuted));

        assertFalse(g.expanded);
        assertEquals(View.INVISIBLE, kick.infoPanel.view.getVisibility());
        g.infoView.performClick();
        assertTrue(g.expanded);
        assertEquals(View.VISIBLE, kick.infoPanel.view.getVisibility());
        idle(600);
        // After the expand animation, strip 1 has moved right by at least one group width per
        // member.
        assertTrue(strip(1).getX() >= g.subStrips.size() * g.getWidth());
        g.infoView.performClick();
        assertFalse(g.expanded);
        idle(600);
        // Collapsed again, strip 1 sits right after the group, at x equal to the group's width,
        // within half a pixel.
        assertEquals(g.getWidth(), strip(1).getX(), 0.5f);
    }

    @Test
    public void hideUnusedHidesStripsAtMinusInfinity() {
        // HideLevel is set before the screen opens, so the hide button is enabled from the start.
        prefs().edit().putBoolean("HideLevel", true).commit();
        MainMixerView v = screens.openOffline();
        // The last strip is MC, whose demo send sits at minus infinity.
        ChannelStrip2 mc = strip(cf().channelStripArray.size() - 1);
        assertTrue(v.headerView.getHideUnusedChannelsView().isEnabled());
        v.headerView.getHideUnusedChannelsView().performClick();
        assertEquals(View.INVISIBLE, mc.getVisibility());
        assertEquals(View.VISIBLE, strip(1).getVisibility());
        v.headerView.getHideUnusedChannelsView().performClick();
        assertEquals(View.VISIBLE, mc.getVisibility());
    }

    @Test
    public void consoleValueLabelAndSceneRecallShow() throws Exception {
        MainMixerView v = screens.openOnline("AUX9/10");
        c().change(CH + "Label/Name/5", "Snare");
        c().change(CH + "Label/Color/5", "lime");
        c().change(CH + "Label/Icon/5", "Snare");
        c().change(CH + "ToAux/Level/5/8", -600);
        assertTrue(waitFor(() -> "Snare".equals(strip(5).stripController.getChName())
                && strip(5).stripController.getChColor() == StripColor.Lime && strip(5).infoPanel.value == -600));
        assertEquals(ChannelIcon.fromDisplayName("Snare"), strip(5).stripController.getIcon());

        // Counts the sync requests so far, to show afterwards that the recall made the app sync
        // again.
        int syncs = (int) c().received().stream().filter(l -> l.startsWith("sync")).count();
        c().broadcast("event recallstart");
        assertTrue(waitFor(() -> v.progressDialog.isShowing() && v.progressDialog.progressType == ProgressType.EProgressTypeSceneRecalling));
        c().recall("A", 2);
        // When the recall lands, the dialog closes and channel 5 reads -32768, minus infinity,
        // from scene A02.
        assertTrue(waitFor(() -> !v.progressDialog.isShowing() && strip(5).infoPanel.value == -32768));
        assertEquals("A02 Show", scene(v));
        assertTrue(c().received().stream().filter(l -> l.startsWith("sync")).count() > syncs);
    }

    @Test
    public void passwordBusRoleAndSurroundChangesAlertThenLeave() throws Exception {
        // This console asks for a password, which openOnline enters at the password prompt.
        screens.start(new ConsoleStandIn().password("1234"));
        screens.openOnline("AUX9/10", "1234");
        c().busRole("Aux", 8, "Mono");
        assertTrue(waitFor(() -> str(R.string.busRoleChangedPopupTitle).equals(alertTitle())));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        c().busRole("Aux", 8, "SurrL");
        assertTrue(waitFor(() -> str(R.string.busRoleChangedToSurroundTitle).equals(alertTitle())));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        c().password("9999");
        assertTrue(waitFor(() -> str(R.string.passwordChangedPopupTitle).equals(alertTitle())));
        // Pressing the positive button on the password alert leaves the mixer, and MainActivity
        // finishes.
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(screens.main.get().isFinishing());
        screens.returnToSelect();
        assertEquals(AppConstants.ConnectionState.EConnectionOffline, cf().getState());
        assertFalse(screens.connectView.mainViewOpen);
        // Detection restarts and lists the console again as the only row.
        assertTrue(waitFor(() -> screens.connectView.deviceListView.mixerItems.size() == 1));
    }

    @Test
    public void lostConnectionShowsReconnectOverlayThenResyncs() throws Exception {
        MainMixerView v = screens.openOnline("AUX9/10");
        // The port is kept so the new console can listen on the same TCP port.
        int port = c().port();
        c().stop();
        assertTrue(waitFor(() -> v.progressDialog.isShowing() && v.progressDialog.progressType == ProgressType.EProgressTypeReconnecting));
        screens.start(new ConsoleStandIn().tcpPort(port));
        // Reconnecting may take longer than waitFor's 10 s, so this wait allows 15 s; one client
        // on the new console shows the app came back.
        assertTrue(Looping.until(() -> !v.progressDialog.isShowing() && c().clientCount() == 1, 15000));
        assertEquals(AppConstants.ConnectionState.EConnectionOnline, cf().getState());
    }

    @Test
    public void onlineIconAsksBeforeDisconnecting() throws Exception {
        MainMixerView v = screens.openOnline("AUX9/10");
        v.headerView.getOnlineView().performClick();
        assertEquals(str(R.string.disconnectPopupTitle), alertTitle());
        press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(screens.main.get().isFinishing());
        // Back raises the same disconnect question.
        screens.back();
        assertEquals(str(R.string.disconnectPopupTitle), alertTitle());
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(screens.main.get().isFinishing());
        // After the positive answer, the app drops its connection and the console has no clients
        // left.
        assertTrue(waitFor(() -> c().clientCount() == 0));
    }

    @Test
    public void backClosesPanelsThenGroupingThenExitsOffline() {
        MainMixerView v = screens.openOffline();
        MainActivity a = screens.main.get();
        v.headerView.settingsButton.performClick();
        // The settings item at position 6 opens the about panel over the settings list.
        v.settingsView.getSettingList().performItemClick(null, 6, 6);
        assertNotEquals(-1, v.indexOfChild(v.aboutView));
        // Each back closes only the topmost panel: first about, then settings.
        screens.back();
        assertEquals(-1, v.indexOfChild(v.aboutView));
        assertNotEquals(-1, v.indexOfChild(v.settingsView));
        screens.back();
        assertEquals(-1, v.indexOfChild(v.settingsView));
        v.headerView.getGroupButton().performClick();
        idle(600);
        assertTrue(MainMixerView.groupingActive);
        // Selects strip 1 along with its pair, so the control bar's group button has a selection
        // to edit.
        strip(1).setSelectedWithPair(true);
        v.controlBar.groupButton.performClick();
        assertNotEquals(-1, v.indexOfChild(v.groupEditView));
        screens.back();
        assertEquals(-1, v.indexOfChild(v.groupEditView));
        // Closing the group editor keeps grouping mode on; the next back ends it.
        assertTrue(MainMixerView.groupingActive);
        screens.back();
        assertFalse(MainMixerView.groupingActive);
        assertFalse(a.isFinishing());
        // Offline, the last back finishes MainActivity with no disconnect question.
        screens.back();
        assertTrue(a.isFinishing());
    }
}

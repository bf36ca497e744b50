/*
 * Exercises the settings panel of the offline mixer: the header gear opens it, edits are made
 * through its list rows, and Done or Back decides whether they reach the preferences and the
 * strips. The MainMixerView `v` is opened once per test and reused, so openSettings() can run
 * again after done() to reopen the panel on the same mixer. row() and flick() scroll the list in
 * 40 px steps because only visible rows have views, and slide() taps a slider at the pixel of a
 * step, as a finger would. Results are read back from the preferences, the row views and strip 1.
 */
package jp.co.dalratix.pa.monitormix;

import static jp.co.dalratix.pa.monitormix.MixerScreens.drag;
import static jp.co.dalratix.pa.monitormix.MixerScreens.idle;
import static jp.co.dalratix.pa.monitormix.MixerScreens.prefs;
import static jp.co.dalratix.pa.monitormix.MixerScreens.strip;
import static org.junit.Assert.*;

import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.mixer.strip.ChannelStrip2;
import app.mixer.strip.FaderView;
import app.mixer.strip.SettingsView;

/** Settings and About: ConnectActivity's Offline button, MainActivity, the header gear. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * A new MixerScreens comes with each test instance, so every test starts from an empty mixer.
     */
    final MixerScreens screens = new MixerScreens();
    MainMixerView v;
    SettingsView sv;

    @After
    public void tearDown() {
        screens.close();
    }

    /** The offline mixer (opened once) with the settings panel opened by the header gear. */
    void openSettings() {
        // Reuses the mixer when it already exists; hideRowsChooseWhatTheHideButtonHides opens it
        // itself before calling this.
        if (v == null) v = screens.openOffline();
        v.headerView.settingsButton.performClick();
        sv = v.settingsView;
        idle(50);
    }

    /** Row i, scrolled into view as a finger does (the list shows about five rows). */
    View row(int i) {
        ListView list = sv.getSettingList();
        // Scrolls 40 px at a time toward row i, idling 20 ms after each step so the list lays out
        // the new rows before it is checked again.
        while (i < list.getFirstVisiblePosition() || i > list.getLastVisiblePosition()) {
            list.scrollListBy(i < list.getFirstVisiblePosition() ? -40 : 40);
            idle(20);
        }
        // Children are only the visible rows, so the row is found by its offset from the first
        // visible one: with row 2 first on screen, row 6 is child 4.
        return list.getChildAt(i - list.getFirstVisiblePosition());
    }

    /** Scrolls the list to its end (dir 1) or top (dir -1). */
    void flick(int dir) {
        ListView list = sv.getSettingList();
        // Scrolls until the list can move no further in dir, so the last or first row is on
        // screen.
        while (list.canScrollList(dir)) {
            list.scrollListBy(40 * dir);
            idle(20);
        }
    }

    Switch sw(int i) { return row(i).findViewById(R.id.cell_switch); }

    String label(int i) { return ((SettingSliderWidget) row(i).findViewById(R.id.sliderWidget)).valueText.getText().toString(); }

    /** A finger tap on slider row i at step value; returns the row's label. */
    String slide(int i, int value) {
        SeekBar b = ((SettingSliderWidget) row(i).findViewById(R.id.sliderWidget)).slider;
        // The x of a step is its share of the track between the paddings: a 300 px bar with 20 px
        // padding each side and max 12 puts step 3 at 20 + 260 * 3 / 12 = 85.
        float x = b.getPaddingLeft() + (b.getWidth() - b.getPaddingLeft() - b.getPaddingRight()) * value / (float) b.getMax();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Down then up at one point is a tap; the tap is sent to the SeekBar itself, at half
            // its height.
            MotionEvent e = MotionEvent.obtain(0, 0, action, x, b.getHeight() / 2f, 0);
            b.dispatchTouchEvent(e);
            e.recycle();
        }
        // Fails if the tap landed on another step, so the returned label always belongs to the
        // step asked for.
        assertEquals(value, b.getProgress());
        return label(i);
    }

    void done() {
        sv.getDoneButton().performClick();
        idle(300);
    }

    /**
     * Panels are added to and removed from the mixer view, so being its child means the panel is
     * on screen.
     */
    boolean shown(View panel) { return v.indexOfChild(panel) != -1; }

    float nameSize() { return strip(1).stripController.nameView.getTextSize(); }

    int knob() { return strip(1).infoPanel.knob.getVisibility(); }

    /** The strip width for n faders per screen: 85 % of the screen width shared by n. */
    int width(int n) {
        DisplayMetrics m = new DisplayMetrics();
        screens.main.get().getWindowManager().getDefaultDisplay().getMetrics(m);
        // Integer maths keeps 85 % of the screen: at 1080 px wide, 1080 - 162 = 918, and 8 faders
        // get 114 px each.
        return (m.widthPixels - m.widthPixels * 3 / 20) / n;
    }

    // ---- one test per job ----

    @Test
    public void gearOpensThePanelWithItsRows() {
        openSettings();
        assertTrue(shown(sv));
        String[] titles = {"Fader Cap", "Fader Sensitivity", "Number of faders", "Channel Name text size",
                "Hide Unused Channels button behavior", "", "About"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.titleLabel)).getText().toString());
        }
        // With nothing stored, the cap is on, sensitivity reads x0.5 and there are 8 faders.
        assertTrue(sw(0).isChecked());
        assertEquals("x0.5", label(1));
        assertEquals("8", label(2));
        // Nothing stored yet: the rows show what the mixer uses (name size 9, hide button off).
        assertEquals("Extra Small", label(3));
        assertEquals(9f, nameSize(), 0f);
        assertEquals("Send Off", ((TextView) row(4).findViewById(R.id.subTitleLabel)).getText().toString());
        assertFalse(sw(4).isChecked());
        assertEquals("Send Level -\u221E", ((TextView) row(5).findViewById(R.id.subTitleLabel)).getText().toString());
        assertFalse(sw(5).isChecked());
        assertFalse(v.headerView.getHideUnusedChannelsView().isEnabled());
        assertNull(row(6).findViewById(R.id.cell_switch));
        assertNull(row(6).findViewById(R.id.sliderWidget));
    }

    @Test
    public void doneSavesAndTheMixerAppliesAtOnce() {
        openSettings();
        // The click only changes the panel; the knob stays visible until Done applies it.
        sw(0).performClick();
        assertEquals(View.VISIBLE, knob());
        done();
        assertFalse(shown(sv));
        // Done writes FaderCap as false and the knob turns invisible at once.
        assertFalse(prefs().getBoolean("FaderCap", true));
        assertEquals(View.INVISIBLE, knob());
    }

    @Test
    public void aboutRowShowsTheAppVersionAndBackClosesIt() throws Exception {
        openSettings();
        // Clicking the About row opens the about view on top of the settings panel, which Back
        // then shows again.
        sv.getSettingList().performItemClick(row(6), 6, 6);
        assertTrue(shown(v.aboutView));
        String version = screens.main.get().getPackageManager()
                .getPackageInfo(screens.main.get().getPackageName(), 0).versionName;
        boolean found = false;
        for (int i = 0; i < v.aboutView.getChildCount(); i++) {
            View c = v.aboutView.getChildAt(i);
            // Any direct TextView child may carry the version line; it must read "Version "
            // followed by the package versionName.
            found |= c instanceof TextView && ((TextView) c).getText().toString().equals("Version " + version);
        }
        assertTrue(found);
        v.aboutView.backButton.performClick();
        assertFalse(shown(v.aboutView));
        assertTrue(shown(sv));
    }

    // ---- the rules ----

    @Test
    public void slidersSpanTheirRangesAndTheMixerUsesThem() {
        openSettings();
        // Sensitivity runs from x0.1 at step 0 to x1.0 at step 9.
        assertEquals("x1.0", slide(1, 9));
        assertEquals("x0.1", slide(1, 0));
        // The faders label is the step plus 4: step 0 reads 4 and step 12 reads 16.
        assertEquals("4", slide(2, 0));
        assertEquals("16", slide(2, 12));
        assertEquals("Medium", slide(3, 2));
        assertEquals("Large", slide(3, 3));
        // The width is read before Done, while 8 faders still apply.
        int before = strip(1).getWidth();
        done();
        // Preferences keep the step, not the label: 0, 12 and 3.
        assertEquals(0, prefs().getInt("FaderSensitivity", -1));
        assertEquals(12, prefs().getInt("NumberOfFaders", -1));
        assertEquals(3, prefs().getInt("TextSize", -1));
        // Strip 1 was width(8) before Done and is width(16) after it, so the new fader count
        // applies without reopening the mixer.
        assertEquals(width(8), before);
        assertEquals(width(16), strip(1).getWidth());
        assertEquals(18f, nameSize(), 0f);
        // x0.1: a 40 px drag moves the fader 4 px.
        FaderView f = strip(1).infoPanel;
        int y = f.position;
        drag(f, y, -40);
        assertEquals(y - 4, f.position);
    }

    @Test
    public void hideRowsChooseWhatTheHideButtonHides() {
        v = screens.openOffline();
        ChannelStrip2 egtr = strip(2), mc = strip(MixerScreens.cf().channelStripArray.size() - 1);
        // A long click on strip 2's controller turns its mute on; the send-off case below depends
        // on that.
        assertTrue(egtr.stripController.performLongClick());
        idle(100);
        assertTrue(egtr.stripController.muteOn);
        ImageView hide = v.headerView.getHideUnusedChannelsView();

        // Send Off: strips whose send is off hide (E.Gtr, and MC, which is off at -inf).
        openSettings();
        sw(4).performClick();
        done();
        // With a hide rule set, the hide button is enabled; with none, it is disabled at alpha 0.6
        // and the strips come back.
        assertTrue(hide.isEnabled());
        hide.performClick();
        idle(600);
        assertEquals(View.INVISIBLE, egtr.getVisibility());
        assertEquals(View.INVISIBLE, mc.getVisibility());
        assertEquals(View.VISIBLE, strip(1).getVisibility());

        // Both off: the button is disabled, hiding ends and every strip shows again.
        openSettings();
        sw(4).performClick();
        done();
        assertFalse(hide.isEnabled());
        assertEquals(0.6f, hide.getAlpha(), 0f);
        idle(600);
        assertEquals(View.VISIBLE, egtr.getVisibility());
        assertEquals(View.VISIBLE, mc.getVisibility());

        // Send Level -inf: the first press hides only the strip at -inf.
        openSettings();
        sw(5).performClick();
        done();
        assertTrue(hide.isEnabled());
        hide.performClick();
        idle(600);
        assertEquals(View.VISIBLE, egtr.getVisibility());
        assertEquals(View.INVISIBLE, mc.getVisibility());
    }

    @Test
    public void backDiscardsTheEdits() {
        openSettings();
        sw(0).performClick();
        slide(3, 3);
        // Back closes the panel without saving: neither key is written, and the panel and the
        // mixer show the stored values again.
        screens.back();
        assertFalse(shown(sv));
        assertFalse(prefs().contains("FaderCap"));
        assertFalse(prefs().contains("TextSize"));
        // close() put the stored values back into the panel.
        assertTrue(sv.faderCap);
        // The slider edit is undone in the panel's own values as well.
        assertEquals(0, sv.settingValues[2]);
        assertEquals(View.VISIBLE, knob());
        assertEquals(9f, nameSize(), 0f);
        openSettings();
        assertTrue(sw(0).isChecked());
        assertEquals("Extra Small", label(3));
    }

    @Test
    public void rowsKeepTheirEditsWhenScrolledAndReopened() {
        openSettings();
        // Edits made through recycled row views must survive scrolling away and back, and
        // reopening the panel.
        sw(0).performClick();
        assertEquals("Large", slide(3, 3));
        flick(1);
        sw(5).performClick();
        flick(-1);
        assertFalse(sw(0).isChecked());
        assertEquals("Large", label(3));
        flick(1);
        done();
        // Closed scrolled to the end, the reopened list binds row 0 on the view row 5 had.
        openSettings();
        flick(1);
        assertTrue(sw(5).isChecked());
        done();
        assertFalse(prefs().getBoolean("FaderCap", true));
        assertEquals(3, prefs().getInt("TextSize", -1));
        assertTrue(prefs().getBoolean("HideLevel", false));
        assertFalse(prefs().getBoolean("HideOff", true));
    }
}

/*
 * Drives grouping mode of the offline mixer screen through taps, long-press drags, the group
 * editor and the tool bar, and checks the resulting strip order. order() renders both the
 * ControllerFacade's strip list and the view's channelStripArray into one string and asserts they
 * match, so every layout check covers model and view together. ch() finds a channel strip whether
 * it stands alone or sits in a group, and tap() and touch() send synthetic events straight to a
 * strip. grouping() must run first in each test because it sets the shared field v.
 * GroupInfoFileTest reuses the static helpers.
 */
package jp.co.dalratix.pa.monitormix;

import static jp.co.dalratix.pa.monitormix.MixerScreens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.mixer.strip.ChannelIcon;
import app.mixer.strip.ChannelStrip2;
import app.mixer.strip.ChannelStripScrollView;
import app.mixer.strip.EditToolBar;
import app.mixer.strip.GroupNameEditor;
import app.mixer.strip.GroupStrip;
import app.mixer.strip.StripColor;
import app.mixer.strip.StripType;

/**
 * Grouping mode of the mixer screen on the offline demo: Drums(0-6) 7 8 9 10 11 12 13 14 15,
 * channels 10/11 a stereo pair. Every check of the strip order also checks that native-lib holds the same order.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupingTest {
    final MixerScreens m = new MixerScreens();
    /**
     * Set by grouping(); buttons() reads it, so it is null until grouping() has run.
     */
    MainMixerView v;

    @After
    public void tearDown() {
        m.close();
    }

    /** Offline mixer in grouping mode, the tool bar slid in. */
    MainMixerView grouping() {
        v = m.openOffline();
        v.headerView.getGroupButton().performClick();
        // The 700 ms idle lets the tool bar finish sliding in before any tap.
        idle(700);
        return v;
    }

    /** The view's strips as "name(members) channel ...", asserted equal to native-lib's list. */
    static String order() {
        // Groups render as name(members,) with a comma after every member, e.g.
        // Drums(0,1,2,3,4,5,6,) 7 8; single strips render as their channel number.
        StringBuilder model = new StringBuilder(), view = new StringBuilder();
        for (int i = 0; i < cf().getStripVectorSize(); i++) {
            ControllerFacade.StripInfo s = cf().getStripByIndex(i);
            if (s.stripType != StripType.EStripTypeGroup) model.append(s.channelNo).append(' ');
            else {
                model.append(s.name).append('(');
                for (ControllerFacade.StripInfo sub : s.subStrips) model.append(sub.channelNo).append(',');
                model.append(") ");
            }
        }
        // The view side must read the same, taking a group's name from its name view.
        for (ChannelStrip2 s : cf().channelStripArray) {
            if (!(s instanceof GroupStrip)) view.append(s.channelNo).append(' ');
            else {
                view.append(((GroupStrip) s).infoView.nameView.getText()).append('(');
                for (ChannelStrip2 sub : ((GroupStrip) s).subStrips) view.append(sub.channelNo).append(',');
                view.append(") ");
            }
        }
        assertEquals(model.toString(), view.toString());
        // Trimmed only after the comparison, so both sides still carried their trailing space when
        // compared.
        return view.toString().trim();
    }

    static ChannelStrip2 ch(int channel) {
        for (ChannelStrip2 s : cf().channelStripArray) {
            // A top-level strip matches only if it is not a group; a group's own channelNo is
            // never matched, only its members'.
            if (s.channelNo == channel && !(s instanceof GroupStrip)) return s;
            if (s instanceof GroupStrip)
                for (ChannelStrip2 sub : ((GroupStrip) s).subStrips) if (sub.channelNo == channel) return sub;
        }
        throw new AssertionError("no channel " + channel);
    }

    /**
     * Casts, so it throws ClassCastException when the strip at that place is not a group.
     */
    static GroupStrip group(int index) { return (GroupStrip) strip(index); }

    /** A tap in grouping mode, in the strip's middle (the bottom band belongs to the scroll view). */
    static void tap(ChannelStrip2 s) {
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Down and up both at time 0 and x 5, so the strip sees a tap and not a long press.
            MotionEvent e = MotionEvent.obtain(0, 0, action, 5, s.getHeight() / 2f, 0);
            s.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    /** Touch event at screen x (the scroll view sits at screen x 0), t ms after the press. */
    static void touch(ChannelStrip2 s, int action, long t, float x) {
        MotionEvent e = MotionEvent.obtain(0, t, action, x, s.getHeight() / 2f, 0);
        s.dispatchTouchEvent(e);
        e.recycle();
    }

    String buttons() {
        EditToolBar b = v.controlBar;
        // One letter per button, '-' when disabled: G-- means only Group is on, -UE means Ungroup
        // and Edit.
        return (b.groupButton.isEnabled() ? "G" : "-") + (b.ungroupButton.isEnabled() ? "U" : "-") + (b.editButton.isEnabled() ? "E" : "-");
    }

    /** Editor: colour button, icon cell (the grid holds ChannelIcon.values() in order), name, Done. */
    static void edit(GroupNameEditor e, String name, StripColor color, ChannelIcon icon) {
        e.nameEdit.setText(name);
        e.colorView.performClick();
        // The colour is picked by StripColor ordinal, so colorButtons must follow the enum's
        // order.
        e.colorPicker.colorButtons.get(color.ordinal()).findViewById(R.id.button).performClick();
        e.iconView.performClick();
        GridView g = e.iconPicker.gridView;
        // populateItems makes the GridView create its children; without it getChildAt would find
        // no cell.
        shadowOf(g).populateItems();
        g.performItemClick(g.getChildAt(icon.ordinal()), icon.ordinal(), icon.ordinal());
        // Done comes last, after name, colour and icon are set.
        e.doneButton.performClick();
    }

    @Test
    public void groupingModeSelectsStereoPairsAndDoneLeaves() {
        grouping();
        assertTrue(MainMixerView.groupingActive);
        // The Drums strip and channel 7 taken off the screen and put back lay out, draw (a pan too) and take taps again.
        GroupStrip drums = group(0);
        // Removing and re-adding detaches and re-attaches the Drums strip and channel 7, so the
        // draws and taps below run on re-attached views.
        ViewGroup row = (ViewGroup) drums.getParent();
        for (ChannelStrip2 s : new ChannelStrip2[]{drums, ch(7)}) {
            row.removeView(s);
            row.addView(s);
        }
        ch(7).panControl.setValue(20);
        idle(50);
        // The canvas is sized by the Drums strip; each view drawn into it must draw without
        // throwing.
        Canvas c = new Canvas(Bitmap.createBitmap(drums.getWidth(), drums.getHeight(), Bitmap.Config.ARGB_8888));
        for (View view : new View[]{drums, ch(7), ch(7).panControl.panSlider, ch(7).infoPanel.knob, ch(7).selectionView}) view.draw(c);
        MixerScreens.touch(drums.infoView, MotionEvent.ACTION_UP, 5);
        tap(drums);
        assertTrue(v.selectedStrips.contains(drums));
        // The second tap deselects the group, and the bar still sits at the header's top, that is,
        // slid in.
        tap(drums);
        assertEquals(v.headerView.getTop(), v.controlBar.getY(), 0);
        assertEquals(View.VISIBLE, ch(7).knobImage.getVisibility());
        // Tapping one side of the stereo pair selects 10 and marks 11 as selecting too; tapping 11
        // clears both.
        tap(ch(10));
        assertTrue(v.selectedStrips.contains(ch(10)) && ch(11).selectionView.selecting);
        tap(ch(11));
        assertTrue(v.selectedStrips.isEmpty());
        tap(ch(7));
        // A click on the tool bar title drops the selection.
        v.controlBar.titleView.performClick();
        assertFalse(ch(7).selectionView.selecting);

        // On the demo, Share only shows a popup, closed with the positive button.
        v.controlBar.shareButton.performClick();
        assertEquals(str(R.string.sendClickedOnDemoPopupTitle), alertTitle());
        press(DialogInterface.BUTTON_POSITIVE);

        tap(ch(8));
        v.controlBar.doneButton.performClick();
        idle(700);
        // Done leaves grouping mode, slides the bar down to the channel area's bottom and drops
        // the selection of channel 8.
        assertFalse(MainMixerView.groupingActive);
        assertEquals(v.channelArea.getBottom(), v.controlBar.getY(), 0);
        assertTrue(v.selectedStrips.isEmpty());
        assertEquals(View.VISIBLE, ch(8).infoPanel.getVisibility());
        assertFalse("offline Done saves nothing", new File(m.main.get().externalFilesDir, "GroupInfo.xml").exists());
    }

    @Test
    public void groupMakesAGroupAfterTheSelectionsLeftNeighbourOrAddsToTheSelectedGroup() {
        grouping();
        tap(ch(8));
        tap(ch(9));
        v.controlBar.groupButton.performClick();
        // The editor is added to the mixer view and prefilled with channel 8's name, colour and
        // icon.
        GroupNameEditor e = v.groupEditView;
        assertSame(v, e.getParent());
        assertEquals("Guitar", e.nameEdit.getText().toString());
        assertEquals(ch(8).stripController.getChColor(), e.getSelectedColor());
        assertEquals(ch(8).stripController.getIcon(), e.iconType);
        e.nameEdit.setText("Gitarr\u00e9");
        assertEquals("non-ASCII input is dropped", "", e.nameEdit.getText().toString());
        edit(e, "Guitars&Co", StripColor.Lime, ChannelIcon.aguitar);
        assertNull(e.getParent());
        // The name shows cut to its first eight characters (Guitars&), and the new group sits
        // right after channel 7, the left neighbour of the selection.
        assertEquals("Drums(0,1,2,3,4,5,6,) 7 Guitars&(8,9,) 10 11 12 13 14 15", order());
        assertEquals(StripColor.Lime, cf().getStripByIndex(2).stripColor);
        assertEquals(ChannelIcon.aguitar, cf().getStripByIndex(2).iconType);

        tap(ch(12));
        tap(strip(2));
        tap(ch(7));
        v.controlBar.groupButton.performClick();
        assertNull("adding to a group opens no editor", e.getParent());
        // With a group in the selection, Group adds the channels to it after its members in screen
        // order: 7 before 12, though 12 was tapped first.
        assertEquals("Drums(0,1,2,3,4,5,6,) Guitars&(8,9,7,12,) 10 11 13 14 15", order());
    }

    @Test
    public void editUngroupAndResetGroups() {
        grouping();
        GroupStrip drums = group(0);
        tap(drums);
        // Edit opens the editor in edit mode, prefilled from the selected group.
        v.controlBar.editButton.performClick();
        GroupNameEditor e = v.groupEditView;
        assertEquals(GroupNameEditor.GroupingJobType.EGroupingJobTypeEdit, e.jobType);
        assertEquals("Drums", e.nameEdit.getText().toString());
        assertEquals(StripColor.Red, e.getSelectedColor());
        edit(e, "Kit", StripColor.Navy, ChannelIcon.kick);
        ControllerFacade.StripInfo info = cf().getStripById(drums.stripIndex);
        assertEquals("Kit", info.name);
        assertEquals(StripColor.Navy, info.stripColor);
        assertEquals(ChannelIcon.kick, info.iconType);
        assertEquals("Kit", drums.infoView.nameView.getText().toString());

        // Clicking the info view expands the group; the 600 ms idle waits for that before members
        // are tapped.
        drums.infoView.performClick();
        idle(600);
        tap(drums);
        tap(ch(0));
        // Ungrouping a single member puts it right after its group.
        v.controlBar.ungroupButton.performClick();
        assertEquals("Kit(1,2,3,4,5,6,) 0 7 8 9 10 11 12 13 14 15", order());
        tap(drums);
        // Ungrouping the whole group leaves its members, in group order, at the group's place.
        v.controlBar.ungroupButton.performClick();
        String ungrouped = "1 2 3 4 5 6 0 7 8 9 10 11 12 13 14 15";
        assertEquals(ungrouped, order());

        // Reset asks first: cancelling changes nothing, confirming rebuilds every strip in channel
        // order 0 to 15.
        v.controlBar.resetButton.performClick();
        assertEquals(str(R.string.groupResetAlertPopupTitle), alertTitle());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(ungrouped, order());
        v.controlBar.resetButton.performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        idle(600);
        assertEquals("0 1 2 3 4 5 6 7 8 9 10 11 12 13 14 15", order());
        assertTrue("the rebuilt strips stay in grouping mode", MainMixerView.groupingActive && ch(3).editMode);
        assertFalse(v.progressDialog.isShowing());
    }

    @Test
    public void longPressDragsAStripToANewPlaceIntoAGroupAndScrollsAtTheEdges() {
        grouping();
        ChannelStripScrollView sv = v.channelArea.leftPanel.mixerView;
        // Drop positions below are given in multiples of channel 7's width w.
        int w = ch(7).getWidth();
        // Bass (7, second) dropped over channel 12 (sixth place): it goes after 12.
        ChannelStrip2 bass = ch(7);
        // A long click starts the drag and dims the strip to half alpha until the drop.
        assertTrue(bass.performLongClick());
        assertEquals(0.5f, bass.getAlpha(), 0);
        // At seven widths from the left, the drop indicator's previous strip is channel 12, so the
        // drop lands after it.
        touch(bass, MotionEvent.ACTION_MOVE, 100, 7 * w);
        assertSame(ch(12), sv.dropIndicator.getPrevStrip());
        touch(bass, MotionEvent.ACTION_UP, 200, 7 * w);
        idle(600);
        assertEquals("Drums(0,1,2,3,4,5,6,) 8 9 10 11 12 7 13 14 15", order());
        assertEquals(1f, bass.getAlpha(), 0);
        assertTrue(v.selectedStrips.isEmpty());

        // Channel 13 dropped on the first quarter of the collapsed group joins it at the end.
        ChannelStrip2 c13 = ch(13);
        c13.performLongClick();
        // x = w/2 lies inside the first place, held by the collapsed Drums, which highlights the
        // indicator for a drop into the group.
        touch(c13, MotionEvent.ACTION_MOVE, 100, w / 2f);
        assertTrue(sv.dropIndicator.highlighted);
        touch(c13, MotionEvent.ACTION_UP, 200, w / 2f);
        idle(600);
        assertEquals("Drums(0,1,2,3,4,5,6,13,) 8 9 10 11 12 7 14 15", order());

        // Expanded, the strips outrun the screen: held at the right edge for a second the view scrolls to the end,
        // at the left edge back; dropped left of everything, the stereo pair 10/11 goes first.
        group(0).infoView.performClick();
        idle(600);
        ChannelStrip2 keys = ch(10);
        keys.performLongClick();
        // At 1500 ms and 5 px from the right edge, Looping.until waits up to 5000 for scrollX to
        // reach getScrollViewRight minus the width.
        touch(keys, MotionEvent.ACTION_MOVE, 1500, sv.getWidth() - 5);
        assertTrue(Looping.until(() -> sv.getScrollX() == sv.getScrollViewRight() - sv.getWidth(), 5000));
        assertTrue(sv.getScrollX() > 0);
        touch(keys, MotionEvent.ACTION_MOVE, 3000, 5);
        assertTrue(Looping.until(() -> sv.getScrollX() == 0, 5000));
        touch(keys, MotionEvent.ACTION_UP, 3100, 5);
        idle(600);
        // Dropped at x 5, the pair moves as one unit, 10 then 11, ahead of Drums.
        assertEquals("10 11 Drums(0,1,2,3,4,5,6,13,) 8 9 12 7 14 15", order());
    }

    @Test
    public void toolbarButtonsFollowTheSelectionRules() {
        grouping();
        assertEquals("---", buttons());
        tap(ch(7));
        assertEquals("channels: Group", "G--", buttons());
        // Expanding the group makes its members tappable.
        group(0).infoView.performClick();
        idle(600);
        tap(ch(3));
        assertEquals("a member: Group, Ungroup", "GU-", buttons());
        // Taps toggle: 7 and 3 are deselected, leaving the group selected alone.
        tap(ch(7));
        tap(ch(3));
        tap(group(0));
        assertEquals("one group: Ungroup, Edit", "-UE", buttons());
        tap(ch(8));
        assertEquals("a group and a channel: all", "GUE", buttons());
        // Deselecting the group leaves 8 and 9 selected; Group with the editor's defaults makes a
        // second group at place 2.
        tap(group(0));
        tap(ch(9));
        v.controlBar.groupButton.performClick();
        v.groupEditView.doneButton.performClick();
        tap(group(0));
        tap(group(2));
        assertEquals("two groups: Ungroup", "-U-", buttons());
        // Adding a channel to two selected groups still leaves only Ungroup enabled.
        tap(ch(12));
        assertEquals("-U-", buttons());
        tap(group(0));
        tap(group(2));
        tap(ch(12));
        assertEquals("---", buttons());
    }

    @Test
    public void newGroupGoesWhereTheLeftmostSelectedStripOrItsGroupIs() {
        grouping();
        group(0).infoView.performClick();
        idle(600);
        // A member counts at its group's place (0): no left neighbour, so the group goes first.
        tap(ch(12));
        tap(ch(2));
        v.controlBar.groupButton.performClick();
        edit(v.groupEditView, "A", StripColor.Blue, ChannelIcon.blank);
        assertEquals("A(2,12,) Drums(0,1,3,4,5,6,) 7 8 9 10 11 13 14 15", order());

        // Members released by Ungroup keep their order in the group, right after it.
        tap(ch(4));
        // Channel 0 is a Drums member, so B goes at Drums' place, after A, with members in screen
        // order rather than tap order.
        tap(ch(0));
        tap(ch(14));
        v.controlBar.groupButton.performClick();
        edit(v.groupEditView, "B", StripColor.Blue, ChannelIcon.blank);
        assertEquals("A(2,12,) B(0,4,14,) Drums(1,3,5,6,) 7 8 9 10 11 13 15", order());
        tap(ch(14));
        tap(ch(0));
        tap(ch(3));
        // Ungroup takes 0 and 14 from B and 3 from Drums, and each lands right after the group it
        // left, with 0 before 14 as in B.
        v.controlBar.ungroupButton.performClick();
        assertEquals("A(2,12,) B(4,) 0 14 Drums(1,5,6,) 3 7 8 9 10 11 13 15", order());
    }
}

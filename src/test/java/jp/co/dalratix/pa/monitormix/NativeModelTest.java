/*
 * Tests the native strip model through the ControllerFacade singleton, starting from the offline
 * demo strips. Each test gets a fresh model: @Before runs offlineSetUp and @After runs leaveMixer.
 * This matters because cf and ids are static and are shared with NativeRulesTest. Strips are named
 * by label, which is the name for a group and the stripId for anything else, and ids maps each
 * label to its stripInfoId. order() turns the top-level list into text and checks each known
 * strip's id, so one assertion covers both layout and identity. group() adds every new group to
 * ids so later order() calls check its id as well.
 */
package jp.co.dalratix.pa.monitormix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.mixer.strip.AppConstants.ConnectionState;
import app.mixer.strip.AppConstants.NotificationType;
import app.mixer.strip.BusType;
import app.mixer.strip.ChannelIcon;
import app.mixer.strip.ChannelType;
import app.mixer.strip.MessageType;
import app.mixer.strip.ParameterType;
import app.mixer.strip.StripColor;
import app.mixer.strip.StripType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * native-lib's strip model driven through ControllerFacade the way the app drives it: the offline
 * set-up of MixerSelectView's Offline button, then the edits MainMixerView and the drag panel make.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeModelTest {
    /**
     * A single instance shared by every test class here, so any model state a test leaves behind
     * is seen by the next one unless leaveMixer clears it.
     */
    static final ControllerFacade cf = ControllerFacade.getInstance();
    /** Strip label ("CH1".., group name) -> stripInfoId, taken right after the set-up. */
    static final Map<String, Integer> ids = new HashMap<>();

    /** MixerSelectView's Offline button (MSV:246-250), native-lib loaded as ConnectActivity does. */
    static void offlineSetUp() {
        System.loadLibrary("native-lib");
        // The order follows the app's offline path. The model name and bus type come first, then
        // offline data. prepareSync picks bus index 8, which
        // offlineSetUpGivesDemoStripsMasterAndBus shows as AUX9/10. Only then are the strips
        // created. rememberIds must come last, or ids stays empty.
        cf.setModelName("TF5");
        cf.createStripManager(BusType.BusTypeAux);
        cf.setOfflineData();
        cf.prepareSync(BusType.BusTypeAux, 8);
        cf.createOfflineStrips();
        rememberIds();
    }

    static void rememberIds() {
        ids.clear();
        // Walks the top-level list and one level of group members, so every channel inside Drums
        // can be found by label as well as the group itself.
        for (int i = 0; i < cf.getStripVectorSize(); i++) {
            ControllerFacade.StripInfo s = cf.getStripByIndex(i);
            // putIfAbsent keeps the first strip met under a label, so with duplicate labels the
            // top-level or earlier strip wins.
            ids.putIfAbsent(label(s), s.stripInfoId);
            for (ControllerFacade.StripInfo m : s.subStrips) {
                ids.putIfAbsent(label(m), m.stripInfoId);
            }
        }
    }

    /** As ConnectActivity does when the mixer is left (CA:43-45). */
    static void leaveMixer() {
        cf.setState(ConnectionState.EConnectionOffline);
        cf.clearStripInfo();
        cf.deleteStripManager();
    }

    static String label(ControllerFacade.StripInfo s) {
        return s.stripType == StripType.EStripTypeGroup ? s.name : s.stripId;
    }

    static int id(String label) {
        // Unboxing a missing entry throws NullPointerException, so a label must have been
        // remembered or added by group() before it is used.
        return ids.get(label);
    }

    /** The top-level list as "Drums[CH1 CH2] CH8", checking that every strip kept its id. */
    static String order() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < cf.getStripVectorSize(); i++) {
            ControllerFacade.StripInfo s = cf.getStripByIndex(i);
            // Joins labels with single spaces, so the first strip has no leading space: "Drums[CH1
            // CH2] CH8".
            b.append(i == 0 ? "" : " ").append(label(s));
            if (ids.containsKey(label(s))) {
                assertEquals(label(s), id(label(s)), s.stripInfoId);
            }
            if (s.stripType == StripType.EStripTypeGroup) {
                b.append('[');
                for (ControllerFacade.StripInfo m : s.subStrips) {
                    assertEquals(label(m), id(label(m)), m.stripInfoId);
                    // Compares references with the first member to skip the leading space. An
                    // empty group prints as "G[]".
                    b.append(m == s.subStrips[0] ? "" : " ").append(label(m));
                }
                b.append(']');
            }
        }
        return b.toString();
    }

    static ArrayList<Integer> list(String... labels) {
        ArrayList<Integer> l = new ArrayList<>();
        for (String s : labels) {
            l.add(id(s));
        }
        return l;
    }

    /**
     * An anchor of -1 puts the new group first in the list; a strip id puts it right after that
     * strip. ids.put overwrites, so reusing a name points the label at the newest group.
     */
    int group(String name, int anchor, String... members) {
        int g = cf.createGroup(name, StripColor.Green, ChannelIcon.kick, anchor, list(members));
        ids.put(name, g);
        return g;
    }

    /**
     * The seven channels that most edits leave in place at the end of the list.
     */
    static final String REST = "CH10 CH11 CH12 CH13 CH14 CH15 CH16";

    @Before
    public void setUp() {
        offlineSetUp();
    }

    @After
    public void tearDown() {
        leaveMixer();
    }

    @Test
    public void offlineSetUpGivesDemoStripsMasterAndBus() {
        assertEquals(ConnectionState.EConnectionOffline, cf.getState());
        // The demo starts with CH1 to CH7 grouped under Drums and CH8 to CH16 loose at the top
        // level.
        assertEquals("Drums[CH1 CH2 CH3 CH4 CH5 CH6 CH7] CH8 CH9 " + REST, order());
        ControllerFacade.StripInfo kick = cf.getStripById(id("CH1"));
        assertEquals(Arrays.asList("Kick", "Mono", ChannelIcon.kick, ChannelType.EChannelTypeInput, 0),
                Arrays.asList(kick.name, kick.role, kick.iconType, kick.channelType, kick.channelNo));

        ControllerFacade.StripInfo master = cf.getMasterStrip();
        assertEquals(Arrays.asList("AUX9/10", "E.Guitar", ChannelType.EChannelTypeMaster, StripColor.Navy,
                        ChannelIcon.eguitar, "VARIABLE"),
                Arrays.asList(master.stripId, master.name, master.channelType, master.stripColor, master.iconType,
                        master.busType));

        ControllerFacade.ChannelInformation ch = cf.getChannelInformation();
        assertEquals(Arrays.asList(16, 20, 0, 0), Arrays.asList(ch.channelCount, ch.auxCount, ch.mixCount,
                ch.matrixCount));
        ControllerFacade.BusInfo bus = cf.getBusData(8);
        assertEquals(Arrays.asList("AUX9/10", "E.Guitar", "StereoL", StripColor.Navy, ChannelIcon.eguitar),
                Arrays.asList(bus.getDisplayName(), bus.name, bus.role, bus.color, bus.iconType));
        assertEquals("StereoL", cf.getBusRole());
        assertEquals("StereoR", cf.getBusData(9).role);
        // Leaving the demo drops its buses: no bus information, so a bus is the default one (no bus type).
        leaveMixer();
        assertNull(cf.getBusData(8).busType);
    }

    @Test
    public void createGroupPlacesAfterAnchorAndDropsEmptiedGroups() {
        // A takes CH6 out of Drums and CH9 from the top level, and goes to index 0 because its
        // anchor is -1.
        int a = group("A", -1, "CH6", "CH9");
        assertEquals(0, cf.getStripIndexById(a));
        assertEquals("A[CH6 CH9] Drums[CH1 CH2 CH3 CH4 CH5 CH7] CH8 " + REST, order());
        // B claims the same members, which leaves A empty, and the empty group is deleted.
        group("B", -1, "CH6", "CH9");
        assertNull(cf.getStripById(a));
        assertEquals("B[CH6 CH9] Drums[CH1 CH2 CH3 CH4 CH5 CH7] CH8 " + REST, order());
        // Anchored on CH8, C lands at index 3, after B, Drums and CH8.
        int c = group("C", id("CH8"), "CH10", "CH11");
        assertEquals(3, cf.getStripIndexById(c));
        assertEquals("B[CH6 CH9] Drums[CH1 CH2 CH3 CH4 CH5 CH7] CH8 C[CH10 CH11] CH12 CH13 CH14 CH15 CH16",
                order());
    }

    @Test
    public void moveStripsAppendsToDestinationGroup() {
        int g = group("G", id("CH8"), "CH9");
        // The moved strips are appended to the end of Drums in the order listed. G loses its only
        // member, CH9, and is deleted.
        cf.moveStrips(list("CH1", "CH8", "CH9"), id("Drums"));
        assertNull(cf.getStripById(g));
        assertEquals("Drums[CH2 CH3 CH4 CH5 CH6 CH7 CH1 CH8 CH9] " + REST, order());
    }

    @Test
    public void removeGroupsDissolvesInPlaceAndReleasesMembersAfterTheirGroup() {
        int g = group("G", id("Drums"), "CH8", "CH9");
        int h = group("H", id("G"), "CH10");
        // The released members CH3 and CH6 land right after Drums in their order inside the group,
        // not in the order listed. G dissolves in place into CH8 CH9. Removing CH10 empties H,
        // which is dropped, and CH10 takes H's place.
        cf.removeGroups(list("CH6", "CH3", "G", "CH10"));
        assertNull(cf.getStripById(g));
        assertNull(cf.getStripById(h));
        assertEquals("Drums[CH1 CH2 CH4 CH5 CH7] CH3 CH6 CH8 CH9 CH10 CH11 CH12 CH13 CH14 CH15 CH16", order());
    }

    @Test
    public void replaceStripFollowsTheDropIndicator() {
        // Outcomes seen in the final list: -1 puts CH9 first. (Drums, true) makes CH10 Drums'
        // first member, and (Drums, false) puts CH11 right after Drums. (CH7, true) puts CH14
        // after CH7 inside the group, and (CH1, false) puts CH15 after CH1 inside. (CH7, false),
        // where CH7 is the last member, puts CH13 after the group, ahead of CH11.
        cf.replaceStrip(id("CH9"), -1, false);
        cf.replaceStrip(id("CH10"), id("Drums"), true);
        cf.replaceStrip(id("CH11"), id("Drums"), false);
        cf.replaceStrip(id("CH12"), id("CH9"), false);
        cf.replaceStrip(id("CH13"), id("CH7"), false);
        cf.replaceStrip(id("CH14"), id("CH7"), true);
        cf.replaceStrip(id("CH15"), id("CH1"), false);
        assertEquals("CH9 CH12 Drums[CH10 CH1 CH15 CH2 CH3 CH4 CH5 CH6 CH7 CH14] CH13 CH11 CH8 CH16", order());
        // a group emptied by the detach stays until removeEmptyGroup, as the drop may refer to it
        int g = group("G", id("CH8"), "CH16");
        // G's only member, CH16, leaves G, yet G stays in the list with zero members until
        // removeEmptyGroup runs.
        cf.replaceStrip(id("CH16"), g, false);
        assertEquals(0, cf.getStripById(g).subStrips.length);
        cf.removeEmptyGroup();
        assertNull(cf.getStripById(g));
        // a dragged group dropped inside a group gives its members to it
        group("H", -1, "CH9", "CH12");
        // Dropping H inside after CH1 removes H and puts CH9 and CH12 after CH1 in H's order.
        // id("H") still resolves because ids keeps the entry.
        cf.replaceStrip(id("H"), id("CH1"), true);
        assertNull(cf.getStripById(id("H")));
        assertEquals("Drums[CH10 CH1 CH9 CH12 CH15 CH2 CH3 CH4 CH5 CH6 CH7 CH14] CH13 CH11 CH8 CH16", order());
    }

    @Test
    public void offlineSendReachesItsObserversAndOfflineSyncRepeatsIt() {
        // Channel number 7 is CH8, since CH1 has channelNo 0.
        String mute = cf.parameterAddressWithParameterType(ParameterType.ParameterTypeOn,
                ChannelType.EChannelTypeInput, 7);
        List<String> got = new ArrayList<>();
        ParamsObserverInterface ob = (address, number, string, valid) ->
                got.add(address + " " + number + " " + string + " " + valid);
        cf.registerParameterObserver(mute, ob);
        try {
            // Even offline, a send calls the observer back, though not before this call returns,
            // so the test waits up to 2000 ms.
            cf.sendRawValueMessage(mute, 0);
            Looping.until(() -> !got.isEmpty(), 2000);
            assertEquals(Arrays.asList(mute + " 0 0 " + NotificationType.ENotificationType_Notify.ordinal()), got);
            // MainMixerView's first draw syncs offline too: the stored value again, as a reply, still offline
            cf.startSyncWithDevice();
            Looping.until(() -> got.size() > 1, 2000);
            assertEquals(mute + " 0 0 " + NotificationType.ENotificationType_Reply.ordinal(), got.get(1));
            assertEquals(ConnectionState.EConnectionOffline, cf.getState());
        } finally {
            // Unregisters in finally so the observer cannot outlive the test on the shared
            // singleton.
            cf.unregisterParameterObserver(mute, ob);
        }
    }

    @Test
    public void sceneInformationReachesSceneObservers() {
        List<String> got = new ArrayList<>();
        SceneObserverInterface ob = (sceneNo, sceneName) -> got.add(sceneNo + " " + sceneName);
        cf.registerSceneObserver(ob);
        try {
            // what native-lib posts when the console answers ssinfo_ex (message 13)
            ControllerFacade.didMessageReceive(MessageType.k_messageType_ssInfo.ordinal(), "A", 1, "Soundcheck", 0);
            Looping.until(() -> !got.isEmpty(), 2000);
            assertEquals(Arrays.asList("A01 Soundcheck"), got);
        } finally {
            cf.unregisterSceneObserver(ob);
        }
    }
}

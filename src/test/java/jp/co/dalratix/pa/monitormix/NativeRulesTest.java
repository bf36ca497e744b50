/*
 * Tests the rules native-lib applies to strips: parameter addresses, repair of a loaded strip
 * list, edit permissions and channel links. It reuses NativeModelTest's static offlineSetUp,
 * leaveMixer, cf, id and order, so every test starts from the same demo strips and its ids are
 * checked the same way. Tests that need their own layout clear the strip list and call rememberIds
 * again before using order().
 */
package jp.co.dalratix.pa.monitormix;

import static jp.co.dalratix.pa.monitormix.NativeModelTest.cf;
import static jp.co.dalratix.pa.monitormix.NativeModelTest.id;
import static jp.co.dalratix.pa.monitormix.NativeModelTest.order;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.mixer.strip.BusType;
import app.mixer.strip.ChannelIcon;
import app.mixer.strip.ChannelType;
import app.mixer.strip.ParameterType;
import app.mixer.strip.StripColor;
import app.mixer.strip.StripType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** native-lib's rules behind the strips: addresses, list repair, edit permissions, channel links. */
@RunWith(RobolectricTestRunner.class)
public class NativeRulesTest {
    @Before
    public void setUp() {
        NativeModelTest.offlineSetUp();
    }

    @After
    public void tearDown() {
        NativeModelTest.leaveMixer();
    }

    static String pa(ParameterType p, ChannelType c, int ch) {
        return cf.parameterAddressWithParameterType(p, c, ch);
    }

    /** Every address the strips, the master strip and MainMixerView ask for, for channels 0 and 1. */
    static List<String> addresses() {
        List<String> all = new ArrayList<>();
        for (int ch = 0; ch < 2; ch++) {
            for (ChannelType c : Arrays.copyOf(ChannelType.values(), 6)) {
                for (ParameterType p : Arrays.copyOf(ParameterType.values(), 8)) {
                    all.add(pa(p, c, ch));
                }
                all.add(pa(ParameterType.ParameterTypeChLink, c, ch));
            }
        }
        all.add(pa(ParameterType.ParameterTypeMasterMixMinusOwnerInputChannel, ChannelType.EChannelTypeMaster, 1));
        for (ParameterType p : Arrays.copyOfRange(ParameterType.values(), 8, 19)) {
            all.add(pa(p, ChannelType.EChannelTypeMaster, 0));
        }
        all.add(pa(ParameterType.ParameterTypeMixingMode, ChannelType.EChannelTypeNetWork, 0));
        all.add(pa(ParameterType.ParameterTypePassword, ChannelType.EChannelTypeNetWork, 0));
        all.add(cf.meterAddress());
        all.removeIf(String::isEmpty);
        return all;
    }

    @Test
    public void addressesAreDistinctStableAndFollowTheBus() {
        List<String> aux9 = addresses();
        // 96 label and send addresses, 6 links (inputs, stereo-ins, mix buses), 12 master, 2 network, meter
        assertEquals(96 + 6 + 12 + 2 + 1, new HashSet<>(aux9).size());
        // Equal list and set sizes mean no two parameter requests share an address.
        assertEquals(aux9.size(), new HashSet<>(aux9).size());
        for (String a : aux9) {
            assertFalse(a, a.contains(" "));
        }
        // A second call with nothing changed must give the same list in the same order.
        assertEquals(aux9, addresses());
        cf.prepareSync(BusType.BusTypeAux, 10);
        List<String> aux11 = addresses();
        // After switching to bus index 10, removeAll leaves only the addresses that differ from
        // those for index 8.
        aux11.removeAll(aux9);
        // the sends, the master's parameters and the meter follow the bus; labels and links do not
        assertEquals(36 + 12 + 1, aux11.size());
    }

    @Test
    public void adjustStripForModelRepairsALoadedList() {
        cf.clearStripInfo();
        // The hand-made list has three faults. Channel 5 appears twice, on its own and in G1.
        // Channel 3 appears twice, unlabeled in G1 and again on its own. Channels 40 and 99 lie
        // past the demo's 16 inputs, and there is also a MIX1 bus strip.
        cf.addStripInfo(channel(ChannelType.EChannelTypeInput, 5, "CH6"));
        cf.addStripInfo(group("G1", channel(ChannelType.EChannelTypeInput, 3, ""),
                channel(ChannelType.EChannelTypeInput, 40, "CH41"), channel(ChannelType.EChannelTypeInput, 5, "CH6")));
        cf.addStripInfo(group("G2", channel(ChannelType.EChannelTypeInput, 99, "CH100")));
        cf.addStripInfo(channel(ChannelType.EChannelTypeInput, 3, "CH4"));
        cf.addStripInfo(channel(ChannelType.EChannelTypeMixBus, 0, "MIX1"));
        NativeModelTest.rememberIds();
        // Outcome traced by the assertion: the second CH6 and the loose channel 3 are removed, and
        // G1 keeps its channel 3 under the label CH4. CH41, CH100, MIX1 and G2 are gone, since
        // G2's only member went. The missing inputs are appended in channel order. These appended
        // strips are not in ids, so order() does not check their ids.
        cf.adjustStripForModel();
        // the first of duplicates stays with its id, the rest keeps its order, missing channels follow
        assertEquals("CH6 G1[CH4] CH1 CH2 CH3 CH5 CH7 CH8 CH9 CH10 CH11 CH12 CH13 CH14 CH15 CH16",
                order());
    }

    /**
     * Sets only the type, number and stripId; every other field keeps its default.
     */
    static ControllerFacade.StripInfo channel(ChannelType type, int no, String label) {
        ControllerFacade.StripInfo s = new ControllerFacade.StripInfo();
        s.channelType = type;
        s.channelNo = no;
        s.stripId = label;
        return s;
    }

    static ControllerFacade.StripInfo group(String name, ControllerFacade.StripInfo... members) {
        ControllerFacade.StripInfo g = new ControllerFacade.StripInfo();
        g.stripType = StripType.EStripTypeGroup;
        g.name = name;
        // The members array is used as given, not copied.
        g.subStrips = members;
        return g;
    }

    @Test
    public void editPermissionsFollowBusTypeMixMinusOwnerAndPanLink() {
        int ch3 = id("CH3"), ch4 = id("CH4"), drums = id("Drums");
        assertTrue(cf.canEditSendOn(ch3) && cf.canEditFader(ch3) && cf.canEditPan(ch3));
        // In MIXMINUS mode, the owner channel sent to the master is channel 2, which is CH3. That
        // blocks CH3's send-on and fader while CH4 stays editable. The checks right after the send
        // show the value applies at once offline.
        cf.setBusType("MIXMINUS");
        cf.sendRawValueMessage(pa(ParameterType.ParameterTypeMasterMixMinusOwnerInputChannel,
                ChannelType.EChannelTypeMaster, 2), 1);
        assertFalse(cf.canEditSendOn(ch3));
        assertFalse(cf.canEditFader(ch3));
        assertTrue(cf.canEditSendOn(ch4) && cf.canEditFader(ch4));
        // Switching to FIXED lifts the owner restriction on CH3's send-on but takes away the fader
        // from CH4 and from the Drums group.
        cf.setBusType("FIXED");
        assertTrue(cf.canEditSendOn(ch3));
        assertFalse(cf.canEditFader(ch4));
        assertFalse(cf.canEditFader(drums));
        cf.setPanlink(true);
        assertFalse(cf.canEditPan(ch4));
        cf.setPanlink(false);
        assertTrue(cf.canEditPan(ch4));
    }

    @Test
    public void channelLinkValuesFormLinkGroups() {
        String link2 = pa(ParameterType.ParameterTypeChLink, ChannelType.EChannelTypeInput, 2);
        String link3 = pa(ParameterType.ParameterTypeChLink, ChannelType.EChannelTypeInput, 3);
        int ch3 = id("CH3"), ch4 = id("CH4");
        // CH3 and CH4 (channels 2 and 3) get the same link value, 5. The link group appears only
        // after a delay, so the test polls for up to 2000 ms.
        cf.sendRawValueMessage(link2, 5);
        cf.sendRawValueMessage(link3, 5);
        assertTrue(Looping.until(() -> cf.getGroupIdByStripInfoId(ch4) != -1, 2000));
        assertEquals(cf.getGroupIdByStripInfoId(ch3), cf.getGroupIdByStripInfoId(ch4));
        assertEquals(-1, cf.getGroupIdByStripInfoId(id("CH5")));
        // getLinkStripByStripInfoId maps these ids onto the strip views, which this test has none of
        int[] linked = cf.jniGetLinkStripByStripInfoId(ch3);
        Arrays.sort(linked);
        assertArrayEquals(new int[] {Math.min(ch3, ch4), Math.max(ch3, ch4)}, linked);
        // A link value of 0 takes CH4 out, which leaves CH3 linked only to itself.
        cf.sendRawValueMessage(link3, 0);
        assertTrue(Looping.until(() -> cf.getGroupIdByStripInfoId(ch4) == -1, 2000));
        assertArrayEquals(new int[] {ch3}, cf.jniGetLinkStripByStripInfoId(ch3));
    }
}

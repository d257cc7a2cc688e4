/*
 * Runs BleManager against a simulated pad through scanning, the password handshake, label reading,
 * battery and version queries, pad events and disconnection. Outcomes are read from the messages
 * the app sends to Unity. Each test gets a fresh pad but shares the BleManager singleton, so
 * tearDown must leave it disconnected.
 */
package com.rennovex.math;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.rennovex.math.manager.BleManager;
import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.PadStandIn;

@RunWith(RobolectricTestRunner.class)
public class PadTest {

    private final BleManager manager = BleManager.getInstance();
    private PadStandIn pad;

    @Before
    public void setUp() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        App.start();
        pad = new PadStandIn("OKIDS-PAD-1", "C8:47:8C:00:00:01");
    }

    @After
    public void tearDown() {
        // A test may have called BidAutoDisconnect, which keeps stop from disconnecting;
        // re-allowing it first makes stop end any link.
        manager.startAutoDisconnect();
        manager.stop();
        App.run(100);
    }

    /**
     * Texts the app sent to Unity under okidPadCmd, oldest first.
     */
    private static List<String> padCmd() {
        return App.unity("okidPadCmd");
    }

    @Test
    public void scanListsThePadsAndOnlyTheRememberedOneOnceConnected() {
        manager.checkBLE();
        manager.StartScanBLE();
        pad.advertise();
        App.run(100);
        assertEquals(List.of("OKIDS-PAD-1"), App.unity("okidsPadString"));
        // No stop is called: the scan is expected to end by itself within ten seconds and report
        // scanOnce.
        App.run(10000);
        assertEquals(List.of("closeBluetoothBanner", "closeBluetoothBanner", "scanOnce"), padCmd());

        manager.connectPad("OKIDS-PAD-1");
        App.run(1000);
        manager.stop();
        App.run(100);
        UnityPlayer.messages.clear();
        PadStandIn other = new PadStandIn("OKIDS-PAD-2", "C8:47:8C:00:00:02");
        manager.StartScanBLE();
        pad.advertise();
        other.advertise();
        App.run(100);
        assertEquals(List.of("OKIDS-PAD-1", "OKIDS-PAD-1"), App.unity("okidsPadString"));
    }

    @Test
    public void connectRunsTheHandshakeThenAsksTheVersion() {
        App.connect(pad);
        assertEquals(List.of("closeBluetoothBanner", "ble_connected"), padCmd());
        // Byte 3 of each frame is its command. In PadStandIn, 1 asks for a challenge, 2 answers
        // it, 5 starts label streaming and 4 asks the version.
        assertEquals(List.of(1, 2, 5, 4), pad.received.stream().map(f -> (int) f[3]).toList());
        // The reported MAC comes from the pad's version reply, not from its Bluetooth address
        // C8:47:8C:00:00:01.
        assertTrue(App.unity("MacId").get(0).contains("c8478c123456"));
    }

    @Test
    public void anUnknownNameIsLostAndScannedAgain() {
        // No pad has this name, so the link is expected to be reported lost and scanning to
        // resume, as the later advertisement shows.
        manager.connectPad("NO-SUCH-PAD");
        App.run(300);
        pad.advertise();
        App.run(100);
        assertEquals(List.of("ble_lostconnect"), padCmd());
        assertEquals(List.of("OKIDS-PAD-1"), App.unity("okidsPadString"));
    }

    @Test
    public void aBadAddressInBleServiceIsLost() {
        manager.mBleService.connect("not-an-address");
        App.run(10);
        assertEquals(List.of("ble_lostconnect"), padCmd());
    }

    @Test
    public void aWrongPasswordIsNotConnected() {
        // Another 16-byte key, so the app's answer no longer matches the pad's AES result and the
        // pad replies with status 1.
        pad.key = "another-pad-key!".getBytes();
        App.connect(pad);
        App.run(2000);
        assertEquals(2, pad.received.get(1)[3]);
        assertFalse(padCmd().contains("ble_connected"));
    }

    @Test
    public void labelsInBothFormsReachConfigTagUntilClosed() {
        pad.placeLabel("0102030405060708", "00000011");
        pad.placeLabel("1112131415161718", "00000022");
        App.connect(pad);
        List<String> tags = App.unity("configTag");
        assertEquals("0102030405060708-00000011,1112131415161718-00000022", tags.get(tags.size() - 1));

        pad.longForm = true;
        UnityPlayer.messages.clear();
        manager.openIdentification100();
        App.run(300);
        assertTrue(App.unity("configTag2").stream().anyMatch(t -> t.startsWith("LAST:")));
        assertEquals("0102030405060708-00000011,1112131415161718-00000022", App.unity("configTag").get(0));

        manager.closeIdentification();
        // closeIdentification is expected to stop the stream; in PadStandIn, command 7 sets the
        // interval to 0 so no further label frame is scheduled.
        App.run(200);
        UnityPlayer.messages.clear();
        App.run(1000);
        assertTrue(App.unity("configTag").isEmpty());

        manager.singleQuery();
        App.run(100);
        // singleQuery yields one label frame (command 6), hence exactly one configTag.
        assertEquals(1, App.unity("configTag").size());
    }

    @Test
    public void batteryVersionAndPadEvents() {
        App.connect(pad);
        UnityPlayer.messages.clear();
        pad.battery = 2;
        manager.getBattery();
        App.run(300);
        manager.getVersion();
        App.run(300);
        pad.charge();
        pad.clear();
        App.run(100);
        // Battery 2 is reported zero-padded as electricity_02; the charge and clear events are
        // frames whose bytes 3 and 4 are 0,1 and 0,2.
        assertEquals(List.of("electricity_02", "chargingCode", "clear"), padCmd());
        // The raw version reply in hex: a5a5, length 0x17, then 000004, the 8 version bytes, the
        // MAC, revision 01, the XOR byte and 55. The length is 3 + 3 + 8 + 6 + 1 + 2 = 23.
        assertEquals(List.of("a5a5170000040000000000010002c8478c123456016255"), App.unity("MacId"));
    }

    @Test
    public void stopDisconnectsUnlessHeldAndALostLinkIsTold() {
        App.connect(pad);
        manager.BidAutoDisconnect();
        manager.stop();
        App.run(100);
        assertEquals("ble_connected", padCmd().get(padCmd().size() - 1));

        manager.startAutoDisconnect();
        manager.stop();
        App.run(100);
        assertEquals(List.of("ble_disconnect2", "ble_disconnect"), padCmd().subList(2, 4));

        App.connect(pad);
        pad.dropLink();
        App.run(100);
        assertEquals("ble_disconnect", padCmd().get(padCmd().size() - 1));
    }

    @Test
    public void bccIsTheXorOfTheBytesInHex() {
        // 0x08 ^ 0x05 ^ 0x00 ^ 0xc8 = 0xc5, and 0x06 ^ 0x01 = 0x07 comes out as "7", with no
        // leading zero.
        assertEquals("c5", manager.bcc("080500c8"));
        assertEquals("7", manager.bcc("0601"));
    }
}

package com.rennovex.math;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rennovex.math.manager.BleManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import no.nordicsemi.android.dfu.DfuBaseService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.FirmwareServer;
import stubs.LocalServer;
import stubs.PadStandIn;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

    private final BleManager manager = BleManager.getInstance();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** Starts the app, connects the pad, then turns upgrade mode on and sends the pad startDFU. */
    private PadStandIn startDfu() {
        App.start();
        // Services started while the app starts are dropped, so the only one seen later is the DFU
        // service.
        shadowOf(app).clearStartedServices();
        PadStandIn pad = new PadStandIn("OKIDS-PAD-1", "C8:47:8C:00:00:01");
        App.connect(pad);
        manager.DFU();
        manager.startDFU();
        App.run(100);
        return pad;
    }

    @Test
    public void theNextConnectionAfterStartDfuDownloadsTheFirmwareAndStartsDfuService() throws Exception {
        // Begins with the zip signature PK 3 4; the test only checks the bytes arrive unchanged.
        byte[] zip = {'P', 'K', 3, 4, 1, 2, 3};
        // Made before the app runs, so its proxy settings are in place when the download request
        // goes out.
        FirmwareServer server = new FirmwareServer(zip);
        PadStandIn pad = startDfu();
        assertTrue(App.unity("okidPadCmd").contains("ble_disconnect"));

        App.connect(pad);
        // Waits until a service start is recorded instead of running for a fixed time.
        assertTrue(App.await(() -> shadowOf(app).peekNextStartedService() != null));
        server.stop();
        Intent start = shadowOf(app).getNextStartedService();
        File file = new File(app.getCacheDir(), "dfu_ota_app.zip");
        assertArrayEquals(zip, Files.readAllBytes(file.toPath()));
        assertEquals(DfuService.class.getName(), start.getComponent().getClassName());
        assertEquals(file.getPath(), start.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
        assertEquals("C8:47:8C:00:00:01", start.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));

        // Plays the DFU library's progress broadcast for the same address; 42 must reach Unity as
        // configTag2 text.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(DfuBaseService.BROADCAST_PROGRESS)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, "C8:47:8C:00:00:01")
                .putExtra(DfuBaseService.EXTRA_DATA, 42));
        App.run(10);
        assertTrue(App.unity("configTag2").contains("DFU onProgressChanged 42"));
    }

    @Test
    public void aFailedFirmwareDownloadStartsNoDfu() throws Exception {
        // A server with no paths answers 404 to the firmware request while still acting as the
        // proxy, so the download fails without leaving the machine.
        LocalServer hostWithoutTheFile = new LocalServer() {};
        PadStandIn pad = startDfu();

        App.connect(pad);
        // Gives the download attempt a second of real time before the queue is run.
        Thread.sleep(1000);
        App.run(100);
        hostWithoutTheFile.stop();
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void fileStartWritesTheMapCacheOnceAndLoadsTheRememberedPad() throws Exception {
        // commit writes synchronously, so the remembered name is stored before the app starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("deviceName", "OKIDS-PAD-2").commit();
        App.start();
        File cache = new File(app.getFilesDir(), "mapCache.cache");
        // The first start writes an empty JSON object; the second fileStart keeps the changed
        // content.
        assertEquals("{}", Files.readString(cache.toPath()));
        Files.writeString(cache.toPath(), "{\"map\":1}");
        manager.fileStart();
        assertEquals("{\"map\":1}", Files.readString(cache.toPath()));

        PadStandIn pad = new PadStandIn("OKIDS-PAD-1", "C8:47:8C:00:00:01");
        PadStandIn remembered = new PadStandIn("OKIDS-PAD-2", "C8:47:8C:00:00:02");
        manager.StartScanBLE();
        pad.advertise();
        remembered.advertise();
        App.run(100);
        // Both pads are listed, in the order they advertised.
        assertEquals(List.of("OKIDS-PAD-1", "OKIDS-PAD-2"), App.unity("okidsPadString"));
    }

    @Test
    public void stringToMD5IsTheHexMd5() {
        // Lowercase hex, 32 digits, of the MD5 digest of "hello".
        assertEquals("5d41402abc4b2a76b9719d911017c592", BleManager.stringToMD5("hello"));
    }
}

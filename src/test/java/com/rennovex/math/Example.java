package com.rennovex.math;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.prisaren.hjh.hxtvcontentplatformlib.HxTvContentPlatformLibUtil;
import com.rennovex.math.manager.BleManager;
import com.unity3d.player.UnityPlayer;

import no.nordicsemi.android.dfu.DfuBaseService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.FirmwareServer;
import stubs.PadStandIn;
import stubs.PlatformServer;

/**
 * The README's examples: each does Unity's part and no more, on the stand-ins of stubs/; the Unity
 * stand-in prints each message Unity gets ("[Unity] object.method: text").
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void start() {
        // The default adapter is switched on before the app starts, so start-up finds Bluetooth
        // enabled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MainActivity activity = App.start();
        // mBleService shows whether the bind reached BleManager, and the requested permissions
        // show what start-up asked for.
        System.out.println("[example] MainActivity started; BleManager bound " + BleManager.getInstance().mBleService
                + "; permission asked: " + String.join(",", shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void contentPlatform() throws Exception {
        PlatformServer server = new PlatformServer("demo-key", "demo-secret");
        HxTvContentPlatformLibUtil.init(App.start(), "demo-key", "demo-secret", "Platform", "OnLogin");
        HxTvContentPlatformLibUtil.getContentPlatformLogin();
        // Each await waits for the next Unity message: index 1 for the login answer and index 2
        // for the exit.
        App.await(() -> UnityPlayer.messages.size() > 1);
        HxTvContentPlatformLibUtil.getContentPlatformExit();
        App.await(() -> UnityPlayer.messages.size() > 2);
        server.stop();
    }

    @Test
    public void pad() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        App.start();
        // Clears the services started so far, so the one found later is the one the update
        // started.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        BleManager manager = BleManager.getInstance();
        PadStandIn pad = new PadStandIn("OKIDS-PAD-1", "C8:47:8C:00:00:01");
        pad.placeLabel("0102030405060708", "00000011");
        pad.placeLabel("1112131415161718", "00000022");
        App.connect(pad);
        manager.closeIdentification();
        manager.singleQuery();
        manager.getBattery();
        // Looper time lets the pad's answers reach Unity before the next request.
        App.run(300);
        manager.getVersion();
        App.run(300);
        manager.stop();
        App.run(100);

        FirmwareServer firmware = new FirmwareServer(new byte[]{'P', 'K', 3, 4});
        App.connect(pad);
        manager.DFU();
        manager.startDFU();
        // The two connects after this let the update move on until a service is started. The await
        // checks only that something was started.
        App.run(100);
        App.connect(pad);
        App.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Intent dfu = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Prints the started service with the pad address and firmware path from the intent
        // extras.
        System.out.println("[example] " + dfu.getComponent().getShortClassName() + " started for "
                + dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS) + " with " + dfu.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
        firmware.stop();
    }
}

/*
 * Starts MainActivity through App.start and checks what follows. The activity and the BleService
 * instance end up in the BleManager singleton, and with Bluetooth off the activity asks to enable
 * it. With Bluetooth on it asks for fine location instead, and shows a toast once the grant comes
 * back.
 */
package com.rennovex.math;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

import com.rennovex.math.manager.BleManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startHandsItselfToBleManagerWhichBindsBleServiceAndAsksToEnableBluetooth() {
        MainActivity activity = App.start();

        assertSame(activity, BleManager.getInstance().mainActivity);
        assertSame(BleService.getInstance(), BleManager.getInstance().mBleService);
        // Robolectric records activities started for result; the next one must be the system's
        // enable-Bluetooth request.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void withBluetoothOnItAsksForLocationAndShowsTheAnswer() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MainActivity activity = App.start();

        String[] permissions = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, permissions);
        // The test plays the system's reply itself, granting every permission that was requested.
        activity.onRequestPermissionsResult(100, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNotNull(ShadowToast.getLatestToast());
    }
}

/*
 * Owns the pad's Bluetooth LE connection inside a bound service and reports each state change by
 * broadcast. A client binds, gets the service from LocalBinder or the static instance, calls
 * initialize to get the adapter, then calls scanLeDevice, then connect with an address it found.
 * It writes characteristics or enables notifications only after ACTION_GATT_SERVICES_DISCOVERED
 * arrives. mConnState and mBluetoothGatt are the shared state: connect and close reset them, and
 * the GATT callback updates them. Incoming data goes to the single OnDataAvailableListener, not by
 * broadcast.
 */
package com.rennovex.math;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.UUID;

/**
 * The pad's Bluetooth LE link: scan, GATT connection, writes and notifications. Each state change
 * is broadcast as one of the ACTION_* intents that BleManager listens for.
 */
public class BleService extends Service {

    /**
     * Sent for each scan result from a named device, with the name and address extras. The same
     * device can be reported many times during one scan.
     */
    public static final String ACTION_BLUETOOTH_DEVICE = "com.rennovex.math.ACTION_BLUETOOTH_DEVICE";
    public static final String ACTION_GATT_CONNECTED = "com.rennovex.math.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.rennovex.math.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_SCAN_FINISHED = "com.rennovex.math.ACTION_SCAN_FINISHED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.rennovex.math.ACTION_GATT_SERVICES_DISCOVERED";
    /**
     * Sent by connect when connectGatt returns null.
     */
    public static final String ACTION_UNFIND_DEVICE = "com.rennovex.math.ACTION_UNFIND_DEVICE";
    /**
     * Sent by connect when there is no adapter or the address is not a valid Bluetooth address.
     */
    public static final String ACTION_UNMAC_ADDRESS = "com.rennovex.math.ACTION_UNMAC_ADDRESS";
    public static final String BLUETOOTH_DEVICE_NAME = "BLUETOOTH_DEVICE_NAME";
    public static final String BLUETOOTH_DEVICE_ADDRESS = "BLUETOOTH_DEVICE_ADDRESS";

    /**
     * Scan length in milliseconds. A scan ends ten seconds after its most recent start.
     */
    private static final long SCAN_PERIOD = 10000;
    /**
     * The standard Client Characteristic Configuration descriptor. Writing it switches a
     * characteristic's notifications on or off at the pad.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Set in onCreate and never cleared here, so it stays null until the system creates the
     * service.
     */
    private static BleService instance;

    /** BluetoothProfile.STATE_DISCONNECTED, STATE_CONNECTING or STATE_CONNECTED */
    public int mConnState = BluetoothProfile.STATE_DISCONNECTED;

    private final IBinder binder = new LocalBinder();
    /**
     * Main-thread handler, used only to time the end of a scan.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Stays null until initialize succeeds. scanLeDevice, connect and isEnableBluetooth check it
     * before use.
     */
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    /**
     * Kept after close, so getConnectDevice still reports the last device tried.
     */
    private BluetoothDevice connectDevice;
    private BleListener.OnDataAvailableListener onDataAvailableListener;

    /**
     * Returned from onBind, so a client in the same process reaches this service object directly.
     */
    public class LocalBinder extends Binder {
        public BleService getService() {
            return BleService.this;
        }
    }

    public static BleService getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Unbinding closes the GATT link, so a client that unbinds also drops the connection.
        close();
        return super.onUnbind(intent);
    }

    /**
     * Must run before scanning or connecting. It returns false when the system gives no Bluetooth
     * adapter.
     */
    public boolean initialize() {
        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        mBluetoothAdapter = manager == null ? null : manager.getAdapter();
        return mBluetoothAdapter != null;
    }

    public boolean isEnableBluetooth() {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    /**
     * Runs SCAN_PERIOD after a scan starts: it stops the scan and then tells listeners the scan
     * finished.
     */
    private final Runnable scanEnd = new Runnable() {
        @Override
        public void run() {
            scanLeDevice(false);
            sendBroadcast(new Intent(ACTION_SCAN_FINISHED));
        }
    };

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            // Devices that advertise no name are never reported.
            if (device.getName() != null) {
                sendBroadcast(new Intent(ACTION_BLUETOOTH_DEVICE)
                        .putExtra(BLUETOOTH_DEVICE_NAME, device.getName())
                        .putExtra(BLUETOOTH_DEVICE_ADDRESS, device.getAddress()));
            }
        }
    };

    /** Starts a scan that ends by itself after SCAN_PERIOD with ACTION_SCAN_FINISHED, or stops it. */
    public void scanLeDevice(boolean enable) {
        BluetoothLeScanner scanner = mBluetoothAdapter == null ? null : mBluetoothAdapter.getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }
        // The pending end is cancelled and the running scan stopped first, so a repeat call with
        // true restarts the full period instead of stacking scans. For example, starting at 0 s
        // and again at 4 s ends the scan at 14 s.
        handler.removeCallbacks(scanEnd);
        scanner.stopScan(scanCallback);
        if (enable) {
            scanner.startScan(scanCallback);
            handler.postDelayed(scanEnd, SCAN_PERIOD);
        }
    }

    public boolean connect(String address) {
        if (mBluetoothAdapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            sendBroadcast(new Intent(ACTION_UNMAC_ADDRESS));
            return false;
        }
        // Any earlier GATT is closed first, so at most one connection is held. close also resets
        // mConnState before it is set to connecting.
        close();
        connectDevice = mBluetoothAdapter.getRemoteDevice(address);
        mConnState = BluetoothProfile.STATE_CONNECTING;
        // autoConnect false makes a direct attempt. The outcome arrives later in
        // onConnectionStateChange.
        mBluetoothGatt = connectDevice.connectGatt(this, false, gattCallback);
        if (mBluetoothGatt == null) {
            mConnState = BluetoothProfile.STATE_DISCONNECTED;
            sendBroadcast(new Intent(ACTION_UNFIND_DEVICE));
            return false;
        }
        return true;
    }

    /**
     * Asks for a disconnect but keeps the GATT object. The result is reported as
     * ACTION_GATT_DISCONNECTED, and only close or the next connect frees the object.
     */
    public void disconnect() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
    }

    /**
     * Frees the GATT object at once and marks the link disconnected. A second call only resets the
     * state again.
     */
    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        mConnState = BluetoothProfile.STATE_DISCONNECTED;
    }

    public BluetoothGatt getGatt() {
        return mBluetoothGatt;
    }

    public BluetoothDevice getConnectDevice() {
        return connectDevice;
    }

    /**
     * uuid must be valid text, because UUID.fromString throws otherwise, and service must not be
     * null. The method returns false with no GATT or no such characteristic; otherwise it returns
     * whether Android accepted the write.
     */
    public boolean writeCharacteristic(BluetoothGattService service, String uuid, byte[] bytes) {
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(uuid));
        if (mBluetoothGatt == null || characteristic == null) {
            return false;
        }
        // The bytes are stored on the characteristic object, and the write then sends that stored
        // value.
        characteristic.setValue(bytes);
        return mBluetoothGatt.writeCharacteristic(characteristic);
    }

    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (mBluetoothGatt == null || characteristic == null) {
            return;
        }
        // This local switch only routes incoming notifications to this client. The descriptor
        // write below tells the pad to send them.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor != null) {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            // Android runs one GATT operation at a time, so a write issued before this one
            // completes can be refused.
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    /**
     * Only one listener is held. A new one replaces the old, and null stops the forwarding.
     */
    public void setOnDataAvailableListener(BleListener.OnDataAvailableListener listener) {
        onDataAvailableListener = listener;
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // The status argument is not read; the new state alone decides. Service discovery
            // starts right after the connection, and its result comes back in
            // onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mConnState = BluetoothProfile.STATE_CONNECTED;
                sendBroadcast(new Intent(ACTION_GATT_CONNECTED));
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The GATT object is kept here. close or the next connect frees it.
                mConnState = BluetoothProfile.STATE_DISCONNECTED;
                sendBroadcast(new Intent(ACTION_GATT_DISCONNECTED));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery broadcasts nothing, so listeners waiting for services get no
            // answer.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                sendBroadcast(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Passed on unchanged. The listener reads the value from the characteristic itself.
            if (onDataAvailableListener != null) {
                onDataAvailableListener.onCharacteristicRead(gatt, characteristic, status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (onDataAvailableListener != null) {
                onDataAvailableListener.onCharacteristicChanged(gatt, characteristic);
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (onDataAvailableListener != null) {
                onDataAvailableListener.onDescriptorRead(gatt, descriptor, status);
            }
        }
    };
}

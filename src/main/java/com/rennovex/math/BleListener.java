/*
 * Declares the callback interface through which BleService passes on GATT reads, notifications and
 * descriptor reads. BleService calls these methods from its own GATT callback and skips them while
 * no listener is set.
 */
package com.rennovex.math;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

public class BleListener {

    /** What BleService passes on from the pad's GATT link. */
    public interface OnDataAvailableListener {
        void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

        void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

        void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);
    }
}

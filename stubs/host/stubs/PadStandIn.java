// Stand-in for the pad, a Bluetooth LE device that can't be had here. It drives Robolectric's
// Bluetooth shadows: found in a scan under its name and address, it accepts the connection, offers
// the pad's service, checks each command frame and answers from its own state as
// shared/pad-protocol.md says, in notifications of at most 20 bytes.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import com.rennovex.math.AES;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.shadows.ShadowBluetoothGatt;

public class PadStandIn {

    static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    static final UUID CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");

    public final String name;
    public byte[] key = "rennovex-pad-key".getBytes(StandardCharsets.US_ASCII);
    public int battery = 3;
    public byte[] version = {0, 0, 0, 0, 0, 1, 0, 2};
    public byte[] mac = {(byte) 0xc8, 0x47, (byte) 0x8c, 0x12, 0x34, 0x56};
    public int hardwareRevision = 1;
    /** Labels in the long entry form (16 bytes) instead of the short one (13 bytes). */
    public boolean longForm;
    /** The well-formed command frames it got, in order. */
    public final List<byte[]> received = new ArrayList<>();

    private final BluetoothDevice device;
    private final List<byte[][]> labels = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable stream = this::streamLabels;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic characteristic;
    private BluetoothGattCallback app;
    private byte[] challenge;
    private int interval;

    public PadStandIn(String name, String address) {
        this.name = name;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** Shows itself to each LE scan that runs. */
    public void advertise() {
        // The scan record is null and the signal strength is fixed at -50, unlike a real
        // advertisement, whose record carries its data and whose strength varies.
        ScanResult result = new ScanResult(device, null, -50, System.nanoTime());
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** Puts a label on the pad: 8-byte id and 4-byte value, in hex. */
    public void placeLabel(String idHex, String valueHex) {
        labels.add(new byte[][]{AES.parseHexStr2Byte(idHex), AES.parseHexStr2Byte(valueHex)});
    }

    public void charge() {
        send(frame(0, 1));
    }

    public void clear() {
        send(frame(0, 2));
    }

    /** The link is lost, as when the pad is switched off. */
    public void dropLink() {
        interval = 0;
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(characteristic);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(characteristic);
        app = shadow.getGattCallback();
        // Robolectric hands each write to the gatt callback: the pad reads it there, then the app's
        // own callback gets it as from the system.
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                command(c.getValue().clone());
                app.onCharacteristicWrite(g, c, status);
            }
        });
        handler.post(() -> shadow.notifyConnection(device.getAddress()));
    }

    private void command(byte[] f) {
        int n = f.length;
        if (n < 6 || f[0] != (byte) 0xa5 || f[1] != (byte) 0xa5 || f[2] != n || f[n - 1] != 0x55 || xor(f, 2, n - 2) != f[n - 2]) {
            System.out.println("[pad] bad frame " + Arrays.toString(f));
            return;
        }
        received.add(f);
        switch (f[3]) {
            case 1:
                challenge = new byte[8];
                new SecureRandom().nextBytes(challenge);
                send(frame(0, 0, 1, challenge));
                break;
            case 2:
                boolean right = challenge != null && Arrays.equals(Arrays.copyOfRange(f, 4, 12), Arrays.copyOf(aes(Arrays.copyOf(challenge, 16)), 8));
                send(frame(0, right ? 0 : 1, 2));
                break;
            case 3:
                send(frame(0, 0, 3, battery));
                break;
            case 4:
                send(frame(0, 0, 4, version, mac, hardwareRevision));
                break;
            case 5:
                interval = (f[4] & 0xff) << 8 | (f[5] & 0xff);
                handler.removeCallbacks(stream);
                handler.postDelayed(stream, interval);
                break;
            case 6:
                send(labelFrame(6));
                break;
            case 7:
                interval = 0;
                break;
            case 8:
                handler.post(this::dropLink);
                break;
            default:
                break;
        }
    }

    private void streamLabels() {
        if (interval > 0) {
            send(labelFrame(5));
            handler.postDelayed(stream, interval);
        }
    }

    private byte[] labelFrame(int command) {
        int count = labels.size();
        ByteArrayOutputStream entries = new ByteArrayOutputStream();
        for (byte[][] label : labels) {
            entries.writeBytes(label[0]);
            if (longForm) {
                entries.writeBytes(label[1]);
                entries.writeBytes(new byte[]{1, (byte) 0xc4, 0, 0});
            } else {
                entries.write(1);
                entries.writeBytes(label[1]);
            }
        }
        return frame(0, 0, command, count / 10 * 16 + count % 10, entries.toByteArray());
    }

    /** a5a5, the length, the given bytes (ints or byte arrays), the XOR check byte and 55. */
    private static byte[] frame(Object... body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 0xa5, (byte) 0xa5, 0});
        for (Object part : body) {
            if (part instanceof byte[]) {
                out.writeBytes((byte[]) part);
            } else {
                out.write((Integer) part);
            }
        }
        out.writeBytes(new byte[]{0, 0x55});
        byte[] f = out.toByteArray();
        f[2] = (byte) f.length;
        f[f.length - 2] = xor(f, 2, f.length - 2);
        return f;
    }

    private static byte xor(byte[] f, int from, int to) {
        byte x = 0;
        for (int i = from; i < to; i++) {
            x ^= f[i];
        }
        return x;
    }

    private void send(byte[] f) {
        for (int i = 0; i < f.length; i += 20) {
            byte[] chunk = Arrays.copyOfRange(f, i, Math.min(f.length, i + 20));
            handler.post(() -> {
                characteristic.setValue(chunk);
                app.onCharacteristicChanged(gatt, characteristic, chunk);
            });
        }
    }

    private byte[] aes(byte[] block) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(block);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

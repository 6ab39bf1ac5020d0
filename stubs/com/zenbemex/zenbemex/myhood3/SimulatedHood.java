/*
 * Stands in for the hood over Robolectric's Bluetooth shadows. The constructor makes accept the
 * device's connection interceptor and starts a 100 ms loop on the main looper that answers running
 * LE scans while there is no link. accept builds the serial service and wraps the app's callback,
 * so a copy of each written frame is handed to read on the main looper. read logs every frame and
 * answers 0x01, 0x0E and 0x0F requests whatever the password. Other kinds go to command only when
 * the password bytes match or are both zero, and set changes the hood's state from outside.
 */
package com.zenbemex.zenbemex.myhood3;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN, not the app: a simulated kitchen hood, the BLE serial device the app controls. It
 * plugs into Robolectric's Bluetooth shadows: it answers the app's LE scan under its own address
 * while no link is up, takes the GATT connection, offers the serial service and characteristic,
 * reads every frame the app writes and answers requests by notification, posted to the main looper
 * as a phone would deliver them. Its answers come from its own state; its keys (set) change that
 * state as the hood's panel would. A notification of any bytes reaches the app as the hood's would
 * through shadowOf(gatt).getGattCallback().onCharacteristicChanged.
 */
public class SimulatedHood {

    /** Filter hours restored by a filter reset, as the last 0x0D frame set them. */
    private int filterHours = 0x1E;
    public int motor, light, recirculation, alarm, autoOff, totalHours = 12, filterTime = filterHours;
    /** The hood's own password bytes, 0x00 0x00 until a 0x05 frame sets them. */
    public byte pas1, pas2;
    /** A silent hood takes the link and frames but answers nothing. */
    public boolean silent;
    public final String address;
    /** Every frame the hood read and sent, in order. */
    public final List<byte[]> received = new ArrayList<>(), sent = new ArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic characteristic;

    public SimulatedHood(final String address) {
        this.address = address;
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        handler.post(new Runnable() {
            @Override
            public void run() {
                advertise();
                handler.postDelayed(this, 100);
            }
        });
    }

    /** A device in range answers each running LE scan while it has no link. */
    private void advertise() {
        if (isLinked()) {
            return;
        }
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            // The scan result always carries a signal of -60 and an empty scan record here, unlike
            // a real BLE device, which reports a measured signal strength and its advertising
            // data.
            callback.onLeScan(device, -60, new byte[0]);
        }
    }

    public boolean isLinked() {
        return gatt != null && !shadowOf(gatt).isClosed();
    }

    /** Runs inside the app's connectGatt: the gatt becomes this hood's, and the link comes up. */
    private void accept(final BluetoothGatt newGatt) {
        gatt = newGatt;
        BluetoothGattService service = new BluetoothGattService(BluetoothHandler.SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic = new BluetoothGattCharacteristic(BluetoothHandler.CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(BluetoothHandler.CLIENT_CONFIG_UUID,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        final ShadowBluetoothGatt shadow = shadowOf(newGatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(characteristic);
        app = shadow.getGattCallback();
        // The app's callback, with each written frame read by the hood on its way.
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(final BluetoothGatt g, final int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(final BluetoothGatt g, final BluetoothGattDescriptor d, final int status) {
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicChanged(final BluetoothGatt g, final BluetoothGattCharacteristic c, final byte[] value) {
                app.onCharacteristicChanged(g, c, value);
            }

            @Override
            public void onCharacteristicWrite(final BluetoothGatt g, final BluetoothGattCharacteristic c, final int status) {
                final byte[] frame = c.getValue().clone();
                handler.post(() -> read(newGatt, frame));
                app.onCharacteristicWrite(g, c, status);
            }
        });
        handler.post(() -> shadow.notifyConnection(address));
    }

    /** The hood's end of a frame the app wrote. */
    private void read(final BluetoothGatt from, final byte[] frame) {
        received.add(frame);
        if (silent || frame.length < 6) {
            return;
        }
        boolean allowed = (pas1 == 0 && pas2 == 0) || (frame[1] == pas1 && frame[2] == pas2);
        int value = frame[5];
        switch (frame[4]) {
            case 0x01:
                answer(from, 0x01, motor, light, recirculation, alarm, autoOff);
                return;
            case 0x0E:
                answer(from, 0x0E, filterTime);
                return;
            case 0x0F:
                answer(from, 0x0F, totalHours);
                return;
            default:
                if (allowed && frame.length > 6) {
                    command(frame[4], value, frame[6]);
                }
        }
    }

    private void command(final int kind, final int value, final byte next) {
        switch (kind) {
            case 0x05:
                pas1 = (byte) value;
                pas2 = next;
                break;
            case 0x07:
                motor = value;
                break;
            case 0x09:
                light = value;
                break;
            case 0x12:
                recirculation = value;
                break;
            case 0x0B:
                autoOff = value;
                break;
            case 0x0D:
                filterHours = value & 0xFF;
                filterTime = filterHours;
                break;
            case 0x10:
                if (value == 0x7B) {
                    alarm = 0;
                    filterTime = filterHours;
                }
                break;
            default:
        }
    }

    /** A reply frame: {0x00, own password, count, kind, values..., 0x00, 0x00}. */
    private void answer(final BluetoothGatt to, final int kind, final int... values) {
        byte[] frame = new byte[values.length + 7];
        frame[1] = pas1;
        frame[2] = pas2;
        frame[3] = (byte) (values.length + 1);
        frame[4] = (byte) kind;
        for (int i = 0; i < values.length; i++) {
            frame[5 + i] = (byte) values[i];
        }
        if (to == gatt && isLinked()) {
            sent.add(frame);
            shadowOf(to).getGattCallback().onCharacteristicChanged(to, characteristic, frame);
        }
    }

    /** The hood's own keys and panel: FIELD VALUE, as the launcher's "hood" step names them. */
    public void set(final String field, final int value) {
        switch (field) {
            case "motor": motor = value; break;
            case "light": light = value; break;
            case "recirculation": recirculation = value; break;
            case "alarm": alarm = value; break;
            case "autoOff": autoOff = value; break;
            case "totalHours": totalHours = value; break;
            case "filterTime": filterTime = value; break;
            case "silent": silent = value != 0; break;
            case "link":
                if (value == 0 && isLinked()) {
                    shadowOf(gatt).notifyDisconnection(address);
                }
                break;
            default:
                throw new IllegalArgumentException("no hood field " + field);
        }
    }
}

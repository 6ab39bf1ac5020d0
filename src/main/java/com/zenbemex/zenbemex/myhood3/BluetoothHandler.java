/*
 * Runs a timed BLE scan and keeps one GATT connection at a time. Scan results and every GATT
 * callback arrive on Bluetooth threads and are posted to a main-looper handler. Each posted step
 * runs only if its gatt is still the current bluetoothGatt, so a closed or replaced link never
 * reaches the listeners. Setup goes connect, discoverServices, enabling notifications, then
 * writing the config descriptor; only that write's confirmation sets characteristic and reports
 * onConnected(true). From then on sendData queues frames and writes them one at a time under the
 * object's monitor.
 */
package com.zenbemex.zenbemex.myhood3;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Queue;
import java.util.UUID;

/**
 * The Bluetooth LE link to the hood: it scans, connects to the hood's serial service and passes
 * the bytes it notifies on. Every listener is called on the main thread.
 */
public class BluetoothHandler {

    /** Service, characteristic and notification descriptor of the hood's BLE serial module. */
    public static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** A scan stops by itself after this many milliseconds and reports onScanFinished. */
    static final long SCAN_PERIOD = 10000;

    /**
     * Told true once notifications are enabled, and false when the current link reports a
     * disconnect; closing through connect or onDestroy sends nothing.
     */
    public interface OnConnectedListener {
        void onConnected(boolean isConnected);
    }

    /**
     * During a scan, onScan comes once per new device address. onScanFinished comes only when
     * SCAN_PERIOD runs out, not when scanLeDevice(false), connect or onPause stop the scan.
     */
    public interface OnScanListener {
        void onScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord);

        void onScanFinished();
    }

    /**
     * Receives its own copy of each notified value, on the main thread, and only from the current
     * link.
     */
    public interface OnReceivedDataListener {
        void onReceivedData(byte[] data);
    }

    private final Context context;
    /**
     * Scan results, the scan timeout and every GATT follow-up run on this handler, which is why
     * the listener calls land on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * One list for the life of the handler; scanLeDevice(true) empties it, so each scan reports
     * its devices afresh.
     */
    private final DeviceListAdapter deviceListAdapter = new DeviceListAdapter();
    /**
     * Frames waiting to be written, in arrival order; read and changed only in the synchronized
     * sendData, writeNext and closeGatt.
     */
    private final Queue<byte[]> writeQueue = new ArrayDeque<>();
    private OnConnectedListener onConnectedListener;
    private OnScanListener onScanListener;
    private OnReceivedDataListener onReceivedDataListener;
    /**
     * True from scanLeDevice(true) until stopScan; results already posted when a scan stops see
     * false and are dropped.
     */
    private boolean scanning = false;
    /**
     * True while a write has been handed to the stack and its onCharacteristicWrite has not yet
     * taken the next frame; while it is true, sendData only queues.
     */
    private boolean writing = false;
    /**
     * The current connection, or null. Callbacks carry their own gatt, and any whose gatt differs
     * from this one after a reconnect or close are ignored by post and writeNext.
     */
    private BluetoothGatt bluetoothGatt;
    /**
     * Set only when the notification descriptor write is confirmed and cleared by closeGatt, so a
     * non-null value means the link is ready for sendData.
     */
    private BluetoothGattCharacteristic characteristic;

    public BluetoothHandler(final Context context) {
        this.context = context;
    }

    /**
     * The devices seen by the current scan, each once, in the order they answered.
     */
    public static class DeviceListAdapter {

        public static class Item {
            public final BluetoothDevice device;

            Item(final BluetoothDevice device) {
                this.device = device;
            }
        }

        private final ArrayList<Item> items = new ArrayList<>();

        public int getCount() {
            return items.size();
        }

        public Item getItem(final int position) {
            return items.get(position);
        }

        /**
         * A linear search by address keeps a device that answers several times in one scan only
         * once. Returning false for a repeat stops onLeScan from reporting it again: two results
         * from the same address give true, then false.
         */
        boolean add(final BluetoothDevice device) {
            for (Item item : items) {
                if (item.device.getAddress().equals(device.getAddress())) {
                    return false;
                }
            }
            return items.add(new Item(device));
        }
    }

    public DeviceListAdapter getDeviceListAdapter() {
        return deviceListAdapter;
    }

    public void setOnConnectedListener(final OnConnectedListener listener) {
        onConnectedListener = listener;
    }

    public void setOnScanListener(final OnScanListener listener) {
        onScanListener = listener;
    }

    public void setOnReceivedDataListener(final OnReceivedDataListener listener) {
        onReceivedDataListener = listener;
    }

    /**
     * Called on a Bluetooth thread; it only hands the result to the main thread, where all the
     * checks are made.
     */
    private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // scanning is tested first so that results posted just before a stop are
                    // dropped; add comes before the listener test, so the list still fills when no
                    // listener is set.
                    if (scanning && deviceListAdapter.add(device) && onScanListener != null) {
                        onScanListener.onScan(device, rssi, scanRecord);
                    }
                }
            });
        }
    };

    /**
     * The timeout posted by scanLeDevice(true). It stops the scan before calling onScanFinished,
     * so a listener that starts a new scan from there is not undone.
     */
    private final Runnable scanPeriodEnd = new Runnable() {
        @Override
        public void run() {
            stopScan();
            if (onScanListener != null) {
                onScanListener.onScanFinished();
            }
        }
    };

    /**
     * true starts a new scan with an empty device list, which ends by itself after SCAN_PERIOD;
     * false stops it without calling onScanFinished.
     */
    public void scanLeDevice(final boolean enable) {
        if (enable) {
            // Stopping first also removes the previous scan's pending timeout; without that, the
            // old timeout could end this new scan early.
            stopScan();
            deviceListAdapter.items.clear();
            // Set before startLeScan so that the first results pass the check in leScanCallback.
            scanning = true;
            handler.postDelayed(scanPeriodEnd, SCAN_PERIOD);
            bluetoothAdapter.startLeScan(leScanCallback);
        } else {
            // A scan stopped by hand skips onScanFinished, which only scanPeriodEnd calls.
            stopScan();
        }
    }

    private void stopScan() {
        // Removed even when scanning is already false, so no stale timeout survives a stop.
        handler.removeCallbacks(scanPeriodEnd);
        // Guards stopLeScan so that repeated stops from onPause, connect or the timeout call it
        // only once per scan.
        if (scanning) {
            scanning = false;
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
    }

    /**
     * Stops the scan and connects to the device at that address. onConnected(true) follows once
     * the hood's notifications are on.
     */
    public void connect(final String address) {
        // A running scan is ended first. closeGatt then drops any earlier link without calling its
        // listeners. When connect runs on the main thread, the new gatt is stored before any of
        // its posted callbacks can run.
        stopScan();
        closeGatt();
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        // autoConnect is false, so this is a direct connection attempt; the callbacks drive the
        // rest of the setup.
        bluetoothGatt = device.connectGatt(context, false, gattCallback);
    }

    /**
     * Writes one frame to the hood. Frames from several threads are queued and written one after
     * another, each after the previous write is confirmed.
     */
    public synchronized void sendData(final byte[] data) {
        // Frames sent before the link is ready, or after it closed, are dropped rather than kept
        // for later.
        if (characteristic == null) {
            return;
        }
        // Copied so that the caller can reuse its array as soon as this returns.
        writeQueue.add(data.clone());
        // A write already in flight will pull this frame in from onCharacteristicWrite; calling
        // writeNext now would start a second write before the first is confirmed.
        if (!writing) {
            writeNext(bluetoothGatt);
        }
    }

    /**
     * Writes the next queued frame. Called again from onCharacteristicWrite, which may come
     * inside writeCharacteristic itself.
     */
    private synchronized void writeNext(final BluetoothGatt gatt) {
        // Write confirmations from a closed or replaced gatt must not drive the new link's queue.
        if (gatt != bluetoothGatt) {
            return;
        }
        // A frame whose writeCharacteristic returns false is dropped and the next one is tried.
        // Example: with queue [A, B], if A is refused and B accepted, the method returns with
        // writing true and A is lost.
        while (characteristic != null && !writeQueue.isEmpty()) {
            characteristic.setValue(writeQueue.poll());
            // Set before the call because the confirmation may come back inside
            // writeCharacteristic. The monitor is reentrant, so that nested writeNext runs at once
            // and sees the flag.
            writing = true;
            if (gatt.writeCharacteristic(characteristic)) {
                return;
            }
        }
        // Reached when the queue is empty or the link has closed; the next sendData then starts
        // writing again.
        writing = false;
    }

    /**
     * Only the scan stops; an open link stays up.
     */
    public void onPause() {
        stopScan();
    }

    /**
     * Closes the link without calling the listeners. The handler can scan and connect again.
     */
    public void onDestroy() {
        closeGatt();
    }

    /**
     * The fields are cleared before disconnect and close, so every callback this gatt still posts
     * fails the identity check in post. That is why onDestroy and connect call no listener. Queued
     * frames are discarded.
     */
    private synchronized void closeGatt() {
        BluetoothGatt gatt = bluetoothGatt;
        bluetoothGatt = null;
        characteristic = null;
        writeQueue.clear();
        writing = false;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }

    /**
     * Runs the step on the main thread, and only if gatt is still the current link when the step
     * runs, not when it was posted.
     */
    private void post(final BluetoothGatt gatt, final Runnable runnable) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (gatt == bluetoothGatt) {
                    runnable.run();
                }
            }
        });
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            // status is not looked at; newState alone picks the step.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                post(gatt, new Runnable() {
                    @Override
                    public void run() {
                        gatt.discoverServices();
                    }
                });
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                post(gatt, new Runnable() {
                    @Override
                    public void run() {
                        // The handler is reset before the listener hears false, so sendData
                        // already drops frames and the listener may call connect again at once.
                        closeGatt();
                        if (onConnectedListener != null) {
                            onConnectedListener.onConnected(false);
                        }
                    }
                });
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            post(gatt, new Runnable() {
                @Override
                public void run() {
                    BluetoothGattService service = gatt.getService(SERVICE_UUID);
                    BluetoothGattCharacteristic found = service == null ? null : service.getCharacteristic(CHARACTERISTIC_UUID);
                    // If there is no serial service, no characteristic, or notifications are
                    // refused locally, the link is dropped and never reports connected.
                    if (found == null || !gatt.setCharacteristicNotification(found, true)) {
                        gatt.disconnect();
                        return;
                    }
                    BluetoothGattDescriptor descriptor = found.getDescriptor(CLIENT_CONFIG_UUID);
                    // setCharacteristicNotification only enables delivery on the phone; writing
                    // this value to the descriptor asks the hood to send notifications.
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(descriptor);
                }
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            post(gatt, new Runnable() {
                @Override
                public void run() {
                    // This is the only descriptor the class writes, so its confirmation marks the
                    // link ready; status is not checked.
                    characteristic = descriptor.getCharacteristic();
                    if (onConnectedListener != null) {
                        onConnectedListener.onConnected(true);
                    }
                }
            });
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic written, final int status) {
            // Not posted, so the next frame goes out on the callback thread without waiting for
            // the main thread; writeNext checks the gatt itself.
            writeNext(gatt);
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic changed, final byte[] value) {
            // The form used from Android 13 on; the value is copied so that the listener owns its
            // bytes.
            received(gatt, value.clone());
        }

        /** Android before 13 calls this form, with the value in the characteristic. */
        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic changed) {
            // The characteristic object is reused for later notifications, so its value is copied
            // before the hop to the main thread.
            received(gatt, changed.getValue().clone());
        }

        // Posted like every other callback, so data from a closed link never reaches the listener.
        private void received(final BluetoothGatt gatt, final byte[] value) {
            post(gatt, new Runnable() {
                @Override
                public void run() {
                    if (onReceivedDataListener != null) {
                        onReceivedDataListener.onReceivedData(value);
                    }
                }
            });
        }
    };
}

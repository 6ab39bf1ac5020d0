/*
 * Tests the link classes without MainActivity. Each test builds its own BluetoothHandler beside
 * the hood of a new Driver, and moves the main looper's clock with idle so that posted steps and
 * the scan timeout run. Listener calls are recorded in order, and the frames the hood read are
 * checked.
 */
package com.zenbemex.zenbemex.myhood3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** BluetoothHandler, Transmitter and Protocol as MainActivity joins them, beside the hood. */
@RunWith(RobolectricTestRunner.class)
public class LinkTest {

    private SimulatedHood hood;
    private BluetoothHandler handler;
    private final List<Boolean> connected = new ArrayList<>();

    @Before
    public void link() {
        // Only the hood is kept from the Driver; the handler under test is built directly.
        hood = new Driver().hood;
        handler = new BluetoothHandler(RuntimeEnvironment.getApplication());
        // Each onConnected value is appended in order, so the list is the link's history.
        handler.setOnConnectedListener(connected::add);
    }

    private static void idle(final long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void scanListsEachDeviceOnceAndStopsAfterTheScanPeriod() {
        // seen[0] counts onScan calls and seen[1] counts onScanFinished calls.
        final int[] seen = new int[2];
        handler.setOnScanListener(new BluetoothHandler.OnScanListener() {
            @Override
            public void onScan(final BluetoothDevice device, final int rssi, final byte[] record) {
                seen[0]++;
            }

            @Override
            public void onScanFinished() {
                seen[1]++;
            }
        });
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        handler.scanLeDevice(true);
        idle(1000);
        // One second in, the hood has been reported exactly once.
        assertEquals(1, seen[0]);
        assertEquals(hood.address, handler.getDeviceListAdapter().getItem(0).device.getAddress());
        // Together with the first second this reaches SCAN_PERIOD, so the timeout has run:
        // onScanFinished has come once and the scan callback is unregistered.
        idle(BluetoothHandler.SCAN_PERIOD - 1000);
        assertEquals(1, seen[1]);
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        handler.scanLeDevice(true);
        // onPause stops the second scan and removes its timeout, so a full period later
        // onScanFinished has still run only once.
        handler.onPause();
        idle(BluetoothHandler.SCAN_PERIOD);
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        assertEquals(1, seen[1]);
    }

    @Test
    public void closingCallsNoListenerAndTheHandlerConnectsAgain() {
        handler.connect(hood.address);
        // 100 ms of clock covers the whole chain of connect, discovery, descriptor write and
        // onConnected(true).
        idle(100);
        assertEquals(Arrays.asList(true), connected);
        // onDestroy closes the link but adds no false to connected.
        handler.onDestroy();
        idle(100);
        assertFalse(hood.isLinked());
        // The same handler connects again, adding a second true.
        handler.connect(hood.address);
        idle(100);
        assertEquals(Arrays.asList(true, true), connected);
        // A drop from the hood's side is reported as false.
        hood.set("link", 0);
        idle(100);
        assertEquals(Arrays.asList(true, true, false), connected);
    }

    @Test
    public void onlyWholeFramesReachTheListenerOnTheMainThread() throws Exception {
        final List<byte[]> frames = new ArrayList<>();
        final Thread main = Thread.currentThread();
        Protocol protocol = new Protocol(RuntimeEnvironment.getApplication(), new Transmitter(RuntimeEnvironment.getApplication(), handler));
        protocol.setOnReceivedDataListener(data -> {
            // Data is delivered from the notifier thread, and the listener must still run on the
            // test's main thread.
            assertTrue(Thread.currentThread() == main);
            frames.add(data);
            return 0;
        });
        handler.connect(hood.address);
        idle(100);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(hood.address);
        // The gatt that the handler's connect created; its callback is then called directly.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // Only sent[0] (8 bytes, length byte 2) and sent[1] (12 bytes, length byte 6) are whole.
        // sent[2] is one byte short, sent[3] is one byte long, and sent[4] ends before the length
        // byte.
        byte[][] sent = {
            {0, 1, 2, 2, 0x0E, 5, 0, 0},
            {0, 1, 2, 6, 0x01, 1, 0, 0, 0, 0, 0, 0},
            {0, 1, 2, 2, 0x0E, 5, 0},
            {0, 1, 2, 2, 0x0E, 5, 0, 0, 0},
            {0, 1, 2},
        };
        // Calls the Android 13 callback form from a background thread, as the stack would.
        Thread notifier = new Thread(() -> {
            for (byte[] frame : sent) {
                shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt,
                        gatt.getService(BluetoothHandler.SERVICE_UUID).getCharacteristic(BluetoothHandler.CHARACTERISTIC_UUID), frame);
            }
        });
        notifier.start();
        notifier.join();
        // Joining first and then idling lets every posted delivery run before the count.
        idle(100);
        assertEquals(2, frames.size());
        assertTrue(Arrays.equals(sent[0], frames.get(0)) && Arrays.equals(sent[1], frames.get(1)));
    }

    @Test
    public void framesSentFromSeveralThreadsAllReachTheHood() throws Exception {
        handler.connect(hood.address);
        idle(100);
        List<Thread> threads = new ArrayList<>();
        for (int t = 0; t < 3; t++) {
            final int kind = t + 1;
            // Three threads send 40 frames each, with their kind at byte 4 and a counter at byte
            // 5; all 120 frames must arrive.
            threads.add(new Thread(() -> {
                for (int i = 0; i < 40; i++) {
                    handler.sendData(new byte[]{0, 0, 0, 2, (byte) kind, (byte) i, 0, 0});
                }
            }));
        }
        for (Thread t : threads) {
            t.start();
        }
        for (Thread t : threads) {
            t.join();
        }
        idle(100);
        assertEquals(120, hood.received.size());
        // Within each kind the counters must appear from 0 to 39 in order, because frames from one
        // thread are queued and written in the order they were sent.
        for (int kind = 1; kind <= 3; kind++) {
            int next = 0;
            for (byte[] f : hood.received) {
                if (f[4] == kind) {
                    assertEquals(next++, f[5]);
                }
            }
        }
    }
}

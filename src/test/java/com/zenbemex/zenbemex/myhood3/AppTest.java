/*
 * Shared base of the Robolectric UI tests. A fresh Driver is built before every test, and launches
 * are prepared by writing preferences to the MyPref file before start. until turns any condition
 * into a failing assertion after 30000 ms. The counting helpers read the frames the hood recorded:
 * byte 4 is the kind, the values start at byte 5, and bytes 1 and 2 hold P1 and P2.
 */
package com.zenbemex.zenbemex.myhood3;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * MainActivity as the user starts it, beside the simulated hood, and what the tests check. Text is
 * measured and laid out as on a phone, so a tap reaches only what lies on its screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {

    /** The password bytes of the stored password 1234: pas1 = 34, pas2 = 12. */
    static final byte P1 = 34, P2 = 12;

    Driver d;

    @Before
    public void host() {
        d = new Driver();
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
    }

    /** A launch after the first: password and filter type are stored. */
    void laterLaunch() {
        // commit writes synchronously, so the stored values are in place before start.
        prefs().edit().putString("password", "1234").putString("tipoFiltro", "Coal").commit();
        d.start();
    }

    /** A later launch, waited on until the main page shows and the hood answers the polling. */
    void connectedLaunch() {
        laterLaunch();
        // Ready means the onoff button is on screen and the hood has sent a frame with P1 at byte
        // 1 and kind 0x01.
        until("the main page and the polling", () -> d.view("onoff").isShown()
                && d.hood.sent.stream().anyMatch(f -> f[1] == P1 && f[4] == 0x01));
    }

    void until(final String what, final BooleanSupplier condition) {
        assertTrue(what, d.waitUntil(condition, 30000));
    }

    /** How many frames of that kind, whose values start with these, the hood read. */
    static int count(final SimulatedHood hood, final int kind, final int... values) {
        int n = 0;
        for (byte[] f : hood.received) {
            // Frames too short to hold every value are skipped. Example: count(hood, 0x05, P1, P2)
            // needs at least 7 bytes, with byte 4 = 5, byte 5 = 34 and byte 6 = 12.
            if (f.length >= 5 + values.length && f[4] == kind) {
                boolean same = true;
                for (int i = 0; i < values.length; i++) {
                    // Values are cut to bytes, so 0x78 or 200 compares equal to the signed frame
                    // byte it became.
                    same &= f[5 + i] == (byte) values[i];
                }
                n += same ? 1 : 0;
            }
        }
        return n;
    }

    static boolean got(final SimulatedHood hood, final int kind, final int... values) {
        return count(hood, kind, values) > 0;
    }

    /** True once the hood read exactly this command frame, with the stored password bytes. */
    boolean gotCommand(final int kind, final int value) {
        // Length byte 2 makes this frame 2 + 6 = 8 bytes, the whole-frame size that Protocol
        // accepts.
        byte[] frame = {0x00, P1, P2, 0x02, (byte) kind, (byte) value, 0x00, 0x00};
        return d.hood.received.stream().anyMatch(f -> Arrays.equals(f, frame));
    }
}

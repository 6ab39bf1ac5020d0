/*
 * Robolectric tests of the app's rules, each starting from AppTest with its default simulated hood
 * d.hood. They cover which hood gets connected and has its address saved, how the stored password
 * text becomes two bytes, and how hour and minute labels are formatted. Each test sets hood state
 * or preferences, launches the app, drives it through the Driver and then checks views, saved
 * preferences or the frames the hoods received.
 */
package com.zenbemex.zenbemex.myhood3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.widget.SeekBar;

import org.junit.Test;

import java.time.Duration;

/** The rules the jobs rest on: the password check, the device choice and the labels. */
public class RulesTest extends AppTest {

    @Test
    public void wrongPasswordsAreExcludedInTurnAndAMatchingOneIsSaved() {
        // Hoods a and b carry password bytes other than P1 and P2, so the app must reject each in
        // turn; c carries P1 and P2 and is the one that must be kept.
        SimulatedHood a = d.hood;
        a.pas1 = 1;
        a.pas2 = 2;
        SimulatedHood b = new SimulatedHood("00:11:22:33:44:66");
        b.pas1 = 3;
        b.pas2 = 4;
        SimulatedHood c = new SimulatedHood("00:11:22:33:44:77");
        c.pas1 = P1;
        c.pas2 = P2;
        laterLaunch();
        until("the matching hood saved", () -> c.address.equals(prefs().getString("indirizzo", null)));
        // Both rejected addresses must be stored, a before b, joined by a bare comma.
        assertEquals(a.address + "," + b.address, prefs().getString("indirizziEsclusi", null));
        // In SimulatedHood a 0x05 frame overwrites the hood's password bytes, so no hood may
        // receive one while the app searches.
        assertFalse(got(a, 0x05) || got(b, 0x05) || got(c, 0x05));
        // 0x0E is the filter-time request, so a count above zero shows that c is being polled
        // after the search.
        until("polling the matching hood", () -> count(c, 0x0E) > 0 && d.text("Connect").equals("Connected"));
        assertFalse(a.isLinked() || b.isLinked());
    }

    @Test
    public void aSavedAddressIsTheOnlyOneConnected() {
        // The saved hood is a second device. The default d.hood still answers scans, yet it must
        // never be connected.
        SimulatedHood saved = new SimulatedHood("00:11:22:33:44:66");
        prefs().edit().putString("indirizzo", saved.address).commit();
        laterLaunch();
        until("the saved hood", () -> saved.isLinked() && d.text("Connect").equals("Connected"));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The list holds the gatts made by connectGatt on d.hood's device, so an empty list proves
        // the app never tried it.
        assertTrue(shadowOf(adapter.getRemoteDevice(d.hood.address)).getBluetoothGatts().isEmpty());
    }

    @Test
    public void conversioneSplitsThePasswordIntoTwoBytes() {
        laterLaunch();
        // The first two digits, 09, must become pas2 = 9, and the last two, 07, pas1 = 7.
        prefs().edit().putString("password", "0907").commit();
        d.activity.conversione();
        assertEquals(9, d.activity.pas2);
        assertEquals(7, d.activity.pas1);
    }

    @Test
    public void labelsOfHoursAndMinutes() {
        // The hours are set before connecting, so the hood's first 0x0F reply already carries 42.
        d.hood.set("totalHours", 42);
        connectedLaunch();
        int[] minutes = {5, 45, 60, 65, 120};
        String[] labels = {"00h:05m", "00h:45m", "01h:00m", "1h:5m", "2h:00m"};
        // Each pass opens the sleep dialog, sets the minutes and confirms it. The labels pin the
        // formatting exactly: 65 gives "1h:5m" with no padding, 120 gives "2h:00m", and values
        // under 60 pad both parts.
        for (int i = 0; i < minutes.length; i++) {
            d.tap("sleep");
            ((SeekBar) d.view("seekBar")).setProgress(minutes[i]);
            d.tap("okAutospegnimento");
            assertEquals(labels[i], d.text("sleepTim"));
        }
        until("the hours", () -> d.text("totOreText").equals("42h:00m"));
        // 200 hours arrive as a negative byte.
        d.hood.set("totalHours", 200);
        until("no negative hours", () -> d.text("totOreText").equals("00h:00m"));
    }

    @Test
    public void countdownLabelRoundsUpToTheMinute() {
        laterLaunch();
        until("the main page", () -> d.view("sveglia1").isShown());
        d.tap("sveglia1");
        d.dialog("10 minutes");
        d.tap("prosegui");
        // A short real-time run lets the countdown start, and a fresh 10 minutes shows as 00h:10m.
        d.runFor(300);
        assertEquals("00h:10m", d.text("svegliaTim"));
        // Idling the main looper 570 s on leaves about 29.7 s of the 600 (0.3 s already ran), and
        // the label must round this up to 00h:01m.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(570));
        assertEquals("00h:01m", d.text("svegliaTim"));
    }
}

/*
 * Drives MainActivity under Robolectric as a user would. The constructor prepares the host and one
 * SimulatedHood, and start builds the activity, which view, tap and dialog need first. Every
 * action ends with sync, which idles the main looper by the real time passed since the last sync,
 * so posted work keeps pace with the app's real-time timers. view finds views by resource id name,
 * and screen renders the visible id-named texts, the open dialog and the latest toast as text.
 */
package com.zenbemex.zenbemex.myhood3;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * STAND-IN host, not the app: starts MainActivity under Robolectric the way Android does
 * (location permission granted, Bluetooth on, sounds playable) beside a simulated hood, and drives
 * it as a user would. The main looper's clock keeps pace with real time, since the app's
 * java.util.Timer threads run in real time.
 */
public class Driver {

    public final SimulatedHood hood;
    public MainActivity activity;
    private long realMillis = System.currentTimeMillis();

    /** The host before the app starts, with one hood in range. */
    public Driver() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        hood = new SimulatedHood("00:11:22:33:44:55");
    }

    public Driver start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        sync();
        return this;
    }

    /** Runs the main looper up to the real time that has passed. */
    public void sync() {
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - realMillis));
        realMillis = now;
    }

    public void runFor(final long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            sync();
        }
    }

    /** Runs in real time until the condition holds, for at most that many milliseconds. */
    public boolean waitUntil(final BooleanSupplier condition, final long maxMillis) {
        long end = System.currentTimeMillis() + maxMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            runFor(20);
        }
        return true;
    }

    public <T extends View> T view(final String idName) {
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        if (id == 0) {
            throw new IllegalArgumentException("no view id " + idName);
        }
        return activity.findViewById(id);
    }

    public String text(final String idName) {
        return ((TextView) view(idName)).getText().toString();
    }

    /** A finger's touch down and up on the view: its touch listener and its click both run. */
    public void tap(final String idName) {
        View v = view(idName);
        if (!v.isShown()) {
            throw new IllegalStateException(idName + " is not on the screen");
        }
        if (!v.getGlobalVisibleRect(new Rect())) {
            throw new IllegalStateException(idName + " lies off the window");
        }
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        // The events go straight to the view's dispatchTouchEvent rather than through the window
        // and its parents as a real touch does, so a view lying on top of this one would not catch
        // the tap here.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        sync();
    }

    public AlertDialog openDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    /** Presses the button or list item with that label in the open dialog. */
    public void dialog(final String label) {
        AlertDialog d = openDialog();
        if (d == null) {
            throw new IllegalStateException("no dialog is open");
        }
        for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
            Button b = d.getButton(which);
            if (b != null && b.isShown() && label.contentEquals(b.getText())) {
                b.performClick();
                sync();
                return;
            }
        }
        CharSequence[] items = items(d);
        for (int i = 0; items != null && i < items.length; i++) {
            if (label.contentEquals(items[i])) {
                shadowOf(d).clickOnItem(i);
                sync();
                return;
            }
        }
        throw new IllegalArgumentException("no '" + label + "' in the open dialog");
    }

    private static CharSequence[] items(final AlertDialog d) {
        return d.getListView() == null ? null : shadowOf(d).getItems();
    }

    /** What the screen shows: the visible texts by view id, the open dialog and the last toast. */
    public String screen() {
        StringBuilder s = new StringBuilder();
        describe(activity.getWindow().getDecorView(), s);
        AlertDialog d = openDialog();
        if (d != null) {
            s.append("dialog:");
            for (CharSequence part : new CharSequence[]{shadowOf(d).getTitle(), shadowOf(d).getMessage()}) {
                s.append(part == null || part.length() == 0 ? "" : " " + part);
            }
            CharSequence[] items = items(d);
            for (int i = 0; items != null && i < items.length; i++) {
                s.append(" [").append(items[i]).append(']');
            }
            for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                Button b = d.getButton(which);
                if (b != null && b.isShown()) {
                    s.append(" [").append(b.getText()).append(']');
                }
            }
            s.append('\n');
        }
        s.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        return s.toString();
    }

    private void describe(final View v, final StringBuilder s) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView && v.getId() != View.NO_ID) {
            CharSequence text = ((TextView) v).getText();
            s.append(v.getResources().getResourceEntryName(v.getId())).append(": ").append(text)
                    .append(v.getAlpha() < 1 ? " (dim)" : "").append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                describe(((ViewGroup) v).getChildAt(i), s);
            }
        }
    }
}

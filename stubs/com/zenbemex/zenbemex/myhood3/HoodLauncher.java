/*
 * Plays a step file against the app as one Robolectric test. It prints the screen after each step,
 * together with any activities started and the hood frames not yet printed; receivedShown and
 * sentShown mark how far each frame list has been printed. Stored preferences are copied in from
 * the -Ddata folder before the Driver starts, so the app reads them at launch. They are copied
 * back after the final screenshot is saved.
 */
package com.zenbemex.zenbemex.myhood3;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.List;

/**
 * STAND-IN launcher, not the app: starts MainActivity the way Android does, beside one simulated
 * hood, plays the user's steps from the file named by -Dsteps (tap ID, type ID TEXT, seek ID N,
 * dialog LABEL, wait SECONDS, hood FIELD VALUE) and prints the screen after each, with the screens
 * the app started. It ends by saving the screen as target/hood-launcher.png. With -Ddata=DIR the
 * app's stored preferences come from DIR, when it exists, and go back into it at the end, as a
 * phone keeps them between launches.
 * Run: mvn -q test -Dtest=HoodLauncher -Dsteps=FILE [-Ddata=DIR]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HoodLauncher {

    private int receivedShown, sentShown;

    @Test
    public void run() throws Exception {
        String data = System.getProperty("data", "");
        File prefs = new File(RuntimeEnvironment.getApplication().getDataDir(), "shared_prefs");
        if (!data.isEmpty()) {
            copy(new File(data), prefs);
        }
        Driver driver = new Driver().start();
        String file = System.getProperty("steps", "");
        List<String> steps = file.isEmpty() ? Collections.singletonList("wait 5") : Files.readAllLines(Paths.get(file));
        print(driver, "start");
        for (String step : steps) {
            String[] w = step.trim().split(" ", 3);
            switch (w[0]) {
                case "tap": driver.tap(w[1]); break;
                case "type": ((TextView) driver.view(w[1])).setText(w.length > 2 ? w[2] : ""); break;
                case "seek": ((SeekBar) driver.view(w[1])).setProgress(Integer.parseInt(w[2])); break;
                case "dialog": driver.dialog(step.trim().substring(7)); break;
                case "wait": driver.runFor((long) (Double.parseDouble(w[1]) * 1000)); break;
                case "hood": driver.hood.set(w[1], Integer.parseInt(w[2])); break;
                case "": continue;
                default: throw new IllegalArgumentException("unknown step: " + step);
            }
            print(driver, step.trim());
        }
        View root = driver.activity.getWindow().getDecorView();
        driver.runFor(700);
        clearEndedFades(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/hood-launcher.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved as target/hood-launcher.png");
        if (!data.isEmpty()) {
            copy(prefs, new File(data));
        }
    }

    /** Copies the files of one folder, when it exists, into another. */
    private static void copy(final File from, final File to) throws IOException {
        File[] files = from.listFiles();
        if (files == null) {
            return;
        }
        to.mkdirs();
        for (File f : files) {
            Files.copy(f.toPath(), new File(to, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** A phone drops a fade once it is over; a hidden view would otherwise still be drawn here. */
    private static void clearEndedFades(final View v) {
        if (v.getAnimation() != null && v.getAnimation().hasEnded()) {
            v.clearAnimation();
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                clearEndedFades(((ViewGroup) v).getChildAt(i));
            }
        }
    }

    private void print(final Driver driver, final String step) {
        StringBuilder s = new StringBuilder("== ").append(step).append('\n').append(driver.screen());
        for (Intent started; (started = shadowOf(driver.activity).getNextStartedActivity()) != null; ) {
            s.append("started: ").append(started).append('\n');
        }
        SimulatedHood hood = driver.hood;
        for (; receivedShown < hood.received.size(); receivedShown++) {
            s.append("hood read ").append(hex(hood.received.get(receivedShown))).append('\n');
        }
        for (; sentShown < hood.sent.size(); sentShown++) {
            s.append("hood sent ").append(hex(hood.sent.get(sentShown))).append('\n');
        }
        System.out.println(s);
    }

    private static String hex(final byte[] frame) {
        StringBuilder s = new StringBuilder();
        for (byte b : frame) {
            s.append(String.format("%02x ", b));
        }
        return s.toString().trim();
    }
}

/*
 * Each test starts the app through the AppTest helpers and acts through taps, dialog choices and
 * seek-bar changes. It then checks views, stored preferences, toasts, started intents and the
 * frames the simulated hood read. Waits on the app or the hood go through until, and timers are
 * moved on with runFor or the main looper's idleFor. Command expectations use gotCommand, so each
 * one also checks the stored password bytes.
 */
package com.zenbemex.zenbemex.myhood3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/** One test for each job of the app, driven as a user would. */
public class JobsTest extends AppTest {

    /**
     * Only VISIBLE counts. Unlike isShown, this ignores the parents, so a view inside a hidden
     * layout can still pass.
     */
    private boolean shown(final String id) {
        return d.view(id).getVisibility() == View.VISIBLE;
    }

    private int background(final String id) {
        // The resource id that the background drawable was created from, compared with R.mipmap
        // ids.
        return shadowOf(d.view(id).getBackground()).getCreatedFromResId();
    }

    private void settingsPage() {
        laterLaunch();
        // The settings button is the sign that the main page is up.
        until("the main page", () -> shown("settings"));
        d.tap("settings");
    }

    @Test
    public void firstLaunchAsksForAFourDigitPassword() {
        d.start();
        assertTrue(shown("layoutPassword"));
        // The inputs go in this order: empty, a non-digit, three digits, then four digits. Each
        // wrong one must leave its toast, and the last must store the password.
        d.tap("ok");
        assertEquals("Insert Password", ShadowToast.getTextOfLatestToast());
        ((TextView) d.view("editPassword")).setText("12a4");
        d.tap("ok");
        assertEquals(d.activity.getString(R.string.onlynumber), ShadowToast.getTextOfLatestToast());
        ((TextView) d.view("editPassword")).setText("123");
        d.tap("ok");
        assertEquals(d.activity.getString(R.string.passwordLabel), ShadowToast.getTextOfLatestToast());
        ((TextView) d.view("editPassword")).setText("1234");
        d.tap("ok");
        assertEquals("1234", prefs().getString("password", null));
        assertFalse(shown("layoutPassword"));
        // A registered scan callback shows that accepting the password started a BLE scan.
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        until("the intro's title", () -> shown("titolo"));
    }

    @Test
    public void firstLaunchAsksForTheFilterType() {
        d.start();
        d.dialog("Aluminium");
        assertEquals("Aluminium", prefs().getString("tipoFiltro", null));
        // After the choice, no dialog may remain open.
        assertNull(d.openDialog());
    }

    @Test
    public void laterLaunchRunsTheIntroTheScanAndTheFilterBlink() {
        laterLaunch();
        assertFalse(shown("layoutPassword"));
        assertNull(d.openDialog());
        until("the title", () -> shown("titolo"));
        until("the main page", () -> shown("onoff") && !shown("titolo"));
        // Either sign is enough: connecting stops the scan, so a quick find may leave no scan
        // callback.
        until("the scan", () -> !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty() || d.hood.isLinked());
        assertEquals(0.5f, d.view("resettimerfiltri").getAlpha(), 0);
    }

    @Test
    public void scanFindsTheHoodAndADroppedLinkScansAgain() {
        laterLaunch();
        until("Connected", () -> d.text("Connect").equals("Connected") && d.hood.isLinked());
        // Setting link to 0 drops the connection; the app must show Disconnected, then scan and
        // connect again.
        d.hood.set("link", 0);
        until("Disconnected", () -> d.text("Connect").equals("Disconnected"));
        until("Connected again", () -> d.text("Connect").equals("Connected"));
    }

    @Test
    public void hoodWithoutPasswordGetsOneAndIsSaved() {
        connectedLaunch();
        // Exactly one 0x05 frame carrying P1 and P2 is expected. After it, the hood holds P2 as
        // its pas2, and the hood's address is stored under indirizzo.
        assertEquals(1, count(d.hood, 0x05, P1, P2));
        assertEquals(P2, d.hood.pas2);
        assertEquals(d.hood.address, prefs().getString("indirizzo", null));
    }

    @Test
    public void silentHoodIsDroppedAndScannedAgain() {
        // A silent hood never answers; the test expects the app to drop it and find it again with
        // a new scan.
        d.hood.silent = true;
        laterLaunch();
        until("Connected", () -> d.text("Connect").equals("Connected"));
        until("dropped after 3 s of silence", () -> d.text("Connect").equals("Disconnected"));
        until("a new scan's link", () -> d.text("Connect").equals("Connected"));
    }

    @Test
    public void firstConnectionSendsTheFilterTypeOnceThenPolls() {
        connectedLaunch();
        // Polling must repeat: at least three 0x0E and three 0x0F frames and four 0x01 frames.
        until("polling rounds", () -> count(d.hood, 0x0E) >= 3 && count(d.hood, 0x0F) >= 3 && count(d.hood, 0x01) >= 4);
        // The filter type goes out only once, with 0x78 for the stored Coal, and is not repeated
        // by the polling rounds.
        assertEquals(1, count(d.hood, 0x0D));
        assertTrue(gotCommand(0x0D, 0x78));
        assertEquals("fatta", prefs().getString("primaConnessione", null));
    }

    @Test
    public void statusRepliesAreShown() {
        // The hood state is set before the launch so that the first replies already carry it: 5
        // minutes of auto-off reads 00h:05m, and 42 total hours reads 42h:00m.
        d.hood.set("motor", 3);
        d.hood.set("light", 100);
        d.hood.set("recirculation", 1);
        d.hood.set("autoOff", 5);
        d.hood.set("totalHours", 42);
        d.hood.set("filterTime", 77);
        connectedLaunch();
        until("the status", () -> d.text("sleepTim").equals("00h:05m") && d.text("totOreText").equals("42h:00m")
                && d.text("manutenzionefiltriText").equals("77h:00m"));
        // Motor speed 3 shows the onv3 background, light 100 gives full alpha, and recirculation 1
        // gives a running animation.
        assertEquals(R.mipmap.onv3, background("onoff"));
        assertEquals(1f, d.view("luce").getAlpha(), 0);
        assertTrue(((AnimationDrawable) d.view("riciclo").getBackground()).isRunning());
    }

    @Test
    public void motorSpeedPanel() {
        d.hood.set("motor", 2);
        connectedLaunch();
        d.tap("onoff");
        // Tapping onoff opens the speed panel over a black backdrop, with the current speed 2 at
        // full alpha and the others at half.
        assertTrue(shown("v1") && shown("v4") && shown("off") && shown("sfondonero"));
        assertEquals(1f, d.view("v2").getAlpha(), 0);
        assertEquals(0.5f, d.view("v1").getAlpha(), 0);
        d.tap("v3");
        // Choosing a speed closes the panel, shows that speed on onoff and sends it as a 0x07
        // frame.
        assertFalse(shown("v3") || shown("sfondonero"));
        assertEquals(R.mipmap.onv3, background("onoff"));
        until("the 0x07 frame", () -> gotCommand(0x07, 3));
        d.tap("onoff");
        // Tapping the backdrop closes the panel without a choice.
        d.tap("sfondonero");
        assertFalse(shown("v1") || shown("sfondonero"));
    }

    @Test
    public void lightButtonToggles() {
        connectedLaunch();
        d.tap("luce");
        // Each tap flips the light: on sends 100, off sends 0.
        assertEquals(1f, d.view("luce").getAlpha(), 0);
        d.tap("luce");
        assertEquals(0.5f, d.view("luce").getAlpha(), 0);
        until("both 0x09 frames", () -> gotCommand(0x09, 100) && gotCommand(0x09, 0));
    }

    @Test
    public void recirculationButtonToggles() {
        connectedLaunch();
        d.tap("riciclo");
        // Recirculation on runs the animation and off restores the reciclo drawable; the frames
        // carry 1 and 0.
        assertTrue(((AnimationDrawable) d.view("riciclo").getBackground()).isRunning());
        d.tap("riciclo");
        assertEquals(R.mipmap.reciclo, background("riciclo"));
        until("both 0x12 frames", () -> gotCommand(0x12, 1) && gotCommand(0x12, 0));
    }

    @Test
    public void autoOffPanel() {
        connectedLaunch();
        d.tap("sleep");
        assertTrue(shown("RLAutospegnimento"));
        // The auto-off bar starts at 0 minutes here.
        assertEquals(0, ((SeekBar) d.view("seekBar")).getProgress());
        ((SeekBar) d.view("seekBar")).setProgress(45);
        // setProgress alone updates the label; it is the OK tap that sets sleepTim and sends the
        // 0x0B frame.
        assertEquals("45 minutes", d.text("minutiSeek"));
        d.tap("okAutospegnimento");
        assertFalse(shown("RLAutospegnimento"));
        assertEquals("00h:45m", d.text("sleepTim"));
        until("the 0x0B frame", () -> gotCommand(0x0B, 45));
        d.tap("sleep");
        d.tap("sfondoNeroAutospegnimento");
        assertFalse(shown("RLAutospegnimento"));
    }

    @Test
    public void kitchenTimerRingsAndIsStopped() {
        // The player shadow needs media info for every source; a 60000 ms clip with no prepare
        // delay lets playback start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        laterLaunch();
        until("the main page", () -> shown("sveglia1"));
        d.tap("sveglia1");
        d.dialog("5 minutes");
        assertTrue(shown("layoutsveglia") && shown("sceglisuoneriaLL"));
        // suono3 starts a ringtone preview, which prosegui must stop.
        d.tap("suono3");
        assertTrue(d.activity.mp.isPlaying());
        d.tap("prosegui");
        assertFalse(shown("layoutsveglia") || d.activity.mp.isPlaying());
        // The label is read after 300 ms of run time.
        d.runFor(300);
        assertTrue(shown("svegliaTim"));
        assertEquals("00h:05m", d.text("svegliaTim"));
        // Moving the main looper's clock on by five minutes makes the timer ring.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertTrue(shown("layoutsveglia") && shown("cancellasvegliaRL") && d.activity.mp.isPlaying());
        assertEquals(DataSource.toDataSource("android.resource://" + d.activity.getPackageName() + "/" + R.raw.helium),
                shadowOf(d.activity.mp).getDataSource());
        d.tap("deleteSveglia");
        assertFalse(d.activity.mp.isPlaying() || shown("layoutsveglia") || shown("svegliaTim"));
        // After deleting, sveglia1 is back and sveglia2 is at full alpha.
        assertTrue(shown("sveglia1") && d.view("sveglia2").getAlpha() == 1f);
    }

    @Test
    public void thirtyMinutesIsOfferedByBothTimers() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        laterLaunch();
        for (String timer : new String[]{"sveglia1", "sveglia2"}) {
            until("the main page", () -> shown(timer));
            d.tap(timer);
            d.dialog("30 minutes");
            assertTrue(timer, shown("layoutsveglia"));
            d.tap("prosegui");
            d.runFor(300);
            assertTrue(d.text("svegliaTim").matches("00h:3[01]m"));
            // Each timer is left to ring and then deleted, so the next round of the loop starts
            // with no timer running.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
            d.tap("deleteSveglia");
        }
    }

    @Test
    public void settingsAndHomePages() {
        laterLaunch();
        until("the main page", () -> shown("sveglia1"));
        d.tap("sveglia1");
        d.dialog("10 minutes");
        d.tap("prosegui");
        d.tap("settings");
        // A running kitchen timer keeps svegliaTim on the main page; the settings page must hide
        // it along with the other main controls.
        for (String id : new String[]{"guida", "info", "passwordInfo", "resettimerfiltri", "totOreText", "manutenzionefiltriText"}) {
            assertTrue(id, shown(id));
        }
        assertFalse(shown("onoff") || shown("luce") || shown("svegliaTim"));
        d.runFor(300);
        d.tap("home");
        assertTrue(shown("onoff") && shown("luce") && shown("svegliaTim"));
        assertFalse(shown("guida"));
        // While a timer runs, sveglia1 sits at zero alpha on the home page.
        assertEquals(0f, d.view("sveglia1").getAlpha(), 0);
    }

    @Test
    public void filterTypeSetting() {
        connectedLaunch();
        d.tap("impostazioni");
        // The dialog names the stored filter. Choosing Aluminium stores it and sends 0x0D with
        // 0x1E, where Coal sent 0x78.
        assertEquals("Filter type is:Coal\nSelect filter type:", shadowOf(d.openDialog()).getMessage().toString());
        d.dialog("Aluminium");
        assertEquals("Aluminium", prefs().getString("tipoFiltro", null));
        until("the 0x0D frame", () -> gotCommand(0x0D, 0x1E));
    }

    @Test
    public void filterResetOnlyWhileTheHoodReportsAnAlarm() {
        connectedLaunch();
        d.tap("settings");
        d.tap("resettimerfiltri");
        // Without an alarm, the tap opens nothing.
        assertNull(d.openDialog());
        d.hood.set("alarm", 1);
        // With the alarm set, the button and the filter text blink; each is caught at one of its
        // alpha values.
        until("blinking", () -> d.view("resettimerfiltri").getAlpha() == 1f);
        until("blinking", () -> d.view("manutenzionefiltriText").getAlpha() == 0.5f);
        d.tap("resettimerfiltri");
        assertEquals("Are you sure to reset the filter timer?", shadowOf(d.openDialog()).getMessage().toString());
        d.dialog("Yes");
        until("the 0x10 frame", () -> gotCommand(0x10, 0x7B));
    }

    @Test
    public void passwordInfoShowsTheStoredPassword() {
        settingsPage();
        d.tap("passwordInfo");
        // The dialog shows the stored password.
        assertEquals("Passwords is:1234", shadowOf(d.openDialog()).getMessage().toString());
    }

    @Test
    public void infoShowsTheVersion() {
        settingsPage();
        d.tap("info");
        assertEquals("App version 2.3 revision 5", shadowOf(d.openDialog()).getMessage().toString());
    }

    @Test
    public void guideOpensTheBrowser() {
        settingsPage();
        d.tap("guida");
        Intent intent = shadowOf(d.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("http://www.hood-maker.example"), intent.getData());
    }

    @Test
    public void recipesOpenTheirScreen() {
        laterLaunch();
        until("the main page", () -> shown("ricette"));
        d.tap("ricette");
        Intent intent = shadowOf(d.activity).getNextStartedActivity();
        assertEquals(MainRicette.class.getName(), intent.getComponent().getClassName());
        // The started intent is replayed into a real MainRicette so that its title can be read.
        MainRicette recipes = Robolectric.buildActivity(MainRicette.class, intent).setup().get();
        assertEquals("Recipes", recipes.getTitle().toString());
    }

    @Test
    public void locationPermissionIsAskedForOnResume() {
        // With fine location denied, a later launch must ask for it at once, using the PERMPOS
        // request code.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        laterLaunch();
        ShadowActivity.PermissionsRequest request = shadowOf(d.activity).getLastRequestedPermission();
        assertEquals(MainActivity.PERMPOS, request.requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
    }
}

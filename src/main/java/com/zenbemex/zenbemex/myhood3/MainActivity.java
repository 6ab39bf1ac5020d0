package com.zenbemex.zenbemex.myhood3;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.text.InputType;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * State is shared through plain fields that are touched from the UI thread, from CountDownTimer
 * callbacks and from java.util.Timer threads; the Timer tasks in this class change views only
 * through runOnUiThread, by way of aggiornaApp, voidDopoTimer and AnimazioneFiltro.
 */
public class MainActivity extends Activity {

    /**
     * Name of the single preferences file. The keys read and written in this class are password,
     * tipoFiltro, indirizzo, indirizziEsclusi and primaConnessione, and every one of them holds a
     * String, so numbers such as the PIN are stored as text and parsed when needed.
     */
    private static final String MY_PREFERENCES = "MyPref";
    private BluetoothHandler bluetoothHandler;
    private Protocol protocol;
    /**
     * Address of the device that iniziaScan last asked BluetoothHandler to connect to. The PIN
     * check in recListener saves it either as the preferred address or onto the exclusion list,
     * and setButtonDisable sets it back to null after a disconnect.
     */
    private String mDeviceAddress;
    /**
     * Copy of the last value passed to setConnectStatus. The 3 s watchdog, iniziaScan and each
     * step of the poll cycle read it to decide whether to act, so the poll chain stops at the
     * first step that finds it false.
     */
    private boolean isConnected;
    /**
     * Adapter index picked by iniziaScan. Only a value of 0 is ever replaced, so once a nonzero
     * index is stored, later passes connect to the item at that stored index rather than at the
     * loop index, until setButtonDisable resets it to 0.
     */
    int numeroConnessione = 0;
    /**
     * True from the moment a connection is reported until the first reply has been handled; while
     * it is set, recListener reads the reply as the answer to the PIN check instead of as status
     * data.
     */
    boolean identificazionePassword = false;
    private BackAwareEditText editNuovo;
    private Button passwordInfo, info, guida, impostazione;
    private ImageButton resetTimerFiltri;
    public TextView manutenzioneFiltriLabel, manutenzioneFiltriText , totOreText, totOreLabel,timerSuoneria,smartControl1,smartControl2;
    /**
     * Hour part last computed by the shut-off formatting in aggiornaApp and voidDopoTimer; it only
     * feeds the label text and is not read anywhere else.
     */
    private int intOra = 0;
    private Button scanButton;
    private Button ricicloBtn, luceBtn, sleepBtn, ricetteBtn, homeBtn, settingsBtn, invia, v1, v2, v3, v4, off, sfondonero,sfondoNeroAutospegnimento, okSceltaAutospegnimento, okSuoneria, deleteSuoneria;
    private ImageView sfondo;
    private Button cappaBtn, sveglia1, sveglia2;
    /**
     * Both bytes stay 0 until conversione parses a saved PIN, so any frame built before that
     * carries zeros in the PIN positions.
     */
    byte pas1, pas2;
    private Button okPassword;
    public TextView titolo, sleepLabel, roomsTv,controlTv;
    public TextView sleep;
    private RelativeLayout rlPassword,rlsuoneria,rlcancellasuoneria;
    private LinearLayout llsuoneria;
    public TextView minutiSceltaAutospegnimento;
    private RelativeLayout rLSceltaAutospegnimento;
    private SeekBar seekBarSceltaAutospegnimento;
    private Button suoneria1Btn, suoneria2Btn, suoneria3Btn, suoneria4Btn, suoneria5Btn;
    private int motoreInt = 0, luceInt = 0,  ricicloInt = 0,allarmeInt = 0; // questi numeri rappresentano lo stato dei relè ricevuto dal dispositivo
    /**
     * Remaining shut-off time in minutes. It is set from byte 9 of a status reply, from the seek
     * bar when the choice is confirmed, and counted down once a minute by voidDopoTimer.
     */
    public int autospegnimentoInt = 0;
    /**
     * Set once iniziaScan has issued a connect. While it is true, further passes skip every
     * adapter entry and schedule no new pass; setButtonDisable clears it so the next disconnect
     * starts a fresh search.
     */
    boolean stop = false;
    /**
     * Working copy of the shut-off minutes for voidDopoTimer, loaded by timerAutospegnimento and
     * decremented by one on each minute tick.
     */
    public int countDown = 0;
    /**
     * Set by every reply. The watchdog started in timerConnessioneVoid drops the link when it is
     * still false after 3 s, and setButtonDisable clears it so the next connection is judged on
     * its own replies.
     */
    public boolean ricevutoQualcosa = false;
    /**
     * Minutes shown on the seek bar while the shut-off panel is open; it only reaches
     * autospegnimentoInt and the device when okSceltaAutospegnimento is pressed.
     */
    public int minutiAutospegimentoScelti = 0;
    /**
     * Per-minute timers for the shut-off display. aggiornaApp cancels both on every refresh, and
     * each is replaced by a new Timer before scheduling, since a cancelled java.util.Timer accepts
     * no more tasks.
     */
    Timer mTimerAutospegnimento = new Timer();
    Timer mTimerAutospegnimento2 = new Timer();
    public int numeroOreTotaliInt = 0;
    public int tempoResidioTimerFiltriInt = 0;
    boolean animazioneFiltroBool = false;
    /**
     * Alarm duration in milliseconds, chosen in the sveglia dialogs (300000 to 1800000) and read
     * when okSuoneria starts mTimerSveglia.
     */
    int tempoSveglia = 0;
    /**
     * Sound chosen for the alarm, from 1 to 5; onFinish of mTimerSveglia plays the matching raw
     * resource, and it stays at 1 when no sound button was pressed.
     */
    int qualeSuoneria = 1;
    /**
     * True while mTimerSveglia is counting: set on each tick and cleared in onFinish. It decides
     * whether the home page shows the two duration buttons or the countdown label, and whether a
     * new countdown must cancel the old one first.
     */
    Boolean svegliaInCorso = false;
    /**
     * One MediaPlayer shared by the sound previews and the alarm. Every place that creates a new
     * one first stops and releases the previous instance, so at most one sound plays at a time.
     */
    MediaPlayer mp;
    /**
     * 1 while the main control page is shown, 0 on the settings page; deleteSuoneria reads it so
     * that alarm buttons are not made visible over the settings page.
     */
    int pagina =1 ;
    /**
     * Watchdog created on each new connection by timerConnessioneVoid; it is replaced each time
     * and only ever acts once, 3 s after it starts.
     */
    public CountDownTimer timerConnessione;
    /**
     * Alarm countdown; it is replaced on each start by iniziaTimerSuoneria, which cancels the
     * previous one while svegliaInCorso is true.
     */
    CountDownTimer mTimerSveglia;

    private int[] analogVal;
    private boolean[] digitalVal;
    private final static boolean OUTPUT = true;
    private static final boolean INPUT = false;
    private static final boolean HIGH = true;
    private static final boolean LOW = false;
    /**
     * Lowercase hex digits indexed by nibble value, used by bytesToHex.
     */
    private static final char[] hexArray = "0123456789abcdef".toCharArray();
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    static final int PERMPOS = 1;



    /**
     * Binds the views, hides the control page until inizio reveals it, builds the
     * BluetoothHandler, Transmitter and Protocol chain with recListener as receiver, and wires
     * every handler. Scanning itself starts either 1 s later, when a PIN is already saved, or when
     * okPassword accepts a new one.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        scanButton = findViewById(R.id.Connect);
        invia = findViewById(R.id.Invia);
        resetTimerFiltri = findViewById(R.id.resettimerfiltri);
        guida = findViewById(R.id.guida);
        info = findViewById(R.id.info);
        passwordInfo = findViewById(R.id.passwordInfo);
        totOreLabel = findViewById(R.id.totOreLabel);
        totOreText = findViewById(R.id.totOreText);
        manutenzioneFiltriLabel = findViewById(R.id.manutenzionefiltriLabel);
        manutenzioneFiltriText = findViewById(R.id.manutenzionefiltriText);
        smartControl1= findViewById(R.id.smartControlTv);
        smartControl2= findViewById(R.id.smartControlTv2);
        rLSceltaAutospegnimento = findViewById(R.id.RLAutospegnimento);
        impostazione = findViewById(R.id.impostazioni);
        cappaBtn = findViewById(R.id.onoff);
        luceBtn = findViewById(R.id.luce);
        ricicloBtn = findViewById(R.id.riciclo);
        sleepBtn = findViewById(R.id.sleep);
        homeBtn = findViewById(R.id.home);
        settingsBtn = findViewById(R.id.settings);
        ricetteBtn = findViewById(R.id.ricette);
        sveglia1 = findViewById(R.id.sveglia1);
        sveglia2 = findViewById(R.id.sveglia2);
        sleepLabel = findViewById(R.id.sleepTv);
        sleep = findViewById(R.id.sleepTim);
        roomsTv = findViewById(R.id.Rooms);
        controlTv = findViewById(R.id.smartControlTv);
        sfondo = findViewById(R.id.sfondo2);
        titolo = findViewById(R.id.titolo);
        editNuovo = findViewById(R.id.editPassword);
        okPassword = findViewById(R.id.ok);
        rlPassword = findViewById(R.id.layoutPassword);
        v1 = findViewById(R.id.v1);
        v2 = findViewById(R.id.v2);
        v3 = findViewById(R.id.v3);
        v4 = findViewById(R.id.v4);
        off = findViewById(R.id.off);
        sfondonero = findViewById(R.id.sfondonero);
        sfondoNeroAutospegnimento = findViewById(R.id.sfondoNeroAutospegnimento);
        okSceltaAutospegnimento = findViewById(R.id.okAutospegnimento);
        seekBarSceltaAutospegnimento = findViewById(R.id.seekBar);
        minutiSceltaAutospegnimento = findViewById(R.id.minutiSeek);
        rlsuoneria = findViewById(R.id.layoutsveglia);
        llsuoneria = findViewById(R.id.sceglisuoneriaLL);
        rlcancellasuoneria = findViewById(R.id.cancellasvegliaRL);
        suoneria1Btn = findViewById(R.id.suono1);
        suoneria2Btn = findViewById(R.id.suono2);
        suoneria3Btn = findViewById(R.id.suono3);
        suoneria4Btn = findViewById(R.id.suono4);
        suoneria5Btn = findViewById(R.id.suono5);
        timerSuoneria = findViewById(R.id.svegliaTim);
        okSuoneria = findViewById(R.id.prosegui);

        deleteSuoneria = findViewById(R.id.deleteSveglia);

        // Everything on the control page starts hidden; inizio fades these back in after the title
        // animation, so the user never sees controls before a PIN exists.
        sfondo.setVisibility(View.GONE);
        cappaBtn.setVisibility(View.GONE);
        luceBtn.setVisibility(View.GONE);
        sleepBtn.setVisibility(View.GONE);
        ricicloBtn.setVisibility(View.GONE);
        homeBtn.setVisibility(View.GONE);
        settingsBtn.setVisibility(View.GONE);
        ricetteBtn.setVisibility(View.GONE);
        sveglia1.setVisibility(View.GONE);
        sveglia2.setVisibility(View.GONE);
        sleep.setVisibility(View.GONE);
        sleepLabel.setVisibility(View.GONE);
        controlTv.setVisibility(View.GONE);
        roomsTv.setVisibility(View.GONE);
        rlPassword.setVisibility(View.GONE);
        impostazione.setVisibility(View.GONE);
        invia.setVisibility(View.GONE);

        int analogCount = 14;
        digitalVal = new boolean[analogCount];
        analogVal = new int[analogCount];

        // "Nessuna" (and "Nessuno" for the addresses) marks an unset key, and the rest of the
        // activity compares against it.
        final SharedPreferences sharedPreferences = getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);

        final String password = sharedPreferences.getString("password", "Nessuna");
        final String tipoFiltro = sharedPreferences.getString("tipoFiltro", "Nessuna");

        // With no saved PIN the entry panel is shown and start-up waits for okPassword; otherwise
        // the same start-up runs on its own after 1 s without any input.
        if (password.equals("Nessuna")) {

            rlPassword.setVisibility(View.VISIBLE);
            editNuovo.setInputType(InputType.TYPE_CLASS_NUMBER);
            editNuovo.setHint("Example:1234");
        } else {
            rlPassword.setVisibility(View.GONE);
            // inizio runs before iniziaScan so that conversione has set pas1 and pas2 before any
            // frame is built; iniziaScan itself waits another 1.6 s before reading the device
            // list.
            CountDownTimer mCountDownTimer = new CountDownTimer(1000, 100) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    inizio();
                    iniziaScan();
                    AnimazioneFiltro();
                }
            }.start();

        }

        // The dialog cannot be dismissed without choosing, so tipoFiltro holds Coal or Aluminium
        // once it closes; inviaAction1 later reads it to pick the filter frame on the first
        // connection.
        if (tipoFiltro.equals("Nessuna")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Select filter type").setCancelable(false)
                    .setPositiveButton("Coal", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            SharedPreferences.Editor editor = getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE).edit();
                            editor.putString("tipoFiltro", "Coal");
                            editor.commit();
                            dialog.cancel();
                        }
                    })
                    .setNegativeButton("Aluminium", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            SharedPreferences.Editor editor = getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE).edit();
                            editor.putString("tipoFiltro", "Aluminium");
                            editor.commit();
                            dialog.cancel();
                        }
                    });
            final AlertDialog alert = builder.create();

            alert.show();
        }

        // BluetoothHandler reports both connect and disconnect through this listener, and both
        // paths go through setConnectStatus, which starts either the PIN check or a new scan.
        bluetoothHandler = new BluetoothHandler(this);

        bluetoothHandler.setOnConnectedListener(new BluetoothHandler.OnConnectedListener() {
            @Override
            public void onConnected(boolean connected) {
                setConnectStatus(connected);
            }
        });

        // Protocol sits on a Transmitter over the same handler and hands received frames to
        // recListener, while commands from this class go straight to bluetoothHandler.sendData.
        final Transmitter transmitter = new Transmitter(this, bluetoothHandler);
        protocol = new Protocol(this, transmitter);

        protocol.setOnReceivedDataListener(recListener);


        invia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Code 0x07 with value 2 at byte 5, the same payload v2 sends, but with zeros
                // where the other frames put pas1 and pas2; the button starts hidden and nothing
                // here makes it visible.
                byte[] myStartArray = new byte[]{0x00, 0x00, 0x00, 0x02, 0x07, 0x02, 0x00, 0x00};
                bluetoothHandler.sendData(myStartArray);
            }
        });

        okPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Only exactly four characters, all digits, are accepted; conversione later relies
                // on that length to split the PIN into two two-digit numbers.
                if (editNuovo.getText().toString().equals("")) {
                    Toast.makeText(MainActivity.this, "Insert Password", Toast.LENGTH_SHORT).show();
                } else if (editNuovo.getText().toString().length() == 4) {
                    if (editNuovo.getText().toString().matches("[0-9]+")) {

                        // Hides the soft keyboard before the title animation so it does not cover
                        // the page fading in.
                        MainActivity.closeKeyboard(getApplicationContext(), okPassword.getWindowToken());

                        final SharedPreferences.Editor editor = getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE).edit();
                        final String nuovaPass = editNuovo.getText().toString();

                        if (nuovaPass != null) {
                            editor.putString("password", nuovaPass);
                            editor.commit();
                        }
                        editNuovo.setText("");


                        // iniziaScan runs before inizio here, which is still early enough:
                        // conversione inside inizio runs at once, while iniziaScan only reads the
                        // device list after 1.6 s.
                        iniziaScan();
                        inizio();
                        AnimazioneFiltro();

                    } else {
                        Toast.makeText(MainActivity.this, R.string.onlynumber, Toast.LENGTH_SHORT).show();

                    }

                } else {
                    Toast.makeText(MainActivity.this, R.string.passwordLabel, Toast.LENGTH_SHORT).show();


                }


            }
        });

        passwordInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // Read fresh from preferences at click time, so it shows the value saved by
                // okPassword even within the same session.
                final String passwordAttuale = getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE).getString("password", "Nessuna");

                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage("Passwords is:" + passwordAttuale).setCancelable(true)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();

                            }
                        });


                final AlertDialog alert = builder.create();
                alert.show();
            }
        });

        info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage("App version 2.3 revision 5").setCancelable(true)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();

                            }
                        });


                final AlertDialog alert = builder.create();
                alert.show();
            }
        });


        // Six choices map the item index to a countdown in milliseconds: index 0 gives 300000 (5
        // minutes) and each step adds 300000, up to 1800000 for index 5. The value waits in
        // tempoSveglia while the sound panel opens, and only okSuoneria starts the countdown.
        sveglia1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {


                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle("Sofa");
                builder.setCancelable(true);
                builder.setItems(new CharSequence[]
                                {"5 minutes", "10 minutes", "15 minutes", "20 minutes", "25 minutes", "30 minutes"},
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {


                                    case 0:
                                        tempoSveglia = 300000;
                                        apriLayoutSuoneria();
                                        dialog.cancel();

                                        break;

                                    case 1:
                                        tempoSveglia = 600000;
                                        Log.e("sveglia 600","ok");
                                        apriLayoutSuoneria();
                                        dialog.cancel();
                                        break;

                                    case 2:
                                        tempoSveglia = 900000;
                                        Log.e("sveglia 900","ok");
                                        apriLayoutSuoneria();
                                        dialog.cancel();
                                        break;


                                    case 3:
                                        tempoSveglia = 1200000;
                                        Log.e("sveglia 1200", "ok");
                                        apriLayoutSuoneria();
                                        dialog.cancel();
                                        break;

                                    case 4:
                                        tempoSveglia = 1500000;
                                        Log.e("sveglia 1500", "ok");
                                        apriLayoutSuoneria();
                                        dialog.cancel();

                                        break;

                                    case 5:
                                        tempoSveglia = 1800000;
                                        apriLayoutSuoneria();
                                        dialog.cancel();
                                        break;


                                }

                            }
                        });

                final AlertDialog alert = builder.create();
                alert.show();
            }
        });


        // Previews sound 1 and records it as the choice. Stopping and releasing the previous
        // player before create keeps a single MediaPlayer alive, and qualeSuoneria tells onFinish
        // of mTimerSveglia which sound to play later.
        suoneria1Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                if (mp != null) {
                    if (mp.isPlaying()) {
                        mp.stop();

                    }
                    mp.release();
                }
                mp = MediaPlayer.create(MainActivity.this, R.raw.platinum);
                mp.start();
                qualeSuoneria = 1;

            }
        });

        // Same as the first sound button, for sound 2.
        suoneria2Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                if (mp != null) {
                    if (mp.isPlaying()) {
                        mp.stop();

                    }
                    mp.release();
                }

                mp = MediaPlayer.create(MainActivity.this, R.raw.carbon);
                mp.start();
                qualeSuoneria = 2;
            }
        });

        // Same as the first sound button, for sound 3.
        suoneria3Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                if (mp != null) {
                    if (mp.isPlaying()) {
                        mp.stop();

                    }
                    mp.release();
                }
                mp = MediaPlayer.create(MainActivity.this, R.raw.helium);
                mp.start();
                qualeSuoneria = 3;
            }
        });

        // Same as the first sound button, for sound 4.
        suoneria4Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                if (mp != null) {
                    if (mp.isPlaying()) {
                        mp.stop();

                    }
                    mp.release();
                }
                mp = MediaPlayer.create(MainActivity.this, R.raw.krypton);
                mp.start();
                qualeSuoneria = 4;
            }
        });

        // Same as the first sound button, for sound 5.
        suoneria5Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                if (mp != null) {
                    if (mp.isPlaying()) {
                        mp.stop();

                    }
                    mp.release();
                }
                mp = MediaPlayer.create(MainActivity.this, R.raw.oxygen);
                mp.start();
                qualeSuoneria = 5;
            }
        });

        // Starts or restarts the countdown with tempoSveglia and stops the preview; the player is
        // not released here but when the alarm sound replaces it in onFinish.
        okSuoneria.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                iniziaTimerSuoneria();

                if (mp != null) {
                    if (mp.isPlaying()) {
                        mp.stop();

                    }
                }
            }
        });

        // Dismisses the ringing panel, which onFinish makes visible, and stops the alarm sound.
        deleteSuoneria.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (mp != null) {
                    if (mp.isPlaying()) {
                        mp.stop();

                    }
                }
                AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f ); //l'animazione di tipo alphaAnimation rappresenta l'opacità dell'oggetto
                fadeOut.setDuration(500);
                rlsuoneria.startAnimation(fadeOut);
                rlsuoneria.setVisibility(View.GONE);
                llsuoneria.setVisibility(View.GONE);
                rlcancellasuoneria.setVisibility(View.GONE);
                // Alarm buttons come back only on the main page; on the settings page homeBtn
                // restores them later from svegliaInCorso, which is already false once the
                // countdown has ended.
                if (pagina ==1) {
                    sveglia2.setVisibility(View.VISIBLE);
                    sveglia1.setVisibility(View.VISIBLE);
                    timerSuoneria.setVisibility(View.GONE);
                    sveglia1.setAlpha(1f);
                    sveglia2.setAlpha(1f);
                    timerSuoneria.setAlpha(0f);
                }
            }
        });

        // Same six choices and millisecond values as sveglia1, leading to the same sound panel and
        // the same countdown.
        sveglia2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle("Sofa");
                builder.setCancelable(true);
                builder.setItems(new CharSequence[]
                                {"5 minutes", "10 minutes", "15 minutes", "20 minutes", "25 minutes", "30 minutes"},
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {

                                    case 0:
                                        tempoSveglia = 300000;
                                        apriLayoutSuoneria();
                                        dialog.cancel();


                                        break;

                                    case 1:
                                        tempoSveglia = 600000;
                                        Log.e("sveglia 600","ok");
                                        apriLayoutSuoneria();
                                        dialog.cancel();
                                        break;

                                    case 2:
                                        tempoSveglia = 900000;
                                        Log.e("sveglia 900","ok");
                                        apriLayoutSuoneria();
                                        dialog.cancel();
                                        break;


                                    case 3:
                                        tempoSveglia = 1200000;
                                        Log.e("sveglia 1200","ok");
                                        apriLayoutSuoneria();
                                        dialog.cancel();
                                        break;

                                    case 4:
                                        tempoSveglia = 1500000;
                                        Log.e("sveglia 1500","ok");
                                        apriLayoutSuoneria();
                                        dialog.cancel();

                                        break;

                                    case 5:
                                        tempoSveglia = 1800000;
                                        apriLayoutSuoneria();
                                        dialog.cancel();
                                        break;


                                }

                            }
                        });

                final AlertDialog alert = builder.create();
                alert.show();
            }
        });

        //bottone che apre la guida nel browser
        guida.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // Hands the guide page to whatever app handles ACTION_VIEW for that URI, normally
                // a browser.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.hood-maker.example"));
                startActivity(browserIntent);
            }
        });

        //bottone che apre la scelta del tipo di filtro
        impostazione.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {


                // Read again at click time so the message shows the latest choice, including one
                // just made in the start-up dialog.
                final String tipoFiltro = getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE).getString("tipoFiltro", "Nessuna");


                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage("Filter type is:" + tipoFiltro + "\nSelect filter type:").setCancelable(true)
                        .setPositiveButton("Coal", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                SharedPreferences.Editor editor = getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE).edit();
                                editor.putString("tipoFiltro", "Coal");
                                editor.commit();

                                // The same frame that inviaAction1 sends once, on the first
                                // connection.
                                byte[] myStartArray = new byte[]{0x00, pas1, pas2, 0x02, 0x0D, 0x78, 0x00, 0x00};
                                bluetoothHandler.sendData(myStartArray);

                                dialog.cancel();
                            }
                        })
                        .setNegativeButton("Aluminium", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                SharedPreferences.Editor editor = getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE).edit();
                                editor.putString("tipoFiltro", "Aluminium");
                                editor.commit();

                                // Differs from the Coal frame only in byte 5, the same two values
                                // inviaAction1 chooses between.
                                byte[] myStartArray = new byte[]{0x00, pas1, pas2, 0x02, 0x0D, 0x1E, 0x00, 0x00};
                                bluetoothHandler.sendData(myStartArray);

                                dialog.cancel();
                            }
                        })
                        .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                            }
                        });

                final AlertDialog alert = builder.create();

                alert.show();
            }

        });

        //bottone da devo premere per andare alla pagina delle impostazioni
        settingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // Switches to the settings page: control buttons fade out and are set GONE, the
                // counters and the guide, info, PIN and reset buttons fade in. Setting the alarm
                // buttons to alpha 0 keeps them invisible even though their visibility is not
                // changed.
                final AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f); //l'animazione di tipo alphaAnimation rappresenta l'opacità dell'oggetto
                final AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f ); //l'animazione di tipo alphaAnimation rappresenta l'opacità dell'oggetto
                fadeInAnimation.setDuration(500);
                fadeOutAnimation.setDuration(500);

                homeBtn.setAlpha(0.5f);
                settingsBtn.setAlpha(1f);

                cappaBtn.startAnimation(fadeOutAnimation);
                luceBtn.startAnimation(fadeOutAnimation);
                sleepBtn.startAnimation(fadeOutAnimation);
                sleepLabel.startAnimation(fadeOutAnimation);
                ricicloBtn.startAnimation(fadeOutAnimation);
                sleep.startAnimation(fadeOutAnimation);
                sveglia1.startAnimation(fadeOutAnimation);
                sveglia2.startAnimation(fadeOutAnimation);
                timerSuoneria.setVisibility(View.GONE);
                sveglia1.setAlpha(0f);
                sveglia2.setAlpha(0f);
                timerSuoneria.setAlpha(0f);

                sleep.setAlpha(0f);
                sleepLabel.setAlpha(0f);

                smartControl1.startAnimation(fadeOutAnimation);

                smartControl1.setVisibility(View.GONE);
                cappaBtn.setVisibility(View.GONE);
                luceBtn.setVisibility(View.GONE);
                ricicloBtn.setVisibility(View.GONE);
                sleepBtn.setVisibility(View.GONE);

                guida.startAnimation(fadeInAnimation);
                info.startAnimation(fadeInAnimation);
                passwordInfo.startAnimation(fadeInAnimation);
                resetTimerFiltri.startAnimation(fadeInAnimation);
                totOreLabel.startAnimation(fadeInAnimation);
                totOreText.startAnimation(fadeInAnimation);
                manutenzioneFiltriLabel.startAnimation(fadeInAnimation);
                manutenzioneFiltriText.startAnimation(fadeInAnimation);
                smartControl2.startAnimation(fadeInAnimation);
                smartControl2.setVisibility(View.VISIBLE);

                guida.setVisibility(View.VISIBLE);
                info.setVisibility(View.VISIBLE);
                passwordInfo.setVisibility(View.VISIBLE);
                manutenzioneFiltriText.setVisibility(View.VISIBLE);
                resetTimerFiltri.setVisibility(View.VISIBLE);
                manutenzioneFiltriLabel.setVisibility(View.VISIBLE);
                totOreText.setVisibility(View.VISIBLE);
                totOreLabel.setVisibility(View.VISIBLE);



                // pagina 0 marks the settings page for deleteSuoneria.
                pagina = 0;
            }
        });

        //bottone da premere per tornare alla pagina principale
        homeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {


                // Reverse of settingsBtn: control buttons fade in, settings items fade out and are
                // set GONE.
                final AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f); //l'animazione di tipo alphaAnimation rappresenta l'opacità dell'oggetto
                final AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f ); //l'animazione di tipo alphaAnimation rappresenta l'opacità dell'oggetto
                fadeInAnimation.setDuration(500);
                fadeOutAnimation.setDuration(500);

                homeBtn.setAlpha(1f);
                settingsBtn.setAlpha(0.5f);


                cappaBtn.startAnimation(fadeInAnimation);
                luceBtn.startAnimation(fadeInAnimation);
                sleepBtn.startAnimation(fadeInAnimation);
                ricicloBtn.startAnimation(fadeInAnimation);
                sleep.startAnimation(fadeInAnimation);
                sleepLabel.startAnimation(fadeInAnimation);
                smartControl1.startAnimation(fadeInAnimation);
                smartControl1.setVisibility(View.VISIBLE);
                cappaBtn.setVisibility(View.VISIBLE);
                luceBtn.setVisibility(View.VISIBLE);
                ricicloBtn.setVisibility(View.VISIBLE);
                sleepBtn.setVisibility(View.VISIBLE);


                // The alarm area shows either the two duration buttons or, while mTimerSveglia
                // runs, the remaining-time label, using alpha as well as visibility so the hidden
                // side stays invisible.
                if (!svegliaInCorso) {
                    sveglia1.startAnimation(fadeInAnimation);
                    sveglia2.startAnimation(fadeInAnimation);
                    sveglia2.setVisibility(View.VISIBLE);
                    sveglia1.setVisibility(View.VISIBLE);
                    timerSuoneria.setVisibility(View.GONE);
                    sveglia1.setAlpha(1f);
                    sveglia2.setAlpha(1f);
                    timerSuoneria.setAlpha(0f);


                }else {
                    timerSuoneria.startAnimation(fadeInAnimation);
                    timerSuoneria.setVisibility(View.VISIBLE);
                    sveglia1.setAlpha(0f);
                    sveglia2.setAlpha(0f);
                    timerSuoneria.setAlpha(1f);
                }

                sleep.setAlpha(1f);
                sleepLabel.setAlpha(1f);

                guida.startAnimation(fadeOutAnimation);
                info.startAnimation(fadeOutAnimation);
                passwordInfo.startAnimation(fadeOutAnimation);
                resetTimerFiltri.startAnimation(fadeOutAnimation);
                totOreLabel.startAnimation(fadeOutAnimation);
                totOreText.startAnimation(fadeOutAnimation);
                manutenzioneFiltriLabel.startAnimation(fadeOutAnimation);
                manutenzioneFiltriText.startAnimation(fadeOutAnimation);
                smartControl2.startAnimation(fadeOutAnimation);
                smartControl2.setVisibility(View.GONE);

                guida.setVisibility(View.GONE);
                info.setVisibility(View.GONE);
                passwordInfo.setVisibility(View.GONE);
                manutenzioneFiltriText.setVisibility(View.GONE);
                resetTimerFiltri.setVisibility(View.GONE);
                manutenzioneFiltriLabel.setVisibility(View.GONE);
                totOreText.setVisibility(View.GONE);
                totOreLabel.setVisibility(View.GONE);

                // Back on the main page, so deleteSuoneria may again show the alarm buttons.
                pagina = 1;

            }
        });

        ricetteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Opens MainRicette on top of this activity; this activity and its connection stay
                // as they are.
                Intent myIntent = new Intent(MainActivity.this, MainRicette.class);
                MainActivity.this.startActivity(myIntent);
            }
        });

        //quando si manda il valore scelto della seekBar
        seekBarSceltaAutospegnimento.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is taken directly as minutes; the value is applied only when
                // okSceltaAutospegnimento is pressed, so closing the panel by its backdrop
                // discards it.
                minutiAutospegimentoScelti = progress;
                minutiSceltaAutospegnimento.setText(String.valueOf(progress)+" minutes");

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        //manda il tempo per il quale impostare l'autospegnimento e lo fa partire
        okSceltaAutospegnimento.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {


                // The local value and label change before any device reply; the next status poll
                // overwrites autospegnimentoInt with byte 9 of the reply.
                autospegnimentoInt = minutiAutospegimentoScelti;

                aggiornaApp();

                //invio ora autospegnimento scelta
                byte[] myStartArray = new byte[]{0x00, pas1, pas2, 0x02, 0x0B, (byte) autospegnimentoInt, 0x00, 0x00};
                // The cast keeps only the low 8 bits of the minutes, so a value of 90 goes out as
                // 0x5A at byte 5 of a code-0x0B frame.
                bluetoothHandler.sendData(myStartArray);

                //animazione scomparire finestra
                final AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f ); //l'animazione di tipo alphaAnimation rappresenta l'opacità dell'oggetto
                fadeOutAnimation.setDuration(500);
                rLSceltaAutospegnimento.startAnimation(fadeOutAnimation);
                rLSceltaAutospegnimento.setVisibility(View.GONE);


            }
        });
        //quando si preme sullo sfondo nero della finestra scelta autospegnimento
        sfondoNeroAutospegnimento.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                //animazione scomparire finestra
                final AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f ); //l'animazione di tipo alphaAnimation rappresenta l'opacità dell'oggetto
                fadeOutAnimation.setDuration(500);
                // Closes the panel without sending anything, so the device keeps its previous
                // shut-off time.
                rLSceltaAutospegnimento.startAnimation(fadeOutAnimation);
                rLSceltaAutospegnimento.setVisibility(View.GONE);
            }
        });

        resetTimerFiltri.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {

                //premori giù il bottone, si scurisce
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // The button reacts only while allarmeInt is above 0; at 0 a press neither
                    // dims it nor opens the dialog.
                    if (allarmeInt >0) {
                        resetTimerFiltri.setAlpha(0.5f);
                    }
                    //ri rilasci il bottone l'opacità si riabilita e quindi torna trasparente
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (allarmeInt >0) {
                        resetTimerFiltri.setAlpha(1f);
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setMessage("Are you sure to reset the filter timer?").setCancelable(false)
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int id) {
                                        // Sent only after the user confirms: code 0x10 with the
                                        // PIN bytes. The displayed counter changes only when a
                                        // later poll reply brings a new value.
                                        byte[] myStartArray = new byte[]{0x00, pas1, pas2, 0x02, 0x10, 0x7B, 0x00, 0x00};
                                        bluetoothHandler.sendData(myStartArray);
                                        dialog.cancel();
                                    }
                                })
                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int id) {
                                        dialog.cancel();
                                    }
                                });


                        final AlertDialog alert = builder.create();

                        alert.show();
                    }

                }
                // Returning false leaves the touch unconsumed, so the view's own touch handling
                // still runs after this listener.
                return false;
            }
        });

        luceBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {

                //premori giù il bottone, si scurisce
                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    luceBtn.setAlpha(0.5f);

                    //ri rilasci il bottone l'opacità si riabilita e quindi torna trasparente
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    luceBtn.setAlpha(1f);
                    try {
                        // Toggles only between 0 and 100; for any other luceInt nothing is sent,
                        // though the display is still refreshed. The new value is set locally
                        // before the device answers and is replaced by byte 6 of the next status
                        // reply.
                        if (luceInt == 0) {
                            byte[] myStartArray = new byte[]{0x00, pas1, pas2, 0x02, 0x09, 100, 0x00, 0x00};
                            bluetoothHandler.sendData(myStartArray);
                            luceInt = 100;
                        } else if (luceInt == 100) {
                            byte[] myStartArray = new byte[]{0x00, pas1, pas2, 0x02, 0x09, 0, 0x00, 0x00};
                            bluetoothHandler.sendData(myStartArray);
                            luceInt = 0;
                        }
                        //aggiorno l'applicazione i seguito al preme che ho ordinato
                        aggiornaApp();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                return false;
            }
        });

        //actionbar per la scelta di quale motore attivare
        cappaBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {

                //premori giù il bottone, si scurisce
                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    cappaBtn.setAlpha(0.5f);
                    //ri rilasci il bottone l'opacità si riabilita e quindi torna trasparente
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Opens the level picker over a dim backdrop and highlights the button for
                    // motoreInt: 0 highlights off, 1 to 4 highlight v1 to v4. Any other value
                    // leaves the alphas from the last time the picker was open.
                    cappaBtn.setAlpha(1f);

                    //animazione finestra motori che si apre
                    final AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f); //l'animazione di tipo alphaAnimation rappresenta l'opacità dell'oggetto
                    fadeInAnimation.setDuration(500);
                    v1.startAnimation(fadeInAnimation);
                    v2.startAnimation(fadeInAnimation);
                    v3.startAnimation(fadeInAnimation);
                    v4.startAnimation(fadeInAnimation);
                    off.startAnimation(fadeInAnimation);
                    sfondonero.startAnimation(fadeInAnimation);

                    v1.setVisibility(View.VISIBLE);
                    v2.setVisibility(View.VISIBLE);
                    v3.setVisibility(View.VISIBLE);
                    v4.setVisibility(View.VISIBLE);
                    off.setVisibility(View.VISIBLE);
                    sfondonero.setVisibility(View.VISIBLE);

                    try {
                        if (motoreInt == 0) {
                            v1.setAlpha(0.5f);
                            v2.setAlpha(0.5f);
                            v3.setAlpha(0.5f);
                            v4.setAlpha(0.5f);
                            off.setAlpha(1f);
                        } else if (motoreInt == 1) {
                            v1.setAlpha(1f);
                            v2.setAlpha(0.5f);
                            v3.setAlpha(0.5f);
                            v4.setAlpha(0.5f);
                            off.setAlpha(0.5f);
                        } else if (motoreInt == 2) {
                            v1.setAlpha(0.5f);
                            v2.setAlpha(1f);
                            v3.setAlpha(0.5f);
                            v4.setAlpha(0.5f);
                            off.setAlpha(0.5f);
                        } else if (motoreInt == 3) {
                            v1.setAlpha(0.5f);
                            v2.setAlpha(0.5f);
                            v3.setAlpha(1f);
                            v4.setAlpha(0.5f);
                            off.setAlpha(0.5f);
                        } else if (motoreInt == 4) {
                            v1.setAlpha(0.5f);
                            v2.setAlpha(0.5f);
                            v3.setAlpha(0.5f);
                            v4.setAlpha(1f);
                            off.setAlpha(0.5f);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                }
                return false;
            }
        });


        v1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Sends code 0x07 with level 1 at byte 5, stores the level locally, closes the
                // picker and refreshes; v2, v3, v4 and off below differ only in the level they
                // send and store (2, 3, 4 and 0).
                byte[] myStartArray = new byte[]{0x00, pas1, pas2, 0x02, 0x07, 0x01, 0x00, 0x00};
                bluetoothHandler.sendData(myStartArray);
                motoreInt = 1;

                final AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f ); //l'animazione di tipo alphaAnimation rappresenta l'opacità dell'oggetto
                fadeOutAnimation.setDuration(500);
                v1.startAnimation(fadeOutAnimation);
                v2.startAnimation(fadeOutAnimation);
                v3.startAnimation(fadeOutAnimation);
                v4.startAnimation(fadeOutAnimation);
                off.startAnimation(fadeOutAnimation);
                sfondonero.startAnimation(fadeOutAnimation);
                v1.setVisibility(View.GONE);
                v2.setVisibility(View.GONE);
                v3.setVisibility(View.GONE);
                v4.setVisibility(View.GONE);
                off.setVisibility(View.GONE);
                sfondonero.setVisibility(View.GONE);

                //aggiorno l'applicazione i seguito al premere che ho ordinato
                aggiornaApp();
            }
        });

        v2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Level 2; otherwise as v1.
                byte[] myStartArray = new byte[]{0x00, pas1, pas2, 0x02, 0x07, 0x02, 0x00, 0x00};
                bluetoothHandler.sendData(myStartArray);
                motoreInt = 2;

                final AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f ); //l'animazione di tipo alphaAnimation rappresenta l'opacità dell'oggetto
                fadeOutAnimation.setDuration(500);
                v1.startAnimation(fadeOutAnimation);
                v2.startAnimation(fadeOutAnimation);
                v3.startAnimation(fadeOutAnimation);
                v4.startAnimation(fadeOutAnimation);
                off.startAnimation(fadeOutAnimation);
                sfondonero.startAnimation(fadeOutAnimation);
                v1.setVisibility(View.GONE);
                v2.setVisibility(View.GONE);
                v3.setVisibility(View.GONE);
                v4.setVisibility(View.GONE);
                off.setVisibility(View.GONE);
                sfondonero.setVisibility(View.GONE);

                //aggiorno l'applicazione i seguito al premere che ho ordinato
                aggiornaApp();
            }
        });

        v3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Level 3; otherwise as v1.
                byte[] myStartArray = new byte[]{0x00, pas1, pas2, 0x02, 0x07, 0x03, 0x00, 0x00};
                bluetoothHandler.sendData(myStartArray);
                motoreInt = 3;

                final AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f ); //l'animazione di tipo alphaAnimation rappresenta l'opacità dell'oggetto
                fadeOutAnimation.setDuration(500);
                v1.startAnimation(fadeOutAnimation);
                v2.startAnimation(fadeOutAnimation);
                v3.startAnimation(fadeOutAnimation);
                v4.startAnimation(fadeOutAnimation);
                off.startAnimation(fadeOutAnimation);
                sfondonero.startAnimation(fadeOutAnimation);
                v1.setVisibility(View.GONE);
                v2.setVisibility(View.GONE);
                v3.setVisibility(View.GONE);
                v4.setVisibility(View.GONE);
                off.setVisibility(View.GONE);
                sfondonero.setVisibility(View.GONE);

                //aggiorno l'applicazione i seguito al premere che ho ordinato
                aggiornaApp();
            }
        });

        v4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Level 4; otherwise as v1.
                byte[] myStartArray = new byte[]{0x00, pas1, pas2, 0x02, 0x07, 0x04, 0x00, 0x00};
                bluetoothHandler.sendData(myStartArray);
                motoreInt = 4;

                final AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f ); //l'animazione di tipo alphaAnimation rappresenta l'opacità dell'oggetto
                fadeOutAnimation.setDuration(500);
                v1.startAnimation(fadeOutAnimation);
                v2.startAnimation(fadeOutAnimation);
                v3.startAnimation(fadeOutAnimation);
                v4.startAnimation(fadeOutAnimation);
                off.startAnimation(fadeOutAnimation);
                sfondonero.startAnimation(fadeOutAnimation);
                v1.setVisibility(View.GONE);
                v2.setVisibility(View.GONE);
                v3.setVisibility(View.GONE);
                v4.setVisibility(View.GONE);
                off.setVisibility(View.GONE);
                sfondonero.setVisibility(View.GONE);

                //aggiorno l'applicazione i seguito al premere che ho ordinato
                aggiornaApp();
            }
        });

        off.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Level 0, which aggiornaApp shows with the plain hood image at half opacity;
                // otherwise as v1.
                byte[] myStartArray = new byte[]{0x00, pas1, pas2, 0x02, 0x07, 0x00, 0x00, 0x00};
                bluetoothHandler.sendData(myStartArray);
                motoreInt = 0;

                final AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f ); //l'animazione di tipo alphaAnimation rappresenta l'opacità dell'oggetto
                fadeOutAnimation.setDuration(500);
                v1.startAnimation(fadeOutAnimation);
                v2.startAnimation(fadeOutAnimation);
                v3.startAnimation(fadeOutAnimation);
                v4.startAnimation(fadeOutAnimation);
                off.startAnimation(fadeOutAnimation);
                sfondonero.startAnimation(fadeOutAnimation);
                v1.setVisibility(View.GONE);
                v2.setVisibility(View.GONE);
                v3.setVisibility(View.GONE);
                v4.setVisibility(View.GONE);
                off.setVisibility(View.GONE);
                sfondonero.setVisibility(View.GONE);

                //aggiorno l'applicazione i seguito al premere che ho ordinato
                aggiornaApp();
            }
        });

        sfondonero.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // Tapping the dim backdrop closes the picker without sending anything or changing
                // motoreInt.
                final AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f ); //l'animazione di tipo alphaAnimation rappresenta l'opacità dell'oggetto
                fadeOutAnimation.setDuration(500);
                v1.startAnimation(fadeOutAnimation);
                v2.startAnimation(fadeOutAnimation);
                v3.startAnimation(fadeOutAnimation);
                v4.startAnimation(fadeOutAnimation);
                off.startAnimation(fadeOutAnimation);
                sfondonero.startAnimation(fadeOutAnimation);
                v1.setVisibility(View.GONE);
                v2.setVisibility(View.GONE);
                v3.setVisibility(View.GONE);
                v4.setVisibility(View.GONE);
                off.setVisibility(View.GONE);
                sfondonero.setVisibility(View.GONE);



            }
        });

        ricicloBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {

                //premori giù il bottone, si scurisce
                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    ricicloBtn.setAlpha(0.5f);
                    //ri rilasci il bottone l'opacità si riabilita e quindi torna trasparente
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ricicloBtn.setAlpha(1f);
                    try {

                        // 0 sends 1; both 1 and 2 send 0, so either non-zero state is switched
                        // off. Any other value sends nothing, and the local value is later
                        // replaced by byte 7 of a status reply.
                        if (ricicloInt == 0) {


                            byte[] myStartArray = new byte[]{0x00, pas1, pas2, 0x02, 0x12, 0x01, 0x00, 0x00};

                            bluetoothHandler.sendData(myStartArray);


                            ricicloInt = 1;
                        } else if (ricicloInt == 1 || ricicloInt == 2) {

                            byte[] myStartArray = new byte[]{0x00, pas1, pas2, 0x02, 0x12, 0x00, 0x00, 0x00};

                            bluetoothHandler.sendData(myStartArray);
                            ricicloInt = 0;

                        }

                        //aggiorno l'applicazione i seguito al preme che ho ordinato
                        aggiornaApp();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                return false;


            }

        });

        //quando schiaccio il bottone per l'inserimento dell'autospegnimento che fa aprire la finestra per la scelta dell'autospegnimento
        sleepBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {

                //premori giù il bottone, si scurisce
                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    sleepBtn.setAlpha(0.5f);
                    //ri rilasci il bottone l'opacità si riabilita e quindi torna trasparente
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // setProgress(0) notifies the listener only when the progress actually
                    // changes, so the chosen minutes are also reset directly for the case where
                    // the bar was already at 0.
                    sleepBtn.setAlpha(1f);
                    final AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f); //l'animazione di tipo alphaAnimation rappresenta l'opacità dell'oggetto
                    fadeInAnimation.setDuration(500);
                    rLSceltaAutospegnimento.startAnimation(fadeInAnimation);
                    rLSceltaAutospegnimento.setVisibility(View.VISIBLE);
                    seekBarSceltaAutospegnimento.setProgress(0);
                    minutiAutospegimentoScelti = 0;

                }
                return false;


            }

        });



    }


    /**
     * Single entry for connection changes, called by BluetoothHandler and by this class. A connect
     * starts the PIN check and the watchdog; a loss clears the connection state and schedules a
     * new scan.
     */
    public void setConnectStatus(final boolean isConnected) {
        this.isConnected = isConnected;
        if (isConnected) {
            //bottone connessione attivato
            scanButton.setText("Connected");
            setButtonEnable();
        } else {
            // The handler is paused and destroyed before setButtonDisable schedules the next
            // iniziaScan 600 ms later.
            bluetoothHandler.onPause();
            bluetoothHandler.onDestroy();
            scanButton.setText("Disconnected");
            setButtonDisable();
        }
    }

    /**
     * Receives each frame from Protocol. The first reply after a connect decides the PIN check;
     * every later reply is dispatched on byte 4. The return value is 0 on every path.
     */
    private Protocol.OnReceivedRightDataListener recListener = new Protocol.OnReceivedRightDataListener() {
        @Override
        public int onReceivedData(final byte[] data) {
            String s = new String(data);
            ricevutoQualcosa = true;
            Log.d("ricevuto = ", s);

            for (int i = 0; i < data.length; i++)
                Log.i("Ricevuto ----> ", String.valueOf(data[i]));

            if (data != null) {

                if (identificazionePassword) {

                    // An all-zero answer in bytes 1 and 2: the app sends its PIN, keeps the
                    // address as preferred and starts polling.
                    if (data[1] == 0x00 && data[2] == 0x00) {
                        identificazionePassword = false;
                        // Indexes 1 and 2 hold zeros in this frame, and pas1 and pas2 follow code
                        // 0x05 as values, so the device receives the PIN bytes that the later
                        // frames carry.
                        final byte[] myStartArray = new byte[]{0x00, 0x00, 0x00, 0x03, 0x05, pas1, pas2, 0x00, 0x00};
                        bluetoothHandler.sendData(myStartArray);

                        SharedPreferences.Editor editor = getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE).edit();

                        // The address is remembered as preferred, so on later scans iniziaScan
                        // connects only to this device.
                        if (mDeviceAddress != null) {
                            editor.putString("indirizzo", mDeviceAddress);
                            editor.commit();

                        }

                        // inviaAction1 starts 1 s from here; setButtonEnable also schedules it 2 s
                        // after the connect, so it can start twice for one connection.
                        CountDownTimer cdt = new CountDownTimer(1000, 100) {
                            public void onTick(final long millisUntilFinished) {

                            }

                            public void onFinish() {
                                inviaAction1();
                            }
                        }.start();


                    } else if (data[1] == pas1 && data[2] == pas2) {
                        // Matching PIN bytes: the same as the all-zero case except that no frame
                        // is sent back.
                        identificazionePassword = false;

                        SharedPreferences.Editor editor = getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE).edit();

                        if (mDeviceAddress != null) {
                            editor.putString("indirizzo", mDeviceAddress);
                            editor.commit();

                        }

                        CountDownTimer cdt = new CountDownTimer(1000, 100) {
                            public void onTick(final long millisUntilFinished) {

                            }

                            public void onFinish() {
                                inviaAction1();
                            }
                        }.start();
                    } else {

                        // Any other answer puts the address on the exclusion list and drops the
                        // link; setConnectStatus(false) then schedules a rescan, and iniziaScan
                        // skips listed addresses. The list is one comma-joined string: the first
                        // address alone, each later one appended after a comma.
                        SharedPreferences sharedPref = getSharedPreferences(
                                MY_PREFERENCES, Context.MODE_PRIVATE);
                        String defaultValue = "Nessuno";
                        String savedPref = sharedPref.getString("indirizziEsclusi", defaultValue);

                        if (savedPref.equals("Nessuno")) {

                            SharedPreferences.Editor editor = sharedPref.edit();

                            if (mDeviceAddress != null) {
                                editor.putString("indirizziEsclusi", mDeviceAddress);
                                editor.commit();

                            }


                        } else {

                            SharedPreferences.Editor editor = sharedPref.edit();

                            String indiEscl = savedPref + "," + mDeviceAddress;


                            if (indiEscl != null) {
                                editor.putString("indirizziEsclusi", indiEscl);
                                editor.commit();

                            }
                        }

                        try {
                            // Disconnecting leads through setButtonDisable back to iniziaScan, so
                            // the search continues with this device now excluded.
                            if (isConnected) {
                                setConnectStatus(false);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {

                    // Status replies are dispatched on byte 4, the same codes the poll frames
                    // carry there: 0x01 fills the five state fields from bytes 5 to 9, 0x0E the
                    // filter hours and 0x0F the total hours, each followed by a repaint.
                    if (data[4] == 0x01) {
                        // Each byte is widened to int with its sign, so only values 0 to 127
                        // arrive unchanged.
                        motoreInt = data[5];
                        luceInt = data[6];
                        ricicloInt = data[7];
                        allarmeInt = data[8];
                        autospegnimentoInt = data[9];

                        aggiornaApp();

                    }

                    if (data[4] == 0x0F) {
                        numeroOreTotaliInt = data[5];
                        aggiornaApp();
                    }

                    if (data[4] == 0x0E) {
                        tempoResidioTimerFiltriInt = data[5];
                        aggiornaApp();
                    }

                }
            }
            return 0;
        }

    };



    /**
     * Two lowercase hex digits per byte, high nibble first; masking with 0xFF stops negative bytes
     * from sign-extending before the shift. Example: {0x1A, (byte) 0xF0} gives "1af0", and an
     * empty array gives an empty string.
     */
    private String bytesToHex(final byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Upper-cases a 32-character hex string and inserts dashes in the 8-4-4-4-12 pattern, so
     * "0123456789abcdef0123456789abcdef" becomes "01234567-89AB-CDEF-0123-456789ABCDEF". Input
     * shorter than 32 characters makes substring throw; characters past 32 are dropped.
     */
    private String stringToUuidString(final String uuid) {
        return new StringBuffer()
                .append(uuid.toUpperCase(Locale.ENGLISH).substring(0, 8)).append("-")
                .append(uuid.toUpperCase(Locale.ENGLISH).substring(8, 12)).append("-")
                .append(uuid.toUpperCase(Locale.ENGLISH).substring(12, 16)).append("-")
                .append(uuid.toUpperCase(Locale.ENGLISH).substring(16, 20)).append("-")
                .append(uuid.toUpperCase(Locale.ENGLISH).substring(20, 32))
                .toString();
    }


    /**
     * Opens polling after the PIN check: a chain of one-shot Timers sends a status request after
     * 200 ms, the filter-hours request 500 ms later, the total-hours request 500 ms after that,
     * and 500 ms later handles the first-connection filter frame before handing over to
     * inviaStatoContinuo.
     */
    private void inviaAction1() {
        try {

            Timer mTimerStato = new Timer();
            mTimerStato.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Code 0x01 at byte 4 with a one-value frame; the replies recListener
                    // dispatches on 0x01, 0x0E and 0x0F answer this and the two requests below.
                    byte[] myStartArray = new byte[]{0x00, pas1, pas2, 0x01, 0x01, 0x00, 0x00};
                    bluetoothHandler.sendData(myStartArray);


                    Timer mTimerTempoFiltri = new Timer();
                    mTimerTempoFiltri.schedule(new TimerTask() {
                        @Override
                        public void run() {


                            byte[] myStartArray2 = new byte[]{0x00, pas1, pas2, 0x01, 0x0E, 0x00, 0x00};
                            bluetoothHandler.sendData(myStartArray2);

                            Timer mTimerOreTotali = new Timer();
                            mTimerOreTotali.schedule(new TimerTask() {
                                @Override
                                public void run() {


                                    byte[] myStartArray6 = new byte[]{0x00, pas1, pas2, 0x01, 0x0F, 0x00, 0x00};
                                    bluetoothHandler.sendData(myStartArray6);

                                    Timer mTimerTipoFiltro = new Timer();
                                    mTimerTipoFiltro.schedule(new TimerTask() {
                                        @Override
                                        public void run() {


                                            // primaConnessione is written once, after the filter
                                            // frame, so the filter type is sent on the first
                                            // connection ever and skipped on every later one;
                                            // changing it afterwards goes through the impostazione
                                            // dialog.
                                            SharedPreferences prefs = getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
                                            String tipoFiltro2 = prefs.getString("tipoFiltro", "Nessuna");
                                            String primaConnessione2 = prefs.getString("primaConnessione", "Nessuna");

                                            if (primaConnessione2.equals("Nessuna")) {

                                                // Any stored type other than Coal, including the
                                                // unset default, sends the Aluminium frame.
                                                if (tipoFiltro2.equals("Coal")) {
                                                    byte[] myStartArray = new byte[]{0x00, pas1, pas2, 0x02, 0x0D, 0x78, 0x00, 0x00};
                                                    bluetoothHandler.sendData(myStartArray);
                                                } else {
                                                    byte[] myStartArray = new byte[]{0x00, pas1, pas2, 0x02, 0x0D, 0x1E, 0x00, 0x00};
                                                    bluetoothHandler.sendData(myStartArray);

                                                }

                                                SharedPreferences.Editor editor = prefs.edit();
                                                editor.putString("primaConnessione", "fatta");
                                                editor.commit();

                                                // Both branches end in inviaStatoContinuo, which
                                                // keeps polling for as long as isConnected stays
                                                // true.
                                                inviaStatoContinuo();

                                            } else {

                                                inviaStatoContinuo();
                                            }

                                        }
                                    }, 500);


                                }
                            }, 500);
                        }
                    }, 500);

                }
            }, 200);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Runs on each new connection: marks the next reply as the PIN answer, starts the 3 s
     * watchdog, and schedules inviaAction1 after 2 s whether or not the PIN answer has arrived.
     */
    private void setButtonEnable() {
        identificazionePassword = true;
        timerConnessioneVoid();
        CountDownTimer cdt = new CountDownTimer(2000, 100) {
            public void onTick(final long millisUntilFinished) {

            }

            public void onFinish() {
                inviaAction1();
            }
        }.start();
    }


    /**
     * Clears the per-connection search state so that the next iniziaScan, scheduled after 600 ms,
     * looks through the device list afresh: no address, no stop flag, no received flag and index
     * 0.
     */
    private void setButtonDisable() {
        mDeviceAddress = null;
        stop = false;
        ricevutoQualcosa = false;
        numeroConnessione = 0;

        CountDownTimer cdt = new CountDownTimer(600, 100) {
            public void onTick(final long millisUntilFinished) {

            }

            public void onFinish() {
                iniziaScan();
            }
        }.start();

    }

    //faccio il timer per controllare l'avvenuta connessione
    public void timerConnessioneVoid() {
        // Watchdog: 3 s after a connect, drops the link if no reply at all has arrived. A reply of
        // any kind sets ricevutoQualcosa and keeps the link.
        timerConnessione = new CountDownTimer(3000, 100) {

            public void onTick(final long millisUntilFinished) {

            }

            public void onFinish() {
                // The isConnected check means a link that was already dropped is not dropped
                // again.
                if (!ricevutoQualcosa && isConnected) {

                    setConnectStatus(false);
                }
            }
        }.start();
    }


    /**
     * Starts a new LE scan right away and, 1.6 s later, reads whatever the handler's device list
     * holds and connects to one entry. Each pass that finds no usable device calls iniziaScan
     * again, which starts another scan and another 1.6 s wait, so the search repeats until a
     * connect is issued.
     */
    public void iniziaScan() {

        CountDownTimer mTimerScan = new CountDownTimer(1600, 100) {
            @Override
            public void onTick(final long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                SharedPreferences sharedPreferences = getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
                final String indirizzo = sharedPreferences.getString("indirizzo", "Nessuno");
                final String indirizziEscl = sharedPreferences.getString("indirizziEsclusi", "Nessuno");

                Log.e("indiiiii", indirizzo);
                Log.e("indiiiii escl", indirizziEscl);
                try {


                    // Without a preferred address, the first listed device that is not excluded is
                    // taken.
                    if (indirizzo.equals("Nessuno")) {
                        if (bluetoothHandler.getDeviceListAdapter().getCount() > 0) {

                            for (int i = 0; i < bluetoothHandler.getDeviceListAdapter().getCount(); i++) {

                                // contains is a substring test on the comma-joined list. Once stop
                                // is set, every remaining entry takes this branch. Reaching the
                                // last entry with stop still unset means every device was
                                // excluded, so another pass is scheduled.
                                if (indirizziEscl.contains(bluetoothHandler.getDeviceListAdapter().getItem(i).device.getAddress()) || stop) {

                                    if (i == bluetoothHandler.getDeviceListAdapter().getCount() - 1) {
                                        if (!stop) {
                                            iniziaScan();
                                        }
                                    }


                                } else {

                                    // Keeps the first index chosen; while numeroConnessione is
                                    // nonzero from an earlier pass, that stored index is used
                                    // instead of i.
                                    if (numeroConnessione == 0) {
                                        numeroConnessione = i;
                                    }

                                    BluetoothDevice device = bluetoothHandler.getDeviceListAdapter().getItem(numeroConnessione).device;
                                    bluetoothHandler.connect(device.getAddress());
                                    mDeviceAddress = device.getAddress();
                                    // stop makes the rest of this pass, and any pass already
                                    // queued, leave the list alone until setButtonDisable clears
                                    // it.
                                    stop = true;
                                    break;
                                }
                            }

                        } else {

                            // An empty list means the scan has not found anything yet; the search
                            // retries with a new scan and another 1.6 s wait.
                            iniziaScan();
                        }


                    } else {

                        // With a preferred address saved, only that device is connected, provided
                        // it is not also on the exclusion list.
                        if (bluetoothHandler.getDeviceListAdapter().getCount() > 0) {
                            for (int i = 0; i < bluetoothHandler.getDeviceListAdapter().getCount(); i++) {

                                if (indirizziEscl.contains(bluetoothHandler.getDeviceListAdapter().getItem(i).device.getAddress()) || stop) {
                                    if (i == bluetoothHandler.getDeviceListAdapter().getCount() - 1) {
                                        if (!stop) {

                                            iniziaScan();
                                        }
                                    }

                                } else {
                                    // Other devices that are not excluded are passed over here; if
                                    // the last entry is reached without a match, a new pass is
                                    // scheduled.
                                    if (bluetoothHandler.getDeviceListAdapter().getItem(i).device.getAddress().equals(indirizzo)) {


                                        if (numeroConnessione == 0) {
                                            numeroConnessione = i;
                                        }

                                        BluetoothDevice device = bluetoothHandler.getDeviceListAdapter().getItem(numeroConnessione).device;
                                        bluetoothHandler.connect(device.getAddress());
                                        mDeviceAddress = device.getAddress();
                                        stop = true;
                                        break;
                                    } else {


                                        if (i == bluetoothHandler.getDeviceListAdapter().getCount() - 1) {
                                            if (!stop) {

                                                iniziaScan();
                                            }
                                        }
                                    }


                                }
                            }
                        } else {

                            iniziaScan();
                        }


                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();

        // This part runs at once, before the timer above fires: it starts the LE scan that fills
        // the device list the timer will read, and disables the scan button until onScanFinished.
        if (!isConnected) {
            bluetoothHandler.setOnScanListener(new BluetoothHandler.OnScanListener() {

                @Override
                public void onScan(final BluetoothDevice bluetoothDevice, final int rssi, final byte[] bytes) {


                }

                @Override
                public void onScanFinished() {
                    scanButton.setText("Disconnected");
                    scanButton.setEnabled(true);
                }
            });

            scanButton.setText("Disconnected");
            scanButton.setEnabled(false);

            bluetoothHandler.scanLeDevice(true);
        } else {

            // Called while connected, iniziaScan drops the link instead; setButtonDisable then
            // calls iniziaScan again after 600 ms, when isConnected is false.
            setConnectStatus(false);
        }
    }


    private void showMessage(final String msg) {
        // Short toast for one-line status messages.
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    public void scanOnClick(final View view) {

    }



    /**
     * Asks for fine location each time the activity resumes without it, unless
     * shouldShowRequestPermissionRationale returns true, in which case nothing is asked.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            }
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        PERMPOS);
            }
        }
    }

    /**
     * A refusal, or the empty result of a cancelled request, closes the activity and ends the
     * process after 3 s.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String permissions[], final int[] grantResults) {

        switch (requestCode) {
            case PERMPOS: {
                // If request is cancelled, the result arrays are empty.
                if (!(grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    CountDownTimer cdt = new CountDownTimer(3000, 100) {
                        public void onTick(final long millisUntilFinished) {

                        }

                        public void onFinish() {
                            finish();
                            System.exit(0);
                        }
                    }.start();

                }
                return;
            }
        }
    }


    /**
     * Hides the soft keyboard for the given window token; static so it only needs a Context.
     */
    public static void closeKeyboard(final Context c, final IBinder windowToken) {
        InputMethodManager mgr = (InputMethodManager) c
                .getSystemService(INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(windowToken, 0);
    }

    //quando parte il programma
    public void conversione() {

        // Turns the saved four-digit PIN into pas1 and pas2 and does nothing while none is saved.
        // For "1234", split("") yields "1", "2", "3" and "4", so pas2 becomes 12 and pas1 becomes
        // 34. Each pair is at most 99, so it fits a byte without wrapping.
        final SharedPreferences sharedPref = getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
        String defaultValue = "Nessuna";

        String savedPref = sharedPref.getString("password", defaultValue);

        if (!savedPref.equals("Nessuna")) {

            int password = Integer.parseInt(savedPref);

            // le prime due cifre della password vanno in pas2, le ultime due in pas1
            String[] splitStr = savedPref.split("");
            String strr1 = splitStr[0];
            String strr2 = splitStr[1];

            String concateStr = strr1 + strr2;


            int numero1 = Integer.parseInt(concateStr);

            pas2 = (byte) numero1;
            pas2 = (byte) (pas2 & 0xFF);

            strr1 = splitStr[2];
            strr2 = splitStr[3];

            concateStr = strr1 + strr2;


            int numero2 = Integer.parseInt(concateStr);

            // pas1 comes from the last two characters and goes at index 1 of every frame. pas2
            // comes from the first two and goes at index 2.
            pas1 = (byte) numero2;
            pas1 = (byte) (pas1 & 0xFF);
            return;
        }
    }

    //timer per l'autospegnimento
    public void timerAutospegnimento(){

        // Loads countDown from the current minutes and fires voidDopoTimer once after 60 s;
        // voidDopoTimer then chains timerAutospegnimento2 for each further minute.
        countDown = autospegnimentoInt;

        mTimerAutospegnimento = new Timer();
        mTimerAutospegnimento.schedule(new TimerTask() {
            @Override
            public void run() {
                voidDopoTimer();
            }
        }, 60000);

    }
    public void timerAutospegnimento2(){

        // One further minute tick on its own Timer; voidDopoTimer schedules it again after every
        // tick until countDown reaches 0.
        mTimerAutospegnimento2 = new Timer();
        mTimerAutospegnimento2.schedule(new TimerTask() {
            @Override
            public void run() {
                voidDopoTimer();
            }
        }, 60000);

    }

    /**
     * One minute tick of the shut-off display, run on the UI thread. It decrements countDown,
     * copies it into autospegnimentoInt, writes the label and schedules the next tick unless 0 was
     * reached.
     */
    public void voidDopoTimer (){
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                countDown--;
                autospegnimentoInt = countDown;

                if (countDown == 0 ) {
                    sleep.setText("00h:00m");
                }else {


                    // Up to 60 minutes the label shows only minutes, with 60 shown as 01h:00m.
                    if (countDown < 61) {

                        if (countDown == 60) {
                            sleep.setText("01h:00m");
                        } else {
                            Log.e("valore di countdown", String.valueOf(countDown));
                            sleep.setText("00h:" + String.valueOf(countDown) + "m");
                        }


                    } else {

                        // Hours are found by taking 60 away up to three times. Example: 75 left
                        // gives ooreMin 15 and "1h:15m"; 150 gives 90, then 30, and "2h:30m". The
                        // chain covers up to 240 minutes; above that no branch sets the text and
                        // the label keeps its previous value.
                        int ooreMin = countDown - 60;




                        if (ooreMin < 60) {
                            intOra = 1;
                            sleep.setText(String.valueOf(intOra) + "h:" + String.valueOf(ooreMin) + "m");
                        } else if (ooreMin == 60) {
                            intOra = 2;
                            sleep.setText(String.valueOf(intOra) + "h:00m");
                        } else {

                            ooreMin = ooreMin - 60;

                            if (ooreMin < 60) {
                                intOra = 2;
                                sleep.setText(String.valueOf(intOra) + "h:" + String.valueOf(ooreMin) + "m");
                            } else if (ooreMin == 60) {
                                intOra = 3;
                                sleep.setText(String.valueOf(intOra) + "h:00m");
                            } else {

                                ooreMin = ooreMin - 60;

                                if (ooreMin < 60) {
                                    intOra = 3;
                                    sleep.setText(String.valueOf(intOra) + "h:" + String.valueOf(ooreMin) + "m");
                                } else if (ooreMin == 60) {
                                    intOra = 4;
                                    sleep.setText(String.valueOf(intOra) + "h:00m");
                                }
                            }
                        }
                    }

                    // Reached for every value except 0, so the chain of minute ticks ends exactly
                    // when the display reaches 00h:00m.
                    timerAutospegnimento2();
                }




            }


        });
    }





    /**
     * Repaints every control from the state fields on the UI thread, so it may be called from
     * Timer threads and from recListener alike. It is the only place that turns motoreInt,
     * luceInt, ricicloInt and the counters into images and text.
     */
    private void aggiornaApp(){
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {

                // Levels 1 to 4 each have their own image at full opacity; 0 shows the plain image
                // at half opacity. Other values leave the button as it was.
                if (motoreInt == 0) {
                    cappaBtn.setBackgroundResource(R.mipmap.cappa);
                    cappaBtn.setAlpha(0.5f);
                } else if (motoreInt == 1) {
                    cappaBtn.setBackgroundResource(R.mipmap.onv1);
                    cappaBtn.setAlpha(1f);
                } else if (motoreInt == 2) {
                    cappaBtn.setBackgroundResource(R.mipmap.onv2);
                    cappaBtn.setAlpha(1f);
                } else if (motoreInt == 3) {
                    cappaBtn.setBackgroundResource(R.mipmap.onv3);
                    cappaBtn.setAlpha(1f);
                } else if (motoreInt == 4) {
                    cappaBtn.setBackgroundResource(R.mipmap.onv4);
                    cappaBtn.setAlpha(1f);
                }


                //aggiorno luce
                Log.e("luce int =",String.valueOf(luceInt));
                // Only 0 and 100 change the light button; other values leave its opacity as it
                // was.
                if (luceInt == 0){
                    luceBtn.setAlpha(0.5f);
                }else if (luceInt == 100 ){
                    luceBtn.setAlpha(1f);
                }

                if (allarmeInt == 1 || allarmeInt == 2 ){

                }else if (allarmeInt == 0 ){
                }

                // The counters are shown as whole hours with a fixed ":00m", so 12 gives
                // "12h:00m"; 0 or less gives "00h:00m".
                if (numeroOreTotaliInt >0){
                    totOreText.setText(String.valueOf(numeroOreTotaliInt)+"h:00m");
                }else {
                    totOreText.setText("00h:00m");
                }


                if (tempoResidioTimerFiltriInt >0){
                    manutenzioneFiltriText.setText(String.valueOf(tempoResidioTimerFiltriInt)+"h:00m");
                }else {
                    manutenzioneFiltriText.setText("00h:00m");
                }


                if (ricicloInt == 0){
                    ricicloBtn.setBackgroundResource(R.mipmap.reciclo);
                    ricicloBtn.setAlpha(0.5f);
                }else if (ricicloInt == 1 ){

                    // The cast relies on animazionefiltri being an animation-list drawable; states
                    // 1 and 2 share the same running animation.
                    ricicloBtn.setBackgroundResource(R.drawable.animazionefiltri);
                    AnimationDrawable frameAnimationfiltri = (AnimationDrawable) ricicloBtn.getBackground();
                    frameAnimationfiltri.start();
                    ricicloBtn.setAlpha(1f);

                }else if (ricicloInt == 2){

                    ricicloBtn.setBackgroundResource(R.drawable.animazionefiltri);
                    AnimationDrawable frameAnimationfiltri = (AnimationDrawable) ricicloBtn.getBackground();
                    frameAnimationfiltri.start();
                    ricicloBtn.setAlpha(1f);


                }

                int ooreMin;




                // Every repaint cancels both minute timers, so a running countdown stops here and
                // continues only if timerAutospegnimento is started again afterwards.
                try{
                    mTimerAutospegnimento.cancel();
                    mTimerAutospegnimento2.cancel();
                }catch (Exception e){
                    e.printStackTrace();
                }


                // Same format as voidDopoTimer, except that single-digit minutes get a leading
                // zero: 7 gives "00h:07m", 95 gives ooreMin 35 and "1h:35m", 120 gives ooreMin 60
                // and "2h:00m". Values above 240 set no text.
                if (autospegnimentoInt == 0 ) {
                    sleep.setText("00h:00m");
                }else {


                    if (autospegnimentoInt < 61) {

                        if (autospegnimentoInt == 60) {
                            sleep.setText("01h:00m");
                        } else {

                            if (autospegnimentoInt < 10) {
                                sleep.setText("00h:" + "0" + String.valueOf(autospegnimentoInt) + "m");
                            } else {
                                sleep.setText("00h:" + String.valueOf(autospegnimentoInt) + "m");
                            }
                        }


                    } else {

                        ooreMin = autospegnimentoInt - 60;




                        if (ooreMin < 60) {
                            intOra = 1;
                            sleep.setText(String.valueOf(intOra) + "h:" + String.valueOf(ooreMin) + "m");
                        } else if (ooreMin == 60) {
                            intOra = 2;
                            sleep.setText(String.valueOf(intOra) + "h:00m");
                        } else {

                            ooreMin = ooreMin - 60;

                            if (ooreMin < 60) {
                                intOra = 2;
                                sleep.setText(String.valueOf(intOra) + "h:" + String.valueOf(ooreMin) + "m");
                            } else if (ooreMin == 60) {
                                intOra = 3;
                                sleep.setText(String.valueOf(intOra) + "h:00m");
                            } else {

                                ooreMin = ooreMin - 60;

                                if (ooreMin < 60) {
                                    intOra = 3;
                                    sleep.setText(String.valueOf(intOra) + "h:" + String.valueOf(ooreMin) + "m");
                                } else if (ooreMin == 60) {
                                    intOra = 4;
                                    sleep.setText(String.valueOf(intOra) + "h:00m");
                                }
                            }
                        }
                    }
                }

            }


        });
    }




    /* <-------------------------ANIMAZIONE TITOLO CHE SCOMPARE E APPARE MAIN ACTIVITY --------------------------------> */

    private void inizio() {
        // Timeline: conversione at once, the title fades in at 300 ms and out at 2.3 s, and at 2.8
        // s the control page fades in and aggiornaApp paints the current fields. These
        // CountDownTimers are created on the UI thread, so their callbacks change views directly.
        conversione();
        rlPassword.setVisibility(View.GONE);
        CountDownTimer mCountDownTimer = new CountDownTimer(300, 100) {
            @Override
            public void onTick(final long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                //fadeInAnimation
                //l'animazione di tipo alphaAnimation rappresenta l'opacità dell'oggetto

                final AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
                fadeInAnimation.setDuration(300);
                titolo.startAnimation(fadeInAnimation);

                titolo.setVisibility(View.VISIBLE);

                //questo timer dura più del comando fade e dopo che finisce viene invocato
                CountDownTimer mCountDownTimer = new CountDownTimer(2000, 100) {
                    @Override
                    public void onTick(final long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                        //comando fade che fa scomparire il titolo
                        //l'animazione di tipo alphaAnimation rappresenta l'opacità dell'oggetto
                        final AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
                        fadeOutAnimation.setDuration(300);
                        titolo.startAnimation(fadeOutAnimation);

                        titolo.setVisibility(View.GONE);

                        CountDownTimer mCountDownTimer = new CountDownTimer(500, 100) {
                            @Override
                            public void onTick(final long millisUntilFinished) {


                            }

                            @Override
                            public void onFinish() {

                                //comando fade che fa apparire la pagina principale
                                //l'animazione di tipo alphaAnimation rappresenta l'opacità dell'oggetto
                                final AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
                                fadeInAnimation.setDuration(500);

                                sfondo.startAnimation(fadeInAnimation);
                                cappaBtn.startAnimation(fadeInAnimation);
                                luceBtn.startAnimation(fadeInAnimation);
                                ricicloBtn.startAnimation(fadeInAnimation);
                                sleepBtn.startAnimation(fadeInAnimation);
                                homeBtn.startAnimation(fadeInAnimation);
                                ricetteBtn.startAnimation(fadeInAnimation);
                                settingsBtn.startAnimation(fadeInAnimation);

                                sveglia1.startAnimation(fadeInAnimation);
                                sveglia2.startAnimation(fadeInAnimation);
                                sleep.startAnimation(fadeInAnimation);
                                sleepLabel.startAnimation(fadeInAnimation);
                                roomsTv.startAnimation(fadeInAnimation);
                                controlTv.startAnimation(fadeInAnimation);
                                impostazione.startAnimation(fadeInAnimation);

                                impostazione.setVisibility(View.VISIBLE);
                                sfondo.setVisibility(View.VISIBLE);
                                cappaBtn.setVisibility(View.VISIBLE);
                                luceBtn.setVisibility(View.VISIBLE);
                                sleepBtn.setVisibility(View.VISIBLE);
                                ricicloBtn.setVisibility(View.VISIBLE);
                                homeBtn.setVisibility(View.VISIBLE);
                                settingsBtn.setVisibility(View.VISIBLE);
                                ricetteBtn.setVisibility(View.VISIBLE);
                                sveglia1.setVisibility(View.VISIBLE);
                                sveglia2.setVisibility(View.VISIBLE);
                                sleep.setVisibility(View.VISIBLE);
                                sleepLabel.setVisibility(View.VISIBLE);
                                controlTv.setVisibility(View.VISIBLE);
                                roomsTv.setVisibility(View.VISIBLE);

                                // Paints whatever state has arrived by now, since replies may come
                                // in before the page is visible.
                                aggiornaApp();

                            }
                        }.start();
                    }

                }.start();
            }
        }.start();
    }

    @Override
    public void onDestroy() {
        // Ends the whole process when the activity is destroyed, so timers and the Bluetooth link
        // do not outlive it.
        Log.d("finito app","finito app");
        finish();
        System.exit(0);

        super.onDestroy();
    }

    //il timer e poi dopo lo stato di invio continuo
    public void inviaStatoContinuo(){

        // First step of an endless three-step poll: status, then filter hours, then total hours,
        // each 1.5 s after the previous one, and then back here. Each step checks isConnected when
        // it schedules, so the cycle stops at the first step after a disconnect.
        if (isConnected) {
            Timer mTimerPolling = new Timer();
            mTimerPolling.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Cancelling inside run lets this Timer's thread end after the task, since
                    // each step creates a new Timer.
                    mTimerPolling.cancel();
                    byte[] myStartArray = new byte[]{0x00, pas1, pas2, 0x01, 0x01, 0x00, 0x00};
                    bluetoothHandler.sendData(myStartArray);
                    invioTimerFiltri();

                }
            }, 1500);

        }
    }

    public void invioTimerFiltri(){

        // Second poll step: the filter-hours request, 1.5 s after the status request.
        if (isConnected) {
            Timer mTimerPolling = new Timer();
            mTimerPolling.schedule(new TimerTask() {
                @Override
                public void run() {
                    mTimerPolling.cancel();
                    byte[] myStartArray2 = new byte[]{0x00, pas1, pas2, 0x01, 0x0E, 0x00, 0x00};
                    bluetoothHandler.sendData(myStartArray2);
                    invioTotOre();

                }
            }, 1500);

        }
    }

    public void invioTotOre(){
        // Third poll step: the total-hours request, 1.5 s after the filter-hours request.
        if (isConnected) {
            Timer mTimerPolling = new Timer();
            mTimerPolling.schedule(new TimerTask() {
                @Override
                public void run() {
                    mTimerPolling.cancel();

                    byte[] myStartArray6 = new byte[]{0x00, pas1, pas2, 0x01, 0x0F, 0x00, 0x00};
                    bluetoothHandler.sendData(myStartArray6);

                    // Closes the loop, so one full round takes 4.5 s and each reply type is
                    // refreshed at that rate.
                    inviaStatoContinuo();

                }
            }, 1500);

        }
    }








    /**
     * Blinks the filter reset button and filter counter every 800 ms while allarmeInt is above 0,
     * by flipping between half and full opacity; at 0 both stay at half opacity. It reschedules
     * itself on a new Timer each time, so after the first call it runs for the life of the
     * process.
     */
    public void AnimazioneFiltro(){

        if (allarmeInt > 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (!animazioneFiltroBool) {
                        resetTimerFiltri.setAlpha(0.5f);
                        manutenzioneFiltriText.setAlpha(0.5f);
                        animazioneFiltroBool = true;
                    } else {
                        resetTimerFiltri.setAlpha(1f);
                        manutenzioneFiltriText.setAlpha(1f);
                        animazioneFiltroBool = false;
                    }


                }
            });

        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    resetTimerFiltri.setAlpha(0.5f);
                    manutenzioneFiltriText.setAlpha(0.5f);

                }
            });

        }
        // The next round reads allarmeInt again, so the blinking starts and stops within 800 ms of
        // a status reply changing it.
        Timer mTimerFiltri = new Timer();
        mTimerFiltri.schedule(new TimerTask() {
            @Override
            public void run() {
                mTimerFiltri.cancel();
                AnimazioneFiltro();
            }
        }, 800);

    }

    /**
     * Fades in the sound-choice panel after a duration was picked, with the ringing part hidden;
     * safe to call from any thread because it posts to the UI thread.
     */
    public void apriLayoutSuoneria(){
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                final AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
                fadeInAnimation.setDuration(500);
                rlsuoneria.startAnimation(fadeInAnimation);
                llsuoneria.startAnimation(fadeInAnimation);

                rlsuoneria.setVisibility(View.VISIBLE);
                llsuoneria.setVisibility(View.VISIBLE);

                rlcancellasuoneria.setVisibility(View.GONE);

            }
        });
    }

    /**
     * Hides the sound panel, swaps the duration buttons for the countdown label, and starts
     * mTimerSveglia with tempoSveglia, ticking every 100 ms.
     */
    public void iniziaTimerSuoneria(){


            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
                    fadeOutAnimation.setDuration(500);
                    rlsuoneria.startAnimation(fadeOutAnimation);
                    llsuoneria.startAnimation(fadeOutAnimation);

                    rlsuoneria.setVisibility(View.GONE);
                    llsuoneria.setVisibility(View.GONE);
                    rlcancellasuoneria.setVisibility(View.GONE);

                    sveglia2.setAlpha(0f);
                    sveglia1.setAlpha(0f);
                    timerSuoneria.setAlpha(1f);
                    timerSuoneria.setVisibility(View.VISIBLE);
                }
            });


        // A running countdown is cancelled before mTimerSveglia is replaced, or both would finish
        // and play a sound.
        if (svegliaInCorso){
            mTimerSveglia.cancel();
        }

        // tempoSveglia is always at most 1800000 ms (30 minutes) from the dialogs, so the label
        // below never needs an hour part.
        mTimerSveglia = new CountDownTimer(tempoSveglia,100) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Set on every tick, so the flag becomes true only once the first tick has run.
                svegliaInCorso = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only the whole-minute part is shown.
                        int minuti = (int) TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished);

                        // toMinutes truncates, so adding 1 rounds up to the started minute: 299000
                        // ms left gives 4 + 1 = 5, shown as "00h:05m", and 59000 ms gives
                        // "00h:01m".
                        minuti+=1;

                        if (minuti<10){

                            timerSuoneria.setText("00h:"+"0"+String.valueOf(minuti)+"m");

                        }else {
                            timerSuoneria.setText("00h:" + String.valueOf(minuti) + "m");
                        }

                    }
                });
            }

            @Override
            public void onFinish() { svegliaInCorso = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // fade in animation
                        final AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
                        fadeInAnimation.setDuration(500);
                        rlsuoneria.startAnimation(fadeInAnimation);

                        rlsuoneria.setVisibility(View.VISIBLE);
                        llsuoneria.setVisibility(View.GONE);
                        rlcancellasuoneria.setVisibility(View.VISIBLE);

                        // qualeSuoneria picks the raw resource, 1 to 5 in the same order as the
                        // preview buttons; each branch releases the previous player before
                        // creating the new one.
                        if (qualeSuoneria == 1){

                            if (mp != null) {
                                if (mp.isPlaying()) {
                                    mp.stop();
                                }
                                mp.release();
                            }
                            mp = MediaPlayer.create(MainActivity.this, R.raw.platinum);
                            mp.start();



                        }else if (qualeSuoneria == 2){

                            if (mp != null) {
                                if (mp.isPlaying()) {
                                    mp.stop();
                                }
                                mp.release();
                            }
                            mp = MediaPlayer.create(MainActivity.this,R.raw.carbon);
                            mp.start();


                        }else if (qualeSuoneria == 3){

                            if (mp != null) {
                                if (mp.isPlaying()) {
                                    mp.stop();
                                }
                                mp.release();
                            }
                            mp = MediaPlayer.create(MainActivity.this, R.raw.helium);
                            mp.start();
                        }else if (qualeSuoneria == 4){

                            if (mp != null) {
                                if (mp.isPlaying()) {
                                    mp.stop();
                                }
                                mp.release();
                            }
                            mp = MediaPlayer.create(MainActivity.this, R.raw.krypton);
                            mp.start();
                        }else if (qualeSuoneria == 5){

                            if (mp != null) {
                                if (mp.isPlaying()) {
                                    mp.stop();
                                }
                                mp.release();
                            }
                            mp = MediaPlayer.create(MainActivity.this,R.raw.oxygen);
                            mp.start();
                        }
                    }
                });
            }
        }.start();



    }
}

/*
 * Binds to another app's playback service by explicit component and talks to it through raw Binder
 * transactions, each picked by an integer code, to read track details and playback and A2DP state
 * and to send transport commands. The binder handed to the ServiceConnection is the shared state:
 * each user copies it into a local, runs its blocking transactions on a new thread, and posts
 * results and callbacks to the main looper. connect chooses between an advisory bind and one that
 * starts the service, based on the auto-create flag and on a pause that onServiceDisconnected sets
 * after repeated drops. activateAudio and poll share lastActivate, so poll reports a start of
 * playback only 8 seconds or more after the last activation or report.
 */
package com.bribelia.launcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

/**
 * Conexion al servicio de la app Bluetooth del celular (com.clw.btmusic).
 *
 * Lee titulo, artista, album, tiempo y estado de reproduccion, manda los
 * controles (play/pausa, anterior, siguiente) y puede pedirle a la app que
 * active su modo de audio A2DP.
 */
public class BtBridge {

    /**
     * Bounded list of timestamped messages shared by every instance; both writers and readers
     * synchronize on the list itself, because log runs on worker threads.
     */
    static final LinkedList<String> LOG = new LinkedList<>();

    /** Escribe un mensaje en la bitacora (se guardan las ultimas 30). */
    static void log(String msg) {
        synchronized (LOG) {
            // A new SimpleDateFormat on each call, since that class is not thread-safe; the loop
            // below then drops the oldest entries until 30 remain.
            LOG.addLast(new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date()) + " " + msg);
            while (LOG.size() > 30) LOG.removeFirst();
        }
    }
    static String logText() {
        StringBuilder sb = new StringBuilder();
        synchronized (LOG) { for (String s : LOG) sb.append(s).append('\n'); }
        // An empty log yields a placeholder text instead of an empty string.
        return sb.length() == 0 ? "(sin eventos)" : sb.toString();
    }
    /** Nro. de veces que se le pidio activarse. */
    static volatile long activations = 0;

    static final String PKG = "com.clw.btmusic";
    private static final String DESCRIPTOR = "com.clw.btmusic.IBTPlaybackService";

    /**
     * Each T_ value is a transaction code passed to IBinder.transact; whether the reply holds a
     * string, a long or an int read as boolean depends on the helper that reads it.
     */
    private static final int T_TOGGLE = 1;
    private static final int T_PREV = 2;
    private static final int T_NEXT = 3;
    private static final int T_IS_PLAYING = 4;
    /** Es la salida de audio el Bluetooth del celular (A2DP)? boolean. */
    private static final int T_A2DP = 5;
    private static final int T_TMP_LOSE = 6;
    private static final int T_TITLE = 10;
    private static final int T_ARTIST = 11;
    private static final int T_ALBUM = 12;
    private static final int T_TOTAL = 13;
    private static final int T_CURRENT = 14;
    private static final int T_REFRESH = 15;
    /** Pedirle a la app que active su modo de audio A2DP. */
    private static final int T_BT_MODE = 16;

    public interface Listener {
        /** Cambio el estado/cancion del celular (llamado en el hilo principal). */
        void onBtState(NowPlaying.Track st);
    }

    /**
     * Worker threads post through this handler, so the listener, onPhoneStarted and onLost always
     * run on the main thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Context ctx;
    private final Listener listener;
    /**
     * Null until onServiceConnected and again after disconnect or a service drop; threads capture
     * it once, so a later null does not affect a transaction already running.
     */
    private IBinder binder;
    private boolean bound;
    /** Si el bind se hizo con BIND_AUTO_CREATE (inicia la app) o solo consultivo. */
    private boolean boundAuto;
    private boolean autoCreate;   // mirar la app aunque no este abierta
    private long pkgCheckedAt;    // cache de la deteccion de la app
    private boolean pkgThere;
    private volatile Boolean a2dp;          // ultimo estado de A2DP
    private volatile Boolean wasPlaying;    // ultimo isPlaying, para detectar "empezo a sonar"
    private boolean pendingActivate;        // hay que activar al conectarse
    /** Callback en el hilo principal cuando el celular empieza a sonar. */
    public Runnable onPhoneStarted;
    /** Callback en el hilo principal cuando la app se cierra/se cae. */
    public Runnable onLost;
    // Deteccion de cierres repetidos (loop de la app cayendo): si se cierra demasiado
    // seguido, pausamos el auto-inicio un rato.
    private final long[] drops = new long[3];
    /**
     * Never wraps; indexing uses modulo 3, so drops holds the last three drop times, with 0
     * meaning the slot is not filled yet.
     */
    private int dropIdx;
    private long pauseAutoUntil;

    public BtBridge(Context ctx, Listener listener) {
        // Keeps the binding tied to the application context rather than to a caller that may be
        // destroyed.
        this.ctx = ctx.getApplicationContext();
        this.listener = listener;
    }

    /** ¿Esta instalada la app Bluetooth? */
    public static boolean available(Context ctx) {
        try {
            // getPackageInfo throws when the package is missing; any Throwable counts as not
            // installed.
            ctx.getPackageManager().getPackageInfo(PKG, 0);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    private boolean installed() {
        long now = SystemClock.elapsedRealtime();
        // Result cached for 60 s, and 0 forces the first check. Example: checked at 10,000 ms,
        // asked again at 65,000 ms gives 55,000, so the cached value is reused.
        if (pkgCheckedAt == 0 || now - pkgCheckedAt > 60_000) {
            pkgCheckedAt = now;
            pkgThere = available(ctx);
        }
        return pkgThere;
    }

    /** Permite iniciar la app del celular sola. */
    public void setAutoCreate(boolean on) { this.autoCreate = on; }

    private boolean wantAuto() {
        // Stays false during a crash-loop pause even when auto-create is on.
        return autoCreate && SystemClock.elapsedRealtime() > pauseAutoUntil;
    }

    /** Se conecta consultivo por defecto: mira la cancion sin abrir la app. */
    public void connect() {
        // When already bound, the install check is skipped so a change of bind mode can still
        // happen.
        if (!bound && !installed()) return;
        boolean want = wantAuto();
        if (bound) {
            // Example: bound advisory (boundAuto false) and now want is true, so it unbinds and
            // rebinds with BIND_AUTO_CREATE.
            if (want == boundAuto) return;   // misma modalidad: nada que hacer
            disconnect();                    // cambio de modalidad: cerrar y abrir de nuevo
        }
        try {
            Intent i = new Intent();
            i.setClassName(PKG, "com.clw.btmusic.BTPlaybackService");
            // With flags 0 the bind does not start the service; onServiceConnected fires only if
            // the service is running or starts later.
            bound = ctx.bindService(i, conn, want ? Context.BIND_AUTO_CREATE : 0);
            // boundAuto is true only if the bind succeeded and was an auto-create bind.
            boundAuto = bound && want;
        } catch (Throwable t) {
            // A thrown bind failure leaves the bridge unbound, so the next connect retries.
            bound = false;
        }
    }

    public void disconnect() {
        if (!bound) return;
        try { ctx.unbindService(conn); } catch (Throwable ignored) {}
        bound = false;
        boundAuto = false;
        binder = null;
        wasPlaying = null;
    }

    /**
     * Le pide a la app Bluetooth que active su modo de audio A2DP, si el
     * celular esta conectado por Bluetooth y sonando. Si todavia no hay
     * conexion con la app, se conecta y lo pide al conectarse.
     */
    public void activateAudio() {
        final IBinder b = binder;
        if (b == null) {
            // No esta conectada todavia; que se conecte y active cuando lo logre.
            if (available(ctx)) {
                pendingActivate = true;
                try {
                    Intent i = new Intent();
                    i.setClassName(PKG, "com.clw.btmusic.BTPlaybackService");
                    // An auto bind already waiting is left alone; an advisory bind is replaced
                    // with an auto one so the service gets started. pendingActivate makes
                    // onServiceConnected call activateAudio again.
                    if (!bound || !boundAuto) {
                        if (bound) disconnect();
                        bound = ctx.bindService(i, conn, Context.BIND_AUTO_CREATE);
                        boundAuto = bound;
                    }
                } catch (Throwable ignored) {
                }
            }
            return;
        }
        // Transactions block, so they run off the caller's thread; A2DP is checked before
        // playback, and either failure stops without a request.
        new Thread(() -> {
            try {
                // 1) El Bluetooth del celular esta conectado?
                if (!bool(b, T_A2DP)) {
                    log("activar audio: el celular no está conectado por Bluetooth");
                    return;
                }
                // 2) El celular tiene que estar sonando.
                if (!bool(b, T_IS_PLAYING)) {
                    log("activar audio: el celular está en pausa");
                    return;
                }
                // Le pedimos que active el modo Bluetooth.
                call(b, T_BT_MODE);
                // Stamping lastActivate makes poll hold back onPhoneStarted for the next 8 s.
                lastActivate = SystemClock.elapsedRealtime();
                activations++;
                log("modo de audio Bluetooth solicitado");
            } catch (Throwable t) {
                log("activar audio falló: " + t);
            }
        }).start();
    }

    /** Hay una revision (poll) en curso. */
    private volatile boolean polling;
    /** Revisa una vez el estado A2DP y si el celular empezo a sonar. */
    public void poll(final boolean activate) {
        final IBinder b = binder;
        // A poll still running makes this one return; finally clears the flag.
        if (b == null || polling) return;
        polling = true;
        new Thread(() -> {
            try {
                boolean conA2dp = bool(b, T_A2DP);
                a2dp = conA2dp;
                if (!conA2dp) {
                    wasPlaying = null; // no sonando: la proxima vez no es un "arranque"
                    return;
                }
                boolean playing = bool(b, T_IS_PLAYING);
                // Counts as a start only if the previous reading was false, not null. Example:
                // null then true is not a start; false then true is.
                boolean started = playing && Boolean.FALSE.equals(wasPlaying);
                wasPlaying = playing;
                // Example: lastActivate 100,000 ms and now 105,000 ms gives 5,000 < 8,000, so no
                // callback.
                if (activate && started && SystemClock.elapsedRealtime() - lastActivate >= 8_000) {
                    lastActivate = SystemClock.elapsedRealtime();
                    log("el celular empezó a sonar");
                    if (onPhoneStarted != null) ui.post(onPhoneStarted);
                }
            } catch (Throwable t) {
                log("revisión falló: " + t);
            } finally {
                polling = false;
            }
        }).start();
    }

    /** true si hay conexion viva con el servicio de la app del celular. */
    public boolean isConnected() {
        IBinder b = binder;
        // isBinderAlive can turn false when the remote process dies, before onServiceDisconnected
        // clears binder.
        return b != null && b.isBinderAlive();
    }

    /** Ultima lectura conocida de si la salida es el Bluetooth del celular (A2DP), o null si no sabemos. */
    public Boolean a2dp() { return isConnected() ? a2dp : null; }

    /** Pide el estado al celular (en background). */
    public void refresh() {
        final IBinder b = binder;
        if (b == null) return;
        new Thread(() -> {
            try {
                final NowPlaying.Track st = new NowPlaying.Track();
                st.origin = "bt"; st.source = "Bluetooth"; st.polled = true;
                boolean conA2dp = bool(b, T_A2DP);
                a2dp = conA2dp;
                // With clear set and no track fields, the listener is told to drop any shown
                // music.
                if (!conA2dp) {
                    // Sin Bluetooth del celular: no digas que hay musica.
                    st.clear = true;
                } else {
                    // Asks the app to reread its track before the fields below are read.
                    call(b, T_REFRESH);                       // que la app relea la cancion
                    st.title = str(b, T_TITLE);
                    st.artist = str(b, T_ARTIST);
                    st.album = str(b, T_ALBUM);
                    long durRaw = lng(b, T_TOTAL);
                    long posRaw = lng(b, T_CURRENT);
                    // Un total menor a 36000 se toma como segundos (menos de 10 h)
                    // y se pasa a milisegundos.
                    if (durRaw > 0 && durRaw < 36_000) { durRaw *= 1000; posRaw *= 1000; }
                    // Example: total 215 and current 30 become 215,000 and 30,000 ms; a total of
                    // 215,000 stays as is. Position is kept only when a duration is known.
                    if (durRaw > 0) st.durationMs = durRaw;
                    if (posRaw >= 0 && durRaw > 0) st.positionMs = posRaw;
                    st.playing = bool(b, T_IS_PLAYING);
                    // With no title, no artist and not playing, nothing is posted, so the listener
                    // keeps its last state.
                    if (st.title == null && st.artist == null && !st.playing) return;
                }
                ui.post(() -> listener.onBtState(st));
            } catch (Throwable ignored) {
                // La app se cerro o se cayo.
            }
        }).start();
    }

    /** Manda el comando (1 = siguiente, -1 = anterior, otro = play/pausa) sin esperar. */
    public boolean command(int delta) {
        final IBinder b = binder;
        if (b == null) return false;
        // Example: 1 gives next, -1 previous, and 0 or 2 both give play/pause.
        final int code = delta == 1 ? T_NEXT : (delta == -1 ? T_PREV : T_TOGGLE);
        new Thread(() -> {
            // Errors are dropped; true only means a binder existed and the command was sent off.
            try { call(b, code); } catch (Throwable ignored) {}
        }).start();
        return true;
    }

    // ---- transacciones AIDL ----
    private static Parcel tx(IBinder b, int code) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // Writes the descriptor header that AIDL-generated service stubs check before reading
            // a call.
            data.writeInterfaceToken(DESCRIPTOR);
            b.transact(code, data, reply, 0);
            // readException rethrows an exception the service reported, so callers' catch blocks
            // see it. The reply is returned to the caller, which must recycle it; only data is
            // recycled here.
            reply.readException();
            return reply;
        } finally {
            data.recycle();
        }
    }
    /**
     * Used for commands whose reply body is not needed.
     */
    private static void call(IBinder b, int code) throws Exception { tx(b, code).recycle(); }
    private static String str(IBinder b, int code) throws Exception {
        Parcel r = tx(b, code);
        try {
            // Null, blank or the placeholder literal become null; any other value comes back
            // trimmed.
            String s = r.readString();
            // El literal "Not Provided" se trata como dato ausente.
            if (s == null || s.trim().isEmpty() || "Not Provided".equalsIgnoreCase(s.trim())) {
                return null;
            }
            return s.trim();
        } finally { r.recycle(); }
    }
    private static long lng(IBinder b, int code) throws Exception {
        Parcel r = tx(b, code);
        try { return r.readLong(); } finally { r.recycle(); }
    }
    private static boolean bool(IBinder b, int code) throws Exception {
        Parcel r = tx(b, code);
        // Booleans arrive as an int, and any nonzero value means true.
        try { return r.readInt() != 0; } finally { r.recycle(); }
    }

    private volatile long lastActivate;  // ultima vez que le pedimos activarse (anti-bucle)

    private final ServiceConnection conn = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder service) {
            // Set before the pending activation and refresh below so both find a binder.
            binder = service;
            log("conectado a la app Bluetooth");
            if (pendingActivate) {
                pendingActivate = false;
                // activateAudio now finds the binder and runs its A2DP and playback checks.
                activateAudio();
            }
            refresh();
        }
        @Override public void onServiceDisconnected(ComponentName name) {
            binder = null;
            wasPlaying = null;  // al volver, no debe parecer un "arranque"
            log("la app Bluetooth se cerró");
            if (onLost != null) ui.post(onLost);
            // Solo contar loops si la app se inicio por nuestra cuenta (auto).
            if (!boundAuto) return;
            // Detecta loop de crash: 3 cierres dentro de 90 s -> pausar auto-inicio 15 min.
            long now = SystemClock.elapsedRealtime();
            // Example: drops at 10,000, 50,000 and 95,000 ms with now 95,000; the oldest is 85,000
            // ms old, within 90,000, so tight.
            drops[dropIdx++ % drops.length] = now;
            boolean tight = true;
            // Any 0 slot means fewer than three drops have been seen, so no pause.
            for (long t : drops) if (t == 0 || now - t > 90_000) { tight = false; break; }
            if (tight) {
                // 15 minutes is 900,000 ms; only wantAuto reads this deadline.
                pauseAutoUntil = now + 15 * 60_000;
                log("se reinicia muy seguido: pausa de 15 min");
                // The unbind runs on the main thread; a later connect then binds advisory until
                // the pause ends.
                ui.post(new Runnable() { @Override public void run() { disconnect(); } });
            }
        }
    };
}

/*
 * Records uncaught crashes and main-thread stalls in a size-capped text log. install wraps the
 * default uncaught-exception handler. startWatchdog runs a background thread that pings the main
 * looper and measures how long the reply takes. Both paths call log, which adds a header and
 * appends the entry to an internal file and, when possible, to a copy in external storage. read
 * and clear touch only the internal file. log does nothing until install has stored the context,
 * so install must run first.
 */
package com.bribelia.launcher;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Estabilidad: guarda los cierres inesperados y los bloqueos de la pantalla
 * en fallos.txt. El archivo se escribe en dos sitios:
 *  (a) getFilesDir()/fallos.txt del launcher.
 *  (b) StradaDiag/fallos.txt en el almacenamiento externo, si se puede
 *      crear la carpeta; si no, esta copia se omite en silencio.
 * Cada entrada lleva una cabecera con fecha, versión, Android y dispositivo.
 */
public class Guard {
    static final String FILE = "fallos.txt";
    /**
     * 64 KiB: the most that read returns, and the size above which append trims a file.
     */
    static final long MAX = 64 * 1024;

    /**
     * Set once by install; a null value means logging is off.
     */
    private static Context app;
    private static Thread vigia;
    /**
     * Volatile because the watchdog thread reads these while other threads write them.
     */
    private static volatile boolean activo;
    private static volatile long pulso;

    /**
     * Atrapa las excepciones que matan el proceso y las deja escritas antes
     * de pasarlas al manejador previo.
     */
    static void install(Context context) {
        // A second call is ignored, so the handler is never chained twice.
        if (app != null) return;
        // The application context is stored instead of the caller's context, so a static field
        // does not hold on to an Activity.
        app = context.getApplicationContext();
        final Thread.UncaughtExceptionHandler prev =
                Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread hilo, Throwable error) {
                // Any failure while logging is swallowed, so control still reaches the previous
                // handler.
                try {
                    StringWriter sw = new StringWriter();
                    error.printStackTrace(new PrintWriter(sw));
                    log("CIERRE INESPERADO en el hilo «" + hilo.getName() + "»\n"
                            + cut(sw.toString(), 6000));
                } catch (Throwable ignore) {
                }
                // Se deja seguir al manejador previo.
                if (prev != null) prev.uncaughtException(hilo, error);
            }
        });
    }

    /**
     * Detecta el otro tipo de cuelgue, el que no da excepción: la pantalla
     * se queda parada sin que nada salte. Un pulso al hilo principal cada
     * dos segundos; si no contesta en más de ocho segundos, se guarda qué
     * está haciendo el hilo, y se anota cuando vuelve a responder.
     */
    static synchronized void startWatchdog() {
        if (activo) return;
        activo = true;
        final Handler main = new Handler(Looper.getMainLooper());
        final Runnable ping = new Runnable() {
            public void run() { pulso = SystemClock.uptimeMillis(); }
        };
        // pulso is set before the thread starts, so the first check after 2 s does not measure
        // from zero.
        pulso = SystemClock.uptimeMillis();
        vigia = new Thread(new Runnable() {
            public void run() {
                boolean atascoAvisado = false;
                while (activo) {
                    // Each round posts a ping and sleeps 2 s. retraso is the time since the main
                    // thread last ran a ping. Example: if the main thread is stuck for 9 s, the
                    // ping stays queued, retraso passes 8000 and the stall is logged.
                    main.post(ping);
                    // stopWatchdog interrupts the sleep, which ends the thread at once.
                    try { Thread.sleep(2000); } catch (InterruptedException e) { return; }
                    long retraso = SystemClock.uptimeMillis() - pulso;
                    // atascoAvisado limits each stall to one entry. It resets only when the delay
                    // drops below 4 s, so delays between 4 and 8 s change nothing.
                    if (retraso > 8000 && !atascoAvisado) {
                        atascoAvisado = true;
                        StringBuilder sb = new StringBuilder();
                        sb.append("BLOQUEO: la pantalla de BribeLia no responde hace ")
                                .append(retraso / 1000).append(" s. Estaba en:\n");
                        for (StackTraceElement frame :
                                Looper.getMainLooper().getThread().getStackTrace()) {
                            sb.append("    at ").append(frame).append('\n');
                        }
                        log(cut(sb.toString(), 6000));
                    } else if (retraso < 4000 && atascoAvisado) {
                        atascoAvisado = false;
                        log("La pantalla de BribeLia volvió a responder.");
                    }
                }
            }
        }, "BribeLia-vigia");
        // A daemon thread does not keep the process alive.
        vigia.setDaemon(true);
        vigia.setPriority(Thread.MIN_PRIORITY);
        vigia.start();
    }

    static synchronized void stopWatchdog() {
        // Clearing activo ends the loop; the interrupt wakes the thread if it is sleeping.
        activo = false;
        if (vigia != null) vigia.interrupt();
        vigia = null;
    }

    /** Añade una entrada con cabecera de fecha, versión y dispositivo. */
    static synchronized void log(String texto) {
        // Entries written before install are dropped.
        if (app == null) return;
        StringBuilder id = new StringBuilder();
        id.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()))
                .append(" · v").append(Updates.currentVersion(app))
                .append(" · Android ").append(Build.VERSION.RELEASE)
                .append(" (API ").append(Build.VERSION.SDK_INT).append(")")
                .append(" · ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append('\n');
        String entrada = id.toString() + texto + "\n\n";
        // The internal copy is written first; any failure on external storage is caught separately
        // and cannot affect it.
        append(new File(app.getFilesDir(), FILE), entrada);
        try {
            File dir = new File(Environment.getExternalStorageDirectory(), "StradaDiag");
            // The folder is reused if it exists, and created otherwise.
            if (dir.isDirectory() || dir.mkdirs()) {
                // Copia visible en el almacenamiento externo.
                append(new File(dir, FILE), entrada);
            }
        } catch (Throwable ignore) {
            // sin acceso al almacenamiento externo solo falta la copia visible
        }
    }

    /** Lee el final del archivo (hasta MAX bytes), o null si no hay nada guardado. */
    static String read(Context context) {
        File f = new File(context.getFilesDir(), FILE);
        // Returns null both when the file is missing and when it is empty.
        if (!f.exists() || f.length() == 0) return null;
        FileInputStream in = null;
        try {
            in = new FileInputStream(f);
            // The read is capped at MAX, which also keeps the cast to int in range. Only the last
            // MAX bytes of the file, the newest entries, are returned.
            int n = (int) Math.min(f.length(), MAX);
            in.skip(f.length() - n);
            byte[] b = new byte[n];
            int off = 0;
            while (off < n) {
                int read = in.read(b, off, n - off);
                // A read of 0 or −1 means end of file, so the loop stops early.
                if (read <= 0) break;
                off += read;
            }
            in.close();
            return new String(b, 0, off, "UTF-8");
        } catch (Throwable t) {
            if (in != null) try { in.close(); } catch (Throwable ignore) { }
            return null;
        }
    }

    static void clear(Context context) {
        try {
            new File(context.getFilesDir(), FILE).delete();
        } catch (Throwable ignore) {
        }
    }

    private static void append(File f, String texto) {
        FileOutputStream fs = null, out = null;
        try {
            // Once a file passes MAX, it is reopened without append, which truncates it. The
            // internal file gets back the second half of what read returns: about the latest 32
            // KiB out of 64. A file outside getFilesDir is left empty.
            if (f.length() > MAX) {
                // Conservar la mitad más reciente antes de añadir lo nuevo.
                String entera = read(app);
                fs = new FileOutputStream(f, false);
                if (entera != null && f.getParentFile().equals(app.getFilesDir())) {
                    String mitad = entera.substring(entera.length() / 2);
                    fs.write(mitad.getBytes("UTF-8"));
                }
                fs.close();
            }
            out = new FileOutputStream(f, true);
            out.write(texto.getBytes("UTF-8"));
            out.close();
        } catch (Throwable ignore) {
            if (fs != null) try { fs.close(); } catch (Throwable again) { }
            if (out != null) try { out.close(); } catch (Throwable again) { }
        }
    }

    /**
     * Text longer than max is cut and ends with a line holding an ellipsis.
     */
    private static String cut(String s, int max) {
        return s.length() > max ? s.substring(0, max) + "\n…" : s;
    }
}

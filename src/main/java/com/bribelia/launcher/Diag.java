/*
 * Writes a diagnostic snapshot into a StradaDiag folder under external storage and returns a
 * one-line summary. export first writes info.txt with build identity and one line per installed
 * app. For apps whose package name or label contains a KEYS substring, it lists services,
 * receivers and providers, then copies the APK and any sibling .odex through copy, summing the
 * bytes. It then writes bluetooth.txt with BtBridge status, running services and BtBridge's log
 * text. Errors are caught per file and, when that file's writer is open, printed into it, so the
 * summary is still returned.
 */
package com.bribelia.launcher;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.List;
import java.util.Locale;

/**
 * Exports installed-app info + APKs to /sdcard/StradaDiag.
 */
public class Diag {

    /**
     * Lowercase substrings; a single hit in the lowercased "packageName label" text selects an app
     * for component listing and copying.
     */
    static final String[] KEYS = {"bt", "blue", "music", "audio", "media", "radio",
            "mcu", "car", "avrcp", "a2dp", "goc", "syu", "can", "phone", "dial",
            "aux", "service", "launcher", "setting", "auto", "nav", "conn", "usb",
            "easy", "carbit", "link"};

    /** Returns a human-readable result string. */
    public static String export(Context ctx) {
        // The mkdirs result is ignored; if the folder is missing, opening info.txt fails and is
        // caught below.
        File out = new File(Environment.getExternalStorageDirectory(), "StradaDiag");
        //noinspection ResultOfMethodCallIgnored
        out.mkdirs();
        int apps = 0;
        long apkBytes = 0;
        PackageManager pm = ctx.getPackageManager();

        PrintWriter pw = null;
        try {
            pw = new PrintWriter(new FileOutputStream(new File(out, "info.txt")));
            pw.println("Build: " + Build.MANUFACTURER + " / " + Build.MODEL + " / "
                    + Build.DEVICE + " / " + Build.PRODUCT);
            pw.println("Android: " + Build.VERSION.RELEASE + " (API "
                    + Build.VERSION.SDK_INT + ") " + Build.DISPLAY);
            pw.println("Fingerprint: " + Build.FINGERPRINT);
            pw.println();
            List<ApplicationInfo> all = pm.getInstalledApplications(0);
            for (ApplicationInfo a : all) {
                CharSequence label = pm.getApplicationLabel(a);
                boolean isSystem = (a.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                pw.println((isSystem ? "[sys] " : "[usr] ") + a.packageName
                        + " | " + label + " | " + a.sourceDir);
                // Example: package "com.x.player" with label "Music" gives "com.x.player music",
                // which contains "music" and is selected.
                String hay = (a.packageName + " " + label).toLowerCase(Locale.US);
                boolean interesting = false;
                for (String k : KEYS) {
                    if (hay.contains(k)) { interesting = true; break; }
                }
                // Exclusion wins over any match: "com.google.android.music" contains "music" but
                // is still skipped, as is this launcher's own package.
                if (a.packageName.startsWith("com.google.") || a.packageName.equals(
                        ctx.getPackageName())) {
                    interesting = false;
                }
                if (!interesting) continue;
                // Failures here are swallowed so the APK copy below still runs; activities are
                // requested but not printed.
                try {
                    PackageInfo pi = pm.getPackageInfo(a.packageName,
                            PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES
                                    | PackageManager.GET_RECEIVERS | PackageManager.GET_PROVIDERS);
                    if (pi.services != null) for (ServiceInfo s : pi.services) {
                        pw.println("      service  " + s.name + (s.exported ? " (exported)" : ""));
                    }
                    if (pi.receivers != null) for (ActivityInfo r : pi.receivers) {
                        pw.println("      receiver " + r.name + (r.exported ? " (exported)" : ""));
                    }
                    if (pi.providers != null) for (ProviderInfo p : pi.providers) {
                        pw.println("      provider " + p.name + " auth=" + p.authority);
                    }
                } catch (Throwable ignored) {
                }
                File src = new File(a.sourceDir);
                // Apps over 40 MB are neither copied nor counted in apps.
                if (src.length() > 40 * 1024 * 1024) continue; // skip >40MB
                apkBytes += copy(src, new File(out, a.packageName + ".apk"));
                // Swaps the last four characters for ".odex", e.g. "/system/app/Foo.apk" becomes
                // "/system/app/Foo.odex"; a path shorter than four characters throws, which the
                // outer catch records and which ends the loop.
                String odex = a.sourceDir.substring(0, a.sourceDir.length() - 4) + ".odex";
                File dex = new File(odex);
                if (dex.exists()) {
                    apkBytes += copy(dex, new File(out, a.packageName + ".odex"));
                }
                // Counts selected apps that reached the copy step, even if copy wrote nothing.
                apps++;
            }
        } catch (Throwable t) {
            // Any exception here stops the loop, so later apps are not listed.
            if (pw != null) pw.println("ERROR: " + t);
        } finally {
            if (pw != null) pw.close();
        }
        // Bluetooth section: running services + BribeLia Bluetooth event log.
        PrintWriter bt = null;
        try {
            bt = new PrintWriter(new FileOutputStream(new File(out, "bluetooth.txt")));
            bt.println("App Bluetooth Clinkway: " + (BtBridge.available(ctx) ? "s\u00ed" : "no")
                    + " \u00b7 activaciones: " + BtBridge.activations);
            bt.println();
            bt.println("Servicios corriendo ahora (haz el diagn\u00f3stico con el celular sonando por Bluetooth):");
            ActivityManager am = (ActivityManager)
                    ctx.getSystemService(Context.ACTIVITY_SERVICE);
            // Asks for at most 300 entries; a null list leaves that section empty.
            List<ActivityManager.RunningServiceInfo> running = am.getRunningServices(300);
            if (running != null) {
                for (ActivityManager.RunningServiceInfo s : running) {
                    bt.println("  " + s.service.flattenToShortString()
                            + (s.foreground ? " [primer plano]" : "")
                            + (s.started ? " [iniciado]" : "")
                            + " clientes=" + s.clientCount);
                }
            }
            bt.println();
            bt.println("Eventos Bluetooth de BribeLia:");
            bt.println(BtBridge.logText());
        } catch (Throwable t) {
            if (bt != null) bt.println("ERROR: " + t);
        } finally {
            if (bt != null) bt.close();
        }
        // Integer division floors the size: 5,000,000 bytes gives 4882 KB, then 4 MB.
        return out.getAbsolutePath() + "  (" + apps + " apps, "
                + (apkBytes / 1024 / 1024) + " MB)";
    }

    /**
     * Streams src into dst in 64 KB chunks and returns the bytes written; any error stops the copy
     * and returns the count so far, possibly leaving a partial dst.
     */
    private static long copy(File src, File dst) {
        long n = 0;
        InputStream in = null;
        OutputStream os = null;
        try {
            in = new FileInputStream(src);
            os = new FileOutputStream(dst);
            byte[] buf = new byte[65536];
            int r;
            // read returns -1 at end of stream, which ends the loop.
            while ((r = in.read(buf)) > 0) {
                os.write(buf, 0, r);
                n += r;
            }
        } catch (Throwable ignored) {
        } finally {
            // Each stream is closed in its own try, so a failing input close still lets the output
            // be closed.
            try { if (in != null) in.close(); } catch (Throwable ignored) {}
            try { if (os != null) os.close(); } catch (Throwable ignored) {}
        }
        return n;
    }
}

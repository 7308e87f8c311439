/*
 * Drives the settings from the home screen: settings clicks Ajustes and picks a row by position,
 * and pick clicks a row of the latest dialog's list, so each step assumes the step before opened
 * the dialog it works on. The rows used are 1 language, 4 maps, 6 backup, 7 diagnostics and 8
 * updates. Network tests start LocalServer in a separate JVM with server, route the app through
 * LocalProxy and trust the server's certificate with trust. They undo both in finally, because
 * proxy, system properties and Net's factory live for the whole process.
 */
package com.bribelia.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land")
public class SettingsTest {
    static View latest() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Opens the settings and picks row w of the list in the latest dialog. */
    static void pick(View dialog, int w) {
        // Clicks position w without a view, then idles the main looper so the dialog or change
        // that the click posts has landed before the caller looks.
        MainTest.find(dialog, ListView.class).performItemClick(null, w, w);
        ShadowLooper.idleMainLooper();
    }

    static void settings(Main m, int row) {
        MainTest.click(m.getWindow().getDecorView(), "Ajustes");
        pick(latest(), row);
    }

    @Test public void languageRelabelsTheHomeScreen() {
        Main m = MainTest.start();
        assertTrue(MainTest.texts(m.getWindow().getDecorView(), new ArrayList<>()).contains("Ajustes"));
        // Row 1 opens the language list, and row 1 of that list sets en.
        settings(m, 1);
        pick(latest(), 1);
        assertEquals("en", m.sp.getString("lang", ""));
        java.util.List<String> texts = MainTest.texts(m.getWindow().getDecorView(), new ArrayList<>());
        assertTrue(texts.contains("Settings"));
        assertTrue(texts.contains("No music"));
    }

    @Test public void backupAppliedRestoresSettingsButNotSkippedKeys() {
        Main m = MainTest.start();
        m.sp.edit().putString("speed_unit", "mph").putString("map_file", "/a.map").commit();
        settings(m, 6);
        MainTest.click(latest(), "Copiar ahora");
        m.sp.edit().putString("speed_unit", "kmh").putString("map_file", "/b.map").commit();
        settings(m, 6);
        // Row 0 of the backup dialog restores the copy: speed_unit goes back to mph, while
        // map_file keeps /b.map because the backup skips that key.
        pick(latest(), 0);
        assertEquals("mph", m.sp.getString("speed_unit", ""));
        assertEquals("/b.map", m.sp.getString("map_file", ""));
    }

    @Test public void removeBackgroundClearsAPlainBackdrop() {
        Bitmap b = Bitmap.createBitmap(200, 120, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFFF0F0F0);
        // An 80 by 50 red box in the middle of a light grey 200 by 120 bitmap.
        for (int x = 60; x < 140; x++) for (int y = 40; y < 90; y++) b.setPixel(x, y, 0xFFB01020);
        Bitmap cut = CarPhoto.removeBackground(b, 1);
        // Shifting by 24 takes the alpha byte: the grey corner becomes transparent and the box
        // stays opaque.
        assertEquals(0, cut.getPixel(5, 5) >>> 24);
        assertEquals(0xFF, cut.getPixel(100, 60) >>> 24);
    }

    @Test public void diagnosticsShowTheNewestLogEntriesAndClearThem() throws Exception {
        // Guard keeps the first test's application for good; this one's is installed instead.
        java.lang.reflect.Field app = Guard.class.getDeclaredField("app");
        app.setAccessible(true);
        app.set(null, null);
        Main m = MainTest.start();
        // A log exactly at its cap, Guard.MAX bytes of 'x'.
        byte[] old = new byte[(int) Guard.MAX];
        java.util.Arrays.fill(old, (byte) 'x');
        Files.write(new File(m.getFilesDir(), Guard.FILE).toPath(), old);
        // The first entry takes the log past its cap, the second trims it to its newest half.
        Guard.log("el primero");
        Guard.log("el segundo");
        settings(m, 7);
        String shown = MainTest.texts(latest(), new ArrayList<>()).toString();
        assertTrue(shown.contains("el primero") && shown.contains("el segundo"));
        MainTest.click(latest(), "Borrar registro");
        settings(m, 7);
        assertTrue(MainTest.texts(latest(), new ArrayList<>()).toString().contains("Sin errores"));
    }

    /** Starts stubs/server on a free port with dir as its folder, as the proxy for the fixed hostnames. */
    static Process server(File dir) throws Exception {
        File log = new File(dir, "log");
        // Port 0 lets the system choose a free port, and stdout and stderr both go to log, where
        // the chosen port is read back.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/LocalServer.java",
                "0", dir.getPath()).redirectErrorStream(true).redirectOutput(log).start();
        // read gives an empty array until log exists, so this simply polls. LocalServer prints
        // this line only after its certificate store is ready, so trust(dir) may follow.
        NavTest.await(() -> new String(read(log)).contains("Listening on port "));
        java.util.regex.Matcher port = java.util.regex.Pattern.compile("port (\\d+)").matcher(new String(read(log)));
        port.find();
        // Sends the app's requests through the server; callers undo this with via(null).
        LocalProxy.via(port.group(1));
        return server;
    }

    /** Trusts the server's own certificate in dir, as the README's start does; null, the machine's roots again. */
    static void trust(File dir) throws Exception {
        // Both properties are cleared first, so trust(null) leaves the JVM on its default store.
        for (String k : new String[]{"trustStore", "trustStorePassword"}) System.clearProperty("javax.net.ssl." + k);
        if (dir != null) {
            System.setProperty("javax.net.ssl.trustStore", new File(dir, "localserver.p12").getPath());
            // The same password LocalServer gives localserver.p12.
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        }
        // Net builds its trust once, from the stores of that moment.
        java.lang.reflect.Field f = Net.class.getDeclaredField("factory");
        f.setAccessible(true);
        // Nulling factory makes init build it again from the properties just set.
        f.set(null, null);
        Net.init(RuntimeEnvironment.getApplication());
    }

    /** Runs what opens a dialog from a worker thread, and waits for that dialog. */
    static View opened(Runnable open) throws InterruptedException {
        Dialog before = ShadowDialog.getLatestDialog();
        open.run();
        // Compared by identity with the dialog shown before, and the new one must also be showing.
        NavTest.await(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return latest();
    }

    @Test public void newerReleaseDownloadsAndGoesToTheInstaller() throws Exception {
        File dir = Files.createTempDirectory("server").toFile();
        byte[] apk = "PK apk 9.1".getBytes("UTF-8");
        new File(dir, "apk").mkdir();
        Files.write(new File(dir, "apk/BribeLia-9.1.apk").toPath(), apk);
        Process server = server(dir);
        try {
            trust(dir);
            Main m = MainTest.start();
            Shadows.shadowOf(m.getPackageManager()).setCanRequestPackageInstalls(true);
            // LocalServer's newest APK in apk/ is 9.1, so the update row's second text starts with
            // it.
            assertTrue(MainTest.texts(opened(() -> settings(m, 8)), new ArrayList<>()).get(1).startsWith("9.1"));
            while (Shadows.shadowOf(m).getNextStartedActivity() != null) continue;
            MainTest.click(latest(), "Descargar");
            // peek waits without taking the activity. Activities started earlier were drained
            // before the click, so the one taken next is the download's.
            NavTest.await(() -> Shadows.shadowOf(m).peekNextStartedActivity() != null);
            Intent i = Shadows.shadowOf(m).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, i.getAction());
            // The installer gets a content URI whose bytes equal the APK that was served.
            assertArrayEquals(apk, Backup.readAll(m.getContentResolver().openInputStream(i.getData())));
        } finally {
            server.destroy();
            LocalProxy.via(null);
            trust(null);
        }
    }

    @Test public void mapListAndDownloadGoOnlyOverTlsAndTheFileBecomesTheOfflineMap() throws Exception {
        File dir = Files.createTempDirectory("server").toFile();
        new File(dir, "maps/europe").mkdirs();
        // LocalServer lists maps/ under /maps/v5/, and europe holds only spain.map, which is the
        // MapFile map.
        byte[] map = read(MapFile.write(new File(dir, "maps/europe/spain.map")));
        Process server = server(dir);
        try {
            Main m = MainTest.start();
            // StatFs for the download folder then reports 1 << 20 blocks, all of them free.
            org.robolectric.shadows.ShadowStatFs.registerStats(MapDownload.folder(m), 1 << 20, 1 << 20, 1 << 20);
            // A certificate that is not trusted fails the list; it is not fetched over plain HTTP instead.
            assertTrue(MainTest.texts(opened(() -> settings(m, 4)), new ArrayList<>()).contains("Sin conexión"));
            trust(dir);
            View europe = opened(() -> settings(m, 4));
            // Row 0 of the maps list opens europe, the only folder, and row 0 there picks
            // spain.map.
            pick(opened(() -> pick(europe, 0)), 0);
            NavTest.await(() -> !MapDownload.running);
            assertArrayEquals(map, read(new File(m.sp.getString("map_file", ""))));
            // The loaded map covers MapFile's crossing C.
            assertTrue(LiveMapView.fileMap.contains(MapFile.lat(MapFile.C), MapFile.lon(MapFile.C)));
            // Empties map_file and reloads, so the static map does not reach other tests.
            m.sp.edit().putString("map_file", "").commit();
            LiveMapView.loadFile(m);
        } finally {
            server.destroy();
            LocalProxy.via(null);
            trust(null);
        }
    }

    static byte[] read(File f) {
        // A missing or unreadable file gives an empty array, never an exception.
        try {
            return Files.readAllBytes(f.toPath());
        } catch (java.io.IOException e) {
            return new byte[0];
        }
    }
}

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
import java.security.KeyStore;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
        pick(latest(), 0);
        assertEquals("mph", m.sp.getString("speed_unit", ""));
        assertEquals("/b.map", m.sp.getString("map_file", ""));
    }

    @Test public void removeBackgroundClearsAPlainBackdrop() {
        Bitmap b = Bitmap.createBitmap(200, 120, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFFF0F0F0);
        for (int x = 60; x < 140; x++) for (int y = 40; y < 90; y++) b.setPixel(x, y, 0xFFB01020);
        Bitmap cut = CarPhoto.removeBackground(b, 1);
        assertEquals(0, cut.getPixel(5, 5) >>> 24);
        assertEquals(0xFF, cut.getPixel(100, 60) >>> 24);
    }

    /** With stubs/server as the proxy for the fixed hostnames, trusted by its own certificate. */
    @Test public void newerReleaseDownloadsAndGoesToTheInstaller() throws Exception {
        File dir = Files.createTempDirectory("server").toFile(), log = new File(dir, "log");
        byte[] apk = "PK apk 9.1".getBytes("UTF-8");
        new File(dir, "apk").mkdir();
        Files.write(new File(dir, "apk/BribeLia-9.1.apk").toPath(), apk);
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/LocalServer.java",
                "0", dir.getPath()).redirectErrorStream(true).redirectOutput(log).start();
        SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();
        try {
            NavTest.await(() -> new String(read(log)).contains("Listening on port "));
            java.util.regex.Matcher port = java.util.regex.Pattern.compile("port (\\d+)").matcher(new String(read(log)));
            port.find();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(new java.io.FileInputStream(new File(dir, "localserver.p12")), "changeit".toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, tmf.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            LocalProxy.via(port.group(1));
            Main m = MainTest.start();
            Shadows.shadowOf(m.getPackageManager()).setCanRequestPackageInstalls(true);
            settings(m, 8);
            Dialog before2 = ShadowDialog.getLatestDialog();
            NavTest.await(() -> ShadowDialog.getLatestDialog() != before2);
            assertTrue(MainTest.texts(latest(), new ArrayList<>()).get(1).startsWith("9.1"));
            while (Shadows.shadowOf(m).getNextStartedActivity() != null) continue;
            MainTest.click(latest(), "Descargar");
            NavTest.await(() -> Shadows.shadowOf(m).peekNextStartedActivity() != null);
            Intent i = Shadows.shadowOf(m).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, i.getAction());
            assertArrayEquals(apk, Backup.readAll(m.getContentResolver().openInputStream(i.getData())));
        } finally {
            server.destroy();
            LocalProxy.via(null);
            HttpsURLConnection.setDefaultSSLSocketFactory(before);
        }
    }

    static byte[] read(File f) {
        try {
            return Files.readAllBytes(f.toPath());
        } catch (java.io.IOException e) {
            return new byte[0];
        }
    }
}

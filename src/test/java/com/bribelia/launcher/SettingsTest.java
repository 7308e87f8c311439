package com.bribelia.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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

    @Test public void newerReleaseOffersTheDownload() throws Exception {
        // The plain-http mirror of update.json answers through the local proxy; the others fail.
        try (LocalProxy p = new LocalProxy(x -> LocalProxy.answer(x, x.getRequestURI().getPath().endsWith("update.json")
                ? 200 : 404, "{\"version\":\"9.1\",\"notes\":\"- Faster maps\"}"))) {
            Main m = MainTest.start();
            settings(m, 8);
            Dialog before = ShadowDialog.getLatestDialog();
            NavTest.await(() -> ShadowDialog.getLatestDialog() != before);
            java.util.List<String> texts = MainTest.texts(latest(), new ArrayList<>());
            assertTrue(texts.toString(), texts.contains("Descargar"));
            assertTrue(texts.toString(), texts.get(1).startsWith("9.1"));
        }
    }
}

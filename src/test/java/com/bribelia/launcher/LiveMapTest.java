/*
 * Drives the live map with simulated GPS fixes and checks three outcomes: position, zoom and the
 * gauge's unit after a fix; a backup that clears a custom tile URL handing tiles back to a
 * built-in provider; and an offline .map file drawing roads both at one of its zooms and one past
 * its top. The helpers grant location and media permissions before starting Main, and feed each
 * fix to the shadowed LocationManager with the clock advanced first.
 */
package com.bribelia.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land")
public class LiveMapTest {
    static Main startWithGps() {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_MEDIA_IMAGES);
        return MainTest.start();
    }

    /**
     * Speed is in metres per second, the unit Location stores.
     */
    static void fix(Main m, double lat, double lon, float mps) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setSpeed(mps);
        // The updates are asked for once a second at most.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        // Stamped after the one-second advance, so the fix carries the clock's current time.
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        Shadows.shadowOf(m.getSystemService(LocationManager.class)).simulateLocation(l);
        // Lets any work the fix posted to the main looper run before the asserts.
        ShadowLooper.idleMainLooper();
    }

    @Test public void fixMovesMapAndSetsGaugeInItsUnit() throws Exception {
        Main m = startWithGps();
        // Cleared so the assert below sees only what the first fix caused.
        Shadows.shadowOf(m.gauge).clearWasInvalidated();
        fix(m, 40.41, -3.7, 0f);
        // Standing still is the first real data: the readout changes from "--" to 0.
        assertTrue(Shadows.shadowOf(m.gauge).wasInvalidated());
        // Switched before the second fix, so that fix's speed is shown in mph.
        m.sp.edit().putString("speed_unit", "mph").commit();
        fix(m, 40.41, -3.7, 25f);
        assertTrue(m.map.diag(), m.map.diag().contains("Posición: 40.41000, -3.70000"));
        // 25 m/s is 90 km/h: zoom 15, and 55.9 mph on the gauge.
        assertTrue(m.map.diag().contains("Zoom: 15"));
        // The target is private to Gauge and read by reflection; 25 / 0.44704 ≈ 55.92 mph, inside
        // the 0.1 tolerance.
        Field target = Gauge.class.getDeclaredField("target");
        target.setAccessible(true);
        assertEquals(55.9f, (float) target.get(m.gauge), 0.1f);
    }

    @Test public void clearedCustomTileUrlHandsTheMapBackToTheProviders() throws Exception {
        // A blank 256×256 PNG (image type 1 is TYPE_INT_RGB), served for every request the proxy
        // receives.
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(256, 256, 1), "png", png);
        try (LocalProxy p = new LocalProxy(x -> {
            x.sendResponseHeaders(200, png.size());
            x.getResponseBody().write(png.toByteArray());
            x.close();
        })) {
            Main m = startWithGps();
            m.sp.edit().putString("map_url", "").commit();
            SettingsTest.settings(m, 6);
            // The copy is taken while map_url is empty, so it holds no custom URL.
            MainTest.click(SettingsTest.latest(), "Copiar ahora");
            // The tile host is reached through LocalProxy, which is the JVM's http proxy while the
            // try block runs.
            m.sp.edit().putString("map_url", "http://tiles.test/{z}/{x}/{y}.png").commit();
            m.build();
            fix(m, 40.41, -3.7, 0f);
            // Reset so that only tiles counted after the custom URL is in use satisfy the wait.
            LiveMapView.okCount = 0;
            // The condition draws the map into a 1×1 bitmap and reports whether okCount has risen
            // above zero.
            NavTest.await(() -> {
                m.map.draw(new android.graphics.Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565)));
                return LiveMapView.okCount > 0;
            });
            // Applying the backup clears the custom URL and builds the map again.
            SettingsTest.settings(m, 6);
            SettingsTest.pick(SettingsTest.latest(), 0);
            assertNotEquals("", LiveMapView.URLS[LiveMapView.provider]);
        }
    }

    /**
     * Native graphics mode makes the rendered bitmaps hold real pixels to compare.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void offlineFileDrawsItsRoads() throws Exception {
        Main m = startWithGps();
        File f = MapFile.write(new File(m.getFilesDir(), "t.map"));
        m.sp.edit().putString("map_file", f.getPath()).commit();
        LiveMapView.loadFile(m);
        fix(m, MapFile.lat(MapFile.C), MapFile.lon(MapFile.C), 0f);
        assertTrue(m.map.usingFile());
        // The one tile of zoom 0 holds the whole file.
        assertTrue(LiveMapView.fileMap.covers(0, 0, 0));
        Bitmap empty = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
        // Read back through an RGB_565 bitmap, so land is the palette colour as that format stores
        // it.
        empty.eraseColor(OfflineMap.palette(true, 0).land);
        int land = empty.getPixel(0, 0);
        // The file's zooms are 12-16: at 17, past its top, the roads of the tile around C still draw.
        for (int z : new int[]{MapFile.Z, 17}) {
            // Fractional tile coordinates of C at zoom z; the integer parts pick the tile, and the
            // fraction of y places C inside it.
            double x = OfflineMap.lonX(MapFile.lon(MapFile.C), z), y = OfflineMap.latY(MapFile.lat(MapFile.C), z);
            Bitmap b = LiveMapView.fileMap.render(z, (int) x, (int) y, 256, true, 0);
            // The row is C's pixel row in the tile, e.g. a y of 12.25 gives row 64; every pixel on
            // it that differs from land counts as road.
            int roads = 0, row = (int) ((y - (int) y) * 256);
            for (int i = 0; i < 256; i++) if (b.getPixel(i, row) != land) roads++;
            assertNotEquals("zoom " + z, 0, roads);
        }
        // fileMap is static, so the file is cleared and reloaded to keep it out of later tests.
        m.sp.edit().putString("map_file", "").commit();
        LiveMapView.loadFile(m);
    }
}

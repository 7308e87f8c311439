/*
 * Each test runs on a Main from LiveMapTest.startWithGps, with the MapFile map written to its
 * files folder, stored under map_file and loaded. Afterwards navigation is stopped and map_file is
 * emptied and reloaded, because Nav and LiveMapView keep their state in static fields that would
 * otherwise reach the next test. Position fixes go through LiveMapTest.fix, and await polls for
 * results that arrive later.
 */
package com.bribelia.launcher;

import static com.bribelia.launcher.MapFile.C;
import static com.bribelia.launcher.MapFile.N;
import static com.bribelia.launcher.MapFile.S;
import static com.bribelia.launcher.MapFile.W;
import static com.bribelia.launcher.MapFile.lat;
import static com.bribelia.launcher.MapFile.lon;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land")
public class NavTest {
    Main m;

    @Before public void openMap() throws Exception {
        m = LiveMapTest.startWithGps();
        File f = MapFile.write(new File(m.getFilesDir(), "t.map"));
        m.sp.edit().putString("map_file", f.getPath()).commit();
        LiveMapView.loadFile(m);
    }

    @After public void closeMap() {
        Nav.stop();
        m.sp.edit().putString("map_file", "").commit();
        LiveMapView.loadFile(m);
    }

    /**
     * Tries up to 200 times, 50 ms apart (about 10 s), idling the main looper each time so posted
     * results can land. It then asserts the condition once more, so a timeout fails the test.
     */
    static void await(BooleanSupplier c) throws InterruptedException {
        for (int i = 0; i < 200 && !c.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(c.getAsBoolean());
    }

    @Test public void searchFindsThePlaceAndPickingItRoutesThereWithItsCamera() throws Exception {
        LiveMapTest.fix(m, lat(W), lon(W), 0);
        MainTest.click(m.getWindow().getDecorView(), "Buscar");
        View dlg = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        MainTest.find(dlg, EditText.class).setText("villaverde");
        MainTest.click(dlg, "Buscar");
        ListView list = MainTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        String first = MainTest.texts(list.getAdapter().getView(0, null, list), new ArrayList<>()).get(0);
        // 0.8 km because TOWN is 9200 microdegrees of longitude east of W, which is about 780 m at
        // latitude 40.4.
        assertTrue(first, first.startsWith("Villaverde · 0.8 km"));
        list.performItemClick(null, 0, 0);
        await(() -> Nav.active != null);
        assertEquals(4, Nav.active.pts.length);
        assertEquals(780, Nav.active.distM, 40);
        // CAM lies on Calle Mayor between W and C, on the way to the town.
        assertEquals(1, Nav.active.cameras.size());
    }

    @Test public void fixesAdvanceAlongTheRouteAndOneFarOffRoutesAgainFromIt() throws Exception {
        assertTrue(Nav.start(lat(W), lon(W), lat(N), lon(N), false, false));
        Nav.Route first = Nav.active;
        // Just north of C, heading towards N and still beside the route.
        LiveMapTest.fix(m, lat(C) + .001, lon(C), 10);
        assertEquals(1, Nav.curPtIdx);
        assertFalse(Nav.offlineOffRoute);
        // S is 6000 microdegrees south of C, the wrong way, so a new route is made starting from
        // it.
        LiveMapTest.fix(m, lat(S), lon(S), 10);
        await(() -> Nav.active != first);
        assertEquals(lat(S), Nav.active.pts[0], 1e-5);
        assertFalse(Nav.offlineOffRoute);
        assertEquals(null, Nav.altRoutes);
        // N is the destination, so this fix ends navigation.
        LiveMapTest.fix(m, lat(N), lon(N), 10);
        assertEquals(null, Nav.active);
    }

    /** A destination 300 m off the roads: the route ends at the road's end, and reaching that is arriving. */
    @Test public void reachingTheRoutesEndBesideAnOffRoadDestinationEndsIt() throws Exception {
        // 3500 microdegrees east of N, about 300 m at this latitude and beyond the road's end at
        // N.
        int[] field = {N[0], N[1] + 3500};
        assertTrue(Nav.start(lat(W), lon(W), lat(field), lon(field), false, false));
        LiveMapTest.fix(m, lat(N), lon(N), 10);
        assertEquals(null, Nav.active);
    }
}

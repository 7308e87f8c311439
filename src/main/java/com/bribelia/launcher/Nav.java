/*
 * Offline navigation over the chosen .map file: search and routes through OfflineMap, the speed
 * cameras on a route, and the following of each fix with a reroute when it leaves the route. The
 * active route, its alternatives and the progress along it are read by LiveMapView when it draws.
 */
package com.bribelia.launcher;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/** Navegación sin conexión: búsqueda, ruta y seguimiento. */
final class Nav {
    /** The route being followed, or null; LiveMapView reads it once per draw. */
    static volatile Route active;
    static volatile List<Route> altRoutes;
    /** Index of the route point (pair) reached by the last fix. */
    static volatile int curPtIdx;
    static volatile boolean offlineOffRoute;
    /** Avoid choices of the active route, kept for its reroutes. */
    static boolean avoidTolls, avoidHighways;
    private static volatile boolean rerouting;
    /** Metres from the route that count as off it, and from the destination that count as arrived. */
    static final double OFF_M = 60, ARRIVED_M = 30;
    /** Told on the main thread when a reroute has replaced the active route, or arriving has ended it. */
    static Runnable onChange;

    private Nav() {
    }

    /** Named places and streets of the offline map around the reference point, best first. */
    static List<OfflineMap.SearchHit> search(String query, double lat, double lon) {
        OfflineMap fm = LiveMapView.fileMap;
        return fm == null ? new ArrayList<>() : fm.searchOffline(query, null, lat, lon, 20);
    }

    /**
     * Routes over the offline map and makes the result active; the routes with the other avoid
     * choices, where they differ, become the alternatives. False when no route is found.
     */
    static boolean start(double lat, double lon, double toLat, double toLon, boolean tolls, boolean highways) {
        Route r = route(lat, lon, toLat, toLon, tolls, highways);
        if (r == null) return false;
        List<Route> alts = new ArrayList<>();
        for (int i = 1; i < 4; i++) {
            Route a = route(lat, lon, toLat, toLon, tolls ^ (i & 1) != 0, highways ^ (i & 2) != 0);
            if (a == null) continue;
            boolean same = Math.abs(a.distM - r.distM) <= 1;
            for (Route b : alts) same |= Math.abs(a.distM - b.distM) <= 1;
            if (!same) alts.add(a);
        }
        avoidTolls = tolls;
        avoidHighways = highways;
        curPtIdx = 0;
        offlineOffRoute = false;
        altRoutes = alts;
        active = r;
        return true;
    }

    static void stop() {
        active = null;
        altRoutes = null;
        offlineOffRoute = false;
    }

    /** One route from OfflineMap, with the speed cameras that lie on it. */
    static Route route(double lat, double lon, double toLat, double toLon, boolean tolls, boolean highways) {
        OfflineMap fm = LiveMapView.fileMap;
        OfflineMap.RawRoute raw = fm == null ? null : fm.routeOffline(lat, lon, toLat, toLon, tolls, highways);
        if (raw == null) return null;
        Route r = new Route();
        r.pts = new double[raw.hops.size() * 2 + 2];
        r.pts[0] = raw.startLat;
        r.pts[1] = raw.startLon;
        double la0 = raw.startLat, la1 = la0, lo0 = raw.startLon, lo1 = lo0;
        for (int i = 0; i < raw.hops.size(); i++) {
            OfflineMap.RawHop h = raw.hops.get(i);
            r.pts[i * 2 + 2] = h.lat;
            r.pts[i * 2 + 3] = h.lon;
            la0 = Math.min(la0, h.lat);
            la1 = Math.max(la1, h.lat);
            lo0 = Math.min(lo0, h.lon);
            lo1 = Math.max(lo1, h.lon);
        }
        r.destLat = toLat;
        r.destLon = toLon;
        r.distM = raw.totalDistM;
        r.durS = raw.totalDurS;
        for (double[] c : fm.findSpeedCameras(la0 - .001, lo0 - .001, la1 + .001, lo1 + .001)) {
            if (nearest(r, c[0], c[1], 0)[0] > OFF_M) continue;
            Camera cam = new Camera();
            cam.lat = c[0];
            cam.lon = c[1];
            r.cameras.add(cam);
        }
        return r;
    }

    /**
     * Each fix advances the progress along the active route; off the route it routes again from
     * the fix, in the background, without the first route's alternatives; at the destination, or
     * at the route's last point, the route ends.
     */
    static void follow(double lat, double lon) {
        final Route r = active;
        if (r == null) return;
        int end = r.pts.length - 2;
        if (OfflineMap.distM(lat, lon, r.destLat, r.destLon) < ARRIVED_M
                || OfflineMap.distM(lat, lon, r.pts[end], r.pts[end + 1]) < ARRIVED_M) {
            stop();
            if (onChange != null) onChange.run();
            return;
        }
        double[] n = nearest(r, lat, lon, Math.max(0, curPtIdx - 1));
        curPtIdx = (int) n[1];
        offlineOffRoute = n[0] > OFF_M;
        if (!offlineOffRoute || rerouting) return;
        rerouting = true;
        new Thread(() -> {
            Route nr = route(lat, lon, r.destLat, r.destLon, avoidTolls, avoidHighways);
            if (nr != null && active == r) {
                curPtIdx = 0;
                offlineOffRoute = false;
                altRoutes = null;
                active = nr;
            }
            rerouting = false;
            if (onChange != null) new Handler(Looper.getMainLooper()).post(onChange);
        }, "reroute").start();
    }

    /** {metres, index} of the route segment nearest the point, from the given point index on. */
    static double[] nearest(Route r, double lat, double lon, int from) {
        double[] best = {Double.MAX_VALUE, from};
        double k = Math.cos(Math.toRadians(lat));
        for (int i = from; i + 1 < r.pts.length / 2; i++) {
            double ay = r.pts[i * 2], ax = r.pts[i * 2 + 1] * k;
            double dy = r.pts[i * 2 + 2] - ay, dx = r.pts[i * 2 + 3] * k - ax;
            double l2 = dx * dx + dy * dy;
            double t = l2 == 0 ? 0 : Math.max(0, Math.min(1, ((lon * k - ax) * dx + (lat - ay) * dy) / l2));
            double d = OfflineMap.distM(lat, lon, ay + t * dy, (ax + t * dx) / k);
            if (d < best[0]) {
                best[0] = d;
                best[1] = i;
            }
        }
        return best;
    }

    static final class Place {
        String name;
        double lat, lon;
    }

    static final class Camera {
        double lat, lon;
    }

    static final class Incident {
        double lat, lon;
        int category;
    }

    static final class Route {
        /** Latitude at even indexes, longitude at odd ones. */
        double[] pts;
        final List<Place> waypoints = new ArrayList<>();
        final List<Camera> cameras = new ArrayList<>();
        final List<Incident> incidents = new ArrayList<>();
        double destLat, destLon, distM, durS;
    }
}

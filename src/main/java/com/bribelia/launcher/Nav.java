/*
 * Offline navigation over the chosen .map file: the active route, its alternatives and the
 * progress along it, read by LiveMapView when it draws.
 */
package com.bribelia.launcher;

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

    private Nav() {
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

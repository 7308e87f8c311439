/*
 * Fetches current conditions, an hourly strip and a daily forecast from Open-Meteo on a worker
 * thread and hands them to a Listener as a Now. fetch tries HTTPS and then HTTP, builds Now from
 * the mandatory "current" block, and lets parseDetail fill the optional lists. Only after that
 * does it look up a place name with city(). The temperature unit is read from the "launcher"
 * preferences, and the resolved city name is cached there per coordinate. icon and describe map
 * numeric weather codes to icon names and Spanish labels.
 */
package com.bribelia.launcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * El tiempo, sin API key, sin librerías, sin Google.
 *
 * Open-Meteo da temperaturas, un rato por horas y días, y el desglose del
 * panel.
 *
 * La coordenada va con cuatro decimales por HTTPS y con UN solo decimal
 * (~11 km) por el respaldo HTTP. La ciudad la resuelve Android en el mismo
 * dispositivo, con un servicio web de respaldo, o la eliges tú, a mano.
 */
public class Weather {

    // ── Modelo ─────────────────────────────────────────────────────────

    public static class Hour {
        /**
         * Taken from characters 11–12 of the hourly timestamp. It is 0 when the stamp is shorter
         * than 13 characters.
         */
        public int hour;       // 0–23
        public double temp;
        public int code;
        public int rain = -1;  // %, o -1 si el servicio no lo dio
        public boolean day = true;
    }

    public static class Day {
        public String date;    // yyyy-MM-dd
        public double hi, lo;
        public int code;
        public int rain = -1;
    }

    public static class Now {
        public double temp;
        public int code;
        public boolean day = true;
        public String unit = "C";      // C o F, según lo que se pidió al servidor
        public String city;            // null si sólo hay coordenadas
        // -- Desglose del panel. NaN / -1 si el servidor no lo dio --
        public double feels = Double.NaN;
        public double wind = Double.NaN;
        public int humidity = -1;
        public String windUnit = "km/h";
        /**
         * Filled only by parseDetail, with at most 12 hours and 5 days. If parsing throws partway,
         * the lists can stay empty or be left partial.
         */
        public final List<Hour> hours = new ArrayList<>();
        public final List<Day> days = new ArrayList<>();

        /** Hoy, la primera entrada del forecast, o null si no hay días. */
        public Day today() { return days.isEmpty() ? null : days.get(0); }
    }

    public interface Listener { void onWeather(Now now, String error); }

    /**
     * Text of the most recent failed request, passed to the listener on failure. The dash remains
     * until something fails.
     */
    static String lastError = "—";

    // ── Red ────────────────────────────────────────────────────────────

    public static void fetch(final Context ctx, final double lat, final double lon,
            final Listener cb) {
        // The listener is invoked from this worker thread.
        new Thread(new Runnable() { public void run() {
            // Si quieres °F se lo pedimos al servicio.
            boolean fahr = "F".equals(ctx.getSharedPreferences("launcher", Context.MODE_PRIVATE)
                    .getString("temp_unit", "C"));
            // Declared outside the loop so the JSON and Now of the successful attempt survive the
            // break.
            JSONObject j = null;
            Now n = null;
            // HTTPS primero; HTTP es el respaldo.
            String[] schemes = {"https://", "http://"};
            // The HTTP attempt runs only when the HTTPS attempt threw, since success reaches the
            // break below.
            for (String scheme : schemes) {
                boolean plain = scheme.startsWith("http:");
                // Por HTTP la coordenada va con un solo decimal, para no mandar
                // la posición exacta en claro.
                String path = String.format(Locale.US,
                        "api.open-meteo.com/v1/forecast?latitude=%s&longitude=%s"
                        + "&current=temperature_2m,weather_code,is_day,"
                        + "apparent_temperature,relative_humidity_2m,wind_speed_10m"
                        + "&hourly=temperature_2m,weather_code,precipitation_probability,is_day"
                        + "&daily=weather_code,temperature_2m_max,temperature_2m_min,"
                        + "precipitation_probability_max"
                        + "&forecast_days=5&timezone=auto%s",
                        coord(lat, plain), coord(lon, plain),
                        fahr ? "&temperature_unit=fahrenheit&wind_speed_unit=mph" : "");
                try {
                    // Only temperature_2m is mandatory. Its absence throws, drops the half-built
                    // Now and moves on to the next scheme, while code and is_day default to 0 and
                    // daytime.
                    j = new JSONObject(new String(Net.get(scheme + path, 10000), "UTF-8"));
                    JSONObject cur = j.getJSONObject("current");
                    n = new Now();
                    n.temp = cur.getDouble("temperature_2m");
                    n.code = cur.optInt("weather_code", 0);
                    n.day = cur.optInt("is_day", 1) == 1;
                    n.unit = fahr ? "F" : "C";
                    n.windUnit = fahr ? "mph" : "km/h";
                } catch (Throwable e) { n = null; lastError = e.toString(); continue; }

                // El desglose es un extra: si falla, se conserva el tiempo
                // actual en lugar de mostrar un error.
                try { parseDetail(j, j.getJSONObject("current"), n); } catch (Throwable e) {}
                // Detail failures were swallowed just above, so reaching this break means the
                // current weather from this scheme is kept.
                break;
            }
            // When no Now was built, the listener gets the last recorded error text.
            if (n == null) { cb.onWeather(null, lastError); return; }
            // La ciudad se resuelve aparte y se cachea por coordenada.
            n.city = city(ctx, lat, lon);
            // city() may make its own network requests before this call, so a slow lookup delays
            // the whole result.
            cb.onWeather(n, null);
        }}).start();
    }

    /** Detailed and hourly part of the payload. It is called after validating
     *  the current weather: the panel must not crash due to an unexpected
     *  format in the part that only decorates. */
    static void parseDetail(JSONObject j, JSONObject cur, Now n) throws Exception {
        // feels and wind stay NaN when absent, and NaN never compares equal, so callers must test
        // them with Double.isNaN.
        n.feels = cur.optDouble("apparent_temperature", Double.NaN);
        // Without the field, humidity stays -1 («no data»).
        n.humidity = cur.has("relative_humidity_2m")
                ? (int) Math.round(cur.optDouble("relative_humidity_2m", -1)) : -1;
        n.wind = cur.optDouble("wind_speed_10m", Double.NaN);

        // Desde la hora actual.
        // La hora actual llega en el mismo formato que las horarias
        // («2026-07-19T00:00»), así que se compara por prefijo.
        String now = cur.optString("time", "");
        JSONObject h = j.optJSONObject("hourly");
        if (h != null) {
            JSONArray ht = h.getJSONArray("time"), htp = h.getJSONArray("temperature_2m");
            JSONArray hc = h.optJSONArray("weather_code");
            JSONArray hr = h.optJSONArray("precipitation_probability");
            JSONArray hiday = h.optJSONArray("is_day");
            // from is the date plus hour, the first 13 characters of the current time. An hourly
            // stamp for that hour compares greater than or equal to it because it shares the
            // prefix and is longer, while earlier hours compare lower. An empty from makes the
            // very first entry match.
            String from = now.length() >= 13 ? now.substring(0, 13) : "";
            int start = 0;
            for (start = 0; start < ht.length(); start++)
                if (ht.getString(start).compareTo(from) >= 0) break;
            // Si ninguna hora llega a la actual, se empieza por la primera.
            if (start == ht.length()) start = 0;
            // Hours with a null temperature are skipped without counting, so the 12 kept entries
            // may reach further ahead. Missing arrays or values give code 0, rain -1 and daytime.
            for (int i = start; i < ht.length() && n.hours.size() < 12; i++) {
                if (htp.isNull(i)) continue;
                Hour hh = new Hour();
                String t = ht.getString(i);
                // In a stamp shaped yyyy-MM-ddTHH:mm, characters 11–12 are the hour, so "T14:00"
                // gives 14.
                hh.hour = t.length() >= 13 ? Integer.parseInt(t.substring(11, 13)) : 0;
                hh.temp = htp.getDouble(i);
                hh.code = hc != null ? hc.optInt(i, 0) : 0;
                hh.rain = hr != null && !hr.isNull(i) ? hr.optInt(i, -1) : -1;
                hh.day = hiday == null || hiday.optInt(i, 1) == 1;
                n.hours.add(hh);
            }
        }

        JSONObject d = j.optJSONObject("daily");
        if (d != null) {
            // time and both temperature arrays are required. If one is missing, getJSONArray
            // throws and abandons the daily part, but the hours already added to n are kept.
            JSONArray dt = d.getJSONArray("time"), hi = d.getJSONArray("temperature_2m_max");
            JSONArray lo = d.getJSONArray("temperature_2m_min");
            JSONArray dc = d.optJSONArray("weather_code");
            JSONArray dr = d.optJSONArray("precipitation_probability_max");
            // Days are kept in payload order, so today() returns the first day that had both a
            // maximum and a minimum.
            for (int i = 0; i < dt.length() && n.days.size() < 5; i++) {
                // Se saltan los días sin máxima o mínima.
                if (hi.isNull(i) || lo.isNull(i)) continue;
                Day dd = new Day();
                dd.date = dt.getString(i);
                dd.hi = hi.getDouble(i); dd.lo = lo.getDouble(i);
                dd.code = dc != null ? dc.optInt(i, 0) : 0;
                // -1 es «sin dato», no «0 % de lluvia».
                dd.rain = dr != null && !dr.isNull(i) ? dr.optInt(i, -1) : -1;
                n.days.add(dd);
            }
        }
    }

    /** Coordenada con uno o cuatro decimales, según el esquema que la lleve. */
    static String coord(double v, boolean plain) {
        // For example, 40.41678 gives "40.4168" over HTTPS and "40.4" over HTTP. Locale.US keeps
        // the decimal separator a dot whatever the device language.
        return String.format(Locale.US, plain ? "%.1f" : "%.4f", v);
    }

    // ── Ciudad ─────────────────────────────────────────────────────────

    static String city(Context ctx, double lat, double lon) {
        // A non-blank manual city wins outright and is never written to the cache.
        SharedPreferences p = ctx.getSharedPreferences("launcher", Context.MODE_PRIVATE);
        String manual = p.getString("city_manual", "").trim();
        if (manual.length() > 0) return manual;
        // El nombre se cachea por coordenada a dos decimales.
        String key = String.format(Locale.US, "%.2f,%.2f", lat, lon);
        if (key.equals(p.getString("city_key", "")))
            return p.getString("city_name", null);

        String name = null;
        try {
            // isPresent guards devices without a geocoding backend. Any exception here leaves name
            // null, so the web fallback runs.
            if (Geocoder.isPresent()) {
                List<Address> as =
                        new Geocoder(ctx, new Locale(I18n.lang))
                                .getFromLocation(lat, lon, 1);
                if (as != null && !as.isEmpty()) {
                    name = as.get(0).getLocality();
                    // The first address's sub-administrative area is used when it has no locality.
                    if (name == null) name = as.get(0).getSubAdminArea();
                }
            }
        } catch (Throwable ignored) {}

        // Respaldo si el Geocoder de Android no da nombre: el reverso de
        // BigDataCloud, sin clave.
        String[] schemes = {"https://", "http://"};
        // The loop does not run when the device geocoder already produced a name. It stops at the
        // first scheme that yields one, and plain HTTP again gets one-decimal coordinates.
        for (int i = 0; name == null && i < schemes.length; i++) {
            boolean plain = schemes[i].startsWith("http:");
            try {
                JSONObject g = new JSONObject(new String(Net.get(schemes[i]
                        + "api.bigdatacloud.net/data/reverse-geocode-client?latitude="
                        + coord(lat, plain) + "&longitude=" + coord(lon, plain)
                        + "&localityLanguage=" + I18n.lang, 8000), "UTF-8"));
                // An empty "city" falls back to "locality". A still-empty result becomes null, so
                // the next scheme is tried.
                name = g.optString("city", "");
                if (name.length() == 0) name = g.optString("locality", "");
                if (name.length() == 0) name = null;
                if (name != null) break;
            } catch (Throwable t) { /* otro esquema o nada */ }
        }
        // No cacheamos un fallo: en el siguiente refresco volvemos a probar.
        if (name != null)
            p.edit().putString("city_key", key).putString("city_name", name).apply();
        // Null when every lookup failed, which leaves Now.city null.
        return name;
    }

    // ── Códigos de tiempo (WMO) → texto e icono ────────────────────────

    public static String icon(int code, boolean day) {
        // Codes 1 and 2 share the night icon with 0, and negative codes also land in the code <= 2
        // branch. Unlisted codes such as 4 or 90 fall back to "cloud".
        if (code == 0) return day ? "wb_sunny" : "nights_stay";
        if (code <= 2) return day ? "filter_drama" : "nights_stay";
        if (code == 3) return "cloud";
        if (code == 45 || code == 48) return "dehaze";
        if ((code >= 51 && code <= 67) || (code >= 80 && code <= 82)) return "umbrella";
        if ((code >= 71 && code <= 77) || code == 85 || code == 86) return "ac_unit";
        if (code >= 95) return "thunderstorm";
        return "cloud";
    }

    /**
     * Uses the same ranges as icon, except that 51–57 and 61–67/80–82 get separate labels.
     * Unlisted codes return an empty string.
     */
    public static String describe(int code) {
        if (code == 0) return "Despejado";
        if (code <= 2) return "Parcialmente nublado";
        if (code == 3) return "Nublado";
        if (code == 45 || code == 48) return "Niebla";
        if (code >= 51 && code <= 57) return "Llovizna";
        if ((code >= 61 && code <= 67) || (code >= 80 && code <= 82)) return "Lluvia";
        if ((code >= 71 && code <= 77) || code == 85 || code == 86) return "Nieve";
        if (code >= 95) return "Tormenta";
        return "";
    }
}

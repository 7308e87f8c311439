/*
 * Lists Mapsforge map folders and .map files by scraping the HTTPS directory index, turns index
 * slugs into display names in the interface language, and downloads a chosen map into a ".part"
 * file that can be resumed with Range requests. Progress lives in static volatile fields read by
 * the list, and the pending download lives in the "launcher" preferences keys map_dl_path,
 * map_dl_name, map_dl_dest, map_dl_etag and map_dl_total, so it can be resumed later. start
 * records the target and calls resume, which runs a worker thread that calls download in a retry
 * loop. The worker then renames the part file into place, checks that it opens, and posts the
 * outcome to the main thread, where onFinish runs. stop only sets flags that the read loop and the
 * retry waits check.
 */
package com.bribelia.launcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.UnknownHostException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


/**
 * Descarga de mapas de Mapsforge con reanudación. Navega el índice HTML
 * del servidor por continentes y países.
 */
public class MapDownload {

    static final String BASE = "download.mapsforge.org/maps/v5/";

    /** Estado de la descarga en curso (compartido con la fila de la lista). */
    static volatile String name;
    /**
     * total is the expected file length in bytes, 0 when unknown; done is the byte count already
     * in the part file; speed is in bytes per second, measured over windows of at least two
     * seconds.
     */
    static volatile long total, done, speed;
    /**
     * Set to true by resume on the calling thread, and back to false only inside the runnable
     * posted to the main thread, so it stays true until the list has been told.
     */
    static volatile boolean running;
    static volatile boolean finishedOk;
    /**
     * Holds a temporary notice while the worker waits to retry, and the final error once it
     * finishes; it is null after a user stop.
     */
    static volatile String error;

    /** Se llama al terminar (ok o no) para actualizar la lista. */
    static Runnable onFinish;

    /**
     * stop makes the worker leave after the current chunk or wait second; discard also deletes the
     * part file and the saved state.
     */
    private static volatile boolean stop, discard;

    /**
     * Bound to the main looper so that the finish callback runs on the UI thread.
     */
    private static final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * Fila del índice: enlace, fecha de última modificación y tamaño
     * legible ("382M", o "-" en las carpetas).
     */
    private static final Pattern ROW = Pattern.compile(
            "<a href=\"([^\"?/][^\"]*)\">[^<]*</a>\\s*</td>\\s*<td[^>]*>\\s*"
            + "(\\d{4}-\\d\\d-\\d\\d)[^<]*</td>\\s*<td[^>]*>\\s*([0-9.]+[KMG]?|-)\\s*</td>");

    /** Solo HTTPS: un fallo de SSL es un error, no un paso a HTTP. */
    private static byte[] fetch(String path) throws Exception {
        return Net.get("https://" + BASE + path, 15000);
    }

    /** Lista los mapas (.map) y carpetas del nivel {@code path}. */
    static ArrayList<Entry> list(String path) throws Exception {
        // The whole page is decoded as UTF-8, and each ROW match is one candidate row.
        String html = new String(fetch(path), "UTF-8");
        ArrayList<Entry> out = new ArrayList<Entry>();
        Matcher m = ROW.matcher(html);
        while (m.find()) {
            String href = m.group(1);
            Entry e = new Entry();
            e.dir = href.endsWith("/");
            // Anything that is neither a folder nor a .map file is skipped.
            if (!e.dir && !href.endsWith(".map")) continue;
            // The slug drops the trailing "/" or ".map", so "europe/" gives "europe" and
            // "spain.map" gives "spain".
            String slug = e.dir
                    ? href.substring(0, href.length() - 1)
                    : href.substring(0, href.length() - 4);
            // Only at the top level is the "world" entry dropped.
            if (path.length() == 0 && "world".equals(slug)) continue;
            e.path = path + href;
            // Top-level slugs are regions; deeper slugs are countries, states or groupings.
            e.name = path.length() == 0 ? continent(slug) : place(slug);
            e.date = m.group(2);
            e.size = parseSize(m.group(3));
            out.add(e);
        }
        // A page with no matching rows raises an error instead of showing an empty list.
        if (out.isEmpty()) throw new Exception("índice vacío");
        Collections.sort(out, new Comparator<Entry>() {
            public int compare(Entry a, Entry b) {
                // Sorts by display name with a collator for I18n.loc; on equal names the file
                // comes before the folder, because dir counts as 1.
                int c = Collator.getInstance(I18n.loc).compare(a.name, b.name);
                return c != 0 ? c : (a.dir ? 1 : 0) - (b.dir ? 1 : 0);
            }
        });
        return out;
    }

    /**
     * "-" (folders) gives 0, and K/M/G are binary multiples: "382M" is 382 × 1,048,576 =
     * 400,556,032 bytes. A value that cannot be parsed also gives 0.
     */
    private static long parseSize(String s) {
        if (s.equals("-")) return 0;
        char c = s.charAt(s.length() - 1);
        double factor = c == 'K' ? 1024 : c == 'M' ? 1024.0 * 1024
                : c == 'G' ? 1024.0 * 1024 * 1024 : 1;
        try {
            double v = Double.parseDouble(Character.isDigit(c)
                    ? s : s.substring(0, s.length() - 1));
            return (long) (v * factor);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Nombre legible de un "país" del índice (slug → nombre). El listado de
     * Mapsforge mezcla países, agrupaciones ({@code gcc-states}), archivos
     * numerados, estados ({@code us-florida}) y cruces
     * ({@code haiti-and-domrep}). Se traducen al idioma elegido usando
     * java.util.Locale como diccionario de nombres.
     */
    private static HashMap<String, String> countries;
    /**
     * The locale the countries table was built for; a change of I18n.loc rebuilds the table on the
     * next call.
     */
    private static Locale countriesLoc;

    private static String place(String slug) {
        if (countries == null || !I18n.loc.equals(countriesLoc)) {
            countriesLoc = I18n.loc;
            HashMap<String, String> map = new HashMap<String, String>();
            for (String c : Locale.getISOCountries()) {
                Locale l = new Locale("", c);
                // The key is the English name made slug-like: "Bosnia & Herzegovina" becomes
                // "bosnia-and-herzegovina".
                String key = l.getDisplayCountry(Locale.ENGLISH).toLowerCase(Locale.US)
                        .replace("&", "and").replace(' ', '-')
                        .replace(".", "").replace(",", "");
                String n = l.getDisplayCountry(I18n.loc);
                map.put(key, n);
                // Slug base sin el paréntesis, sin pisar una entrada propia.
                int p = key.indexOf("-(");
                // For example, a key "myanmar-(burma)" also adds "myanmar", unless that key is
                // already there.
                if (p > 0 && !map.containsKey(key.substring(0, p)))
                    map.put(key.substring(0, p), n);
            }
            // Slugs de Mapsforge que no coinciden con el nombre inglés de Locale.
            map.put("great-britain", countryName("GB"));
            map.put("czech-republic", countryName("CZ"));
            map.put("us", countryName("US"));
            // These overrides are added after the loop, so they replace any Locale-derived entry
            // with the same key.
            for (String[] fix : new String[][] {
                    { "ivory-coast", "CI" }, { "east-timor", "TL" },
                    { "congo-brazzaville", "CG" }, { "congo-democratic-republic", "CD" },
                    { "macedonia", "MK" }, { "cape-verde", "CV" },
                    { "swaziland", "SZ" }, { "myanmar", "MM" }, { "burma", "MM" },
                    { "south-korea", "KR" }, { "north-korea", "KP" }, { "laos", "LA" },
                    { "syria", "SY" }, { "iran", "IR" }, { "russia", "RU" },
                    { "vietnam", "VN" }, { "palestine", "PS" },
                    { "bosnia-herzegovina", "BA" }, { "taiwan", "TW" },
                    { "brunei", "BN" }, { "micronesia", "FM" },
                    { "polynesie-francaise", "PF" }, { "wallis-et-futuna", "WF" },
                    { "pitcairn-islands", "PN" },
                    { "saint-helena-ascension-and-tristan-da-cunha", "SH" },
                    { "moldova", "MD" }, { "bolivia", "BO" },
                    { "venezuela", "VE" }, { "tanzania", "TZ" }, { "turkey", "TR" },
                    { "netherlands", "NL" }, { "sao-tome-and-principe", "ST" },
                    { "comores", "KM" } })
                map.put(fix[0], countryName(fix[1]));
            // The table is published only after it is fully built.
            countries = map;
        }
        // Grouped slugs are matched by hand before the table lookup, because no single country
        // name fits them.
        if ("gcc-states".equals(slug)) {
            return I18n.t("Países del Golfo") + " ("
                    + countryNames("SA", "AE", "KW", "QA", "BH", "OM") + ")";
        }
        if ("malaysia-singapore-brunei".equals(slug))
            return countryNames("MY", "SG", "BN");
        if ("haiti-and-domrep".equals(slug))
            return countryNames("HT", "DO");
        if ("guernsey-jersey".equals(slug))
            return countryNames("GG", "JE");
        if ("ireland-and-northern-ireland".equals(slug))
            return countryName("IE") + separator()
                    + I18n.t("Irlanda del Norte");
        if ("canary-islands".equals(slug))
            return I18n.t("Islas Canarias");
        // A missing or empty name falls through to the pattern cases below.
        String direct = countries.get(slug);
        if (direct != null && direct.length() > 0) return direct;
        // Archivo numerado: nombre del país seguido del número.
        Matcher fed =
                Pattern.compile("(.+)-(\\d+)").matcher(slug);
        // The first group is greedy, so "a-b-3" recurses on "a-b" and appends " 3"; the recursion
        // then uses the table that is already built.
        if (fed.matches())
            return place(fed.group(1)) + " " + fed.group(2);
        // Estado: «us-florida» → «Estados Unidos (Florida)».
        if (slug.startsWith("us-"))
            return countryName("US") + " (" + pretty(slug.substring(3)) + ")";
        // Cruce de dos países: «a-and-b» → «A, B».
        int and = slug.indexOf("-and-");
        // Splits at the first "-and-" (5 characters). The name is built only when both halves are
        // known countries; otherwise it falls back to pretty.
        if (and > 0) {
            String a = countries.get(slug.substring(0, and));
            String b = countries.get(slug.substring(and + 5));
            if (a != null && b != null && a.length() > 0 && b.length() > 0)
                return a + separator() + b;
        }
        // Último recurso: capitalizar las palabras del slug.
        return pretty(slug);
    }

    private static String countryName(String code) {
        String c = new Locale("", code).getDisplayCountry(I18n.loc);
        // Falls back to the ISO code itself when Locale has no display name for it.
        return c != null && c.length() > 0 ? c : code;
    }

    private static String countryNames(String... codes) {
        StringBuilder sb = new StringBuilder();
        for (String c : codes) {
            if (sb.length() > 0) sb.append(separator());
            sb.append(countryName(c));
        }
        return sb.toString();
    }

    /** Coma según el idioma de la interfaz (en árabe va «، »). */
    private static String separator() {
        String lang = I18n.loc.getLanguage();
        // Arabic gets the Arabic comma plus a space, Chinese gets the enumeration comma with no
        // space, and every other language gets ", ".
        return "ar".equals(lang) ? "\u060c "
                : "zh".equals(lang) ? "、" : ", ";
    }

    private static String pretty(String slug) {
        StringBuilder sb = new StringBuilder();
        // Splits on "-" or "_", skips empty pieces and uppercases only the first letter:
        // "new-york" becomes "New York".
        for (String word : slug.split("[-_]")) {
            if (word.length() == 0) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(word.charAt(0)))
                    .append(word.substring(1));
        }
        return sb.toString();
    }

    /** Nombre legible de las regiones iniciales del índice. */
    private static String continent(String slug) {
        // A fixed list of known top-level regions; any other slug is just capitalised.
        if ("africa".equals(slug)) return I18n.t("África");
        if ("asia".equals(slug)) return "Asia";
        if ("australia-oceania".equals(slug))
            return I18n.t("Australia y Oceanía");
        if ("central-america".equals(slug))
            return I18n.t("Centroamérica y el Caribe");
        if ("europe".equals(slug)) return I18n.t("Europa");
        if ("north-america".equals(slug))
            return I18n.t("Norteamérica");
        if ("russia".equals(slug)) return I18n.t("Rusia");
        if ("south-america".equals(slug))
            return I18n.t("Sudamérica");
        return pretty(slug);
    }

    /** Tamaño legible. */
    static String mb(long bytes) {
        // From 1 GiB up it shows one decimal with a dot; below that it shows whole MB, with at
        // least 1, so 400,556,032 bytes gives "382 MB" and 0 bytes gives "1 MB".
        if (bytes >= 1024L * 1024 * 1024)
            return String.format(Locale.US, "%.1f GB", bytes / (1024.0 * 1024 * 1024));
        return Math.max(1, Math.round(bytes / (1024.0 * 1024))) + " MB";
    }

    /** Carpeta donde se guardan los mapas descargados. */
    static File folder(Context ctx) {
        // Prefers Downloads/BribeLia if it exists or can be created and is writable; otherwise
        // "mapas" in the app's external files dir, or in internal storage when no external dir is
        // available.
        File pub = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), "BribeLia");
        if ((pub.isDirectory() || pub.mkdirs()) && pub.canWrite()) return pub;
        File out = ctx.getExternalFilesDir(null);
        return out != null ? new File(out, "mapas") : new File(ctx.getFilesDir(), "mapas");
    }

    /** Espacio libre donde viven los mapas, o -1 si no se puede consultar. */
    static long free(File dir) {
        try {
            StatFs st = new StatFs(dir.getAbsolutePath());
            // On API 18 and later it uses getAvailableBytes; before that, blocks times block size,
            // computed as a long to avoid int overflow. Any failure gives -1, which download
            // treats as "don't check".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) return st.getAvailableBytes();
            return (long) st.getAvailableBlocks() * st.getBlockSize();
        } catch (Throwable t) {
            return -1;
        }
    }

    /** Hay una descarga interrumpida esperando ser retomada. */
    static boolean paused(Context ctx) {
        // Paused means no worker is running but a target path is still saved.
        return !running && ctx.getSharedPreferences("launcher", Context.MODE_PRIVATE)
                .getString("map_dl_path", "").length() > 0;
    }

    static int percent() {
        // Multiplies before dividing so the integer percent is exact; it is 0 while the total is
        // unknown.
        return total > 0 ? (int) (done * 100 / total) : 0;
    }

    /** Línea de estado para la lista (null = sin descarga). */
    static String status(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences(
                "launcher", Context.MODE_PRIVATE);
        if (running) {
            // For example: "Descargando Spain · 25 % (96 MB / 382 MB) · 850 KB/s"; the speed part
            // appears only once it has been measured.
            return I18n.t("Descargando") + " " + name + " · "
                    + percent() + " % (" + mb(done) + " / "
                    + mb(total) + ")"
                    + (speed > 0 ? " · " + Math.round(speed / 1024.0) + " KB/s" : "");
        }
        // Null when no download is saved.
        if (p.getString("map_dl_path", "").length() == 0) return null;
        long tot = p.getLong("map_dl_total", 0);
        // Paused progress comes from the part file's length on disk, which stays right across
        // restarts; the percent is left out when the total is unknown.
        long got = new File(p.getString("map_dl_dest", "") + ".part").length();
        return I18n.t("Descarga en pausa") + ": "
                + p.getString("map_dl_name", "")
                + (tot > 0 ? " · " + (got * 100 / tot) + " %" : "")
                + (error != null ? " · " + error : "");
    }

    /** Inicia (o retoma) la descarga del mapa. */
    static void start(Context context, String path, String displayName) {
        // A second start while the worker runs is ignored.
        if (running) return;
        final Context app = context.getApplicationContext();
        SharedPreferences prefs = app.getSharedPreferences(
                "launcher", Context.MODE_PRIVATE);
        // The local name is the last path segment: "europe/spain.map" is saved as spain.map in
        // folder().
        File dest = new File(folder(app),
                path.substring(path.lastIndexOf('/') + 1));
        // A different map deletes the previous partial file and clears the ETag and total, so the
        // old validator is never sent for the new file; the same map keeps both and resumes.
        if (!path.equals(prefs.getString("map_dl_path", ""))) {
            String oldDest = prefs.getString("map_dl_dest", "");
            if (oldDest.length() > 0) new File(oldDest + ".part").delete();
            prefs.edit().putString("map_dl_path", path)
                    .putString("map_dl_name", displayName)
                    .putString("map_dl_dest", dest.getAbsolutePath())
                    .remove("map_dl_etag").remove("map_dl_total").apply();
        }
        resume(app);
    }

    /** Reanuda la descarga pendiente, si la hay. */
    static void resume(Context context) {
        if (running) return;
        final Context app = context.getApplicationContext();
        final SharedPreferences prefs = app.getSharedPreferences(
                "launcher", Context.MODE_PRIVATE);
        final String path = prefs.getString("map_dl_path", "");
        if (path.length() == 0) return;
        // State is set on the caller's thread before the worker starts, so status shows progress
        // at once and repeated calls return early.
        running = true;
        stop = discard = false;
        error = null;
        speed = 0;
        name = prefs.getString("map_dl_name", path);
        total = prefs.getLong("map_dl_total", 0);
        final File dest = new File(prefs.getString("map_dl_dest", ""));
        final File part = new File(dest.getAbsolutePath() + ".part");
        // Progress starts from whatever the part file already holds.
        done = part.length();

        new Thread(new Runnable() {
            public void run() {
                android.os.Process.setThreadPriority(
                        android.os.Process.THREAD_PRIORITY_BACKGROUND);
                Net.init(app);
                String err = null;
                boolean haveFile = false;
                try {
                    dest.getParentFile().mkdirs();
                    // The inner loop counts consecutive IOExceptions; when download returns false,
                    // the outer loop restarts it with the count at zero. Once stop is set, both
                    // loops exit with haveFile false.
                    retry:
                    while (!stop) {
                        int attempt = 0;
                        while (!stop) {
                            try {
                                haveFile = download(prefs, path, part);
                            } catch (IOException e) {
                                // Allows 8 retries, waiting 5, 10, … 40 seconds in one-second
                                // steps so that stop is noticed; the ninth consecutive failure is
                                // thrown. Other exceptions are not retried.
                                if (++attempt > 8 || stop) throw e;
                                error = I18n.t("sin conexión, reintentando…");
                                for (int s = 0; s < attempt * 5 && !stop; s++)
                                    Thread.sleep(1000);
                                error = null;
                                continue;
                            }
                            if (haveFile) break retry;
                            // El archivo cambió en el servidor (o se paró):
                            // volver a empezar con la cuenta de reintentos a cero.
                            continue retry;
                        }
                    }
                    if (haveFile) {
                        // Sin Content-Length no se puede comprobar el tamaño;
                        // abrir el mapa valida el resto.
                        if (total > 0 && part.length() != total)
                            throw new IOException(
                                    I18n.t("el archivo quedó incompleto"));
                        // The current map is kept as ".old" so it can be restored if the new file
                        // fails to open; if that rename fails, the old map is deleted instead.
                        File previous = new File(dest.getAbsolutePath() + ".old");
                        if (dest.exists() && !dest.renameTo(previous)) dest.delete();
                        if (!part.renameTo(dest)) {
                            throw new IOException(
                                    I18n.t("no se pudo guardar el archivo"));
                        }
                        try {
                            // Opening and closing the new file is the final check; only an
                            // IOException triggers the rollback below.
                            OfflineMap.open(dest).close();
                        } catch (IOException e) {
                            // Archivo corrupto: se vuelve al mapa anterior.
                            dest.delete();
                            if (previous.exists()) previous.renameTo(dest);
                            throw e;
                        }
                        // On success the backup goes, the pending keys are cleared and map_file
                        // points at the new file.
                        previous.delete();
                        prefs.edit().remove("map_dl_path").remove("map_dl_name")
                                .remove("map_dl_dest").remove("map_dl_etag")
                                .remove("map_dl_total")
                                .putString("map_file", dest.getAbsolutePath()).apply();
                    }
                } catch (Throwable t) {
                    // IOException messages, mostly the translated ones thrown here, are shown as
                    // they are; other throwables use toString; an unknown host becomes "sin
                    // internet".
                    err = t instanceof IOException && t.getMessage() != null
                            ? t.getMessage() : t.toString();
                    if (t instanceof UnknownHostException)
                        err = I18n.t("sin internet");
                }
                // Cancel deletes the part file and clears the saved download whatever the outcome,
                // and it shows no error.
                if (discard) {
                    part.delete();
                    prefs.edit().remove("map_dl_path").remove("map_dl_name")
                            .remove("map_dl_dest").remove("map_dl_etag")
                            .remove("map_dl_total").apply();
                    err = null;
                }
                // A plain stop hides the error but keeps the saved keys, so the download stays
                // paused and resumable.
                final boolean ok = haveFile && err == null;
                final String finalErr = stop ? null : err;
                ui.post(new Runnable() {
                    public void run() {
                        running = false;
                        error = finalErr;
                        finishedOk = ok;
                        if (ok) {
                            // If the map open in LiveMapView is this same file, it is closed and
                            // cleared before LiveMapView.loadFile(app) is called.
                            if (LiveMapView.fileMap != null
                                    && LiveMapView.fileMap.file.equals(dest)) {
                                LiveMapView.fileMap.close();
                                LiveMapView.fileMap = null;
                            }
                            LiveMapView.loadFile(app);
                        }
                        if (onFinish != null) onFinish.run();
                    }
                });
            }
        }).start();
    }

    /**
     * discard is written before stop, so a worker that has seen stop also sees the cancel choice;
     * resume resets both flags.
     */
    static void stop(boolean cancel) {
        discard = cancel;
        stop = true;
    }

    /**
     * Descarga un archivo al {@code part}, reanudando por cabecera Range.
     * Devuelve false si se paró o si el archivo cambió en el servidor.
     */
    private static boolean download(SharedPreferences prefs, String path, File part)
            throws Exception {
        // The resume point is the number of bytes already in the part file.
        long offset = part.length();
        HttpURLConnection conn = null;
        try {
            String etag = prefs.getString("map_dl_etag", null);
            // Sends Range and If-Range only when there is something to resume, so a changed file
            // comes back whole as a 200.
            conn = open(path, offset, etag);
            int code = conn.getResponseCode();
            // 416: el rango pedido empieza al final, ya estaba completo.
            if (code == 416 && total > 0
                    && offset >= total) return true;
            // Any other status becomes an IOException, which resume retries.
            if (code != HttpURLConnection.HTTP_OK
                    && code != HttpURLConnection.HTTP_PARTIAL)
                throw new IOException("HTTP " + code);
            String newEtag = conn.getHeaderField("ETag");
            // A 200 is the full body, so offset drops to 0 and the later setLength truncates the
            // file. A 206 with a different ETag empties the file, forgets the ETag and returns
            // false, so resume starts over.
            if (code == HttpURLConnection.HTTP_OK
                    || etag != null && newEtag != null && !etag.equals(newEtag)) {
                if (code == HttpURLConnection.HTTP_PARTIAL) {
                    // Llegó un trozo de otra versión: vaciar y volver a empezar.
                    conn.disconnect();
                    RandomAccessFile reset = new RandomAccessFile(part, "rw");
                    try {
                        reset.setLength(0);
                    } finally {
                        reset.close();
                    }
                    prefs.edit().remove("map_dl_etag").apply();
                    return false;
                }
                offset = 0;
            }
            // For a 206, Content-Length is the remaining bytes, so an offset of 100 MB plus 282 MB
            // gives a total of 382 MB; a missing header keeps the previous total.
            long len = parseLong(conn.getHeaderField("Content-Length"));
            total = len >= 0 ? offset + len : total;
            // Saved before the body arrives so that a later resume can send If-Range; a null ETag
            // removes the stored one.
            prefs.edit().putString("map_dl_etag", newEtag)
                    .putLong("map_dl_total", total).apply();
            // ¿Cabe? Con 20 MB de margen, para no llenar el disco a la mitad.
            long free = free(part.getParentFile());
            // Needs the remaining bytes plus 20 MiB (20,971,520) free: 282 MB left needs about 302
            // MB. An unknown free space (-1) skips the check.
            if (free >= 0 && free < (total - offset) + (20L << 20))
                throw new IOException(I18n.t("no hay espacio suficiente") + " ("
                        + mb(total - offset) + ")");
            RandomAccessFile out = new RandomAccessFile(part, "rw");
            try {
                // Cuts off any stale bytes past the resume point before writing.
                out.setLength(offset);
                out.seek(offset);
                InputStream in = conn.getInputStream();
                byte[] buf = new byte[65536];
                long since = System.currentTimeMillis(), sinceDone = offset;
                done = offset;
                int n;
                // Stop is checked between 64 KiB chunks. For speed: 5 MiB in 2,500 ms gives
                // 5,242,880 × 1000 / 2500 = 2,097,152 B/s.
                while (!stop && (n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    if (now - since >= 2000) {
                        speed = (done - sinceDone) * 1000 / (now - since);
                        since = now;
                        sinceDone = done;
                    }
                }
                in.close();
            } finally {
                out.close();
            }
            // A stop keeps the part file and the saved keys for a later resume.
            if (stop) return false;
            // El servidor cortó el stream en silencio: volver a intentar (se
            // retoma por Range) en vez de darlo por bueno y guardar el corte.
            if (total > 0 && done < total)
                throw new IOException(I18n.t("se cortó la descarga"));
            return true;
        } finally {
            // The connection is released on every path, including the early returns above.
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * A missing or malformed value gives -1, meaning unknown.
     */
    private static long parseLong(String s) {
        if (s == null) return -1;
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Conexión HTTPS; un fallo de SSL es un error, no un paso a HTTP. */
    private static HttpURLConnection open(String path, long offset, String etag)
            throws Exception {
        // Every request goes over HTTPS; Range is added only when resuming.
        HttpURLConnection c = Net.open("https://" + BASE + path, 20000);
        if (offset > 0) {
            c.setRequestProperty("Range", "bytes=" + offset + "-");
            if (etag != null) c.setRequestProperty("If-Range", etag);
        }
        return c;
    }

    /** Una fila del índice de mapas. */
    static final class Entry {
        /**
         * path is relative to BASE and ends in "/" for folders; name is the display name.
         */
        String path, name;
        String date;            // yyyy-MM-dd
        /**
         * Parsed from the index's rounded size, and 0 for folders.
         */
        long size;              // bytes (aprox.)
        boolean dir;
    }
}

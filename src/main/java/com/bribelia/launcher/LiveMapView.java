/*
 * Draws a moving map centred on the GPS fix. It lays out a Web Mercator tile grid and fills it
 * from a shared in-memory cache, from downloaded tiles cached on disk, from an optional offline
 * map file and from an optional traffic overlay, then draws routes, pins, the position arrow and
 * the attribution on top. A missing tile is packed into a 64-bit key and queued newest-first. At
 * most two background threads fetch queued tiles and post each result back to the main thread,
 * which stores it in the static LRU cache and invalidates the view. setPosition feeds fixes that
 * step() interpolates, and onDraw asks for another frame about every 33 ms while that animation is
 * still running.
 */
package com.bribelia.launcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.LruCache;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

public class LiveMapView extends View {

    static final String ESRI = "https://server.arcgisonline.com/ArcGIS/rest/services/Canvas/";
    /* ── Proveedores de teselas ──
       Índice 0 = URL personalizada que pone el usuario en Ajustes (plantilla con
       {z} {x} {y}). */
    static final String[] URLS = new String[]{
            "",                                                             // 0 personalizada
            "https://tile.openstreetmap.de/{z}/{x}/{y}.png",                // 1 OSM Alemania
            "https://a.tile.openstreetmap.fr/osmfr/{z}/{x}/{y}.png",        // 2 OSM Francia
            "https://tile-a.openstreetmap.fr/hot/{z}/{x}/{y}.png",          // 3 humanitario
            "https://a.tile.opentopomap.org/{z}/{x}/{y}.png",               // 4 topográfico
            ESRI + "World_Dark_Gray_Base/MapServer/tile/{z}/{y}/{x}",       // 5 Esri gris oscuro
            "https://tile.openstreetmap.org/{z}/{x}/{y}.png",               // 6 OSM clásico
    };
    /* Capa de etiquetas por proveedor: solo Esri la trae aparte. */
    static final String[] LABELS = new String[]{
            null, null, null, null, null,
            ESRI + "World_Dark_Gray_Reference/MapServer/tile/{z}/{y}/{x}",
            null,
    };
    /* Fondos que vienen claros → se oscurecen en modo oscuro.
       Los Esri ya nacen oscuros. */
    static final boolean[] DARKEN = new boolean[]{true, true, true, true, true, false, true};
    /**
     * Every per-provider array here is indexed by the provider number, which is also stored in 3
     * bits of the cache key, so there can be at most 8 providers.
     */
    static final String[] NAMES = new String[]{
            "Personalizada", "OSM Alemania", "OSM Francia", "OSM Humanitario",
            "OpenTopoMap", "Esri gris oscuro", "OpenStreetMap"};

    /* MAXZ = nivel de zoom máximo de cada servidor. */
    static final int[] MAXZ = new int[]{18, 18, 18, 18, 17, 16, 18};
    /**
     * Latest status text for each provider, either "OK" or a short error from shortErr. Null means
     * the provider has not been tried yet, and sources() shows that case separately.
     */
    static final String[] ERR = new String[URLS.length];
    /**
     * Static, so the chosen provider carries over to every map view in the process. The
     * constructor and the provider rotation in the worker both write it.
     */
    static int provider = 1;        // proveedor actual; se guarda el último que respondió
    static String lastError = "—";
    /**
     * Static counters. okCount == 0 means no tile has succeeded yet in this process, and only in
     * that state does the worker rotate providers or does the constructor restore the saved
     * provider.
     */
    static int okCount, rounds;     // teselas descargadas · vueltas completas por las fuentes
    static boolean headingUp;       // mapa girado según el rumbo
    /**
     * Layer codes take 2 bits in the cache key (bits 61-62), so there can be at most four layers.
     */
    private static final int L_BASE = 0, L_LABELS = 1, L_FILE = 2, L_TRAFFIC = 3;
    static OfflineMap fileMap;   // archivo .map de mapsforge
    static String fileErr;       // motivo del último fallo con el .map

    /** Carga (o descarta) el archivo de mapa según la preferencia map_file. */
    static void loadFile(Context c) {
        // An empty preference means no offline map is wanted.
        String path = c.getSharedPreferences("launcher", Context.MODE_PRIVATE).getString("map_file", "");
        if (path.length() == 0) {
            // The memory cache is cleared along with the closed file, so tiles rendered from the
            // old file are not shown again.
            if (fileMap != null) { fileMap.close(); mem.evictAll(); }
            fileMap = null; fileErr = null;
            return;
        }
        // The same file is already open, so nothing changes and the cached rendered tiles stay
        // valid.
        if (fileMap != null && fileMap.file.getAbsolutePath().equals(path)) return;
        if (fileMap != null) fileMap.close();
        mem.evictAll();
        fileMap = null;
        // If opening fails, fileMap stays null and the message (or the exception class name if
        // there is none) is kept for diag().
        try { fileMap = OfflineMap.open(new File(path)); fileErr = null; }
        catch (Throwable t) { fileErr = t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName(); }
    }
    /**
     * Counts failures in a row for the network layers and is reset to 0 when a download decodes.
     * At 3 it switches offline() on and sets the static netOffline flag.
     */
    private int netErrors;
    static volatile boolean netOffline;

    /**
     * Four minutes. It is the freshness window for traffic tiles on disk and also the period after
     * which currentTrafficEpoch() yields a new value.
     */
    private static final long TRAFFIC_TTL_MS = 4 * 60000L;
    /** Generación del tráfico: forma parte de la clave de sus teselas. */
    static volatile int trafficGen;
    /**
     * Bumping the generation changes the traffic epoch, so every traffic tile key changes and is
     * fetched again. The eviction also drops all base and file tiles from memory.
     */
    public static void clearTrafficCache() {
        trafficGen++;
        mem.evictAll();
    }
    /* Caché en memoria de 20 MB, medido en bytes de cada bitmap. */
    private static final LruCache<Long, Bitmap> mem =
            new LruCache<Long, Bitmap>(20 * 1024 * 1024) {
        // The cost is measured in bytes. For example, a 256×256 ARGB_8888 tile costs 256·4·256 =
        // 262,144 bytes, so the 20 MB limit holds about 80 such tiles.
        protected int sizeOf(Long k, Bitmap v) { return v.getRowBytes() * v.getHeight(); }
    };

    private final float scale, radius;
    private final File dir;
    private final int bright;
    private final SharedPreferences sp;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Both sets are guarded by the queue lock. pending stops the same key from being queued twice,
     * and failed blocks new requests for a key until retryLater clears it.
     */
    private final HashSet<Long> pending = new HashSet<>(), failed = new HashSet<>();
    private final LinkedList<Long> queue = new LinkedList<>();
    /**
     * Number of live worker threads. It is only changed under the queue lock, so a worker that
     * exits on an empty queue cannot miss a key added at the same moment.
     */
    private int workers;
    /**
     * Time of the last disk trim, used by trimDisk to run at most once every 10 minutes.
     */
    private long lastTrim;
    /* Hasta dos hebras de descarga. LIFO: la tesela pedida más recientemente
       (la que se ve ahora) va antes que las pedidas antes. */
    private final Runnable worker = new Runnable() { public void run() {
        // Lowers this thread's priority so tile decoding and downloading compete less with the UI
        // thread.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        for (;;) {
            final long k; final int z, ix, iy, layer; int prov;
            Bitmap bmp = null;
            // Taking the key and decoding it happen under the same lock that getKeyed uses to add
            // keys.
            synchronized (queue) {
                if (queue.isEmpty()) { workers--; return; }
                k = queue.removeFirst();
                // These shifts and masks reverse key(). For the traffic layer, the 3 provider bits
                // hold the traffic epoch instead of a provider.
                layer = (int) ((k >>> 61) & 3);
                prov = (int) ((k >>> 55) & 7);
                z = (int) ((k >>> 48) & 31);
                ix = (int) ((k >>> 24) & 0xFFFFFF);
                iy = (int) (k & 0xFFFFFF);
            }
            try {
                if (layer == L_FILE) {
                    // fileMap is read into a local once, so a loadFile call on another thread
                    // cannot swap it between the null check and render.
                    OfflineMap fm = fileMap; // una sola lectura: puede cambiar en vivo
                    if (fm != null) bmp = fm.render(z, ix, iy, fileTile, Main.LIGHT, bright);
                } else if (layer == L_TRAFFIC) {
                    bmp = fetchTrafficTile(z, ix, iy);
                } else {
                    // The disk copy is tried first. It is named by provider, layer and
                    // coordinates, and does not depend on dark or light mode except for the "L"
                    // variant of provider 5.
                    File f = tileFile(prov, layer, z, ix, iy);
                    if (f.exists()) bmp = BitmapFactory.decodeFile(f.getAbsolutePath());
                    // When offline, a base tile that this provider lacks can be served from any
                    // other provider's disk copy. prov is then switched so the darkening step
                    // below uses the right provider's DARKEN flag.
                    if (bmp == null && layer == L_BASE && offline()) {
                        Object[] any = cachedAny(z, ix, iy); // sin conexión: vale de otro proveedor
                        if (any != null) { bmp = (Bitmap) any[0]; prov = (Integer) any[1]; }
                    }
                    if (bmp == null) {
                        String url = (layer == L_LABELS) ? LABELS[prov] : URLS[prov];
                        // In light mode the template's "Dark_Gray" is replaced with "Light_Gray"
                        // before the coordinates are filled in.
                        if (Main.LIGHT) url = url.replace("Dark_Gray", "Light_Gray");
                        url = url.replace("{z}", String.valueOf(z))
                             .replace("{x}", String.valueOf(ix))
                             .replace("{y}", String.valueOf(iy));
                        byte[] data;
                        try {
                            // Downloads with a timeout of 8000 (passed to Net.get). Any failure is
                            // handled in the catch below and then rethrown.
                            data = Net.get(url, 8000);
                        } catch (Throwable e) {
                            lastError = "[" + NAMES[prov] + "] " + e;
                            if (layer == L_BASE) ERR[prov] = shortErr(e);
                            boolean net = e instanceof java.net.UnknownHostException
                                    || e instanceof java.net.ConnectException;
                            // Sin red: sirve una tesela cacheada de antes.
                            if (layer == L_BASE) {
                                Object[] any = cachedAny(z, ix, iy);
                                if (any != null) {
                                    netErrors++;
                                    netOffline = netErrors >= 3;
                                    final Bitmap cachedB = DARKEN[(Integer) any[1]] && !Main.LIGHT
                                            ? darken((Bitmap) any[0], bright)
                                            : (Bitmap) any[0];
                                    // The tile is stored under the original key k, so the view
                                    // treats it as this provider's tile until memory is cleared.
                                    ui.post(new Runnable() { public void run() {
                                        synchronized (queue) { pending.remove(k); }
                                        mem.put(k, cachedB);
                                        invalidate();
                                    }});
                                    continue; // ya publicada arriba
                                }
                            }
                            // Responde la red pero no esta fuente ⇒ probar con el siguiente proveedor.
                            if (!net && provider == prov && okCount == 0 && layer == L_BASE) {
                                do { prov = (prov + 1) % URLS.length; if (prov == 1) rounds++; }
                                while (URLS[prov].length() == 0);
                                provider = prov;
                            }
                            // Rethrowing sends the failure to the outer catch, which counts it as
                            // a network error and leaves bmp null so that retryLater runs.
                            throw e;
                        }
                        okCount++;
                        if (layer == L_BASE) ERR[prov] = "OK";
                        // Recuerda el último proveedor numerado que respondió.
                        if (layer == L_BASE && prov > 0
                                && sp.getInt("map_provider", 0) != prov)
                            sp.edit().putInt("map_provider", prov).apply();
                        // The file is written only when the bytes decode to a bitmap, so data that
                        // will not decode is never cached on disk.
                        bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                        if (bmp != null) {
                            FileOutputStream out = new FileOutputStream(f);
                            try { out.write(data); } finally { out.close(); }
                            netErrors = 0; netOffline = false; // llegó una tesela ⇒ hay red
                        }
                    }
                    // Light-coloured providers are darkened in dark mode after both a disk hit and
                    // a download. The memory key includes the mode and brightness, so each variant
                    // is cached separately.
                    if (bmp != null && DARKEN[prov] && layer == L_BASE && !Main.LIGHT)
                        bmp = darken(bmp, bright);
                }
            } catch (Throwable e) {
                // Failures of file or traffic tiles do not count toward the offline threshold.
                if (layer != L_FILE && layer != L_TRAFFIC) {
                    netErrors++;
                    netOffline = netErrors >= 3;
                } else if (layer == L_FILE) {
                    lastError = "[archivo] " + e;
                }
            }
            final Bitmap loaded = bmp;
            // Cache updates and invalidation happen on the main thread. A null result goes to
            // retryLater so the key is not re-queued on every frame.
            ui.post(new Runnable() { public void run() {
                synchronized (queue) { pending.remove(k); }
                if (loaded != null) { mem.put(k, loaded); invalidate(); }
                else retryLater(k); // reintento pronto, no al reinicio
            }});
        }
    }};

    /** NaN hasta el primer fix de GPS */
    private double fixLat = Double.NaN, fixLon = Double.NaN, drawLat = Double.NaN, drawLon = Double.NaN;
    /**
     * Heading of the last fix and the heading currently drawn, both in degrees. NaN means no
     * heading has been received yet.
     */
    private float fixBr = Float.NaN, drawBr = Float.NaN;
    /**
     * animDur starts at 1 so the division in step() never divides by zero.
     */
    private long animStart, animDur = 1, lastFixAt;
    private double animLat, animLon;
    private float animBr;

    /**
     * Current tile zoom. setPosition changes it from speed until the user picks a zoom, and onDraw
     * lowers it to the provider's MAXZ outside the offline file.
     */
    private int zoom = 16;
    private boolean userZoom;

    private final Paint tile = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint grid = new Paint(), arrow = new Paint(Paint.ANTI_ALIAS_FLAG),
            halo = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG), corner = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint routeOut = new Paint(Paint.ANTI_ALIAS_FLAG), routeIn = new Paint(Paint.ANTI_ALIAS_FLAG),
            routeBack = new Paint(Paint.ANTI_ALIAS_FLAG), destPin = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final android.graphics.Path corners = new android.graphics.Path();

    // Segundo plano: imagen de la UI que queda detrás del mapa
    private final Paint back = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final android.graphics.Matrix backM = new android.graphics.Matrix();
    private final int[] locA = new int[2], locB = new int[2];
    private Bitmap backdrop;
    private View backHolder;
    private int fadeEdge; // 1 = borde derecho, otro = borde inferior; 0 sin degradado
    private float fadeLen;
    private final android.graphics.Path tri = new android.graphics.Path(),
            routePath = new android.graphics.Path();

    private final Rect dst = new Rect();
    /**
     * Example: with scale 1.5 the file tiles are 384 px, and with scale 3 the clamp gives 512 px.
     */
    private final int fileTile; // tamaño de tesela según densidad (1–2×)
    /**
     * About 30 frames per second while the position animates.
     */
    private static final int FRAME_MS = 33;

    /**
     * Moves drawLat, drawLon and drawBr linearly from the anim values toward the last fix. p is
     * the elapsed fraction of animDur, clamped to 0..1. It returns true while the animation is
     * unfinished so that onDraw schedules another frame.
     */
    private boolean step(long now) {
        if (Double.isNaN(fixLat)) return false;
        float p = Math.min(1, Math.max(0, now - animStart) / (float) animDur);
        drawLat = animLat + (fixLat - animLat) * p;
        drawLon = animLon + (fixLon - animLon) * p;
        if (!Float.isNaN(fixBr)) {
            if (Float.isNaN(animBr)) animBr = fixBr;
            //——— Interpolar el rumbo por la ruta corta (−180..180) ———
            float diff = ((fixBr - animBr) % 360 + 540) % 360 - 180;
            drawBr = animBr + diff * p;
        }
        return p < 1f;
    }

    public LiveMapView(Context c, float scale, float radius) {
        super(c);
        this.scale = scale; this.radius = radius;
        // Offline-map tiles are rendered at 256 px multiplied by the screen scale, with the scale
        // clamped to 1..2.
        fileTile = Math.round(256f * Math.max(1f, Math.min(2f, scale)));
        // Downloaded tiles go in a versioned folder under the app cache. Older folders are deleted
        // in the background by the calls below.
        dir = new File(c.getCacheDir(), "tiles_v3");
        dir.mkdirs();
        deleteOld(new File(c.getCacheDir(), "tiles"));
        deleteOld(new File(c.getCacheDir(), "tiles_v2"));
        // Darkening strength 0..2 for darken(). Only its low 2 bits go into the cache key.
        bright = c.getSharedPreferences("launcher", Context.MODE_PRIVATE).getInt("map_bright", 1);

        grid.setColor(Main.LIGHT ? 0xFFD5D9E0 : 0xFF22252C);
        grid.setStrokeWidth(Math.max(1f, scale));
        text.setColor(Main.LIGHT ? 0x99000000 : 0x99FFFFFF);
        text.setTextSize(10 * scale);
        corner.setColor(Main.BG);
        routeOut.setStyle(Paint.Style.STROKE);
        routeOut.setStrokeCap(Paint.Cap.ROUND);
        routeOut.setStrokeJoin(Paint.Join.ROUND);
        routeOut.setStrokeWidth(11 * scale);
        routeIn.setStyle(Paint.Style.STROKE);
        routeIn.setStrokeCap(Paint.Cap.ROUND);
        routeIn.setStrokeJoin(Paint.Join.ROUND);
        routeIn.setStrokeWidth(6 * scale);
        routeBack.setStyle(Paint.Style.STROKE);
        routeBack.setStrokeCap(Paint.Cap.ROUND);
        routeBack.setStrokeWidth(3.5f * scale);
        routeBack.setPathEffect(new android.graphics.DashPathEffect(
                new float[]{10 * scale, 8 * scale}, 0));

        Net.init(c);
        sp = c.getSharedPreferences("launcher", Context.MODE_PRIVATE);
        /* El URL personalizado (preferencia map_url) ocupa la fuente 0 y,
           si no está vacío, pasa a ser el proveedor. */
        String custom = sp.getString("map_url", "").trim();
        // Slot 0 is filled from the preference on every construction, so an emptied custom URL
        // also empties slot 0, and the rotation and sources() skip it; a provider left on slot 0
        // goes back to the saved one, or the first.
        URLS[0] = custom;
        if (custom.length() > 0) {
            provider = 0;
        } else if (okCount == 0 || provider == 0) {
            int saved = sp.getInt("map_provider", 0);
            if (saved > 0 && saved < URLS.length) provider = saved;
            else if (provider == 0) provider = 1;
        }
        loadFile(c); // archivo de mapa opcional
    }

    /* ── Indicadores del mapa ── */
    public boolean hasFix() { return !Double.isNaN(fixLat); }

    /** true si ahora mismo el mapa se está dibujando desde el ARCHIVO local. */
    public boolean usingFile() {
        // True only when there is a fix and the fix lies inside the open file's area.
        OfflineMap fm = fileMap;
        return fm != null && !Double.isNaN(fixLat) && fm.contains(fixLat, fixLon);
    }

    /**
     * Builds the multi-line status text. The average render time per file tile is only computed
     * when at least one tile has been rendered, which avoids dividing by zero.
     */
    public String diag() {
        File[] f = dir.listFiles();
        int cached = f != null ? f.length : 0;
        OfflineMap fm = fileMap;
        String mapas = fm != null
                ? fm.describe() + (usingFile() ? " · en uso" : " · fuera del área del archivo")
                        + (fm.rendered > 0
                        ? "\nTeselas dibujadas desde el archivo: " + fm.rendered
                        + " · " + (fm.renderMs / fm.rendered) + " ms cada una" : "")
                : (fileErr != null ? "error: " + fileErr : "ninguno");
        return "Posición: " + (Double.isNaN(fixLat) ? "sin GPS"
                : String.format(java.util.Locale.US, "%.5f, %.5f", fixLat, fixLon))
                + "\nZoom: " + zoom
                + "\nMapa sin conexión: " + mapas
                + "\nProveedor: " + NAMES[provider]
                        + (okCount == 0 && rounds > 0
                        ? " · ninguna fuente respondió (" + rounds + " vueltas)" : "")
                + "\nTráfico en vivo: " + (trafficTpl() != null ? "activo" : "inactivo")
                + "\nTeselas descargadas: " + okCount + " · en caché: " + cached
                + "\nErrores seguidos: " + netErrors
                + "\nÚltimo error: " + lastError
                + "\n\nFuentes probadas:" + sources()
                + "\n" + Net.initInfo
                + "\nAndroid " + android.os.Build.VERSION.RELEASE
                + " (API " + android.os.Build.VERSION.SDK_INT + ")";
    }

    /** true tras tres errores de red seguidos; una tesela descargada lo vuelve a false. */
    public boolean offline() { return netErrors >= 3; }
    /**
     * Static view of the offline state for callers that have no instance of this view.
     */
    static boolean isOffline() { return netOffline; }

    /**
     * Lists each provider with a non-empty URL and its last status.
     */
    private static String sources() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < URLS.length; i++) {
            if (URLS[i].length() == 0) continue;
            b.append("\n• ").append(NAMES[i]).append(": ")
                    .append(ERR[i] != null ? ERR[i] : "sin probar");
        }
        return b.toString();
    }

    /** Resume el error (TLS, DNS, tiempo, …) para mostrarlo en la tarjeta. */
    private static String shortErr(Throwable e) {
        // String.valueOf turns a null message into "null". The order matters: a TLS-looking
        // message wins over the exception type, and messages starting with "HTTP" are shown as
        // they are.
        String s = String.valueOf(e.getMessage());
        if (s.contains("handshake") || s.contains("SSL")) return "cifrado no compatible";
        if (s.startsWith("HTTP")) return s;
        if (e instanceof java.net.UnknownHostException) return "sin internet / DNS";
        if (e instanceof java.net.SocketTimeoutException) return "tiempo agotado";
        if (e instanceof java.security.cert.CertificateException
                || s.contains("Certificate") || s.contains("Trust")) return "certificado";
        return e.getClass().getSimpleName();
    }

    /** lat/lon + rumbo (NaN si no hay) + velocidad (para el zoom automático) */
    public void setPosition(double lat, double lon, float bearing, float speedKmh) {
        // The animation is advanced to now first, so the next animation starts from where the
        // marker is drawn at this moment.
        long now = SystemClock.uptimeMillis();
        step(now);
        // The marker jumps instead of gliding on the first fix, after more than 5 s without a fix,
        // or when the fix moves more than 0.003 degrees in latitude or longitude.
        boolean jump = Double.isNaN(drawLat) || now - lastFixAt > 5000
                || Math.abs(lat - drawLat) > 0.003 || Math.abs(lon - drawLon) > 0.003;
        fixLat = lat; fixLon = lon;
        if (!Float.isNaN(bearing)) fixBr = bearing;
        if (jump) {
            drawLat = animLat = lat; drawLon = animLon = lon;
            drawBr = animBr = fixBr; animDur = 1;
        } else {
            animLat = drawLat; animLon = drawLon;
            animBr = Float.isNaN(drawBr) ? fixBr : drawBr;
            // The glide lasts as long as the interval between fixes, clamped to 300..1500 ms. For
            // example, fixes every 1000 ms give a 1000 ms glide, and a 200 ms interval gives 300
            // ms.
            animDur = Math.max(300, Math.min(1500, now - lastFixAt));
        }
        animStart = now; lastFixAt = now;
        // Automatic zoom: above 70 km/h zoom 15, above 35 km/h zoom 16, otherwise 17.
        if (!userZoom) zoom = speedKmh > 70 ? 15 : speedKmh > 35 ? 16 : 17;
        // Called on each fix, but trimDisk itself limits the work to once every 10 minutes.
        trimDisk();
        invalidate();
    }

    /** Tap en el mapa = cambiar de zoom manualmente. */
    public void cycleZoom() {
        userZoom = true;
        // Cycles 14 → 15 → 16 → 17 → 14. A zoom of 18 set through setZoom also goes back to 14.
        zoom = zoom >= 17 ? 14 : zoom + 1;
        invalidate();
    }

    /** Fija el zoom a mano (10–18). */
    void setZoom(int z) {
        userZoom = true;
        // Clamped to 10..18. onDraw may still lower it to the provider's MAXZ.
        zoom = Math.max(10, Math.min(18, z));
        invalidate();
    }

    /* Degradado del mapa hacia el segundo plano en uno de sus bordes. */
    void setFade(int edge, float len) {
        fadeEdge = edge;
        fadeLen = len;
        invalidate();
    }

    /** Degradado en escalones (curva suave) que deja ver el segundo plano en el borde. */
    private void drawFade(Canvas canvas, float W, float H) {
        // Draws 32 bands of the backdrop over the map. Their opacity follows the smoothstep
        // p²(3−2p), reaching 255 at the edge. The last band is stretched to the exact edge so
        // rounding leaves no gap.
        if (fadeEdge == 0 || fadeLen <= 0) return;
        int steps = 32;
        // The fade cannot be longer than the view along the chosen edge: the width for edge 1, the
        // height otherwise.
        float used = Math.min(fadeLen, fadeEdge == 1 ? W : H);
        float step = used / steps;
        float start = (fadeEdge == 1 ? W : H) - used;
        for (int i = 0; i < steps; i++) {
            float p = (i + 1f) / steps;
            p = p * p * (3f - 2f * p);
            back.setAlpha(Math.round(255f * p));
            float a = Math.round(start + i * step);
            float b = i == steps - 1
                    ? (fadeEdge == 1 ? W : H)
                    : Math.round(start + (i + 1) * step);
            if (fadeEdge == 1) canvas.drawRect(a, 0, b, H, back);
            else canvas.drawRect(0, a, W, b, back);
        }
        // The shared paint is set back to opaque because onDraw also uses it for the full
        // background and the corner mask.
        back.setAlpha(255);
    }

    /** Usa una imagen de la UI como segundo plano detrás del mapa. */
    void setBackdrop(Bitmap bmp, View holder, float alpha) {
        backdrop = bmp;
        backHolder = holder;
        if (bmp != null) {
            // CLAMP makes the edge pixels repeat outward when the holder does not cover the whole
            // map.
            back.setShader(new android.graphics.BitmapShader(
                    bmp, android.graphics.Shader.TileMode.CLAMP,
                    android.graphics.Shader.TileMode.CLAMP));
        } else {
            back.setShader(null);
        }
        // With a backdrop, tiles become see-through. Example: alpha 0.3 is raised to the 0.5
        // floor, giving 128. Without a backdrop, tiles stay opaque.
        tile.setAlpha(bmp != null ? Math.round(255f * Math.max(.5f, Math.min(1f, alpha))) : 255);
        invalidate();
    }

    private boolean syncBackdrop() {
        // Returns false, and onDraw falls back to a plain colour, until there is a backdrop and
        // the holder has been laid out.
        if (backdrop == null || backHolder == null || backHolder.getWidth() <= 0) return false;
        getLocationInWindow(locA);
        backHolder.getLocationInWindow(locB);
        // El bitmap se escala al tamaño del holder y se desplaza según la
        // posición del holder respecto del mapa.
        backM.setScale(backHolder.getWidth() / (float) backdrop.getWidth(),
                backHolder.getHeight() / (float) backdrop.getHeight());
        // Shifting by the holder's window position minus this view's window position lines up the
        // backdrop with what lies behind the map.
        backM.postTranslate(locB[0] - locA[0], locB[1] - locA[1]);
        back.getShader().setLocalMatrix(backM);
        return true;
    }

    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        // The even-odd fill of an oversized rectangle plus the rounded rectangle leaves only the
        // four corners outside the rounded shape. onDraw paints them last to give the view rounded
        // corners.
        corners.reset();
        corners.setFillType(android.graphics.Path.FillType.EVEN_ODD);
        corners.addRect(-2, -2, w + 2, h + 2, android.graphics.Path.Direction.CW);
        corners.addRoundRect(new RectF(0, 0, w, h), radius, radius, android.graphics.Path.Direction.CW);
    }

    private File tileFile(int prov, int layer, int z, int x, int y) {
        // sufijo "L" = teselas Esri en sus colores claros del modo claro
        String mode = Main.LIGHT && prov == 5 ? "L" : "";
        return new File(dir, prov + "_" + layer + "_" + z + "_" + x + "_" + y + mode + ".png");
    }
    /** Clave única para el caché en memoria.
     *  bits 61-62: layer · bit 60: Main.LIGHT · bits 58-59: bright · bits 55-57: prov
     *  bits 48-52: z · bits 24-47: x · bits 0-23: y */
    private long key(int layer, int prov, int z, int x, int y) {
        boolean light = Main.LIGHT;
        // Example: layer 0, dark mode, bright 1, provider 1, zoom 16 packs as
        // (1<<58)|(1<<55)|(16<<48)|(x<<24)|y. x and y each get 24 bits, enough for zooms up to 24.
        // Bits 53-54 are unused.
        return (((long) layer) << 61) | ((light ? 1L : 0L) << 60)
                | (((long) bright & 3) << 58) | ((long) prov << 55)
                | ((long) z << 48) | ((long) x << 24) | y;
    }

    /** Cualquier tesela base ya guardada en disco, con el índice de su proveedor. */
    private Object[] cachedAny(int z, int x, int y) {
        // Providers are checked in index order from 1, and index 0 is skipped, so the
        // lowest-numbered provider with a readable file wins.
        for (int i = 1; i < URLS.length; i++) {
            File f = tileFile(i, L_BASE, z, x, y);
            if (f.exists()) {
                Bitmap b = BitmapFactory.decodeFile(f.getAbsolutePath());
                if (b != null) return new Object[]{b, i};
            }
        }
        return null;
    }

    /** Oscurece una tesela clara: negativo, giro de matiz y recorte de rango con piso.
     *  level 0=suave 1=medio 2=duro. Recicla src. */
    static Bitmap darken(Bitmap src, int level) {
        // The three colour matrices are multiplied into one filter, so the tile is drawn only
        // once.
        Bitmap out = Bitmap.createBitmap(
                src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);

        // Paso 1: invertir cada canal (v → 255 - v); el alfa se conserva.
        android.graphics.ColorMatrix inv = new android.graphics.ColorMatrix(new float[]{
                -1, 0, 0, 0, 255,
                0,-1, 0, 0, 255,
                0, 0,-1, 0, 255,
                0, 0, 0, 1,    0
        });

        // Paso 2: girar el matiz 180° respetando el alfa.
        android.graphics.ColorMatrix toRG = new android.graphics.ColorMatrix(new float[]{
                // R      G      B     A   +
                -.574f, 1.43f, .144f, 0, 0,
                .426f,  .43f,  .144f, 0, 0,
                .426f,  1.43f, -.856f, 0, 0,
                0,      0,     0,     1, 0
        });

        // postConcat applies the hue rotation after the inversion.
        inv.postConcat(toRG);

        // Paso 3: comprimir el rango y elevar el piso según el nivel.
        float range, offset;
        // The final stage maps each red or green channel c to range·c + offset. At level 1 that
        // takes 0 to 40 and 255 to 0.8·255+40 = 244, which lifts the black floor and dims the
        // whites.
        if (level <= 0)      { range = 0.85f; offset = 14f;  }  // suave
        else if (level == 1) { range = 0.80f; offset = 40f;  }  // medio
        else                 { range = 0.78f; offset = 64f;  }  // duro

        inv.postConcat(new android.graphics.ColorMatrix(new float[]{
                range, 0,     0,             0, offset,
                0,     range, 0,             0, offset,
                0,     0,     1.05f * range, 0, offset + 4, // azul algo más alto
                0,     0,     0,             1, 0
        }));

        Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
        p.setColorFilter(new android.graphics.ColorMatrixColorFilter(inv));
        new Canvas(out).drawBitmap(src, 0, 0, p);
        // The source is recycled. Callers must use the returned bitmap and must not draw the one
        // they passed in.
        src.recycle();
        return out;
    }

    private static void deleteOld(final File old) {
        // Deletes only the files directly in the folder, then the folder, on a separate thread so
        // the constructor is not blocked.
        if (!old.exists()) return;
        new Thread(new Runnable() { public void run() {
            File[] junk = old.listFiles();
            if (junk != null) for (File js : junk) js.delete();
            old.delete();
        }}).start();
    }

    /** Dibuja las teselas; las que faltan se piden y en su lugar queda la cuadrícula. */
    @Override protected void onDraw(Canvas canvas) {
        // Order of drawing: backdrop or fill colour, tiles with overlays, route, marker, fade,
        // attribution, and corner mask last so it covers everything else.
        float W = getWidth(), H = getHeight();
        boolean drawn = syncBackdrop();
        if (drawn) canvas.drawRect(0, 0, W, H, back);
        else canvas.drawColor(Main.LIGHT ? 0xFFE8EBF0 : 0xFF15171C);
        boolean moving = step(SystemClock.uptimeMillis());
        if (!Double.isNaN(drawLat)) {
            // Fuera del archivo de mapa, el zoom no pasa del máximo del proveedor.
            OfflineMap fm = fileMap;
            // Inside the offline file's area, the zoom may stay above the current provider's
            // maximum.
            if (fm == null || !fm.contains(drawLat, drawLon))
                if (zoom > MAXZ[provider]) zoom = MAXZ[provider];
            int n = 1 << zoom; // teselas totales a este zoom

            // cx and cy are the fix in fractional tile units. Example: longitude 0 at zoom 16
            // gives n = 65536 and cx = 32768.
            double cx = (drawLon + 180) / 360 * n;
            double lr = Math.toRadians(drawLat);
            double cy = (1 - Math.log(Math.tan(lr) + 1 / Math.cos(lr)) / Math.PI) / 2 * n;

            float ps = 256 * scale;
            boolean rotate = headingUp && !Float.isNaN(drawBr);
            // The marker sits slightly below the middle in heading-up mode. It moves up to 42% of
            // the height when there is no active route, and that rule applies even when heading-up
            // is on.
            float pivotX = W / 2f, pivotY = H * (rotate ? .54f : .5f);
            if (Nav.active == null) pivotY = H * .42f;
            // Covers the view from the pivot with one extra tile on every side.
            int fx0 = (int) Math.floor(cx - pivotX / ps) - 1;
            int fx1 = (int) Math.floor(cx + (W - pivotX) / ps) + 1;
            int fy0 = (int) Math.floor(cy - pivotY / ps) - 1;
            int fy1 = (int) Math.floor(cy + (H - pivotY) / ps) + 1;
            if (rotate) {
                // When the map is rotated, the range becomes a square whose half-side is the
                // distance from the pivot to the farthest view corner, so every rotated corner is
                // still covered.
                fx0 = (int) Math.floor(cx - Math.hypot(
                        Math.max(pivotX, W - pivotX), Math.max(pivotY, H - pivotY)) / ps);
                fx1 = (int) Math.floor(cx + Math.hypot(
                        Math.max(pivotX, W - pivotX), Math.max(pivotY, H - pivotY)) / ps);
                fy0 = (int) Math.floor(cy - Math.hypot(
                        Math.max(pivotX, W - pivotX), Math.max(pivotY, H - pivotY)) / ps);
                fy1 = (int) Math.floor(cy + Math.hypot(
                        Math.max(pivotX, W - pivotX), Math.max(pivotY, H - pivotY)) / ps);
                canvas.save();
                canvas.rotate(-drawBr, pivotX, pivotY);
            }

            String trafficUrl = trafficTpl();
            // One epoch value serves the whole frame. It is only computed when traffic is enabled.
            int trafficEpoch = trafficUrl != null ? currentTrafficEpoch() : 0;
            boolean renderedArea = false;
            for (int tx = fx0; tx <= fx1; tx++) {
                for (int ty = fy0; ty <= fy1; ty++) {
                    if (ty < 0 || ty >= n) continue; // más allá de los polos no hay mapa
                    // Example: with n = 4, tx = −1 gives ((−1 % 4) + 4) % 4 = 3.
                    int wx = ((tx % n) + n) % n;     // el mundo se repite en x
                    float left = pivotX + (float) ((tx - cx) * ps);
                    float top = pivotY + (float) ((ty - cy) * ps);
                    // One extra pixel on the right and bottom makes neighbouring tiles overlap, so
                    // rounding leaves no seams.
                    dst.set(Math.round(left), Math.round(top),
                            Math.round(left + ps) + 1, Math.round(top + ps) + 1);
                    // Tiles covered by the offline file use the file layer. Its key ignores the
                    // provider, so file tiles stay valid when the provider changes.
                    boolean local = fm != null && fm.coversFast(zoom, wx, ty);
                    Bitmap t = get(zoom, wx, ty, local ? L_FILE : L_BASE);
                    if (t != null) {
                        // Filtering is only used when the bitmap is rotated or scaled, for example
                        // 384-px file tiles drawn into a smaller cell.
                        tile.setFilterBitmap(rotate || t.getWidth() != dst.width());
                        canvas.drawBitmap(t, null, dst, tile);
                        // Traffic is only requested at zoom 11 and above, and only over tiles that
                        // have a base bitmap.
                        if (trafficUrl != null && zoom >= 11) {
                            Bitmap traffic = getTraffic(zoom, wx, ty, trafficEpoch);
                            if (traffic != null) canvas.drawBitmap(traffic, null, dst, tile);
                        }
                        if (local) renderedArea = true;
                        else if (LABELS[provider] != null) {
                            Bitmap lb = get(zoom, wx, ty, L_LABELS);
                            if (lb != null) canvas.drawBitmap(lb, null, dst, tile);
                        }
                    } else {
                        // A missing tile shows only its top and left edges. Together with its
                        // neighbours' edges this draws a grid while the request is pending.
                        canvas.drawLine(dst.left, dst.top, dst.right, dst.top, grid);
                        canvas.drawLine(dst.left, dst.top, dst.left, dst.bottom, grid);
                    }
                }
            }
            // The route is drawn inside the rotated canvas, but the marker is drawn after restore
            // so it stays upright; drawMarker turns the arrow itself when the map is north-up.
            drawRoute(canvas, cx, cy, pivotX, pivotY, ps, n);
            if (rotate) canvas.restore();
            drawMarker(canvas, pivotX, pivotY, rotate);
            if (drawn) drawFade(canvas, W, H);

            // The credit text follows the tiles drawn in this frame: file tiles if any were drawn,
            // otherwise the current provider.
            String credit = renderedArea
                    ? I18n.t("© colaboradores de OpenStreetMap") + " · mapsforge"
                    : provider == 5 ? "© Esri, HERE, Garmin, © OpenStreetMap"
                    : provider == 4 ? "© OpenStreetMap, SRTM · © OpenTopoMap"
                    : I18n.t("© colaboradores de OpenStreetMap");
            float attrX = W - text.measureText(credit) - 10 * scale;
            float attrY = (Nav.active != null ? 96 : 14) * scale;
            // With a right-edge fade, the credit moves left out of the faded band but no further
            // than 12 px (scaled) from the left side.
            if (drawn && fadeEdge == 1 && fadeLen > 0) {
                attrX = Math.max(12 * scale,
                        W - fadeLen * .72f - text.measureText(credit));
                if (Nav.active == null) attrY = 13 * scale;
            }
            canvas.drawText(credit, attrX, attrY, text);
        }

        if (drawn) canvas.drawPath(corners, back);
        else {
            corner.setColor(Main.BG);
            canvas.drawPath(corners, corner);
        }

        // postInvalidateDelayed keeps the glide going at FRAME_MS without calling invalidate
        // inside onDraw itself.
        if (moving) postInvalidateDelayed(FRAME_MS);
    }

    private void drawMarker(Canvas canvas, float cx, float cy, boolean mapRotated) {
        // Keeps the RGB of Main.RED and replaces its alpha with 0x40 for a faint halo.
        halo.setColor((Main.RED & 0x00FFFFFF) | 0x40000000);
        canvas.drawCircle(cx, cy, 22 * scale, halo);

        // Con el mapa fijo al norte, la flecha gira con el rumbo.
        canvas.save();
        // With heading-up, the map already turns by −drawBr, so the arrow stays pointing up.
        canvas.rotate(!mapRotated && !Float.isNaN(drawBr) ? drawBr : 0f, cx, cy);
        tri.reset();
        tri.moveTo(cx, cy - 14 * scale);
        tri.lineTo(cx + 10 * scale, cy + 11 * scale);
        tri.lineTo(cx, cy + 5 * scale);
        tri.lineTo(cx - 10 * scale, cy + 11 * scale);
        tri.close();
        arrow.setStyle(Paint.Style.FILL);
        arrow.setColor(Main.RED);
        canvas.drawPath(tri, arrow);
        arrow.setStyle(Paint.Style.STROKE);
        arrow.setStrokeWidth(2 * scale);
        arrow.setColor(0xFFFFFFFF);
        canvas.drawPath(tri, arrow);
        canvas.restore();
    }

    private float mapX(double lon, double cx, float left, float ps, int n) {
        // dx is folded into ±n/2 so a point across the antimeridian is drawn on the nearest copy
        // of the world.
        double dx = (lon + 180) / 360 * n - cx;
        if (dx > n * .5) dx -= n; else if (dx < -n * .5) dx += n; // borde del mundo
        return left + (float) (dx * ps);
    }

    private float mapY(double lat, double cy, float top, float ps, int n) {
        // Latitude is clamped to ±85.0511, the Web Mercator limit, so tan and cos stay finite near
        // the poles.
        double lr = Math.toRadians(Math.max(-85.0511, Math.min(85.0511, lat)));
        double ty = (1 - Math.log(Math.tan(lr) + 1 / Math.cos(lr)) / Math.PI) / 2 * n;
        return top + (float) ((ty - cy) * ps);
    }

    private void drawRoute(Canvas canvas, double cx, double cy, float left, float top, float ps, int n) {
        // Route points are stored in pairs, with latitude at even indexes and longitude at odd
        // indexes. Alternatives are drawn dashed and only when there is more than one; the active
        // route is skipped here.
        List<Nav.Route> alts = Nav.altRoutes;
        if (alts != null && alts.size() > 1) {
            routeBack.setColor(Main.LIGHT ? 0x554A5568 : 0x779AA2B1);
            for (int ai = 0; ai < alts.size(); ai++) {
                Nav.Route ar = alts.get(ai);
                if (ar == null || ar == Nav.active || ar.pts == null || ar.pts.length < 4) continue;
                int n2 = ar.pts.length / 2;
                routePath.reset();
                float sx = mapX(ar.pts[1], cx, left, ps, n);
                float sy = mapY(ar.pts[0], cy, top, ps, n);
                routePath.moveTo(sx, sy);
                float prevX = sx, prevY = sy;
                int lastI = n2 - 1;
                for (int j = 1; j < n2; j++) {
                    float px = mapX(ar.pts[j * 2 + 1], cx, left, ps, n);
                    float py = mapY(ar.pts[j * 2], cy, top, ps, n);
                    // Points less than 2 px from the last kept point in both axes are dropped to
                    // keep the path short. The final point is always kept.
                    if (j == lastI || Math.abs(px - prevX) >= 2f || Math.abs(py - prevY) >= 2f) {
                        routePath.lineTo(px, py);
                        prevX = px; prevY = py;
                    }
                }
                canvas.drawPath(routePath, routeBack);
            }
        }

        // left and top are the pivot, where the marker is drawn, so the active route starts at the
        // marker.
        Nav.Route r = Nav.active; // una sola lectura: Nav puede cambiarla a mitad
        if (r == null || r.pts == null || r.pts.length < 4) return; // 4 = un tramo = 2 puntos
        int nPts = r.pts.length / 2;
        int lastI = nPts - 1;
        // Clamped so a stale index from Nav cannot read outside pts.
        int curI = Math.max(0, Math.min(lastI, Nav.curPtIdx));
        boolean offRoute = Nav.offlineOffRoute;

        float startX = left, startY = top, endX = left, endY = top;
        // When off route, a dashed line links the marker to the current route point, and the solid
        // line starts from that point instead of the marker.
        if (offRoute) {
            endX = mapX(r.pts[curI * 2 + 1], cx, left, ps, n);
            endY = mapY(r.pts[curI * 2], cy, top, ps, n);
        }
        if (offRoute) {
            routePath.reset();
            routePath.moveTo(startX, startY);
            routePath.lineTo(endX, endY);
            routeBack.setColor(Main.LIGHT ? 0xAA000000 : 0xCCFFFFFF);
            canvas.drawPath(routePath, routeBack);
        }

        routePath.reset();
        routePath.moveTo(endX, endY);
        float prevX = endX, prevY = endY;
        float margin = getWidth() + getHeight();
        float offLeft = -margin;
        float offRight = getWidth() + margin;
        float offBottom = getHeight() + margin;
        boolean prevWasOff = false;
        // The solid line starts after the current point, so the part already driven is not drawn.
        for (int i = curI + 1; i < nPts; i++) {
            float px = mapX(r.pts[i * 2 + 1], cx, left, ps, n);
            float py = mapY(r.pts[i * 2], cy, top, ps, n);
            // Points more than W+H beyond any side are skipped. When the route comes back into
            // range, a moveTo at the last skipped point restarts the line.
            boolean off = px < offLeft || px > offRight
                    || py < offLeft || py > offBottom;
            if (off) { prevWasOff = true; prevX = px; prevY = py; continue; }
            if (prevWasOff) { routePath.moveTo(prevX, prevY); prevWasOff = false; }
            if (i == lastI || Math.abs(px - prevX) >= 3f || Math.abs(py - prevY) >= 3f) {
                routePath.lineTo(px, py);
                prevX = px; prevY = py;
            }
        }
        routeOut.setColor(Main.LIGHT ? 0x66000000 : 0xCC0D0E11);
        routeIn.setColor(Main.RED);
        // The wide dark stroke goes first and the narrower red stroke goes over it, giving an
        // outlined line.
        canvas.drawPath(routePath, routeOut);
        canvas.drawPath(routePath, routeIn);

        // Waypoints, cameras and incidents are drawn as two circles each, an outer ring and a
        // coloured centre.
        if (!r.waypoints.isEmpty()) {
            destPin.setStyle(Paint.Style.FILL);
            for (int j = 0; j < r.waypoints.size(); j++) {
                Nav.Place w = r.waypoints.get(j);
                float wx = mapX(w.lon, cx, left, ps, n);
                float wy = mapY(w.lat, cy, top, ps, n);
                destPin.setColor(0xFFFFFFFF);
                canvas.drawCircle(wx, wy, 7.5f * scale, destPin);
                destPin.setColor(0xFFF5A623);
                canvas.drawCircle(wx, wy, 4.8f * scale, destPin);
            }
        }
        if (!r.cameras.isEmpty()) {
            destPin.setStyle(Paint.Style.FILL);
            for (int j = 0; j < r.cameras.size(); j++) {
                Nav.Camera cam = r.cameras.get(j);
                float cxp = mapX(cam.lon, cx, left, ps, n);
                float cyp = mapY(cam.lat, cy, top, ps, n);
                destPin.setColor(0xFFFFFFFF);
                canvas.drawCircle(cxp, cyp, 6f * scale, destPin);
                destPin.setColor(0xFFE63946);
                canvas.drawCircle(cxp, cyp, 3.8f * scale, destPin);
            }
        }
        if (!r.incidents.isEmpty()) {
            destPin.setStyle(Paint.Style.FILL);
            for (int j = 0; j < r.incidents.size(); j++) {
                Nav.Incident inc = r.incidents.get(j);
                float icx = mapX(inc.lon, cx, left, ps, n);
                float icy = mapY(inc.lat, cy, top, ps, n);
                destPin.setColor(0xFF1A1D24);
                canvas.drawCircle(icx, icy, 7f * scale, destPin);
                // Categories 8 and 1 get the red centre, and every other category gets amber.
                destPin.setColor((inc.category == 8 || inc.category == 1)
                        ? 0xFFE63946 : 0xFFF5A623);
                canvas.drawCircle(icx, icy, 4.5f * scale, destPin);
            }
        }
        // The destination pin is drawn last, so it sits above every other route mark.
        float dx = mapX(r.destLon, cx, left, ps, n);
        float dy = mapY(r.destLat, cy, top, ps, n);
        destPin.setStyle(Paint.Style.FILL);
        destPin.setColor(0xFFFFFFFF);
        canvas.drawCircle(dx, dy, 10 * scale, destPin);
        destPin.setColor(Main.RED);
        canvas.drawCircle(dx, dy, 6.5f * scale, destPin);
    }

    private Bitmap get(int z, int x, int y, int layer) {
        // File tiles use provider 0 in their key. Base and label tiles use the current provider,
        // so a provider change requests new keys.
        return getKeyed(key(layer, layer == L_FILE ? 0 : provider, z, x, y));
    }

    private Bitmap getTraffic(int z, int x, int y, int epoch) {
        // The epoch takes the place of the provider in the key. When the epoch changes, the key
        // changes and the traffic tile is fetched again.
        return getKeyed(key(L_TRAFFIC, epoch, z, x, y));
    }

    private Bitmap getKeyed(final long k) {
        // On a miss, the key is queued at most once while it is pending or marked failed, and null
        // is returned so the caller draws a placeholder.
        Bitmap hit = mem.get(k);
        if (hit != null) return hit;
        synchronized (queue) {
            if (!pending.contains(k) && !failed.contains(k)) {
                pending.add(k);
                // addFirst with removeFirst gives LIFO order, so tiles for the current view are
                // fetched before older requests.
                queue.addFirst(k);
                if (workers < 2) { workers++; new Thread(worker).start(); }
            }
        }
        return null;
    }
    /* ── Tráfico en vivo ──
       Capa opcional SOBRE las teselas base. URL propia con {z} {x} {y}
       (traffic_url) o, si no hay, TomTom con la clave de Ajustes. */
    public String trafficTpl() {
        // Returns null when traffic is off, or when there is neither a custom template nor a key
        // for the built-in service.
        if (sp == null || !sp.getBoolean("map_traffic", false)) return null;
        String u = sp.getString("traffic_url", "").trim();
        if (u.length() > 0) return u;
        String k = sp.getString("tomtom_key", "").trim();
        if (k.length() == 0) return null;
        try {
            // The key is URL-encoded before it goes into the query string.
            String key = java.net.URLEncoder.encode(k, "UTF-8");
            return "https://api.tomtom.com/traffic/map/4/tile/flow/"
                    + (Main.LIGHT ? "relative0" : "relative0-dark")
                    + "/{z}/{x}/{y}.png?tileSize=256&key=" + key;
        } catch (Throwable e) { return null; }
    }

    private int currentTrafficEpoch() {
        // Changes every 4 minutes and whenever clearTrafficCache runs. The & 7 keeps it within the
        // 3 key bits, so values repeat after 8 steps.
        return (int) ((trafficGen + System.currentTimeMillis() / TRAFFIC_TTL_MS) & 7);
    }

    private Bitmap fetchTrafficTile(int z, int x, int y) {
        String tpl = trafficTpl();
        if (tpl == null) return null;
        // The template's hash, cut to 16 bits, is part of the file name, so changing the traffic
        // URL or key does not reuse old files.
        int tplKey = tpl.hashCode() & 0xFFFF;
        File f = new File(dir, "tr_" + (Main.LIGHT ? "l" : "d")
                + "_" + tplKey + "_" + z + "_" + x + "_" + y + ".png");
        long now = System.currentTimeMillis();
        // A file younger than the TTL is reused. The absolute difference means a clock set
        // backwards still gives a finite age.
        if (f.exists() && Math.abs(now - f.lastModified())
                < TRAFFIC_TTL_MS) {
            Bitmap cached = BitmapFactory.decodeFile(f.getAbsolutePath());
            if (cached != null) return cached;
        }
        // When offline, a stale traffic tile is simply not shown instead of being downloaded.
        if (offline()) return null;
        try {
            String url = tpl.replace("{z}", String.valueOf(z))
                    .replace("{x}", String.valueOf(x))
                    .replace("{y}", String.valueOf(y));
            byte[] data = Net.get(url, 6000);
            Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bmp != null) {
                FileOutputStream out = new FileOutputStream(f);
                try { out.write(data); } finally { out.close(); }
                return bmp;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }
    /** Reintenta una tesela fallida: a los 15 s, o a los 60 s si ya se
     *  dieron dos vueltas por las fuentes sin respuesta. */
    private void retryLater(final long k) {
        // While the key is in failed, getKeyed will not queue it again.
        synchronized (queue) { failed.add(k); }
        // Once the delay ends, the key is unblocked and a redraw requests it again. The longer
        // delay applies once rotation has gone through the providers twice.
        ui.postDelayed(new Runnable() { public void run() {
            synchronized (queue) { failed.remove(k); }
            invalidate();
        }}, rounds >= 2 ? 60000 : 15000);
        trimDisk();
    }

    /** Si el caché pasa de 60 MB, borra lo más viejo hasta ~45 MB.
     *  Una vez cada 10 min a lo sumo. */
    private void trimDisk() {
        final long now = System.currentTimeMillis();
        // Runs at most once every 10 minutes. lastTrim is set before the thread starts, so calls
        // in quick succession do not start several scans.
        if (now - lastTrim < 10 * 60000) return;
        lastTrim = now;
        new Thread(new Runnable() { public void run() {
            File[] all = dir.listFiles();
            if (all == null) return;
            long total = 0;
            for (File f : all) total += f.length();
            // 60L << 20 is 60 MiB. Below that, nothing is deleted.
            if (total < 60L << 20) return;
            // Sorted by modification time, oldest first. The explicit comparison avoids the
            // overflow of casting a long difference to int.
            Arrays.sort(all, new Comparator<File>() {
                public int compare(File a, File b) {
                    long d = a.lastModified() - b.lastModified();
                    return d > 0 ? 1 : d < 0 ? -1 : 0;
                }});
            for (File f : all) {
                // Deleting stops once the total drops below 45 MiB.
                if (total < 45L << 20) break;
                total -= f.length();
                f.delete();
            }
        }}).start();
    }
}

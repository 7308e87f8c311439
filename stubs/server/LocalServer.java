/*
 * Local stand-in for the online services the launcher calls, in one plain Java file: map tiles
 * (a PNG drawn from the tile's z/x/y), weather in Open-Meteo's shape computed from the asked
 * coordinates and date, reverse geocoding in BigDataCloud's shape, releases (GitHub's
 * releases/latest and update.json, with the APKs of a folder) and the .map download index with
 * Range resume. It answers plain HTTP, both to direct requests (the custom tile or traffic
 * templates of the app's map settings) and as an HTTP proxy for the fixed hostnames of the code;
 * an HTTPS tunnel (CONNECT) is answered by TLS with the certificate of localserver.p12, made in
 * the folder at the first start for the fixed hostnames (password "changeit"), which a client
 * trusts through -Djavax.net.ssl.trustStore.
 *
 *     java stubs/server/LocalServer.java [port] [folder]
 *
 * The folder holds apk/BribeLia-<version>.apk (the newest is the release) and maps/ (folders of
 * .map files, listed as the download server's index).
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class LocalServer {
    static File root;
    static final Pattern TILE = Pattern.compile(".*?/(\\d+)/(\\d+)/(\\d+)(\\.png)?$");
    static final Pattern APK = Pattern.compile("BribeLia-(\\d+(\\.\\d+)*)\\.apk");
    /** The hostnames that the app's code names, all in the one certificate. */
    static final String HOSTS = "github.com,api.github.com,raw.githubusercontent.com,cdn.jsdelivr.net,api.open-meteo.com,"
            + "api.bigdatacloud.net,download.mapsforge.org,server.arcgisonline.com,tile.openstreetmap.de,"
            + "a.tile.openstreetmap.fr,tile-a.openstreetmap.fr,a.tile.opentopomap.org,tile.openstreetmap.org,api.tomtom.com";
    static SSLSocketFactory tls;

    public static void main(String[] a) throws Exception {
        int port = a.length > 0 ? Integer.parseInt(a[0]) : 8080;
        root = new File(a.length > 1 ? a[1] : ".");
        tls = tls(new File(root, "localserver.p12"));
        ServerSocket ss = new ServerSocket(port);
        System.out.println("Listening on port " + ss.getLocalPort() + ", files from " + root.getAbsolutePath());
        while (true) {
            Socket s = ss.accept();
            new Thread(() -> serve(s)).start();
        }
    }

    static void serve(Socket s) {
        try (Socket c = s) {
            InputStream in = new BufferedInputStream(c.getInputStream());
            String first = line(in);
            if (first == null) return;
            Map<String, String> head = new HashMap<>();
            for (String l; (l = line(in)) != null && !l.isEmpty(); ) {
                int i = l.indexOf(':');
                if (i > 0) head.put(l.substring(0, i).trim().toLowerCase(Locale.ROOT), l.substring(i + 1).trim());
            }
            String[] req = first.split(" ");
            OutputStream out = c.getOutputStream();
            System.out.println(first);
            if (req[0].equals("CONNECT")) {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                // TLS is ended here and the request is answered locally, instead of being
                // tunnelled to the named host as a real proxy does for CONNECT.
                SSLSocket t = (SSLSocket) tls.createSocket(c, null, true);
                t.setUseClientMode(false);
                serve(t);
                return;
            }
            URI u = new URI(req[1]);
            answer(out, u.getRawPath(), query(u.getRawQuery()), head);
        } catch (Exception e) {
            System.err.println(e);
        }
    }

    static void answer(OutputStream out, String path, Map<String, String> q, Map<String, String> head) throws Exception {
        Matcher t = TILE.matcher(path);
        if (path.equals("/v1/forecast")) {
            send(out, 200, "application/json", weather(q).getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/data/reverse-geocode")) {
            double lat = Double.parseDouble(q.get("latitude")), lon = Double.parseDouble(q.get("longitude"));
            // City is always empty and locality is the coordinates to one decimal, for example
            // 40.4°N 3.7°W for 40.41, -3.7, whereas BigDataCloud answers with place names.
            send(out, 200, "application/json", String.format(Locale.US, "{\"city\":\"\",\"locality\":\"%.1f°%s %.1f°%s\"}",
                    Math.abs(lat), lat < 0 ? "S" : "N", Math.abs(lon), lon < 0 ? "W" : "E").getBytes(StandardCharsets.UTF_8));
        } else if (path.endsWith("/releases/latest") || path.endsWith("/update.json")) {
            File apk = newestApk();
            String version = apk == null ? null : apkVersion(apk);
            // GitHub's releases/latest answer has many more fields, such as the assets; this one
            // has only tag_name and body.
            String json = version == null ? null : path.endsWith("/update.json")
                    ? "{\"version\":\"" + version + "\",\"notes\":\"- " + apk.getName() + "\"}"
                    : "{\"tag_name\":\"v" + version + "\",\"body\":\"- " + apk.getName() + "\"}";
            if (json == null) send(out, 404, "text/plain", new byte[0]);
            else send(out, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
        } else if (path.endsWith(".apk")) {
            file(out, new File(new File(root, "apk"), path.substring(path.lastIndexOf('/') + 1)), head);
        } else if (path.startsWith("/maps/v5/")) {
            File f = new File(new File(root, "maps"), URLDecoder.decode(path.substring(9), "UTF-8"));
            if (f.isDirectory()) send(out, 200, "text/html; charset=utf-8", index(f).getBytes(StandardCharsets.UTF_8));
            else file(out, f, head);
        } else if (t.matches()) {
            int z = Integer.parseInt(t.group(1));
            boolean yx = path.contains("/tile/");
            send(out, 200, "image/png", tile(z, Integer.parseInt(t.group(yx ? 3 : 2)), Integer.parseInt(t.group(yx ? 2 : 3))));
        } else {
            send(out, 404, "text/plain", new byte[0]);
        }
    }

    /** The server's key and certificate for the fixed hostnames, made with the JDK's keytool when missing. */
    static SSLSocketFactory tls(File p12) throws Exception {
        char[] pass = "changeit".toCharArray();
        if (!p12.isFile()) {
            new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "local",
                    "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=LocalServer",
                    "-ext", "SAN=dns:" + HOSTS.replace(",", ",dns:"), "-storetype", "PKCS12", "-keystore", p12.getPath(),
                    "-storepass", "changeit").inheritIO().start().waitFor();
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(p12)) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext sc = SSLContext.getInstance("TLS");
        sc.init(kmf.getKeyManagers(), null, null);
        return sc.getSocketFactory();
    }

    /** A tile coloured from its coordinates, with its edges and its z/x/y written on it. */
    static byte[] tile(int z, int x, int y) throws IOException {
        BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor(((x * 7 + y * 13) % 32) / 32f, .25f, .9f));
        g.fillRect(0, 0, 256, 256);
        g.setColor(Color.DARK_GRAY);
        g.drawRect(0, 0, 255, 255);
        g.drawString(z + "/" + x + "/" + y, 8, 20);
        g.dispose();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }

    /**
     * Temperatures from latitude, day of the year and hour; the weather code from the place and
     * the day; Fahrenheit and mph when asked.
     */
    static String weather(Map<String, String> q) {
        double lat = Double.parseDouble(q.get("latitude")), lon = Double.parseDouble(q.get("longitude"));
        boolean f = "fahrenheit".equals(q.get("temperature_unit"));
        // Every variable is returned whatever the request lists, unlike Open-Meteo, which returns
        // only the variables asked for. forecast_days falls back to 5 here rather than
        // Open-Meteo's 7.
        int days = Integer.parseInt(q.getOrDefault("forecast_days", "5"));
        // Times are solar time, UTC shifted by longitude/15 hours (-3.7 gives about -15 minutes),
        // whereas Open-Meteo gives UTC unless a timezone is asked for.
        LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC).plusSeconds((long) (lon / 15 * 3600));
        LocalDate d0 = now.toLocalDate();
        int[] codes = {0, 1, 2, 3, 45, 51, 61, 80, 71, 95};
        StringBuilder ht = new StringBuilder(), htp = new StringBuilder(), hc = new StringBuilder(),
                hr = new StringBuilder(), hd = new StringBuilder(), dt = new StringBuilder(), dmax = new StringBuilder(),
                dmin = new StringBuilder(), dc = new StringBuilder(), dr = new StringBuilder();
        for (int d = 0; d < days; d++) {
            LocalDate day = d0.plusDays(d);
            int code = codes[Math.floorMod((int) Math.round(lat * 10) * 31 + (int) Math.round(lon * 10) * 17 + day.getDayOfYear(), codes.length)];
            // Every hour of a day carries that day's code and rain chance.
            int rain = code >= 51 ? 60 + code % 40 : code % 4 * 5;
            double hi = -1e9, lo = 1e9;
            for (int h = 0; h < 24; h++) {
                double c = temp(lat, day.getDayOfYear(), h);
                hi = Math.max(hi, c);
                lo = Math.min(lo, c);
                sep(ht, htp, hc, hr, hd);
                ht.append(String.format(Locale.US, "\"%sT%02d:00\"", day, h));
                htp.append(unit(c, f));
                hc.append(code);
                hr.append(rain);
                hd.append(h >= 7 && h < 20 ? 1 : 0);
            }
            sep(dt, dmax, dmin, dc, dr);
            dt.append('"').append(day).append('"');
            dmax.append(unit(hi, f));
            dmin.append(unit(lo, f));
            dc.append(code);
            dr.append(rain);
        }
        int code0 = Integer.parseInt(dc.toString().split(",")[0]);
        double c = temp(lat, d0.getDayOfYear(), now.getHour());
        // Wind is converted to mph whenever Fahrenheit is asked for, while Open-Meteo takes the
        // wind unit from its own wind_speed_unit parameter.
        return String.format(Locale.US, "{\"current\":{\"time\":\"%sT%02d:00\",\"temperature_2m\":%s,\"weather_code\":%d,"
                + "\"is_day\":%d,\"apparent_temperature\":%s,\"relative_humidity_2m\":%d,\"wind_speed_10m\":%.1f},"
                + "\"hourly\":{\"time\":[%s],\"temperature_2m\":[%s],\"weather_code\":[%s],\"precipitation_probability\":[%s],\"is_day\":[%s]},"
                + "\"daily\":{\"time\":[%s],\"weather_code\":[%s],\"temperature_2m_max\":[%s],\"temperature_2m_min\":[%s],"
                + "\"precipitation_probability_max\":[%s]}}",
                d0, now.getHour(), unit(c, f), code0, now.getHour() >= 7 && now.getHour() < 20 ? 1 : 0, unit(c - 2, f),
                50 + code0 % 40, (f ? 0.621371 : 1) * (5 + Math.abs(lon) % 20), ht, htp, hc, hr, hd, dt, dc, dmax, dmin, dr);
    }

    static double temp(double lat, int doy, int hour) {
        double season = Math.cos((doy - 200) / 365.0 * 2 * Math.PI) * Math.signum(lat) * Math.min(12, Math.abs(lat) / 4);
        return 28 - Math.abs(lat) * 0.4 + season + 5 * Math.sin((hour - 9) / 24.0 * 2 * Math.PI);
    }

    static String unit(double c, boolean f) {
        return String.format(Locale.US, "%.1f", f ? c * 9 / 5 + 32 : c);
    }

    static void sep(StringBuilder... b) {
        for (StringBuilder s : b) if (s.length() > 0) s.append(',');
    }

    /** The folder as rows of the download server's index: link, date and size ("-" for folders). */
    static String index(File dir) {
        StringBuilder b = new StringBuilder("<html><body><table>\n");
        File[] list = dir.listFiles();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        for (File f : list != null ? list : new File[0]) {
            String name = f.getName() + (f.isDirectory() ? "/" : "");
            long n = f.length();
            String size = f.isDirectory() ? "-" : n >= 1 << 30 ? n / (1 << 30) + "G" : n >= 1 << 20 ? n / (1 << 20) + "M"
                    : n >= 1 << 10 ? n / (1 << 10) + "K" : String.valueOf(n);
            b.append("<tr><td><a href=\"").append(name).append("\">").append(name).append("</a></td><td align=\"right\">")
                    .append(df.format(new Date(f.lastModified()))).append("  </td><td align=\"right\">").append(size)
                    .append("</td></tr>\n");
        }
        return b.append("</table></body></html>\n").toString();
    }

    /** A file, whole or from the asked offset on (Range: bytes=N-), with an ETag for If-Range. */
    static void file(OutputStream out, File f, Map<String, String> head) throws IOException {
        if (!f.isFile()) {
            send(out, 404, "text/plain", new byte[0]);
            return;
        }
        long len = f.length(), from = 0;
        String etag = "\"" + len + "-" + f.lastModified() + "\"", range = head.get("range"), ifRange = head.get("if-range");
        if (range != null && range.startsWith("bytes=") && (ifRange == null || ifRange.equals(etag))) {
            // Only the start of the range is read, so bytes=0-99 gets the whole file with 200,
            // where the HTTP range rules would send just bytes 0 to 99.
            from = Long.parseLong(range.substring(6, range.indexOf('-')));
            if (from >= len) {
                out.write(("HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */" + len
                        + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                return;
            }
        }
        out.write(((from > 0 ? "HTTP/1.1 206 Partial Content\r\nContent-Range: bytes " + from + "-" + (len - 1) + "/" + len + "\r\n"
                : "HTTP/1.1 200 OK\r\n") + "Content-Type: application/octet-stream\r\nContent-Length: " + (len - from)
                + "\r\nETag: " + etag + "\r\nAccept-Ranges: bytes\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        try (RandomAccessFile r = new RandomAccessFile(f, "r")) {
            r.seek(from);
            byte[] buf = new byte[65536];
            for (int n; (n = r.read(buf)) > 0; ) out.write(buf, 0, n);
        }
    }

    static File newestApk() {
        File[] list = new File(root, "apk").listFiles((d, n) -> APK.matcher(n).matches());
        File best = null;
        for (File f : list != null ? list : new File[0]) {
            if (best == null || compare(apkVersion(f), apkVersion(best)) > 0) best = f;
        }
        return best;
    }

    static String apkVersion(File f) {
        Matcher m = APK.matcher(f.getName());
        return m.matches() ? m.group(1) : "0";
    }

    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i]) : 0, q = i < y.length ? Integer.parseInt(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    static void send(OutputStream out, int code, String type, byte[] body) throws IOException {
        out.write(("HTTP/1.1 " + code + (code == 200 ? " OK" : " Not Found") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(body);
    }

    static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String p : raw.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(p.substring(0, i), "UTF-8"), URLDecoder.decode(p.substring(i + 1), "UTF-8"));
        }
        return q;
    }

    static String line(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int c; (c = in.read()) != -1; ) {
            if (c == '\n') return b.toString().trim();
            b.append((char) c);
        }
        return b.length() > 0 ? b.toString() : null;
    }
}

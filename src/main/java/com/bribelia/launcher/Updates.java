/*
 * Finds the newest published release and decides whether it is newer than the installed build.
 * check() starts a worker thread that asks the releases API first and the update.json mirrors only
 * when that call throws. Every version passes through safeVersion, and links() builds the download
 * URLs from it. The highest version by compare() reaches the Listener on that worker thread. The
 * "launcher" preferences hold the time and version of the last answer, plus a donation link that
 * fromJson may store and donateUrl later reads.
 */
package com.bribelia.launcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Update checker for BribeLia.
 *
 * Strategy, most-reliable source first:
 *   1. GitHub Releases JSON API.
 *   2. update.json over several mirrors (raw.githubusercontent, jsDelivr,
 *      jsDelivr http). The NEWEST version found is returned, so a stale
 *      mirror can never hide a release that another mirror already sees.
 */
public class Updates {

    // Repository coordinates.
    public static final String OWNER = "example-dev";
    public static final String REPO  = "BribeLia";
    public static final String REPO_URL = "https://github.com/" + OWNER + "/" + REPO;
    public static final String RELEASES_URL = REPO_URL + "/releases/latest";
    public static final String ISSUES_URL   = REPO_URL + "/issues";
    /** Fallback donation link. */
    public static final String DONATE_DEFAULT = REPO_URL + "#-apoya-el-proyecto";

    /** Prefix of the APK download URL; the version follows. */
    static final String APK_PREFIX = REPO_URL + "/releases/download/v";

    /** Mirrors of update.json. */
    static final String[] JSON_URLS = {
            "https://raw.githubusercontent.com/" + OWNER + "/" + REPO + "/main/update.json",
            "https://cdn.jsdelivr.net/gh/" + OWNER + "/" + REPO + "@main/update.json",
            "http://cdn.jsdelivr.net/gh/" + OWNER + "/" + REPO + "@main/update.json"
    };

    /**
     * Diagnostics of the last check. lastError holds the full exception text of the most recent
     * failing source and is only overwritten by another failure. lastReport holds one "label:
     * version" or "label: short error" line per source queried.
     */
    static String lastError = "";
    static String lastReport = "";

    /**
     * Called from the worker thread started by check, not from the caller's thread, so a listener
     * touching views has to move to the UI thread itself.
     */
    public interface Listener {
        /** release is null when there is no update or every source failed;
         *  error is null unless every source failed. */
        void onResult(Release release, String error);
    }

    /**
     * Both producers run safeVersion before links(), so version, apkUrl and pageUrl always agree.
     */
    public static class Release {
        public String version;
        public String apkUrl;
        public String notes = "";   // light markdown: "- " bullets, #, **bold**
        public String pageUrl = RELEASES_URL;
        public String source;       // which source reported this release
    }

    /**
     * Matches substrings of toString() in a fixed order, so an SSL text that also contains "HTTP "
     * is still reported as an encryption problem. For a message ending in "HTTP 404", it returns
     * "HTTP 404".
     */
    static String shortErr(Throwable e) {
        String s = String.valueOf(e);
        if (s.contains("SSL") || s.contains("andshake")) return "cifrado no compatible";
        if (s.contains("UnknownHost")) return "sin internet";
        if (s.contains("imeout")) return "tiempo agotado";
        if (s.contains("HTTP ")) return s.substring(s.indexOf("HTTP "));
        return "error de red";
    }

    /**
     * Only non-null links starting with one of the four prefixes pass. The repository prefix also
     * covers DONATE_DEFAULT, and an empty string fails.
     */
    static boolean trustedDonate(String u) {
        return u != null && (
                u.startsWith("https://ko-fi.com/")
             || u.startsWith("https://github.com/sponsors/")
             || u.startsWith("https://www.paypal.com/")
             || u.startsWith(REPO_URL));
    }

    // ── Public helpers ─────────────────────────────────────────────────

    /** Saved donation link if it is trusted, otherwise the fixed default. */
    public static String donateUrl(Context ctx) {
        String saved = ctx.getSharedPreferences("launcher", Context.MODE_PRIVATE)
                .getString("donate_url", "");
        return trustedDonate(saved) ? saved : DONATE_DEFAULT;
    }

    /**
     * Any lookup failure yields "0", which compare ranks below every version that has a non-zero
     * block.
     */
    public static String currentVersion(Context ctx) {
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            return pi.versionName;
        } catch (Throwable t) {
            return "0";
        }
    }

    /** Whether the app seems to come from F-Droid/IzzyOnDroid/Neo Store,
     *  in which case IT is the one that tells when there are updates. */
    public static boolean fromFdroid(Context ctx) {
        String ins = installer(ctx);
        if (ins == null) return false;
        ins = ins.toLowerCase(Locale.US);
        return ins.contains("fdroid") || ins.contains("droidify")
                || ins.contains("neostore") || ins.contains("foxydroid")
                || ins.contains("izzy");
    }

    /** Package of the app that installed this one, or null. */
    static String installer(Context ctx) {
        try {
            return ctx.getPackageManager().getInstallerPackageName(ctx.getPackageName());
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Unlike fromFdroid, it matches without lowercasing. Every non-null installer that is not
     * recognised falls through to the combined label.
     */
    public static String storeName(Context ctx) {
        String ins = installer(ctx);
        if (ins == null) return "tu tienda de apps";
        if (ins.contains("droidify")) return "Droid-ify";
        if (ins.contains("neostore") || ins.contains("machiav3lli")) return "Neo Store";
        return "F-Droid / IzzyOnDroid";
    }

    // ── Detection ──────────────────────────────────────────────────────

    public static void check(Context ctx, Listener cb) {
        new Thread(new Runnable() {
            public void run() {
                Release best = null;
                StringBuilder report = new StringBuilder();
                String[] labels = {"GitHub", "GitHub (raw)", "jsDelivr", "jsDelivr (http)"};

                // Indexes: 0 = API; 1..N = mirrors. ALL are queried and finally
                // the newest is used: one stale update.json must not conceal a
                // release that another source already knows about.
                // If at least one https source answered, the plaintext one is not queried.
                boolean secureOk = false;
                // i runs up to JSON_URLS.length inclusive. Index 0 is the API and index i maps to
                // JSON_URLS[i-1], so labels needs one entry more than JSON_URLS.
                for (int i = 0; i <= JSON_URLS.length; i++) {
                    boolean plain = i > 0 && JSON_URLS[i - 1].startsWith("http:");
                    // The plain http mirror is tried only while no https source has produced a
                    // release.
                    if (plain && secureOk) continue;
                    Release r = null;
                    try {
                        r = (i == 0) ? fromApi() : fromJson(ctx, JSON_URLS[i - 1]);
                    } catch (Throwable t) {
                        lastError = labels[i] + ": " + t;
                        report.append(labels[i]).append(": ").append(shortErr(t)).append('\n');
                    }
                    if (r == null) continue;
                    if (!plain) secureOk = true;
                    report.append(labels[i]).append(": ").append(r.version).append('\n');
                    // Only a strictly greater version replaces best, so ties keep the earlier
                    // source. For example, if the raw mirror says 6.9 and jsDelivr says 6.10,
                    // compare returns 1 and jsDelivr wins.
                    if (best == null || compare(r.version, best.version) > 0) {
                        best = r;
                        best.source = labels[i];
                    }
                    // Because of this break, the mirrors are consulted only when the API call
                    // threw.
                    if (i == 0) break; // the API answered, mirrors are not needed
                }
                lastReport = report.toString().trim();

                SharedPreferences p = ctx.getSharedPreferences("launcher", Context.MODE_PRIVATE);
                // If no source answered, the listener gets the last recorded error and the
                // preferences stay untouched.
                if (best == null) {
                    cb.onResult(null, lastError);
                    return;
                }
                // Track when the check ran and the newest version seen.
                p.edit().putLong("upd_last", System.currentTimeMillis())
                        .putString("upd_latest", best.version).apply();

                // An equal or older version yields (null, null), which means up to date rather
                // than failure.
                cb.onResult(compare(best.version, currentVersion(ctx)) > 0 ? best : null, null);
            }
        }).start();
    }

    /**
     * A tag such as "v6.7" becomes "6.7". A malformed tag throws, and check treats this source as
     * failed.
     */
    private static Release fromApi() throws Exception {
        byte[] raw = Net.get("https://api.github.com/repos/" + OWNER + "/" + REPO + "/releases/latest", 10000);
        JSONObject j = new JSONObject(new String(raw, "UTF-8"));
        Release r = new Release();
        r.version = safeVersion(j.getString("tag_name"));
        r.notes = j.optString("body", "");
        links(r);
        return r;
    }

    /**
     * The donation preference is updated even when this mirror's release is not the one finally
     * chosen.
     */
    private static Release fromJson(Context ctx, String url) throws Exception {
        byte[] raw = Net.get(url, 10000);
        JSONObject j = new JSONObject(new String(raw, "UTF-8"));
        Release r = new Release();
        r.version = safeVersion(j.getString("version"));
        r.notes = j.optString("notes", "");
        links(r);
        String d = j.optString("donate_url", "");
        // Only a donation that came via HTTPS can overwrite the known one.
        if (url.startsWith("https://") && trustedDonate(d)) {
            ctx.getSharedPreferences("launcher", Context.MODE_PRIVATE)
                    .edit().putString("donate_url", d).apply();
        }
        return r;
    }

    /** A well-mannered version: up to 4 blocks of up to 4 digits each, so a
     *  version cannot inject anything into the URLs built from it. */
    static String safeVersion(String raw) throws Exception {
        // "v6.10.2" passes as "6.10.2". "6.7-beta", a five-block "1.2.3.4.5", a block of five
        // digits, and input left empty after stripping all throw.
        String v = clean(raw);
        if (!v.matches("\\d{1,4}(\\.\\d{1,4}){0,3}")) throw new Exception("versión no válida");
        return v;
    }

    /**
     * Both URLs embed the version verbatim. For 6.7, the APK path ends in
     * /releases/download/v6.7/BribeLia-6.7.apk.
     */
    static void links(Release r) {
        r.pageUrl = REPO_URL + "/releases/tag/v" + r.version;
        r.apkUrl = APK_PREFIX + r.version + "/BribeLia-" + r.version + ".apk";
    }

    /** Strips leading non-digits: v6.7 -> 6.7 */
    static String clean(String v) {
        // Only a leading run is removed, so "6.7-beta" keeps its suffix and an all-letter input
        // ends up empty.
        v = v.trim();
        while (v.length() > 0 && !Character.isDigit(v.charAt(0))) v = v.substring(1);
        return v;
    }

    /** >0 si a es mayor que b. Compara bloque a bloque: 6.10 > 6.9 */
    public static int compare(String a, String b) {
        // Splitting on non-digit runs turns "6.10" into [6, 10] and "6.9" into [6, 9]. Missing or
        // empty blocks count as 0, so "6.7" equals "6.7.0".
        String[] pa = clean(a).split("[^0-9]+"), pb = clean(b).split("[^0-9]+");
        int n = Math.max(pa.length, pb.length);
        for (int i = 0; i < n; i++) {
            int x = i < pa.length && pa[i].length() > 0 ? Integer.parseInt(pa[i]) : 0;
            int y = i < pb.length && pb[i].length() > 0 ? Integer.parseInt(pb[i]) : 0;
            if (x != y) return x > y ? 1 : -1;
        }
        return 0;
    }

    /** Release notes: strips Markdown into plain text. */
    public static String plain(String md) {
        // Works line by line after dropping carriage returns. The image pattern runs before the
        // link pattern, so "![alt](x)" vanishes instead of leaving "!alt", and links keep only
        // their text. For example, "- **Faster** start" becomes "• Faster start".
        if (md == null) return "";
        StringBuilder sb = new StringBuilder();
        for (String line : md.replace("\r", "").split("\n")) {
            line = line.replaceAll("^#+\\s*", "")
                    .replaceAll("\\*\\*|__|`", "")
                    .replaceAll("!\\[[^\\]]*\\]\\([^)]*\\)", "")
                    .replaceAll("\\[([^\\]]*)\\]\\([^)]*\\)", "$1");
            if (line.trim().startsWith("- ") || line.trim().startsWith("* "))
                line = "• " + line.trim().substring(2);
            sb.append(line).append('\n');
        }
        return sb.toString().trim();
    }
}

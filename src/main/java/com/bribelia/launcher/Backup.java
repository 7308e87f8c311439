/*
 * Saves the "launcher" SharedPreferences, plus an optional custom car photo, as one JSON text and
 * restores it later. build turns each kept preference into a typed entry, and save/writeFile write
 * that text through a temporary file, first to <volume>/BribeLia and then to the app folder on the
 * same volume. auto runs build once and saves the result to the primary storage and to each volume
 * that removable finds. find collects candidate folders, reads a summary of each matching file
 * with peek and sorts the summaries newest first; apply then replaces the preferences from the
 * chosen text. The SKIP prefixes are left out on export and left untouched on import.
 */
package com.bribelia.launcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Copias de seguridad de todos los ajustes en un .json portable.
 * Se guardan en la memoria principal y en las memorias extraíbles que se
 * encuentren, y se restauran desde cualquiera de ellas.
 */
public class Backup {

    /**
     * PREFIX and EXT build the file names here and also decide which files find and walk treat as
     * backups.
     */
    static final String PREFIX = "BribeLia-backup";
    static final String EXT = ".json";
    /**
     * The automatic copy has a fixed name, so each run replaces the previous automatic copy on
     * that volume.
     */
    static final String AUTO = PREFIX + "-auto" + EXT;
    /**
     * apply refuses files whose "format" is higher than this value. A file with no "format" field
     * counts as 1.
     */
    static final int FORMAT = 1;

    // Prefijos de claves que no se exportan ni se restauran.
    static final String[] SKIP = {"map_dl_", "map_file", "map_provider", "upd_last",
            "sim_screen", "city_key", "city_name", "opens", "donate_url", "backup_",
            "first_use", "enjoy_"};

    /**
     * Matching is by prefix, not equality, so any key that merely begins with one of these strings
     * is excluded too.
     */
    static boolean skip(String key) {
        for (String p : SKIP) if (key.startsWith(p)) return true;
        return false;
    }

    // ---- el JSON ----

    // La foto en base64 se reutiliza mientras el archivo no cambie de fecha.
    private static String photoCache;
    /**
     * The cache is shared by all calls and guarded by synchronized(Backup.class) in build. -1
     * means no photo has been encoded yet.
     */
    private static long photoStamp = -1;

    /** El JSON completo con los ajustes y, si cabe, la foto. */
    static String build(Context c) throws Exception {
        // The same preferences file is read by apply and BootReceiver.
        SharedPreferences p = c.getSharedPreferences("launcher", Context.MODE_PRIVATE);
        JSONObject root = new JSONObject();
        root.put("app", "BribeLia");
        root.put("format", FORMAT);
        root.put("version", Updates.currentVersion(c));
        root.put("created", System.currentTimeMillis());
        root.put("device", (Build.MANUFACTURER + " " + Build.MODEL).trim());
        root.put("api", Build.VERSION.SDK_INT);
        JSONObject prefs = new JSONObject();
        for (Map.Entry<String, ?> e : p.getAll().entrySet()) {
            String k = e.getKey();
            Object v = e.getValue();
            // Null keys, null values and excluded keys are dropped. Values of any type not handled
            // below are dropped by the final else.
            if (k == null || v == null || skip(k)) continue;
            JSONObject o = new JSONObject();
            // Each value is stored as {"t": tag, "v": value} so apply can call the matching typed
            // put. Plain JSON numbers could not tell an int from a long or a float.
            if (v instanceof String) o.put("t", "s").put("v", v);
            else if (v instanceof Boolean) o.put("t", "b").put("v", v);
            else if (v instanceof Integer) o.put("t", "i").put("v", v);
            else if (v instanceof Long) o.put("t", "l").put("v", v);
            else if (v instanceof Float) {
                // NaN and infinite floats are left out of the backup entirely.
                if (Float.isNaN((Float) v) || Float.isInfinite((Float) v)) continue;
                // The float is stored as text and read back with Float.parseFloat. Storing it as a
                // JSON number would widen it to double, for example turning 0.1f into
                // 0.10000000149011612.
                o.put("t", "f").put("v", String.valueOf(v));
            } else if (v instanceof Set) {
                JSONArray a = new JSONArray();
                // Each element is turned into a string, and apply restores the set as a string
                // set.
                for (Object item : (Set<?>) v) a.put(String.valueOf(item));
                o.put("t", "ss").put("v", a);
            } else continue;
            prefs.put(k, o);
        }
        root.put("prefs", prefs);
        // La foto viaja dentro como base64; si pasa de 6 MB la copia se queda sin ella.
        File photo = new File(c.getFilesDir(), "car_custom.png");
        // An empty photo, or one of 6 MB or more, is left out, so readAll's 24 MB cap is never
        // reached here.
        if (photo.isFile() && photo.length() > 0 && photo.length() < 6L * 1024 * 1024) {
            // Solo se vuelve a codificar si ha cambiado la fecha del archivo.
            synchronized (Backup.class) {
                // The photo is re-encoded only when its modification time differs from the one
                // recorded with the cached text.
                if (photoCache == null || photoStamp != photo.lastModified()) {
                    photoCache = Base64.encodeToString(
                            readAll(new FileInputStream(photo)), Base64.NO_WRAP);
                    photoStamp = photo.lastModified();
                }
                root.put("photo", photoCache);
            }
        }
        return root.toString();
    }

    /** Todos los bytes de un stream (tope de seguridad de 24 MB). Cierra el stream. */
    static byte[] readAll(InputStream is) throws Exception {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int n;
            // Reading stops when read returns 0 or -1.
            while ((n = is.read(buf)) > 0) {
                b.write(buf, 0, n);
                // The size is checked after each chunk, so up to 24 MB plus one 16 KB buffer is
                // held before the exception is thrown.
                if (b.size() > 24 * 1024 * 1024) throw new Exception("archivo demasiado grande");
            }
            return b.toByteArray();
        } finally {
            // An error while closing is ignored, so it cannot replace the result or the original
            // exception.
            try { is.close(); } catch (Throwable ignored) { }
        }
    }

    // ---- dónde se guarda ----

    /** Nombre del archivo manual, con fecha (BribeLia-backup-2025-01-18-1032.json). */
    static String name() {
        // Locale.US keeps the digits ASCII on any device locale. The time is only to the minute,
        // so two manual copies made in the same minute share a name and the second replaces the
        // first.
        return PREFIX + "-" + new SimpleDateFormat("yyyy-MM-dd-HHmm", Locale.US).format(new Date()) + EXT;
    }

    /** La memoria principal del dispositivo. */
    static File primary() {
        return Environment.getExternalStorageDirectory();
    }

    /** Carpetas de archivos de la app en cada memoria que el sistema reconoce. */
    static File[] appDirs(Context c) {
        try {
            // getExternalFilesDirs is used from API 19 onward. Its entries can be null, so callers
            // check each one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                File[] dirs = c.getExternalFilesDirs(null);
                if (dirs != null) return dirs;
            }
            File one = c.getExternalFilesDir(null);
            return one != null ? new File[]{one} : new File[0];
        } catch (Throwable t) { return new File[0]; }
    }

    /**
     * A canonical path resolves links, so the same volume reached by two paths compares equal. If
     * that fails, the absolute path is used instead.
     */
    private static String canon(File f) {
        try { return f.getCanonicalPath(); } catch (Throwable t) { return f.getAbsolutePath(); }
    }

    /**
     * Memorias USB y tarjetas distintas de la principal: las que el sistema
     * declara (por sus carpetas de app) más candidatos por nombre en los
     * puntos de montaje habituales.
     */
    static List<File> removable(Context c) {
        // The map is keyed by canonical path, which removes duplicates while keeping the order in
        // which volumes were found.
        LinkedHashMap<String, File> found = new LinkedHashMap<>();
        String pri = canon(primary());
        // 1) Raíz de cada memoria que el sistema declara (cuatro niveles por
        //    encima de Android/data/<paquete>/files).
        for (File f : appDirs(c)) {
            if (f == null) continue;
            File root = f;
            // For example, /storage/ABCD-1234/Android/data/<package>/files goes up four levels to
            // /storage/ABCD-1234.
            for (int i = 0; i < 4 && root != null; i++) root = root.getParentFile();
            // The primary storage's own app folder climbs back to the primary root and is excluded
            // here.
            if (root != null && root.isDirectory() && !canon(root).equals(pri))
                found.put(canon(root), root);
        }
        // 2) Candidatos extra: SECONDARY_STORAGE y nombres típicos de montaje.
        List<File> cand = new ArrayList<>();
        // The variable may list several paths separated by colons. Empty pieces are skipped.
        String sec = System.getenv("SECONDARY_STORAGE");
        if (sec != null) for (String p : sec.split(":"))
            if (p.length() > 0) cand.add(new File(p));
        String[] mounts = {"/storage", "/mnt", "/mnt/media_rw", "/mnt/usb_storage"};
        for (String r : mounts) {
            File[] kids = null;
            try { kids = new File(r).listFiles(); } catch (Throwable ignored) { }
            if (kids == null) continue;
            for (File k : kids) {
                String n = k.getName().toLowerCase(Locale.US);
                // A name such as "abcd-1234" matches, but "abcd-12" does not.
                boolean volume = n.matches("[0-9a-f]{4}-[0-9a-f]{4}"); // id de volumen FAT
                boolean named = n.startsWith("usb") || n.startsWith("udisk") || n.startsWith("uhost")
                        || n.startsWith("extsd") || n.startsWith("external_sd")
                        || n.startsWith("sdcard1") || n.startsWith("ext_sd")
                        || n.equals("card") || n.startsWith("tf") || n.startsWith("usbdisk")
                        || n.startsWith("usb_storage") || r.equals("/mnt/usb_storage");
                if (volume || named) cand.add(k);
            }
        }
        cand.add(new File("/udisk"));
        // cand.size() is read again on each pass because the loop appends subfolders. The cap of
        // 60 bounds that growth.
        for (int i = 0; i < cand.size() && i < 60; i++) {
            File f = cand.get(i);
            try {
                if (!f.isDirectory() || !f.canRead()) continue;
                String key = canon(f);
                // The primary storage and volumes already found by canonical path are skipped.
                if (key.equals(pri) || found.containsKey(key)) continue;
                // Si no se puede escribir y solo contiene unas pocas carpetas,
                // se prueban esas carpetas en su lugar.
                File[] ls = f.listFiles();
                if (ls == null) continue;
                boolean writable = f.canWrite();
                // A folder that cannot be written and holds one to four entries, all of them
                // folders, is replaced by those subfolders. An unwritable folder that is empty is
                // dropped. Any other unwritable folder is still kept.
                if (!writable) {
                    boolean shallow = ls.length > 0 && ls.length <= 4;
                    for (File k : ls) if (!k.isDirectory()) shallow = false;
                    if (ls.length == 0) continue;   // vacía
                    if (shallow) {
                        for (File k : ls) cand.add(k);
                        continue;
                    }
                }
                found.put(key, f);
            } catch (Throwable ignored) { }
        }
        return new ArrayList<>(found.values());
    }

    /** Guarda el JSON en <memoria>/BribeLia/<nombre>. Si falla, lo intenta en la
     *  carpeta de la app dentro de la misma memoria. */
    static File save(Context c, File root, String name, String json) throws Exception {
        try {
            File dir = new File(root, "BribeLia");
            return writeFile(dir, name, json);
        } catch (Exception e) {
            String base = canon(root);
            for (File d : appDirs(c)) {
                // Only app folders whose canonical path starts with the root's path are tried, so
                // the fallback stays on the same volume.
                if (d == null || !canon(d).startsWith(base)) continue;
                try { return writeFile(d, name, json); } catch (Exception ignored) { }
            }
            // If every fallback fails, the first exception is rethrown.
            throw e;
        }
    }

    // Escribe en un .tmp, sincroniza y cierra, comprueba el tamaño en disco y
    // solo entonces lo renombra sobre el archivo anterior.
    private static File writeFile(File dir, String name, String json) throws Exception {
        // isDirectory is checked again after mkdirs, so a folder created at the same moment by
        // someone else still counts as success.
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory())
            throw new IOException("no se pudo crear " + dir);
        File tmp = new File(dir, name + ".tmp");
        File f = new File(dir, name);
        byte[] data = json.getBytes("UTF-8");
        FileOutputStream os = new FileOutputStream(tmp);
        try {
            os.write(data);
            os.flush();
        } catch (Throwable t) {
            os.close();
            throw t;
        }
        // sync asks the storage to flush the data to the device. If it fails, the size check below
        // still runs.
        try { os.getFD().sync(); } catch (Throwable ignored) { }
        os.close();
        // The comparison uses encoded bytes, not characters. For example, "ñ" takes 2 bytes in
        // UTF-8, so a truncated write on removable media is caught here.
        if (tmp.length() != data.length) {
            tmp.delete();
            throw new IOException("la memoria no guardó el archivo completo");
        }
        // The old file is moved aside first, so the rename never has to replace an existing file,
        // and comes back if the rename fails.
        File previous = new File(dir, name + ".old");
        if (f.exists() && !f.renameTo(previous)) f.delete();
        if (!tmp.renameTo(f)) {
            previous.renameTo(f);
            tmp.delete();
            throw new IOException("no se pudo guardar " + f);
        }
        previous.delete();
        return f;
    }

    /** Vuelca el JSON a un OutputStream y lo cierra. */
    static void write(OutputStream os, String json) throws Exception {
        // The stream is closed even when writing fails, so the caller must not use it afterwards.
        try {
            os.write(json.getBytes("UTF-8"));
            os.flush();
        } finally {
            os.close();
        }
    }

    /** Copia automática en la memoria principal y en cada memoria extraíble.
     *  Silenciosa: lo que no se puede escribir se omite. Devuelve cuántas se
     *  escribieron. */
    static int auto(Context c) {
        // ok counts only the roots where save succeeded. If build fails, nothing is written and 0
        // is returned.
        int ok = 0;
        try {
            String json = build(c);
            List<File> roots = new ArrayList<>();
            roots.add(primary());
            roots.addAll(removable(c));
            for (File r : roots) {
                // A failure on one volume does not stop the others.
                try { save(c, r, AUTO, json); ok++; } catch (Throwable ignored) { }
            }
        } catch (Throwable t) {
            Guard.log("Copia automática: " + t);
        }
        return ok;
    }

    // ---- buscar copias en la memoria ----

    static class Info {
        File file;
        /**
         * find fills this in from the file's modification time when it is 0.
         */
        long created;       // 0 si no se pudo saber
        String version, device;
        /**
         * This counts every key in the backup's "prefs", including any that apply would skip.
         */
        int settings;       // ajustes capturados
        boolean photo;      // trae foto de fondo
    }

    /**
     * Busca archivos BribeLia-backup*.json en las memorias conocidas y con un
     * barrido de poca profundidad. Los más recientes primero.
     */
    static List<Info> find(Context c) {
        // roots holds folders whose direct children are checked. They are not searched
        // recursively.
        List<File> roots = new ArrayList<>();
        List<File> bases = new ArrayList<>();
        bases.add(primary());
        bases.addAll(removable(c));
        for (File b : bases) {
            roots.add(b);
            roots.add(new File(b, "BribeLia"));
            roots.add(new File(b, "Download"));
            // These fixed subfolders may not exist. listFiles then returns null, and the folder is
            // skipped below.
            roots.add(new File(b, "Download/BribeLia"));
        }
        // También las carpetas de la app en cada memoria.
        for (File d : appDirs(c)) if (d != null) roots.add(d);
        Set<String> seen = new HashSet<>();
        // The counter is an array so that every recursive walk call decrements one shared value.
        int[] budget = {2500};                       // tope de carpetas a recorrer
        String primCanon = canon(primary());
        // seen is shared across the three walks, so a folder already reached from the primary root
        // is not listed again under /storage.
        for (String base : new String[]{primCanon, "/storage", "/mnt"}) {
            walk(new File(base), 0, roots, seen, budget);
        }
        List<Info> out = new ArrayList<>();
        Set<String> seenFile = new HashSet<>();
        for (File r : roots) {
            File[] kids = null;
            try { kids = r.listFiles(); } catch (Throwable ignored) { }
            if (kids == null) continue;
            for (File f : kids) {
                String n = f.getName();
                if (!f.isFile() || !n.startsWith(PREFIX) || !n.endsWith(EXT)) continue;
                // Duplicates are detected by canonical path, so the first root that reaches a file
                // wins.
                if (!seenFile.add(canon(f))) continue;   // la misma copia llega por varias raíces
                try {
                    // The whole file, up to 24 MB, is read and parsed just to get its summary.
                    // Files that are not backups give null and are skipped.
                    Info inf = peek(new String(readAll(new FileInputStream(f)), "UTF-8"));
                    if (inf != null) {
                        inf.file = f;
                        if (inf.created <= 0) inf.created = f.lastModified();
                        out.add(inf);
                    }
                } catch (Throwable ignored) { }
            }
        }
        Collections.sort(out, new Comparator<Info>() {
            @Override public int compare(Info a, Info b) {
                // Newest first: a copy created at 200 sorts before one created at 100. Equal times
                // keep their order, because Collections.sort is stable.
                return a.created < b.created ? 1 : a.created > b.created ? -1 : 0;
            }
        });
        return out;
    }

    /** Barrido acotado de una raíz buscando archivos de copia (poca profundidad,
     *  saltando carpetas del sistema). No repite carpetas ya vistas. */
    private static void walk(File d, int depth, List<File> roots, Set<String> seen, int[] budget) {
        // The depth test runs first, so only calls at depth 0 to 3 use up the budget. This reaches
        // folders up to three levels below each base.
        if (depth > 3 || budget[0]-- <= 0) return;
        // A folder is marked seen before it is listed, which also stops loops through linked
        // folders.
        if (!seen.add(canon(d))) return;
        File[] kids = null;
        try { kids = d.listFiles(); } catch (Throwable ignored) { }
        if (kids == null) return;
        boolean hit = false;
        for (File f : kids) {
            String n = f.getName();
            if (n.startsWith(".")) continue;
            if (f.isDirectory()) {
                // Hidden folders, the app-data folder, the camera folder and similar system
                // folders are not entered.
                if (n.equals("Android") || n.equals("obb") || n.equals("asec")
                        || n.equals("secure") || n.equals("runtime") || n.equals("DCIM")) continue;
                walk(f, depth + 1, roots, seen, budget);
            } else if (n.startsWith(PREFIX) && n.endsWith(EXT)) {
                hit = true;
            }
        }
        // A folder is added only if it directly holds a matching file. Duplicates with the fixed
        // roots are removed later by seenFile.
        if (hit) roots.add(d);
    }

    /** Resumen del JSON sin aplicarlo; null si no es una copia de BribeLia. */
    static Info peek(String json) {
        try {
            JSONObject root = new JSONObject(json);
            JSONObject prefs = root.optJSONObject("prefs");
            // The file must contain "app" equal to "BribeLia" and a "prefs" object. Parse errors
            // also return null.
            if (!"BribeLia".equals(root.optString("app")) || prefs == null) return null;
            Info inf = new Info();
            inf.created = root.optLong("created", 0);
            inf.version = root.optString("version", "");
            inf.device = root.optString("device", "");
            inf.settings = prefs.length();
            // "Has a photo" means a non-empty "photo" string. Its contents are not decoded here.
            inf.photo = root.optString("photo", "").length() > 0;
            return inf;
        } catch (Throwable t) { return null; }
    }

    /** Restaura el JSON: los ajustes se sobrescriben (los de mantenimiento se
     *  conservan). Devuelve null si todo fue bien o el motivo del error. */
    static String apply(Context c, String json) {
        JSONObject root;
        JSONObject prefs;
        try {
            root = new JSONObject(json);
            prefs = root.optJSONObject("prefs");
        } catch (Throwable t) {
            return "Este archivo no es una copia de seguridad de BribeLia";
        }
        if (!"BribeLia".equals(root.optString("app")) || prefs == null)
            return "Este archivo no es una copia de seguridad de BribeLia";
        // A missing "format" counts as 1. Only formats up to FORMAT are accepted.
        if (root.optInt("format", 1) > FORMAT)
            return "Esta copia se hizo con una versión más nueva de BribeLia. Actualiza BribeLia y vuelve a intentarlo";
        try {
            SharedPreferences p = c.getSharedPreferences("launcher", Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = p.edit();
            // Borra los ajustes normales (conserva los de mantenimiento) y luego
            // mete los de la copia.
            for (String k : p.getAll().keySet()) {
                // Removals and puts are only staged in the editor. If any step throws before
                // commit, the stored preferences stay unchanged.
                if (!skip(k)) ed.remove(k);
            }
            Iterator<String> it = prefs.keys();
            while (it.hasNext()) {
                String k = it.next();
                // Excluded keys in the file are ignored, so the device keeps its own values for
                // them.
                if (skip(k)) continue;
                JSONObject o = prefs.optJSONObject(k);
                // Entries that are not objects, or whose tag is unknown, are silently skipped.
                if (o == null) continue;
                String t = o.optString("t");
                // getString, getInt and the other getters throw when "v" is missing or has the
                // wrong type. That leads to the "damaged" message below.
                if ("s".equals(t)) ed.putString(k, o.getString("v"));
                else if ("b".equals(t)) ed.putBoolean(k, o.getBoolean("v"));
                else if ("i".equals(t)) ed.putInt(k, o.getInt("v"));
                else if ("l".equals(t)) ed.putLong(k, o.getLong("v"));
                else if ("f".equals(t)) ed.putFloat(k, Float.parseFloat(o.getString("v")));
                else if ("ss".equals(t)) {
                    JSONArray a = o.getJSONArray("v");
                    Set<String> s = new HashSet<>();
                    for (int i = 0; i < a.length(); i++) s.add(a.getString(i));
                    ed.putStringSet(k, s);
                }
            }
            // Tras restaurar, el asistente inicial se da por hecho.
            ed.putBoolean("setup_done", true);
            String photoB64 = root.optString("photo", "");
            // The photo is decoded before commit, so bad base64 throws and ends in the "damaged"
            // message without any preference being changed.
            byte[] photo = photoB64.length() > 0
                    ? Base64.decode(photoB64, Base64.DEFAULT) : null;
            // commit writes synchronously and returns false when saving fails.
            if (!ed.commit()) return "No se pudo guardar la configuración";
            // The photo is written only after the preferences are committed. A backup without a
            // photo leaves the existing car_custom.png as it is.
            if (photo != null && photo.length > 0) {
                FileOutputStream fos = new FileOutputStream(new File(c.getFilesDir(), "car_custom.png"));
                try { fos.write(photo); } finally { fos.close(); }
            }
            return null;
        } catch (Throwable t) {
            Guard.log("Restaurar copia: " + t);
            return "La copia está dañada o incompleta";
        }
    }
}

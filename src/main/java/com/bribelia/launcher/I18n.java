/*
 * Translates Spanish source strings into the selected language using a catalog from assets, and
 * chooses the locales used for dates and numbers. init resolves the saved preference, then set
 * loads the catalog: plain keys go into an exact-match map, and keys containing {} become regex
 * templates. t, lines and f all go through translateRecursive. It tries an exact match first, then
 * the trimmed text, then the templates, translating captured parts recursively and caching
 * results. set clears the map, templates and cache before each load. For Spanish nothing is loaded
 * and text is returned unchanged.
 */
package com.bribelia.launcher;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Interfaz de usuario multilingüe. Los textos se escriben en español y se
 * traducen con el catálogo assets/i18n/&lt;idioma&gt;.txt (clave, tabulador,
 * traducción; las claves con {} son plantillas).
 */
public class I18n {
    /**
     * CODES and NAMES are parallel arrays: each name belongs to the code at the same index.
     */
    static final String[] CODES = {"es", "en", "pt", "it", "de", "ms", "ar", "tr", "fr", "zh"};
    static final String[] NAMES = {"Español", "English", "Português", "Italiano", "Deutsch",
        "Melayu", "العربية", "Türkçe", "Français", "中文"};

    /**
     * loc drives text, day names and month names; num drives digits. They differ only for Arabic.
     */
    static Locale loc = new Locale("es", "CO"), num = loc;
    static String lang = "es";

    private static final HashMap<String, String> map = new HashMap<String, String>();

    private static final class TranslationPattern {
        Pattern regex;
        String out;
        int literalLength;
    }

    private static final List<TranslationPattern> pats = new ArrayList<TranslationPattern>();
    private static final HashMap<String, String> cache = new HashMap<String, String>();

    static String pref(SharedPreferences p) {
        String l = p.getString("lang", null);
        if (l == null) {
            // Con configuración previa se conserva el español; en una
            // instalación nueva se usa el idioma del sistema.
            l = p.getBoolean("setup_done", false) ? "es" : "auto";
            // The chosen default is saved, so later launches read it back directly.
            p.edit().putString("lang", l).apply();
        }
        return l;
    }

    static String system() {
        String sys = Locale.getDefault().getLanguage();
        for (String code : CODES) if (code.equals(sys)) return sys;
        // A system language not in CODES falls back to English.
        return "en";
    }

    static void init(Context c, SharedPreferences p) {
        String pref = pref(p);
        set(c, "auto".equals(pref) ? system() : pref);
    }

    static synchronized void set(Context c, String l) {
        // A null code becomes "es". An unknown code gets the es-CO locale, but its catalog file is
        // still requested.
        lang = l == null ? "es" : l;
        loc = "en".equals(lang) ? Locale.US
            : "pt".equals(lang) ? new Locale("pt", "BR")
            : "it".equals(lang) ? Locale.ITALY
            : "de".equals(lang) ? Locale.GERMANY
            : "ms".equals(lang) ? new Locale("ms", "MY")
            : "ar".equals(lang) ? new Locale("ar")
            : "tr".equals(lang) ? new Locale("tr", "TR")
            : "fr".equals(lang) ? Locale.FRANCE
            : "zh".equals(lang) ? Locale.SIMPLIFIED_CHINESE
            : new Locale("es", "CO");
        // En árabe los números se formatean con Locale.US (dígitos latinos).
        num = "ar".equals(lang) ? Locale.US : loc;
        // Everything is cleared before loading. If loading fails, lookups find nothing and text
        // stays in Spanish.
        map.clear();
        pats.clear();
        cache.clear();
        if ("es".equals(lang)) return; // español: los textos están escritos así
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(
                    c.getAssets().open("i18n/" + lang + ".txt"), "UTF-8"));
            String line;
            while ((line = br.readLine()) != null) {
                // Blank lines and lines starting with # are skipped.
                if (line.length() == 0 || line.startsWith("#")) continue;
                int tab = line.indexOf('\t');
                // Lines with no tab, or with an empty key (tab at position 0), are ignored.
                if (tab <= 0) continue;
                // A literal \n in the file becomes a real newline, in both the key and the
                // translation.
                String key = line.substring(0, tab).replace("\\n", "\n");
                String value = line.substring(tab + 1).replace("\\n", "\n");
                if (key.contains("{}")) addPattern(key, value);
                else map.put(key, value);
            }
            br.close();
        } catch (Throwable t) {
            Guard.log("No se pudo cargar el idioma " + lang + ": " + t);
        }
        // Primero las plantillas con más texto fijo.
        Collections.sort(pats, new Comparator<TranslationPattern>() {
            public int compare(TranslationPattern a, TranslationPattern b) {
                return b.literalLength - a.literalLength;
            }
        });
    }

    private static void addPattern(String key, String out) {
        StringBuilder re = new StringBuilder("^");
        // The limit of −1 keeps trailing empty parts, so a {} at the end of a key still produces a
        // capture group.
        String[] parts = key.split("\\{\\}", -1);
        int literalLength = 0;
        for (int i = 0; i < parts.length; i++) {
            // A lazy group plus the $ anchor makes each group take as little as the fixed text
            // allows. DOTALL lets groups span newlines.
            if (i > 0) re.append("(.+?)");
            re.append(Pattern.quote(parts[i]));
            // Example: "Hola {}, tienes {}" gives ^\QHola \E(.+?)\Q, tienes \E(.+?)$ with a
            // literal length of 5 + 9 = 14.
            literalLength += parts[i].length();
        }
        re.append("$");
        final TranslationPattern p = new TranslationPattern();
        p.regex = Pattern.compile(re.toString(), Pattern.DOTALL);
        p.out = out;
        p.literalLength = literalLength;
        pats.add(p);
    }

    /** Traduce un texto al idioma actual; en español lo devuelve tal cual. */
    static String t(CharSequence text) {
        if (text == null) return null;
        String s = text.toString();
        // Empty strings are returned as they are, without a lookup.
        return !"es".equals(lang) && s.length() != 0 ? translateRecursive(s, 0) : s;
    }

    /**
     * Traduce un texto línea a línea; las líneas que empiezan con una hora
     * "HH:MM:SS " la conservan y se traduce el resto.
     */
    static String lines(String text) {
        if (text == null || "es".equals(lang)) return text;
        String[] rawLines = text.split("\n", -1);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < rawLines.length; i++) {
            if (i > 0) out.append('\n');
            String s = rawLines[i];
            // Línea con marca horaria al principio.
            boolean stamp = s.length() > 9
                && s.charAt(2) == ':' && s.charAt(5) == ':' && s.charAt(8) == ' '
                && Character.isDigit(s.charAt(0));
            String translated = s.length() == 0 ? s
                : stamp ? s.substring(0, 9) + t(s.substring(9)) : t(s);
            out.append(translated);
        }
        return out.toString();
    }

    static String f(String key, Object... args) {
        // The key is translated before formatting, and num makes Arabic output use Latin digits.
        return String.format(num, t(key), args);
    }

    /**
     * Synchronized because it reads and writes the same map, templates and cache that set clears.
     */
    private static synchronized String translateRecursive(String s, int depth) {
        // Coincidencia exacta en el catálogo.
        String hit = map.get(s);
        if (hit != null) return hit;
        // Límite de profundidad y de longitud para no recorrer textos enormes
        // con todos los patrones.
        if (depth > 3 || s.length() > 600) return s;
        String cached = cache.get(s);
        if (cached != null) return cached;
        String d = s;
        // Si el texto lleva espacios alrededor, se traduce el interior y se
        // conservan los espacios.
        String inner = s.trim();
        // Runs only when there was surrounding whitespace and the text is not all whitespace.
        if (inner.length() != s.length() && inner.length() > 0) {
            String local = translateRecursive(inner, depth + 1);
            if (!local.equals(inner)) d = s.replace(inner, local);
        }
        // A reference check: d is still s only if the whitespace step produced no translation, and
        // only then are templates tried on the untrimmed text.
        if (d == s) {
            for (TranslationPattern p : pats) {
                Matcher m = p.regex.matcher(s);
                if (!m.matches()) continue;
                String out = p.out, res = "";
                // {} usa los grupos en orden; {1}, {2}... los eligen por número. Así cada
                // idioma puede cambiar el orden de las partes.
                int nextGroup = 0;
                for (int i = 0; i < out.length(); i++) {
                    char ch = out.charAt(i);
                    // {} takes the next group in order, and {n} takes group n. Example: for the
                    // key "Hola {}, tienes {}", the translation "{2} messages, {1}" swaps the
                    // parts. A token that is not a number, or is out of range, is copied
                    // literally.
                    if (ch == '{' && i + 1 < out.length()) {
                        int close = out.indexOf('}', i);
                        if (close > i) {
                            String token = out.substring(i + 1, close);
                            int number = -1;
                            if (token.length() == 0) number = ++nextGroup;
                            else {
                                try { number = Integer.parseInt(token); }
                                catch (NumberFormatException ignored) { number = -1; }
                            }
                            if (number >= 1 && number <= m.groupCount()) {
                                res += translateRecursive(m.group(number), depth + 1);
                                i = close;
                                continue;
                            }
                        }
                    }
                    res += ch;
                }
                d = res;
                // The first template that matches, in sorted order, decides the result.
                break;
            }
        }
        // Past 3000 entries the whole cache is dropped at once.
        if (cache.size() > 3000) cache.clear(); // evita crecimientos infinitos por texto dinámico
        // Untranslated results are cached too, so repeating a miss skips the template scan.
        cache.put(s, d);
        return d;
    }

    static String integer(long value) {
        return NumberFormat.getIntegerInstance(num).format(value);
    }

    static DateFormat latin(DateFormat format) {
        // num and loc are the same object except in Arabic. There, Latin digits replace the
        // locale's own, and grouping is off so that years get no separators.
        if (num != loc) {
            NumberFormat n = NumberFormat.getIntegerInstance(num);
            n.setGroupingUsed(false);
            format.setNumberFormat(n);
        }
        return format;
    }

    static SimpleDateFormat sdf(String pattern) {
        // Day and month names come from loc, and digits from num through latin.
        return (SimpleDateFormat) latin(new SimpleDateFormat(pattern, loc));
    }

    static String datePattern() {
        // EEEE + d + MMMM son las mismas letras en todos los idiomas; el orden
        // se impone por patrón.
        if ("en".equals(lang)) return "EEEE, MMMM d";
        if ("it".equals(lang) || "fr".equals(lang)) return "EEEE d MMMM";
        if ("de".equals(lang)) return "EEEE, d. MMMM";
        if ("ms".equals(lang) || "tr".equals(lang)) return "EEEE, d MMMM";
        if ("ar".equals(lang)) return "EEEE، d MMMM";
        if ("zh".equals(lang)) return "EEEE, M月d日";
        // The Spanish pattern, also used for any code not handled above; 'de' is quoted so it is
        // printed literally.
        return "EEEE, d 'de' MMMM";
    }
}

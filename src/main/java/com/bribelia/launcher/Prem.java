/*
 * Holds the active style in the static style field and sends each colour query to Aurora or
 * Cobalto according to it, so a change of style switches all delegated colours at once. background
 * draws the wallpaper at half resolution with the active style's paint method and then adds
 * Aurora's grain. It keeps the result in a single static cache keyed on style, size, light mode and
 * accent colour.
 */
package com.bribelia.launcher;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * The two styles, Aurora and Cobalto. The active style decides the
 * background and the colours that are delegated to Aurora or Cobalto. */
final class Prem {
    /** The free styles: Aurora and Cobalto. */
    static final String[] IDS = {"aurora", "cobalto"};
    /**
     * Only "cobalto" selects Cobalto; any other value falls through to Aurora in every dispatcher
     * here.
     */
    static String style = "aurora";

    private Prem() {
    }

    /** True if it is one of the free styles (aurora / cobalto). */
    static boolean known(String s) {
        return "aurora".equals(s) || "cobalto".equals(s);
    }

    /** True for the free styles (aurora / cobalto). */
    static boolean free(String s) {
        return "aurora".equals(s) || "cobalto".equals(s);
    }

    /** True when the active style is Cobalto. */
    static boolean cob() {
        return "cobalto".equals(style);
    }

    static String name(String id) {
        // Any id other than "cobalto", null included, is named Aurora.
        return "cobalto".equals(id) ? "Cobalto" : "Aurora";
    }

    static String desc(String id) {
        return "cobalto".equals(id)
                ? "Azul noche en tres columnas: el mapa se difumina hasta el reproductor de carátula redonda, y tu vehículo muestra el velocímetro arriba, su foto en el medio y el mantenimiento abajo. La temperatura va sobre el mapa."
                : "Fondo con un arco de color difuminado y granulado, tarjetas translúcidas, la hora en grande con música, vehículo y clima arriba, el mapa a lo ancho y una barra tipo píldora. El botón «Solo mapa» agranda el mapa.";
    }

    /* ========== Colours delegated to the active style ========== */
    static int base(boolean light) {
        return cob() ? Cobalto.base(light) : Aurora.base(light);
    }

    static int glass(boolean light) {
        return cob() ? Cobalto.glassTop(light) : Aurora.glass(light);
    }

    static int glassEdge(boolean light) {
        return cob() ? Cobalto.glassEdge(light) : Aurora.glassEdge(light);
    }

    static int pill(boolean light) {
        return cob() ? Cobalto.pill(light) : Aurora.pill(light);
    }

    static int pillEdge(boolean light) {
        return cob() ? Cobalto.pillEdge(light) : Aurora.pillEdge(light);
    }

    static int pillIcon(boolean light) {
        return cob() ? Cobalto.pillIcon(light) : Aurora.pillIcon(light);
    }

    static int soft(boolean light) {
        return cob() ? Cobalto.soft(light) : Aurora.soft(light);
    }

    static float mapAlpha(boolean light) {
        return cob() ? Cobalto.mapAlpha(light) : Aurora.mapAlpha(light);
    }

    /* ========== Wallpaper generation (cached, regenerates on accent/style) ========== */
    private static Bitmap cache;
    private static String cacheKey;

    static Bitmap background(int w, int h, boolean light, int accent) {
        // Half-resolution bitmap, at least 64 px per side
        w = Math.max(64, w / 2);
        h = Math.max(64, h / 2);
        // The style, the size and the accent are all part of the cache key
        String key = style + ":" + w + "x" + h + ":" + light + ":" + accent;
        // Regenerates when nothing is cached, when the cached bitmap has been recycled, or when
        // any part of the key changed; toggling light mode alone forces a repaint.
        if (cache == null || cache.isRecycled() || !key.equals(cacheKey)) {
            try {
                cache = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            } catch (Throwable t) {
                Bitmap fb = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                fb.eraseColor(base(light));
                return fb;
            }
            Canvas c = new Canvas(cache);
            // The style decides what to draw; Prem only generates and caches the bitmap
            if (cob()) Cobalto.paint(c, w, h, light, accent);
            else Aurora.paint(c, w, h, light, accent);
            Aurora.grain(cache, light); // same granulation for every style
            // The key is stored only after painting finishes, so it always matches the bitmap just
            // drawn.
            cacheKey = key;
        }
        return cache;
    }
}

/*
 * Renders the aurora look: a layered radial-gradient backdrop with added grain, a set of theme
 * colours, and two small views. background shrinks the requested size, calls paint and then grain,
 * and keeps the last result in a static cache keyed by size, theme and accent. Thumb repeats the
 * same paint and grain at full view size to back a schematic launcher preview, then draws cards, a
 * map and a pill dock over it. Corners strokes four corner brackets, either at the corners of a
 * centred square or pointing in toward its centre.
 */
package com.bribelia.launcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

/**
 * The "aurora" launcher style: a glowing ambient background, plus a preview
 * miniature and a corner-marker view.
 */
final class Aurora {

    static final String ID = "aurora";
    static final int VIOLET = 0xFF7C5CFF;

    private Aurora() {
    }

    // The background only depends on size, theme and accent, so it is
    // rendered once and reused.
    private static Bitmap cache;
    /**
     * Key of the cached bitmap, in the same "WxH:light:accent" form that background builds. A
     * cache hit needs both an equal key and a bitmap that has not been recycled.
     */
    private static String cacheKey;

    /** The ambient light behind the launcher, at half of {@code w} x {@code h}. */
    static Bitmap background(int w, int h, boolean light, int accent) {
        // Painted on a reduced canvas so the pixel passes stay cheap.
        int lw = Math.max(64, w / 2);
        // Halves each side with a floor of 64. A 1080x2400 request becomes 540x1200, while a
        // 100-pixel side still becomes 64, so the caller has to scale the result up.
        int lh = Math.max(64, h / 2);
        String key = lw + "x" + lh + ":" + light + ":" + accent;
        // Every caller with a matching key gets the same Bitmap instance back. A recycled one is
        // rebuilt instead of returned.
        if (cache != null && !cache.isRecycled() && key.equals(cacheKey)) {
            return cache;
        }
        Bitmap b;
        try {
            b = Bitmap.createBitmap(lw, lh, Bitmap.Config.ARGB_8888);
        } catch (Throwable t) {
            Bitmap solid = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            solid.eraseColor(base(light));
            return solid;
        }
        // paint lays down the gradients first and grain then perturbs those pixels, so the two
        // calls cannot be swapped.
        paint(new Canvas(b), lw, lh, light, accent);
        grain(b, light);
        cache = b;
        cacheKey = key;
        return b;
    }

    static int withAlpha(int color, float alpha) {
        // Scales alpha from 0..1 to 0..255, truncating and clamping: 0.5 gives 127 and 1.2 clamps
        // to 255. Any alpha already in color is replaced, not multiplied.
        int a = Math.max(0, Math.min(255, (int) (alpha * 255f)));
        return (color & 0x00FFFFFF) | (a << 24);
    }

    /** Paints the full aurora composition via simple radial passes. */
    static void paint(Canvas canvas, float w, float h, boolean light, int accent) {
        canvas.drawColor(base(light));
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        // Counts as portrait only when the height exceeds the width by more than 5%, so a
        // near-square area uses the landscape placement.
        boolean portrait = h > w * 1.05f;
        float diag = Math.max(w, h);
        // Top-right accent glow.
        glow(canvas, p, w * 0.86f, -h * 0.08f, diag * (portrait ? 0.62f : 0.52f), accent,
                light ? 0.36f : 0.26f);
        // An extra violet glow on the light theme only.
        if (light) {
            glow(canvas, p, w * (portrait ? 0.45f : 0.55f), h * (portrait ? 0.12f : 0.18f),
                    diag * (portrait ? 0.55f : 0.42f), VIOLET, 0.42f);
        }
        // Ring of violet and accent light around the lower left.
        float cx = portrait ? -w * 0.35f : w * 0.18f;
        // In portrait the ring's centre sits left of the canvas, and in landscape it sits below
        // it, so only an arc of the ring is visible.
        float cy = h * (portrait ? 0.92f : 1.32f);
        float radius = portrait ? w * 1.55f : diag * 0.95f;
        int[] colors = {0, 0,
                withAlpha(VIOLET, light ? 0.46f : 0.50f), withAlpha(accent, light ? 0.32f : 0.26f), 0};
        // The first 58% of the radius stays transparent. Violet peaks at 74% and the accent at
        // 86%, and the colour fades out by the edge, which gives a band instead of a filled disc.
        float[] stops = {0f, 0.58f, 0.74f, 0.86f, 1f};
        p.setShader(new RadialGradient(cx, cy, radius, colors, stops, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, h, p);
        // Violet bloom bottom-left.
        glow(canvas, p, w * 0.04f, h * 0.98f, diag * 0.42f, VIOLET, light ? 0.32f : 0.30f);
        // Clears the shader so the Paint carries no gradient out of this method.
        p.setShader(null);
    }

    private static void glow(Canvas canvas, Paint p, float cx, float cy, float radius, int color, float alpha) {
        // Uses the full given alpha at the centre, 45% of it at half the radius, and transparent
        // at the edge.
        int[] colors = {withAlpha(color, alpha), withAlpha(color, alpha * 0.45f), 0};
        p.setShader(new RadialGradient(cx, cy, radius, colors, new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
        // Fills the whole canvas. With CLAMP the transparent last colour covers everything beyond
        // the radius, so only the soft disc shows.
        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), p);
    }

    /** Adds +-strength/2 per-pixel grain so the long gradients can't band. */
    static void grain(Bitmap b, boolean light) {
        int w = b.getWidth();
        int h = b.getHeight();
        int[] px = new int[w];
        // Sets the noise amplitude: 12 for light gives offsets of -6..+5, and 16 for dark gives
        // -8..+7.
        int strength = light ? 12 : 16;
        // The generator restarts from this fixed seed on every call, so equal-size bitmaps get an
        // identical grain pattern.
        int state = 0x2545F491;
        for (int y = 0; y < h; y++) {
            // Works one row at a time through a width-sized buffer instead of copying the whole
            // bitmap.
            b.getPixels(px, 0, w, 0, y, w, 1);
            for (int x = 0; x < w; x++) {
                // Three shift-xor steps advance the generator once per pixel.
                state ^= state << 13;
                state ^= state >>> 17;
                state ^= state << 5;
                // Maps the top byte of state to 0..strength-1 and centres it. With strength 16,
                // byte 255 gives 255*16>>8 = 15, minus 8 = +7, and byte 0 gives -8.
                int n = ((state >>> 24 & 0xFF) * strength >> 8) - strength / 2;
                int c = px[x];
                // The same offset goes to all three channels, so the grain shifts brightness
                // without tinting. clamp keeps each channel within 0..255.
                int r = clamp((c >> 16 & 0xFF) + n);
                int g = clamp((c >> 8 & 0xFF) + n);
                int bl = clamp((c & 0xFF) + n);
                // Alpha is written as opaque, so any transparency in the source does not survive.
                px[x] = 0xFF000000 | r << 16 | g << 8 | bl;
            }
            b.setPixels(px, 0, w, 0, y, w, 1);
        }
    }

    static int base(boolean light) {
        return light ? 0xFFE6DFEE : 0xFF110E17;
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : (Math.min(v, 255));
    }

    // Frosted translucent surfaces for the light and dark themes.
    static int glass(boolean light) {
        return light ? 0x8CFFFFFF : 0x1FFFFFFF;
    }

    static int glassEdge(boolean light) {
        return light ? 0xCCFFFFFF : 0x26FFFFFF;
    }

    static float mapAlpha(boolean light) {
        return light ? 0.7f : 0.72f;
    }

    static int soft(boolean light) {
        return light ? 0x14000000 : 0x1AFFFFFF;
    }

    // Colours of the floating pill dock.
    static int pill(boolean light) {
        return light ? 0x529C93AD : 0xE01B1724;
    }

    static int pillEdge(boolean light) {
        return light ? 0xA6FFFFFF : 0x24FFFFFF;
    }

    static int pillIcon(boolean light) {
        return light ? 0xFF2A2533 : 0xFFEDEAF2;
    }

    /** Draws the aurora launcher preview miniature with view-local coordinates. */
    static final class Thumb extends View {

        final boolean portrait;
        final boolean light;
        boolean selected;
        /**
         * Density factor applied to the stroke widths and the selection inset.
         */
        private final float scale;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private final Path path = new Path();
        /**
         * Full-size background for this view, rebuilt only when the view size changes. light is
         * final, so size is the only thing that can invalidate it.
         */
        private Bitmap bg;

        Thumb(Context context, float scale, boolean portrait, boolean light) {
            super(context);
            this.scale = scale;
            this.portrait = portrait;
            this.light = light;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Height comes from the width alone and the height spec is ignored. A width of 300
            // gives 426 in portrait and 175 in landscape.
            int height = (int) (width * (portrait ? 1.42f : 0.586f));
            setMeasuredDimension(width, height);
        }

        private void roundRect(Canvas canvas, float l, float t, float r, float b, float rr, int color) {
            paint.setStyle(Paint.Style.FILL);
            // Resets style and shader on each call so a stroke or bitmap shader left by earlier
            // drawing does not leak into this fill.
            paint.setShader(null);
            paint.setColor(color);
            rect.set(l, t, r, b);
            canvas.drawRoundRect(rect, rr, rr, paint);
        }

        private void glassCard(Canvas canvas, float l, float t, float r, float b, float rr) {
            roundRect(canvas, l, t, r, b, rr, glass(light));
            paint.setStyle(Paint.Style.STROKE);
            // The stroke is 0.8 of scale but never thinner than one pixel.
            paint.setStrokeWidth(Math.max(1f, scale * 0.8f));
            paint.setColor(glassEdge(light));
            rect.set(l, t, r, b);
            canvas.drawRoundRect(rect, rr, rr, paint);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int w = getWidth();
            int h = getHeight();
            if (w <= 0 || h <= 0) {
                return;
            }
            // Unit size for all proportions: the width in portrait and the height in landscape.
            float usize = portrait ? w : h;
            float corner = usize * 0.06f;
            // Unlike background, this renders at full view size with Main.RED as the accent. It
            // keeps the bitmap per view instead of in the static cache.
            if (bg == null || bg.getWidth() != w || bg.getHeight() != h) {
                try {
                    bg = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                    Aurora.paint(new Canvas(bg), w, h, light, Main.RED);
                    grain(bg, light);
                } catch (Throwable t) {
                    bg = null;
                }
            }
            rect.set(0, 0, w, h);
            if (bg != null) {
                paint.setStyle(Paint.Style.FILL);
                // A BitmapShader lets the grained bitmap be clipped to the rounded-corner shape.
                paint.setShader(new BitmapShader(bg, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
                canvas.drawRoundRect(rect, corner, corner, paint);
                paint.setShader(null);
            } else {
                roundRect(canvas, 0, 0, w, h, corner, base(light));
            }

            // Schematic content on the glow, drawn in view-local coordinates.
            int ink = light ? 0xFF1B1722 : 0xFFF2F3F5;
            int accent = light ? 0xFF7A7389 : 0xFF9A93A8;
            float pad = w * (portrait ? 0.035f : 0.022f);
            float gap = usize * 0.02f;
            float content = w - pad * 2f;
            float card = usize * 0.04f;
            float y = h * (portrait ? 0.022f : 0.035f);
            float barH = usize * 0.035f;

            roundRect(canvas, pad, y, pad + w * (portrait ? 0.24f : 0.14f), y + barH,
                    barH / 2f, withAlpha(accent, 0.85f));
            paint.setColor(withAlpha(ink, 0.35f));
            canvas.drawCircle(w - pad - barH * 0.6f, y + barH / 2f, barH * 0.75f, paint);
            canvas.drawCircle(w - pad - barH * 2.4f, y + barH / 2f, barH * 0.75f, paint);
            // Moves below the status bar; each later section stacks downward from this y.
            y += barH + gap * 1.6f;

            float pillH = portrait ? w * 0.09f : h * 0.11f;
            float pillTop = h - pad - pillH;
            // The module area ends one gap above the pill, so the map fills whatever height is
            // left between the widgets and the dock.
            float modulesBottom = pillTop - gap;

            if (!portrait) {
                float modH = h * 0.25f;
                float mapW = content * 0.184f;
                // Places three widgets and their two gaps flush with the right edge of the
                // content. With content 500 and gap 4, each widget is 92 wide and mapLeft is pad +
                // 500 - 276 - 8 = pad + 216. The clock takes the space to the left of that.
                float mapLeft = pad + content - mapW * 3f - gap * 2f;
                float clockW = mapLeft - gap - pad;
                clock(canvas, pad + content * 0.02f, y, clockW, modH, ink);
                for (int i = 0; i < 3; i++) {
                    float wl = mapLeft + i * (mapW + gap);
                    widget(canvas, wl, y, mapW, modH, card, i, ink, accent);
                }
                y += modH + gap;
                map(canvas, pad, y, pad + content, modulesBottom, card, usize);
            } else {
                float clockH = h * 0.075f;
                clock(canvas, pad + content * 0.03f, y, content * 0.6f, clockH, ink);
                y += clockH + gap;
                float modH = h * 0.135f;
                // Splits the content width into three equal widgets separated by two gaps.
                float wWidth = (content - gap * 2f) / 3f;
                for (int i = 0; i < 3; i++) {
                    widget(canvas, pad + i * (wWidth + gap), y, wWidth, modH, card, i, ink, accent);
                }
                y += modH + gap;
                map(canvas, pad, y, pad + content, modulesBottom, card, usize);
            }

            // Floating pill dock.
            float pillW = content * (portrait ? 0.78f : 0.52f);
            float pillX = (w - pillW) / 2f;
            roundRect(canvas, pillX, pillTop, pillX + pillW, pillTop + pillH, pillH / 2f,
                    pill(light));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1f, scale * 0.8f));
            paint.setColor(pillEdge(light));
            rect.set(pillX, pillTop, pillX + pillW, pillTop + pillH);
            canvas.drawRoundRect(rect, pillH / 2f, pillH / 2f, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(withAlpha(pillIcon(light), 0.9f));
            for (int i = 0; i < 7; i++) {
                // Centres each of the seven dots in an equal slot: dot i sits at (i + 0.5)/7 of
                // the pill width.
                float cx = pillX + pillW * (i + 0.5f) / 7f;
                canvas.drawCircle(cx, pillTop + pillH / 2f, pillH * 0.16f, paint);
            }

            if (selected) {
                paint.setShader(null);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2.5f * scale);
                paint.setColor(Main.RED);
                // Insets the outline by half of the 2.5*scale stroke so the whole outline stays
                // inside the view bounds.
                rect.set(1.25f * scale, 1.25f * scale, w - 1.25f * scale, h - 1.25f * scale);
                canvas.drawRoundRect(rect, corner, corner, paint);
            }
        }

        private void clock(Canvas canvas, float x, float y, float w, float h, int ink) {
            // The unit is the smaller of 30% of the height and 16% of the width, so the bars fit
            // whichever dimension is tighter.
            float u = Math.min(h * 0.30f, w * 0.16f);
            float cy = y + h * 0.5f - u * 0.8f;
            // Time bar above a red accent bar.
            roundRect(canvas, x, cy, x + w * 0.62f, cy + u, u * 0.3f, withAlpha(ink, 0.92f));
            roundRect(canvas, x, cy + u * 1.35f, x + w * 0.45f, cy + u * 1.75f, u * 0.2f,
                    withAlpha(Main.RED, 0.9f));
        }

        private void widget(Canvas canvas, float l, float t, float w, float h, float corner, int i,
                            int ink, int accent) {
            float r = l + w;
            float b = t + h;
            glassCard(canvas, l, t, r, b, corner);
            float pad = w * 0.1f;
            float x = l + pad;
            float tc = t + pad;
            float bar = h * 0.06f;
            roundRect(canvas, x, tc, x + w * 0.32f, tc + bar, h * 0.03f, withAlpha(accent, 0.8f));
            // i picks the card variant: 0 is media, 1 is big digits, and any other value is the
            // icon card.
            if (i == 0) {
                // Media: album art, title lines and playback controls.
                float art = Math.min(w * 0.36f, h * 0.38f);
                paint.setShader(null);
                roundRect(canvas, x, t + h * 0.25f, x + art, t + h * 0.25f + art, art * 0.18f, withAlpha(Main.RED, 0.85f));
                // The text lines start to the right of the album art, with a little more than one
                // padding of space between them.
                float textX = art + (l + pad * 1.6f);
                roundRect(canvas, textX, t + h * 0.30f, r - pad, t + h * 0.37f,
                        h * 0.035f, withAlpha(ink, 0.85f));
                roundRect(canvas, textX, t + h * 0.43f, r - pad * 2f, t + h * 0.48f,
                        h * 0.025f, withAlpha(accent, 0.8f));
                float yc = t + h * 0.80f;
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(withAlpha(ink, 0.7f));
                canvas.drawCircle(l + w * 0.28f, yc, h * 0.045f, paint);
                canvas.drawCircle(l + w * 0.72f, yc, h * 0.045f, paint);
                paint.setColor(Main.RED);
                canvas.drawCircle(l + w * 0.5f, yc, h * 0.08f, paint);
            } else if (i == 1) {
                // Big digits and a green progress bar.
                roundRect(canvas, x, t + h * 0.30f, l + w * 0.55f, t + h * 0.50f, h * 0.04f,
                        withAlpha(ink, 0.9f));
                roundRect(canvas, x, t + h * 0.68f, r - pad, t + h * 0.86f, bar, soft(light));
                roundRect(canvas, l + pad * 1.4f, t + h * 0.80f, l + w * 0.60f, t + h * 0.83f,
                        h * 0.015f, 0xFF2DBE6C);
            } else {
                // Round icon with two lines of text below.
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(withAlpha(ink, 0.75f));
                canvas.drawCircle(l + w * 0.5f, t + h * 0.42f, Math.min(w, h) * 0.13f, paint);
                roundRect(canvas, l + w * 0.30f, t + h * 0.66f, l + w * 0.70f, t + h * 0.74f, h * 0.04f,
                        withAlpha(ink, 0.9f));
                roundRect(canvas, l + w * 0.25f, t + h * 0.80f, l + w * 0.75f, t + h * 0.85f, h * 0.025f,
                        withAlpha(accent, 0.8f));
            }
        }

        private void map(Canvas canvas, float l, float t, float r, float b, float corner, float usize) {
            int ink = light ? 0xFFFFFFFF : 0xFF3A3448;
            roundRect(canvas, l, t, r, b, corner, light ? 0xD6EDE9F1 : 0xDB1F1B29);
            float w = r - l;
            float h = b - t;
            canvas.save();
            // Clips so the slanted grid and route lines, which run past the card edges, stay
            // inside it. restore comes before the marker, so the marker is not clipped.
            canvas.clipRect(l, t, r, b);
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1.5f, usize * 0.016f));
            paint.setColor(ink);
            // Draws three lines at quarter heights, each rising by 15% of the height toward the
            // right, and then five near-vertical lines at sixth widths.
            for (int i = 1; i < 4; i++) {
                float y = t + h * i / 4f;
                canvas.drawLine(l, y, r, y - h * 0.15f, paint);
            }
            for (int i = 1; i < 6; i++) {
                float x = l + w * i / 6f;
                canvas.drawLine(x, t, x + w * 0.05f, b, paint);
            }
            paint.setColor(withAlpha(Main.RED, 0.75f));
            paint.setStrokeWidth(Math.max(2f, usize * 0.026f));
            canvas.drawLine(l + w * 0.25f, b, l + w * 0.7f, t, paint);
            canvas.restore();

            float px = l + w * 0.47f;
            float py = t + h * 0.55f;
            float pr = usize * 0.04f;
            path.reset();
            // Draws an arrow marker with its tip above the point, two back corners below it, and a
            // notch at 45% of the radius below centre.
            path.moveTo(px, py - pr);
            path.lineTo(px + pr * 0.75f, py + pr);
            path.lineTo(px, py + pr * 0.45f);
            path.lineTo(px - pr * 0.75f, py + pr);
            path.close();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Main.RED);
            canvas.drawPath(path, paint);
            paint.setColor(light ? 0xE6FFFFFF : 0xE02A2533);
            // Draws a small circle inset from the bottom-right corner by its own radius plus a
            // margin.
            canvas.drawCircle(r - usize * 0.03f - usize * 0.035f, b - usize * 0.03f - usize * 0.035f, usize * 0.035f, paint);
        }
    }

    static final class Corners extends View {

        /**
         * Chooses between the outward and inward bracket layouts; onDraw reads it on each draw.
         */
        boolean inward;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();

        Corners(Context context, int color, float stroke) {
            super(context);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setColor(color);
            paint.setStrokeWidth(stroke);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth();
            float h = getHeight();
            // The brackets sit on a centred square half the shorter side wide, with arms 17% of
            // the shorter side. For a 200x200 view the square spans 50..150 and each arm is 34
            // long.
            float side = Math.min(w, h) * 0.5f;
            float l = (w - side) / 2f;
            float t = (h - side) / 2f;
            float r = l + side;
            float b = t + side;
            float arm = Math.min(w, h) * 0.17f;
            path.reset();
            if (!inward) {
                // Each outward bracket has its vertex on a square corner and its arms running
                // along the square's edges.
                corner(l, t + arm, l, t, l + arm, t);
                corner(r - arm, t, r, t, r, t + arm);
                corner(r, b - arm, r, b, r - arm, b);
                corner(l + arm, b, l, b, l, b - arm);
            } else {
                float cx = (l + r) / 2f;
                float cy = (t + b) / 2f;
                // Inward vertices sit 6% of the shorter side from the centre, with arms running
                // away from it. In a 200x200 view they fall at 88 and 112.
                float pull = Math.min(w, h) * 0.06f;
                float lc = cx - pull;
                float tc = cy - pull;
                float rc = cx + pull;
                float bc = cy + pull;
                corner(lc - arm, tc, lc, tc, lc, tc - arm);
                corner(rc, tc - arm, rc, tc, rc + arm, tc);
                corner(rc + arm, bc, rc, bc, rc, bc + arm);
                corner(lc, bc + arm, lc, bc, lc - arm, bc);
            }
            canvas.drawPath(path, paint);
        }

        /**
         * Adds one open two-segment polyline to path, which onDraw then strokes with round caps
         * and joins.
         */
        private void corner(float x0, float y0, float x1, float y1, float x2, float y2) {
            path.moveTo(x0, y0);
            path.lineTo(x1, y1);
            path.lineTo(x2, y2);
        }
    }
}

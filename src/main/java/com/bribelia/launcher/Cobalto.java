/*
 * Draws a blue-themed launcher look: a layered gradient backdrop, a rounded card outline with a
 * slanted left side, a glass-card drawable, a view that fits a car image over a soft shadow, and a
 * scaled-down preview of a dashboard layout. The colour helpers return a light or a dark variant,
 * chosen by a boolean. shape() and edge() use the same corner geometry, so the open outline from
 * edge() follows the top, slanted side and bottom of the filled shape. Thumb paints a backdrop
 * bitmap with paint() once per size and draws card and widget sketches over it with one shared
 * Paint.
 */
package com.bribelia.launcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.View;

final class Cobalto {
    static final String ID = "cobalto";
    /**
     * Opaque ARGB accents, used as glow tints in paint() and as map, ring and outline colours in
     * the previews.
     */
    static final int BLUE = 0xFF3D7BFF, ICE = 0xFF8FD3FF;

    static float mapAlpha(boolean light) { return light ? .5f : .45f; }
    /**
     * Each colour helper returns an ARGB int: the first value for the light theme, the second for
     * the dark. Alpha differs by pair; for example the dark pill is nearly opaque (0xE6), the
     * light one about 30% (0x4D).
     */
    static int base(boolean light) { return light ? 0xFFE6ECF6 : 0xFF060B18; }
    static int glassTop(boolean light) { return light ? 0xD9FFFFFF : 0x6E2D4C88; }
    static int glassBottom(boolean light) { return light ? 0x99E4ECFA : 0x4A0F1E44; }
    static int glassEdge(boolean light) { return light ? 0xE6FFFFFF : 0x4D6E9BFF; }
    static int soft(boolean light) { return light ? 0x14000000 : 0x1F8FB4FF; }
    static int pill(boolean light) { return light ? 0x4D8FA3C7 : 0xE60A1328; }
    static int pillEdge(boolean light) { return light ? 0xB3FFFFFF : 0x4D6E9BFF; }
    static int pillIcon(boolean light) { return light ? 0xFF1C2740 : 0xFFE4ECFF; }

    private Cobalto() {}

    /**
     * Fills width by height with a three-stop vertical gradient, lays two radial glows over it,
     * then adds a soft horizontal band near the bottom. One Paint is reused, and its shader is
     * swapped for each layer.
     */
    static void paint(Canvas canvas, float width, float height, boolean light, int accent) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        // Counts as a phone layout only when the height exceeds the width by more than 5%. A
        // 1080×1920 canvas is a phone. A 1000×1050 canvas is not, because 1050 > 1050 is false.
        boolean phone = height > width * 1.05f;
        // Glow radii are based on the longer side, so the glows keep their size relative to the
        // screen in either orientation.
        float glow = Math.max(width, height);
        paint.setShader(new LinearGradient(0, 0, 0, height, new int[] {
                light ? 0xFFF1F5FC : 0xFF0C1834,
                light ? 0xFFE2E9F5 : 0xFF070D1F,
                light ? 0xFFD5DFEF : 0xFF04070F
        }, new float[] {0, .55f, 1}, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, width, height, paint);
        // The main blue glow sits low and centred on phones, and high on the right on wide
        // screens. The dark theme gives it more alpha.
        glow(canvas, paint, width * (phone ? .5f : .68f), height * (phone ? .62f : .28f), glow * .55f, BLUE, light ? .2f : .34f);
        glow(canvas, paint, width * (phone ? .15f : .12f), height * (phone ? .18f : .3f), glow * .4f, ICE, light ? .16f : .14f);
        // The band runs from transparent to tinted and back to transparent. The null stop array
        // spaces the three colours evenly. With height 1000 on a phone, horizon is 900 and band is
        // 80, so the band covers y 820 to 980.
        float horizon = height * (phone ? .9f : .86f), band = height * .08f;
        paint.setShader(new LinearGradient(0, horizon - band, 0, horizon + band,
                new int[] { 0, Aurora.withAlpha(light ? 0xFFFFFFFF : ICE, light ? .55f : .1f), 0 }, null, Shader.TileMode.CLAMP));
        canvas.drawRect(0, horizon - band, width, horizon + band, paint);
        // Clears the shader so the Paint holds no gradient when this method returns.
        paint.setShader(null);
    }

    /**
     * The radial gradient has full alpha at the centre, 40% of it halfway out and none at the
     * radius. It fills the whole canvas with CLAMP, so pixels beyond the radius take the
     * transparent end colour. The canvas's own size is used here, not the width and height given
     * to paint().
     */
    private static void glow(Canvas canvas, Paint paint, float cx, float cy, float radius, int color, float alpha) {
        paint.setShader(new RadialGradient(cx, cy, radius, new int[] {
                Aurora.withAlpha(color, alpha), Aurora.withAlpha(color, alpha * .4f), 0
        }, new float[] {0, .5f, 1}, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);
    }

    // Quadrilateral with rounded corners whose bottom-left corner is shifted right by cut.
    static Path shape(float left, float top, float right, float bottom, float cut, float radius) {
        // Corners go clockwise: top-left, top-right, bottom-right, and bottom-left shifted right
        // by cut. The left corners use the full radius and the right ones 30% of it.
        float[] x = {left, right, right, left + cut}, y = {top, top, bottom, bottom}, r = {
                radius, radius * .3f, radius * .3f, radius
        };
        Path result = new Path();
        for (int i = 0; i < 4; i++) {
            // (i + 3) % 4 is the previous corner and (i + 1) % 4 the next, so corner 0 pairs with
            // corner 3.
            int before = (i + 3) % 4, after = (i + 1) % 4;
            float lengthBefore = (float) Math.hypot(x[i] - x[before], y[i] - y[before]);
            float lengthAfter = (float) Math.hypot(x[after] - x[i], y[after] - y[i]);
            // Each factor is the fraction of the adjacent side where the corner curve starts. The
            // radius is capped at half that side, so two curves on one side never overlap. For a
            // side of 100 and a radius of 80, the factor is min(80, 50) / 100 = 0.5.
            float beforeFactor = Math.min(r[i], lengthBefore / 2) / lengthBefore;
            float afterFactor = Math.min(r[i], lengthAfter / 2) / lengthAfter;
            float startX = x[i] + (x[before] - x[i]) * beforeFactor;
            float startY = y[i] + (y[before] - y[i]) * beforeFactor;
            float endX = x[i] + (x[after] - x[i]) * afterFactor;
            float endY = y[i] + (y[after] - y[i]) * afterFactor;
            // The first corner opens the path. Each later corner first draws a straight side from
            // the previous curve's end. The corner point itself is the quadratic control point,
            // which rounds the corner.
            if (i == 0) result.moveTo(startX, startY); else result.lineTo(startX, startY);
            result.quadTo(x[i], y[i], endX, endY);
        }
        // close() adds the last straight left side, from the bottom-left curve back to the start
        // of the first curve.
        result.close();
        return result;
    }

    // Open outline along the top, the slanted left side and the bottom of shape().
    static Path edge(float left, float top, float right, float bottom, float cut, float radius) {
        // The slanted side runs from (left, top) to (left + cut, bottom). coordinate is the same
        // fraction shape() uses for its full-radius corners, so the curves here match the filled
        // shape.
        float vertical = bottom - top, length = (float) Math.hypot(cut, vertical);
        float coordinate = Math.min(radius, length / 2) / length;
        Path result = new Path();
        // Top and bottom strokes cover 60% of the width. For a width of 200, the path starts at
        // left + 120 on the top edge, runs left, goes down the slant, and ends at left + cut + 120
        // on the bottom edge.
        float opening = (right - left) * .6f;
        result.moveTo(left + opening, top);
        result.lineTo(left + radius, top);
        result.quadTo(left, top, left + cut * coordinate, top + vertical * coordinate);
        result.lineTo(left + cut - cut * coordinate, bottom - vertical * coordinate);
        result.quadTo(left + cut, bottom, left + radius + cut, bottom);
        result.lineTo(left + cut + opening, bottom);
        return result;
    }

    // Bounds of the non-transparent pixels, sampled every second pixel.
    static Rect trim(Bitmap source) {
        int width = source.getWidth(), height = source.getHeight();
        // left and top start at the maximum and right and bottom at -1, so the first hit sets all
        // four. If there is no hit, right stays below left.
        int left = width, top = height, right = -1, bottom = -1;
        // One row buffer is reused for every sampled row.
        int[] row = new int[width];
        for (int y = 0; y < height; y += 2) {
            source.getPixels(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x += 2) {
                // A pixel counts as visible only when its alpha is above 24 out of 255, so faint
                // fringes do not widen the bounds.
                if ((row[x] >>> 24) > 24) {
                    if (x < left) left = x;
                    if (x > right) right = x;
                    if (y < top) top = y;
                    if (y > bottom) bottom = y;
                }
            }
        }
        return right < left || bottom < top ? new Rect(0, 0, width, height)
                : new Rect(left, top, Math.min(width, right + 2), Math.min(height, bottom + 2));
    }

    /**
     * Glass card drawable. It fills shape() with a diagonal gradient and strokes the edge()
     * outline. In the dark theme it adds wide halo strokes and narrower glow strokes, lit from the
     * top-left corner and the bottom of the slant. setAlpha and setColorFilter do nothing, and the
     * opacity reported is always translucent.
     */
    static final class SkewCard extends Drawable {
        private final boolean light;
        private final float radius, skew, stroke;
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG), line = new Paint(Paint.ANTI_ALIAS_FLAG),
                glow = new Paint(Paint.ANTI_ALIAS_FLAG), halo = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Paths and shaders are built in onBoundsChange. They stay null until bounds are first
         * set, and draw() checks for that.
         */
        private Path path, side;
        private Shader innerT, innerB, haloT, haloB;
        private float innerTX, innerTY, innerBX, innerBY, innerR;

        SkewCard(boolean light, float radius, float skew, float stroke) {
            this.light = light;
            this.radius = radius;
            this.skew = skew;
            // The stroke is at least 1 pixel. The glow is twice that width and the halo eight
            // times.
            this.stroke = Math.max(1, stroke);
            for (Paint paint : new Paint[] {line, glow, halo}) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeCap(Paint.Cap.ROUND);
            }
            line.setStrokeWidth(this.stroke);
            glow.setStrokeWidth(this.stroke * 2);
            halo.setStrokeWidth(this.stroke * 8);
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            // The inset is 4 strokes, half the halo width, so the halo fits inside the bounds at
            // the left, top and bottom. The right side is not inset because the outline stops at
            // 60% of the width.
            float inset = stroke * 4;
            float left = bounds.left + inset, top = bounds.top + inset, right = bounds.right, bottom = bounds.bottom - inset;
            float width = right - left;
            path = Cobalto.shape(left, top, right, bottom, skew, radius);
            side = Cobalto.edge(left, top, right, bottom, skew, radius);
            int topColor = Cobalto.glassTop(light), bottomColor = Cobalto.glassBottom(light);
            // The gradient axis runs from the top-left to a point 40% of the way down, since
            // bottom * .4 + top * .6 = top + .4 × height. The stops go top colour, bottom colour,
            // bottom colour at 30% alpha, and transparent. A light bottom alpha of 0x99 (153)
            // becomes 153 × 30 / 100 = 45 (0x2D).
            fill.setShader(new LinearGradient(left, top, right, bottom * .4f + top * .6f, new int[] {
                    topColor, bottomColor, (bottomColor >>> 24) * 30 / 100 << 24 | (bottomColor & 0x00FFFFFF), bottomColor & 0x00FFFFFF
            }, new float[] {0, .55f, .85f, 1}, Shader.TileMode.CLAMP));
            int edge = Cobalto.glassEdge(light);
            // The horizontal gradient fades from the edge colour to transparent between the
            // slant's bottom and 62% of the width, so the outline fades out toward its open ends.
            line.setShader(new LinearGradient(left + skew, 0, left + width * .62f, 0,
                    edge, edge & 0x00FFFFFF, Shader.TileMode.CLAMP));
            // Light centres sit just inside the top-left corner and the bottom of the slanted
            // side. Their radius is 2.6 times the corner radius.
            innerTX = left + radius * .3f;
            innerTY = top + radius * .3f;
            innerBX = left + skew + radius * .3f;
            innerBY = bottom - radius * .3f;
            innerR = radius * 2.6f;
            int core = light ? 0xCCFFFFFF : 0xF2D6ECFF, mid = light ? 0x40FFFFFF : 0x807FB6FF, haloColor = light ? 0x30FFFFFF : 0x557FB6FF;
            innerT = new RadialGradient(innerTX, innerTY, innerR, new int[] { core, mid, 0 }, new float[] { 0, .45f, 1 }, Shader.TileMode.CLAMP);
            innerB = new RadialGradient(innerBX, innerBY, innerR, new int[] { core, mid, 0 }, new float[] { 0, .45f, 1 }, Shader.TileMode.CLAMP);
            // Halo shaders share the same centres but use 80% of the radius and only two stops.
            haloT = new RadialGradient(innerTX, innerTY, innerR * .8f, new int[] { haloColor, 0 }, null, Shader.TileMode.CLAMP);
            haloB = new RadialGradient(innerBX, innerBY, innerR * .8f, new int[] { haloColor, 0 }, null, Shader.TileMode.CLAMP);
        }

        @Override
        public void draw(Canvas canvas) {
            if (path == null) return;
            canvas.drawPath(path, fill);
            canvas.drawPath(side, line);
            // The light theme shows only the fill and the outline.
            if (light) return;
            // Each stroke Paint is drawn twice with its shader swapped between the top and bottom
            // light. The wide halo goes first, then the narrow glow on top of it.
            halo.setShader(haloT);
            canvas.drawPath(side, halo);
            halo.setShader(haloB);
            canvas.drawPath(side, halo);
            glow.setShader(innerT);
            canvas.drawPath(side, glow);
            glow.setShader(innerB);
            canvas.drawPath(side, glow);
        }

        @Override public void setAlpha(int alpha) {}
        @Override public void setColorFilter(ColorFilter filter) {}
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    /**
     * Renders the car bitmap, fitted to the view size, into a cached ARGB bitmap with a flattened
     * shadow under it. onDraw only copies that cache. A null car leaves the view empty.
     */
    static final class CarFit extends View {
        private final Bitmap car;
        private Bitmap output;

        CarFit(Context context, Bitmap car) {
            super(context);
            this.car = car;
        }

        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            // The earlier cache is recycled on every size change before a new one is built, so
            // only one cache is held.
            if (output != null) { output.recycle(); output = null; }
            if (width <= 0 || height <= 0 || car == null) return;
            // If allocation fails, for example with an OutOfMemoryError, output stays null and
            // onDraw draws nothing.
            try {
                output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            } catch (Throwable exception) {
                return;
            }
            Canvas canvas = new Canvas(output);
            Rect source = trim(car);
            // The scale fits the trimmed content within 96% of the width and 90% of the height,
            // taking the tighter of the two. max(1, …) guards against zero. For a 500×300 view and
            // a 400×200 source, min(1.2, 1.35) = 1.2, giving 480×240.
            float scale = Math.min(.96f * width / Math.max(1, source.width()), .9f * height / Math.max(1, source.height()));
            float outputWidth = source.width() * scale, outputHeight = source.height() * scale;
            // The car is centred, then raised by 2% of the height. In the example above, left = 10
            // and top = 30 − 6 = 24.
            float left = (width - outputWidth) / 2, top = (height - outputHeight) / 2 - height * .02f;
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            // Flattened radial shadow under the car.
            paint.setShader(new RadialGradient(width / 2f, top + outputHeight * .97f, outputWidth * .5f,
                    new int[] { 0x80000000, 0x26000000, 0 }, new float[] { 0, .55f, 1 }, Shader.TileMode.CLAMP));
            // Scaling y by 0.1 around the shadow centre squashes the circle into an ellipse a
            // tenth as tall, at 97% of the car's height. save and restore keep this scale from
            // affecting the car.
            canvas.save();
            canvas.scale(1, .1f, width / 2f, top + outputHeight * .97f);
            canvas.drawCircle(width / 2f, top + outputHeight * .97f, outputWidth * .5f, paint);
            canvas.restore();
            paint.setShader(null);
            // Drawing only the trimmed source rectangle drops the transparent margins found by
            // trim().
            canvas.drawBitmap(car, source, new RectF(left, top, left + outputWidth, top + outputHeight), paint);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (output != null) canvas.drawBitmap(output, 0, 0, null);
        }
    }

    /**
     * Preview card of a dashboard layout. It draws a cached backdrop, a status bar, temperature,
     * map, player and vehicle sketches, and a dock. When selected is set, it adds a Main.RED
     * border. Every helper shares p and rect, so each one sets the style and shader it needs
     * before drawing.
     */
    static final class Thumb extends View {
        final boolean light, portrait;
        /**
         * Base size for stroke widths and the selection inset.
         */
        private final float unit;
        boolean selected;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        /**
         * Cached backdrop, rebuilt in onDraw only when missing or when the view size changes.
         */
        private Bitmap bg;

        Thumb(Context context, float unit, boolean portrait, boolean light) {
            super(context);
            this.unit = unit;
            this.portrait = portrait;
            this.light = light;
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            int width = MeasureSpec.getSize(widthSpec);
            // Height comes from width alone and ignores the height spec. A width of 300 gives 426
            // in portrait (×1.42) or 175 in landscape (×.586).
            setMeasuredDimension(width, (int) (width * (portrait ? 1.42f : .586f)));
        }

        /**
         * Fills a rounded rectangle with a flat colour. It clears the shader first, because a
         * leftover gradient would override the colour.
         */
        private void rr(Canvas c, float l, float t, float r, float b, float rad, int col) {
            p.setStyle(Paint.Style.FILL);
            p.setShader(null);
            p.setColor(col);
            rect.set(l, t, r, b);
            c.drawRoundRect(rect, rad, rad, p);
        }

        private void card(Canvas c, float l, float t, float r, float b, float rad) {
            // Landscape cards get a slanted left side, with cut = min(22% of width, 15% of
            // height); a 200×300 card gets min(44, 45) = 44. Portrait cards keep cut 0 and are
            // plain rounded rectangles.
            float cut = portrait ? 0f : Math.min((r - l) * .22f, (b - t) * .15f);
            Path path = Cobalto.shape(l, t, r, b, cut, rad * 1.3f);
            p.setStyle(Paint.Style.FILL);
            p.setShader(new LinearGradient(l, t, r, t,
                    glassTop(light), glassBottom(light) & 0x30FFFFFF, Shader.TileMode.CLAMP));
            c.drawPath(path, p);
            p.setStyle(Paint.Style.STROKE);
            // The outline stroke is at least 1 pixel, even when unit is small.
            p.setStrokeWidth(Math.max(1, unit * .8f));
            p.setShader(new LinearGradient(l + cut, 0, l + (r - l) * .6f, 0,
                    glassEdge(light), 0, Shader.TileMode.CLAMP));
            c.drawPath(Cobalto.edge(l, t, r, b, cut, rad * 1.3f), p);
            p.setShader(null);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int w = getWidth(), h = getHeight();
            if (w <= 0 || h <= 0) return;
            // shortSide is the shorter dimension given the aspect ratios set in onMeasure. Corner
            // radii are 6% of it for the card and 4% for the inner cards.
            float shortSide = portrait ? w : h, r = shortSide * .06f, hr = shortSide * .04f;
            // If building the backdrop throws, bg is set to null and the code below falls back to
            // the flat base colour.
            if (bg == null || bg.getWidth() != w || bg.getHeight() != h) {
                try {
                    bg = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                    Cobalto.paint(new Canvas(bg), w, h, light, Main.RED);
                    Aurora.grain(bg, light);
                } catch (Throwable e) { bg = null; }
            }
            rect.set(0, 0, w, h);
            if (bg != null) {
                p.setStyle(Paint.Style.FILL);
                // A BitmapShader drawn through a round rect clips the backdrop to the card's
                // rounded corners.
                p.setShader(new BitmapShader(bg, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
                canvas.drawRoundRect(rect, r, r, p);
                p.setShader(null);
            } else {
                rr(canvas, 0, 0, w, h, r, base(light));
            }
            int ice = light ? 0xFF16203A : 0xFFEAF0FF, muted = light ? 0xFF6E7A93 : 0xFF8494B5;
            // Every layout metric is a fraction of w, h or shortSide, so the preview scales with
            // the view.
            float pad = w * (portrait ? .035f : .022f), gap = shortSide * .02f, inner = w - pad * 2;
            float gy = h * (portrait ? .022f : .035f), gh = shortSide * .035f, headerBottom = gy + gh;
            // Status bar: title pill and two dots on the right.
            rr(canvas, pad, gy, pad + (portrait ? .24f : .14f) * w, headerBottom, gh / 2, Aurora.withAlpha(muted, .85f));
            p.setColor(Aurora.withAlpha(ice, .35f));
            canvas.drawCircle(w - pad - gh * .6f, gy + gh / 2, gh * .75f, p);
            canvas.drawCircle(w - pad - gh * 2.4f, gy + gh / 2, gh * .75f, p);
            float y = headerBottom + gap * 1.6f;
            // barH is the dock height and bottom is the dock's top y. regionBottom is where
            // content stops, one gap above the dock.
            float barH = portrait ? w * .09f : h * .11f, bottom = h - pad - barH, regionBottom = bottom - gap;
            float tempH = shortSide * .07f;
            if (portrait) {
                // Portrait stacks the temperature row and then the map down to the cards, with the
                // player and vehicle cards side by side in the bottom 32%.
                float cardH = h * .32f, cardTop = regionBottom - cardH, half = inner / 2;
                temp(canvas, pad, y, inner, tempH, ice, muted);
                map(canvas, pad, y + tempH + gap, pad + inner, cardTop - gap * .3f, hr, shortSide, false);
                player(canvas, pad, cardTop, half, cardH, hr, ice, muted);
                vehicle(canvas, pad + half, cardTop, half, cardH, hr, ice, muted);
            } else {
                // Landscape puts two columns on the right, each 26% of the inner width. With inner
                // at 1000, side is 260, vehicleLeft is pad + 740 and playerLeft is pad + 480. The
                // temperature row and the map fill the space to their left.
                float side = inner * .26f, vehicleLeft = pad + inner - side, playerLeft = vehicleLeft - side;
                temp(canvas, pad, y, playerLeft - pad, tempH, ice, muted);
                map(canvas, pad, y + tempH + gap, playerLeft - gap * .3f, regionBottom, hr, shortSide, true);
                float cardH = regionBottom - y;
                player(canvas, playerLeft, y, side, cardH, hr, ice, muted);
                vehicle(canvas, vehicleLeft, y, side, cardH, hr, ice, muted);
            }
            // The dock pill is centred. Its seven dots sit at (i + 0.5) / 7 of its width, so the
            // spacing is even and both ends keep the same margin.
            float gw = inner * (portrait ? .78f : .52f), gx0 = (w - gw) / 2;
            rr(canvas, gx0, bottom, gx0 + gw, bottom + barH, barH / 2, Cobalto.pill(light));
            p.setColor(Aurora.withAlpha(Cobalto.pillIcon(light), .9f));
            for (int i = 0; i < 7; i++) canvas.drawCircle(gx0 + gw * (i + .5f) / 7, bottom + barH / 2, barH * .16f, p);
            if (selected) {
                p.setShader(null);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(unit * 2.5f);
                p.setColor(Main.RED);
                // The inset is half the 2.5 × unit stroke, so the whole border stays inside the
                // view.
                rect.set(unit * 1.25f, unit * 1.25f, w - unit * 1.25f, h - unit * 1.25f);
                canvas.drawRoundRect(rect, r, r, p);
            }
        }

        /**
         * Sketches a temperature row: a dot plus two bars. Here r is the available width, not a
         * right coordinate, so the bars take 12% and 23% of it.
         */
        private void temp(Canvas c, float l, float t, float r, float h, int ice, int muted) {
            p.setStyle(Paint.Style.FILL);
            p.setColor(Aurora.withAlpha(ice, .75f));
            c.drawCircle(l + h * .45f, t + h / 2, h * .28f, p);
            rr(c, l + h, t + h * .22f, l + h + r * .12f, t + h * .78f, h * .12f, Aurora.withAlpha(ice, .9f));
            rr(c, l + h + r * .15f, t + h * .38f, l + h + r * .38f, t + h * .62f, h * .1f, Aurora.withAlpha(muted, .8f));
        }

        /**
         * Draws a clipped grid of three tilted horizontal lines and five slanted vertical lines,
         * plus one brighter route line. Here unit is the shortSide passed in, not the field.
         */
        private void map(Canvas c, float l, float t, float r, float b, float rad, float unit, boolean fadeRight) {
            int line = light ? 0xCCFFFFFF : 0x804E6A9E;
            float width = r - l, height = b - t;
            c.save();
            c.clipRect(l, t, r, b);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(Math.max(1.5f, unit * .016f));
            p.setColor(line);
            for (int i = 1; i < 4; i++) {
                float y = t + height * i / 4f;
                c.drawLine(l, y, r, y - height * .15f, p);
            }
            for (int i = 1; i < 6; i++) {
                float x = l + width * i / 6f;
                c.drawLine(x, t, x + width * .05f, b, p);
            }
            p.setColor(Aurora.withAlpha(ICE, .9f));
            p.setStrokeWidth(Math.max(2, unit * .026f));
            c.drawLine(l + width * .2f, b, l + width * .55f, t + height * .3f, p);
            // The clip is restored before the fade, so the fade rectangle can reach one pixel past
            // r or b and cover the edge fully.
            c.restore();
            p.setStyle(Paint.Style.FILL);
            int color = Cobalto.base(light);
            // The fade goes from transparent to the base colour, so the map melts into the
            // backdrop: across its right half in landscape, or over its bottom 40% in portrait.
            // color & 0x00FFFFFF keeps the same RGB at zero alpha, so only alpha changes.
            if (fadeRight) {
                p.setShader(new LinearGradient(r - width * .5f, 0, r, 0,
                        color & 0x00FFFFFF, color, Shader.TileMode.CLAMP));
                c.drawRect(r - width * .5f, t, r + 1, b, p);
            } else {
                p.setShader(new LinearGradient(0, b - height * .4f, 0, b,
                        color & 0x00FFFFFF, color, Shader.TileMode.CLAMP));
                c.drawRect(l, b - height * .4f, r, b + 1, p);
            }
            p.setShader(null);
        }

        /**
         * Player card: a red disc with an ICE ring, two text bars, and three control dots, the
         * middle one larger and red.
         */
        private void player(Canvas c, float l, float t, float width, float height, float rad, int ice, int muted) {
            card(c, l, t, l + width, t + height, rad);
            // The disc diameter is min(55% of width, 42% of height), so it fits either card shape.
            float base = Math.min(width * .55f, height * .42f),
                    centerX = l + width / 2, headY = t + height * (portrait ? .34f : .3f);
            p.setStyle(Paint.Style.FILL);
            p.setColor(Aurora.withAlpha(Main.RED, .85f));
            c.drawCircle(centerX, headY, base / 2, p);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(Math.max(1.5f, base * .05f));
            p.setColor(Aurora.withAlpha(ICE, .7f));
            c.drawCircle(centerX, headY, base / 2 + base * .09f, p);
            rr(c, centerX - width * .28f, t + height * .6f, centerX + width * .28f, t + height * .6f + height * .045f,
                    height * .02f, Aurora.withAlpha(ice, .9f));
            rr(c, centerX - width * .18f, t + height * .68f, centerX + width * .18f, t + height * .68f + height * .03f,
                    height * .015f, Aurora.withAlpha(muted, .8f));
            p.setStyle(Paint.Style.FILL);
            p.setColor(Aurora.withAlpha(ice, .7f));
            c.drawCircle(centerX - width * .25f, t + height * .84f, height * .03f, p);
            c.drawCircle(centerX + width * .25f, t + height * .84f, height * .03f, p);
            p.setColor(Main.RED);
            c.drawCircle(centerX, t + height * .84f, height * .055f, p);
        }

        /**
         * Vehicle card: a gauge arc, a simple car outline, and a panel with a green bar near the
         * bottom.
         */
        private void vehicle(Canvas c, float l, float t, float width, float height, float rad, int ice, int muted) {
            card(c, l, t, l + width, t + height, rad);
            float centerX = l + width / 2,
                    radius = Math.min(width * .33f, height * .2f), centerY = t + height * .08f + radius;
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(Math.max(1.5f, radius * .12f));
            p.setColor(Aurora.withAlpha(ice, .35f));
            rect.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
            // Canvas angles run clockwise from 3 o'clock. The track starts at 140° (lower left)
            // and sweeps 260° over the top to 40° (lower right). The red part covers the first 90°
            // of it.
            c.drawArc(rect, 140, 260, false, p);
            p.setColor(Main.RED);
            c.drawArc(rect, 140, 90, false, p);
            p.setStyle(Paint.Style.FILL);
            // The car is a body bar with a narrower cabin on top, and two wheels just under the
            // body.
            float bodyY = t + height * .56f, carWidth = width * .78f;
            p.setColor(Aurora.withAlpha(light ? 0xFF7C88A0 : 0xFFAAB6CC, .9f));
            rect.set(centerX - carWidth / 2, bodyY, centerX + carWidth / 2, bodyY + height * .07f);
            c.drawRoundRect(rect, height * .035f, height * .035f, p);
            rect.set(centerX - carWidth * .15f, bodyY - height * .05f, centerX + carWidth * .22f, bodyY + height * .01f);
            c.drawRoundRect(rect, height * .03f, height * .03f, p);
            p.setColor(0xFF0B0F18);
            float wheel = carWidth * .3f, wheelY = bodyY + height * .075f;
            c.drawCircle(centerX - wheel, wheelY, height * .03f, p);
            c.drawCircle(centerX + wheel, wheelY, height * .03f, p);
            rr(c, l + width * .08f, t + height * .8f, l + width * .92f, t + height * .92f, height * .05f,
                    Cobalto.soft(light));
            rr(c, l + width * .12f, t + height * .885f, l + width * .6f, t + height * .9f, height * .01f, 0xFF2DBE6C);
        }
    }
}

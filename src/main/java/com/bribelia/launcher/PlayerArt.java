/*
 * Draws album art as a circle inside a progress ring, or as a rounded square whose border carries
 * the progress, depending on the square flag that setSquare turns on and nothing turns off. setArt
 * and setProgress store their value and invalidate, so onDraw uses the new state on the next
 * frame. Both layouts share the ring, prog, knob, art and bg paints and the box rectangle. When no
 * usable bitmap is set, bg fills the inside and the placeholder is drawn faded at the centre.
 */
package com.bribelia.launcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

/**
 * Round album art with a track-progress ring.
 *
 * Can also draw a rounded square with the progress running around its
 * border (see setSquare). */
public class PlayerArt extends View {
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint prog = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint knob = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint art = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG); // the inside when there is no art
    private final RectF box = new RectF();
    private Bitmap bitmap, placeholder;
    private float progress = -1f; // negative hides the progress
    private final float scale;
    /** When true paints a rounded square with its progress around the
     *  border instead of the round player. */
    private boolean square;

    public PlayerArt(Context c, float scale, Bitmap placeholder) {
        super(c);
        this.scale = scale;
        this.placeholder = placeholder;
        ring.setStyle(Paint.Style.STROKE);
        ring.setColor(Main.BTN);
        ring.setStrokeWidth(4f * scale);
        prog.setStyle(Paint.Style.STROKE);
        prog.setColor(Main.RED);
        prog.setStrokeWidth(4f * scale);
        prog.setStrokeCap(Paint.Cap.ROUND);
        knob.setColor(Main.RED);
        bg.setColor(Main.INNER);
    }

    /** Switches this art to the square-with-progress-border style. */
    void setSquare(int ringColor, int bgColor) {
        // drawSquare later sets the ring and prog strokes to 3 scale units, replacing the
        // constructor's 4.
        square = true;
        ring.setColor(ringColor);
        bg.setColor(bgColor);
        invalidate();
    }

    public void setArt(Bitmap b) {
        bitmap = b;
        invalidate();
    }

    public void setProgress(float p) {
        progress = p;
        invalidate();
    }

    // Square path reconstructed only when the size changes
    private final Path sqPath = new Path();
    private final Path sqSeg = new Path();
    private final float[] sqPos = new float[2];
    private float sqW, sqH;

    /**
     * Traces the rounded rectangle clockwise and closes at the top middle, so PathMeasure distance
     * 0 is the top centre. Each straight edge stops rad short of a corner, and a 90-degree arc
     * bends into the next edge.
     */
    private void buildSquarePath(float l, float t, float r, float b, float rad) {
        sqPath.reset();
        // Starts at the top-middle and goes clockwise
        sqPath.moveTo((l + r) / 2f, t);
        sqPath.lineTo(r - rad, t);
        sqPath.arcTo(new RectF(r - 2 * rad, t, r, t + 2 * rad), -90, 90);
        sqPath.lineTo(r, b - rad);
        sqPath.arcTo(new RectF(r - 2 * rad, b - 2 * rad, r, b), 0, 90);
        sqPath.lineTo(l + rad, b);
        sqPath.arcTo(new RectF(l, b - 2 * rad, l + 2 * rad, b), 90, 90);
        sqPath.lineTo(l, t + rad);
        sqPath.arcTo(new RectF(l, t, l + 2 * rad, t + 2 * rad), 180, 90);
        sqPath.lineTo((l + r) / 2f, t);
    }

    private void drawSquare(Canvas canvas, float w, float h) {
        float pad = 5.5f * scale;
        float side = Math.min(w, h);
        // Centres the largest square that fits, then insets it by pad: for w=200, h=100, scale=1,
        // side=100, l=55.5, t=5.5, r=144.5, b=94.5 and r2=22.
        float l = pad + (w - side) / 2f, t = pad + (h - side) / 2f;
        float r = l + side - 2 * pad, b = t + side - 2 * pad;
        float r2 = side * 0.22f; // rounded corners
        // scale is final, so the view size alone decides the geometry. sqW and sqH start at 0, so
        // a 0x0 view leaves the path empty.
        if (w != sqW || h != sqH) {
            buildSquarePath(l, t, r, b, r2);
            sqW = w;
            sqH = h;
        }
        ring.setStrokeWidth(3f * scale);
        prog.setStrokeWidth(3f * scale);
        canvas.drawPath(sqPath, ring);
        if (progress >= 0) {
            PathMeasure pm = new PathMeasure(sqPath, false);
            // Progress is clamped to 0..1 and turned into a distance along the perimeter, starting
            // at the top centre.
            float len = pm.getLength() * Math.max(0, Math.min(1, progress));
            sqSeg.reset();
            pm.getSegment(0, len, sqSeg, true);
            // Adds a zero-length line so the segment is never a bare move, and the round cap still
            // shows a dot when len is 0.
            sqSeg.rLineTo(0, 0);
            canvas.drawPath(sqSeg, prog);
            // getPosTan returns false when the path has no length, and then no knob is drawn.
            if (pm.getPosTan(len, sqPos, null))
                canvas.drawCircle(sqPos[0], sqPos[1], 4f * scale, knob);
        }
        float inset = 6f * scale;
        // Inner corner radius is the border radius less the inset, floored at 2 scale units; with
        // r2=22 and scale 1 it is 16.
        float cr = Math.max(2f * scale, r2 - inset);
        box.set(l + inset, t + inset, r - inset, b - inset);
        if (bitmap != null && !bitmap.isRecycled()) {
            BitmapShader sh = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            // Centre-crop: the larger ratio makes the bitmap cover the box. A 300x200 bitmap in an
            // 88x88 box gets 0.44 and becomes 132x88, and the translation places it 22 px past
            // each side so its middle lines up.
            float coverScale = Math.max(box.width() / bitmap.getWidth(), box.height() / bitmap.getHeight());
            Matrix m = new Matrix();
            m.setScale(coverScale, coverScale);
            m.postTranslate(box.centerX() - bitmap.getWidth() * coverScale / 2f, box.centerY() - bitmap.getHeight() * coverScale / 2f);
            sh.setLocalMatrix(m);
            art.setShader(sh);
            canvas.drawRoundRect(box, cr, cr, art);
        } else {
            canvas.drawRoundRect(box, cr, cr, bg);
            if (placeholder != null) {
                // The icon is 40% of the box width at alpha 150. When Main.LIGHT is set, SRC_IN
                // recolours its opaque pixels to Main.MUTED.
                float ph = box.width() * 0.4f;
                RectF pr = new RectF(box.centerX() - ph / 2, box.centerY() - ph / 2,
                        box.centerX() + ph / 2, box.centerY() + ph / 2);
                Paint pp = new Paint(Paint.FILTER_BITMAP_FLAG);
                pp.setAlpha(150);
                if (Main.LIGHT) pp.setColorFilter(new PorterDuffColorFilter(Main.MUTED, PorterDuff.Mode.SRC_IN));
                canvas.drawBitmap(placeholder, null, pr, pp);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        if (square) {
            drawSquare(canvas, w, h);
            return;
        }
        float cx = w / 2, cy = h / 2;
        // For a 200x200 view at scale 1, r=92 and the art circle's radius ir=80.
        float r = Math.min(w, h) / 2 - 8f * scale;
        float ir = r - 12f * scale;
        box.set(cx - r, cy - r, cx + r, cy + r);
        canvas.drawCircle(cx, cy, r, ring);
        if (progress >= 0) {
            // The sweep starts at -90 degrees (the top) and runs clockwise, and the knob sits at
            // its end: progress 0.25 gives sw=90 and angle 0, which puts the knob at (cx+r, cy).
            float sw = 360f * Math.max(0f, Math.min(1f, progress));
            canvas.drawArc(box, -90f, sw, false, prog);
            double a = Math.toRadians(-90 + sw);
            canvas.drawCircle(cx + (float) (r * Math.cos(a)),
                    cy + (float) (r * Math.sin(a)), 6f * scale, knob);
        }
        if (bitmap != null && !bitmap.isRecycled()) {
            BitmapShader sh = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            // Uses the same centre-crop as the square layout, fitted to the diameter 2*ir. Drawing
            // a circle with the shader clips the art to that circle.
            float coverScale = Math.max(ir * 2 / bitmap.getWidth(), ir * 2 / bitmap.getHeight());
            Matrix m = new Matrix();
            m.setScale(coverScale, coverScale);
            m.postTranslate(cx - bitmap.getWidth() * coverScale / 2, cy - bitmap.getHeight() * coverScale / 2);
            sh.setLocalMatrix(m);
            art.setShader(sh);
            canvas.drawCircle(cx, cy, ir, art);
        } else {
            canvas.drawCircle(cx, cy, ir, bg);
            if (placeholder != null) {
                float ph = ir * 0.8f;
                RectF pr = new RectF(cx - ph / 2, cy - ph / 2, cx + ph / 2, cy + ph / 2);
                Paint pp = new Paint(Paint.FILTER_BITMAP_FLAG);
                pp.setAlpha(150);
                if (Main.LIGHT) pp.setColorFilter(new PorterDuffColorFilter(Main.MUTED, PorterDuff.Mode.SRC_IN));
                canvas.drawBitmap(placeholder, null, pr, pp);
            }
        }
    }
}

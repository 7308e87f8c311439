/*
 * Draws a speedometer dial on a Canvas: an outer ring, a faint track, a gradient arc up to the
 * current value, ticks with labels, a needle and a central readout. setSpeed stores a clamped
 * target and requests a frame. onDraw moves the shown value toward that target with exponential
 * smoothing and keeps requesting frames until the two meet. Each setter stores its state and calls
 * invalidate, so changes appear on the next onDraw. All geometry scales from one radius taken from
 * the view size, which lets the same code serve both the full and the compact layout.
 */
package com.bribelia.launcher;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.View;

/**
 * Velocímetro dibujado con Canvas.
 */
public class Gauge extends View {
    /**
     * Canvas angles run clockwise from 3 o'clock, so the scale starts at lower left (150°) and
     * ends at 150 + 240 = 390 = 30°, lower right.
     */
    private static final float START = 150f;
    private static final float SWEEP = 240f;
    /**
     * After one TAU the needle has covered about 63% of the remaining gap to the target.
     */
    private static final float TAU = 0.42f; // s; constante de tiempo del suavizado de la aguja

    private final float density;
    private final Paint pRing = new Paint(Paint.ANTI_ALIAS_FLAG), pFill = new Paint(Paint.ANTI_ALIAS_FLAG),
            pEdge = new Paint(Paint.ANTI_ALIAS_FLAG), pTick = new Paint(Paint.ANTI_ALIAS_FLAG),
            pNum = new Paint(Paint.ANTI_ALIAS_FLAG), pBig = new Paint(Paint.ANTI_ALIAS_FLAG),
            pUnit = new Paint(Paint.ANTI_ALIAS_FLAG), pNeedle = new Paint(Paint.ANTI_ALIAS_FLAG),
            pGlow = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused on every frame so that drawing allocates no rectangle or matrix.
     */
    private final RectF rect = new RectF();
    private final Matrix rot = new Matrix();

    private int accent, ring, soft;
    private String unit = "km/h";
    private float max = 200f, step = 20f;
    private boolean number = true;
    private boolean ok = false, small = false, compact = false;
    /**
     * target is the clamped value from setSpeed; val is the value actually drawn, which eases
     * toward target.
     */
    private float target = 0f, val = 0f;
    /**
     * Uptime of the previous animation frame; 0 means no animation is running.
     */
    private long last = 0;

    public Gauge(Context c, float density) {
        super(c);
        this.density = density;
        // The text paints keep the FILL style; pBig also fills the hub dot when no number is
        // shown.
        for (Paint p : new Paint[]{pRing, pFill, pEdge, pTick, pNeedle, pGlow})
            p.setStyle(Paint.Style.STROKE);
        pRing.setStrokeCap(Paint.Cap.ROUND);
        pEdge.setStrokeCap(Paint.Cap.BUTT);
        pNeedle.setStrokeCap(Paint.Cap.ROUND);
        pGlow.setStrokeCap(Paint.Cap.ROUND);
        pNum.setTextAlign(Paint.Align.CENTER);
        pBig.setTextAlign(Paint.Align.CENTER);
        pBig.setTypeface(Typeface.DEFAULT_BOLD);
        pUnit.setTextAlign(Paint.Align.CENTER);
        setColors(0xFFE5332A, 0xFFFFFFFF, 0xFFB8BEC8);
    }

    public void setColors(int accent, int ring, int soft) {
        this.accent = accent;
        this.ring = ring;
        this.soft = soft;
        invalidate();
    }

    public void setUnit(boolean mph) {
        unit = mph ? "mph" : "km/h";
        // Only the scale end depends on the unit; ticks stay 20 units apart in both cases.
        max = mph ? 120f : 200f;
        step = 20f;
        invalidate();
    }

    public void setNumber(boolean v) {
        number = v;
        invalidate();
    }

    public void setSmall(boolean v) {
        small = v;
        invalidate();
    }

    public void setCompact(boolean v) {
        compact = v;
        invalidate();
    }

    public void setSpeed(float value, boolean realData) {
        boolean was = ok;
        ok = realData;
        // The value is clamped to 0..105% of max, so the readout can go slightly past the end.
        // With max 200, an input of 250 gives 210, but onDraw still stops the needle at max.
        // Without real data the target is 0.
        float v = realData ? Math.max(0f, Math.min(max * 1.05f, value)) : 0f;
        // When the target is unchanged, the view still redraws if ok has just switched, because
        // the readout must change between "--" and the number.
        if (v == target) {
            if (ok != was) invalidate();
            return;
        }
        target = v;
        // Setting last 16 ms in the past gives the first frame a dt of about one 60 Hz frame
        // instead of zero.
        if (last == 0L) last = SystemClock.uptimeMillis() - 16;
        postInvalidateOnAnimation();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        long now = SystemClock.uptimeMillis();
        if (last != 0L) {
            // dt is capped at 0.1 s, so a long gap between frames cannot make the needle jump in
            // one step.
            float dt = Math.min(0.1f, Math.max(0f, (now - last) / 1000f));
            // This moves val by 1 − e^(−dt/TAU) of the gap. At dt 0.016 s that is 1 − e^(−0.038) ≈
            // 3.7% per frame.
            val += (target - val) * (1f - (float) Math.exp(-dt / TAU));
            // Within 0.04 units, val snaps to target and last goes back to 0, which stops further
            // frame requests.
            if (Math.abs(target - val) < 0.04f) {
                val = target;
                last = 0L;
            } else {
                last = now;
                postInvalidateOnAnimation();
            }
        }
        float w = getWidth(), h = getHeight();
        float cx, cy, r;
        if (compact) {
            // The radius must satisfy 1.56r + 2 ≤ h: a 1 px margin, 1.03r above the center and
            // about 0.53r below it. The scale ends sit 0.5r below the center, because sin 30° =
            // 0.5.
            r = Math.min(w / 2f * 0.97f, (h - 2f) / 1.56f);
            cx = w / 2f;
            cy = 1f + r * 1.03f;
        } else {
            r = Math.min(w, h) / 2f * 0.96f;
            cx = w / 2f;
            cy = h / 2f + r * 0.04f;
        }
        // The ratio is clamped to 0..1, so the arc and the needle stop at the scale end even when
        // val reaches 105% of max.
        float ratio = Math.max(0f, Math.min(1f, val / max));
        float sweep = SWEEP * ratio;
        // aro exterior (tenue)
        pRing.setColor(ring);
        pRing.setStrokeWidth(Math.max(1.5f, r * 0.03f));
        rect.set(cx - r, cy - r, cx + r, cy + r);
        // In the full layout the outer ring extends 22° past each end of the scale.
        if (compact) canvas.drawArc(rect, START, SWEEP, false, pRing);
        else canvas.drawArc(rect, START - 22, SWEEP + 44, false, pRing);
        // fondo del arco de velocidad
        float fr = r * 0.77f, st = r * 0.3f;
        rect.set(cx - fr, cy - fr, cx + fr, cy + fr);
        pFill.setStrokeWidth(st);
        pFill.setShader(null);
        // The track uses the ring color at alpha 0x10, about 6% opacity.
        pFill.setColor((ring & 0x00FFFFFF) | 0x10000000);
        canvas.drawArc(rect, START, SWEEP, false, pFill);
        // arco de velocidad con gradiente girado al inicio de la escala
        if (sweep > 0.6f) {
            // A SweepGradient's stops are fractions of a full turn starting at 3 o'clock. p is the
            // current sweep as such a fraction; rotating by START aligns stop 0 with the scale
            // start. Example: with a sweep of 120°, p is 0.333, half opacity is reached at 66° and
            // the arc is solid from 120°.
            float p = sweep / 360f;
            int tail = accent & 0x00FFFFFF;
            int solid = tail | 0xF2000000;
            int[] colors = {tail | 0x10000000, tail | 0x80000000, solid, solid};
            float[] stops = {0f, p * 0.55f, p, 1f};
            SweepGradient grad = new SweepGradient(cx, cy, colors, stops);
            rot.setRotate(START, cx, cy);
            grad.setLocalMatrix(rot);
            // The paint's own alpha multiplies the shader, so an opaque paint color keeps the
            // gradient's alpha as it is.
            pFill.setColor(0xFF000000);
            pFill.setShader(grad);
            canvas.drawArc(rect, START, sweep, false, pFill);
            // The shader is cleared so that the next frame's track is drawn in a flat color.
            pFill.setShader(null);
            float er = r * 0.925f;
            rect.set(cx - er, cy - er, cx + er, cy + er);
            pEdge.setColor(accent);
            pEdge.setStrokeWidth(Math.max(1.5f, r * 0.022f));
            canvas.drawArc(rect, START, sweep, false, pEdge);
        }
        // marcas y números
        int half = Math.round(max / (step / 2f));
        // The small layout labels every second major tick, because its text is larger.
        float lblStep = small ? step * 2f : step;
        pNum.setColor(soft);
        pNum.setTextSize(r * (small ? 0.15f : 0.11f));
        for (int i = 0; i <= half; i++) {
            float v = i * (step / 2f);
            boolean major = (i % 2 == 0);
            double ang = Math.toRadians(START + SWEEP * (v / max));
            float ca = (float) Math.cos(ang), sa = (float) Math.sin(ang);
            float r1 = r * (major ? 0.80f : 0.86f), r2 = r * 0.92f;
            pTick.setColor((ring & 0x00FFFFFF) | (major ? 0xB0000000 : 0x55000000));
            pTick.setStrokeWidth(Math.max(1f, r * (major ? 0.018f : 0.010f)));
            canvas.drawLine(cx + r1 * ca, cy + r1 * sa, cx + r2 * ca, cy + r2 * sa, pTick);
            // Labels go only on major ticks that are multiples of lblStep, plus the last tick.
            // Small with max 120: lblStep is 40, so the labels are 0, 40, 80 and 120.
            if (major && (v % lblStep == 0 || v == max)) {
                float rt = r * 0.64f;
                // ascent is negative, so subtracting half of (ascent + descent) centers the text
                // vertically on the tick direction.
                float tx = cx + rt * ca, ty = cy + rt * sa - (pNum.ascent() + pNum.descent()) / 2f;
                canvas.drawText(String.valueOf(Math.round(v)), tx, ty, pNum);
            }
        }
        // aguja
        double nang = Math.toRadians(START + sweep);
        float nca = (float) Math.cos(nang), nsa = (float) Math.sin(nang);
        // With the number shown, the needle starts at half the radius so it does not cross the
        // central readout.
        float n1 = number ? r * 0.50f : r * 0.06f, n2 = r * 0.97f;
        pGlow.setColor((accent & 0x00FFFFFF) | 0x66000000);
        pGlow.setStrokeWidth(r * 0.08f);
        canvas.drawLine(cx + n1 * nca, cy + n1 * nsa, cx + n2 * nca, cy + n2 * nsa, pGlow);
        pNeedle.setColor(ring);
        pNeedle.setStrokeWidth(Math.max(2f, r * 0.028f));
        canvas.drawLine(cx + n1 * nca, cy + n1 * nsa, cx + n2 * nca, cy + n2 * nsa, pNeedle);
        // centro (número y/o unidad)
        pUnit.setColor(accent);
        pUnit.setTextSize(r * (small ? 0.16f : 0.12f));
        if (number) {
            pBig.setColor(ring);
            pBig.setTextSize(r * (small ? 0.46f : 0.40f));
            // While easing down to a zero target, values under 1.5 show as 0 instead of 1. Without
            // real data the readout is "--".
            String t = ok ? String.valueOf(Math.round(val < 1.5f && target == 0f ? 0f : val)) : "--";
            canvas.drawText(t, cx, cy + r * (small ? 0.16f : 0.14f), pBig);
            canvas.drawText(unit, cx, cy - r * (small ? 0.24f : 0.26f), pUnit);
        } else {
            // With no number, the unit sits 0.3r below the center, and a small dot marks the hub.
            canvas.drawText(unit, cx, cy + st, pUnit);
            pBig.setColor(ring);
            canvas.drawCircle(cx, cy, r * 0.06f, pBig);
        }
    }

}

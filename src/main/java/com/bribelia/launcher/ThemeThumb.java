/*
 * A custom View that paints a miniature mockup of a launcher screen from ten layout flags fixed at
 * construction, plus a mutable selected flag. onMeasure derives height from width with an
 * orientation ratio. onDraw computes a shared layout (padding, header, content band, dock height)
 * and places car and player cards around a map panel by orientation. It then hands off to map,
 * carCard, playerTall or playerWide, and dock, and adds an outline when selected. Every helper
 * reuses the one Paint, RectF and Path fields, so each sets style and colour before drawing.
 */
package com.bribelia.launcher;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

// Self-drawn preview thumbnail of one launcher layout (theme, orientation).
class ThemeThumb extends View {
    /**
     * Layout flags are read only while drawing; they are final, so a different layout needs a new
     * instance.
     */
    final boolean portrait, car, playerLeft, gauge, gaugeLeft, compact,
            navLeft, navShown, labels, panel;
    /**
     * Read only in onDraw, so a change shows on the next draw of this view.
     */
    boolean selected;
    /**
     * Holds the density passed in; used only for the selection outline's stroke width and inset.
     */
    private final float scale;
    /**
     * Scratch objects shared by all helpers to avoid allocating during onDraw; each call
     * overwrites them.
     */
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF r = new RectF();
    private final Path tri = new Path();

    ThemeThumb(Context c, float density, boolean portrait, boolean car,
               boolean playerLeft, boolean gauge, boolean gaugeLeft,
               boolean compact, boolean navLeft, boolean navShown,
               boolean labels, boolean panel) {
        super(c);
        scale = density;
        this.portrait = portrait;
        this.car = car;
        this.playerLeft = playerLeft;
        this.gauge = gauge;
        this.gaugeLeft = gaugeLeft;
        this.compact = compact;
        this.navLeft = navLeft;
        this.navShown = navShown;
        this.labels = labels;
        this.panel = panel;
    }

    @Override
    protected void onMeasure(int wSpec, int hSpec) {
        int w = MeasureSpec.getSize(wSpec);
        // Only the width spec is used. Width 300 gives height 426 in portrait (300 × 1.42) and 175
        // in landscape (300 × 0.586 = 175.8, truncated).
        float ratio = portrait ? 1.42f : 0.586f;
        setMeasuredDimension(w, (int) (w * ratio));
    }

    /**
     * Always switches the paint to FILL, so any later draw that does not set a style is filled.
     */
    private void rrect(Canvas cv, float left, float top, float right, float bottom, float rad, int color) {
        p.setStyle(Paint.Style.FILL);
        p.setColor(color);
        r.set(left, top, right, bottom);
        cv.drawRoundRect(r, rad, rad, p);
    }

    @Override
    protected void onDraw(Canvas cv) {
        final float W = getWidth(), H = getHeight();
        // Skips drawing before the view has a size.
        if (W <= 0 || H <= 0) return;
        // Element sizes scale with this side: width in portrait, height in landscape.
        final float dim = portrait ? W : H;
        final float radius = dim * 0.06f;
        rrect(cv, 0, 0, W, H, radius, Main.BG);

        final float pad = W * (portrait ? 0.035f : 0.022f);
        final float gap = dim * 0.02f;
        final float topPad = H * (portrait ? 0.025f : 0.035f);
        final float headerH = dim * 0.050f;

        // header: pill logo + line + nav
        rrect(cv, pad, topPad, pad + W * (portrait ? 0.22f : 0.13f), topPad + headerH,
              headerH / 2, withAlpha(Main.TEXT, 0.85f));
        rrect(cv, pad + W * (portrait ? 0.25f : 0.15f), topPad + headerH * 0.30f,
              pad + W * (portrait ? 0.42f : 0.25f), topPad + headerH * 0.80f,
              headerH / 4, withAlpha(Main.MUTED, 0.8f));
        // Style is still FILL from the preceding rrect, so this circle is filled.
        p.setColor(withAlpha(Main.MUTED, 0.6f));
        cv.drawCircle(W - pad - headerH / 2, topPad + headerH / 2, headerH / 2, p);

        // dock at the bottom
        final float dockH = portrait ? W * (compact ? 0.10f : 0.16f) : H * (compact ? 0.15f : 0.24f);

        // The content band runs from below the header to one gap above the dock. Portrait 300×426
        // gives topPad 10.65, headerH 15 and gap 6, so by = 10.65 + 15 + 9.6 = 35.25.
        final float by = topPad + headerH + gap * 1.6f;
        final float bottom = H - dockH - gap;
        final float contentW = W - pad * 2;
        final float panelR = dim * 0.045f;

        float mapX, mapW, panelY, panelH;

        if (portrait) {
            // The bottom row takes 36% of the band when a car card is shown, else 15%; the map
            // panel gets the rest minus one gap.
            float rowH = car ? (bottom - by) * 0.36f : (bottom - by) * 0.15f;
            panelH = (bottom - by) - rowH - gap;
            panelY = by;
            float rowY = by + panelH + gap;
            mapX = pad;
            mapW = contentW;
            if (car) {
                // The car card takes 44% of the row and the player takes what is left after one
                // gap; playerLeft swaps their x positions.
                float carW = contentW * 0.44f, playerW = contentW - carW - gap;
                float carX = playerLeft ? pad + playerW + gap : pad;
                float playerX = playerLeft ? pad : pad + carW + gap;
                carCard(cv, carX, rowY, carW, rowH, panelR);
                playerTall(cv, playerX, rowY, playerW, rowH, panelR);
            } else {
                playerWide(cv, pad, rowY, contentW, rowH, panelR);
            }
        } else {
            panelY = by;
            panelH = bottom - by;
            // In landscape the cards become side columns. With contentW 1000, car and playerLeft:
            // leftW = 250 (player), rightW = 300, mapW = 1000 − 550 − 2·gap. Without a car carW is
            // 0, so that side drops its gap too.
            float carW = car ? contentW * 0.30f : 0f;
            float playerW = contentW * (car ? 0.25f : 0.30f);
            float leftW = playerLeft ? playerW : carW;
            float rightW = playerLeft ? carW : playerW;
            mapX = pad + (leftW > 0 ? leftW + gap : 0);
            mapW = contentW - leftW - rightW - (leftW > 0 ? gap : 0) - (rightW > 0 ? gap : 0);
            float rightX = mapX + mapW + gap;
            // Whichever card is on the right starts one gap past the map's right edge.
            float playerX = playerLeft ? pad : rightX;
            float carX = playerLeft ? rightX : pad;
            if (car) carCard(cv, carX, panelY, carW, panelH, panelR);
            // The player column is drawn in landscape whether or not a car card is shown.
            playerTall(cv, playerX, panelY, playerW, panelH, panelR);
        }

        map(cv, mapX, panelY, mapW, panelH, panelR, dim);
        dock(cv, pad, contentW, H, dockH, dim);

        // The rectangle is inset by half the 2.5 dp stroke so the whole outline stays inside the
        // view bounds.
        if (selected) {
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(2.5f * scale);
            p.setColor(Main.RED);
            r.set(1.25f * scale, 1.25f * scale, W - 1.25f * scale, H - 1.25f * scale);
            cv.drawRoundRect(r, radius, radius, p);
        }
    }

    // ---------------------------------------------------------------- elements

    private void map(Canvas cv, float x, float y, float w, float h, float rad, float dim) {
        // Main.LIGHT picks the light or dark map colours.
        int mapBg = Main.LIGHT ? 0xFFE4E8ED : 0xFF262C37;
        int mapLine = Main.LIGHT ? 0xFFFFFFFF : 0xFF3B4454;
        rrect(cv, x, y, x + w, y + h, rad, mapBg);
        // grid + road on a clip
        cv.save();
        // The clip keeps the slanted grid and road lines inside the map rectangle; restore removes
        // it before the puck and controls are drawn.
        cv.clipRect(x, y, x + w, y + h);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(Math.max(1.5f, 0.018f * dim));
        p.setColor(mapLine);
        // Three lines at quarter heights, each rising by 15% of the height across the width.
        for (int i = 1; i < 4; i++) {
            float gy = y + h * i / 4f;
            cv.drawLine(x, gy, x + w, gy - h * 0.15f, p);
        }
        for (int i = 1; i < 4; i++) {
            float vx = x + w * i / 4f;
            cv.drawLine(vx, y, vx + w * 0.08f, y + h, p);
        }
        p.setColor(Main.LIGHT ? 0xFF9ED29B : 0xFF4E7A3F);
        p.setStrokeWidth(Math.max(2f, 0.030f * dim));
        cv.drawLine(x + w * 0.20f, y + h, x + w * 0.75f, y, p);
        cv.restore();
        // player puck
        float pcx = x + w * 0.5f, pcy = y + h * 0.5f;
        float ps = 0.045f * dim;
        // Arrow-shaped puck: tip above centre, two rear corners below, and a notch pulled up to
        // 0.45 of the size.
        tri.reset();
        tri.moveTo(pcx, pcy - ps);
        tri.lineTo(pcx + ps * 0.75f, pcy + ps);
        tri.lineTo(pcx, pcy + ps * 0.45f);
        tri.lineTo(pcx - ps * 0.75f, pcy + ps);
        tri.close();
        p.setStyle(Paint.Style.FILL);
        p.setColor(Main.RED);
        cv.drawPath(tri, p);

        // controls panel; margins scale with the thumbnail
        float panelH = Math.min(h * 0.22f, 0.14f * dim);
        float gap = dim * 0.03f;
        float baseY; // bottom edge the floating controls sit on
        // With panel set, a card with two buttons and a bar is drawn and the floating controls sit
        // one gap above it. Otherwise only a small handle is drawn and baseY sits just above it.
        if (panel) {
            float panelB = y + h - gap;
            float panelY = panelB - panelH;
            rrect(cv, x + gap, panelY, x + w - gap, panelB, rad * 0.8f, withAlpha(Main.CARD, 0.92f));
            float bw = (w - gap * 2) * 0.30f;
            float bh = panelH * 0.56f;
            float by2 = panelY + (panelH - bh) / 2f;
            float bx1 = x + gap * 2;
            rrect(cv, bx1, by2, bx1 + bw, by2 + bh, bh / 2, withAlpha(Main.BTN, 1f));
            float bx2 = x + gap * 3;
            rrect(cv, bx2 + bw, by2, bx2 + bw * 2, by2 + bh, bh / 2, withAlpha(Main.BTN, 1f));
            float rx = x + w - gap * 2;
            rrect(cv, rx - bw * 0.6f, by2 + bh * 0.25f, rx, by2 + bh * 0.75f,
                  bh / 4, withAlpha(Main.MUTED, 0.7f));
            baseY = panelY - gap;
        } else {
            float handW = w * 0.10f, handH = panelH * 0.22f;
            float handB = y + h - gap;
            rrect(cv, x + (w - handW) / 2, handB - handH, x + (w + handW) / 2, handB, handH / 2,
                  withAlpha(Main.CARD, 0.92f));
            baseY = y + h - 1.6f * gap - handH;
        }

        // nav bubble + speed gauge above the panel
        float bubble = dim * 0.085f;
        if (navShown) {
            // The nav bubble is inset one gap from the side chosen by navLeft, centred half its
            // size above baseY.
            float bx = navLeft ? x + gap + bubble / 2 : x + w - gap - bubble / 2;
            float bubbleY = baseY - bubble / 2;
            p.setStyle(Paint.Style.FILL);
            p.setColor(withAlpha(Main.CARD, 0.92f));
            cv.drawCircle(bx, bubbleY, bubble / 2, p);
            float aw = bubble * 0.18f, ah = bubble * 0.2f;
            rrect(cv, bx - aw, bubbleY - ah, bx + aw, bubbleY + ah, bubble * 0.05f,
                  withAlpha(Main.TEXT, 0.8f));
        }
        if (gauge) {
            // Gauge diameter is the smallest of three limits (map height, map width, thumbnail
            // size), halved to a radius.
            float gr = Math.min(h * 0.45f, Math.min(w * 0.42f, dim * 0.22f)) / 2f;
            // When the bubble is shown on the same side, the gauge moves inward by the bubble plus
            // a gap so they do not overlap.
            float shift = (navShown && gaugeLeft == navLeft) ? (bubble + gap) : 0f;
            float gx = gaugeLeft ? x + gap + shift + gr : x + w - gap - shift - gr;
            float gy = baseY - gr;
            p.setStyle(Paint.Style.FILL);
            p.setColor(withAlpha(Main.CARD, 0.92f));
            cv.drawCircle(gx, gy, gr, p);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(Math.max(1.2f, 0.13f * gr));
            p.setColor(withAlpha(Main.TEXT, 0.5f));
            r.set(gx - gr * 0.72f, gy - gr * 0.72f, gx + gr * 0.72f, gy + gr * 0.72f);
            // A 270° grey track starting at 135°, then a 70° red segment over its start.
            cv.drawArc(r, 135, 270, false, p);
            p.setColor(Main.RED);
            cv.drawArc(r, 135, 70, false, p);
            // Leaves the paint in FILL after the stroked arcs.
            p.setStyle(Paint.Style.FILL);
        }
    }

    /**
     * Car card: a window block, a centred softer block inside it, and speed and gear pills, all
     * placed as fractions of the card.
     */
    private void carCard(Canvas cv, float x, float y, float w, float h, float r0) {
        rrect(cv, x, y, x + w, y + h, r0, Main.CARD);
        float cx = x + w / 2;
        rrect(cv, x + w * 0.1f, y + h * 0.1f, x + w * 0.9f, y + h * 0.55f, r0 * 0.7f,
              withAlpha(Main.BTN, 0.9f));
        rrect(cv, cx - w * 0.16f, y + h * 0.25f, cx + w * 0.16f, y + h * 0.40f, r0 * 0.5f,
              withAlpha(Main.SOFT, 0.55f));
        rrect(cv, x + w * 0.1f, y + h * 0.68f, x + w * 0.28f, y + h * 0.88f, r0 * 0.3f,
              withAlpha(Main.TEXT, 0.85f));                 // speed pill
        rrect(cv, x + w * 0.32f, y + h * 0.80f, x + w * 0.48f, y + h * 0.87f, r0 * 0.25f,
              withAlpha(Main.MUTED, 0.8f));                 // gear pill
    }

    /**
     * Vertical player card: an outlined artwork circle, title and subtitle bars, then controls
     * near the bottom; the button size is limited by both width and height.
     */
    private void playerTall(Canvas cv, float x, float y, float w, float h, float r0) {
        rrect(cv, x, y, x + w, y + h, r0, Main.CARD);
        float cx = x + w / 2;
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(Math.max(1f, 0.008f * h));
        p.setColor(withAlpha(Main.SOFT, 0.5f));
        cv.drawCircle(cx, y + h * 0.30f, Math.min(w * 0.28f, h * 0.22f), p);
        rrect(cv, cx - w * 0.25f, y + h * 0.58f, cx + w * 0.25f, y + h * 0.63f, r0 * 0.3f,
              withAlpha(Main.TEXT, 0.8f));                  // title
        rrect(cv, cx - w * 0.18f, y + h * 0.67f, cx + w * 0.18f, y + h * 0.70f, r0 * 0.25f,
              withAlpha(Main.MUTED, 0.7f));                 // subtitle
        buttons(cv, cx, y + h * 0.84f, Math.min(w * 0.09f, h * 0.075f));
    }

    /**
     * Horizontal player card: the artwork circle sits near the left, text bars start at 1.05·h to
     * clear it, and controls sit about h from the right edge.
     */
    private void playerWide(Canvas cv, float x, float y, float w, float h, float r0) {
        rrect(cv, x, y, x + w, y + h, r0, Main.CARD);
        float cy = y + h / 2;
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(Math.max(1f, 0.02f * h));
        p.setColor(withAlpha(Main.SOFT, 0.5f));
        cv.drawCircle(x + h * 0.55f, cy, h * 0.34f, p);
        rrect(cv, x + h * 1.05f, cy - h * 0.14f, x + w * 0.52f, cy - h * 0.04f, r0 * 0.3f,
              withAlpha(Main.TEXT, 0.8f));                  // title
        rrect(cv, x + h * 1.05f, cy + h * 0.06f, x + w * 0.44f, cy + h * 0.13f, r0 * 0.25f,
              withAlpha(Main.MUTED, 0.7f));                 // subtitle
        buttons(cv, x + w - h * 0.95f, cy, h * 0.17f);
    }

    /**
     * Two side circles at 2.4·r from centre with radius 0.75·r, plus a larger red centre circle of
     * radius r.
     */
    private void buttons(Canvas cv, float cx, float cy, float r) {
        p.setStyle(Paint.Style.FILL);
        p.setColor(withAlpha(Main.BTN, 1f));
        cv.drawCircle(cx - r * 2.4f, cy, r * 0.75f, p);
        cv.drawCircle(cx + r * 2.4f, cy, r * 0.75f, p);
        p.setColor(Main.RED);
        cv.drawCircle(cx, cy, r, p);
    }

    /**
     * Seven equal slots across the width, each icon centred in its slot; label bars are drawn only
     * when labels is set and compact is not.
     */
    private void dock(Canvas cv, float x, float w, float H, float dockH, float dim) {
        final float slot = w / 7;
        final float cy = H - dockH;
        // Only the compact dock gets a background strip; its icons are also smaller and centred
        // lower.
        if (compact)
            rrect(cv, x, cy + dockH * 0.12f, x + w, H - dockH * 0.18f, dockH * 0.35f,
                  withAlpha(Main.CARD, 0.9f));          // background strip
        float r0 = compact ? dockH * 0.20f : (labels ? dockH * 0.22f : dockH * 0.27f);
        float iy = cy + dockH * (compact ? 0.47f : (labels ? 0.40f : 0.48f));
        p.setStyle(Paint.Style.FILL);
        for (int i = 0; i < 7; i++) {
            float sx = x + slot * (i + 0.5f);
            p.setColor(withAlpha(Main.BTN, 1f));
            cv.drawCircle(sx, iy, r0, p);
            if (!compact && labels)
                rrect(cv, sx - slot * 0.18f, cy + dockH * 0.72f,
                      sx + slot * 0.18f, cy + dockH * 0.80f, dim * 0.008f, withAlpha(Main.MUTED, 0.7f));
        }
    }

    /**
     * Replaces the top byte with a·255 truncated: 0.85 gives 216 (0xD8) and 1 gives 255. The shift
     * makes the int negative, which is still a valid ARGB colour.
     */
    private int withAlpha(int rgb, float a) {
        return (int) (a * 255) << 24 | (rgb & 0xFFFFFF);
    }
}

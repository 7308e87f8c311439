/*
 * Draws a static map entirely in code on each onDraw call: a rounded-rectangle clip, a background
 * fill, the straight roads from ROADS, one bent road, then the route and a car marker. Roads are
 * placed by fractions of the view size, so they stretch with it. The route and the marker come
 * from a fixed 420x380 grid that is scaled separately on each axis. Stroke widths and marker radii
 * are multiplied by the constructor's scale, so they keep the same dp size at any view size.
 */
package com.bribelia.launcher;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

/**
 * Mapa de navegación dibujado, no una imagen: vías pintadas desde datos embebidos,
 * cada una con su grosor, una ruta en el color de acento y el marcador del coche.
 * Sin red ni teselas.
 *
 * Las vías usan fracciones 0..1 del tamaño de la vista y se dibujan recortadas a
 * un rectángulo de esquinas redondeadas.
 */
public class MapView extends View {

  /**
   * Each row holds x1, y1, x2 and y2 as fractions of width and height, then a width in dp.
   * Endpoints at -0.10 and 1.10 lie outside the view, so the lines run off the edges instead of
   * ending inside them.
   */
  private static final float[][] ROADS = {
    //   x1,   y1,   x2,   y2, ancho(dp)
    {-0.10f, 0.18f, 1.10f, 0.05f, 10},
    {-0.10f, 0.45f, 1.10f, 0.30f, 14},
    {-0.10f, 0.78f, 1.10f, 0.60f, 8},
    {0.12f, -0.10f, 0.30f, 1.10f, 8},
    {0.55f, -0.10f, 0.62f, 1.10f, 16},
    {0.86f, -0.10f, 0.80f, 1.10f, 8},
  };
  // ruta (px sobre un lienzo de 420x380, escalada al tamaño de la vista)
  private static final float[] ROUTE = { 248,330, 246,250, 240,140, 330,112, 470,92 };

  /**
   * One paint serves every road; its stroke width is set again before each line or path.
   */
  private final Paint road = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint route = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Path clip = new Path();
  private final Path line = new Path();
  private final float scale;      // dp -> px
  private final float radius;     // radio de las esquinas en px

  public MapView(Context ctx, float scale, float radius) {
    super(ctx);
    this.scale = scale;
    this.radius = radius;
    road.setStyle(Paint.Style.STROKE);
    road.setStrokeCap(Paint.Cap.ROUND);
    road.setStrokeJoin(Paint.Join.ROUND);
    road.setColor(Main.LIGHT ? 0xFFD3D8E0 : 0xFF2B2F38);
    route.setStyle(Paint.Style.STROKE);
    route.setStrokeCap(Paint.Cap.ROUND);
    route.setStrokeJoin(Paint.Join.ROUND);
    // Renders through a software layer, so the rounded clipPath in onDraw is applied by the
    // software canvas.
    setLayerType(LAYER_TYPE_SOFTWARE, null);
  }

  @Override protected void onDraw(Canvas g) {
    float w = getWidth(), h = getHeight();
    // recorte con esquinas redondeadas
    clip.reset();
    clip.addRoundRect(new RectF(0, 0, w, h), radius, radius, Path.Direction.CW);
    // The save comes before the clip so that the restore at the end removes it; everything drawn
    // in between is cut to the rounded rectangle.
    g.save();
    g.clipPath(clip);
    g.drawColor(Main.LIGHT ? 0xFFEDF0F4 : 0xFF1A1D23); // tierra

    // vías
    for (float[] r : ROADS) {
      // For example, a 14 dp road with scale 2 is stroked 28 px wide.
      road.setStrokeWidth(r[4] * scale);
      g.drawLine(r[0] * w, r[1] * h, r[2] * w, r[3] * h, road);
    }
    // vía diagonal
    line.reset();
    line.moveTo(-0.10f * w, 0.95f * h);
    line.lineTo(0.45f * w, 0.55f * h);
    line.lineTo(1.10f * w, 0.85f * h);
    road.setStrokeWidth(6 * scale);
    g.drawPath(line, road);

    // ruta: halo translúcido + trazo sólido (coordenadas del lienzo 420x380)
    float sx = w / 420f, sy = h / 380f;
    line.reset();
    // On an 840x760 view, sx and sy are both 2, so the first point 248,330 lands at 496,660. The
    // last x of 470 is past 420, so the route leaves through the right edge.
    line.moveTo(ROUTE[0] * sx, ROUTE[1] * sy);
    for (int i = 2; i < ROUTE.length; i += 2) line.lineTo(ROUTE[i] * sx, ROUTE[i + 1] * sy);
    // Keeps the RGB of Main.RED and replaces its alpha with 0x40 for the wide halo, which is drawn
    // first so the thin solid stroke lies on top of it.
    route.setColor((Main.RED & 0x00FFFFFF) | 0x40000000);
    route.setStrokeWidth(14 * scale);
    g.drawPath(line, route);
    route.setColor(Main.RED);
    route.setStrokeWidth(5 * scale);
    g.drawPath(line, route);

    // marcador del coche en x 242, y 196 (en el lienzo 420x380)
    float cx = 242f * sx, cy = 196f * sy;
    fill.setColor((Main.RED & 0x00FFFFFF) | 0x40000000);
    // Three concentric circles, drawn largest first so each smaller one covers the centre of the
    // one before: a translucent 18 dp disc, a white 9 dp disc, then a solid 6 dp dot.
    g.drawCircle(cx, cy, 18 * scale, fill);
    fill.setColor(0xFFFFFFFF);
    g.drawCircle(cx, cy, 9 * scale, fill);
    fill.setColor(Main.RED);
    g.drawCircle(cx, cy, 6 * scale, fill);
    // Pairs with the earlier save and drops the clip.
    g.restore();
  }
}

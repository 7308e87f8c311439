/*
 * Turns a user-supplied car photo into a card image and keeps it as one PNG in app-private
 * storage. decode opens the source three times through an Opener: once for dimensions, once for
 * pixels and once for EXIF orientation. It then returns an upright, mutable ARGB_8888 bitmap whose
 * long side is at most MAX. removeBackground can clear a fairly uniform border background to
 * transparency, and fitToCard or cardCrop then shape a bitmap for a card. save, load and delete
 * all act on the same FILE.
 */
package com.bribelia.launcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class CarPhoto {

    /**
     * Each call must return a new stream positioned at the start, because decode reads the source
     * three times and closes every stream it receives.
     */
    public interface Opener { InputStream open() throws Exception; }

    static final String FILE = "car_custom.png";
    /**
     * Upper bound, in pixels, for the longest side of the bitmap that decode returns.
     */
    static final int MAX = 900;

    public static Bitmap decode(Opener opener) throws Exception {
        BitmapFactory.Options size = new BitmapFactory.Options();
        // This first pass fills only outWidth and outHeight and allocates no pixels.
        size.inJustDecodeBounds = true;
        InputStream is = opener.open();
        BitmapFactory.decodeStream(is, null, size);
        is.close();

        // Halves the image until both sides fit in 1800, e.g. 4000x3000 gives sample 4 and a
        // decode of about 1000x750.
        int sample = 1;
        while (size.outWidth / sample > 1800 || size.outHeight / sample > 1800) sample *= 2;

        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = sample;
        decode.inPreferredConfig = Bitmap.Config.ARGB_8888;
        is = opener.open();
        Bitmap bm = BitmapFactory.decodeStream(is, null, decode);
        is.close();
        if (bm == null) throw new Exception("No es una imagen v\u00e1lida");

        // A failure while reading orientation is swallowed, so an unreadable EXIF block just
        // leaves the image unrotated.
        int rotation = 0;
        try {
            is = opener.open();
            rotation = exifRotation(is);
            is.close();
        } catch (Throwable ignored) {
            try { is.close(); } catch (Throwable again) {}
        }
        if (rotation != 0) {
            Matrix mx = new Matrix();
            mx.postRotate(rotation);
            Bitmap r = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), mx, true);
            // createBitmap can return the same instance, so the source is recycled only when a new
            // bitmap was made.
            if (r != bm) bm.recycle();
            bm = r;
        }

        // Continuing the 1000x750 example: scale = 900/1000 = 0.9, giving 900x675; images already
        // within MAX keep scale 1.
        float scale = Math.min(1f, MAX / (float) Math.max(bm.getWidth(), bm.getHeight()));
        if (scale < 1f) {
            Bitmap sc = Bitmap.createScaledBitmap(bm,
                    Math.round(bm.getWidth() * scale), Math.round(bm.getHeight() * scale), true);
            if (sc != bm) bm.recycle();
            bm = sc;
        }
        // Whatever path produced bm, the caller always gets a mutable ARGB_8888 bitmap.
        if (!bm.isMutable() || bm.getConfig() != Bitmap.Config.ARGB_8888) {
            bm = bm.copy(Bitmap.Config.ARGB_8888, true);
        }
        return bm;
    }

    /**
     * Walks JPEG segments from the start-of-image marker, for at most 64 markers, and stops at
     * start-of-scan, end-of-image or a malformed marker. Only the first APP1 segment beginning
     * with "Exif" is parsed, and only its first IFD. Orientation values 6, 3 and 8 map to 90, 180
     * and 270 degrees; everything else yields 0.
     */
    static int exifRotation(InputStream in) throws Exception {
        DataInputStream d = new DataInputStream(new BufferedInputStream(in, 65536));
        if (d.readUnsignedShort() != 0xFFD8) return 0;
        for (int i = 0; i < 64; i++) {
            int marker = d.readUnsignedShort();
            if ((marker & 0xFF00) != 0xFF00 || marker == 0xFFDA || marker == 0xFFD9) return 0;
            // The segment length field counts its own two bytes, so a value below 2 is malformed.
            int len = d.readUnsignedShort() - 2;
            if (len < 0) return 0;
            if (marker != 0xFFE1) { skipFully(d, len); continue; }
            byte[] b = new byte[len];
            d.readFully(b);
            // At least 14 bytes are needed for the 6-byte "Exif" header plus the 8-byte TIFF
            // header that follows it.
            if (len < 14 || b[0] != 'E' || b[1] != 'x' || b[2] != 'i' || b[3] != 'f') continue;
            // TIFF byte order: "II" means little-endian; anything else is read as big-endian.
            boolean le = b[6] == 'I';
            int tiff = 6;
            // The IFD offset is relative to the TIFF header, which starts at byte 6 of the
            // segment.
            int ifd = tiff + readU32(b, tiff + 4, le);
            if (ifd + 2 > len) return 0;
            int count = readU16(b, ifd, le);
            for (int e = 0; e < count; e++) {
                // Entries are 12 bytes each and follow the 2-byte entry count.
                int at = ifd + 2 + e * 12;
                if (at + 12 > len) return 0;
                if (readU16(b, at, le) == 0x0112) {
                    // The orientation value is a 16-bit SHORT stored at the start of the entry's
                    // 4-byte value field.
                    int o = readU16(b, at + 8, le);
                    if (o == 6) return 90;
                    if (o == 3) return 180;
                    if (o == 8) return 270;
                    return 0;
                }
            }
            return 0;
        }
        return 0;
    }

    /**
     * skipBytes may skip fewer bytes than asked, or none. Reading one byte forces progress and
     * raises EOFException at the end of the stream.
     */
    private static void skipFully(DataInputStream d, int n) throws Exception {
        while (n > 0) {
            int s = d.skipBytes(n);
            if (s <= 0) { d.readByte(); n--; } else n -= s;
        }
    }

    private static int readU16(byte[] b, int o, boolean le) {
        int a = b[o] & 0xFF, c = b[o + 1] & 0xFF;
        // For bytes 0x12 0x34, little-endian gives 0x3412 and big-endian gives 0x1234.
        return le ? (c << 8) | a : (a << 8) | c;
    }

    private static int readU32(byte[] b, int o, boolean le) {
        return le ? (readU16(b, o, true) | (readU16(b, o + 2, true) << 16))
                : ((readU16(b, o, false) << 16) | readU16(b, o + 2, false));
    }

    /**
     * Scales src to cover the whole w x h box, centres it and clips it to a rounded rectangle with
     * corner radius rx. For example, 900x600 into 300x300 gives s = max(0.33, 0.5) = 0.5, so the
     * image becomes 450x300 shifted left by 75. A non-positive size returns src itself.
     */
    public static Bitmap cardCrop(Bitmap src, int w, int h, float rx) {
        if (w <= 0 || h <= 0) return src;
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        float s = Math.max(w / (float) src.getWidth(), h / (float) src.getHeight());
        Matrix m = new Matrix();
        m.postScale(s, s);
        m.postTranslate((w - src.getWidth() * s) / 2f, (h - src.getHeight() * s) / 2f);
        BitmapShader sh = new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        sh.setLocalMatrix(m);
        Paint p = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        p.setShader(sh);
        c.drawRoundRect(new RectF(0, 0, w, h), rx, rx, p);
        return out;
    }

    /**
     * Samples every fourth pixel along all four borders. It reports transparency when more than
     * half of the samples have alpha below 40; a 100x100 image gives 100 samples and needs at
     * least 51 clear ones.
     */
    public static boolean hasTransparency(Bitmap bm) {
        if (!bm.hasAlpha()) return false;
        int w = bm.getWidth(), h = bm.getHeight(), seen = 0, clear = 0;
        for (int x = 0; x < w; x += 4) {
            seen += 2;
            if (alpha(bm.getPixel(x, 0)) < 40) clear++;
            if (alpha(bm.getPixel(x, h - 1)) < 40) clear++;
        }
        for (int y = 0; y < h; y += 4) {
            seen += 2;
            if (alpha(bm.getPixel(0, y)) < 40) clear++;
            if (alpha(bm.getPixel(w - 1, y)) < 40) clear++;
        }
        return clear > seen / 2;
    }

    // Flood-fills the background from the image border; returns null when too little
    // or too much of the image would be removed.
    public static Bitmap removeBackground(Bitmap src, int level) {
        int w = src.getWidth(), h = src.getHeight(), n = w * h;
        int[] px = new int[n];
        src.getPixels(px, 0, w, 0, 0, w, h);
        // Higher levels loosen both limits: level 0 gives t=90 and floodTol=26, while level 2
        // gives 180 and 46. Both limits use dist, a sum of RGB differences from 0 to 765.
        int t = 90 + level * 45; int floodTol = 26 + level * 10;

        // Holds exactly 2(w+h) samples, with corner pixels counted twice.
        int[] edge = new int[(w + h) * 2];
        int e = 0;
        for (int x = 0; x < w; x++) { edge[e++] = px[x]; edge[e++] = px[(h - 1) * w + x]; }
        for (int y = 0; y < h; y++) { edge[e++] = px[y * w]; edge[e++] = px[y * w + w - 1]; }
        int bg = medianColor(edge, e);
        // Refine the background colour with the mean of the border pixels close to the median.
        {
            long sr = 0, sg = 0, sb = 0; int cnt = 0;
            for (int i = 0; i < e; i++) if (dist(edge[i], bg) < t) {
                sr += (edge[i] >> 16) & 0xFF; sg += (edge[i] >> 8) & 0xFF; sb += edge[i] & 0xFF; cnt++;
            }
            if (cnt > 0) bg = 0xFF000000 | (int)(sr / cnt) << 16 | (int)(sg / cnt) << 8 | (int)(sb / cnt);
        }

        boolean[] bgMask = new boolean[n];
        // A pixel is marked before it is pushed, so it is pushed at most once and n slots always
        // suffice.
        int[] stack = new int[n];
        int sp = 0;
        for (int x = 0; x < w; x++) {
            sp = push(px, bgMask, stack, sp, x, bg, t);
            sp = push(px, bgMask, stack, sp, (h - 1) * w + x, bg, t);
        }
        for (int y = 0; y < h; y++) {
            sp = push(px, bgMask, stack, sp, y * w, bg, t);
            sp = push(px, bgMask, stack, sp, y * w + w - 1, bg, t);
        }
        // The fill spreads to 4-neighbours that are close to the pixel they grow from and still
        // within t of the background colour. This stops gradual drift into the car.
        while (sp > 0) {
            int idx = stack[--sp];
            int x = idx % w, y = idx / w, c = px[idx];
            if (x > 0) sp = grow(px, bgMask, stack, sp, idx - 1, c, bg, floodTol, t);
            if (x < w - 1) sp = grow(px, bgMask, stack, sp, idx + 1, c, bg, floodTol, t);
            if (y > 0) sp = grow(px, bgMask, stack, sp, idx - w, c, bg, floodTol, t);
            if (y < h - 1) sp = grow(px, bgMask, stack, sp, idx + w, c, bg, floodTol, t);
        }

        // At higher levels also remove the bright, neutral reflection below the car.
        if (level >= 2) removeReflection(px, bgMask, w, h, stack);
        int cleared = 0;
        for (int i = 0; i < n; i++) if (bgMask[i]) cleared++;
        // Clearing under 8% or over 97% of the pixels is treated as failure, and null is returned.
        if (cleared < n * 0.08 || cleared > n * 0.97) return null;
        // Background becomes transparent; pixels bordering it get partial alpha to soften the edge.
        int[] out = new int[n];
        for (int i = 0; i < n; i++) {
            if (bgMask[i]) { out[i] = 0; continue; }
            int x = i % w, y = i / w, edgeNear = 0;
            if (x > 0 && bgMask[i - 1]) edgeNear++;
            if (x < w - 1 && bgMask[i + 1]) edgeNear++;
            if (y > 0 && bgMask[i - w]) edgeNear++;
            if (y < h - 1 && bgMask[i + w]) edgeNear++;
            // A pixel with one background neighbour gets alpha 200, with two gets 130, and with
            // three or four gets 60.
            int a = edgeNear == 0 ? 255 : edgeNear == 1 ? 200 : edgeNear == 2 ? 130 : 60;
            out[i] = (a << 24) | (px[i] & 0x00FFFFFF);
        }
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(out, 0, w, 0, 0, w, h);
        return result;
    }

    // Removes the reflection/shadow under the car: from the background in the lowest 30% of the
    // car's height, grows into bright, nearly grey pixels.
    private static void removeReflection(int[] px, boolean[] bgMask, int w, int h, int[] stack) {
        // Finds the top and bottom rows of the remaining foreground. For example, top 100 and
        // bottom 500 give cutY = 380.
        int top = h, bot = -1;
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++)
            if (!bgMask[y * w + x]) { if (y < top) top = y; if (y > bot) bot = y; }
        if (bot < 0) return;
        int cutY = top + (int) ((bot - top) * 0.70f);
        int sp = 0;
        for (int y = cutY; y < h; y++) for (int x = 0; x < w; x++) {
            int idx = y * w + x;
            if (bgMask[idx]) stack[sp++] = idx;
        }
        while (sp > 0) {
            int idx = stack[--sp];
            int x = idx % w, y = idx / w;
            // Upward moves stop at cutY, so growth stays inside the lower band. Pixels are marked
            // before being pushed, so the stack cannot exceed n.
            int[] nb = {x > 0 ? idx - 1 : -1, x < w - 1 ? idx + 1 : -1,
                        y > cutY ? idx - w : -1, y < h - 1 ? idx + w : -1};
            for (int v : nb) {
                if (v < 0 || bgMask[v]) continue;
                int c = px[v];
                int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
                int mx = Math.max(r, Math.max(g, b)), mn = Math.min(r, Math.min(g, b));
                // Accepts a pixel when its brightest channel is above 90 and its channels differ
                // by less than 45.
                if (mx > 90 && mx - mn < 45) { bgMask[v] = true; stack[sp++] = v; }
            }
        }
    }

    private static int push(int[] px, boolean[] bgMask, int[] stack, int sp, int idx, int bg, int t) {
        if (!bgMask[idx] && dist(px[idx], bg) < t) { bgMask[idx] = true; stack[sp++] = idx; }
        return sp;
    }

    private static int grow(int[] px, boolean[] bgMask, int[] stack, int sp, int idx, int from, int bg, int floodTol, int t) {
        if (!bgMask[idx] && dist(px[idx], from) < floodTol && dist(px[idx], bg) < t) {
            bgMask[idx] = true; stack[sp++] = idx;
        }
        return sp;
    }

    private static int dist(int a, int b) {
        return Math.abs(((a >> 16) & 0xFF) - ((b >> 16) & 0xFF))
                + Math.abs(((a >> 8) & 0xFF) - ((b >> 8) & 0xFF))
                + Math.abs((a & 0xFF) - (b & 0xFF));
    }

    /**
     * Takes the median of each channel separately, so the result need not equal any sampled pixel.
     */
    private static int medianColor(int[] px, int e) {
        int[] r = new int[256], g = new int[256], b = new int[256];
        for (int i = 0; i < e; i++) {
            r[(px[i] >> 16) & 0xFF]++;
            g[(px[i] >> 8) & 0xFF]++;
            b[px[i] & 0xFF]++;
        }
        return 0xFF000000 | med(r, e) << 16 | med(g, e) << 8 | med(b, e);
    }

    private static int med(int[] h, int e) {
        // Returns the first level whose running count reaches half. For example, with e=4 it is
        // the level that reaches 2 samples.
        int acc = 0, half = e / 2;
        for (int i = 0; i < 256; i++) {
            acc += h[i];
            if (acc >= half) return i;
        }
        return 255;
    }

    public static Bitmap scaled(Bitmap src, int max) {
        int w = src.getWidth(), h = src.getHeight();
        // Shrinks so the long side equals max, keeps at least 1 pixel per side, and returns src
        // itself when it is already small enough.
        float s = Math.min(1f, (float) max / Math.max(w, h));
        if (s >= 1f) return src;
        return Bitmap.createScaledBitmap(src,
                Math.max(1, Math.round(w * s)), Math.max(1, Math.round(h * s)), true);
    }

    /**
     * The unsigned shift keeps the alpha from going negative.
     */
    private static int alpha(int argb) { return (argb >>> 24) & 0xFF; }

    // Crops to the opaque bounds and places the car centred near the bottom of a 1.65:1 card.
    public static Bitmap fitToCard(Bitmap bm) {
        int w = bm.getWidth(), h = bm.getHeight();
        int l = w, t = h, r = -1, b = -1;
        int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            bm.getPixels(row, 0, w, 0, y, w, 1);
            for (int x = 0; x < w; x++) {
                if (alpha(row[x]) > 30) {
                    if (x < l) l = x;
                    if (x > r) r = x;
                    if (y < t) t = y;
                    if (y > b) b = y;
                }
            }
        }
        // A fully transparent bitmap is returned unchanged.
        if (r < 0) return bm;
        float bw = r - l + 1, bh = b - t + 1;
        int needW, needH;
        // Adds a 4% margin around the opaque bounds, then widens or heightens the box to a 1.65
        // ratio. For example, 800x400 bounds have ratio 2, giving needW 832 and needH 504.
        if (bw / bh > 1.65f) { needW = Math.round(1.04f * bw); needH = Math.round(needW / 1.65f); }
        else { needH = Math.round(1.04f * bh); needW = Math.round(needH * 1.65f); }

        // Caps the width at 660. In the example, scale = 660/832 ≈ 0.793, so the card is 660x400.
        float scale = Math.min(1f, 660f / needW);
        int destW = Math.round(needW * scale), destH = Math.round(needH * scale);
        Bitmap out = Bitmap.createBitmap(destW, destH, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        Matrix m = new Matrix();
        m.postTranslate(-l, -t);
        m.postScale(scale, scale);
        // Centres the car horizontally and rests its bottom 2% of the card height above the lower
        // edge.
        m.postTranslate((destW - bw * scale) / 2f, destH - bh * scale - destH * 0.02f);
        c.drawBitmap(bm, m, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
        return out;
    }

    public static boolean save(Context ctx, Bitmap bm) {
        try {
            FileOutputStream fos = new FileOutputStream(new File(ctx.getFilesDir(), FILE));
            // PNG is lossless, so the quality argument has no effect. Any existing file is
            // overwritten.
            bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
            return true;
        } catch (Throwable t) { return false; }
    }

    public static Bitmap load(Context ctx) {
        File f = new File(ctx.getFilesDir(), FILE);
        if (!f.exists()) return null;
        // Returns null when the file is absent or cannot be decoded.
        try { return BitmapFactory.decodeFile(f.getAbsolutePath()); }
        catch (Throwable t) { return null; }
    }

    /**
     * The boolean result of delete is ignored, so a missing file is not an error.
     */
    public static void delete(Context ctx) { new File(ctx.getFilesDir(), FILE).delete(); }
}

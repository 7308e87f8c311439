/*
 * Reads a mapsforge binary map file straight from disk and uses it for three jobs: drawing map
 * tiles into Android bitmaps, searching place, POI and street names, and computing driving routes
 * and speed-camera lists. The constructor parses the header once into tag tables and per-zoom
 * sub-file descriptors. Every later query turns coordinates into block indices of one sub-file,
 * fetches the block bytes through the index and block readers and their caches, and decodes them
 * with the Buf cursor. Rendering runs read, classify, areas, roads by layer, then labels. Routing
 * grows a corridor graph block by block while its A* search expands. All file reads are serialised
 * on the shared channel, and each cache is locked on itself.
 */
package com.bribelia.launcher;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;

/**
 * Lector de mapas sin conexión (formato .map de mapsforge, versiones 3 a 5).
 * Todo en Java puro: sin librerías de mapa. Renderiza teselas como bitmaps,
 * busca lugares y calcula rutas sobre la red vial del archivo.
 */
public class OfflineMap {

    /**
     * Kind codes for decoded ways. classify keeps the largest code among a way's tags, so a higher
     * number wins a tie between tags. Road kinds are ROAD plus an index into ROADS, giving 20..30.
     * render fills codes up to WATER and also BUILDING as areas, and strokes the rest.
     */
    static final int SEA=1,LAND=2,URBAN=3,GREEN=4,FOREST=5,WATER=6,RIVER=7,STREAM=8,BUILDING=9,RAIL=10,ROAD=20;
    /**
     * Bit flags stored on routing edges. FLAG_MOTORWAY is set for roadRank 9 or more, and
     * FLAG_TOLL for a toll value other than "no" or "false". routeOffline raises the cost of
     * flagged edges when the caller asks to avoid them.
     */
    static final int FLAG_TOLL=1,FLAG_MOTORWAY=2;
    // indices de carretera (20 + rank): 20..30
    static final String[] ROADS={"track","service","living_street","residential","unclassified","road","tertiary","secondary","primary","trunk","motorway"};
    /**
     * One width per ROADS entry, in the same order. render multiplies them by tile size over 256
     * and by the zoom factor. At zoom 16 on a 256 px tile, a primary road (index 8) strokes 7.2 px
     * wide.
     */
    private static final float[] ROAD_W={1.4f,2.6f,3.6f,4.4f,4.4f,4.4f,5.4f,6.2f,7.2f,8.2f,9.0f}; // anchos base a z16

    final File file;
    private final RandomAccessFile raf;
    private final FileChannel ch;
    /**
     * Channel length at open time. The header must declare exactly this size or opening fails, so
     * a partly copied file is rejected.
     */
    final long fileSize;
    /**
     * Raw 64-bit header value. describe passes it to Date as milliseconds.
     */
    final long mapDate;
    /**
     * Bounding box in degrees, from microdegree ints divided by 1e6. contains, covers, coversFast,
     * routing and camera search all test against it.
     */
    final double minLat, minLon, maxLat, maxLon;
    /**
     * Set from header flag 0x80. When true, each block, POI and way starts with a 32-byte
     * signature string, and every decoder skips it first.
     */
    private final boolean debug;
    /**
     * Running byte total of the values in blockCache. It only changes inside
     * synchronized(blockCache) and drives the 12 MB trim in block().
     */
    private long blockBytes;     // bytes de bloques cacheados

    /**
     * Header tag tables as parallel key/value arrays, split at the first '='. Records refer to
     * tags by index. A value of the form "%x" means the real value is stored inline in the record,
     * and readTagVar must consume it.
     */
    private String[] poiK, poiV, wayK, wayV;
    /**
     * Totals updated at the end of each render, so the average tile time is renderMs / rendered.
     */
    volatile long renderMs; volatile int rendered; // estadísticas
    /**
     * Start at opposite extremes so the first sub-file sets both. After the constructor they hold
     * the lowest zMin and the highest zMax over all sub-files.
     */
    private int zMin=127, zMax=-128; // rango de zoom de TODO el archivo

    // caches
    private final LinkedHashMap<Long,byte[]> indexCache = new LinkedHashMap<Long,byte[]>(32,0.75f,true){
        // Access-ordered LinkedHashMap used as an LRU. After each put, the least recently used
        // chunk is dropped once more than 48 are held. Each chunk holds the 5-byte index entries
        // of up to 128 blocks.
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long,byte[]> e){ return size()>48; }};
    /**
     * Also access-ordered, but with no removeEldestEntry. block() trims it by hand against both a
     * byte budget and an entry count.
     */
    private final LinkedHashMap<Long,byte[]> blockCache = new LinkedHashMap<>(16,0.75f,true);

    // subarchivo
    static class Sub { int base; long start,size,indexStart,indexEnd; long w,h,blocks,left,right,top,bottom; int zMin,zMax; }
    /**
     * Indexed by zoom 0..zMax. Each slot points to the sub-file whose zMin..zMax covers that zoom,
     * so several slots share one Sub, and zooms below every zMin stay null. In Sub, base is the
     * tile zoom of the blocks, start/size is its byte range, left..right and top..bottom are its
     * tile grid at base zoom, and w*h is its block count.
     */
    private Sub[] subs; // por nivel de zoom

    /**
     * Parses a fixed 24-byte head (a 20-byte magic plus the length of the rest) and then the
     * variable header. Any IOException closes the file and is rethrown. A RuntimeException from
     * malformed bytes, such as an out-of-range index in Buf, also closes the file and becomes an
     * IOException naming the exception class.
     */
    private OfflineMap(File file) throws IOException {
        this.file = file;
        this.raf = new RandomAccessFile(file, "r");
        this.ch = raf.getChannel();
        this.fileSize = ch.size();
        try {
            // cabecera fija
            byte[] head = read(0, 24);
            String magic = new String(head, 0, 20, "UTF-8");
            if (!"mapsforge binary OSM".equals(magic))
                throw new IOException("no es un mapa de mapsforge (.map)");
            // Big-endian length of the header part that follows these 24 bytes.
            int remain = getInt(head, 20);
            // Bounds the allocation made by the next read, so a garbage length cannot ask for a
            // huge buffer.
            if (remain < 70 || remain > 1000000) throw new IOException("cabecera inválida");
            // The header is read strictly in sequence. Every optional field below must be consumed
            // byte for byte, or the tag tables and sub-file list would be read from the wrong
            // offset.
            Buf b = new Buf(read(24, remain));
            int version = b.int32();
            if (version < 3 || version > 5)
                throw new IOException("versión de mapa no compatible: " + version);
            // The 64-bit size declared in the header, compared with the real channel size.
            long fileSz = b.int64();
            if (fileSz != fileSize)
                throw new IOException("el archivo está incompleto (¿se copió entero?)");
            mapDate = b.int64();
            // Bounding box stored as microdegrees in the order minLat, minLon, maxLat, maxLon.
            minLat = b.int32() / 1e6; minLon = b.int32() / 1e6;
            maxLat = b.int32() / 1e6; maxLon = b.int32() / 1e6;
            // A 16-bit field read only to advance the cursor.
            b.short16();
            String projection = b.str();
            if (!"Mercator".equals(projection))
                throw new IOException("proyección no compatible: " + projection);
            // Flag byte. Bit 0x80 is the debug marker, and bits 0x40 down to 0x04 announce the
            // optional fields skipped just below, in the order they appear.
            int flags = b.byte8();
            debug = (flags & 0x80) != 0;
            // campos opcionales de la cabecera: se saltan
            if ((flags & 0x40) != 0) { b.int32(); b.int32(); }
            if ((flags & 0x20) != 0) b.byte8();
            if ((flags & 0x10) != 0) b.str();
            if ((flags & 0x08) != 0) b.str();
            if ((flags & 0x04) != 0) b.str();
            // POI tag table first, then way tags. Each is a 16-bit count followed by that many
            // strings.
            String[][] pt = tags(b); poiK = pt[0]; poiV = pt[1];
            String[][] wt = tags(b); wayK = wt[0]; wayV = wt[1];
            // Sub-file count. Each descriptor is three bytes (base, zMin, zMax) followed by a
            // 64-bit start and a 64-bit size.
            int n = b.byte8();
            if (n < 1) throw new IOException("mapa sin datos");
            Sub[] subs = new Sub[n];
            for (int i = 0; i < n; i++) {
                Sub s = new Sub();
                s.base = b.byte8(); s.zMin = b.byte8(); s.zMax = b.byte8();
                s.start = b.int64(); s.size = b.int64();
                // Rejects descriptors with a base zoom outside 0..20, an inverted zoom range, or a
                // start outside the file.
                if (s.base < 0 || s.base > 20 || s.zMin > s.zMax || s.start < 70 || s.start >= fileSize)
                    throw new IOException("subarchivo inválido");
                // In debug files the block index is preceded by a 16-byte signature.
                s.indexStart = s.start + (debug ? 16 : 0);
                // Block grid from the bounding box at base zoom. The north edge maxLat gives the
                // smallest row because tile Y grows southward.
                s.left = tileX(minLon, s.base); s.right = tileX(maxLon, s.base);
                s.top = tileY(maxLat, s.base); s.bottom = tileY(minLat, s.base);
                // For example, columns 10..12 and rows 4..5 give w=3, h=2 and 6 blocks, so the
                // index spans 30 bytes at 5 bytes per entry.
                s.w = s.right - s.left + 1; s.h = s.bottom - s.top + 1;
                s.blocks = s.w * s.h;
                s.indexEnd = s.indexStart + 5 * s.blocks;
                subs[i] = s;
                zMin = Math.min(zMin, s.zMin); zMax = Math.max(zMax, s.zMax);
            }
            // Sized to the highest zoom so any clamped zoom can index it directly. With sub-files
            // covering 0-7 and 8-14, slots 0..7 point to the first and 8..14 to the second.
            this.subs = new Sub[zMax + 1];
            for (Sub s : subs) for (int z = s.zMin; z <= s.zMax; z++) this.subs[z] = s;
        } catch (IOException e) {
            close();
            throw e;
        } catch (RuntimeException e) {
            close();
            throw new IOException("archivo dañado (" + e.getClass().getSimpleName() + ")");
        }
    }

    /**
     * Checks existence and read permission first so each failure gets its own message before any
     * parsing.
     */
    static OfflineMap open(File f) throws IOException {
        if (!f.isFile()) throw new IOException("no se encuentra el archivo");
        if (!f.canRead()) throw new IOException("sin permiso para leer el archivo");
        return new OfflineMap(f);
    }

    /**
     * Closes the channel and the file independently and ignores errors, so a failure in one still
     * lets the other close. The constructor also calls it on failure.
     */
    void close() { try { ch.close(); } catch (Throwable ignored) {} try { raf.close(); } catch (Throwable ignored) {} }

    /**
     * Computes the tile's longitude span and latitude span and reports any overlap with the
     * bounding box. Touching edges count as covered.
     */
    boolean covers(int z, int tx, int ty) {
        double scale = 1 << z;
        double x0 = tx * 360.0 / scale - 180;
        double x1 = (tx + 1) * 360.0 / scale - 180;
        // Row ty's top edge is its north latitude and row ty+1's top edge is its south latitude,
        // because rows grow southward.
        double y1 = tileLat(ty, z); // norte
        double y0 = tileLat(ty + 1, z); // sur
        return x1 >= minLon && x0 <= maxLon && y1 >= minLat && y0 <= maxLat;
    }

    // covers() con caché de las celdas extremo por zoom
    private final long[][] range = new long[23][];
    /**
     * Integer version of covers. The tile column and row extremes of the bounding box are computed
     * once per zoom and cached, and zooms outside 0..22 report false. For example, if the box
     * spans columns 300..305 at z=10, tile 306 is outside.
     */
    boolean coversFast(int z, int tx, int ty) {
        if (z < 0 || z > 22) return false;
        long[] c = range[z];
        if (c == null) {
            c = new long[]{ tileX(minLon, z), tileX(maxLon, z), tileY(maxLat, z), tileY(minLat, z) };
            range[z] = c;
        }
        return tx >= c[0] && tx <= c[1] && ty >= c[2] && ty <= c[3];
    }

    /**
     * Inclusive test against the header bounding box. Routing and search both use it to accept or
     * replace points.
     */
    boolean contains(double lat, double lon) {
        return lat >= minLat && lat <= maxLat && lon >= minLon && lon <= maxLon;
    }

    /**
     * Loops until the buffer is full because a channel read may return fewer bytes than asked. A
     * -1 result means the file ended early.
     */
    private byte[] read(long pos, int len) throws IOException {
        byte[] out = new byte[len];
        ByteBuffer bb = ByteBuffer.wrap(out);
        // position and read must not interleave between threads, because they share the channel's
        // single cursor.
        synchronized (ch) {
            ch.position(pos);
            while (bb.hasRemaining()) {
                if (ch.read(bb) < 0) throw new IOException("fin de archivo inesperado");
            }
        }
        return out;
    }

    /**
     * Big-endian 32-bit int from four bytes at offset o.
     */
    private static int getInt(byte[] b, int o) {
        return ((b[o] & 0xff) << 24) | ((b[o + 1] & 0xff) << 16) | ((b[o + 2] & 0xff) << 8) | (b[o + 3] & 0xff);
    }

    /**
     * Each tag string is split at its first '='. A string without '=' becomes a key with an empty
     * value, and "a=b=c" gives key "a" and value "b=c".
     */
    private String[][] tags(Buf b) {
        int n = b.short16();
        String[] k = new String[n], v = new String[n];
        for (int i = 0; i < n; i++) {
            String t = b.str(); int e = t == null ? -1 : t.indexOf('=');
            k[i] = e < 0 ? t : t.substring(0, e);
            v[i] = e < 0 ? "" : t.substring(e + 1);
        }
        return new String[][]{k, v};
    }

    /**
     * Returns the 5-byte, 40-bit index entry of a block. Entries are fetched in chunks of 128 (640
     * bytes). For example, block 300 falls in chunk 2 at byte (300 % 128) * 5 = 220 of that chunk.
     */
    private long indexEntry(Sub s, long block) throws IOException {
        // The key mixes the sub-file start with the chunk number, so equal chunk numbers in
        // different sub-files get different keys.
        long key = s.start * 31L + (block / 128);
        byte[] b;
        synchronized (indexCache) { b = indexCache.get(key); }
        if (b == null) {
            long off = s.indexStart + (block / 128) * 128L * 5L;
            // The final chunk may hold fewer than 128 entries, so its read stops at indexEnd.
            int len = (int) Math.min(128L * 5L, s.indexEnd - off);
            b = read(off, len);
            synchronized (indexCache) { indexCache.put(key, b); }
        }
        int o = (int) (block % 128) * 5;
        return ((long) (b[o] & 0xff) << 32) | ((b[o+1] & 0xffL) << 24) | ((b[o+2] & 0xffL) << 16)
                | ((b[o+3] & 0xffL) << 8) | (b[o+4] & 0xffL);
    }

    /**
     * Returns the raw bytes of one block, or null when its index gives no usable range. The masked
     * entry is an offset relative to the sub-file start. The length is the next block's offset
     * minus this one, or the sub-file size for the last block. Empty ranges, ranges over
     * 10,000,000 bytes and ranges past the file end all give null.
     */
    private byte[] block(Sub s, long block) throws IOException {
        long key = s.start * 1000003L + block;
        synchronized (blockCache) { byte[] c = blockCache.get(key); if (c != null) return c; }
        long e1 = indexEntry(s, block);
        // Masking keeps the low 39 bits of the 40-bit entry as the offset.
        long off = e1 & 0x7fffffffffL;
        if (off < 1 || off > s.size) return null;
        long off2;
        if (block + 1 == s.blocks) off2 = s.size; else off2 = indexEntry(s, block + 1) & 0x7fffffffffL;
        if (off2 > s.size) return null;
        long len = off2 - off;
        if (len <= 0 || len > 10_000_000 || s.start + off + len > fileSize) return null;
        byte[] data = read(s.start + off, (int) len);
        // Inserts the block, then evicts least recently used entries until the cache holds at most
        // 12 << 20 = 12,582,912 bytes and at most 12 blocks.
        synchronized (blockCache) {
            byte[] old = blockCache.put(key, data);
            blockBytes += data.length - (old != null ? old.length : 0);
            Iterator<Map.Entry<Long,byte[]>> it = blockCache.entrySet().iterator();
            while ((blockBytes > 12 << 20 || blockCache.size() > 12) && it.hasNext()) {
                Map.Entry<Long,byte[]> ent = it.next();
                // Skips the block just inserted, so the caller's array stays cached even when it
                // alone exceeds the budget.
                if (ent.getKey() == key) continue; // nunca expulsar el que acabamos de meter
                blockBytes -= ent.getValue().length; it.remove();
            }
        }
        return data;
    }

    // igual que block() pero sin guardar en la caché
    private byte[] blockRaw(Sub s, long block) throws IOException {
        // Same range checks as block(). It returns a cached copy when one exists but never
        // inserts, so the block scans of search, routing and camera lookup leave the render cache
        // as it is.
        synchronized (blockCache) { byte[] c = blockCache.get(s.start * 1000003L + block); if (c != null) return c; }
        long off = indexEntry(s, block) & 0x7fffffffffL;
        if (off < 1 || off > s.size) return null;
        long off2;
        if (block + 1 == s.blocks) off2 = s.size; else off2 = indexEntry(s, block + 1) & 0x7fffffffffL;
        if (off2 > s.size) return null;
        long len = off2 - off;
        if (len <= 0 || len > 10_000_000 || s.start + off + len > fileSize) return null;
        return read(s.start + off, (int) len);
    }

    // --- proyección ---
    static double lonX(double lon, int z) { return (lon + 180) / 360 * (1 << z); }
    /**
     * Spherical Mercator Y. For example, lat 0 gives sin 0, log 1 = 0, y = 0.5, which is 2^(z-1)
     * world tiles from the top. lonX is linear, so lon 0 at z=1 gives 1.0.
     */
    static double latY(double lat, int z) {
        double s = Math.sin(Math.toRadians(lat));
        double y = 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
        // Clamps to 0..1 so latitudes beyond the projection limit, and the infinite log at the
        // poles, stay on the map.
        y = Math.min(Math.max(0, y), 1);
        return y * (1 << z);
    }
    /**
     * Inverse of latY: the latitude of the north edge of tile row y. Row 2^(z-1) gives latitude 0.
     */
    static double tileLat(long y, int z) { return 90 - Math.atan(Math.exp(-(0.5 - (double) y / (1L << z)) * 2 * Math.PI)) * 360 / Math.PI; }
    /**
     * Floor, then clamp to 0..2^z-1, so a point exactly on the east or south edge of the world
     * still lands in the last tile.
     */
    static long tileX(double lon, int z) { return (long) Math.min(Math.max(0, Math.floor(lonX(lon, z))), (1L << z) - 1); }
    static long tileY(double lat, int z) { return (long) Math.min(Math.max(0, Math.floor(latY(lat, z))), (1L << z) - 1); }

    // --- decodificación ---
    private static int bitmask(long cx, long cy, int dz) {
        // Builds a 16-bit mask naming which cells of a 4x4 grid over the base tile the requested
        // tile covers. With one extra zoom level (dz=1), the tile is one quadrant and the mask has
        // four bits set, for example 0xCC00 for even x and even y.
        if (dz == 1) {
            if (cx % 2 == 0 && cy % 2 == 0) return 0xCC00;
            if (cx % 2 == 1 && cy % 2 == 0) return 0x3300;
            if (cx % 2 == 0)                return 0x00cc;
            return 0x0033;
        }
        // For dz >= 2, bit 1 of the shifted coordinates picks the quadrant and bit 0 picks the
        // single cell in it. For example, dz=2, cx=5, cy=2 gives qx=0 and qy=1, so the third order
        // list applies, and index 1 + 0 yields 0x0040.
        long x = cx >>> (dz - 2), y = cy >>> (dz - 2);
        long qx = (x >>> 1) % 2, qy = (y >>> 1) % 2;
        int[] order;
        if (qx == 0 && qy % 2 == 0) order = new int[]{0x8000, 0x4000, 0x0800, 0x0400};
        else if (qx == 1 && qy % 2 == 0) order = new int[]{0x2000, 0x1000, 0x0200, 0x0100};
        else if (qx == 0) order = new int[]{0x0080, 0x0040, 0x0008, 0x0004};
        else order = new int[]{0x0020, 0x0010, 0x0002, 0x0001};
        return order[(int) (x % 2) + (int) (y % 2) * 2];
    }

    /**
     * Maps a highway value to its ROADS index, or -1 when the value is not drawn.
     */
    private int roadClass(String hw) {
        // Strips "_link" so link roads draw in the style of their parent class.
        if (hw.endsWith("_link")) hw = hw.substring(0, hw.length() - 5);
        // Returns 2, the same index as living_street, so pedestrian ways draw in that style once
        // classify adds ROAD.
        if ("pedestrian".equals(hw)) return LAND;
        for (int i = 0; i < ROADS.length; i++) if (ROADS[i].equals(hw)) return i;
        return -1;
    }

    // clasifica una vía/área evaluando solo las etiquetas que ella trae
    private int classify(int[] tags, int n, int z) {
        // Gives each recognised tag a kind code and keeps the highest, so a way tagged both as a
        // road and as a building draws as a road. Unknown tags give 0, which parseBlock then
        // skips.
        int best = 0;
        for (int t = 0; t < n; t++) {
            String k = wayK[tags[t]], v = wayV[tags[t]];
            int c = 0;
            if ("highway".equals(k)) {
                int rc = roadClass(v);
                if (rc >= 0) {
                    // zoom mínimo según la clase de vía
                    int minZ = rc >= 6 ? 0 : rc >= 3 ? 13 : rc == 2 ? 14 : 15;
                    // Minimum zooms: tertiary and above at any zoom, residential/unclassified/road
                    // from 13, living_street (and pedestrian) from 14, track and service from 15.
                    // A residential street at z=12 yields 0 from this tag.
                    if (z >= minZ) c = ROAD + rc;
                }
            } else if ("natural".equals(k)) {
                if ("sea".equals(v) || "issea".equals(v)) c = SEA;
                else if ("nosea".equals(v) || "land".equals(v)) c = LAND;
                else if ("water".equals(v) || "bay".equals(v)) c = WATER;
                else if ("wood".equals(v)) c = FOREST;
                else if ("scrub".equals(v) || "grassland".equals(v) || "heath".equals(v)) c = GREEN;
            } else if ("waterway".equals(k)) {
                if ("riverbank".equals(v) || "dock".equals(v)) c = WATER;
                else if ("river".equals(v) || "canal".equals(v)) c = RIVER;
                else if ("stream".equals(v) || "drain".equals(v) || "ditch".equals(v)) { if (z >= 14) c = STREAM; }
            } else if ("landuse".equals(k)) {
                if ("reservoir".equals(v) || "basin".equals(v)) c = WATER;
                else if ("forest".equals(v)) c = FOREST;
                else if ("grass".equals(v) || "meadow".equals(v) || "recreation_ground".equals(v)
                        || "village_green".equals(v) || "cemetery".equals(v)) c = GREEN;
                else if ("residential".equals(v) || "commercial".equals(v) || "retail".equals(v)
                        || "industrial".equals(v)) c = URBAN;
            } else if ("leisure".equals(k)) {
                if ("park".equals(v) || "garden".equals(v) || "pitch".equals(v) || "golf_course".equals(v)
                        || "nature_reserve".equals(v) || "playground".equals(v) || "stadium".equals(v)) c = GREEN;
            } else if ("building".equals(k)) {
                // Buildings appear only from zoom 16, and building=no is ignored.
                if (z >= 16 && !"no".equals(v)) c = BUILDING;
            } else if ("railway".equals(k)) {
                if ("rail".equals(v) || "light_rail".equals(v) || "narrow_gauge".equals(v)) c = RAIL;
            }
            if (c > best) best = c;
        }
        return best;
    }

    /**
     * Decoded content of one tile. Each place entry is {String name, Float x, Float y, Integer
     * rank} in tile pixels, and drawLabels casts the entries back in that order.
     */
    private static final class Data {
        final ArrayList<Way> ways = new ArrayList<>();
        final ArrayList<Object[]> places = new ArrayList<>(); // {nombre, x, y, rango}
    }
    /**
     * One drawable way piece. pts holds one or more polylines as flat x,y pairs in tile pixels.
     * layer is the 0..15 nibble from the way's flags, and name is the local name or null.
     */
    static final class Way { int kind; int layer; boolean tunnel; String name; float[][] pts; }

    // decodifica todos los bloques necesarios para la tesela consultada
    private Data read(int z, int tx, int ty, float p) throws IOException {
        // Clamps the zoom into the file's range and picks that sub-file. It then works out which
        // base-zoom blocks cover the tile at its own zoom z, decodes each one, and returns
        // everything in tile-pixel coordinates.
        Data out = new Data();
        int zs = Math.max(zMin, Math.min(zMax, z));
        Sub s = subs[zs];
        if (s == null) return out;
        // rango de celdas en el nivel base del subarchivo
        long it0, it1, jt0, jt1; boolean children; int bm = 0;
        // Requested zoom below base: the tile spans 2^d blocks per axis. For example, z=12 with
        // base 14 gives d=2, columns tx*4..tx*4+3, and 16 blocks.
        if (z < s.base) {
            int d = s.base - z;
            it0 = (long) tx << d; jt0 = (long) ty << d;
            it1 = it0 + (1L << d) - 1; jt1 = jt0 + (1L << d) - 1;
            children = false;
        } else if (z > s.base) {
            int d = z - s.base;
            it0 = tx >>> d; jt0 = ty >>> d;
            it1 = it0; jt1 = jt0;
            children = true;
            bm = bitmask(tx, ty, d);
        } else {
            // Same zoom as base: exactly one block.
            it0 = it1 = tx; jt0 = jt1 = ty; children = false;
        }
        // Converts to grid offsets and clips to the sub-file grid. A tile entirely outside the
        // grid leaves ox0 > ox1 or oy0 > oy1, so the loops read nothing.
        long ox0 = Math.max(it0 - s.left, 0), oy0 = Math.max(jt0 - s.top, 0);
        long ox1 = Math.min(it1 - s.left, s.w - 1), oy1 = Math.min(jt1 - s.top, s.h - 1);

        double size = 1 << z;

        for (long oy = oy0; oy <= oy1; oy++) {
            for (long ox = ox0; ox <= ox1; ox++) {
                // Blocks are numbered row by row: index = w * row + column.
                byte[] blk = block(s, s.w * oy + ox);
                if (blk == null) continue;
                // North-west corner of the block. All coordinates in the block are microdegree
                // offsets from it.
                double lat1 = tileLat(s.top + oy, s.base);
                double lon1 = (s.left + ox) * 360.0 / (1L << s.base) - 180;
                // A RuntimeException in one block drops only what that block would have added
                // after the failure, and the other blocks still draw.
                try { parseBlock(new Buf(blk), s, zs, children, bm, lat1, lon1, z, tx, ty, p, size, out); }
                catch (RuntimeException ignored) { /* bloque dañado: se omite */ }
            }
        }
        return out;
    }

    /**
     * Decodes one block. It reads per-zoom POI and way counts, then the size of the POI section,
     * then the POIs (kept only as place labels), then the ways. Coordinates are projected to
     * pixels relative to the requested tile as (lonX - tx) * p.
     */
    private void parseBlock(Buf b, Sub s, int zs, boolean children, int bitmap, double tLat, double tLon,
                            int z, int tx, int ty, float p, double size, Data out) {
        // Skips the debug signature before the counts.
        if (debug) b.str(32);
        // One row of counts exists per zoom level of the sub-file. zoomRow picks the row for the
        // requested zoom.
        int levels = s.zMax - s.zMin + 1, zoomRow = zs - s.zMin;
        int poiCount = 0, wayCount = 0, poiSum = 0, waySum = 0;
        // los contadores por nivel son acumulativos hasta el zoom pedido
        for (int i = 0; i < levels; i++) {
            // Counts are summed row by row, so row i's total includes every lower row. For
            // example, rows (3,1) and (2,4) give 5 POIs and 5 ways at row 1. Every row must still
            // be read to move the cursor past the table.
            poiSum += b.uvar(); waySum += b.uvar();
            if (i == zoomRow) { poiCount = poiSum; wayCount = waySum; }
        }
        // POIs: leemos las ciudades/pueblos/barrios de la tesela como topónimos
        int waysSize = b.uvar();
        // Absolute offset where the way section starts: the cursor after the size varint plus that
        // size.
        int ways = b.p + waysSize;
        if (ways > b.d.length) return; // tamaño fuera de rango: cabecera incoherente
        // Scratch tag indices. Sixteen slots are enough because each record's tag count is a 4-bit
        // field.
        int[] wi = new int[16];
        for (int i = 0; i < poiCount; i++) {
            if (debug) b.str(32);
            double lat = tLat + b.svar() / 1e6;
            double lon = tLon + b.svar() / 1e6;
            // The low 4 bits are the tag count. The high nibble is not used here.
            int sp = b.byte8() & 0x0F, pt = 0, rank = 0;
            for (int t = 0; t < sp; t++) {
                int ti = b.uvar();
                // One out-of-range tag index abandons the rest of the block, since the cursor can
                // no longer be trusted.
                if (ti < 0 || ti >= poiK.length) return;
                wi[t] = ti;
            }
            for (int t = 0; t < sp; t++) {
                int ti = wi[t];
                // Inline values are consumed before the tag is looked at. Place ranks are city 5,
                // town 4, village/suburb 3, neighbourhood/quarter 2, hamlet 1. Any other place
                // value clears the match.
                skipVarValue(b, poiV[ti], poiK[ti]);
                if ("place".equals(poiK[ti])) {
                    String v = poiV[ti]; rank = 0; pt = 0;
                    if ("city".equals(v)) { rank = 5; pt = 1; }
                    else if ("town".equals(v)) { rank = 4; pt = 1; }
                    else if ("village".equals(v) || "suburb".equals(v)) { rank = 3; pt = 1; }
                    else if ("neighbourhood".equals(v) || "quarter".equals(v)) { rank = 2; pt = 1; }
                    else if ("hamlet".equals(v)) { rank = 1; pt = 1; }
                }
            }
            // Three optional fields follow, signalled by bits 0x80, 0x40 and 0x20. All of them are
            // consumed even when unused, so the cursor lands on the next POI.
            int flags = b.byte8();
            String nm = null;
            if ((flags & 0x80) != 0) nm = local(b.str());
            if ((flags & 0x40) != 0) b.str();
            if ((flags & 0x20) != 0) b.svar();
            if (pt > 0 && nm != null) {
                // umbral de zoom por tipo, para no llenar de ruido los zooms bajos
                int minZ = rank >= 4 ? 0 : rank == 3 ? 13 : 15;
                if (z < minZ) continue;
                // Pixel position inside the tile. For example, with p=256, lonX=100.25 and tx=100,
                // x=64.
                float x = (float) ((lonX(lon, z) - tx) * p);
                float y = (float) ((latY(lat, z) - ty) * p);
                out.places.add(new Object[]{nm, x, y, rank});
            }
        }
        // If reading the POIs ran past the start of the way section, the header sizes disagree and
        // the block stops here.
        if (b.p > ways) return; // bloque corrupto: no seguir leyendo
        b.p = ways;
        // Geometry up to 15% of the tile size outside its edges is kept (38.4 px for p=256), so
        // strokes near the border still reach into the tile.
        float pad = 0.15f * p;
        for (int i = 0; i < wayCount; i++) {
            if (debug) b.str(32);
            // Each way is prefixed by its byte length. next lets any way be skipped, or left,
            // without decoding the rest of it.
            int wayBytes = b.uvar();
            if (wayBytes < 0) return;
            int next = b.p + wayBytes;
            // The 16-bit sub-tile mask is compared with the tile's bitmask only when zoomed above
            // base. Otherwise the two bytes are just skipped.
            if (children) {
                int sub = b.short16();
                if ((bitmap & sub) == 0) { b.p = next; continue; }
            } else b.p += 2;
            int flags = b.byte8();
            // High nibble is the layer, low nibble the tag count.
            int layer = (flags & 0xF0) >>> 4, nt = flags & 0x0F;
            for (int t = 0; t < nt; t++) {
                int ti = b.uvar();
                if (ti < 0 || ti >= wayK.length) return;
                wi[t] = ti;
            }
            boolean tunnel = false;
            for (int t = 0; t < nt; t++) {
                int ti = wi[t];
                skipVarValue(b, wayV[ti], wayK[ti]);
                if ("tunnel".equals(wayK[ti]) && !"no".equals(wayV[ti])) tunnel = true;
            }
            // Ways that classify as 0 at this zoom jump straight to next without reading their
            // geometry.
            int kind = classify(wi, nt, z);
            if (kind == 0) { b.p = next; continue; }
            // Second flag byte. The fields follow in this order: 0x80 name, 0x40 and 0x20 strings,
            // 0x10 two signed varints, 0x08 an explicit block count, and 0x04 double-delta
            // coordinates.
            flags = b.byte8();
            String nm = null;
            if ((flags & 0x80) != 0) nm = local(b.str());
            if ((flags & 0x40) != 0) b.str();
            if ((flags & 0x20) != 0) b.str();
            if ((flags & 0x10) != 0) { b.svar(); b.svar(); }
            // Without flag 0x08 the way has exactly one data block.
            int blocks = (flags & 0x08) != 0 ? b.uvar() : 1;
            // With double delta, each delta first adds to a running step and the step then moves
            // the point. For example, deltas 5 and 5 give positions +5, +10 with single delta, and
            // +5, +15 with double delta.
            boolean doubleDelta = (flags & 0x04) != 0;
            for (int blk = 0; blk < blocks; blk++) {
                // Polyline count of this data block. A value outside 1..32767 ends the block. Each
                // polyline then needs at least 2 points.
                int n = b.uvar();
                if (n < 1 || n > 32767) return;
                float[][] geom = new float[n][];
                float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
                for (int c = 0; c < n; c++) {
                    int m = b.uvar();
                    if (m < 2 || m > 32767) return;
                    float[] pts = new float[m * 2];
                    double lat = tLat + b.svar() / 1e6;
                    double lon = tLon + b.svar() / 1e6;
                    double vlat = 0, vlon = 0;
                    for (int k = 0; k < m; k++) {
                        if (k > 0) {
                            double dlat = b.svar() / 1e6, dlon = b.svar() / 1e6;
                            if (doubleDelta) { vlat += dlat; vlon += dlon; lat += vlat; lon += vlon; }
                            else { lat += dlat; lon += dlon; }
                        }
                        float x = (float) ((lonX(lon, z) - tx) * p);
                        float y = (float) ((latY(lat, z) - ty) * p);
                        pts[k * 2] = x; pts[k * 2 + 1] = y;
                        if (x < minX) minX = x; if (x > maxX) maxX = x;
                        if (y < minY) minY = y; if (y > maxY) maxY = y;
                    }
                    geom[c] = pts;
                }
                // Drops this data block when its bounding box lies entirely outside the padded
                // tile.
                if (maxX < -pad || minX > p + pad || maxY < -pad || minY > p + pad) continue;
                Way w = new Way();
                w.kind = kind; w.layer = layer; w.tunnel = tunnel; w.name = nm; w.pts = geom;
                out.ways.add(w);
            }
            b.p = next;
        }
    }

    /**
     * Consumes a tag's inline value, if it has one, and discards it.
     */
    private static void skipVarValue(Buf b, String v, String k) {
        readTagVar(b, v, k, false);
    }

    // lee el valor variable de una etiqueta ("%b", "%h", "%i", "%f", "%s"); con keep devuelve el valor leído
    private static String readTagVar(Buf b, String v, String k, boolean keep) {
        // An inline value is announced by a two-character "%x" value. b reads one unsigned byte, h
        // two bytes, i and f four bytes, and s a length-prefixed string. With keep, the decoded
        // text is returned, with floats rounded. Otherwise the table value comes back unchanged,
        // and any other value reads nothing.
        if (v.length() == 2 && v.charAt(0) == '%') {
            char t = v.charAt(1);
            switch (t) {
                case 'b': { int x = b.byte8() & 0xff; return keep ? String.valueOf(x) : v; }
                case 'h': { int x = b.short16(); return keep ? String.valueOf(x) : v; }
                case 'f': { float x = Float.intBitsToFloat(b.int32()); return keep ? String.valueOf(Math.round(x)) : v; }
                case 's': { String x = b.str(); return keep ? x : v; }
                case 'i': { int x = b.int32(); return keep ? String.valueOf(x) : v; }
            }
        }
        return v;
    }

    // "50 mph" / "60" → km/h. Devuelve 0 si no se entiende.
    static short parseMaxSpeedKmh(String v) {
        // Parses leading digits into km/h. For example, "50 mph" gives 50 * 1.60934, rounded to
        // 80, and "60" gives 60.
        if (v == null) return 0;
        v = v.trim().toLowerCase(Locale.US);
        if (v.length() == 0) return 0;
        boolean mph = v.indexOf("mph") >= 0;
        int i = 0, n = 0, val = 0;
        // Up to five leading non-digit characters are allowed. A sixth one returns 0.
        while (i < v.length() && !Character.isDigit(v.charAt(i))) { if (i > 4) return 0; i++; }
        // More than three digits returns 0.
        while (i < v.length() && Character.isDigit(v.charAt(i))) { val = val * 10 + (v.charAt(i) - '0'); i++; n++; if (n > 3) return 0; }
        if (n == 0) return 0;
        if (mph) val = (int) Math.round(val * 1.60934);
        // Results outside 5..220 km/h are treated as not understood.
        if (val < 5 || val > 220) return 0;
        return (short) val;
    }

    // nombre local (primera línea, hasta el '\r')
    private static String local(String s) {
        // Keeps the text before the first '\r'. Whitespace-only names become null. The kept text
        // is returned untrimmed.
        if (s == null) return null;
        int cr = s.indexOf('\r');
        if (cr >= 0) s = s.substring(0, cr);
        return s.trim().length() == 0 ? null : s;
    }

    // --- paleta ---
    static final class Palette {
        /**
         * ARGB colours for each map element. road has one colour per ROADS index, and minor is set
         * to road[0] by palette.
         */
        int sea, land, urban, green, forest, building, rail, text, halo, casing, minor;
        int[] road = new int[ROADS.length];
    }

    /**
     * The day palette is fixed. The night palette is lightened toward white by the traffic level:
     * 6% for level 1 and 13% for 2 or more, with roads lifted 1.6 times as much (9.6% or 20.8%).
     * Rail, text, halo and casing never change with traffic.
     */
    static Palette palette(boolean day, int traffic) {
        Palette p = new Palette();
        if (day) {
            p.land = -856087; p.sea = -5581857; p.urban = -1448481;
            p.green = -3281984; p.forest = -4859484; p.building = -2305076;
            p.rail = -6645094; p.text = -13947340; p.halo = -251658241;
            p.casing = -3883854;
            p.road = new int[]{-1, -1, -1, -1, -1, -1, -1, -525633, -207196, -413028, -1535326};
        } else {
            p.land = -14934235; p.sea = -15390405; p.urban = -14671062;
            p.green = -14931165; p.forest = -15062495; p.building = -14012874;
            p.rail = -11643809; p.text = -2762272; p.halo = -535817706;
            p.casing = -15658217;
            int[] road = {-13288892, -12959927, -12630704, -12301738, -12301738, -12301738, -10919827,
                    -9801344, -7705275, -6131649, -4688066};
            p.road = road;
            // en modo oscuro, el nivel aclara el fondo y (más) las vías
            float t;
            // A level of 0 or less leaves the night colours untouched.
            if (traffic <= 0) t = 0f;
            else if (traffic == 1) t = 0.06f;
            else t = 0.13f;
            if (t > 0) {
                p.land = mix(p.land, t);
                p.urban = mix(p.urban, t);
                p.green = mix(p.green, t);
                p.forest = mix(p.forest, t);
                p.building = mix(p.building, t);
                p.sea = mix(p.sea, t);
                for (int i = 0; i < 11; i++) road[i] = mix(road[i], 1.6f * t);
            }
        }
        p.minor = p.road[0];
        return p;
    }

    // aclara el color hacia el blanco en la fracción k, conservando el alfa
    private static int mix(int c, float k) {
        // Moves each channel the fraction k of the way to 255 and keeps alpha. For example, red 20
        // with k=0.1 becomes 20 + (int)(235 * 0.1) = 43.
        int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
        r += (int) ((255 - r) * k); g += (int) ((255 - g) * k); b += (int) ((255 - b) * k);
        return (c & 0xff000000) | (r << 16) | (g << 8) | b;
    }

    // --- render ---
    Bitmap render(int z, int tx, int ty, int dp, boolean day, int traffic) throws IOException {
        // Decodes the tile, fills the background with the land colour, paints area and line kinds
        // in a fixed order, then roads grouped by layer, then labels. It also updates the render
        // statistics.
        long t0 = System.currentTimeMillis();
        float px = dp;
        Data data = read(z, tx, ty, px);
        Palette pal = palette(day, traffic);
        // RGB_565 has no alpha channel. Tunnel transparency therefore only blends with what is
        // already painted.
        Bitmap bmp = Bitmap.createBitmap(dp, dp, Bitmap.Config.RGB_565);
        Canvas c = new Canvas(bmp);
        c.drawColor(pal.land);

        // For example, dp=512 gives s=2, doubling every width and text size.
        float s = px / 256f; // escala respecto a una tesela de 256
        double dz = z - 16;
        // Width factor relative to zoom 16. z=16 gives 1, z=14 gives 2^-1.6, about 0.33, and z=18
        // gives 2^1.6, about 3.03.
        float unit = (float) Math.pow(2, dz * 0.80); // crece más suave que 2^dz con el zoom
        Paint fl = new Paint(Paint.ANTI_ALIAS_FLAG); fl.setStyle(Paint.Style.FILL);
        Paint st = new Paint(Paint.ANTI_ALIAS_FLAG); st.setStyle(Paint.Style.STROKE);
        st.setStrokeCap(Paint.Cap.ROUND); st.setStrokeJoin(Paint.Join.ROUND);
        Path path = new Path();

        // áreas y líneas en orden de pintado (áreas con EVEN_ODD)
        int[] order = {SEA, LAND, URBAN, GREEN, FOREST, WATER, RIVER, STREAM, BUILDING, RAIL};
        // Each kind scans the whole way list, so later kinds paint over earlier ones. For example,
        // water covers forest and buildings cover both.
        for (int kind : order) {
            for (Way wy : data.ways) {
                if (wy.kind != kind) continue;
                // Codes up to WATER, and BUILDING, are filled.
                if (kind <= WATER || kind == BUILDING) { // área
                    fl.setColor(kind == SEA || kind == WATER ? pal.sea : kind == LAND ? pal.land
                            : kind == URBAN ? pal.urban : kind == GREEN ? pal.green
                            : kind == FOREST ? pal.forest : pal.building);
                    // EVEN_ODD makes every extra ring of a way cut a hole where it lies inside
                    // another.
                    path.reset(); path.setFillType(Path.FillType.EVEN_ODD);
                    for (float[] poly : wy.pts) addPoly(path, poly, true);
                    c.drawPath(path, fl);
                } else { // líneas: ríos, arroyos y vías férreas
                    if (kind == RAIL) {
                        st.setColor(pal.rail);
                        // Rail never thins below 0.6 of its zoom-16 width, and never below 1 px.
                        st.setStrokeWidth(Math.max(1f, s * 1.6f * Math.max(unit, 0.6f)));
                    } else {
                        st.setColor(pal.sea);
                        // Rivers and streams use the sea colour, with base widths 5 and 1.6 scaled
                        // by tile size and zoom.
                        st.setStrokeWidth(Math.max(1f, (kind == RIVER ? 5f : 1.6f) * s * unit));
                    }
                    path.reset(); for (float[] poly : wy.pts) addPoly(path, poly, false);
                    c.drawPath(path, st);
                }
            }
        }

        // carreteras por capas (bajo → alto), con casco
        ArrayList<Way> roads = new ArrayList<>();
        // Sorted by layer, then by kind, so within a layer higher classes are drawn after lower
        // ones.
        for (Way wy : data.ways) if (wy.kind >= ROAD) roads.add(wy);
        Collections.sort(roads, new Comparator<Way>(){
            @Override public int compare(Way a, Way b){ return a.layer != b.layer ? a.layer - b.layer : a.kind - b.kind; }});
        // Each run of equal layers is drawn twice: first all casings, then all fills. This lets
        // fills join cleanly at junctions, while a higher layer's casing still covers lower
        // layers.
        for (int i = 0; i < roads.size(); ) {
            int j = i, layer = roads.get(i).layer;
            while (j < roads.size() && roads.get(j).layer == layer) j++;
            for (int pass = 0; pass < 2; pass++) { // casco, luego relleno
                for (int k = i; k < j; k++) {
                    Way wy = roads.get(k);
                    int rc = wy.kind - ROAD;
                    // For example, residential at z=16 on a 256 px tile has a fill of 4.4 and a
                    // casing of 4.4 + max(1.2, 1.6) = 6.0. Track and service never drop below 0.8,
                    // other classes never below 1.1.
                    float wct = Math.max(rc <= 1 ? 0.8f : 1.1f, ROAD_W[rc] * s * unit);
                    if (pass == 0) {
                        // Tracks get no casing pass.
                        if (rc == 0) continue; // track: sin casco
                        st.setColor(pal.casing); st.setStrokeWidth(wct + Math.max(1.2f, 1.6f * s));
                    } else {
                        st.setColor(pal.road[rc]); st.setStrokeWidth(wct);
                    }
                    // túneles semitransparentes
                    st.setAlpha(wy.tunnel ? 110 : 255);
                    path.reset(); for (float[] poly : wy.pts) addPoly(path, poly, false);
                    c.drawPath(path, st);
                }
            }
            i = j;
        }
        // Restores full alpha, since the Paint may end a pass at 110.
        st.setAlpha(255);
        drawLabels(c, data, z, dp, s, pal);
        rendered++; renderMs += System.currentTimeMillis() - t0;
        return bmp;
    }

    /**
     * Needs at least one x,y pair. parseBlock only keeps polylines with 2 or more points.
     */
    private static void addPoly(Path path, float[] pts, boolean close) {
        path.moveTo(pts[0], pts[1]);
        for (int k = 2; k < pts.length; k += 2) path.lineTo(pts[k], pts[k + 1]);
        if (close) path.close();
    }

    /**
     * Places street names, then place names, into one shared list of occupied boxes. A label
     * overlapping any earlier box is dropped, so street names placed first take priority over
     * places.
     */
    private void drawLabels(Canvas c, Data data, int z, int dp, float s, Palette pal) {
        Paint txt = new Paint(Paint.ANTI_ALIAS_FLAG);
        txt.setColor(pal.text);
        Paint halo = new Paint(Paint.ANTI_ALIAS_FLAG);
        halo.setColor(pal.halo); halo.setStyle(Paint.Style.STROKE); halo.setStrokeJoin(Paint.Join.ROUND);
        ArrayList<RectF> boxes = new ArrayList<>();
        // Labels must stay at least 3 * s pixels inside the tile edge.
        float margin = 3 * s;

        // nombres de calle a lo largo de la vía (desde z14), mayor clase primero
        if (z >= 14) {
            // Street text is 11 at zoom 16 and above, otherwise 10, scaled by s.
            txt.setTextSize((z >= 16 ? 11 : 10) * s);
            halo.setTextSize(txt.getTextSize());
            halo.setStrokeWidth(3 * s);
            HashSet<String> done = new HashSet<>();
            ArrayList<Way> named = new ArrayList<>();
            // At zoom 14 only tertiary and above are named. From 15, every named road is.
            for (Way wy : data.ways) if (wy.kind >= ROAD && wy.name != null
                    && (z >= 15 ? true : wy.kind - ROAD >= 6)) named.add(wy);
            // Highest road class first, so major roads claim space before minor ones.
            Collections.sort(named, new Comparator<Way>(){
                @Override public int compare(Way a, Way b){ return b.kind - a.kind; }});
            PathMeasure pm = new PathMeasure();
            Path pp = new Path();
            for (Way wy : named) {
                // Each name is drawn at most once per tile, even when several ways carry it.
                if (done.contains(wy.name)) continue;
                float tw = txt.measureText(wy.name);
                for (float[] poly : wy.pts) {
                    // tramo visible más largo dentro del margen
                    int n = poly.length / 2, bs = -1, be = -1;
                    float best = 0, run = 0; int start = -1;
                    // Scans for the longest run of consecutive points inside the margin. The extra
                    // pass with i == n closes the last run. Run length adds segment lengths from
                    // the run's second point, and a run needs at least two points to count.
                    for (int i = 0; i <= n; i++) {
                        boolean inv = i < n && poly[i*2] >= margin && poly[i*2] <= dp - margin
                                && poly[i*2+1] >= margin && poly[i*2+1] <= dp - margin;
                        if (!inv) {
                            if (start >= 0 && i - 1 > start && run > best) { best = run; bs = start; be = i - 1; }
                            start = -1; run = 0; continue;
                        }
                        if (start < 0) { start = i; run = 0; continue; }
                        run += (float) Math.hypot(poly[i*2] - poly[i*2-2], poly[i*2+1] - poly[i*2-1]);
                    }
                    // The run must be longer than the text plus 8 * s.
                    if (bs < 0 || best < tw + 8 * s) continue;
                    // When the run ends west of where it starts, the path is built backwards so
                    // the text reads left to right.
                    boolean rev = poly[be * 2] < poly[bs * 2];
                    pp.reset();
                    float x0 = Float.MAX_VALUE, x1 = -Float.MAX_VALUE, y0 = Float.MAX_VALUE, y1 = -Float.MAX_VALUE;
                    for (int i = 0; i <= be - bs; i++) {
                        int idx = rev ? be - i : bs + i;
                        float x = poly[idx*2], y = poly[idx*2+1];
                        if (i == 0) pp.moveTo(x, y); else pp.lineTo(x, y);
                        x0 = Math.min(x0, x); x1 = Math.max(x1, x);
                        y0 = Math.min(y0, y); y1 = Math.max(y1, y);
                    }
                    // Collision box is the run's bounds padded by 4 * s horizontally and 6 * s
                    // vertically.
                    RectF box = new RectF(x0 - 4 * s, y0 - 6 * s, x1 + 4 * s, y1 + 6 * s);
                    boolean hit = false;
                    for (RectF r : boxes) if (RectF.intersects(r, box)) { hit = true; break; }
                    if (hit) continue;
                    pm.setPath(pp, false);
                    // Centres the text along the run. The vertical offset of 0.35 times the text
                    // size moves the baseline below the line so the glyphs sit roughly on it.
                    float off = (pm.getLength() - tw) / 2, off2 = txt.getTextSize() * 0.35f;
                    c.drawTextOnPath(wy.name, pp, off, off2, halo);
                    c.drawTextOnPath(wy.name, pp, off, off2, txt);
                    boxes.add(box); done.add(wy.name);
                    // Once placed, the remaining polylines of this way are skipped.
                    break;
                }
            }
        }

        // topónimos (más poblado primero), con anti-colisión
        Collections.sort(data.places, new Comparator<Object[]>(){
            // Sorted by rank, highest first, so larger places win collisions.
            @Override public int compare(Object[] a, Object[] b){ return (Integer) b[3] - (Integer) a[3]; }});
        // Bold copies of the street paints, which keep their colour and halo settings.
        Paint big = new Paint(txt); big.setTypeface(Typeface.DEFAULT_BOLD);
        Paint bigHalo = new Paint(halo); bigHalo.setTypeface(Typeface.DEFAULT_BOLD);
        for (Object[] pl : data.places) {
            String name = (String) pl[0];
            float x = (Float) pl[1], y = (Float) pl[2];
            int rank = (Integer) pl[3];
            // Sizes 15, 13.5, 12 and 11 for ranks 5, 4, 3 and below, times s.
            float ts = (rank >= 5 ? 15 : rank == 4 ? 13.5f : rank == 3 ? 12f : 11f) * s;
            big.setTextSize(ts); bigHalo.setTextSize(ts); bigHalo.setStrokeWidth(3.5f * s);
            float w = big.measureText(name);
            // Box measured from the baseline: text size above it and 0.35 of the size below, plus
            // 2 * s on each side.
            RectF box = new RectF(x - w / 2 - 2 * s, y - ts, x + w / 2 + 2 * s, y + ts * 0.35f);
            // Labels that would cross the margin are dropped rather than clipped.
            if (box.left < margin || box.top < margin || box.right > dp - margin || box.bottom > dp - margin) continue;
            boolean hit = false;
            for (RectF r : boxes) if (RectF.intersects(r, box)) { hit = true; break; }
            if (hit) continue;
            c.drawText(name, x - w / 2, y, bigHalo);
            c.drawText(name, x - w / 2, y, big);
            boxes.add(box);
        }
    }

    /**
     * File name, whole megabytes (truncated, so 157,286,400 bytes shows 150 MB) and the header
     * date in a medium date format.
     */
    String describe() {
        DateFormat dtf = I18n.latin(DateFormat.getDateInstance(DateFormat.MEDIUM, I18n.loc));
        return file.getName() + " · " + (fileSize / (1024 * 1024)) + " MB · " + dtf.format(new Date(mapDate));
    }

    // ─── Búsqueda sin conexión ──────────────────────────────────────────────

    static final class SearchHit { String name, tag; double lat, lon, distM; int score; }

    // distancia aproximada en metros (equirectangular)
    static double distM(double lat1, double lon1, double lat2, double lon2) {
        // Equirectangular distance using 111,320 m per degree, with longitude scaled by the cosine
        // of the mean latitude. For example, 0.01° of latitude gives 1,113.2 m.
        double kx = Math.cos(Math.toRadians((lat1 + lat2) * 0.5)) * 111320.0;
        double dy = (lat2 - lat1) * 111320.0;
        double dx = (lon2 - lon1) * kx;
        return Math.sqrt(dx * dx + dy * dy);
    }

    // minúsculas y sin tildes, para comparar nombres
    private static String fold(String s) {
        // Decomposes with NFD and drops combining marks, so "Bogotá" folds to "bogota". Null folds
        // to the empty string.
        if (s == null) return "";
        String n = Normalizer.normalize(s, Normalizer.Form.NFD);
        StringBuilder sb = new StringBuilder(n.length());
        for (int i = 0; i < n.length(); i++) {
            char ch = n.charAt(i);
            // Lowercases character by character and then trims.
            if (Character.getType(ch) != Character.NON_SPACING_MARK)
                sb.append(Character.toLowerCase(ch));
        }
        return sb.toString().trim();
    }

    // Sin categoría: primero los subarchivos de zoom bajo (pocos bloques enteros o
    // espiral corta); después una espiral alrededor del punto de referencia en el
    // subarchivo de zoom máximo, con nombres de calle si no hay categoría.
    // Todo acotado por un plazo de 1.4 s; se ordena por puntaje y cercanía.
    ArrayList<SearchHit> searchOffline(String query, String catKey, double refLat, double refLon, int limit) {
        // Collects hits into a map keyed by folded name and type, then sorts them by score and
        // then distance, and returns at most limit hits. Text queries first scan the lower-zoom
        // sub-files. The top sub-file is always scanned in a spiral around the reference point.
        ArrayList<SearchHit> out = new ArrayList<>();
        if (subs == null || subs.length == 0) return out;
        // A missing or out-of-map reference point is replaced by the centre of the bounding box.
        if (Double.isNaN(refLat) || Double.isNaN(refLon) || !contains(refLat, refLon)) {
            refLat = (minLat + maxLat) * 0.5; refLon = (minLon + maxLon) * 0.5;
        }
        String norm = fold(query);
        String[] terms = norm.length() > 0 ? norm.split("\\s+") : new String[0];
        // With no category and no terms, nothing can match.
        if (catKey == null && terms.length == 0) return out;

        HashMap<String, SearchHit> best = new HashMap<>();
        HashSet<Long> seen = new HashSet<>();
        // One 1,400 ms budget is shared by every scan below.
        long deadline = System.currentTimeMillis() + 1400;
        if (catKey == null) {
            ArrayList<Sub> cand = new ArrayList<>();
            // Every sub-file except the one holding the top zoom. The contains check removes
            // duplicates, because subs repeats one Sub for each of its zooms.
            for (Sub sb : subs) if (sb != null && sb.zMax < zMax && !cand.contains(sb)) cand.add(sb);
            for (Sub sb : cand) {
                if (System.currentTimeMillis() > deadline) break;
                // Sub-files of up to 48 blocks are read whole, turning the block number back into
                // row and column. Larger ones get a spiral of radius 3, which is up to 7 by 7
                // blocks.
                if (sb.blocks <= 48) {
                    for (long bi = 0; bi < sb.blocks && System.currentTimeMillis() <= deadline; bi++)
                        scanSearchBlock(sb, (int) (bi / sb.w), (int) (bi % sb.w), false, norm, terms, null, refLat, refLon, best, seen);
                } else scanSpiral(sb, refLat, refLon, 3, false, norm, terms, null, best, seen, deadline);
            }
        }
        Sub sbx = subs[zMax];
        // Categories search 7 by 7 blocks of the top sub-file. Text queries search 9 by 9 blocks
        // and also read street names.
        if (sbx != null) scanSpiral(sbx, refLat, refLon, catKey != null ? 3 : 4, catKey == null, norm, terms, catKey, best, seen, deadline);

        out.addAll(best.values());
        Collections.sort(out, new Comparator<SearchHit>() {
            @Override public int compare(SearchHit a, SearchHit b) {
                // Higher score first, then the shorter distance.
                if (a.score != b.score) return b.score <= a.score ? -1 : 1;
                return a.distM < b.distM ? -1 : (a.distM > b.distM ? 1 : 0);
            }});
        // Copies the prefix so the returned list does not share storage with the longer one.
        if (out.size() > limit) out = new ArrayList<>(out.subList(0, limit));
        return out;
    }

    // recorre anillos de bloques alrededor de (lat, lon) hasta el radio maxR
    private void scanSpiral(Sub sb, double lat, double lon, int maxR, boolean ways,
                            String norm, String[] terms, String cat,
                            HashMap<String,SearchHit> best, HashSet<Long> seen, long deadline) {
        // Visits square rings of radius 0 to maxR around the point's block. Each ring only walks
        // its border. For example, ring 1 visits 8 blocks.
        int cx = (int) (tileX(lon, sb.base) - sb.left), cy = (int) (tileY(lat, sb.base) - sb.top);
        for (int r = 0; r <= maxR; r++)
            for (int oy = cy - r; oy <= cy + r; oy++)
                for (int ox = cx - r; ox <= cx + r; ox++) {
                    // Cells strictly inside the ring were visited by smaller rings.
                    if (Math.abs(oy - cy) != r && Math.abs(ox - cx) != r) continue;
                    // The deadline is checked before the bounds, so the search stops even while
                    // walking off-grid cells.
                    if (System.currentTimeMillis() > deadline) return;
                    if (oy < 0 || oy >= sb.h || ox < 0 || ox >= sb.w) continue;
                    scanSearchBlock(sb, oy, ox, ways, norm, terms, cat, lat, lon, best, seen);
                }
    }

    // Lee un bloque y junta hits de POIs y (si ways) de nombres de calle.
    private void scanSearchBlock(Sub sb, int oy, int ox, boolean ways,
                                 String norm, String[] terms, String cat,
                                 double refLat, double refLon,
                                 HashMap<String,SearchHit> best, HashSet<Long> seen) {
        // Key in the same form as the blockCache key. It marks the block as read, so later spirals
        // or full scans skip it.
        if (!seen.add(sb.start * 1000003L + ((long) oy * sb.w + ox))) return; // ya leído
        byte[] blk;
        // Any read failure just skips this block.
        try { blk = blockRaw(sb, (long) oy * sb.w + ox); } catch (Throwable e) { return; }
        if (blk == null) return;
        double tLat = tileLat(sb.top + oy, sb.base);
        double tLon = (sb.left + ox) * 360.0 / (1L << sb.base) - 180;
        Buf b = new Buf(blk);
        int poiC, wayC, poiEnd;
        try {
            if (debug) b.str(32);
            int levels = sb.zMax - sb.zMin + 1;
            poiC = 0;
            wayC = 0;
            // Adds every level's counts, so this covers all POIs and ways up to the sub-file's
            // highest zoom, not one zoom level as in parseBlock.
            for (int i = 0; i < levels; i++) {
                poiC += b.uvar();
                wayC += b.uvar();
            }
            // Absolute start of the way section.
            poiEnd = b.uvar() + b.p;
            if (poiEnd > b.d.length) return;
        } catch (RuntimeException e) { return; }

        int[] wi = new int[16];
        try {
            for (int i = 0; i < poiC; i++) {
                if (debug) b.str(32);
                double plat = tLat + b.svar() / 1e6;
                double plon = tLon + b.svar() / 1e6;
                int tags = b.byte8() & 0xf;
                for (int t = 0; t < tags; t++) {
                    int ti = b.uvar();
                    if (ti < 0 || ti >= poiK.length) return;
                    wi[t] = ti;
                }
                // Without a category every POI passes. With one, a matching amenity, shop,
                // tourism, railway or aeroway tag is needed.
                boolean catOk = (cat == null);
                String tag = null; int baseScore = 0;
                for (int t = 0; t < tags; t++) {
                    String k = poiK[wi[t]], v = poiV[wi[t]];
                    skipVarValue(b, v, k);
                    // Place types score city 50, town 40, village/suburb 30, any other place value
                    // 15.
                    if ("place".equals(k)) {
                        tag = v; // tipos de lugar = buscables por nombre
                        if ("city".equals(v)) baseScore = 50;
                        else if ("town".equals(v)) baseScore = 40;
                        else if ("village".equals(v) || "suburb".equals(v)) baseScore = 30;
                        else baseScore = 15;
                    } else if ("amenity".equals(k) || "shop".equals(k) || "tourism".equals(k)
                            || "railway".equals(k) || "aeroway".equals(k)) {
                        if (tag == null) tag = v;
                        // POI tags of these keys score at least 22. The first one seen also
                        // becomes the tag when no place value came first.
                        baseScore = Math.max(baseScore, 22);
                        if (cat != null && matchesCat(cat, k, v)) catOk = true;
                    }
                }
                int flags = b.byte8();
                String nm = null;
                if ((flags & 0x80) != 0) nm = local(b.str());
                if ((flags & 0x40) != 0) b.str();
                if ((flags & 0x20) != 0) b.svar();
                if (!catOk) continue;
                // Unnamed POIs are kept only for category searches, under a readable label from
                // prettyTag.
                if (nm == null) { if (cat != null) nm = prettyTag(tag); else continue; }

                int s;
                // Every category hit starts at 100, so distance and the base score decide the
                // order.
                if (cat != null) s = 100;
                else {
                    s = matchScore(nm, norm, terms);
                    if (s <= 0) continue;
                }
                SearchHit h = new SearchHit();
                h.name = nm;
                h.tag = tag != null ? tag : "poi";
                h.lat = plat; h.lon = plon; h.distM = distM(refLat, refLon, plat, plon);
                // For example, a prefix match (115) on a town (40) 12 km away scores 115 + 40 - 2
                // = 153. The distance penalty is one point per 5 km, capped at 45.
                h.score = s + baseScore - (int) Math.min(45, h.distM / 5000);
                addHit(best, h);
            }
        } catch (RuntimeException e) { return; }

        // Streets are read only when asked for, and only when the POI section ended where its size
        // said.
        if (!ways || b.p > poiEnd) return;
        b.p = poiEnd;
        // Nombres de calle: un punto (el primero de la vía) por nombre.
        try {
        for (int i = 0; i < wayC; i++) {
            if (debug) b.str(32);
            int wsz = b.uvar();
            if (wsz < 0) return;
            int next = b.p + wsz;
            // The sub-tile mask is skipped, so ways of the whole block count.
            b.p += 2; // subtesela (sin filtro)
            int flags = b.byte8(), nt = flags & 0x0F;
            for (int t = 0; t < nt; t++) {
                int ti = b.uvar();
                if (ti < 0 || ti >= wayK.length) return;
                wi[t] = ti;
            }
            String hw = null;
            for (int t = 0; t < nt; t++) {
                skipVarValue(b, wayV[wi[t]], wayK[wi[t]]);
                if ("highway".equals(wayK[wi[t]])) hw = wayV[wi[t]];
            }
            // Only drivable highway values are searched. Tracks, paths and untagged ways are
            // skipped.
            if (roadRank(hw) < 0) { b.p = next; continue; }
            flags = b.byte8();
            String nm = null, ref = null;
            if ((flags & 0x80) != 0) nm = local(b.str());
            if ((flags & 0x40) != 0) b.str();
            if ((flags & 0x20) != 0) ref = b.str();
            if ((flags & 0x10) != 0) { b.svar(); b.svar(); }
            // A way without a name is searched by its trimmed ref instead.
            if (nm == null) nm = ref != null && ref.trim().length() > 0 ? ref.trim() : null;
            int s = nm != null ? matchScore(nm, norm, terms) : 0;
            if (s <= 0) { b.p = next; continue; }
            int blks = (flags & 0x08) != 0 ? b.uvar() : 1;
            // Needs at least one data block and one polyline, with the cursor still inside the
            // way.
            if (blks < 1 || b.p >= next || b.uvar() < 1 || b.p >= next) { b.p = next; continue; }
            // The point count is read only to reach the first point. Its absolute offset is the
            // hit position.
            b.uvar(); // puntos del primer tramo
            double vlat = tLat + b.svar() / 1e6, vlon = tLon + b.svar() / 1e6;
            SearchHit h = new SearchHit();
            h.name = nm; h.tag = "street"; h.lat = vlat; h.lon = vlon;
            h.distM = distM(refLat, refLon, vlat, vlon);
            // Streets get +5 and lose one point per 3 km, capped at 35. For example, a substring
            // match 9 km away scores 95 + 5 - 3 = 97.
            h.score = s + 5 - (int) Math.min(35, h.distM / 3000);
            addHit(best, h);
            b.p = next;
        }
        } catch (RuntimeException e) { /* bloque corrupto */ }
    }

    // se queda con el mejor hit por nombre normalizado y tipo (calle / lugar)
    private static void addHit(HashMap<String,SearchHit> best, SearchHit h) {
        // The folded name plus "s" or "p" as key, so a street and a place with the same name are
        // both kept.
        String key = fold(h.name) + "|" + ("street".equals(h.tag) ? "s" : "p");
        SearchHit old = best.get(key);
        // Replaces on a higher score, or on an equal score that is closer.
        if (old == null || h.score > old.score || (h.score == old.score && h.distM < old.distM)) best.put(key, h);
    }

    /**
     * Scores on the folded name: exact 140, prefix 115, substring 95, every term present 80,
     * otherwise 0. For example, the name "Calle 10" against the query "10 calle" scores 80.
     */
    private static int matchScore(String name, String norm, String[] terms) {
        String n = fold(name);
        if (n.length() == 0) return 0;
        if (n.equals(norm)) return 140;
        if (n.startsWith(norm)) return 115;
        if (n.contains(norm)) return 95;
        // Terms can match anywhere and in any order.
        for (String t : terms) if (!n.contains(t)) return 0;
        return 80; // todas las palabras presentes aunque en otro orden
    }

    /**
     * Maps the category keys fuel, health, parking and food to their amenity and shop values. Any
     * other category matches nothing.
     */
    private static boolean matchesCat(String cat, String k, String v) {
        if ("fuel".equals(cat)) return "amenity".equals(k) && "fuel".equals(v);
        if ("health".equals(cat)) return "amenity".equals(k) && ("hospital".equals(v) || "clinic".equals(v) || "pharmacy".equals(v) || "doctors".equals(v));
        if ("parking".equals(cat)) return "amenity".equals(k) && "parking".equals(v);
        if ("food".equals(cat)) return ("amenity".equals(k) && ("restaurant".equals(v) || "cafe".equals(v) || "fast_food".equals(v)))
                || ("shop".equals(k) && ("supermarket".equals(v) || "convenience".equals(v)));
        return false;
    }

    /**
     * Readable fallback names for a few tag values. Any other tag is returned as is, and null
     * becomes "Lugar".
     */
    private static String prettyTag(String tag) {
        if ("fuel".equals(tag)) return "Estación de servicio";
        if ("hospital".equals(tag)) return "Hospital";
        if ("clinic".equals(tag)) return "Clínica";
        if ("pharmacy".equals(tag)) return "Farmacia";
        if ("parking".equals(tag)) return "Parqueadero";
        if ("restaurant".equals(tag)) return "Restaurante";
        if ("supermarket".equals(tag)) return "Supermercado";
        return tag != null ? tag : "Lugar";
    }

    // rango de vía transitable en coche (-1 = no apta)
    private static int roadRank(String hw) {
        // Ranks drivable highway classes from service 1 to motorway 9, with links ranked as their
        // parent. Track, pedestrian and all other values return -1. This scale differs from the
        // ROADS indices used in drawing.
        if (hw == null) return -1;
        if (hw.endsWith("_link")) hw = hw.substring(0, hw.length() - 5);
        if ("service".equals(hw)) return 1;
        if ("living_street".equals(hw)) return 2;
        if ("residential".equals(hw)) return 3;
        if ("unclassified".equals(hw) || "road".equals(hw)) return 4;
        if ("tertiary".equals(hw)) return 5;
        if ("secondary".equals(hw)) return 6;
        if ("primary".equals(hw)) return 7;
        if ("trunk".equals(hw)) return 8;
        if ("motorway".equals(hw)) return 9;
        return -1;
    }

    // distancia en metros del punto p al segmento a-b, y posición (0..1) sobre él
    private static double[] ptSeg(double pLat, double pLon, double aLat, double aLon, double bLat, double bLon) {
        // Projects onto a flat metre grid centred on p. It returns {distance from p to the closest
        // point of a-b, that point's position t along a-b}. For example, with a=(0,0), b 10 m east
        // and p 5 m east and 3 m north, t=0.5 and the distance is 3.
        double kx = Math.cos(Math.toRadians(pLat)) * 111320.0;
        double ax = (aLon - pLon) * kx;
        double ay = (aLat - pLat) * 111320.0;
        double dx = (bLon - pLon) * kx - ax;
        double dy = (bLat - pLat) * 111320.0 - ay;
        double len2 = dx * dx + dy * dy;
        double t = 0.0;
        // Segments shorter than about 1 mm are treated as the point a, with t 0.
        if (len2 > 1e-6) t = Math.max(0.0, Math.min(1.0, -(ax * dx + ay * dy) / len2));
        double cx = ax + dx * t;
        double cy = ay + dy * t;
        return new double[]{Math.sqrt(cx * cx + cy * cy), t};
    }

    /**
     * Folded name containing one of the listed words. It marks ways as roundabouts when no
     * junction tag says so.
     */
    private static boolean isRoundaboutName(String s) {
        if (s == null || s.length() == 0) return false;
        String f = fold(s);
        return f.contains("rotonda") || f.contains("roundabout") || f.contains("glorieta") || f.contains("retonda")
                || f.contains("rotary");
    }

    // velocidad típica por rango de vía (m/s)
    private static double speedMps(int rank) {
        // Typical speeds by roadRank. For example, 5.5 m/s (19.8 km/h) for living_street and 27
        // m/s (97.2 km/h) for motorway. Service (rank 1) and any unlisted rank get 4.5.
        switch (rank) {
            case 2: return 5.5;
            case 3: return 8.0;
            case 4: return 10.0;
            case 5: return 12.0;
            case 6: return 15.0;
            case 7: return 18.0;
            case 8: return 22.0;
            case 9: return 27.0;
            default: return 4.5;
        }
    }

    // ─── Ruta sin conexión sobre la red vial del archivo ────────────────────

    /** Tramo de ruta sin conexión en crudo (metros/segundos). */
    static final class RawHop {
        /**
         * Arrival node of the hop, taken from the routing node table.
         */
        double lat, lon;     // nodo de llegada del tramo
        double distM, durS;
        String name;
        int rank;
        boolean roundabout;
        /**
         * Copied from the edge, where the limit came from a parsed maxspeed tag.
         */
        short maxSpeedKmh; byte flags;     // límite en km/h (0 = desconocido); banderas de peaje/autopista
        /**
         * Number of outgoing edges in the adjacency list of the arrival node, or 1 when it has
         * none.
         */
        int deg;             // aristas que salen del nodo de llegada
    }
    static final class RawRoute {
        /**
         * First node of the found path, not the requested start point.
         */
        double startLat, startLon; // nodo de inicio de la ruta
        final ArrayList<RawHop> hops = new ArrayList<>();
        /**
         * Sums of hop distances and edge times. Avoidance penalties are not included.
         */
        double totalDistM, totalDurS;
    }

    // ── Grafo de corredor: los bloques se cargan a medida que avanza la búsqueda ──
    private static final class BEp { int node, blkId, rank; byte dir; } // dir: 0 doble sentido · 1 entra · 2 sale
    /**
     * BEp is a way's first or last point lying near a block edge. BSeg is a segment with an end
     * near a block edge, stored with u to v in travel direction (flipped for oneway=-1). Both are
     * bucketed so ways in neighbouring blocks can be linked.
     */
    private static final class BSeg { int u, v, blkId, rank; short maxSpeedKmh; String name; boolean oneway, roundabout; byte flags; }
    /**
     * Directed edge: d in metres, cost in seconds. addEdge keeps one edge per target and keeps the
     * cheaper one.
     */
    private static final class REdge { int to; float d, cost; String name; byte rank; boolean roundabout; byte flags; short maxSpeedKmh;
        REdge(int t, float d, float c, String n, int r, boolean rb, byte fl, short ms){to=t;this.d=d;cost=c;name=n;rank=(byte)r;roundabout=rb;flags=fl;maxSpeedKmh=ms;}}

    /**
     * Road graph restricted to a rectangle of blocks of one sub-file. Node ids are dense and the
     * per-node arrays double when full. Each block loads once and adds its nodes and edges. Edge
     * points near block borders are then linked to nearby segments already loaded from other
     * blocks.
     */
    private final class CorridorGraph {
        final Sub sub; final int minRow,maxRow,minCol,maxCol;
        /**
         * Rounded coordinate key to node id, so points within rounding share a node.
         */
        final HashMap<Long,Integer> keyToId = new HashMap<>(8192);
        int nNodes=0; double[] latArr=new double[4096], lonArr=new double[4096]; byte[] nodeRank=new byte[4096];
        ArrayList<REdge>[] adj = new ArrayList[4096];  // adyacencia por nodo, crece con el corredor
        final HashSet<Integer> loadedBlks=new HashSet<>();
        int blocksLoaded=0;
        // extremos y segmentos cerca del borde de bloque, por celda de 0.001°, para unir bloques vecinos
        final HashMap<Long, ArrayList<BEp>> epBuckets=new HashMap<>();
        final HashMap<Long, ArrayList<BSeg>> segBuckets=new HashMap<>();

        /**
         * Clamps the corridor rectangle to the sub-file grid.
         */
        CorridorGraph(Sub sub, int r0,int r1,int c0,int c1){this.sub=sub;
            minRow=Math.max(0,r0); maxRow=Math.min((int)sub.h-1,r1);
            minCol=Math.max(0,c0); maxCol=Math.min((int)sub.w-1,c1);}

        /**
         * Rounds to 1/200,000 of a degree, about 0.56 m of latitude, with latitude in the high 32
         * bits and longitude in the low 32. For example, lat 4.6 gives 920,000. A repeated node
         * keeps the highest rank seen.
         */
        int nodeId(double lat,double lon,int rank){
            long key=(Math.round(lat*200000.0)<<32)|(Math.round(lon*200000.0)&0xffffffffL);
            Integer ex=keyToId.get(key); if(ex!=null){int id=ex;if(rank>nodeRank[id])nodeRank[id]=(byte)rank;return id;}
            // All per-node arrays double together, so an id is valid in each of them.
            int id=nNodes++; if(id>=latArr.length){int nc=latArr.length*2;latArr=Arrays.copyOf(latArr,nc);lonArr=Arrays.copyOf(lonArr,nc);nodeRank=Arrays.copyOf(nodeRank,nc);adj=Arrays.copyOf(adj,nc);}
            keyToId.put(key,id); latArr[id]=lat; lonArr[id]=lon; nodeRank[id]=(byte)rank; return id;}

        /**
         * Only one edge per (from, to) pair is kept. A later duplicate replaces the stored data
         * only when it is cheaper.
         */
        void addEdge(int from,int to,float dist,float cost,String name,int rank,boolean rb,byte fl,short ms){
            ArrayList<REdge> lst=adj[from]; if(lst==null){lst=new ArrayList<>(4);adj[from]=lst;}
            for(int i=0;i<lst.size();i++){REdge e=lst.get(i); if(e.to==to){if(cost<e.cost){e.cost=cost;e.d=dist;e.name=name;e.rank=(byte)rank;e.roundabout=rb;e.flags=fl;e.maxSpeedKmh=ms;}return;}}
            lst.add(new REdge(to,dist,cost,name,rank,rb,fl,ms));
        }

        /**
         * Loads up to (2 * radius + 1)² blocks around the point's block.
         */
        void ensureAround(double lat,double lon,int radius) throws IOException{
            int nc=(int)(tileX(lon,sub.base)-sub.left), nr=(int)(tileY(lat,sub.base)-sub.top);
            for(int r=nr-radius;r<=nr+radius;r++) for(int c=nc-radius;c<=nc+radius;c++){
                // Once 120 blocks or 85,000 nodes are reached, no further blocks load for the rest
                // of this graph's life.
                if(blocksLoaded>=120||nNodes>=85000) return;
                loadBlock(r,c);
            }
        }

        /**
         * Decodes the drivable ways of one block into nodes and edges. It collects their border
         * endpoints and segments, then links them with those of neighbouring blocks. Blocks
         * outside the corridor, or already loaded, are ignored.
         */
        void loadBlock(int row,int col) throws IOException{
            if(row<minRow||row>maxRow||col<minCol||col>maxCol) return;
            // Key row << 16 | col stays unique while the column fits in 16 bits. It also tags
            // endpoints and segments with their block.
            int key=row<<16|col; if(!loadedBlks.add(key)) return; blocksLoaded++;
            long blkIdx=(long)row*sub.w+col;
            byte[] blk=blockRaw(sub,blkIdx); if(blk==null) return;
            double tLat1=tileLat(sub.top+row,sub.base), tLat2=tileLat(sub.top+row+1,sub.base);
            double tLon1=(sub.left+col)*360.0/(1L<<sub.base)-180, tLon2=(sub.left+col+1)*360.0/(1L<<sub.base)-180;
            Buf b=new Buf(blk);
            if(debug) b.str(32);
            int levels=sub.zMax-sub.zMin+1, wc=0;
            // POI counts are read and discarded. Way counts are summed over all levels.
            for(int i=0;i<levels;i++){b.uvar();wc+=b.uvar();}
            // Jumps over the POI section to the first way.
            int wayEnd=b.uvar()+b.p; if(wayEnd>blk.length) return; b.p=wayEnd;
            int[] wpk=new int[16];
            ArrayList<BEp> blEps=new ArrayList<>(); ArrayList<BSeg> blSegs=new ArrayList<>();

            for(int w=0;w<wc;w++){
                if(debug) b.str(32);
                int wayBytes=b.uvar(); if(wayBytes<0) return;
                int next=b.p+wayBytes;
                b.p+=2; // máscara de subtesela (sin filtro)
                int nt=b.byte8()&0x0F;
                for(int t=0;t<nt;t++){int ti=b.uvar(); if(ti<0||ti>=wayK.length) return; wpk[t]=ti;}
                String hw=null;
                int oneway=0;boolean isRoundabout=false;
                boolean badAccess=false; short maxSpeedKmh=0; int toll=0;
                for(int t=0;t<nt;t++){int pi=wpk[t];
                    String k=wayK[pi], v=wayV[pi];
                    // Only speed and toll values are decoded. All other inline values are just
                    // consumed.
                    boolean needEval="maxspeed".equals(k)||"maxspeed:forward".equals(k)||"toll".equals(k);
                    String vDecoded=readTagVar(b,v,k,needEval);
                    if("highway".equals(k))hw=v;
                    else if("oneway".equals(k))oneway="-1".equals(v)?-1:("yes".equals(v)?1:0);
                    else if("junction".equals(k)&&("roundabout".equals(v)||"circular".equals(v)))isRoundabout=true;
                    else if(("motor_vehicle".equals(k)||"access".equals(k))&&("no".equals(v)||"private".equals(v)))badAccess=true;
                    else if("toll".equals(k)){if(vDecoded!=null&&!"no".equals(vDecoded)&&!"false".equals(vDecoded))toll=FLAG_TOLL;}
                    else if("maxspeed".equals(k)){short ms=parseMaxSpeedKmh(vDecoded);if(ms>0)maxSpeedKmh=ms;}
                    else if("maxspeed:forward".equals(k)&&maxSpeedKmh==0){short ms=parseMaxSpeedKmh(vDecoded);if(ms>0)maxSpeedKmh=ms;}
                }
                int rank=roadRank(hw);
                if(rank<0||badAccess){b.p=next;continue;}
                // Motorway flag for rank 9, plus the toll flag.
                byte wf=(byte)(toll|(rank>=9?FLAG_MOTORWAY:0)); // motorway: para evitar autopistas
                int flags=b.byte8();
                // No name gives "". local can also return null, so the label check below accepts
                // both.
                String name=(flags&0x80)!=0?local(b.str()):"";
                if((flags&0x40)!=0)b.str();
                String ref=(flags&0x20)!=0?b.str():"";
                // Label is the name, or else the trimmed ref, or else "".
                String label=(name!=null&&name.length()>0)?name:(ref!=null?ref.trim():"");
                if(!isRoundabout&&isRoundaboutName(label))isRoundabout=true;
                if((flags&0x10)!=0){b.svar();b.svar();}
                int blocks=(flags&0x08)!=0?b.uvar():1;
                boolean doubleDelta=(flags&0x04)!=0;
                for(int bl=0;bl<blocks;bl++){
                    int polyCount=b.uvar();
                    for(int idx=0;idx<polyCount;idx++){
                        int pc=b.uvar();
                        double lat=tLat1+b.svar()/1e6, lon=tLon1+b.svar()/1e6;
                        double vlat=0,vlon=0,prevLat=0,prevLon=0;
                        int prevId=-1;
                        for(int pn=0;pn<pc;pn++){
                            if(pn>0){double dlat=b.svar()/1e6, dlon=b.svar()/1e6;
                                if(doubleDelta){vlat+=dlat;vlon+=dlon;lat+=vlat;lon+=vlon;}else{lat+=dlat;lon+=dlon;}}
                            // Each point becomes a node. Points that round to the previous node
                            // add no edge.
                            int nodeId=nodeId(lat,lon,rank);
                            // Only the first and last points within the border zone become
                            // endpoints.
                            if((pn==0||pn==pc-1)&&nearBorder(lat,lon,tLat1,tLat2,tLon1,tLon2)){
                                BEp ep=new BEp();ep.node=nodeId;ep.blkId=key;ep.rank=rank;
                                // Direction: 0 for a two-way way. 1 where traffic enters the way
                                // (the start of a forward one-way or the end of a reversed one). 2
                                // where it leaves.
                                ep.dir=(oneway==0)?(byte)0:((pn==0&&oneway==1)||(pn==pc-1&&oneway==-1)?(byte)1:(byte)2);
                                long ekey=bucketKey(lat,lon);
                                ArrayList<BEp> bl2=epBuckets.get(ekey); if(bl2==null){bl2=new ArrayList<>(4);epBuckets.put(ekey,bl2);} bl2.add(ep);
                                blEps.add(ep);
                            }
                            if(pn>0&&nodeId!=prevId){
                                double dm=distM(prevLat,prevLon,lat,lon);
                                // Time uses the lower of the rank speed and the posted limit. For
                                // example, residential at 8 m/s with maxspeed 30 (8.33 m/s) keeps
                                // 8. With maxspeed 20 it uses 5.56.
                                double spd=(maxSpeedKmh>0)?Math.min(speedMps(rank),maxSpeedKmh/3.6):speedMps(rank);
                                double tm=dm/spd;
                                // oneway 1 adds only the forward edge, -1 only the reverse one,
                                // and 0 both.
                                if(oneway>=0)addEdge(prevId,nodeId,(float)dm,(float)tm,label,rank,isRoundabout,wf,maxSpeedKmh);
                                if(oneway<=0)addEdge(nodeId,prevId,(float)dm,(float)tm,label,rank,isRoundabout,wf,maxSpeedKmh);
                                // Segments with either end in the border zone are bucketed by
                                // their midpoint.
                                if(nearBorder(lat,lon,tLat1,tLat2,tLon1,tLon2)||nearBorder(prevLat,prevLon,tLat1,tLat2,tLon1,tLon2)){
                                    BSeg sg=new BSeg();sg.u=oneway==-1?nodeId:prevId;sg.v=oneway==-1?prevId:nodeId;
                                    sg.blkId=key;sg.rank=rank;sg.name=label;sg.oneway=oneway!=0;sg.roundabout=isRoundabout;
                                    sg.flags=wf;sg.maxSpeedKmh=maxSpeedKmh;
                                    long skey=bucketKey((prevLat+lat)*0.5,0.5*(prevLon+lon));
                                    ArrayList<BSeg> bl2=segBuckets.get(skey); if(bl2==null){bl2=new ArrayList<>(4);segBuckets.put(skey,bl2);} bl2.add(sg);
                                    blSegs.add(sg);}
                            }
                            prevId=nodeId; prevLat=lat; prevLon=lon;
                        }
                    }
                }
                b.p=next;
            }
            // New endpoints are matched against segments already known, then new segments against
            // known endpoints. A link forms whichever of two neighbouring blocks loads first.
            for(BEp ep:blEps) stitchEp(ep);
            // segmentos de borde de este bloque contra extremos ya conocidos de los vecinos
            for(BSeg sg:blSegs){
                long skey=((long)Math.floor(latArr[sg.u]*1000)<<32)|((long)Math.floor(lonArr[sg.u]*1000)&0xffffffffL);
                for(long gy=-1;gy<=1;gy++) for(long gx=-1;gx<=1;gx++){
                    // Searches the 3 by 3 cells of 0.001° around the segment's start.
                    ArrayList<BEp> bl2=epBuckets.get((skey>>32)+gy<<32|((skey&0xffffffffL)+gx&0xffffffffL));
                    if(bl2!=null) for(BEp ep:bl2) tryStitchPair(ep,sg);
                }
            }
        }

        /**
         * True when the point lies within 0.0007° of latitude (about 78 m) or 0.0008° of longitude
         * of any block edge.
         */
        private boolean nearBorder(double lat,double lon,double lat1,double lat2,double lon1,double lon2){
            return Math.abs(lat-lat1)<0.0007||Math.abs(lat-lat2)<0.0007||Math.abs(lon-lon1)<0.0008||Math.abs(lon-lon2)<0.0008;
        }

        /**
         * Cell of 0.001° per side, floor of latitude times 1000 in the high 32 bits. For example,
         * lat 4.6123 gives 4612.
         */
        private long bucketKey(double lat,double lon){
            return ((long)Math.floor(lat*1000)<<32)|((long)Math.floor(lon*1000)&0xffffffffL);
        }

        private void stitchEp(BEp ep){
            long ekey=((long)Math.floor(latArr[ep.node]*1000)<<32)|((long)Math.floor(lonArr[ep.node]*1000)&0xffffffffL);
            for(long gy=-1;gy<=1;gy++) for(long gx=-1;gx<=1;gx++){
                ArrayList<BSeg> bl2=segBuckets.get((ekey>>32)+gy<<32|((ekey&0xffffffffL)+gx&0xffffffffL));
                if(bl2!=null) for(BSeg sg:bl2) tryStitchPair(ep,sg);
            }
        }

        /**
         * Links an endpoint to a segment from a different block when it lies under 3.5 m from it.
         * The link goes to whichever segment end is nearer.
         */
        private void tryStitchPair(BEp ep, BSeg sg){
            if(sg.blkId==ep.blkId) return; // mismo bloque: ya unidos por nodeId
            // Ranks differing by more than one are not linked unless both are 6 or more.
            if(Math.abs(sg.rank-ep.rank)>1&&(sg.rank<6||ep.rank<6)) return;
            double d=ptSeg(latArr[ep.node],lonArr[ep.node],latArr[sg.u],lonArr[sg.u],latArr[sg.v],lonArr[sg.v])[0];
            // Computes the distance from the endpoint to the segment, using the endpoint as the
            // projection centre.
            if(d>=3.5) return;
            double dF=distM(latArr[ep.node],lonArr[ep.node],latArr[sg.u],lonArr[sg.u]);
            double dT=distM(latArr[ep.node],lonArr[ep.node],latArr[sg.v],lonArr[sg.v]);
            // The nearer end may already be this very node, through coordinate rounding.
            int other=dF<dT?sg.u:sg.v; if(other==ep.node) return;
            double spd=(sg.maxSpeedKmh>0)?Math.min(speedMps(sg.rank),sg.maxSpeedKmh/3.6):speedMps(sg.rank);
            // Both two-way: link both directions over the shorter distance.
            if(ep.dir==0&&!sg.oneway){
                addEdge(ep.node,other,(float)Math.min(dF,dT),(float)(Math.min(dF,dT)/spd),sg.name,sg.rank,sg.roundabout,sg.flags,sg.maxSpeedKmh);
                addEdge(other,ep.node,(float)Math.min(dF,dT),(float)(Math.min(dF,dT)/spd),sg.name,sg.rank,sg.roundabout,sg.flags,sg.maxSpeedKmh);
            } else {
                // An endpoint where traffic leaves gets an edge to the segment's head v. One where
                // traffic enters gets an edge from the tail u. Each link is timed by its own
                // distance.
                if(ep.dir==2||ep.dir==0) addEdge(ep.node,sg.v,(float)dT,(float)(dT/spd),sg.name,sg.rank,sg.roundabout,sg.flags,sg.maxSpeedKmh);
                if(ep.dir==1||ep.dir==0) addEdge(sg.u,ep.node,(float)dF,(float)(dF/spd),sg.name,sg.rank,sg.roundabout,sg.flags,sg.maxSpeedKmh);
            }
        }
    }

    // hasta k nodos con aristas a menos de 450 m; las vías menores (rango < 3) se penalizan
    private HashMap<Integer,Double> topCandidates(CorridorGraph cg,double lat,double lon,int k){
        // Returns up to k nodes that have outgoing edges within 450 m, mapped to their real
        // distance.
        ArrayList<double[]> all=new ArrayList<>();
        for(int id=0;id<cg.nNodes;id++){ if(cg.adj[id]==null||cg.adj[id].isEmpty()) continue;
            double d=distM(lat,lon,cg.latArr[id],cg.lonArr[id]); if(d>450) continue;
            // The sort key adds 60 m for ranks below 3. For example, a residential node at 100 m
            // (key 100) beats a service node at 50 m (key 110).
            all.add(new double[]{d+(cg.nodeRank[id]<3?60:0),id,d});}
        Collections.sort(all,new Comparator<double[]>(){@Override public int compare(double[] a,double[] b){return Double.compare(a[0],b[0]);}});
        HashMap<Integer,Double> r=new HashMap<>();
        // The map holds id to true distance. The penalty only affects the order.
        for(int i=0;i<Math.min(k,all.size());i++) r.put((int)all.get(i)[1],all.get(i)[2]);
        return r;
    }

    /**
     * Same route with no tolls or highways avoided.
     */
    RawRoute routeOffline(double la1,double lo1,double la2,double lo2){
        return routeOffline(la1,lo1,la2,lo2,false,false);
    }

    // A* sobre el grafo de corredor; cualquier error devuelve null
    RawRoute routeOffline(double la1,double lo1,double la2,double lo2,boolean avoidTolls,boolean avoidHighways){
        // Both ends must lie inside the map box. Any failure returns null.
        if(subs==null||subs.length==0||!contains(la1,lo1)||!contains(la2,lo2)) return null;
        // Routes over 65 km in straight line are refused.
        double airM=distM(la1,lo1,la2,lo2); if(airM>65000) return null;
        Sub sb=subs[zMax]; if(sb==null) return null;
        try{
            // margen del corredor, en grados, alrededor del rectángulo origen-destino
            double margin=Math.max(0.035,airM/111320.0*0.35);
            int minCol=(int)(tileX(Math.min(lo1,lo2)-margin,sb.base)-sb.left);
            int maxCol=(int)(tileX(Math.max(lo1,lo2)+margin,sb.base)-sb.left);
            // Rows come from the north edge (largest latitude) to the south, because rows grow
            // southward.
            int minRow=(int)(tileY(Math.max(la1,la2)+margin,sb.base)-sb.top);
            int maxRow=(int)(tileY(Math.min(la1,la2)-margin,sb.base)-sb.top);

            CorridorGraph cg=new CorridorGraph(sb,minRow,maxRow,minCol,maxCol);
            // Loads 3 by 3 blocks around each end before snapping, so both ends have nearby nodes.
            cg.ensureAround(la1,lo1,1); cg.ensureAround(la2,lo2,1);

            HashMap<Integer,Double> srcs=topCandidates(cg,la1,lo1,6);
            HashMap<Integer,Double> dsts=topCandidates(cg,la2,lo2,6);
            // An end with no road node within 450 m gives no route.
            if(srcs.isEmpty()||dsts.isEmpty()) return null;

            // At least twice the current node count. The arrays grow below as the corridor loads
            // more nodes.
            int cap=Math.max(8192,cg.nNodes*2);
            float[] dist=new float[cap]; Arrays.fill(dist,Float.MAX_VALUE);
            int[] prev=new int[cap]; Arrays.fill(prev,-1);
            REdge[] pEdge=new REdge[cap];
            PriorityQueue<double[]> pq=new PriorityQueue<>(128,new Comparator<double[]>(){@Override public int compare(double[] a,double[] b){return Double.compare(a[0],b[0]);}});
            for(Map.Entry<Integer,Double> en:srcs.entrySet()){
                // Start cost is snap distance at 8 m/s. For example, 80 m costs 10 s. The priority
                // adds straight-line time at 27 m/s, the top rank speed.
                int id=en.getKey(); float g0=(float)(en.getValue()/8.0); dist[id]=g0;
                pq.add(new double[]{g0+distM(cg.latArr[id],cg.lonArr[id],la2,lo2)/27.0,g0,id});}

            // Stops on an empty queue, after 75,000 settled nodes, or after 3.5 s.
            long deadline=System.currentTimeMillis()+3500; int iter=0,maxIter=75000;
            int dest=-1;
            while(!pq.isEmpty()&&iter<maxIter&&System.currentTimeMillis()<deadline){
                double[] e=pq.poll(); int u=(int)e[2]; float gu=(float)e[1];
                // Skips queue entries made stale by a cheaper later path.
                if(gu>dist[u]+0.0001f) continue; iter++;
                // The first destination candidate to be settled ends the search.
                if(dsts.containsKey(u)){dest=u;break;}
                // Loads blocks around each settled node, so the graph grows in step with the
                // search front.
                cg.ensureAround(cg.latArr[u],cg.lonArr[u],1); // malla móvil: crecer según se expande la frontera
                // Doubles the search arrays, as often as the new nodes need, and resets each new
                // half, since new nodes may have ids past the old length.
                while(cg.nNodes>=dist.length){int nc=dist.length*2;dist=Arrays.copyOf(dist,nc);Arrays.fill(dist,dist.length/2,nc,Float.MAX_VALUE);
                    prev=Arrays.copyOf(prev,nc);Arrays.fill(prev,prev.length/2,nc,-1);pEdge=Arrays.copyOf(pEdge,nc);}
                // expandir vecinos
                ArrayList<REdge> adjL=cg.adj[u]; if(adjL==null) continue;
                for(int i=0,n=adjL.size();i<n;i++){
                    REdge ed=adjL.get(i);
                    float avoidPen=1f;
                    // Penalties multiply: toll ×30, highway ×25, both ×750. They affect only the
                    // search, not the reported time.
                    if(avoidTolls&&(ed.flags&FLAG_TOLL)!=0) avoidPen*=30f;
                    if(avoidHighways&&((ed.flags&FLAG_MOTORWAY)!=0||ed.rank>=9)) avoidPen*=25f;
                    float ng=gu+ed.cost*avoidPen;
                    if(ng<dist[ed.to]){dist[ed.to]=ng;prev[ed.to]=u;pEdge[ed.to]=ed;
                        // Straight-line time at 27 m/s raised by 15%, which pushes the search
                        // toward the destination.
                        double h=distM(cg.latArr[ed.to],cg.lonArr[ed.to],la2,lo2)/27.0*1.15;
                        pq.add(new double[]{ng+h,ng,ed.to});}
                }
            }
            if(dest<0) return null;
            ArrayList<REdge> path=new ArrayList<>(); int cur=dest;
            // Walks back through prev until a start candidate, whose prev stays -1.
            while(prev[cur]!=-1){path.add(pEdge[cur]);cur=prev[cur];}
            RawRoute r=new RawRoute();
            // cur is now the start node of the path.
            r.startLat=cg.latArr[cur]; r.startLon=cg.lonArr[cur];
            for(int i=path.size()-1;i>=0;i--){REdge ed=path.get(i);RawHop h=new RawHop();
                h.lat=cg.latArr[ed.to];h.lon=cg.lonArr[ed.to];h.distM=ed.d;h.durS=ed.cost;
                // Duration is the edge time without penalties.
                h.name=ed.name;h.rank=ed.rank;h.roundabout=ed.roundabout;h.maxSpeedKmh=ed.maxSpeedKmh;h.flags=ed.flags;h.deg=cg.adj[ed.to]!=null?cg.adj[ed.to].size():1;
                r.hops.add(h);r.totalDistM+=ed.d;r.totalDurS+=ed.cost;}
            // A destination that is also a start candidate gives no hops, so null.
            return r.hops.isEmpty()?null:r;
        }catch(Throwable e){
            // Any exception, including from block reads, ends in null.
            return null;
        }
    }

    // Radares de velocidad en el rectángulo: {lat, lon, límite km/h (0 = desconocido)}.
    ArrayList<double[]> findSpeedCameras(double lat0, double lon0, double lat1, double lon1) {
        // Lists camera POIs inside the rectangle from the top sub-file, as {lat, lon, limit}. It
        // scans at most 161 blocks within 900 ms, and merges duplicates that fall within 1e-5°.
        ArrayList<double[]> out = new ArrayList<>();
        if (subs == null || zMax < 0 || zMax >= subs.length) return out;
        Sub s = subs[zMax];
        if (s == null) return out;
        // Clips the rectangle to the map box. An empty result returns nothing.
        lat0 = Math.max(minLat, lat0); lat1 = Math.min(maxLat, lat1);
        lon0 = Math.max(minLon, lon0); lon1 = Math.min(maxLon, lon1);
        if (lat0 > lat1 || lon0 > lon1) return out;

        int x0 = Math.max(0, (int) (tileX(lon0, s.base) - s.left));
        int x1 = Math.min((int) s.w - 1, (int) (tileX(lon1, s.base) - s.left));
        // The north edge lat1 gives the first row.
        int y0 = Math.max(0, (int) (tileY(lat1, s.base) - s.top));
        int y1 = Math.min((int) s.h - 1, (int) (tileY(lat0, s.base) - s.top));
        long deadline = System.currentTimeMillis() + 900;
        HashSet<Long> seen = new HashSet<Long>();
        int[] wi = new int[16];
        int scanned = 0;
        for (int oy = y0; oy <= y1; oy++) {
            for (int ox = x0; ox <= x1; ox++) {
                if (System.currentTimeMillis() > deadline) return out;
                // The check runs before the increment, so counts 0 through 160 pass and 161 blocks
                // are read at most.
                if (scanned++ > 160) return out;
                byte[] blk;
                try { blk = blockRaw(s, s.w * (long) oy + ox); } catch (Throwable e) { continue; }
                if (blk == null) continue;
                double lat1t = tileLat(s.top + oy, s.base);
                double lon1t = (s.left + ox) * 360.0 / (1L << s.base) - 180;
                Buf b = new Buf(blk);
                try {
                    if (debug) b.str(32);
                    int levels = s.zMax - s.zMin + 1, count = 0;
                    // Total POIs over all levels. Way counts are discarded.
                    for (int i = 0; i < levels; i++) { count += b.uvar(); b.uvar(); }
                    // Only checks that the declared POI section fits in the block.
                    if (b.uvar() + b.p > b.d.length) continue;

                    for (int i = 0; i < count; i++) {
                        if (debug) b.str(32);
                        double plat = lat1t + b.svar() / 1e6;
                        double plon = lon1t + b.svar() / 1e6;
                        int tags = b.byte8() & 0xf;
                        boolean ok = false; short spd = 0;
                        for (int t = 0; t < tags; t++) {
                            int ti = b.uvar();
                            if (ti < 0 || ti >= poiK.length) { tags = -1; break; }
                            wi[t] = ti;
                        }
                        // A bad tag index ends this block's POI loop.
                        if (tags < 0) break;
                        for (int t = 0; t < tags; t++) {
                            int ti = wi[t];
                            String k = poiK[ti], v = poiV[ti];
                            String val = readTagVar(b, v, k, "maxspeed".equals(k));
                            // A POI counts as a camera when tagged highway=speed_camera or
                            // enforcement=maxspeed. A maxspeed tag supplies the limit.
                            if (("highway".equals(k) && "speed_camera".equals(v))
                                    || ("enforcement".equals(k) && "maxspeed".equals(v))) ok = true;
                            else if ("maxspeed".equals(k)) spd = parseMaxSpeedKmh(val);
                        }
                        int flags = b.byte8();
                        if ((flags & 0x80) != 0) b.str();
                        if ((flags & 0x40) != 0) b.str();
                        if ((flags & 0x20) != 0) b.svar();
                        if (ok && plat >= lat0 && plat <= lat1 && plon >= lon0 && plon <= lon1) {
                            // Coordinates rounded to 1e-5° form the duplicate key.
                            Long cell = Long.valueOf((Math.round(plat * 100000.0) << 32) | (Math.round(plon * 100000.0) & 0xffffffffL));
                            if (seen.add(cell)) out.add(new double[]{plat, plon, spd});
                        }
                    }
                } catch (RuntimeException e) {}
            }
        }
        return out;
    }

    // ─── Buffer de lecturas secuenciales (big-endian, varints Mapsforge) ─────
    static final class Buf {
        /**
         * Cursor over one byte array. Every read advances p, and reading past the end throws an
         * index exception, which the decoders catch as a RuntimeException.
         */
        final byte[] d; int p;
        Buf(byte[] d) { this.d = d; }
        /**
         * Signed, -128..127. Callers mask when they need flags or counts.
         */
        int byte8() { return d[p++]; }
        /**
         * Big-endian, with the high byte kept signed.
         */
        int short16() { int v = (d[p] << 8) | (d[p+1] & 0xff); p += 2; return v; }
        int int32() { int v = OfflineMap.getInt(d, p); p += 4; return v; }
        long int64() {
            long v = 0;
            for (int i = 0; i < 8; i++) v = (v << 8) | (d[p+i] & 0xffL);
            p += 8; return v;
        }
        /**
         * Unsigned varint, 7 bits per byte, low bits first, with bit 0x80 meaning more bytes
         * follow. For example, 0x96 0x01 gives 0x16 + (1 << 7) = 150. Five-byte values can come
         * out negative, which callers test.
         */
        int uvar() {
            int r = 0, shift = 0, b;
            do { b = d[p++]; r |= (b & 0x7f) << shift; shift += 7; } while ((b & 0x80) != 0);
            return r;
        }
        /**
         * Signed varint. Continuation bytes carry 7 bits each and the last byte carries 6 bits
         * plus the sign in 0x40. For example, 0x45 gives -5, and 0x81 0x01 gives 1 + (1 << 7) =
         * 129.
         */
        int svar() {
            int r = 0, shift = 0, b;
            while (((b = d[p]) & 0x80) != 0) { r |= (b & 0x7f) << shift; shift += 7; p++; }
            p++;
            // el último byte lleva el signo en el bit 0x40
            return (b & 0x40) != 0 ? -(r | ((b & 0x3f) << shift)) : r | ((b & 0x3f) << shift);
        }
        /**
         * Varint length, then that many bytes of UTF-8.
         */
        String str() { return str(uvar()); }
        /**
         * A negative or overlong length throws before decoding. An unsupported encoding gives "",
         * and the bytes are still skipped.
         */
        String str(int len) {
            if (len < 0 || p + len > d.length) throw new IndexOutOfBoundsException("cadena");
            String s;
            try { s = new String(d, p, len, "UTF-8"); }
            catch (UnsupportedEncodingException e) { s = ""; }
            p += len; return s;
        }
    }
}

/*
 * Builds the fixture map byte by byte. poi and way each encode one record into their own buffer
 * using the uvar, svar and str encoders. write then packs the records into one block behind their
 * counts, builds a header that must carry the final file size and the block's offset, and writes
 * magic text, header length, header, a five-byte index and the block. The point arrays are also
 * the tests' geography: lat and lon turn them into coordinates.
 */
package com.bribelia.launcher;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes a small .map file in OfflineMap's format: one base-14 block holding a primary street
 * from west to east, a residential one from north to south crossing it at the centre, the town
 * "Villaverde" and a speed camera (50 km/h) on the primary street.
 */
final class MapFile {
    static final int Z = 14;
    static final long TX = OfflineMap.tileX(-3.70, Z), TY = OfflineMap.tileY(40.41, Z);
    /** North-west corner of the block; points are microdegree offsets from it (lat down, lon right). */
    static final double NORTH = OfflineMap.tileLat(TY, Z), WEST = TX * 360.0 / (1 << Z) - 180;
    /**
     * Calle Mayor runs W, C, E along latitude offset -8000 and Calle del Pino runs N, C, S along
     * longitude offset 11000, so the two cross at C. CAM lies on Calle Mayor between W and C, and
     * TOWN is 200 south and 200 east of C.
     */
    static final int[] W = {-8000, 2000}, C = {-8000, 11000}, E = {-8000, 20000}, N = {-2000, 11000},
            S = {-14000, 11000}, CAM = {-8000, 6000}, TOWN = {-8200, 11200};

    static double lat(int[] p) { return NORTH + p[0] / 1e6; }
    static double lon(int[] p) { return WEST + p[1] / 1e6; }

    static File write(File f) throws IOException {
        ByteArrayOutputStream pois = new ByteArrayOutputStream(), ways = new ByteArrayOutputStream();
        poi(pois, TOWN, "Villaverde", 0);
        // Tag ids index the POI tag list written in the header: 0 is place=town, and ids 1 and 2
        // together make a speed camera with maxspeed=50.
        poi(pois, CAM, null, 1, 2);
        // Way tag 0 is highway=primary and 1 is highway=residential, from the second tag list of
        // the header.
        way(ways, "Calle Mayor", 0, W, C, E);
        way(ways, "Calle del Pino", 1, N, C, S);
        ByteArrayOutputStream blk = new ByteArrayOutputStream();
        // Five count pairs, one for each zoom level 12 to 16 named in the header. Both POIs and
        // both ways go in the first pair, and the other four are zeros.
        uvar(blk, 2);
        uvar(blk, 2);
        for (int i = 0; i < 4; i++) blk.write(new byte[]{0, 0});
        uvar(blk, pois.size());
        pois.writeTo(blk);
        ways.writeTo(blk);
        long size = 0;
        byte[] head = null;
        // The header holds the file size, which is only known once the header has been measured.
        // Every field has the same width in both passes, so the second pass writes the size that
        // the first pass worked out.
        for (int pass = 0; pass < 2; pass++) {
            ByteArrayOutputStream h = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(h);
            d.writeInt(3);
            d.writeLong(size);
            d.writeLong(0);
            int n = (int) Math.round(NORTH * 1e6), w = (int) Math.round(WEST * 1e6);
            // A box from 16500 to 500 microdegrees below NORTH and from 500 to 21500 east of WEST.
            // It encloses every point: latitude offsets run from -14000 to -2000 and longitude
            // offsets from 2000 to 20000.
            for (int v : new int[]{n - 16500, w + 500, n - 500, w + 21500}) d.writeInt(v);
            d.writeShort(256);
            str(h, "Mercator");
            d.writeByte(0);
            tags(h, "place=town", "highway=speed_camera", "maxspeed=50");
            tags(h, "highway=primary", "highway=residential");
            d.writeByte(1);
            d.write(new byte[]{Z, 12, 16});
            // The 20 bytes of magic text plus the 4-byte length make 24, and the two longs still
            // to be written add 16.
            long start = 24 + h.size() + 16;
            d.writeLong(start);
            d.writeLong(5 + blk.size());
            head = h.toByteArray();
            size = start + 5 + blk.size();
        }
        try (DataOutputStream o = new DataOutputStream(new FileOutputStream(f))) {
            o.write("mapsforge binary OSM".getBytes(StandardCharsets.UTF_8));
            o.writeInt(head.length);
            o.write(head);
            // Five index bytes come before the block, which is why both the sub-file length and
            // the file size add 5.
            o.write(new byte[]{0, 0, 0, 0, 5});
            o.write(blk.toByteArray());
        }
        return f;
    }

    /**
     * The count is written as two bytes with a high byte of 0, then each tag as a string; the
     * order of the tags sets the ids that poi and way refer to.
     */
    private static void tags(ByteArrayOutputStream o, String... t) {
        o.write(0);
        o.write(t.length);
        for (String s : t) str(o, s);
    }

    private static void poi(ByteArrayOutputStream o, int[] p, String name, int... tags) {
        svar(o, p[0]);
        svar(o, p[1]);
        o.write(tags.length);
        for (int t : tags) uvar(o, t);
        o.write(name != null ? 0x80 : 0);
        if (name != null) str(o, name);
    }

    private static void way(ByteArrayOutputStream o, String name, int tag, int[]... pts) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0xFF);
        b.write(0xFF);
        b.write(1);
        uvar(b, tag);
        b.write(0x80);
        str(b, name);
        uvar(b, 1);
        uvar(b, pts.length);
        for (int i = 0; i < pts.length; i++) {
            // The first point is an offset from the corner and each later point is a step from the
            // one before: Calle Mayor gives (-8000, 2000), (0, 9000), (0, 9000).
            svar(b, pts[i][0] - (i > 0 ? pts[i - 1][0] : 0));
            svar(b, pts[i][1] - (i > 0 ? pts[i - 1][1] : 0));
        }
        uvar(o, b.size());
        o.writeBytes(b.toByteArray());
    }

    private static void uvar(ByteArrayOutputStream o, int v) {
        // Seven bits go in each byte, lowest first, and a set high bit means more bytes follow:
        // 300 gives 0xAC, 0x02.
        for (; v >= 0x80; v >>>= 7) o.write(v & 0x7f | 0x80);
        o.write(v);
    }

    private static void svar(ByteArrayOutputStream o, int v) {
        int a = Math.abs(v);
        // The magnitude goes in 7-bit groups, and the last byte keeps 6 bits with the sign at
        // 0x40: -8000 gives 0xC0, 0x7E.
        for (; a >= 0x40; a >>>= 7) o.write(a & 0x7f | 0x80);
        o.write(a | (v < 0 ? 0x40 : 0));
    }

    private static void str(ByteArrayOutputStream o, String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        uvar(o, b.length);
        o.write(b, 0, b.length);
    }
}

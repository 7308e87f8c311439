/*
 * Gathers "now playing" updates from two feeds and hands each one to a Listener as a new Track
 * posted to the main thread. The first feed is broadcast intents. Vendor dialects are parsed by
 * handleVendor, and every other action is read through fallback extra keys with str, num and bool.
 * The second feed, on API 18 and below only, is a RemoteControlClient display loaded by reflection
 * whose callbacks arrive in Display. start() registers both feeds and stop() undoes them.
 * btTitle/btArtist and lastMeta/lastSource carry the last known track into later updates that only
 * report state, time or artwork.
 */
package com.bribelia.launcher;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.RemoteControlClient;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Listens for "now playing" broadcasts from music apps, Bluetooth stacks
 * and head-unit vendor modules, and on older Android also registers a
 * RemoteControlClient display.
 *
 * Emits Track snapshots on the main thread.
 */
public class NowPlaying {

    /**
     * A Track can be partial: a CLW time event fills only durationMs/positionMs, so the consumer
     * has to merge fields rather than replace the whole panel.
     */
    public static class Track {
        public String source;   // "Spotify", "Poweramp", ...
        public String title;
        public String artist;
        public String album;
        public Boolean playing; // null = unknown
        /**
         * -1 means not reported; num returns -1 for a missing key, and each path only overwrites
         * this with a value above zero.
         */
        public long durationMs = -1;
        public long positionMs = -1;
        public Bitmap art;      // null = no art in this update
        /**
         * Needed next to art because a null art with artSet true (RCC artwork(null), a new client)
         * means "remove the picture", while artSet false means "leave it".
         */
        public boolean artSet;  // true if the update carried artwork info
        public boolean clear;   // true = the stream ended: reset the panel
        public String origin = "bc"; // "bc" metadata broadcast, "rcc" the
                                     // RemoteControlClient stream, "unit"
                                     // the unit's own player, "bt" the
                                     // phone's Bluetooth metadata
        public boolean polled;
    }

    /**
     * Always called on the main thread, because every Track goes through emit.
     */
    public interface Listener {
        void onTrack(Track t);
    }

    /**
     * Prefix shared by the two actions below and by the extra keys read in handleVendor.
     */
    static final String AVRCP = "com.autochips.bluetooth.avrcpct.AvrcpCtPlayerUtility.";
    static final String AVRCP_MEDIA    = AVRCP + "action.ACTION_MEDIA_DATA_UPDATE";
    static final String AVRCP_PLAYBACK = AVRCP + "action.ACTION_PLAYBACK_DATA_UPDATE";

    // CLW "Vehicle Link" module: the unit's own media streams, published
    // in a vendor dialect.
    static final String CLW_INFO  = "com.clw.intent.MEDIA_INFO";
    static final String CLW_STATE = "com.clw.intent.MEDIA_PLAY_STATE";
    static final String CLW_TIME  = "com.clw.intent.MEDIA_PLAY_TIME_INFO";
    static final String CLW_IMAGE = "com.clw.intent.MEDIA_PLAY_IMAGE_INFO";

    // Metadata broadcasts of common music players and Bluetooth stacks.
    static final String[] ACTIONS = {
        "com.android.music.metachanged",
        "com.android.music.playstatechanged",
        "com.android.music.playbackcomplete",
        "com.android.music.queuechanged",
        "com.spotify.music.metadatachanged",
        "com.spotify.music.playbackstatechanged",
        "com.tbig.playerpro.metachanged",
        "com.tbig.playerpro.playstatechanged",
        "com.maxmpz.audioplayer.TRACK_CHANGED",
        "com.maxmpz.audioplayer.STATUS_CHANGED",
        "com.htc.music.metachanged",
        "com.htc.music.playstatechanged",
        "com.sec.android.app.music.metachanged",
        "com.miui.player.metachanged",
        "com.andrew.apollo.metachanged",
        "com.andrew.apollo.playstatechanged",
        "com.jrtstudio.AnotherMusicPlayer.metachanged",
        "com.jrtstudio.music.metachanged",
        "com.doubleTwist.androidPlayer.metachanged",
        "com.real.IMP.metachanged",
        "com.amazon.mp3.metachanged",
        "fm.last.android.metachanged",
        "deezer.android.app.metachanged",
        "com.lge.music.metachanged",
        "com.sonyericsson.music.metachanged",
        "com.rdio.android.metachanged",
        "com.samsung.sec.android.MusicPlayer.metachanged",
        "com.nullsoft.winamp.metachanged",
        "org.videolan.vlc.metachanged",
        // Bluetooth: AVRCP controller track events + A2DP-sink metadata.
        "android.bluetooth.avrcp-controller.profile.action.TRACK_EVENT",
        "com.android.bluetooth.a2dpsink.action.METADATA_CHANGED",
        "com.android.music.bluetooth.metachanged",
        // Microntek head units: Bluetooth AVRCP metadata.
        "com.microntek.music.report",
        "com.microntek.bt.report",
        // Other head-unit vendors: Bluetooth id3 + info broadcasts.
        "com.syu.bt.music.id3",
        "com.syu.ms.bt.id3",
        "com.goodocom.gocsdk.music.info",
        "com.goodocom.gocsdk.action.MUSIC_INFO",
        "com.ts.bt.music.info",
        "com.fyt.bt.music.id3",
        "com.autochips.bluetooth.MUSIC_INFO",
        "com.autochips.bt.music.id3",
        "com.nwd.action.ACTION_BT_MUSIC_ID3",
    };

    private final Context ctx;
    private final Listener listener;
    /**
     * emit posts through this handler, so listener calls run on the main thread whatever thread
     * produced the update.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Set only after registerReceiver succeeds, so stop() never unregisters a receiver that was
     * never registered.
     */
    private boolean registered;

    public NowPlaying(Context c, Listener l) {
        // The application context is kept and the receiver is registered on it, so this object
        // must be the one that calls stop().
        ctx = c.getApplicationContext();
        listener = l;
    }

    public void start() {
        IntentFilter f = new IntentFilter();
        for (String a : ACTIONS) f.addAction(a);
        f.addAction(AVRCP_MEDIA);
        f.addAction(AVRCP_PLAYBACK);
        f.addAction(CLW_INFO);
        f.addAction(CLW_STATE);
        f.addAction(CLW_TIME);
        f.addAction(CLW_IMAGE);
        // Extra actions from prefs (comma or whitespace separated).
        String extra = ctx.getSharedPreferences("launcher",
                Context.MODE_PRIVATE).getString("extra_actions", "");
        // Example: " a.b.c, x.y.z" splits to "", "a.b.c", "x.y.z". Tokens of three characters or
        // fewer, like the empty token a leading separator produces, are skipped.
        for (String a : extra.split("[,\\s]+")) {
            if (a.trim().length() > 3) f.addAction(a.trim());
        }
        // A failed registration is swallowed and registered stays false; the display registration
        // below still runs.
        try {
            ctx.registerReceiver(receiver, f);
            registered = true;
        } catch (Throwable ignored) {}

        registerDisplay();
    }

    public void stop() {
        if (registered) {
            try { ctx.unregisterReceiver(receiver); } catch (Throwable ignored) {}
            registered = false;
        }
        unregisterDisplay();
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        // Flow: vendor dialects first, then generic key lookup, unit normalisation, source naming
        // and emit. Any exception drops the broadcast silently.
        @Override public void onReceive(Context c, Intent intent) {
            try {
                Bundle b = intent.getExtras();
                // Broadcasts without extras are dropped, including bare state-change actions.
                if (b == null) return;
                String action = intent.getAction();

                // Vendor actions are consumed here even when handleVendor emits nothing, so the
                // generic key parsing never reinterprets them.
                if (handleVendor(action, b)) return;

                Track t = new Track();
                // Keys are tried left to right, and the first non-blank, non-placeholder string
                // wins.
                t.title  = str(b, "track", "title", "song", "name",
                        "com.maxmpz.audioplayer.TRACK", "id3_title", "music_title", "TITLE");
                t.artist = str(b, "artist", "singer", "id3_artist", "music_artist", "ARTIST");
                t.album  = str(b, "album", "id3_album", "music_album", "ALBUM");

                // Precedence is playing, then isPlaying, then playstate. bool returns null for an
                // unrecognised type, which leaves the state unknown.
                if (b.containsKey("playing"))        t.playing = bool(b.get("playing"));
                else if (b.containsKey("isPlaying")) t.playing = bool(b.get("isPlaying"));
                else if (b.containsKey("playstate")) t.playing = bool(b.get("playstate"));

                t.durationMs = num(b, "duration", "length", "total_time", "DURATION");
                t.positionMs = num(b, "position", "playbackPosition", "current_time", "POSITION");

                // Many players send seconds, not ms. A small duration is
                // seconds -> convert. Position is converted too when it is
                // small and the scaled value still fits the duration, so
                // both share one unit.
                if (t.durationMs > 0 && t.durationMs < 36000) t.durationMs *= 1000;
                // Example: duration 240 becomes 240000 on the line above, and position 75 then
                // becomes 75000 because 75000 <= 240000. A duration already in ms, 240000, with
                // position 5000 keeps 5000, because 5000000 exceeds the duration.
                if (t.positionMs > 0 && t.durationMs > 0
                        && t.positionMs < 36000 && t.durationMs >= 36000
                        && t.positionMs * 1000 <= t.durationMs)
                    t.positionMs *= 1000;

                // This runs before the garbage check, so an action with no dot makes
                // sourceFromAction throw and the update is lost in the catch.
                t.source = sourceFromAction(action);

                // Ignore empty/garbage broadcasts
                if (t.title == null && t.artist == null && t.playing == null) return;
                // Album or duration alone is not enough to get here; at least a title, an artist
                // or a play state must be present.
                emit(t);
            } catch (Throwable ignored) {}
        }
    };

    // ---- Vendor-specific broadcasts ----
    private String btTitle, btArtist;

    /**
     * Returns true whenever the action belongs to a vendor dialect, even if the event is dropped.
     * The btTitle/btArtist cache lets AVRCP playback events, which carry only time and status,
     * repeat the last Bluetooth track. The cache is only ever overwritten with non-null values and
     * is never cleared.
     */
    private boolean handleVendor(final String action, Bundle b) {
        if (AVRCP_MEDIA.equals(action)) {
            Track t = new Track();
            t.origin = "bt"; t.source = "Bluetooth";
            t.title = str(b, "com.autochips.bluetooth.avrcpct.AvrcpCtPlayerUtility.extra.MEDIA_TITLE");
            t.artist = str(b, "com.autochips.bluetooth.avrcpct.AvrcpCtPlayerUtility.extra.MEDIA_ARTIST");
            // A metadata event without an artist keeps the older cached artist.
            if (t.title != null) btTitle = t.title;
            if (t.artist != null) btArtist = t.artist;
            // Both album keys are tried in the order written.
            t.album = str(b, "com.autochips.bluetooth.avrcpct.AvrcpCtPlayerUtility.extra.MEIDA_ALBUM",
                          "com.autochips.bluetooth.avrcpct.AvrcpCtPlayerUtility.extra.MEDIA_ALBUM");
            // Unlike the generic path, this is emitted even when every field is null.
            emit(t); return true;
        }
        if (AVRCP_PLAYBACK.equals(action)) {
            Track t = new Track();
            t.origin = "bt"; t.source = "Bluetooth";
            t.title = btTitle; t.artist = btArtist;
            long len = num(b, "com.autochips.bluetooth.avrcpct.AvrcpCtPlayerUtility.extra.MEDIA_LENGTH");
            long pos = num(b, "com.autochips.bluetooth.avrcpct.AvrcpCtPlayerUtility.extra.MEDIA_POSITION");
            // Values are passed through as given, with no seconds-to-ms conversion. A position of
            // 0 is kept, but a length of 0 stays unknown.
            if (len > 0) t.durationMs = len;
            if (pos >= 0) t.positionMs = pos;
            Object ps = b.get("com.autochips.bluetooth.avrcpct.AvrcpCtPlayerUtility.extra.PLAYBACK_STATUS");
            // A status that is missing or not a Number leaves playing null (unknown).
            if (ps instanceof Number) t.playing = ((Number) ps).intValue() == 1; // 1 = PLAYING
            emit(t); return true;
        }

        // CLW Vehicle Link dialect. Every event names its source via
        // Media_Type: 3 = Bluetooth, anything else = the unit's own player.
        if (CLW_INFO.equals(action) || CLW_STATE.equals(action)
                || CLW_TIME.equals(action) || CLW_IMAGE.equals(action)) {
            Track t = new Track();
            // A missing Media_Type gives -1, so the event is attributed to the unit's own player.
            int mt = b.containsKey("Media_Type") ? b.getInt("Media_Type", -1) : -1;
            t.source = (mt == 3) ? "Bluetooth" : "Equipo";
            t.origin = (mt == 3) ? "bt" : "unit";
            if (CLW_INFO.equals(action)) {
                t.title  = str(b, "Media_Title");
                t.artist = str(b, "Media_Artist");
                t.album  = str(b, "Media_Album");
                // Keep the Bluetooth cache fed too, so later playback
                // updates carry the track.
                if (mt == 3) {
                    // The cache is shared with the AVRCP path above, so a CLW Bluetooth title also
                    // labels later AVRCP playback events.
                    if (t.title != null) btTitle = t.title;
                    if (t.artist != null) btArtist = t.artist;
                }
            } else if (CLW_STATE.equals(action)) {
                Object ps = b.get("Play_State");
                // bool counts a numeric 1 or 3 as playing and any other number as stopped.
                if (ps != null) t.playing = bool(ps);
            } else if (CLW_TIME.equals(action)) {
                // No unit conversion here either, unlike the generic receiver path.
                long pos = num(b, "Media_Current_Time");
                long len = num(b, "Media_Total_Time");
                if (len > 0) t.durationMs = len;
                if (pos >= 0) t.positionMs = pos;
            } else { // CLW_IMAGE — a Bitmap, a file path or encoded bytes.
                Object art = b.get("Media_Image");
                if (art == null) art = b.get("artwork");
                // Tried in order: a Bitmap object, a file path, then encoded image bytes. The
                // decoders return null on unreadable data, leaving artSet false.
                if (art instanceof Bitmap) {
                    t.art = (Bitmap) art; t.artSet = true;
                } else if (art instanceof String) {
                    try { t.art = BitmapFactory
                            .decodeFile((String) art); t.artSet = t.art != null; }
                    catch (Throwable ignored) {}
                } else if (art instanceof byte[]) {
                    byte[] a = (byte[]) art;
                    try { t.art = BitmapFactory
                            .decodeByteArray(a, 0, a.length); t.artSet = t.art != null; }
                    catch (Throwable ignored) {}
                }
                // The action is still reported as handled, so the generic parser does not retry
                // it.
                if (!t.artSet) return true; // nothing usable: drop
            }
            emit(t); return true;
        }
        return false;
    }

    /** Turns a broadcast action into a source name shown on the card. */
    private String sourceFromAction(String action) {
        // Matching is case-insensitive, but the fallback below slices the original action. The
        // Bluetooth tests run first, so "com.android.music.bluetooth.metachanged" yields
        // "Bluetooth", not "Música".
        String a = action.toLowerCase();
        if (a.contains("bluetooth") || a.contains(".bt") || a.contains("avrcp") || a.contains("a2dp"))
            return "Bluetooth";
        if (a.contains("spotify")) return "Spotify";
        if (a.contains("playerpro")) return "PlayerPro";
        if (a.contains("maxmpz")) return "Poweramp";
        if (a.contains("deezer")) return "Deezer";
        if (a.contains("vlc")) return "VLC";
        if (a.contains("com.android.music")) return "Música";
        // fallback: prettify the package name (com.x.y -> "X")
        String[] p = (action.indexOf('.') < 0 ? action : action.substring(0, action.lastIndexOf('.'))).split("\\.");
        String name = p.length > 1 ? p[1] : p[0];
        return name.substring(0, 1).toUpperCase() + name.substring(1);
    }

    /**
     * Returns the trimmed value. "Not Provided" and "unknown", in any case, count as absent so the
     * next key is tried. Non-String values are skipped.
     */
    private static String str(Bundle b, String... keys) {
        for (String k : keys) {
            Object v = b.get(k);
            if (v instanceof String && ((String) v).trim().length() > 0
                    && !"Not Provided".equalsIgnoreCase(((String) v).trim())
                    && !"unknown".equalsIgnoreCase(((String) v).trim()))
                return ((String) v).trim();
        }
        return null;
    }
    /**
     * Numbers are truncated by longValue, so 240.7 gives 240. An unparsable string falls through
     * to the next key. A genuine -1 cannot be told apart from "missing".
     */
    private static long num(Bundle b, String... keys) {
        for (String k : keys) {
            Object v = b.get(k);
            if (v instanceof Number) return ((Number) v).longValue();
            if (v instanceof String) {
                try { return Long.parseLong(((String) v).trim()); } catch (Exception ignored) {}
            }
        }
        return -1;
    }
    /**
     * Strings "true", "playing" or exactly "1" mean playing, and any other string means stopped;
     * "1" is compared untrimmed. Types other than Boolean, Number and String give null.
     */
    private static Boolean bool(Object v) {
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof Number) { int n = ((Number) v).intValue(); return n == 1 || n == 3; }
        if (v instanceof String) {
            String s = (String) v;
            return "true".equalsIgnoreCase(s) || "1".equals(v) || "playing".equalsIgnoreCase(s);
        }
        return null;
    }

    /**
     * Every caller builds a new Track and does not touch it after this call, so the listener gets
     * it as a snapshot.
     */
    private void emit(final Track t) {
        ui.post(new Runnable() { public void run() { listener.onTrack(t); } });
    }

    // ===================================================================
    // RemoteControlClient display registration via reflection. The
    // display implementation is loaded by name and forwards to our
    // callback.
    // ===================================================================
    private Object display;

    /**
     * Receives the RcCallback calls forwarded by RcDisplay. Each method rebuilds a Track from the
     * cached lastMeta/lastSource and swallows its own exceptions.
     */
    private class Display implements RcCallback {
        public void clientId(PendingIntent p, boolean newClient) {
            try {
                // A new client wipes both caches. The cleared Track has artSet true and null art,
                // so the panel also drops the old artwork.
                if (newClient) {
                    lastSource = null;
                    lastMeta = null;  // a new stream must not inherit the
                                      // previous stream's track
                    Track t = new Track();
                    t.origin = "rcc"; t.clear = true; t.artSet = true;
                    emit(t);
                } else if (p != null) lastSource = sourceFrom(p);
            } catch (Throwable ignored) {}
        }
        public void playbackState(int state, long position) {
            try {
                // State updates carry no metadata, so the last metadata bundle supplies the title
                // and artist shown with them.
                Track t = fromMeta(lastMeta);
                // Only playing, fast forwarding, rewinding and buffering count as playing; every
                // other state is emitted as not playing, never unknown.
                t.playing = state == RemoteControlClient.PLAYSTATE_PLAYING
                        || state == RemoteControlClient.PLAYSTATE_FAST_FORWARDING
                        || state == RemoteControlClient.PLAYSTATE_REWINDING
                        || state == RemoteControlClient.PLAYSTATE_BUFFERING;
                // A negative position leaves positionMs at -1.
                if (position >= 0) t.positionMs = position;
                emit(t);
            } catch (Throwable ignored) {}
        }
        public void metadata(Bundle b) {
            try { lastMeta = b; emit(fromMeta(b)); } catch (Throwable ignored) {}
        }
        public void artwork(Bitmap bm) {
            try {
                Track t = fromMeta(lastMeta);
                // Emitted as a separate ARGB_8888 copy. A null bitmap still sets artSet, which
                // tells the consumer to clear the picture.
                t.art = bm == null ? null : bm.copy(Bitmap.Config.ARGB_8888, false);
                t.artSet = true;
                emit(t);
            } catch (Throwable ignored) {}
        }
        public void allMetadata(Bundle b, Bitmap bm) {
            try {
                // Cached before building, so later playbackState and artwork calls reuse this
                // bundle.
                lastMeta = b;
                Track t = fromMeta(b);
                t.art = bm == null ? null : bm.copy(Bitmap.Config.ARGB_8888, false);
                t.artSet = true;
                emit(t);
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Filled from the client's PendingIntent, and reset to null when a new client appears.
     */
    private String lastSource;
    private Bundle lastMeta;

    private void registerDisplay() {
        // The IRemoteControlDisplay registration is only used up to API 18.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) return;
        try {
            // If any lookup or invoke fails, the outer catch leaves display null, and
            // unregisterDisplay then does nothing.
            Class<?> iface = Class.forName("android.media.IRemoteControlDisplay");
            Class<?> cb    = Class.forName("com.bribelia.launcher.RcDisplay");
            Object inner = cb.getConstructor(RcCallback.class).newInstance(new Display());
            AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            // Try the short registerRemoteControlDisplay first, then the
            // overload with width/height.
            try {
                // Only NoSuchMethodException switches to the width/height overload. Other
                // failures, including one thrown inside the call, reach the outer catch.
                AudioManager.class.getMethod("registerRemoteControlDisplay", iface)
                        .invoke(am, inner);
            } catch (NoSuchMethodException e) {
                AudioManager.class.getMethod("registerRemoteControlDisplay",
                        iface, int.class, int.class).invoke(am, inner, 300, 300);
            }
            // Set only after a registration call has returned, so only a registered display is
            // ever unregistered.
            display = inner;
            // Ask for 300x300 artwork if the API exists on this device.
            try {
                // This call is optional; if it fails, the display stays registered.
                AudioManager.class.getMethod("remoteControlDisplayUsesBitmapSize",
                        iface, int.class, int.class).invoke(am, inner, 300, 300);
            } catch (Throwable ignored) {}
        } catch (Throwable t) {
            display = null;
        }
    }

    private void unregisterDisplay() {
        if (display == null) return;
        try {
            Class<?> iface = Class.forName("android.media.IRemoteControlDisplay");
            AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            AudioManager.class.getMethod("unregisterRemoteControlDisplay", iface).invoke(am, display);
        } catch (Throwable ignored) {}
        // Cleared even when unregistering fails, so a repeated stop() does not retry it.
        display = null;
    }

    /**
     * Returns the application label of the package the PendingIntent targets, or null on any
     * failure, which leaves Track.source null.
     */
    private String sourceFrom(PendingIntent p) {
        try {
            String pkg = p.getTargetPackage();
            PackageManager pm = ctx.getPackageManager();
            CharSequence lab = pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0));
            return String.valueOf(lab);
        } catch (Throwable e) { return null; }
    }

    // Metadata keys are the numeric MediaMetadataRetriever codes as strings:
    // 7 title, 2 artist, 13 album artist, 1 album, 9 duration.
    private Track fromMeta(Bundle b) {
        // Each call returns a new Track; with a null bundle only origin and source are set.
        Track t = new Track();
        t.origin = "rcc";
        t.source = lastSource;
        if (b != null) {
            t.title  = b.getString("7");
            t.artist = b.getString("2");
            // Falls back to key "13" only when key "2" is missing.
            if (t.artist == null)
                t.artist = b.getString("13");
            t.album  = b.getString("1");
            try {
                // A duration of 0 or below, or the -1 default, leaves durationMs unknown.
                long d = b.getLong("9", -1);
                if (d > 0) t.durationMs = d;
            } catch (Throwable ignored) {}
        }
        return t;
    }
}

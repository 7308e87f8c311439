/*
 * The launcher activity, started as the app and as HOME. The static colours that every other file
 * reads are derived in colours from the chosen Prem style and the light/dark setting of the
 * "launcher" preferences. onCreate installs Guard, starts Net and I18n and builds the screen.
 */
package com.bribelia.launcher;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Collections;
import java.util.Date;
import java.util.List;

/** Pantalla principal del lanzador. */
public class Main extends Activity {
    /** Accent, text, surface and button colours of the active style. */
    static int RED, MUTED, TEXT, CARD, BTN, SOFT, BG, INNER;
    /**
     * Set by colours from the "light" preference; the Prem calls in colours, build, card, style
     * and fillDock take it to pick the light or dark values.
     */
    static boolean LIGHT;
    /** Font factor applied on top of each text size. */
    static float FONT = 1f;

    /** The ten layout flags, in ThemeThumb's order, under their pref keys. */
    static final String[] FLAGS = {"portrait", "car", "playerLeft", "gauge", "gaugeLeft", "compact",
            "navLeft", "navShown", "labels", "panel"};
    /**
     * Parallel to FLAGS: index i labels FLAGS[i] in the style dialog, where check passes each
     * label through I18n.t.
     */
    static final String[] FLAG_LABELS = {"Vertical", "Vehículo", "Reproductor a la izquierda", "Velocímetro",
            "Velocímetro a la izquierda", "Compacto", "Mapa arriba", "Mostrar mapa", "Nombres de apps", "Panel"};
    /**
     * Index i is the default of FLAGS[i] wherever a flag is read: in build, style and card. Each
     * of these reads it for every index of FLAGS, so the three arrays must keep the same length.
     */
    static final boolean[] FLAG_DEFAULTS = {false, true, true, true, false, false, false, true, true, false};

    /**
     * The "launcher" preferences, assigned in onCreate before I18n.init and build. The screen and
     * every settings dialog read from it.
     */
    SharedPreferences sp;
    /**
     * Main-looper handler that carries every delayed task (tick, btPoll, wxRefresh) and every
     * result posted back from a background thread. onDestroy clears all of them with one call.
     */
    final Handler h = new Handler(Looper.getMainLooper());
    /**
     * Replaced by each build. show and tick write into whichever views the latest build made.
     * title stays null until the first build, and show returns early while it is null.
     */
    TextView clock, date, title, artist, play, endRoute;
    /**
     * map, gauge, art and dock are also replaced by each build, so fix always moves the current
     * screen's map and gauge.
     */
    LiveMapView map;
    Gauge gauge;
    PlayerArt art;
    LinearLayout dock;
    /**
     * playing is the last known play state and survives rebuilds, so the new play button starts
     * with the right symbol. mapOnly is flipped by the header button. sessionPlaying records
     * whether the last "ms" update said it was playing; show uses it to drop polled Bluetooth
     * updates.
     */
    boolean playing, mapOnly, sessionPlaying;
    /**
     * np and watcher are made once in onCreate. bt stays null unless BtBridge.available is true,
     * so command and onDestroy check it for null.
     */
    NowPlaying np;
    MediaWatcher watcher;
    BtBridge bt;
    /**
     * Stays null until startGps runs with the fine-location permission granted; onDestroy checks
     * it for null before removing updates.
     */
    LocationManager lm;
    /**
     * The latest GPS fix. weather() reads it without a null check. results refuses to route when
     * it is null.
     */
    Location last;
    /** The last weather received, the error of the last failed fetch, and whether one was asked. */
    Weather.Now wx;
    /**
     * Null after a successful fetch, so showWeather only shows the warning when the latest fetch
     * failed.
     */
    String wxError;
    /**
     * Set by the first call to weather(), so only the first fix starts a fetch. Later fetches come
     * from wxRefresh or from saving the General dialog.
     */
    boolean wxAsked;
    /**
     * Rebuilt by build and filled by showWeather from the wx kept across rebuilds.
     */
    TextView wxNow, wxInfo;
    /**
     * One fixed Runnable, so that removeCallbacks in weather() can cancel the pending refresh
     * before a new one is scheduled.
     */
    final Runnable wxRefresh = this::weather;
    /** A plain symbol for each of Weather.icon's names. */
    static final String[] WX_ICONS = {"wb_sunny", "☀", "nights_stay", "☾", "filter_drama", "⛅", "cloud", "☁",
            "dehaze", "≡", "umbrella", "☂", "ac_unit", "❄", "thunderstorm", "⚡"};
    /**
     * Held in fields so that the same listener objects are registered and later removed. onFix is
     * the exact object that onDestroy passes to removeUpdates; a fresh this::fix would be a
     * different object.
     */
    final NowPlaying.Listener onTrack = this::show;
    final LocationListener onFix = this::fix;
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            Date now = new Date();
            // Clock and date both use I18n's formatters; the date takes whatever pattern
            // I18n.datePattern returns for the current language.
            clock.setText(I18n.sdf("HH:mm").format(now));
            date.setText(I18n.sdf(I18n.datePattern()).format(now));
            // The next run is aligned to the next whole minute. For example, at 42,500 ms into a
            // minute the delay is 60,000 − 42,500 = 17,500 ms, so the clock changes exactly as the
            // minute turns instead of drifting.
            h.postDelayed(this, 60000 - System.currentTimeMillis() % 60000);
        }
    };

    /** Every few seconds the Bluetooth app is asked for its track and state. */
    private final Runnable btPoll = new Runnable() {
        @Override public void run() {
            // connect, refresh and poll(false) are repeated every 5 s for as long as the activity
            // lives. The chain is only started when bt exists, and onDestroy stops it by clearing
            // all of h's callbacks.
            bt.connect();
            bt.refresh();
            bt.poll(false);
            h.postDelayed(this, 5000);
        }
    };

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Guard is installed and its watchdog started before the other setup steps.
        Guard.install(this);
        Guard.startWatchdog();
        // Must come before I18n.init and build, which both read sp.
        sp = getSharedPreferences("launcher", MODE_PRIVATE);
        Net.init(this);
        I18n.init(this, sp);
        // Until build runs, title is null and show drops every update. The track listeners are
        // only registered further down.
        build();
        Bars.navigation(getWindow(), sp.getBoolean("fullscreen", false));
        // If ensurePermissions returns false, onRequestPermissionsResult calls startGps later, and
        // startGps checks the permission itself.
        if (Modern.ensurePermissions(this, 1)) startGps();
        // home_asked is stored only when requestHomeRole returns true. If it returns false, the
        // request is tried again on the next onCreate.
        if (!sp.getBoolean("home_asked", false) && Modern.requestHomeRole(this, 2)) {
            sp.edit().putBoolean("home_asked", true).apply();
        }
        np = new NowPlaying(this, onTrack);
        np.start();
        // Made without access too, so that MediaListener's kick starts it once access is granted.
        watcher = new MediaWatcher(this, onTrack);
        // Without notification access, the watcher is made but not started.
        if (Modern.notificationAccess(this)) watcher.start();
        if (BtBridge.available(this)) {
            // The Bluetooth bridge reports through the same onTrack listener as the other sources.
            bt = new BtBridge(this, onTrack::onTrack);
            bt.connect();
            // Running btPoll once here polls at once; it then reschedules itself every 5 s.
            btPoll.run();
        }
        // Static hooks set to this activity; onDestroy sets both back to null.
        Nav.onChange = this::routeChanged;
        // The notification listener fills a Track from NotifArt's last* fields plus the given
        // icon. artSet is true only when an icon came, so a null icon leaves the art already
        // shown.
        NotifArt.listener = (icon, texts) -> {
            NowPlaying.Track t = new NowPlaying.Track();
            t.title = NotifArt.lastTitle;
            t.artist = NotifArt.lastArtist;
            t.playing = NotifArt.lastPlaying;
            t.art = icon;
            t.artSet = icon != null;
            t.positionMs = NotifArt.lastPosMs;
            t.durationMs = NotifArt.lastDurMs;
            show(t);
        };
    }

    /**
     * Any permission result, whatever its request code, retries GPS; startGps returns at once if
     * fine location is still not granted.
     */
    @Override public void onRequestPermissionsResult(int req, String[] perms, int[] res) {
        startGps();
    }

    void startGps() {
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return;
        lm = getSystemService(LocationManager.class);
        try {
            // Updates every 1000 ms with a 0 m minimum distance, delivered on the main looper so
            // fix can touch views directly. Any failure is logged instead of crashing.
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, onFix, Looper.getMainLooper());
        } catch (Throwable t) {
            Guard.log("GPS: " + t);
        }
    }

    /** Each fix moves the map and the gauge. */
    void fix(Location l) {
        // Stored first so that weather(), called next, fetches for this fix.
        last = l;
        if (!wxAsked) weather();
        Nav.follow(l.getLatitude(), l.getLongitude());
        // Location speed is in m/s; times 3.6 gives km/h, so 10 m/s becomes 36 km/h. With no speed
        // it is 0.
        float kmh = l.hasSpeed() ? l.getSpeed() * 3.6f : 0f;
        // NaN is passed when the fix carries no bearing.
        map.setPosition(l.getLatitude(), l.getLongitude(), l.hasBearing() ? l.getBearing() : Float.NaN, kmh);
        boolean mph = "mph".equals(sp.getString("speed_unit", "kmh"));
        // For mph, km/h is divided by 1.609344, so 100 km/h shows about 62.1. The second argument
        // tells the gauge whether the fix had a speed at all.
        gauge.setSpeed(mph ? kmh / 1.609344f : kmh, l.hasSpeed());
    }

    /** Fetches the weather at the last fix; it is fetched again in half an hour, or in a minute after a failure. */
    void weather() {
        // Precondition: last is non-null. fix sets it before calling, wxRefresh is only scheduled
        // after a fix, and general checks it before calling.
        wxAsked = true;
        // Cancels any pending refresh so that only one is ever waiting.
        h.removeCallbacks(wxRefresh);
        // The result is posted to the main thread because showWeather sets text on views.
        Weather.fetch(this, last.getLatitude(), last.getLongitude(), (n, err) -> h.post(() -> {
            // onDestroy removes queued callbacks, but a fetch still in flight can post afterwards;
            // this check drops that late result.
            if (isDestroyed()) return;
            // A failed fetch keeps the earlier wx, so the card keeps showing the old weather.
            // wxError is overwritten either way.
            if (n != null) wx = n;
            wxError = err;
            showWeather();
            // On success the next fetch is in 30 × 60,000 = 1,800,000 ms (half an hour); after a
            // failure it is in 60,000 ms.
            h.postDelayed(wxRefresh, n != null ? 30 * 60000 : 60000);
        }));
    }

    /**
     * The weather card: icon, temperature and description, the city, the feels-like, humidity and
     * wind the service gave, the next hours and the days, each with its icon and rain chance.
     */
    void showWeather() {
        if (wx == null) {
            // With no weather yet, "…" is shown while waiting, and the warning appears once a
            // fetch has failed.
            wxNow.setText(wxError != null ? "⚠ " + I18n.t("Sin datos del tiempo") : "…");
            wxInfo.setText(wxError != null ? wxError : "");
            return;
        }
        // Math.round rounds halves upward: 21.5 becomes 22 and −2.5 becomes −2.
        wxNow.setText(wxIcon(wx.code, wx.day) + " " + Math.round(wx.temp) + "°" + wx.unit + " · " + I18n.t(Weather.describe(wx.code)));
        StringBuilder b = new StringBuilder(wx.city != null ? wx.city : "");
        // The separator starts as a newline, so the first extra value goes on the line below the
        // city; each later one is joined with " · ".
        String sep = "\n";
        if (!Double.isNaN(wx.feels)) { b.append(sep).append(I18n.t("Sensación")).append(' ').append(Math.round(wx.feels)).append('°'); sep = " · "; }
        // A negative humidity means none was given, and it is left out.
        if (wx.humidity >= 0) { b.append(sep).append(I18n.t("Humedad")).append(' ').append(wx.humidity).append('%'); sep = " · "; }
        if (!Double.isNaN(wx.wind)) b.append(sep).append(I18n.t("Viento")).append(' ').append(Math.round(wx.wind)).append(' ').append(wx.windUnit);
        b.append('\n');
        // An hour wraps whole, with no-break spaces inside it.
        for (Weather.Hour hr : wx.hours) {
            String e = I18n.f("%02d h", hr.hour) + " " + wxIcon(hr.code, hr.day) + " " + Math.round(hr.temp) + "°";
            // Every space in an hour's entry, including the one in "☂ 40%", becomes a no-break
            // space, so lines can wrap only at the three plain spaces between hours.
            b.append((hr.rain >= 0 ? e + " ☂ " + hr.rain + "%" : e).replace(' ', '\u00A0')).append("   ");
        }
        for (Weather.Day d : wx.days) {
            // The day is compared to wx.today() by reference (==), not by equals; the matching day
            // is labelled "Hoy".
            b.append('\n').append(d == wx.today() ? I18n.t("Hoy") : d.date).append("  ").append(wxIcon(d.code, true)).append(' ')
                    .append(Math.round(d.hi)).append("° / ").append(Math.round(d.lo)).append('°');
            // A negative rain chance is left out.
            if (d.rain >= 0) b.append("  ☂ ").append(d.rain).append('%');
        }
        wxInfo.setText(b);
    }

    /** The plain symbol of Weather.icon's name for a weather code. */
    static String wxIcon(int code, boolean day) {
        String icon = Weather.icon(code, day);
        // WX_ICONS holds name/symbol pairs, so the loop steps by two. A name not in the table is
        // returned unchanged.
        for (int i = 0; i < WX_ICONS.length; i += 2) if (WX_ICONS[i].equals(icon)) icon = WX_ICONS[i + 1];
        return icon;
    }

    /** Shows a track update on the player card; a polled Bluetooth update leaves a playing media session's track. */
    void show(NowPlaying.Track t) {
        // Updates that arrive before the first build are dropped.
        if (title == null) return;
        // A media-session update with a null playing counts as not playing, because
        // Boolean.TRUE.equals(null) is false.
        if ("ms".equals(t.origin)) sessionPlaying = Boolean.TRUE.equals(t.playing);
        else if (t.polled && sessionPlaying && watcher.hasSession()) return;
        // A clear resets the card first; any title, artist or art in the same Track is still
        // applied below.
        if (t.clear) {
            title.setText(I18n.t("Sin música"));
            artist.setText("");
            art.setArt(null);
            art.setProgress(-1f);
            playing = false;
        }
        // Null fields leave what is shown, so partial updates merge into the current card.
        if (t.title != null) title.setText(t.title);
        if (t.artist != null) artist.setText(t.artist);
        if (t.artSet) art.setArt(t.art);
        if (t.playing != null) playing = t.playing;
        // Progress is position over duration, capped at 1: 90,000 of 180,000 ms gives 0.5, and a
        // position past the end gives 1.
        if (t.durationMs > 0 && t.positionMs >= 0) art.setProgress(Math.min(1f, t.positionMs / (float) t.durationMs));
        play.setText(playing ? "❚❚" : "▶");
    }

    /** Transport: 1 next, -1 previous, 0 play/pause, through the media session or the Bluetooth app. */
    void command(int c) {
        // The media session gets the command first; Bluetooth only gets it when the watcher
        // reports it as not handled.
        if (watcher != null && watcher.command(c)) return;
        if (bt != null) bt.command(c);
    }

    @Override protected void onDestroy() {
        // Removes every pending task on h: tick, btPoll, wxRefresh and any posted results.
        h.removeCallbacksAndMessages(null);
        if (np != null) np.stop();
        if (watcher != null) watcher.stop();
        if (bt != null) bt.disconnect();
        if (lm != null) lm.removeUpdates(onFix);
        NotifArt.listener = null;
        Nav.onChange = null;
        Guard.stopWatchdog();
        super.onDestroy();
    }

    /** Reads the style and light/dark setting and derives the shared colours from them. */
    static void colours(SharedPreferences p) {
        // Prem.style is assigned before the Prem calls below read the style; "aurora" is the
        // default.
        Prem.style = p.getString("style", "aurora");
        LIGHT = p.getBoolean("light", false);
        // The accent is Cobalto's blue in that style and a fixed red in any other.
        RED = Prem.cob() ? Cobalto.BLUE : 0xFFE8384F;
        BG = Prem.base(LIGHT);
        TEXT = Prem.pillIcon(LIGHT);
        // MUTED and SOFT are TEXT at 60 % and 80 % alpha.
        MUTED = Aurora.withAlpha(TEXT, .6f);
        SOFT = Aurora.withAlpha(TEXT, .8f);
        // The glass, soft and pill colours are flattened into opaque colours. INNER and BTN are
        // laid over CARD, so CARD must be computed first.
        CARD = over(Prem.glass(LIGHT), BG);
        INNER = over(Prem.soft(LIGHT), CARD);
        BTN = over(Prem.pill(LIGHT), CARD);
    }

    /** The opaque colour of top drawn over bottom. */
    static int over(int top, int bottom) {
        // a is top's alpha from 0 to 1. For example, top 0x80FFFFFF over 0xFF000000 gives a =
        // 128/255 ≈ 0.502, each channel round(255 × 0.502) = 128, and the result is 0xFF808080.
        float a = (top >>> 24) / 255f;
        // The result is always fully opaque; bottom's own alpha is ignored.
        int c = 0xFF000000;
        // s takes the values 0, 8 and 16, covering the blue, green and red bytes.
        for (int s = 0; s <= 16; s += 8) {
            c |= Math.round(((top >> s) & 0xFF) * a + ((bottom >> s) & 0xFF) * (1 - a)) << s;
        }
        return c;
    }

    /**
     * Sizes are in sp, multiplied by FONT. The parameter sp hides the preferences field inside
     * this method.
     */
    TextView text(CharSequence s, float sp, int color, boolean bold) {
        TextView v = new TextView(this);
        v.setText(s);
        v.setTextColor(color);
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp * FONT);
        if (bold) v.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        return v;
    }

    /** Builds the whole screen again from the preferences, in the chosen style and layout. */
    void build() {
        // Colours are derived first, so that every view made below uses the current style.
        colours(sp);
        // tick.run() at the end restarts the chain; removing it first keeps only one minute timer
        // running.
        h.removeCallbacks(tick);
        boolean[] f = new boolean[FLAGS.length];
        for (int i = 0; i < f.length; i++) f[i] = sp.getBoolean(FLAGS[i], FLAG_DEFAULTS[i]);
        float scale = getResources().getDisplayMetrics().density;
        int sw = getResources().getDisplayMetrics().widthPixels, sh = getResources().getDisplayMetrics().heightPixels;
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setBackground(new BitmapDrawable(getResources(), Prem.background(sw, sh, LIGHT, RED)));
        // The compact flag halves the outer padding, from 16 dp to 8 dp.
        int pad = dp(f[5] ? 8 : 16);
        col.setPadding(pad, pad, pad, pad);
        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        clock = text("", 44, TEXT, true);
        date = text("", 18, SOFT, false);
        date.setPadding(dp(14), 0, dp(14), 0);
        header.addView(clock);
        header.addView(date, new LinearLayout.LayoutParams(0, -2, 1));
        boolean cob = Prem.cob();
        // Each tap flips mapOnly and rebuilds the whole screen.
        View.OnClickListener alone = v -> {
            mapOnly = !mapOnly;
            build();
        };
        // The label reflects the current mapOnly: "Volver" while the map is alone.
        TextView only = button(I18n.t(mapOnly ? "Volver" : "Solo mapa"), alone);
        if (cob) header.addView(only);
        else {
            // Aurora's button shows its corner marks beside the word: outward to enlarge the map, inward to go back.
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            // The row takes over the button's pill background, and the button's own is removed
            // below, so only one pill is drawn.
            row.setBackground(only.getBackground());
            row.setPadding(dp(12), 0, 0, 0);
            row.setOnClickListener(alone);
            Aurora.Corners corners = new Aurora.Corners(this, TEXT, dp(2));
            corners.inward = mapOnly;
            row.addView(corners, new LinearLayout.LayoutParams(dp(28), dp(28)));
            only.setBackground(null);
            only.setPadding(dp(4), dp(8), dp(16), dp(8));
            row.addView(only);
            header.addView(row);
        }
        header.addView(button(I18n.t("Ajustes"), v -> settings()));
        col.addView(header);

        map = new LiveMapView(this, scale, dp(18));
        // A tap on the map cycles its zoom.
        map.setOnClickListener(v -> map.cycleZoom());
        // The wallpaper shows through the tiles; in Cobalto the map has no card and fades into the player.
        map.setBackdrop(Prem.background(sw, sh, LIGHT, RED), col, Prem.mapAlpha(LIGHT));
        // In Cobalto the map sits in a plain frame; in any other style it gets a glass card.
        FrameLayout mapCard = cob ? new FrameLayout(this) : card(map);
        if (cob) mapCard.addView(map);
        // The fade is set only in Cobalto with the other cards shown. Portrait passes 2 and 20 %
        // of the screen height; landscape passes 1 and 25 % of the width. On a 1080 × 1920
        // portrait screen that length is 384 px.
        if (cob && !mapOnly) map.setFade(f[0] ? 2 : 1, f[0] ? sh * .2f : sw * .25f);
        TextView find = button(I18n.t("Buscar"), v -> search());
        // Reset so that, without the panel, routeChanged has no button to show or hide.
        endRoute = null;
        if (f[9]) {
            // The panel across the map's bottom holds its controls: the search and, on a route, its end.
            LinearLayout panel = new LinearLayout(this);
            GradientDrawable g = new GradientDrawable();
            g.setColor(CARD);
            g.setCornerRadius(dp(16));
            panel.setBackground(g);
            panel.setPadding(dp(8), dp(8), dp(8), dp(8));
            panel.addView(find);
            endRoute = button(I18n.t("Quitar ruta"), v -> stopRoute());
            LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(-2, -2);
            gap.leftMargin = dp(8);
            panel.addView(endRoute, gap);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
            lp.setMargins(dp(8), dp(8), dp(8), dp(8));
            mapCard.addView(panel, lp);
        } else {
            // Without the panel, the search button floats at the map's top end corner.
            mapCard.addView(find, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END));
        }
        // The car card: the saved photo with the gauge beside it, or in Cobalto the gauge above the fitted car.
        LinearLayout carBox = new LinearLayout(this);
        carBox.setGravity(Gravity.CENTER);
        gauge = new Gauge(this, scale);
        gauge.setColors(RED, TEXT, MUTED);
        gauge.setUnit("mph".equals(sp.getString("speed_unit", "kmh")));
        gauge.setCompact(f[5]);
        // The gauge starts at 0 with no speed until the first fix.
        gauge.setSpeed(0, false);
        if (cob) {
            carBox.setOrientation(LinearLayout.VERTICAL);
            // In Cobalto the gauge and car share the height equally; the gauge is added only when
            // the gauge flag is on.
            if (f[3]) carBox.addView(gauge, new LinearLayout.LayoutParams(-1, 0, 1));
            carBox.addView(new Cobalto.CarFit(this, CarPhoto.load(this)), new LinearLayout.LayoutParams(-1, 0, 1));
        } else {
            ImageView photo = new ImageView(this);
            photo.setImageBitmap(CarPhoto.load(this));
            photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // With gauge-left set the gauge comes before the photo, otherwise after it. Both have
            // weight 1, so each gets half the width when the gauge is shown.
            if (f[3] && f[4]) carBox.addView(gauge, new LinearLayout.LayoutParams(0, -1, 1));
            carBox.addView(photo, new LinearLayout.LayoutParams(0, -1, 1));
            if (f[3] && !f[4]) carBox.addView(gauge, new LinearLayout.LayoutParams(0, -1, 1));
        }
        View carCard = card(carBox);
        // The player card: art, title, artist and the transport buttons; beside the art in Aurora's
        // landscape row, under it in Cobalto's round-art column and in portrait.
        boolean stacked = cob || f[0];
        LinearLayout player = new LinearLayout(this);
        player.setOrientation(stacked ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        player.setGravity(stacked ? Gravity.CENTER : Gravity.CENTER_VERTICAL);
        art = new PlayerArt(this, scale, null);
        // Only styles other than Cobalto get the square art.
        if (!cob) art.setSquare(BTN, INNER);
        player.addView(art, new LinearLayout.LayoutParams(dp(88), dp(88)));
        LinearLayout info = new LinearLayout(this);
        info.setOrientation(LinearLayout.VERTICAL);
        info.setGravity(stacked ? Gravity.CENTER_HORIZONTAL : Gravity.START);
        // Stacked layouts pad the info above; side-by-side layouts pad it on the left.
        info.setPadding(stacked ? 0 : dp(12), stacked ? dp(8) : 0, 0, 0);
        player.addView(info, stacked ? new LinearLayout.LayoutParams(-1, -2) : new LinearLayout.LayoutParams(0, -2, 1));
        title = text(I18n.t("Sin música"), 17, TEXT, true);
        artist = text("", 14, SOFT, false);
        title.setSingleLine();
        artist.setSingleLine();
        for (TextView v : new TextView[]{title, artist}) {
            v.setEllipsize(android.text.TextUtils.TruncateAt.END);
            if (stacked) v.setGravity(Gravity.CENTER_HORIZONTAL);
        }
        info.addView(title);
        info.addView(artist);
        LinearLayout keys = new LinearLayout(this);
        if (stacked) keys.setGravity(Gravity.CENTER_HORIZONTAL);
        // The play button starts from the retained playing state. Codes follow command: −1
        // previous, 0 play/pause, 1 next.
        play = button(playing ? "❚❚" : "▶", v -> command(0));
        keys.addView(button("⏮", v -> command(-1)));
        keys.addView(play);
        keys.addView(button("⏭", v -> command(1)));
        info.addView(keys);
        View playerCard = card(player);
        // The weather: a card of its own in Aurora, the temperature over the map in Cobalto.
        LinearLayout weather = new LinearLayout(this);
        weather.setOrientation(LinearLayout.VERTICAL);
        wxNow = text("", 20, TEXT, true);
        wxInfo = text("", 13, SOFT, false);
        weather.addView(wxNow);
        // The details scroll inside Aurora's card.
        ScrollView wxScroll = new ScrollView(this);
        wxScroll.addView(wxInfo);
        weather.addView(wxScroll, new LinearLayout.LayoutParams(-1, 0, 1));
        // Fills the new weather views from the kept wx or wxError right away.
        showWeather();

        LinearLayout body = new LinearLayout(this);
        body.setOrientation(f[0] ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        if (cob) {
            // Cobalto: three columns, map, player and vehicle, or in portrait the map above a row of
            // the player and the vehicle; "Solo mapa" leaves the map alone.
            LinearLayout cards = f[0] ? new LinearLayout(this) : body;
            // In Cobalto landscape with every card shown, the map, player and car get weights
            // 2:1:1, i.e. 50 %, 25 % and 25 %. Solo mapa shows the map even when the map flag is
            // off.
            add(body, mapCard, 2, f[7] || mapOnly);
            add(cards, playerCard, 1, !mapOnly);
            add(cards, carCard, 1, f[1] && !mapOnly);
            // The nested row is only added in portrait, where it holds the cards.
            add(body, cards, 1, f[0] && !mapOnly);
            // Cobalto drops the scrolling details and lays the weather over the map's top start
            // corner.
            wxScroll.setVisibility(View.GONE);
            mapCard.addView(weather, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.START));
        } else if (mapOnly) {
            add(body, mapCard, 1, true);
        } else {
            // Aurora: music and vehicle on top, the map across below them.
            LinearLayout top = new LinearLayout(this);
            // The player is always shown and the vehicle only with the car flag. Player-left only
            // decides which of the two comes first.
            add(top, f[2] ? playerCard : carCard, 1, f[2] || f[1]);
            add(top, f[2] ? carCard : playerCard, 1, !f[2] || f[1]);
            // The weather card is always part of the Aurora top row.
            add(top, card(weather), 1, true);
            // Aurora stacks its rows vertically in either orientation.
            body.setOrientation(LinearLayout.VERTICAL);
            // Map-on-top puts the map first. The map is shown only with the map flag and gets
            // twice the height of the top row, which is always shown.
            add(body, f[6] ? mapCard : top, f[6] ? 2 : 1, !f[6] || f[7]);
            add(body, f[6] ? top : mapCard, f[6] ? 1 : 2, f[6] || f[7]);
        }
        // The body takes all height left after the header and the dock.
        col.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
        dock = new LinearLayout(this);
        dock.setGravity(Gravity.CENTER_VERTICAL);
        GradientDrawable pill = new GradientDrawable();
        pill.setColor(Prem.pill(LIGHT));
        // The stroke is at least 1 px even where dp(1) would round to 0.
        pill.setStroke(Math.max(1, dp(1)), Prem.pillEdge(LIGHT));
        pill.setCornerRadius(dp(28));
        HorizontalScrollView dockScroll = new HorizontalScrollView(this);
        dockScroll.setBackground(pill);
        dockScroll.addView(dock);
        fillDock(f[8]);
        col.addView(dockScroll, new LinearLayout.LayoutParams(-1, -2));
        setContentView(col);
        // Run once the new map exists, so the end-of-route button matches the current route.
        routeChanged();
        // Shows the time at once and schedules the next minute.
        tick.run();
    }

    /** Ends the route, from the search dialog or the map's panel. */
    void stopRoute() {
        Nav.stop();
        routeChanged();
    }

    /** The map drawn again for a changed route; the panel's end-of-route button shows while there is one. */
    void routeChanged() {
        map.invalidate();
        // endRoute is null when the panel is off, and then only the map is redrawn.
        if (endRoute != null) endRoute.setVisibility(Nav.active != null ? View.VISIBLE : View.GONE);
    }

    /** The launchable apps, each with its icon (from the icon pack when one is chosen) and label. */
    void fillDock(boolean labels) {
        PackageManager pm = getPackageManager();
        List<ResolveInfo> apps = pm.queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0);
        // Apps are sorted by display name, as PackageManager reports it.
        Collections.sort(apps, new ResolveInfo.DisplayNameComparator(pm));
        // An empty key means no pack. pack may be null, and that is checked below.
        IconPack pack = IconPack.get(this, sp.getString("icon_pack", ""));
        for (ResolveInfo ri : apps) {
            // The launcher leaves itself out of its own dock.
            if (ri.activityInfo.packageName.equals(getPackageName())) continue;
            final android.content.ComponentName cn = new android.content.ComponentName(
                    ri.activityInfo.packageName, ri.activityInfo.name);
            LinearLayout cell = new LinearLayout(this);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER);
            cell.setPadding(dp(10), dp(6), dp(10), dp(6));
            ImageView icon = new ImageView(this);
            android.graphics.drawable.Drawable d = pack != null ? pack.icon(cn) : null;
            // Falls back to the app's own icon when there is no pack or the pack has no icon for
            // this component.
            icon.setImageDrawable(d != null ? d : ri.loadIcon(pm));
            cell.addView(icon, new LinearLayout.LayoutParams(dp(44), dp(44)));
            if (labels) {
                TextView label = text(ri.loadLabel(pm), 12, Prem.pillIcon(LIGHT), false);
                label.setSingleLine();
                cell.addView(label, new LinearLayout.LayoutParams(-2, -2));
            }
            cell.setOnClickListener(v -> {
                try {
                    // Each cell starts its activity in a new task; a failure to start is logged.
                    startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                            .setComponent(cn).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (Throwable t) {
                    Guard.log("No se pudo abrir " + cn + ": " + t);
                }
            });
            dock.addView(cell);
        }
    }

    /** Opens the settings dialog: one row per part, each with its own dialog. */
    void settings() {
        new ThemedBuilder(this, 0).setTitle("Ajustes").setItems(new CharSequence[]{"Estilo", "Idioma", "General", "Mapa",
                "Descargar mapas", "Foto del coche", "Copia de seguridad", "Diagnóstico", "Actualizaciones"},
                (d, w) -> {
                    // The lambda maps the item's position to its dialog, in the order of the items
                    // array.
                    if (w == 0) style();
                    else if (w == 1) new ThemedBuilder(this, 0).raw().setTitle(I18n.t("Idioma")).setSingleChoiceItems(I18n.NAMES,
                            java.util.Arrays.asList(I18n.CODES).indexOf(I18n.lang), (d2, l) -> {
                                sp.edit().putString("lang", I18n.CODES[l]).apply();
                                I18n.set(this, I18n.CODES[l]);
                                d2.dismiss();
                                // The language is saved and applied, then the screen is rebuilt so
                                // every translated label updates.
                                build();
                            }).show();
                    else if (w == 2) general();
                    else if (w == 3) mapSettings();
                    else if (w == 4) maps("");
                    else if (w == 5) new ThemedBuilder(this, 0).setTitle("Foto del coche").setPositiveButton("Elegir foto",
                            (d2, b) -> startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 3))
                            .setNeutralButton("Borrar foto", (d2, b) -> {
                                CarPhoto.delete(this);
                                // Rebuilt so the car card loses the deleted photo.
                                build();
                            }).show();
                    else if (w == 6) backups();
                    else if (w == 7) diagnostics();
                    else updates();
                }).show();
    }

    /** A settings dialog of rows in a column, saved and applied by its positive button; then the automatic backup. */
    private void form(String title, View[] rows, Runnable save) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        for (View v : rows) box.addView(v);
        // Only Guardar saves. It applies the change, rebuilds, then runs the automatic backup on a
        // thread named "backup"; Cancelar changes nothing.
        new ThemedBuilder(this, 0).setTitle(title).setView(box).setPositiveButton("Guardar", (d, w) -> {
            save.run();
            build();
            new Thread(() -> Backup.auto(this), "backup").start();
        }).setNegativeButton("Cancelar", null).show();
    }

    private EditText field(String hint, String value) {
        EditText e = new EditText(this);
        e.setSingleLine();
        e.setHint(I18n.t(hint));
        e.setText(value);
        e.setTextColor(TEXT);
        e.setHintTextColor(MUTED);
        return e;
    }

    /** Style with each style's own preview, light or dark, and the ten layout flags with ThemeThumb's preview of them. */
    void style() {
        List<View> rows = new java.util.ArrayList<>();
        // A one-element array, so the row listeners can change the chosen style.
        final String[] chosen = {Prem.style};
        CheckBox light = check("Modo claro", LIGHT);
        CheckBox[] flags = new CheckBox[FLAGS.length];
        for (int i = 0; i < FLAGS.length; i++) flags[i] = check(FLAG_LABELS[i], sp.getBoolean(FLAGS[i], FLAG_DEFAULTS[i]));
        // One holder per style and a last one for the layout; the previews' settings are final, so each change makes new ones.
        FrameLayout[] holders = new FrameLayout[Prem.IDS.length + 1];
        List<TextView> names = new java.util.ArrayList<>();
        // previews reads the checkboxes on every run, so the thumbnails always match what is
        // ticked. It needs names to be filled by the loop below before its first run.
        Runnable previews = () -> {
            boolean[] f = new boolean[FLAGS.length];
            for (int i = 0; i < f.length; i++) f[i] = flags[i].isChecked();
            for (int i = 0; i < Prem.IDS.length; i++) {
                boolean on = Prem.IDS[i].equals(chosen[0]);
                // The chosen style's name is drawn in the accent colour.
                names.get(i).setTextColor(on ? RED : TEXT);
                holders[i].removeAllViews();
                holders[i].addView(thumb(Prem.IDS[i], f[0], light.isChecked(), on));
            }
            holders[Prem.IDS.length].removeAllViews();
            holders[Prem.IDS.length].addView(new ThemeThumb(this, getResources().getDisplayMetrics().density, f[0], f[1],
                    f[2], f[3], f[4], f[5], f[6], f[7], f[8], f[9]));
        };
        for (int i = 0; i < holders.length; i++) holders[i] = new FrameLayout(this);
        for (int i = 0; i < Prem.IDS.length; i++) {
            String id = Prem.IDS[i];
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.addView(holders[i], new LinearLayout.LayoutParams(dp(120), -2));
            TextView t = text(Prem.name(id) + "\n" + I18n.t(Prem.desc(id)), 14, TEXT, false);
            t.setPadding(dp(12), 0, 0, 0);
            names.add(t);
            row.addView(t);
            // Tapping a row selects its style and redraws the previews; nothing is stored before
            // Guardar.
            row.setOnClickListener(v -> {
                chosen[0] = id;
                previews.run();
            });
            rows.add(row);
        }
        rows.add(light);
        LinearLayout layout = new LinearLayout(this);
        layout.addView(holders[Prem.IDS.length], new LinearLayout.LayoutParams(dp(160), -2));
        rows.add(layout);
        rows.addAll(java.util.Arrays.asList(flags));
        // Any change to light or a flag redraws every preview.
        light.setOnCheckedChangeListener((b, on) -> previews.run());
        for (CheckBox c : flags) c.setOnCheckedChangeListener((b, on) -> previews.run());
        // Draws the first previews once holders and names are filled.
        previews.run();
        form("Estilo", rows.toArray(new View[0]), () -> {
            // Saves the style, light and all ten flags together; form then rebuilds, and colours
            // reads the new values.
            SharedPreferences.Editor e = sp.edit().putString("style", chosen[0]).putBoolean("light", light.isChecked());
            for (int i = 0; i < FLAGS.length; i++) e.putBoolean(FLAGS[i], flags[i].isChecked());
            e.apply();
        });
    }

    /** A style's own preview, portrait or landscape, light or dark, outlined when chosen. */
    private View thumb(String id, boolean portrait, boolean light, boolean selected) {
        float d = getResources().getDisplayMetrics().density;
        // Any id other than "cobalto" gets Aurora's thumbnail.
        if (!"cobalto".equals(id)) {
            Aurora.Thumb t = new Aurora.Thumb(this, d, portrait, light);
            t.selected = selected;
            return t;
        }
        Cobalto.Thumb t = new Cobalto.Thumb(this, d, portrait, light);
        t.selected = selected;
        return t;
    }

    /** The HOME role where the system has it; elsewhere FakeHome, enabled for a moment, makes the system ask for the default launcher. */
    void defaultLauncher() {
        // Returns at once when the HOME role request went through.
        if (Modern.requestHomeRole(this, 2)) return;
        android.content.ComponentName fake = new android.content.ComponentName(this, FakeHome.class);
        PackageManager pm = getPackageManager();
        // FakeHome is enabled only around the HOME intent and disabled again right after it is
        // sent.
        pm.setComponentEnabledSetting(fake, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        pm.setComponentEnabledSetting(fake, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    /** Start at boot, full screen, home role, permissions, icon pack, units and the weather's city. */
    void general() {
        CheckBox boot = check("Abrir al encender", sp.getBoolean("boot_open", false)),
                full = check("Pantalla completa", sp.getBoolean("fullscreen", false)),
                mph = check("Velocidad en mph", "mph".equals(sp.getString("speed_unit", "kmh"))),
                fahrenheit = check("Temperatura en °F", "F".equals(sp.getString("temp_unit", "C")));
        EditText city = field("Ciudad (vacío: la del GPS)", sp.getString("city_manual", ""));
        // In each pack entry, [0] is the value stored as "icon_pack" and [1] the name shown.
        List<String[]> packs = IconPack.installed(this);
        CharSequence[] packNames = new CharSequence[packs.size() + 1];
        packNames[0] = I18n.t("Iconos del sistema");
        for (int i = 0; i < packs.size(); i++) packNames[i + 1] = packs.get(i)[1];
        // A pack choice is saved and applied at once, without waiting for Guardar.
        TextView pack = button(I18n.t("Paquete de iconos"), v -> new ThemedBuilder(this, 0).raw().setTitle(I18n.t("Paquete de iconos"))
                .setItems(packNames, (d, w) -> {
                    // Item 0 is the system icons; item w maps to packs[w − 1].
                    sp.edit().putString("icon_pack", w == 0 ? "" : packs.get(w - 1)[0]).apply();
                    build();
                }).show());
        TextView home = button(I18n.t("Lanzador predeterminado"), v -> defaultLauncher());
        // Location and images first; then the notification access that the media sessions need.
        TextView perms = button(I18n.t("Permisos"), v -> {
            // Notification settings open only when ensurePermissions returns true and access is
            // still missing.
            if (Modern.ensurePermissions(this, 1) && !Modern.notificationAccess(this)) {
                startActivity(new Intent(android.provider.Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
            }
        });
        form("General", new View[]{boot, full, mph, fahrenheit, city, pack, home, perms}, () -> {
            sp.edit().putBoolean("boot_open", boot.isChecked()).putBoolean("fullscreen", full.isChecked())
                    .putString("speed_unit", mph.isChecked() ? "mph" : "kmh")
                    .putString("temp_unit", fahrenheit.isChecked() ? "F" : "C")
                    .putString("city_manual", city.getText().toString().trim()).apply();
            // Applied at once, since build does not set the system bars.
            Bars.navigation(getWindow(), full.isChecked());
            // Fetches the weather again with the new units and city, but only once a fix exists.
            if (last != null) weather();
        });
    }

    /** Tile source, brightness, traffic layer and the offline .map file. */
    void mapSettings() {
        // One-element arrays, so the button listeners can change the values before Guardar.
        final int[] prov = {sp.getInt("map_provider", 0)}, bright = {sp.getInt("map_bright", 1)};
        TextView source = button(I18n.t("Proveedor") + ": " + LiveMapView.NAMES[prov[0]], null);
        source.setOnClickListener(v -> {
            // Cycles 1 … NAMES.length − 1 and skips slot 0. With four names it goes 1 → 2 → 3 → 1,
            // and a stored 0 goes to 1.
            prov[0] = prov[0] % (LiveMapView.NAMES.length - 1) + 1;
            source.setText(I18n.t("Proveedor") + ": " + LiveMapView.NAMES[prov[0]]);
        });
        TextView dim = button(I18n.t("Oscurecer") + ": " + bright[0], null);
        // The brightness value cycles 0 → 1 → 2 → 0.
        dim.setOnClickListener(v -> dim.setText(I18n.t("Oscurecer") + ": " + (bright[0] = (bright[0] + 1) % 3)));
        EditText url = field("URL de teselas {z}/{x}/{y}", sp.getString("map_url", "")),
                traffic = field("URL de tráfico {z}/{x}/{y}", sp.getString("traffic_url", "")),
                key = field("Clave de TomTom", sp.getString("tomtom_key", "")),
                file = field("Archivo .map sin conexión", sp.getString("map_file", ""));
        CheckBox live = check("Tráfico en vivo", sp.getBoolean("map_traffic", false));
        form("Mapa", new View[]{source, dim, url, live, traffic, key, file}, () -> {
            sp.edit().putInt("map_provider", prov[0]).putInt("map_bright", bright[0])
                    .putString("map_url", url.getText().toString().trim()).putBoolean("map_traffic", live.isChecked())
                    .putString("traffic_url", traffic.getText().toString().trim())
                    .putString("tomtom_key", key.getText().toString().trim())
                    .putString("map_file", file.getText().toString().trim()).apply();
            // Slot 0 is the custom URL, which the map takes by itself while it is set.
            LiveMapView.provider = Math.max(1, prov[0]);
            // Once saved, the traffic cache is cleared and the offline file is loaded again.
            LiveMapView.clearTrafficCache();
            LiveMapView.loadFile(this);
        });
    }

    /** The download server's folders and maps; the download's state and its stop or resume. */
    void maps(String path) {
        // The server listing is read off the main thread; the dialog is built back on it.
        new Thread(() -> {
            List<MapDownload.Entry> list;
            try {
                list = MapDownload.list(path);
            } catch (Exception e) {
                // A failed listing becomes null, which the dialog shows as "Sin conexión" with no
                // items.
                list = null;
                Guard.log("Mapas: " + e);
            }
            final List<MapDownload.Entry> got = list;
            h.post(() -> {
                String status = MapDownload.status(this);
                ThemedBuilder b = new ThemedBuilder(this, 0).raw().setTitle(I18n.t("Descargar mapas"))
                        .setMessage(status != null ? status : got == null ? I18n.t("Sin conexión") : null);
                if (got != null) {
                    CharSequence[] names = new CharSequence[got.size()];
                    for (int i = 0; i < names.length; i++) {
                        // Folders end in " ›"; files show their size through MapDownload.mb.
                        names[i] = got.get(i).name + (got.get(i).dir ? " ›" : " · " + MapDownload.mb(got.get(i).size));
                    }
                    b.setItems(names, (d, w) -> {
                        MapDownload.Entry e = got.get(w);
                        // A folder opens a new dialog listing its own path.
                        if (e.dir) maps(e.path);
                        else MapDownload.start(this, e.path, e.name);
                    });
                }
                // While running: Detener calls stop(false) and Descartar stop(true). While paused:
                // Reanudar resumes.
                if (MapDownload.running) b.setNeutralButton(I18n.t("Detener"), (d, w) -> MapDownload.stop(false))
                        .setNegativeButton(I18n.t("Descartar"), (d, w) -> MapDownload.stop(true));
                else if (MapDownload.paused(this)) b.setNeutralButton(I18n.t("Reanudar"), (d, w) -> MapDownload.resume(this));
                b.show();
            });
        }, "maps").start();
    }

    /** A backup now, and the backups found, one of which is applied. */
    void backups() {
        List<Backup.Info> found = Backup.find(this);
        CharSequence[] items = new CharSequence[found.size()];
        for (int i = 0; i < items.length; i++) {
            // Each entry is its creation time and the folder that holds it.
            items[i] = I18n.sdf("yyyy-MM-dd HH:mm").format(new Date(found.get(i).created)) + " · " + found.get(i).file.getParent();
        }
        new ThemedBuilder(this, 0).setTitle("Copia de seguridad").setItems(items, (d, w) -> {
            String err;
            try {
                // The file is read whole and decoded as UTF-8. apply returns an error text, or
                // null on success, and read failures land in err.
                err = Backup.apply(this, new String(Backup.readAll(new java.io.FileInputStream(found.get(w).file)), "UTF-8"));
            } catch (Exception e) {
                err = e.toString();
            }
            // Only an error is reported; the screen is rebuilt either way.
            if (err != null) new ThemedBuilder(this, 0).setTitle("Copia de seguridad").setMessage(err).show();
            build();
        }).setPositiveButton("Copiar ahora", (d, w) -> {
            try {
                // A failed backup is only logged.
                Backup.save(this, Backup.primary(), Backup.name(), Backup.build(this));
            } catch (Exception e) {
                Guard.log("Copia: " + e);
            }
        }).show();
    }

    /** The diagnostics export and the crash log, which can be cleared. */
    void diagnostics() {
        String log = Guard.read(this);
        // Shows the map's diagnostics above the crash log, or "Sin errores" when there is no log.
        new ThemedBuilder(this, 0).diag().setTitle("Diagnóstico").setMessage(map.diag() + "\n\n" + (log != null ? log : I18n.t("Sin errores")))
                .setPositiveButton("Exportar", (d, w) -> new ThemedBuilder(this, 0).setTitle("Diagnóstico")
                        .setMessage(Diag.export(this)).show())
                .setNeutralButton("Borrar registro", (d, w) -> Guard.clear(this)).show();
    }

    /** Checks for a newer release, whose APK is downloaded and handed to the installer; a store that installed the app tells of its own. */
    void updates() {
        // When the app came from F-Droid, only the store's name is shown and no check is made.
        if (Updates.fromFdroid(this)) updated(null, "Las actualizaciones llegan por " + Updates.storeName(this));
        else Updates.check(this, (r, err) -> h.post(() -> updated(r, err)));
    }

    void updated(Updates.Release r, String err) {
        // A release shows its version and notes. Without one, the message is the error, or the
        // current version when there was no error.
        ThemedBuilder b = new ThemedBuilder(this, 0).setTitle("Actualizaciones").setMessage(r != null ? r.version + "\n\n" + Updates.plain(r.notes)
                : err != null ? err : I18n.t("Ya tienes la última versión") + " " + Updates.currentVersion(this));
        if (r != null) b.setPositiveButton("Descargar", (d, w) -> install(r));
        // The Donar button appears only when donateUrl is non-empty.
        if (Updates.donateUrl(this).length() > 0) b.setNeutralButton("Donar", (d, w) -> startActivity(
                new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(Updates.donateUrl(this)))));
        b.show();
    }

    /** The APK is written only once it is downloaded whole; a failure is told in a dialog. */
    void install(Updates.Release r) {
        // Returns at once when Modern.canInstall is false.
        if (!Modern.canInstall(this)) return;
        new Thread(() -> {
            try {
                byte[] got = Net.get(r.apkUrl, 60000);
                // The body is held in memory and written to update.apk in the cache only after it
                // has fully arrived; each update overwrites the same file.
                java.io.File apk = new java.io.File(getCacheDir(), "update.apk");
                try (java.io.FileOutputStream o = new java.io.FileOutputStream(apk)) {
                    o.write(got);
                }
                // The installer is started on the main thread with read permission granted on the
                // shared URI.
                h.post(() -> startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(ApkProvider.share(apk),
                        "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)));
            } catch (Exception e) {
                Guard.log("Actualización: " + e);
                // Any failure in download, write or start is logged and shown in the updates
                // dialog.
                h.post(() -> updated(null, e.toString()));
            }
        }, "update").start();
    }

    /** The picked car photo: decoded, its backdrop removed, fitted to the card and saved. */
    @Override protected void onActivityResult(int req, int res, Intent data) {
        // Only a successful pick from request 3 with data is handled.
        if (req != 3 || res != RESULT_OK || data == null) return;
        try {
            android.graphics.Bitmap bm = CarPhoto.decode(() -> getContentResolver().openInputStream(data.getData()));
            // An image that already has transparency is kept as it is; otherwise its background is
            // removed.
            android.graphics.Bitmap cut = CarPhoto.hasTransparency(bm) ? bm : CarPhoto.removeBackground(bm, 1);
            // If background removal returns null, the original bitmap is used.
            CarPhoto.save(this, CarPhoto.fitToCard(cut != null ? cut : bm));
        } catch (Exception e) {
            Guard.log("Foto: " + e);
        }
        // Rebuilt even after a failure, so the car card shows whatever photo is saved.
        build();
    }

    /** The search dialog of the offline map, with the avoid choices and, on a route, its end. */
    void search() {
        // Search works only with an offline map file loaded.
        if (LiveMapView.fileMap == null) {
            notice("Elige un mapa sin conexión en los ajustes");
            return;
        }
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        EditText q = field("Buscar", "");
        // The avoid boxes start from Nav's current settings.
        CheckBox tolls = check("Evitar peajes", Nav.avoidTolls), highways = check("Evitar autopistas", Nav.avoidHighways);
        box.addView(q);
        box.addView(tolls);
        box.addView(highways);
        ThemedBuilder b = new ThemedBuilder(this, 0).setTitle("Buscar").setView(box).setPositiveButton("Buscar",
                (d, w) -> results(q.getText().toString(), tolls.isChecked(), highways.isChecked()));
        // Quitar ruta is offered only while a route is active.
        if (Nav.active != null) b.setNeutralButton("Quitar ruta", (d, w) -> stopRoute());
        b.show();
    }

    /** The places found; the one picked is routed to from the last fix, in the background. */
    void results(String query, boolean tolls, boolean highways) {
        // Without a fix, NaN coordinates are passed in place of the position.
        List<OfflineMap.SearchHit> hits = Nav.search(query, last != null ? last.getLatitude() : Double.NaN,
                last != null ? last.getLongitude() : Double.NaN);
        // No position is reported before no results, since routing needs a starting point.
        if (hits.isEmpty() || last == null) {
            notice(last == null ? "Sin posición GPS" : "Sin resultados");
            return;
        }
        CharSequence[] items = new CharSequence[hits.size()];
        for (int i = 0; i < items.length; i++) {
            // Locale.US keeps a dot as the decimal separator, with one decimal of km.
            items[i] = String.format(java.util.Locale.US, "%s · %.1f km", hits.get(i).name, hits.get(i).distM / 1000);
        }
        // The current fix is captured, so a later fix does not move the route's start.
        final Location from = last;
        new ThemedBuilder(this, 0).raw().setTitle(I18n.t("Resultados")).setItems(items, (d, w) -> new Thread(() -> {
            OfflineMap.SearchHit to = hits.get(w);
            // Routing runs on a thread named "route"; its outcome is posted back and the map is
            // redrawn either way.
            boolean ok = Nav.start(from.getLatitude(), from.getLongitude(), to.lat, to.lon, tolls, highways);
            h.post(() -> {
                if (!ok) notice("No se encontró ruta");
                routeChanged();
            });
        }, "route").start()).show();
    }

    /** A message of the search, with its one button. */
    private void notice(String message) {
        new ThemedBuilder(this, 0).setTitle("Buscar").setMessage(message).setPositiveButton("Aceptar", null).show();
    }

    private CheckBox check(String label, boolean on) {
        CheckBox c = new CheckBox(this);
        c.setText(I18n.t(label));
        c.setTextColor(TEXT);
        c.setChecked(on);
        return c;
    }

    private void add(LinearLayout parent, View v, float weight, boolean shown) {
        // A hidden view is not added at all, so it takes no space and no weight.
        if (!shown) return;
        boolean vertical = parent.getOrientation() == LinearLayout.VERTICAL;
        // The weight applies along the parent's orientation: height 0 in a vertical parent, width
        // 0 in a horizontal one.
        LinearLayout.LayoutParams lp = vertical ? new LinearLayout.LayoutParams(-1, 0, weight)
                : new LinearLayout.LayoutParams(0, -1, weight);
        lp.setMargins(dp(6), dp(6), dp(6), dp(6));
        parent.addView(v, lp);
    }

    /** A glass card of the active style around v: rounded, or Cobalto's, slanted on its left in landscape. */
    private FrameLayout card(View v) {
        FrameLayout c = new FrameLayout(this);
        // Cards slant only in Cobalto landscape, by 20 dp.
        int skew = Prem.cob() && !sp.getBoolean(FLAGS[0], FLAG_DEFAULTS[0]) ? dp(20) : 0;
        if (Prem.cob()) c.setBackground(new Cobalto.SkewCard(LIGHT, dp(18), skew, dp(1)));
        else {
            GradientDrawable g = new GradientDrawable();
            g.setColor(Prem.glass(LIGHT));
            g.setStroke(Math.max(1, dp(1)), Prem.glassEdge(LIGHT));
            g.setCornerRadius(dp(18));
            c.setBackground(g);
        }
        c.setClipToOutline(true);
        // Left padding adds the skew, so content clears the slanted edge.
        c.setPadding(dp(8) + skew, dp(8), dp(8), dp(8));
        c.addView(v, new FrameLayout.LayoutParams(-1, -1));
        return c;
    }

    TextView button(CharSequence label, View.OnClickListener l) {
        TextView b = text(label, 16, TEXT, true);
        GradientDrawable g = new GradientDrawable();
        g.setColor(BTN);
        g.setCornerRadius(dp(20));
        b.setBackground(g);
        b.setGravity(Gravity.CENTER);
        b.setPadding(dp(16), dp(8), dp(16), dp(8));
        b.setOnClickListener(l);
        return b;
    }

    int dp(float v) {
        // Rounds dp to pixels; at density 2.75, dp(16) = 44 px.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}

/*
 * The launcher activity, started as the app and as HOME. The static colours that every other file
 * reads are derived in colours from the chosen Prem style and the light/dark setting of the
 * "launcher" preferences. onCreate installs Guard, starts Net and I18n and builds the screen.
 */
package com.bribelia.launcher;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;

/** Pantalla principal del lanzador. */
public class Main extends Activity {
    /** Accent, text, surface and button colours of the active style. */
    static int RED, MUTED, TEXT, CARD, BTN, SOFT, BG, INNER;
    static boolean LIGHT;
    /** Font factor applied on top of each text size. */
    static float FONT = 1f;

    SharedPreferences sp;
    final Handler h = new Handler(Looper.getMainLooper());
    TextView clock, date;
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            Date now = new Date();
            clock.setText(I18n.sdf("HH:mm").format(now));
            date.setText(I18n.sdf(I18n.datePattern()).format(now));
            h.postDelayed(this, 60000 - System.currentTimeMillis() % 60000);
        }
    };

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        Guard.install(this);
        Guard.startWatchdog();
        sp = getSharedPreferences("launcher", MODE_PRIVATE);
        Net.init(this);
        I18n.init(this, sp);
        build();
    }

    @Override protected void onDestroy() {
        h.removeCallbacksAndMessages(null);
        Guard.stopWatchdog();
        super.onDestroy();
    }

    /** Reads the style and light/dark setting and derives the shared colours from them. */
    static void colours(SharedPreferences p) {
        Prem.style = p.getString("style", "aurora");
        LIGHT = p.getBoolean("light", false);
        RED = Prem.cob() ? Cobalto.BLUE : 0xFFE8384F;
        BG = Prem.base(LIGHT);
        TEXT = Prem.pillIcon(LIGHT);
        MUTED = Aurora.withAlpha(TEXT, .6f);
        SOFT = Aurora.withAlpha(TEXT, .8f);
        CARD = over(Prem.glass(LIGHT), BG);
        INNER = over(Prem.soft(LIGHT), CARD);
        BTN = over(Prem.pill(LIGHT), CARD);
    }

    /** The opaque colour of top drawn over bottom. */
    static int over(int top, int bottom) {
        float a = (top >>> 24) / 255f;
        int c = 0xFF000000;
        for (int s = 0; s <= 16; s += 8) {
            c |= Math.round(((top >> s) & 0xFF) * a + ((bottom >> s) & 0xFF) * (1 - a)) << s;
        }
        return c;
    }

    TextView text(CharSequence s, float sp, int color, boolean bold) {
        TextView v = new TextView(this);
        v.setText(s);
        v.setTextColor(color);
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp * FONT);
        if (bold) v.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        return v;
    }

    /** Builds the whole screen again from the preferences. */
    void build() {
        colours(sp);
        h.removeCallbacks(tick);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(BG);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(16);
        col.setPadding(pad, pad, pad, pad);
        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        clock = text("", 44, TEXT, true);
        date = text("", 18, SOFT, false);
        date.setPadding(dp(14), 0, 0, 0);
        header.addView(clock);
        header.addView(date);
        col.addView(header);
        root.addView(col);
        setContentView(root);
        tick.run();
    }

    int dp(float v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}

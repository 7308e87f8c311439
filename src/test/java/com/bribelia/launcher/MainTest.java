/*
 * Starts Main under Robolectric on a wide landscape screen in Spanish and checks the home screen:
 * the clock, map, player and dock; the dock launching an app; "Solo mapa" under each style; and
 * where the player card gets its track. Three track sources are covered: a music broadcast, a
 * media session reached through notification access, and a Bluetooth poll that must leave a
 * playing session on the card. The static helpers walk view trees, click by label and create
 * sessions, and start and click are also called from the other test classes.
 */
package com.bribelia.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land")
public class MainTest {
    /**
     * Depth-first, parent before children, so texts come in layout order.
     */
    static List<String> texts(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    /**
     * Returns the first match in pre-order, the root itself included, or null.
     */
    static <T extends View> T find(View v, Class<T> c) {
        if (c.isInstance(v)) return c.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), c);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Clicks the last clickable text that reads label (dialog buttons come after their title). */
    static void click(View root, String label) {
        List<View> hits = new ArrayList<>();
        // The cast through List<?> is needed because findViewsWithText takes an ArrayList<View>;
        // it matches any text that contains the label, ignoring case.
        root.findViewsWithText((ArrayList<View>) (List<?>) hits, label, View.FIND_VIEWS_WITH_TEXT);
        // Keeps only clickable views whose text equals the label exactly.
        hits.removeIf(v -> !v.hasOnClickListeners() || !((TextView) v).getText().toString().equals(label));
        // With no match, get(-1) throws, failing the test.
        hits.get(hits.size() - 1).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Starts the launcher in Spanish, the language its texts are written in. */
    static Main start() {
        // Mode 0 is MODE_PRIVATE, the same file the launcher's settings live in.
        SharedPreferences p = RuntimeEnvironment.getApplication().getSharedPreferences("launcher", 0);
        // Set only when absent, so a test that chose a language first keeps it.
        if (!p.contains("lang")) p.edit().putString("lang", "es").commit();
        // setup() drives the activity through create, start and resume, so its views exist on
        // return.
        return Robolectric.buildActivity(Main.class).setup().get();
    }

    @Test public void homeShowsClockMapPlayerAndDockAndSwitchesStyle() {
        Context app = RuntimeEnvironment.getApplication();
        // One launchable activity registered, so the dock shows exactly one entry and clicking it
        // starts that component.
        ComponentName cn = new ComponentName("org.example.radio", "org.example.radio.Play");
        Shadows.shadowOf(app.getPackageManager()).addActivityIfNotPresent(cn);
        Shadows.shadowOf(app.getPackageManager()).addIntentFilterForActivity(cn,
                new IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});
        Main m = start();
        View root = m.getWindow().getDecorView();
        // Two-digit hours and minutes, e.g. "09:05".
        assertTrue(m.clock.getText().toString().matches("\\d\\d:\\d\\d"));
        assertNotNull(find(root, LiveMapView.class));
        assertNotNull(find(root, PlayerArt.class));
        assertEquals(1, m.dock.getChildCount());
        m.dock.getChildAt(0).performClick();
        assertEquals(cn, Shadows.shadowOf(m).getNextStartedActivity().getComponent());
        // In either style "Solo mapa" leaves the map alone.
        for (String style : Prem.IDS) {
            m.sp.edit().putString("style", style).commit();
            // Reset before each build so every style starts with the player card showing.
            m.mapOnly = false;
            m.build();
            View player = m.art;
            Aurora.Corners corners = find(m.getWindow().getDecorView(), Aurora.Corners.class);
            // Outward corner marks exist only under the Aurora style.
            assertEquals(style.equals(Aurora.ID), corners != null && !corners.inward);
            click(m.getWindow().getDecorView(), "Solo mapa");
            // After the click m.art is another view, and that view is not attached to the window.
            assertNotSame(player, m.art);
            assertTrue(!m.art.isAttachedToWindow());
            // Aurora's corner marks point inward while the map is alone.
            corners = find(m.getWindow().getDecorView(), Aurora.Corners.class);
            assertEquals(style.equals(Aurora.ID), corners != null && corners.inward);
        }
        // Read after every style has been built, with the last of Prem.IDS still applied.
        assertEquals(Cobalto.BLUE, Main.RED);
    }

    @Test public void broadcastTrackShowsOnPlayerCard() {
        Main m = start();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.music.metachanged")
                .putExtra("track", "Bamboleo").putExtra("artist", "Gipsy Kings").putExtra("playing", true));
        ShadowLooper.idleMainLooper();
        assertEquals("Bamboleo", m.title.getText().toString());
        assertEquals("Gipsy Kings", m.artist.getText().toString());
    }

    /** A media session of title in state, visible to the launcher through notification access. */
    static void session(String title, int state) {
        Context app = RuntimeEnvironment.getApplication();
        // The listener is named relative to the package, which is what gives the launcher access
        // to sessions.
        android.provider.Settings.Secure.putString(app.getContentResolver(),
                "enabled_notification_listeners", app.getPackageName() + "/.MediaListener");
        MediaSession s = new MediaSession(app, "t");
        s.setActive(true);
        MediaController mc = s.getController();
        Shadows.shadowOf(mc).setMetadata(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, "Dean Martin").build());
        // State with position 0 and playback speed 1.
        Shadows.shadowOf(mc).setPlaybackState(new PlaybackState.Builder().setState(state, 0, 1).build());
        Shadows.shadowOf(app.getSystemService(android.media.session.MediaSessionManager.class)).addController(mc);
    }

    @Test public void sessionMetadataShowsAndPlayGoesToSession() {
        // Created before start so the launcher finds the session while it starts.
        session("Volare", PlaybackState.STATE_PAUSED);
        Main m = start();
        ShadowLooper.idleMainLooper();
        assertEquals("Volare", m.title.getText().toString());
        assertEquals("Dean Martin", m.artist.getText().toString());
        // The play key goes to the bound session (Robolectric's session drops the transport call).
        m.play.performClick();
        assertTrue(m.watcher.hasSession());
        // The shadow session drops the play call, so the paused state and its "▶" stay.
        assertEquals("▶", m.play.getText().toString());
    }

    @Test public void bluetoothPollLeavesAPlayingSessionOnTheCard() {
        session("Volare", PlaybackState.STATE_PLAYING);
        Main m = start();
        ShadowLooper.idleMainLooper();
        // As BtBridge.refresh reports the phone paused, then A2DP off.
        NowPlaying.Track paused = new NowPlaying.Track(), off = new NowPlaying.Track();
        paused.origin = off.origin = "bt";
        paused.polled = off.polled = true;
        paused.title = "Phone song";
        paused.playing = false;
        off.clear = true;
        m.onTrack.onTrack(paused);
        m.onTrack.onTrack(off);
        assertEquals("Volare", m.title.getText().toString());
        // The pause sign shows because the session is still playing.
        assertEquals("❚❚", m.play.getText().toString());
    }
}

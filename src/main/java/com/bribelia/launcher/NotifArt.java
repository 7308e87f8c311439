/*
 * Watches notification events from one fixed app package and turns its media notification into
 * track metadata held in static fields. onAccessibilityEvent drives the work. It gathers texts
 * from the event, from the inflated content views through collect and walk, and from the ticker.
 * It then adds the extras and the action titles into a Parsed holder. A filter drops notifications
 * with no artwork, no progress text and fewer than three controls. parse derives the title,
 * artist, position, duration and play state, and then the listener is called.
 */
package com.bribelia.launcher;

import android.accessibilityservice.AccessibilityService;
import android.app.Notification;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the media notification posted by Headunit Revived and keeps its
 * album art, texts, title, artist, position/duration and play state in
 * static fields, notifying the registered listener on every update.
 */
public class NotifArt extends AccessibilityService {

    /**
     * The art, texts and stamp are written together just before the listener fires; lastAt is
     * SystemClock.elapsedRealtime in milliseconds.
     */
    static android.graphics.Bitmap lastArt;
    static List<String> lastTexts = new ArrayList<>();
    static long lastAt;
    /**
     * Written only by parse; lastPlaying stays null when no play or pause label matched.
     */
    static String lastTitle;
    static String lastArtist;
    static Boolean lastPlaying;
    // Now-playing position and duration as shown in the notification's own
    // progress text; -1 when none was found.
    static long lastPosMs = -1L, lastDurMs = -1L;
    /**
     * Groups 1 and 2 hold the position minutes and seconds, and the optional groups 3 and 4 hold
     * the duration; minutes may have up to three digits, so "120:05" matches.
     */
    private static final Pattern PROGRESS =
            Pattern.compile("^(\\d{1,3}):(\\d{2})(?:\\s*/\\s*(\\d{1,3}):(\\d{2}))?$");
    /**
     * Accepts only the full position/duration pair, such as "3:07 / 4:30", and is used to spot a
     * progress line among all body texts.
     */
    private static final Pattern PROGRESS_FULL =
            Pattern.compile("^\\d{1,3}:\\d{2}\\s*/\\s*\\d{1,3}:\\d{2}$");
    /**
     * True from onServiceConnected until onUnbind.
     */
    static boolean running;
    static Listener listener;

    // Play-state labels an action or button can carry, in several languages
    // (lowercased exact match).
    private static final String[] PAUSE = {"pause", "pausa", "pausar", "pauze", "pauza", "pauză",
            "пауза", "pozastavit", "szünet", "jeda", "duraklat", "tạm dừng", "暫停", "暂停",
            "一時停止", "일시중지", "إيقاف مؤقت", "रोकें", "หยุดชั่วคราว", "პაუზა"};
    private static final String[] PLAY = {"play", "reproducir", "wiedergabe", "lecture", "riproduci",
            "afspelen", "odtwórz", "reproduzir", "redare", "воспроизвести", "відтворити", "přehrát",
            "lejátszás", "putar", "oynat", "phát", "播放", "再生", "재생", "تشغيل", "चलाएं", "เล่น",
            "დაკვრა"};

    /**
     * Receives the large icon, which may be null, and the body texts for each notification that
     * passes the filter.
     */
    public interface Listener { void onAaNotification(android.graphics.Bitmap icon, List<String> texts); }

    @Override protected void onServiceConnected() { running = true; }
    @Override public boolean onUnbind(Intent i) { running = false; return super.onUnbind(i); }
    @Override public void onInterrupt() {}

    @Override
    public void onAccessibilityEvent(AccessibilityEvent e) {
        try {
            // Any other event type, other package, or missing Notification payload is ignored
            // before any static field changes.
            if (e.getEventType() != AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED) return;
            if (!"com.andrerinas.headunitrevived".equals(String.valueOf(e.getPackageName()))) return;
            Object p = e.getParcelableData();
            if (!(p instanceof Notification)) return;
            Notification n = (Notification) p;
            // Every text the notification carries, in reading order.
            List<String> body = new ArrayList<>();
            // Texts sorted by the kind of view they came from.
            Parsed fields = new Parsed();

            for (CharSequence c : e.getText())
                if (c != null && c.length() > 0) body.add(c.toString());
            // The content view is read before the big view, so its texts come first in body and a
            // title found here wins over one found there.
            collect(n.contentView, body, fields);
            try { collect(n.bigContentView, body, fields); } catch (Throwable ignore) {}
            if (n.tickerText != null) body.add(n.tickerText.toString());

            // readExtras runs after the views, so a non-empty extras title replaces any view
            // title.
            readExtras(n, fields);
            String[] actions = actionTitles(n);

            boolean richInBody = false;
            // Progress is looked for twice: a full pair anywhere in body, or a single or paired
            // time in the sub text.
            for (String s : body) if (PROGRESS_FULL.matcher(s.trim()).matches()) { richInBody = true; break; }
            boolean richInSub = fields.sub != null && PROGRESS.matcher(fields.sub.trim()).matches();

            // Android 15 leaves the deprecated field empty on a parcelled notification: the Icon holds the art.
            android.graphics.Bitmap large = n.largeIcon;
            android.graphics.drawable.Drawable icon = large == null && n.getLargeIcon() != null
                    ? n.getLargeIcon().loadDrawable(this) : null;
            if (icon instanceof android.graphics.drawable.BitmapDrawable) {
                large = ((android.graphics.drawable.BitmapDrawable) icon).getBitmap();
            }
            // Only media-like notifications: artwork, progress text or player controls.
            if (large == null && !richInBody && !richInSub
                    && actions.length < 3 && fields.buttons.size() < 3) return;

            // parse reads actions and buttons only to detect play state and to exclude button
            // labels from the artist.
            parse(fields, body, actions);
            // lastTexts takes the new list rather than copying it, so each accepted event
            // publishes a fresh list.
            lastArt = large; lastTexts = body; lastAt = SystemClock.elapsedRealtime();
            // Copied into a local so that a listener cleared in between is not called on null.
            Listener l = listener;
            if (l != null) l.onAaNotification(lastArt, lastTexts);
        } catch (Throwable ignore) {}
    }

    // Inflate the notification's RemoteViews and read every TextView in it.
    private void collect(RemoteViews rv, List<String> b, Parsed f) {
        if (rv == null) return;
        try {
            // RemoteViews.apply needs a parent ViewGroup for layout params; the FrameLayout is
            // only a throwaway host.
            android.widget.FrameLayout hostV = new android.widget.FrameLayout(this);
            View root = rv.apply(this, hostV);
            walk(root, b, f);
        } catch (Throwable ignore) {}
    }

    // Title, text and sub text from the notification extras; the extras title
    // overrides one found in the views, the text goes first among the others.
    private static void readExtras(Notification n, Parsed f) {
        android.os.Bundle ex;
        try {
            // From API 19 the extras are a public field.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                ex = n.extras;
            } else {
                // Older builds keep the extras in a hidden field.
                Field eF = Notification.class.getDeclaredField("extras");
                eF.setAccessible(true);
                ex = (android.os.Bundle) eF.get(n);
            }
            if (ex == null) return;
            CharSequence title = ex.getCharSequence(Notification.EXTRA_TITLE);
            CharSequence artist = ex.getCharSequence(Notification.EXTRA_TEXT);
            CharSequence album = ex.getCharSequence(Notification.EXTRA_SUB_TEXT);
            if (title != null && title.length() > 0) f.title = title.toString();
            // Inserting at index 0 puts the extras text ahead of view texts in others, so parse
            // tries it first as the artist.
            if (artist != null && artist.length() > 0) f.others.add(0, artist.toString());
            if (album != null && album.length() > 0) f.sub = album.toString();
        } catch (Throwable ignore) {}
    }

    // Titles of the notification's actions, read reflectively from the
    // "actions" field and each action's "title" field; empty on any failure.
    private static String[] actionTitles(Notification n) {
        try {
            // Reads the actions array and each element's title reflectively; an exception on any
            // one action returns an empty array for all of them.
            Field f = Notification.class.getDeclaredField("actions");
            f.setAccessible(true);
            Object[] acts = (Object[]) f.get(n);
            if (acts == null) return new String[0];
            String[] out = new String[acts.length];
            for (int i = 0; i < acts.length; i++) {
                Field t = acts[i].getClass().getDeclaredField("title");
                t.setAccessible(true);
                Object v = t.get(acts[i]);
                out[i] = v != null ? v.toString() : null;
            }
            return out;
        } catch (Throwable ignore) {
            return new String[0];
        }
    }

    /**
     * Accepts 1–2 digit hours with an optional am/pm suffix, such as "9:41 p.m.", after trimming
     * and lowercasing.
     */
    private static boolean isClock(String s) {
        return s.trim().toLowerCase(Locale.ROOT).matches("^\\d{1,2}:\\d{2}(\\s*(a|p)\\.?\\s*m\\.?)?$");
    }

    // 1 = pause label (playing), 2 = play label (paused), 0 = not found.
    // Exact match per string only.
    private static int labelState(String s) {
        if (s == null) return 0;
        // The label is trimmed and lowercased, so " Pause " gives "pause" and returns 1; pause
        // labels are checked before play labels.
        String l = s.trim().toLowerCase(Locale.ROOT);
        for (String lab : PAUSE) if (l.equals(lab)) return 1;
        for (String lab : PLAY) if (l.equals(lab)) return 2;
        return 0;
    }

    // Turn everything collected into title, artist, position/duration and play state.
    private static void parse(Parsed f, List<String> body, String[] actions) {
        String title = f.title;
        // Progress text: the sub text first, then a full "m:ss / m:ss" line
        // anywhere, then any single time among the other texts that isn't a clock.
        String prog = (f.sub != null && PROGRESS.matcher(f.sub.trim()).matches()) ? f.sub.trim() : null;
        // The first full pair in body order is used; a later one is never seen.
        if (prog == null) for (String s : body) if (PROGRESS_FULL.matcher(s.trim()).matches()) { prog = s.trim(); break; }
        if (prog == null) for (String s : f.others)
            if (PROGRESS.matcher(s.trim()).matches() && !isClock(s)) { prog = s.trim(); break; }
        // Artist: the first other text that isn't a button label, progress or
        // the title; without a title the first such text becomes the title.
        String artist = null;
        // Button texts come both from Button views and from non-null action titles; they are
        // compared against the untrimmed text.
        java.util.Set<String> button = new java.util.HashSet<>(f.buttons);
        for (String a : actions) if (a != null) button.add(a);
        for (String s : f.others) {
            String t = s.trim();
            if (t.length() == 0 || button.contains(s) || t.equals(prog) || PROGRESS.matcher(t).matches()) continue;
            // Without a title, the first eligible text becomes the title, and the search then
            // continues for the artist.
            if (title == null) { title = t; continue; }
            // A text equal to the title, ignoring case, is skipped, so a repeated title never
            // becomes the artist.
            if (!t.equalsIgnoreCase(title.trim())) { artist = t; break; }
        }

        long pos = -1L, dur = -1L;
        Matcher m;
        if (prog != null && (m = PROGRESS.matcher(prog)).matches()) {
            // For "3:07 / 4:30", pos = (3*60+7)*1000 = 187000 and dur = (4*60+30)*1000 = 270000; a
            // lone "3:07" leaves dur at -1.
            pos = (Long.parseLong(m.group(1)) * 60L + Long.parseLong(m.group(2))) * 1000L;
            if (m.group(3) != null)
                dur = (Long.parseLong(m.group(3)) * 60L + Long.parseLong(m.group(4))) * 1000L;
        }

        // Play state: the middle of three actions first, then any action,
        // then any button label.
        int ps = 0;
        // With three or more actions, index 1 is tried first; the loop below then scans all
        // actions from index 0 while no state has been found.
        if (actions.length >= 3) ps = labelState(actions[1]);
        for (int i = 0; ps == 0 && i < actions.length; i++) ps = labelState(actions[i]);
        for (String a : f.buttons) { if (ps != 0) break; ps = labelState(a); }

        lastTitle = title; lastArtist = artist;
        lastPosMs = pos; lastDurMs = dur;
        // 1 maps to TRUE (a pause label is shown, so it is playing), 2 maps to FALSE, and 0 maps
        // to null.
        lastPlaying = ps == 1 ? Boolean.TRUE : ps == 2 ? Boolean.FALSE : null;
    }

    /**
     * Depth-first, so body gets the TextView texts in child order. Each non-empty text is then
     * sorted: Button text goes to buttons, the framework title id fills title only once, time
     * views are left out of the fields, and the rest go to others.
     */
    private void walk(View v, List<String> b, Parsed f) {
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) {
                String s = t.toString();
                b.add(s);
                int id = v.getId();
                if (v instanceof android.widget.Button) f.buttons.add(s);
                else if (id == android.R.id.title) {
                    if (f.title == null) f.title = s;
                } else if ((id != 0 && id == sysId("time"))
                        || v.getClass().getName().contains("DateTimeView")
                        || v instanceof android.widget.Chronometer) {
                    // time views are not content text
                } else f.others.add(s);
            }
        } else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) walk(g.getChildAt(i), b, f);
        }
    }

    /**
     * Holds the texts of one event, sorted by origin. readExtras may overwrite title and sub, and
     * it puts the extras text at the front of others.
     */
    private static class Parsed {
        String title, sub;
        final List<String> others = new ArrayList<>();
        final List<String> buttons = new ArrayList<>();
    }

    /**
     * getIdentifier returns 0 for an unknown name, and any exception also yields 0.
     */
    private static int sysId(String name) {
        try { return android.content.res.Resources.getSystem().getIdentifier(name, "id", "android"); }
        catch (Throwable ignore) { return 0; }
    }
}

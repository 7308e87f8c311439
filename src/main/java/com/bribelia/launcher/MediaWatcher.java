/*
 * Follows the system's active media sessions, binds to one of them, and turns its metadata and
 * playback state into NowPlaying.Track objects for the listener. start registers for changes to
 * the session list and calls pick. pick re-registers a playback callback on every session through
 * watchAll, chooses one controller, and passes it to switchTo. switchTo moves the cb callback onto
 * that controller and calls emit. All callbacks arrive on the main-thread handler. The static
 * instance lets MediaListener restart the most recently built watcher, until it stops, through kick.
 */
package com.bribelia.launcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

/**
 * Lector de sesiones de medios vía MediaSessionManager.
 *
 * Reglas:
 *   - Se ata a la sesión que esté reproduciendo; si ninguna suena, mantiene la
 *     actual si sigue activa, y si no, la primera de la lista.
 *   - Un play de otra sesión solo la toma si la atada no está sonando. Se mantiene
 *     un callback por sesión para detectarlo.
 *
 * Requiere que se conceda el acceso de notificaciones.
 */
public class MediaWatcher {
  private final Context ctx;
  private final NowPlaying.Listener listener;
  private final Handler ui = new Handler(Looper.getMainLooper());
  private MediaSessionManager msm;
  private MediaController current;        // la que atamos
  /**
   * all and allCb are parallel lists: index i holds a controller and the callback registered on
   * it, so watchAll can unregister each pair.
   */
  private final List<MediaController> all = new ArrayList<>();
  private final List<MediaController.Callback> allCb = new ArrayList<>();
  /**
   * Holds the most recently constructed watcher until it stops; each new MediaWatcher replaces it.
   */
  private static MediaWatcher instance;

  public MediaWatcher(Context c, NowPlaying.Listener l) {
    ctx = c.getApplicationContext(); listener = l; instance = this;
  }

  /** Lo invoca MediaListener.onListenerConnected: vuelve a arrancar con el
   *  listener ya vinculado. */
  static void kick(Context c) { if (instance != null) instance.start(); }

  /** true si logró engancharse al MediaSessionManager. */
  public boolean start() {
    // Any throwable, such as getActiveSessions being refused, makes start return false and leaves
    // the bound session unchanged.
    try {
      msm = (MediaSessionManager) ctx.getSystemService(Context.MEDIA_SESSION_SERVICE);
      ComponentName lr = new ComponentName(ctx, MediaListener.class);
      // Removing the listener before adding it keeps repeated start calls, from kick or
      // onSessionDestroyed, from registering it twice.
      msm.removeOnActiveSessionsChangedListener(sessions);
      msm.addOnActiveSessionsChangedListener(sessions, lr);
      pick(msm.getActiveSessions(lr));
      return true;
    } catch (Throwable t) { return false; }
  }

  public void stop() {
    try { if (msm != null) msm.removeOnActiveSessionsChangedListener(sessions); } catch (Throwable t) {}
    if (current != null) { try { current.unregisterCallback(cb); } catch (Throwable t) {} }
    // Passing null to watchAll unregisters every per-session callback and leaves both lists empty.
    // No track is emitted here.
    current = null; watchAll(null);
    // A stopped watcher is no longer the one that kick restarts.
    if (instance == this) instance = null;
  }

  private final MediaSessionManager.OnActiveSessionsChangedListener sessions =
      new MediaSessionManager.OnActiveSessionsChangedListener() {
        @Override public void onActiveSessionsChanged(List<MediaController> controllers) { pick(controllers); }
      };

  private final MediaController.Callback cb = new MediaController.Callback() {
    @Override public void onMetadataChanged(MediaMetadata metadata) { emit(); }
    @Override public void onPlaybackStateChanged(PlaybackState state) { emit(); }
    // When the bound session is destroyed, a full restart re-reads the active list and picks
    // again.
    @Override public void onSessionDestroyed() { start(); }
  };

  private static boolean playing(MediaController mc) {
    try {
      PlaybackState ps = mc.getPlaybackState();
      // Buffering counts as playing, so a session that is loading keeps its binding or wins it in
      // pick.
      return ps != null && (ps.getState() == PlaybackState.STATE_PLAYING || ps.getState() == PlaybackState.STATE_BUFFERING);
    } catch (Throwable t) { return false; }
  }

  /** Callback por sesión para detectar un play de otra sesión. */
  private void watchAll(List<MediaController> ctrls) {
    for (int i = 0; i < all.size(); i++) {
      try { all.get(i).unregisterCallback(allCb.get(i)); } catch (Throwable t) {}
    }
    all.clear(); allCb.clear();
    if (ctrls == null) return;
    for (final MediaController m : ctrls) {
      MediaController.Callback c = new MediaController.Callback() {
        @Override public void onPlaybackStateChanged(PlaybackState ps) {
          // This check accepts only STATE_PLAYING, not buffering. It switches when nothing is
          // bound, or when this is a different session and the bound one is neither playing nor
          // buffering.
          if (ps != null && ps.getState() == PlaybackState.STATE_PLAYING) {
            // cambia solo si no hay sesión atada, o si es otra y la atada no suena
            if (current == null || (!current.getSessionToken().equals(m.getSessionToken())
                && !playing(current))) switchTo(m);
          }
        }
      };
      // A controller whose registration throws is left out of both lists, so the indexes stay
      // paired.
      try { m.registerCallback(c, ui); all.add(m); allCb.add(c); } catch (Throwable t) {}
    }
  }

  private void switchTo(MediaController mc) {
    // The same session token means no rebinding, but emit still runs so the listener gets fresh
    // data.
    if (current != null && mc != null && current.getSessionToken().equals(mc.getSessionToken())) { emit(); return; }
    if (current != null) { try { current.unregisterCallback(cb); } catch (Throwable t) {} }
    current = mc;
    if (current != null) current.registerCallback(cb, ui);
    emit();
  }

  private void pick(List<MediaController> ctrls) {
    watchAll(ctrls);
    MediaController chosen = null;
    if (ctrls != null) {
      // The order of preference is the first playing session in list order, then the entry with
      // the current session's token, then the first entry. A null or empty list yields null, and
      // switchTo(null) unbinds and emits a clear track.
      for (MediaController m : ctrls) if (playing(m)) { chosen = m; break; }
      // ninguna suena: mantenemos la actual si sigue activa
      if (chosen == null && current != null) for (MediaController m : ctrls)
        if (m.getSessionToken().equals(current.getSessionToken())) { chosen = m; break; }
      // si no, la primera de la lista
      if (chosen == null && !ctrls.isEmpty()) chosen = ctrls.get(0);
    }
    switchTo(chosen);
  }

  public boolean hasSession() { return current != null; }

  private void emit() {
    NowPlaying.Track t = new NowPlaying.Track();
    t.origin = "ms";
    // With no bound session, the listener receives a track with clear and artSet set and no other
    // fields filled.
    if (current == null) { t.clear = true; t.artSet = true; listener.onTrack(t); return; }
    try {
      PackageManager pm = ctx.getPackageManager();
      // Uses the app label of the session's package; if the lookup fails, the raw package name is
      // used.
      t.source = String.valueOf(pm.getApplicationLabel(pm.getApplicationInfo(current.getPackageName(), 0)));
    } catch (Throwable th) { t.source = current.getPackageName(); }
    MediaMetadata md = current.getMetadata();
    if (md != null) {
      t.title = md.getString(MediaMetadata.METADATA_KEY_TITLE);
      if (t.title == null) t.title = md.getString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE);
      t.artist = md.getString(MediaMetadata.METADATA_KEY_ARTIST);
      if (t.artist == null) t.artist = md.getString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE);
      t.album = md.getString(MediaMetadata.METADATA_KEY_ALBUM);
      long d = md.getLong(MediaMetadata.METADATA_KEY_DURATION);
      if (d > 0) t.durationMs = d;
      Bitmap art = md.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
      if (art == null) art = md.getBitmap(MediaMetadata.METADATA_KEY_ART);
      if (art == null) art = md.getBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON);
      // artSet becomes true whenever metadata exists, even if all three bitmap keys were empty.
      t.art = art; t.artSet = true;
    }
    PlaybackState ps = current.getPlaybackState();
    if (ps != null) {
      t.playing = ps.getState() == PlaybackState.STATE_PLAYING || ps.getState() == PlaybackState.STATE_BUFFERING;
      long pos = ps.getPosition();
      if (pos >= 0) {
        // Extrapolates the position only while playing. For example, a position of 60000 ms
        // reported 2000 ms ago gives 62000 at speed 1.0 and 63000 at speed 1.5. A paused position
        // is sent as reported, and a negative one is left unset.
        if (t.playing && ps.getLastPositionUpdateTime() > 0) {
          long base = SystemClock.elapsedRealtime() - ps.getLastPositionUpdateTime();
          pos += (long) (base * ps.getPlaybackSpeed());
        }
        t.positionMs = pos;
      }
    }
    listener.onTrack(t);
  }

  /** Controla la sesión atada. Devuelve true si la hubo. */
  public boolean command(int cmd) {
    // Command codes: 1 skips to the next item and -1 to the previous one. Any other value toggles:
    // pause when the state is STATE_PLAYING, otherwise play, so a buffering session also receives
    // play.
    if (current == null) return false;
    MediaController.TransportControls tc = current.getTransportControls();
    if (cmd == 1) tc.skipToNext();
    else if (cmd == -1) tc.skipToPrevious();
    else { PlaybackState ps = current.getPlaybackState();
      if (ps != null && ps.getState() == PlaybackState.STATE_PLAYING) tc.pause(); else tc.play(); }
    return true;
  }
}

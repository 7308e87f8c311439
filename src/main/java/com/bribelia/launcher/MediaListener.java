/*
 * Notification listener whose notification callbacks do nothing. Connecting and disconnecting set
 * the static connected flag. On connect it also restarts the current MediaWatcher, so the session
 * lookup is retried once the listener is bound.
 */
package com.bribelia.launcher;

import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

/**
 * Listener vacío a propósito: solo sirve para que el sistema conceda el acceso a
 * las sesiones de medios activas (MediaSessionManager.getActiveSessions). Las
 * notificaciones no se leen.
 */
public class MediaListener extends NotificationListenerService {
  static boolean connected = false;
  @Override public void onListenerConnected() { connected = true; MediaWatcher.kick(this); }
  @Override public void onListenerDisconnected() { connected = false; }
  @Override public void onNotificationPosted(StatusBarNotification sbn) {}
  @Override public void onNotificationRemoved(StatusBarNotification sbn) {}
}

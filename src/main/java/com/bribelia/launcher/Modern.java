/*
 * Static helpers that check a permission, setting or role and, when it is missing, launch the
 * system request. Each returns whether the thing is already in place, or for the HOME role whether
 * a request was started. Callers must therefore check again after the user answers.
 */
package com.bribelia.launcher;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/**
 * Helpers: pedir permisos, desbloquear la instalación desde fuentes desconocidas,
 * comprobar el acceso de notificaciones y pedir el rol de HOME.
 */
public class Modern {

  /** Pide los permisos que falten: ubicación para GPS y lectura de imágenes.
   *  Devuelve true si ya estaban todos concedidos. */
  public static boolean ensurePermissions(Activity a, int req) {
    java.util.ArrayList<String> need = new java.util.ArrayList<>();
    String[] wanted;
    // From API 33 image access is READ_MEDIA_IMAGES; below that, READ_EXTERNAL_STORAGE covers it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      wanted = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_MEDIA_IMAGES };
    } else {
      wanted = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE };
    }
    for (String p : wanted) {
      if (a.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) need.add(p);
    }
    if (need.isEmpty()) return true;
    // Only the missing permissions are requested; the answer arrives in the activity's permission
    // result under code req.
    a.requestPermissions(need.toArray(new String[0]), req);
    return false;
  }

  /** Pide permiso de "instalar apps desconocidas" (Android 8+). Devuelve si ya está. */
  public static boolean canInstall(Activity a) {
    // Below API 26 there is no per-app install permission to ask for, so the check passes.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
    if (a.getPackageManager().canRequestPackageInstalls()) return true;
    try {
      // Opens the settings page for this package. If nothing can handle it, the error is swallowed
      // and false is still returned.
      a.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
          Uri.parse("package:" + a.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    } catch (Throwable t) {}
    return false;
  }

  /** ¿Tenemos acceso de notificaciones? (necesario para leer las sesiones de medios). */
  public static boolean notificationAccess(Context c) {
    String flat = Settings.Secure.getString(c.getContentResolver(), "enabled_notification_listeners");
    // The setting holds flattened component names, and any substring match on the package name is
    // accepted. A missing setting reads as no access.
    return flat != null && flat.contains(c.getPackageName());
  }

  /** Pide el rol de HOME (Android 10+). Devuelve true si se lanzó la petición. */
  public static boolean requestHomeRole(Activity a, int req) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false;
    android.app.role.RoleManager rm = a.getSystemService(android.app.role.RoleManager.class);
    if (rm == null || !rm.isRoleAvailable(android.app.role.RoleManager.ROLE_HOME)) return false;
    // The result comes back through onActivityResult with code req; true only means the dialog was
    // launched.
    a.startActivityForResult(rm.createRequestRoleIntent(android.app.role.RoleManager.ROLE_HOME), req);
    return true;
  }
}

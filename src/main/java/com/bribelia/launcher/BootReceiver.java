/*
 * Starts Main when the broadcast arrives, but only if boot_open in the "launcher" preferences is
 * true.
 */
package com.bribelia.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Abre el lanzador al recibir el aviso de arranque, si el ajuste boot_open
 * está activado.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        SharedPreferences p = ctx.getSharedPreferences("launcher", Context.MODE_PRIVATE);
        // A missing key counts as false.
        if (!p.getBoolean("boot_open", false)) return;   // desactivado por defecto
        try {
            // NEW_TASK is needed because a receiver's context is not an activity. Any failure to
            // start is ignored.
            ctx.startActivity(new Intent(ctx, Main.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION));
        } catch (Throwable ignored) {
        }
    }
}

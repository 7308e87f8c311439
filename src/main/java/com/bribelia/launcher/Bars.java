/*
 * Shows or hides only the navigation bar of a window through its WindowInsetsController, leaving
 * the status bar alone.
 */
package com.bribelia.launcher;

import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

/**
 * Control de la barra de navegación del sistema para pantalla completa.
 */
class Bars {

    /**
     * Quita (o devuelve) la barra de navegación de la ventana. Oculta, vuelve
     * a aparecer de forma transitoria al deslizar.
     */
    static void navigation(Window w, boolean hide) {
        WindowInsetsController c = w.getInsetsController();
        // A window without a controller is left unchanged.
        if (c == null) return;
        if (hide) {
            // The behavior is set before hiding, so a swipe shows the bar only briefly.
            c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            c.hide(WindowInsets.Type.navigationBars());
        } else {
            c.show(WindowInsets.Type.navigationBars());
        }
    }
}

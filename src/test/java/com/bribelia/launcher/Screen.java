/*
 * Writes style and light into the launcher preferences before building Main, so its first layout
 * uses them. It then lets 3 s of main-looper time pass for delayed work, draws the decor view into
 * a bitmap the size of the window, and walks the view tree for its texts.
 */
package com.bribelia.launcher;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command of the README, not part of the test run: starts the real Main under
 * Robolectric in the style of -Dstyle (aurora, cobalto) and -Dlight, saves its screen as
 * target/screen.png and prints the texts on it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class Screen {
    @Test public void show() throws Exception {
        // Without -Dlight, Boolean.getBoolean gives false; without -Dstyle, the style is aurora.
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("launcher", 0).edit()
                .putString("style", System.getProperty("style", "aurora")).putBoolean("light", Boolean.getBoolean("light")).commit();
        Main m = Robolectric.buildActivity(Main.class).setup().get();
        org.robolectric.shadows.ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        View root = m.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        print(root);
        System.out.println("screen: target/screen.png");
    }

    private static void print(View v) {
        // A hidden view skips its whole subtree; texts print in depth-first order, and empty ones
        // are left out.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}

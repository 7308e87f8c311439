/*
 * Reads icon-theme packs published by other installed apps. installed() lists the packages whose
 * activities answer any of the theme actions. get() loads one package's resources and parses its
 * appfilter mapping into two lookup maps, and icon() turns a launcher component into a drawable
 * from that pack. get() keeps only the most recently loaded pack in a static field, so asking for
 * a different package parses again, while icon() caches drawable lookups per pack.
 */
package com.bribelia.launcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Pack de ícones no formato ADW/Nova/GO: APK com appfilter.xml que mapeia o
 * componente (pacote/atividade) para um nome de drawable.
 */
public class IconPack {
    /**
     * Actions are queried in this order, so a package that answers several is listed once, under
     * the first action that finds it.
     */
    static final String[] ACTIONS = {
            "org.adw.launcher.THEMES",
            "com.novalauncher.THEME",
            "com.gau.go.launcherex.theme",
            "com.anddoes.launcher.THEME",
            "com.teslacoilsw.launcher.THEME"
    };

    final String pkg;
    private final Resources res;
    /**
     * Keys are "package/fully.qualified.Class"; byPackage keeps the first drawable seen for each
     * package and serves as the fallback when no exact component matches.
     */
    private final Map<String, String> byComponent = new HashMap<>();
    private final Map<String, String> byPackage   = new HashMap<>();
    /**
     * Null results are stored too, so a drawable name that cannot be resolved is not looked up
     * again.
     */
    private final Map<String, Drawable> cache     = new HashMap<>();

    /**
     * Holds a single pack; there is no locking around reads or writes.
     */
    private static IconPack cached;

    private IconPack(String pkg, Resources res) {
        this.pkg = pkg;
        this.res = res;
    }

    /** Pacotes instalados que declaram suporte a temas de ícones. */
    public static List<String[]> installed(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        List<String[]> out = new ArrayList<>();
        // Removes duplicates across all actions, not only within one query.
        Set<String> seen = new HashSet<>();
        for (String action : ACTIONS) {
            List<ResolveInfo> infos;
            // A failing query skips only that action; the other actions are still tried.
            try { infos = pm.queryIntentActivities(new Intent(action), 0); }
            catch (Throwable t) { continue; }
            if (infos == null) continue;
            for (ResolveInfo ri : infos) {
                String p = ri.activityInfo.packageName;
                if (!seen.add(p)) continue;
                String label;
                try { label = String.valueOf(ri.activityInfo.applicationInfo.loadLabel(pm)); }
                catch (Throwable t) { label = p; }
                out.add(new String[]{p, label});
            }
        }
        return out;
    }

    /** Carrega (com cache) o pack pelo pacote; null se o pacote não existe ou não tem mapeamentos. */
    public static IconPack get(Context ctx, String pkg) {
        if (pkg == null || pkg.length() == 0) return null;
        // A cache hit needs the same package; packs with no mappings are never cached, so they are
        // parsed again on each call.
        if (cached != null && cached.pkg.equals(pkg)) return cached;
        try {
            Resources res = ctx.getPackageManager().getResourcesForApplication(pkg);
            IconPack p = new IconPack(pkg, res);
            p.parse(ctx);
            // A pack with no usable items is treated as absent.
            if (p.byComponent.isEmpty()) return null;
            cached = p;
            return p;
        } catch (Throwable t) {
            Guard.log("Pack de ícones " + pkg + ": " + t);
            return null;
        }
    }

    public int size() { return byComponent.size(); }

    private void parse(Context ctx) throws Exception {
        // A compiled res/xml/appfilter is preferred, then a raw assets/appfilter.xml; if neither
        // opens, the maps stay empty and get() returns null.
        int resId = res.getIdentifier("appfilter", "xml", pkg);
        InputStream is = null;
        XmlPullParser xp = null;
        if (resId != 0) {
            xp = res.getXml(resId);
        } else {
            try {
                is = res.getAssets().open("appfilter.xml");
                xp = XmlPullParserFactory.newInstance().newPullParser();
                xp.setInput(is, "UTF-8");
            } catch (Throwable t) { xp = null; }
        }
        if (xp == null) return;
        try {
            for (int ev = xp.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = xp.next()) {
                if (ev != XmlPullParser.START_TAG) continue;
                if (!"item".equals(xp.getName())) continue;
                String comp = xp.getAttributeValue(null, "component");
                String draw = xp.getAttributeValue(null, "drawable");
                if (comp == null || draw == null || draw.length() == 0) continue;
                // Example: "ComponentInfo{com.foo/.Main}" gives inner "com.foo/.Main", cpkg
                // "com.foo" and cls ".Main", which becomes the key "com.foo/com.foo.Main"; items
                // without braces or with an empty package are skipped.
                int s = comp.indexOf('{'), e = comp.lastIndexOf('}');
                if (s < 0 || e <= s) continue;
                String inner = comp.substring(s + 1, e).trim();
                int slash = inner.indexOf('/');
                if (slash <= 0) continue;
                String cpkg = inner.substring(0, slash);
                String cls  = inner.substring(slash + 1);
                if (cls.startsWith(".")) cls = cpkg + cls;   // relativo → absoluto
                byComponent.put(cpkg + "/" + cls, draw);
                // A repeated component overwrites the earlier mapping in byComponent, but
                // byPackage keeps the first one.
                if (!byPackage.containsKey(cpkg)) byPackage.put(cpkg, draw);
            }
        } finally {
            if (is != null) try { is.close(); } catch (Throwable ignored) {}
            if (xp instanceof XmlResourceParser) ((XmlResourceParser) xp).close();
        }
    }

    /** Drawable substituto do componente, ou null se o pack não o cobre. */
    public Drawable icon(ComponentName cn) {
        if (cn == null) return null;
        String cls = cn.getClassName();
        // Applies the same relative-name expansion as parse so the keys match.
        if (cls.startsWith(".")) cls = cn.getPackageName() + cls;
        String draw = byComponent.get(cn.getPackageName() + "/" + cls);
        if (draw == null) draw = byPackage.get(cn.getPackageName());
        if (draw == null) return null;
        if (cache.containsKey(draw)) return cache.get(draw);
        Drawable d = null;
        try {
            int id = res.getIdentifier(draw, "drawable", pkg);
            // The drawable type is tried before mipmap; an id of 0 means the name was not found.
            if (id == 0) id = res.getIdentifier(draw, "mipmap", pkg);
            if (id != 0) d = res.getDrawable(id);
        } catch (Throwable t) { d = null; }
        cache.put(draw, d);
        return d;
    }
}

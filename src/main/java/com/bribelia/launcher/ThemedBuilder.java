/*
 * Stores each dialog setting in package-visible fields instead of configuring the framework
 * builder, and create then passes the whole builder to Dlg, which builds the themed dialog from
 * those fields. The overridden setters return ThemedBuilder, so chained calls keep the subclass
 * type and can be mixed with raw, diag and wide. show is create followed by showing the result.
 */
package com.bribelia.launcher;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListAdapter;

/**
 * AlertDialog.Builder that only records its settings; Dlg builds the themed
 * dialog from them. */
public class ThemedBuilder extends AlertDialog.Builder {
    /** Settings captured for Dlg. */
    final Context ctx;
    final int theme;
    CharSequence title, message, posT, negT, neuT;
    DialogInterface.OnClickListener posL, negL, neuL, itemsL;
    CharSequence[] items;
    ListAdapter adapter;
    View view;
    boolean diag;
    boolean single;
    boolean wide;
    /**
     * Stays -1 unless setSingleChoiceItems supplies a checked index.
     */
    int checked = -1;
    DialogInterface.OnCancelListener onCancel;
    boolean cancelable = true;
    boolean translate = true;

    public ThemedBuilder(Context c, int t) {
        super(c, t);
        ctx = c;
        theme = t;
    }

    /** Leaves the texts untranslated. */
    public ThemedBuilder raw() {
        translate = false;
        return this;
    }

    /** Diagnostic dialog: wide card. */
    public ThemedBuilder diag() {
        diag = true;
        wide = true;
        return this;
    }

    /** Wide card even if it is not a diagnostic. */
    public ThemedBuilder wide() {
        wide = true;
        return this;
    }

    CharSequence t(CharSequence s) {
        // Translates through I18n only while translate is true and the text is non-null. After
        // raw() every text stays as given, and null passes through unchanged.
        return translate && s != null ? I18n.t(s) : s;
    }

    @Override
    public ThemedBuilder setTitle(CharSequence t) {
        title = t;
        return this;
    }

    @Override
    public ThemedBuilder setMessage(CharSequence m) {
        message = m;
        return this;
    }

    @Override
    public ThemedBuilder setPositiveButton(CharSequence t, DialogInterface.OnClickListener l) {
        posT = t;
        posL = l;
        return this;
    }

    @Override
    public ThemedBuilder setNegativeButton(CharSequence t, DialogInterface.OnClickListener l) {
        negT = t;
        negL = l;
        return this;
    }

    @Override
    public ThemedBuilder setNeutralButton(CharSequence t, DialogInterface.OnClickListener l) {
        neuT = t;
        neuL = l;
        return this;
    }

    @Override
    public ThemedBuilder setItems(CharSequence[] it, DialogInterface.OnClickListener l) {
        items = it;
        itemsL = l;
        // setItems shares items and itemsL with setSingleChoiceItems, so the later of the two
        // calls wins, and single records which kind it was.
        single = false;
        return this;
    }

    @Override
    public ThemedBuilder setSingleChoiceItems(CharSequence[] it, int checked, DialogInterface.OnClickListener l) {
        items = it;
        this.checked = checked;
        itemsL = l;
        single = true;
        return this;
    }

    @Override
    public ThemedBuilder setAdapter(ListAdapter a, DialogInterface.OnClickListener l) {
        adapter = a;
        itemsL = l;
        // The adapter reuses itemsL as its click listener and forces a wide card.
        wide = true;
        return this;
    }

    @Override
    public ThemedBuilder setView(View v) {
        view = v;
        return this;
    }

    @Override
    public ThemedBuilder setCancelable(boolean c) {
        cancelable = c;
        return this;
    }

    @Override
    public ThemedBuilder setOnCancelListener(DialogInterface.OnCancelListener l) {
        onCancel = l;
        return this;
    }

    /** Builds the themed Dlg from the captured settings; it is not shown here. */
    @Override
    public AlertDialog create() {
        // Dlg receives the settings through this builder; the overridden setters do not pass them
        // to the superclass builder.
        return new Dlg(this);
    }

    @Override
    public AlertDialog show() {
        AlertDialog d = create();
        d.show();
        return d;
    }
}

package com.bribelia.launcher;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;

/**
 * Serves registered APK files read-only through content:// Uris.
 */
public class ApkProvider extends ContentProvider {

    private static final HashMap<String, File> files = new HashMap<>();
    /**
     * Starts as a fixed string and is replaced in onCreate with the package name plus ".apk", so
     * any Uri built by share before onCreate runs carries the fixed value.
     */
    static String AUTH = "com.bribelia.launcher.apk";

    /** Register {@code file} under a private token and return a readable content:// Uri. */
    static Uri share(File file) {
        String token = Long.toHexString(System.nanoTime()) + ".apk";
        synchronized (files) {
            files.put(token, file);
        }
        return Uri.parse("content://" + AUTH + "/" + token);
    }

    @Override
    public boolean onCreate() {
        AUTH = getContext().getPackageName() + ".apk";
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file;
        synchronized (files) {
            file = files.get(uri.getLastPathSegment());
        }
        // An unknown or never-shared token fails with FileNotFoundException instead of returning
        // null.
        if (file == null) {
            throw new FileNotFoundException();
        }
        // The requested mode is ignored, so the descriptor is always read-only.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}

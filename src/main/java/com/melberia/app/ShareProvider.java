/*
 * Exposes files from a private cache subfolder to other apps through content URIs, read-only. Both
 * openFile and query resolve the URI's last path segment through file(), which checks the name and
 * that the file exists, while getType picks the MIME type from the extension alone. Updater writes
 * its downloaded APK into dir() and builds URIs with AUTHORITY.
 */
package com.melberia.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Tiny private FileProvider: serves PNG images and the downloaded APK read-only to other apps.
 * Files live in cacheDir/share — never the public Downloads folder.
 */
public class ShareProvider extends ContentProvider {

    static final String AUTHORITY = "com.melberia.app.share";

    static File dir(Context c) { return new File(c.getCacheDir(), "share"); }

    private File file(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        // Only lowercase letters, digits, '_', '.' and '-' ending in .png or .apk pass, so
        // "update-1.2.apk" is served while "Update.apk" or "x..apk" is refused.
        if (name == null || !name.matches("[a-z0-9_.-]+\\.(png|apk)") || name.contains(".."))
            throw new FileNotFoundException();
        File f = new File(dir(getContext()), name);
        if (!f.isFile()) throw new FileNotFoundException();
        return f;
    }

    @Override public boolean onCreate() { return true; }

    /**
     * The requested mode is ignored, and callers always get a read-only descriptor.
     */
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) {
        String n = uri.getLastPathSegment();
        return (n != null && n.endsWith(".apk")) ? Updater.APK_MIME : "image/png";
    }

    @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
        MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        // A missing or rejected file yields an empty cursor that still has both columns.
        try { File f = file(uri); c.addRow(new Object[]{f.getName(), f.length()}); } catch (FileNotFoundException ignored) {}
        return c;
    }

    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
}

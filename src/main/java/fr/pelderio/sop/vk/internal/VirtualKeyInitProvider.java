package fr.pelderio.sop.vk.internal;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import fr.pelderio.sop.vk.VirtualKeyManager;

/**
 * Starts the SDK when the app process starts, before Application.onCreate, so that
 * VirtualKeyManager.getInstance() needs no context. It serves no data.
 */
public class VirtualKeyInitProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        VirtualKeyManager.init(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}

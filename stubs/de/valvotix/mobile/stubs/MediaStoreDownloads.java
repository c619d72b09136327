/*
 * Stand-in for MediaStore's Downloads collection: an insert into
 * MediaStore.Downloads.EXTERNAL_CONTENT_URI makes a real file under RELATIVE_PATH/DISPLAY_NAME in
 * the stand-in storage folder, openFile opens it, and an update of IS_PENDING changes that one row.
 */
package de.valvotix.mobile.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MediaStoreDownloads extends ContentProvider {
    static File base;
    final Map<Long, File> rows = new ConcurrentHashMap<>();
    final Map<Long, Integer> pending = new ConcurrentHashMap<>();

    /** The file behind a content URI that insert handed out, or null. */
    public static File file(Uri uri) { return Host.media.rows.get(ContentUris.parseId(uri)); }

    @Override public boolean onCreate() { return true; }

    @Override public Uri insert(Uri uri, ContentValues values) {
        if (!uri.equals(MediaStore.Downloads.EXTERNAL_CONTENT_URI)) return null;
        File folder = new File(base, values.getAsString(MediaStore.Downloads.RELATIVE_PATH)); folder.mkdirs();
        String name = values.getAsString(MediaStore.Downloads.DISPLAY_NAME);
        File file = new File(folder, name);
        for (int number = 1; file.exists(); number++) file = new File(folder, "(" + number + ") " + name);
        try { if (!file.createNewFile()) return null; } catch (IOException e) { return null; }
        long id = rows.size() + 1; rows.put(id, file);
        Integer state = values.getAsInteger(MediaStore.Downloads.IS_PENDING); pending.put(id, state == null ? 0 : state);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = rows.get(ContentUris.parseId(uri)); if (file == null || !file.exists()) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
        long id = ContentUris.parseId(uri); File file = rows.get(id);
        if (file == null || !file.exists()) return 0;
        // Only IS_PENDING is kept; other values and the selection are ignored, unlike MediaStore,
        // which updates those columns.
        if (values.containsKey(MediaStore.Downloads.IS_PENDING)) pending.put(id, values.getAsInteger(MediaStore.Downloads.IS_PENDING));
        return 1;
    }

    /**
     * Always null in this stub, where MediaStore returns a Cursor over matching rows.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) { return null; }
    @Override public String getType(Uri uri) { return null; }
    /**
     * Removes nothing and gives 0, where MediaStore deletes the row and its file.
     */
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
}

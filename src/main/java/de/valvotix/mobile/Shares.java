/*
 * Keeps the catalog of shared files and folders and maps each file id to the content URI it is
 * streamed from. add() hashes every file with SHA-256 outside the lock, builds and validates the
 * JSON item, and only then publishes the item and its sources together under the object lock. As a
 * result, a failed add leaves nothing behind. Server workers read through catalog(), metadata()
 * and source() at the same time, and clear() drops everything.
 */
package de.valvotix.mobile;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class Shares {
    final ContentResolver resolver;
    /**
     * Keyed by item id in insertion order, so the catalog lists items in the order they were
     * added, and re-adding the same id replaces the entry in its old position.
     */
    private final LinkedHashMap<String, JSONObject> items = new LinkedHashMap<>();
    /**
     * Only file ids map to URIs; folder ids have no source, so a folder itself can never be
     * downloaded.
     */
    private final Map<String, Uri> sources = new HashMap<>();
    Shares(Context context) { resolver = context.getContentResolver(); }

    /**
     * Reads the file once in 128 KiB chunks to get both its size and its digest, stopping on
     * interrupt or past 32 GiB. The id-to-URI pair goes into created, not into sources, so nothing
     * is visible until add() publishes it.
     */
    JSONObject file(
        Uri uri, String path, Map<String, Uri> created) throws Exception {
        String name = Documents.name(resolver, uri);
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long size = 0;
        try (InputStream input = resolver.openInputStream(uri)) {
            if (input == null) throw new IOException("Datei nicht lesbar.");
            byte[] bytes = new byte[131072];
            int read;
            while ((read = input.read(bytes)) != -1) {
                if (Thread.currentThread().isInterrupted())
                    throw new InterruptedIOException();
                size += read;
                if (size > 32L * 1024 * 1024 * 1024)
                    throw new IOException("Maximal 32 GiB pro Datei.");
                digest.update(bytes, 0, read);
            }
        }
        String sha256 = Link.hex(digest.digest());
        // The id depends on content and name
        String id = Link.hash((sha256 + "|" + name).getBytes(StandardCharsets.UTF_8));
        // Identical bytes under the same name give the same id, so such duplicates collapse into
        // one entry here.
        created.put(id, uri);
        JSONObject value = new JSONObject().put("id", id).put("name", name)
            .put("size", size).put("sha256", sha256).put("folder", false);
        // path is set only for files inside a folder, holding the relative path found by
        // Documents.scan.
        if (path != null) value.put("path", path);
        return value;
    }

    void add(Uri uri, boolean folder) throws Exception {
        JSONObject item;
        Map<String, Uri> created = new HashMap<>();
        if (!folder) {
            item = file(uri, null, created);
        } else {
            Uri root = Documents.root(uri);
            String name = Documents.name(resolver, root);
            JSONArray directories = new JSONArray();
            JSONArray files = new JSONArray();
            List<Uri> sourceFiles = new ArrayList<>();
            List<String> relativePaths = new ArrayList<>();
            Documents.scan(
                resolver, root, "", directories, sourceFiles, relativePaths);
            long size = 0;
            // sourceFiles and relativePaths are parallel lists from the scan, and the folder size
            // is the sum of the hashed file sizes.
            for (int index = 0; index < sourceFiles.size(); ++index) {
                JSONObject value = file(
                    sourceFiles.get(index), relativePaths.get(index), created);
                size += value.getLong("size");
                files.put(value);
            }
            // The folder id hashes its name plus the JSON text of its directories and files, so a
            // changed file, name or path gives a new id.
            String id = Link.hash((name + "|" + directories + "|" + files)
                .getBytes(StandardCharsets.UTF_8));
            item = new JSONObject().put("id", id).put("name", name)
                .put("size", size).put("folder", true)
                .put("directories", directories).put("files", files);
        }
        // Validation happens before the lock, so an invalid item never reaches items or sources.
        Documents.validate(item);
        synchronized (this) {
            sources.putAll(created);
            items.put(item.getString("id"), item);
        }
    }

    synchronized JSONObject catalog() throws Exception {
        JSONArray value = new JSONArray();
        // Each item is copied by re-parsing its JSON text, so callers cannot change the stored
        // entries.
        for (JSONObject item : items.values()) value.put(new JSONObject(item.toString()));
        return new JSONObject().put("version", 1).put("items", value);
    }

    synchronized Uri source(String id) { return sources.get(id); }

    /**
     * Searches top-level files first in each item, then the files nested in folders, and returns
     * the stored object itself. It returns null when no file matches, and a folder id never
     * matches.
     */
    JSONObject metadata(String id) throws Exception {
        synchronized (this) {
            for (JSONObject item : items.values()) {
                if (!item.optBoolean("folder") && item.getString("id").equals(id))
                    return item;
                if (item.optBoolean("folder")) {
                    JSONArray values = item.getJSONArray("files");
                    for (int index = 0; index < values.length(); ++index)
                        if (values.getJSONObject(index).getString("id").equals(id))
                            return values.getJSONObject(index);
                }
            }
            return null;
        }
    }

    synchronized void clear() {
        items.clear();
        sources.clear();
    }
}

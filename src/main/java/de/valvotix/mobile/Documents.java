/*
 * Checks names and relative paths and walks or builds document trees through Android's Storage
 * Access Framework. The tree helpers turn a tree URI into its root document, find a child by
 * display name, create missing path segments, and list a folder recursively into shared
 * collections. validate checks a JSON item description and calls itself for each nested file
 * entry. Every rejection is an IOException with a German message.
 */
package de.valvotix.mobile;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class Documents {
    static final String DIR = DocumentsContract.Document.MIME_TYPE_DIR;

    /**
     * Rejects empty names, "." and "..", names over 240 characters, names with a path separator, a
     * reserved punctuation character or a control character, and names ending in a dot or space.
     * For example "a." and "a/b" both throw.
     */
    static void safe(String name) throws IOException {
        if (name.isEmpty() || name.equals(".") || name.equals("..") || name.length() > 240
                || name.matches(".*[\\\\/:*?\"<>|\\p{Cntrl}].*") || name.endsWith(".") || name.endsWith(" "))
            throw new IOException("Unzulässiger Name: " + name);
    }

    static Uri root(Uri tree) {
        return DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
    }

    /**
     * Walks the children one by one and returns the first whose display name matches exactly,
     * case-sensitively. Returns null when nothing matches or the query gives no cursor.
     */
    static Uri child(ContentResolver r, Uri parent, String name) throws Exception {
        try (Cursor c = r.query(DocumentsContract.buildChildDocumentsUriUsingTree(
                parent, DocumentsContract.getDocumentId(parent)),
                new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME},
                null, null, null)) {
            while (c != null && c.moveToNext())
                if (name.equals(c.getString(1)))
                    return DocumentsContract.buildDocumentUriUsingTree(parent, c.getString(0));
        }
        return null;
    }

    /**
     * Any exception from the query is treated as the document being absent.
     */
    static boolean exists(ContentResolver r, Uri doc) {
        try (Cursor c = r.query(doc, new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID}, null, null, null)) {
            return c != null && c.moveToFirst();
        } catch (Exception ignored) {
            return false;
        }
    }

    static Uri path(ContentResolver r, Uri parent, String rel, boolean folder) throws Exception {
        // The -1 limit keeps empty segments, so "a//b" or a trailing slash reaches safe and
        // throws.
        String[] parts = rel.split("/", -1);
        for (int i = 0; i < parts.length; i++) {
            safe(parts[i]);
            boolean last = i == parts.length - 1;
            Uri next = child(r, parent, parts[i]);
            // An existing child is reused whatever its type. Only the last segment becomes an
            // octet-stream file, and only when folder is false. So "x/y.txt" with folder false
            // gives directory x and file y.txt.
            parent = next != null ? next : DocumentsContract.createDocument(r, parent,
                    last && !folder ? "application/octet-stream" : DIR, parts[i]);
            if (parent == null) throw new IOException("Ziel konnte nicht angelegt werden.");
        }
        return parent;
    }

    static String name(ContentResolver r, Uri uri) throws Exception {
        // The last path segment is the fallback when the query returns no row, and "Datei" is used
        // if that is null too. The chosen name must still pass safe.
        String name = uri.getLastPathSegment();
        try (Cursor c = r.query(uri, new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst()) name = c.getString(0);
        }
        if (name == null) name = "Datei";
        safe(name);
        return name;
    }

    /**
     * Depth-first listing where prefix is the parent's path plus a slash, empty at the top. files
     * and paths stay index-aligned.
     */
    static void scan(ContentResolver r, Uri root, String prefix, JSONArray directories,
                     List<Uri> files, List<String> paths) throws Exception {
        // seen is local to each call, so the case-only collision check covers one folder's direct
        // children.
        Set<String> seen = new HashSet<>();
        try (Cursor c = r.query(DocumentsContract.buildChildDocumentsUriUsingTree(
                root, DocumentsContract.getDocumentId(root)),
                new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                        DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null)) {
            if (c == null) throw new IOException("Ordner nicht lesbar.");
            while (c.moveToNext()) {
                String name = c.getString(1);
                safe(name);
                if (!seen.add(name.toLowerCase(Locale.ROOT)))
                    throw new IOException("Namen unterscheiden sich nur in Groß-/Kleinschreibung.");
                String path = prefix + name;
                Uri uri = DocumentsContract.buildDocumentUriUsingTree(root, c.getString(0));
                if (DIR.equals(c.getString(2))) {
                    directories.put(path);
                    // "a/b" splits into 2 segments. A folder path with more than 32 segments
                    // throws before recursing.
                    if (path.split("/").length > 32) throw new IOException("Ordner zu tief verschachtelt.");
                    scan(r, uri, path + "/", directories, files, paths);
                } else {
                    files.add(uri);
                    paths.add(path);
                }
                // The total counts every entry gathered so far across all recursion levels, since
                // the collections are shared.
                if (directories.length() + files.size() > 100000)
                    throw new IOException("Maximal 100.000 Einträge je Ordner.");
            }
        }
    }

    /**
     * A file item needs a 64-hex sha256 and a size from 0 to 32 GiB (2^35 bytes). A folder item
     * instead lists directories and nested file items.
     */
    static void validate(JSONObject item) throws Exception {
        safe(item.getString("name"));
        if (!item.getString("id").matches("[a-f0-9]{64}"))
            throw new IOException("Ungültige Inhaltskennung.");
        if (!item.optBoolean("folder")) {
            if (!item.getString("sha256").matches("[a-f0-9]{64}")) throw new IOException("Ungültige Prüfsumme.");
            long size = item.getLong("size");
            if (size < 0 || size > 34359738368L) throw new IOException("Datei zu groß.");
            return;
        }
        JSONArray directories = item.getJSONArray("directories");
        JSONArray files = item.getJSONArray("files");
        if (directories.length() + files.length() > 100000)
            throw new IOException("Ordner zu groß.");
        // folders keeps the original case for exact parent lookups, while paths holds lowercase
        // forms to catch case-only duplicates between directories and files.
        Set<String> folders = new HashSet<>();
        Set<String> paths = new HashSet<>();
        for (int i = 0; i < directories.length(); i++) {
            String path = directories.getString(i);
            validatePath(path);
            if (!paths.add(path.toLowerCase(Locale.ROOT))) throw new IOException("Doppelter Pfad.");
            folders.add(path);
        }
        for (int i = 0; i < files.length(); i++) {
            JSONObject child = files.getJSONObject(i);
            validate(child);
            String path = child.getString("path");
            validatePath(path);
            if (!paths.add(path.toLowerCase(Locale.ROOT))) throw new IOException("Doppelter Pfad.");
            int cut = path.lastIndexOf('/');
            // "a/b/c.txt" gives parent "a/b", which must be listed exactly. A top-level file has
            // an empty parent and passes.
            String parent = cut < 0 ? "" : path.substring(0, cut);
            if (!parent.isEmpty() && !folders.contains(parent)) throw new IOException("Übergeordneter Ordner fehlt.");
        }
        // Each listed folder's own parent must also be listed, so every ancestor chain is closed.
        for (String folder : folders) {
            int cut = folder.lastIndexOf('/');
            String parent = cut < 0 ? "" : folder.substring(0, cut);
            if (!parent.isEmpty() && !folders.contains(parent)) throw new IOException("Übergeordneter Ordner fehlt.");
        }
    }

    static void validatePath(String path) throws IOException {
        for (String part : path.split("/", -1)) safe(part);
        // The second split has no -1, so trailing empty parts are dropped from the count. Since
        // empty segments already threw above, this allows at most 33 segments.
        if (path.length() > 4096 || path.split("/").length > 33)
            throw new IOException("Pfad zu lang.");
    }
}

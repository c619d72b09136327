/*
 * Downloads shared files and folders into Android storage so that interrupted transfers can
 * resume, with each job's state kept in a JSON map that is written atomically after every step.
 * download looks up or creates the job. A folder is built inside a hidden ".part" directory
 * through DocumentsContract and then renamed, while a single file goes into a pending MediaStore
 * download entry. Both routes call fetch, which resumes from the target's current length with an
 * HTTP Range request and then checks the whole file against its SHA-256. stop may be called from
 * another thread; it sets pause and drops the active connection, so the next check or read fails.
 */
package de.valvotix.mobile;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Network;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.AtomicFile;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.function.Consumer;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class Downloads {
    final AtomicFile file; final ContentResolver resolver; final Context context;
    /**
     * jobs maps a job key to its state object; active holds the connection being read, so stop can
     * disconnect it.
     */
    JSONObject jobs; volatile HttpsURLConnection active; volatile boolean pause;
    /**
     * lastUri and lastMime describe the most recently finished target.
     */
    volatile String lastUri = "", lastMime = "application/octet-stream"; Consumer<String> progress = message -> {};
    Downloads(Context context) throws Exception { this(context, "downloads.json"); }
    Downloads(Context context, String name) throws Exception { this.context = context; resolver = context.getContentResolver();
        file = new AtomicFile(new File(context.getFilesDir(), name));
        // Only a missing file gives an empty map; unreadable JSON makes the constructor throw.
        try { jobs = new JSONObject(new String(file.readFully(), StandardCharsets.UTF_8)); } catch (FileNotFoundException none) { jobs = new JSONObject(); } }
    /**
     * The whole map is rewritten each time, and failWrite on error leaves the previously saved
     * file in place.
     */
    synchronized void save() throws Exception { FileOutputStream out = null; try { out = file.startWrite(); out.write(jobs.toString().getBytes(StandardCharsets.UTF_8)); file.finishWrite(out); } catch (Exception error) { if (out != null) file.failWrite(out); throw error; } }
    void stop() { pause = true; HttpsURLConnection current = active; if (current != null) current.disconnect(); }
    /**
     * Throws an IOException subtype, so download's catch records a pause like any other failure.
     */
    void check() throws IOException { if (pause || Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Pausiert. Mit Herunterladen fortsetzen."); }
    /**
     * The key hashes the item id together with the second argument, and a new job is saved at once
     * as paused.
     */
    JSONObject job(JSONObject item, String destination) throws Exception { String id = Link.hash((item.getString("id") + "|" + destination).getBytes(StandardCharsets.UTF_8)); JSONObject job = jobs.optJSONObject(id); if (job == null) { job = new JSONObject().put("state", "paused").put("name", item.getString("name")); jobs.put(id, job); save(); } return job; }

    /**
     * destination is passed as the key part, so the same item saved to two folders gets two
     * separate jobs.
     */
    void download(Link link, String requester, Network network, JSONObject item, String destination) throws Exception { Documents.validate(item); check();
        JSONObject job = job(item, destination);
        if (job.optString("state").equals("complete") && job.has("target")) { Uri target = Uri.parse(job.getString("target")); boolean present;
            // A file target counts as present only if it can still be opened for reading.
            if (item.optBoolean("folder")) { present = Documents.exists(resolver, target); } else { try { ParcelFileDescriptor descriptor = resolver.openFileDescriptor(target, "r"); present = descriptor != null; if (descriptor != null) descriptor.close(); } catch (FileNotFoundException error) { present = false; } }
            if (present) { lastUri = target.toString(); lastMime = item.optBoolean("folder") ? DocumentsContract.Document.MIME_TYPE_DIR : mime(item.getString("name")); progress.accept("Bereits vollständig vorhanden: " + item.getString("name")); return; }
            // A completed target that has vanished is forgotten, so the job starts over from
            // scratch.
            job.remove("target"); job.remove("root"); job.remove("phase"); }
        job.put("state", "working"); save();
        // Folders are assembled in a hidden ".part" directory and renamed to their final name once all files are in place.
        try { Uri target; if (item.optBoolean("folder")) { if (destination.isEmpty()) throw new IOException("Bitte einen Zielordner auswählen."); Uri selected = Documents.root(Uri.parse(destination)); String id = Link.hash(item.getString("id").getBytes(StandardCharsets.UTF_8));
                // A crash between the rename and the final save is detected here: if the final
                // name exists and the part directory is gone, the rename already happened.
                if (job.optString("phase").equals("committing")) { Uri committed = Documents.child(resolver, selected, job.getString("finalName")); if (committed != null && !Documents.exists(resolver, Uri.parse(job.getString("root")))) { job.put("target", committed.toString()).put("state", "complete"); save(); return; } }
                // Picks a free name by counting up; if "Fotos" and "Fotos (1)" exist, the result
                // is "Fotos (2)". It is stored once, so a resume keeps it.
                if (!job.has("root")) { String name = item.getString("name"), finalName = name; int number = 0; while (Documents.child(resolver, selected, finalName) != null) finalName = name + " (" + ++number + ")";
                    // The part name depends only on the item id, so an existing part directory is
                    // reused.
                    String part = ".valvotix-" + id + ".part"; Uri root = Documents.child(resolver, selected, part); if (root == null) root = DocumentsContract.createDocument(resolver, selected, DocumentsContract.Document.MIME_TYPE_DIR, part);
                    if (root == null) throw new IOException("Zwischenordner konnte nicht angelegt werden."); job.put("root", root.toString()).put("finalName", finalName); save(); }
                Uri root = Uri.parse(job.getString("root")); JSONArray directories = item.getJSONArray("directories");
                // Directories are created before any file, so empty ones appear as well.
                for (int index = 0; index < directories.length(); index++) Documents.path(resolver, root, directories.getString(index), true);
                JSONArray files = item.getJSONArray("files");
                // fetch skips bytes already on disk, so files finished earlier are only hashed
                // again.
                for (int index = 0; index < files.length(); index++) { check(); JSONObject child = files.getJSONObject(index); progress.accept((index + 1) + " / " + files.length() + " · " + child.getString("path")); fetch(link, requester, network, child, Documents.path(resolver, root, child.getString("path"), false)); }
                job.put("phase", "committing"); save(); Uri document = DocumentsContract.renameDocument(resolver, root, job.getString("finalName")); if (document == null) throw new IOException("Ordner konnte nicht abgeschlossen werden."); target = document; job.put("target", target.toString()); lastUri = target.toString(); lastMime = DocumentsContract.Document.MIME_TYPE_DIR; }
            else { if (job.has("target")) { target = Uri.parse(job.getString("target")); } else { String name = item.getString("name"); ContentValues values = new ContentValues(); values.put(MediaStore.Downloads.DISPLAY_NAME, name); values.put(MediaStore.Downloads.MIME_TYPE, mime(name)); values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/ValvoTixMobile"); values.put(MediaStore.Downloads.IS_PENDING, 1); target = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values); if (target == null) throw new IOException("Download konnte nicht angelegt werden."); job.put("target", target.toString()); save(); }
                // Clearing IS_PENDING publishes the file, and exactly one row must change.
                fetch(link, requester, network, item, target); ContentValues done = new ContentValues(); done.put(MediaStore.Downloads.IS_PENDING, 0); if (resolver.update(target, done, null, null) != 1) throw new IOException("Datei konnte nicht abgeschlossen werden."); lastUri = target.toString(); lastMime = mime(item.getString("name")); }
            job.put("state", "complete"); job.remove("error"); save(); progress.accept("Gespeichert: " + item.getString("name")); }
        catch (Exception error) { job.put("state", "paused").put("error", error.getClass().getSimpleName()); save(); throw error; } }

    /**
     * Example: "Bericht 2.PDF" gives extension "pdf" and so application/pdf; an unknown extension
     * falls back to application/octet-stream.
     */
    static String mime(String name) { String extension = MimeTypeMap.getFileExtensionFromUrl(name.replace(" ", "_")); String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT)); return type == null ? "application/octet-stream" : type; }

    void fetch(Link link, String requester, Network network, JSONObject item, Uri target) throws Exception {
        check(); long size = item.getLong("size");
        // The resume position is the target's current length; if it equals size, no request is
        // made and only verification runs.
        try (ParcelFileDescriptor descriptor = resolver.openFileDescriptor(target, "rw")) { if (descriptor == null) throw new IOException("Ziel ist nicht beschreibbar."); try (FileOutputStream output = new FileOutputStream(descriptor.getFileDescriptor())) { FileChannel disk = output.getChannel(); long position = disk.size(); if (position > size) throw new IOException("Zwischenstand passt nicht zur Datei."); if (position < size) { HttpsURLConnection connection = link.open("/file/" + item.getString("id"), requester, network); active = connection;
                    // If-Match carries the item id as an entity tag, and Range requests only the
                    // missing tail.
                    connection.setRequestProperty("If-Match", "\"" + item.getString("id") + "\""); if (position > 0) connection.setRequestProperty("Range", "bytes=" + position + "-");
                    // Example: at position 1000 with size 5000, a 206 with "bytes 1000-4999/5000"
                    // and a length of 4000 is required.
                    try { int code = connection.getResponseCode(); if (position > 0) { if (code != 206 || !("bytes " + position + "-" + (size - 1) + "/" + size).equals(connection.getHeaderField("Content-Range"))) throw new IOException("Zwischenstand passt nicht zur Quelle."); } else if (code != 200) throw new IOException("Datei derzeit nicht erreichbar (" + code + ")."); if (connection.getContentLengthLong() != size - position) throw new IOException("Quelldatei verändert.");
                        // Moves the channel so that writes continue at the resume offset.
                        disk.position(position); try { try (InputStream input = connection.getInputStream()) { byte[] buffer = new byte[128 * 1024]; int count; long current = position, shown = 0;
                            while ((count = input.read(buffer)) != -1) { check(); current += count; if (current > size) throw new IOException("Quelle liefert zu viele Daten."); output.write(buffer, 0, count);
                                // Progress is reported at most every 600 ms; because shown starts
                                // at 0, the first chunk is always reported.
                                if (System.currentTimeMillis() - shown > 600) { progress.accept(item.getString("name") + " · " + size(current) + " / " + size(size)); shown = System.currentTimeMillis(); } }
                            // Flushing and forcing in finally keeps whatever arrived on disk for
                            // the next resume, even after a failure.
                            if (current != size) throw new IOException("Verbindung unterbrochen. Teilbytes bleiben erhalten."); } } finally { output.flush(); disk.force(true); } } finally { connection.disconnect(); active = null; } } } }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // The whole file is hashed from its first byte, so resumed bytes are checked along with
        // new ones.
        try (InputStream input = resolver.openInputStream(target)) { if (input == null) throw new IOException("Datei nicht lesbar."); byte[] buffer = new byte[128 * 1024]; int count; while ((count = input.read(buffer)) != -1) { check(); digest.update(buffer, 0, count); } }
        // On a mismatch the written bytes stay in place, and the next attempt would only hash them
        // again.
        if (!Link.hex(digest.digest()).equals(item.getString("sha256"))) throw new IOException("Prüfsumme stimmt nicht. Quelle neu bereitstellen; beschädigten Zwischenstand im Downloadordner entfernen."); }
    /**
     * Locale.GERMANY gives a decimal comma: 2048 becomes "2 KB" and 1572864 becomes "1,5 MB".
     */
    static String size(long size) { if (size < 1024) return size + " B"; if (size < 1024 * 1024) return String.format(Locale.GERMANY, "%.0f KB", size / 1024.0); return String.format(Locale.GERMANY, "%.1f MB", size / (1024.0 * 1024)); } }

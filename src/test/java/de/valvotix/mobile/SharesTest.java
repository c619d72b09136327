package de.valvotix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import de.valvotix.mobile.stubs.FolderProvider;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SharesTest extends Phone {
    static final String HASH = "ab".repeat(32);

    static String refusal(JSONObject item) {
        try { Documents.validate(item); fail(item.toString()); return null; } catch (Exception e) { return e.getMessage(); }
    }

    static JSONObject folder(String directories, JSONObject... files) throws Exception {
        return new JSONObject().put("id", HASH).put("name", "Ordner").put("folder", true)
                .put("directories", new JSONArray(directories)).put("files", new JSONArray(files));
    }

    static JSONObject child(String path) throws Exception {
        return new JSONObject().put("id", HASH).put("name", "x").put("sha256", HASH).put("size", 1).put("path", path);
    }

    @Test public void unsafeNamesAreRefused() throws Exception {
        for (String bad : new String[]{"", ".", "..", "a/b", "a\\b", "a:b", "a?", "a\u0001", "Ende.", "Ende ", "x".repeat(241)})
            try { Documents.safe(bad); fail(bad); } catch (Exception e) { assertEquals("Unzulässiger Name: " + bad, e.getMessage()); }
        Documents.safe("Foto (1) – Ü.jpg");
    }

    @Test public void itemsWithBadHashesSizesOrPathsAreRefused() throws Exception {
        assertEquals("Ungültige Inhaltskennung.", refusal(child("a").put("id", "1234")));
        assertEquals("Ungültige Prüfsumme.", refusal(child("a").put("sha256", "XYZ")));
        assertEquals("Datei zu groß.", refusal(child("a").put("size", -1)));
        assertEquals("Übergeordneter Ordner fehlt.", refusal(folder("[]", child("a/b.txt"))));
        assertEquals("Übergeordneter Ordner fehlt.", refusal(folder("[\"a/b\"]")));
        assertEquals("Doppelter Pfad.", refusal(folder("[\"Bilder\"]", child("bilder"))));
        assertEquals("Unzulässiger Name: ", refusal(folder("[\"a\"]", child("a//b"))));
        Documents.validate(folder("[\"a\",\"a/b\"]", child("a/b/c.txt"), child("d.txt")));
    }

    @Test public void folderWithCaseOnlyDuplicatesLeavesNothingShared() throws Exception {
        Room room = new Room(app); other = room;
        file("Fall/Brief.txt", "1"); file("Fall/sub/brief.txt", "2");
        room.shares.add(FolderProvider.tree("Fall"), true);
        assertEquals(1, room.shares.catalog().getJSONArray("items").length());
        file("Doppelt/Brief.txt", "1"); file("Doppelt/BRIEF.txt", "2");
        try { room.shares.add(FolderProvider.tree("Doppelt"), true); fail(); }
        catch (Exception e) { assertEquals("Namen unterscheiden sich nur in Groß-/Kleinschreibung.", e.getMessage()); }
        assertEquals(1, room.shares.catalog().getJSONArray("items").length());
        assertEquals(null, room.shares.source(HASH));
    }
}

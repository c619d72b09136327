/*
 * Tests Downloads directly against the other phone's server, without the screen. Each test shares
 * one file, lets this phone join and be approved by the other phone, and downloads the catalog
 * item with no special network and an empty target. The tests cover a checksum mismatch that
 * leaves the job paused, a finished file that is not fetched again, and a deleted target that is
 * fetched anew.
 */
package de.valvotix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;

import de.valvotix.mobile.stubs.MediaStoreDownloads;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Downloads of this phone from the other phone's Server, as HubService drives them. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest extends Phone {
    static final String ME = ServerTest.ME;
    Downloads downloads; Link from;

    JSONObject shared(String name, String content) throws Exception {
        announce(); other.shares.add(file(name, content), false);
        from = other.link("127.0.0.1", "", "");
        // This phone's join is made and approved directly on the other room, with "Ich" as the
        // name.
        other.join(ServerTest.peer(ME, from.key), "Ich"); other.approve(true);
        downloads = new Downloads(app);
        return other.shares.catalog().getJSONArray("items").getJSONObject(0);
    }

    @Test public void checksumMismatchIsReportedAndTheJobPaused() throws Exception {
        // The item's sha256 is replaced by the hash of other bytes, so the check after the
        // transfer must fail.
        JSONObject item = shared("a.txt", "echt").put("sha256", Link.hash("falsch".getBytes()));
        try { downloads.download(from, ME, null, item, ""); fail(); }
        catch (Exception e) { assertTrue(e.getMessage(), e.getMessage().startsWith("Prüfsumme stimmt nicht.")); }
        assertEquals("paused", downloads.job(item, "").getString("state"));
    }

    @Test public void finishedTargetIsKeptAndAVanishedOneStartsOver() throws Exception {
        JSONObject item = shared("b.txt", "Inhalt");
        downloads.download(from, ME, null, item, "");
        String target = downloads.lastUri; File first = MediaStoreDownloads.file(Uri.parse(target));
        String[] said = {""}; downloads.progress = text -> said[0] = text;
        // The server's file request count shows whether a later run fetched anything.
        long asked = other.server.fileRequests;
        downloads.download(from, ME, null, item, "");
        assertEquals("Bereits vollständig vorhanden: b.txt", said[0]);
        assertEquals(asked, other.server.fileRequests);
        assertTrue(first.delete());
        downloads.download(from, ME, null, item, "");
        // Once the target file is deleted, the next run writes a new target and asks the server
        // exactly once more.
        assertTrue(!target.equals(downloads.lastUri) && other.server.fileRequests == asked + 1);
        assertEquals("Inhalt", Files.readString(MediaStoreDownloads.file(Uri.parse(downloads.lastUri)).toPath()));
    }
}

/*
 * Tests downloads end to end through the screen, with both phones paired. The first test saves a
 * file into the default download folder and needs a selection first. The second copies a folder
 * with a subfolder and an empty folder into a picked tree and remembers that tree for the next
 * picker. The third breaks and then pauses a large transfer, checking that each new run resumes
 * from the bytes already on disk and that the result matches byte for byte.
 */
package de.valvotix.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.DocumentsContract;
import android.widget.CheckBox;

import de.valvotix.mobile.stubs.FolderProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends Phone {
    /** Both phones paired; the other phone shares the given item, which this phone lists. */
    void offered(android.net.Uri item, boolean folder) throws Exception {
        // The item is shared after pairing, so it reaches this phone through HubService's polling
        // of the catalog.
        share(); paired(); other.shares.add(item, folder);
        until(() -> HubService.live.remote.length() == 1);
    }

    void tick(String name) {
        CheckBox box = find(CheckBox.class, name);
        // On failure the assertion message includes the whole screen text.
        assertTrue("Kein Eintrag " + name + " in " + screen(), box != null); box.performClick();
    }

    /**
     * Redraws the screen after tapping, then waits for the background download to finish.
     */
    void download() { tap("Auswahl herunterladen"); screen(); until(() -> !HubService.live.busy); }

    @Test public void tickedFileIsSavedIntoDownloadsAndNothingTickedAsksForAChoice() throws Exception {
        offered(file("Notiz.txt", "Guten Tag"), false);
        tap("Auswahl herunterladen");
        assertEquals("Zuerst Dateien auswählen", ShadowToast.getTextOfLatestToast());
        tick("Notiz.txt"); download();
        assertEquals("Gespeichert: Notiz.txt", status());
        assertEquals("Guten Tag", Files.readString(new File(storage, "Download/ValvoTixMobile/Notiz.txt").toPath()));
    }

    @Test public void tickedFolderIsBuiltInThePickedTargetAndTheTargetIsRemembered() throws Exception {
        // Builds Album with a nested file, a top-level file and the empty folder leer, plus an
        // empty target folder Ziel.
        file("Album/Sommer/a.jpg", "AAAA"); file("Album/b.txt", "BB"); new File(picker, "Album/leer").mkdirs(); new File(picker, "Ziel").mkdirs();
        offered(FolderProvider.tree("Album"), true);
        tick("Ordner: Album"); tap("Auswahl herunterladen");
        pick(24, new Intent().setData(FolderProvider.tree("Ziel"))); screen(); until(() -> !HubService.live.busy);
        assertEquals("Gespeichert: Album", status());
        assertEquals("AAAA", Files.readString(new File(picker, "Ziel/Album/Sommer/a.jpg").toPath()));
        assertEquals("BB", Files.readString(new File(picker, "Ziel/Album/b.txt").toPath()));
        assertTrue(new File(picker, "Ziel/Album/leer").isDirectory());
        // Ziel must contain nothing but the copied Album.
        assertEquals(1, new File(picker, "Ziel").list().length);
        tap("Auswahl herunterladen");
        assertEquals(FolderProvider.tree("Ziel"), shadowOf(activity).getNextStartedActivityForResult().intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI));
    }

    @Test public void brokenOrPausedDownloadResumesFromTheBytesOnDisk() throws Exception {
        // The 24 MiB of data (25,165,824 bytes) come from seed 7, so every run produces the same
        // bytes.
        byte[] data = new byte[24 << 20]; new Random(7).nextBytes(data);
        File source = new File(picker, "Film.bin"); Files.write(source.toPath(), data);
        offered(FolderProvider.document("Film.bin"), false);
        File saved = new File(storage, "Download/ValvoTixMobile/Film.bin");
        // The server breaks the stream after 1 MiB, so the saved part lies between 1 MiB and the
        // full size.
        other.server.faultAfter = 1 << 20; tick("Film.bin"); download();
        long broken = saved.length();
        assertTrue(broken + " B", broken >= 1 << 20 && broken < data.length);
        tap("Auswahl herunterladen"); screen(); tap("Download pausieren"); until(() -> !HubService.live.busy);
        assertEquals("Download pausiert. Mit Herunterladen fortsetzen.", status());
        download();
        assertEquals("Gespeichert: Film.bin", status());
        // An offset of at least the broken length shows the last request resumed instead of
        // starting at 0.
        assertTrue(other.server.lastOffset >= broken);
        assertArrayEquals(data, Files.readAllBytes(saved.toPath()));
        // Checking the connection after the downloads reports the catalog and does not mark a
        // download as running.
        tap("Verbindung prüfen"); until(() -> status().startsWith("Verbindung steht"));
        assertFalse(HubService.live.busy);
    }
}

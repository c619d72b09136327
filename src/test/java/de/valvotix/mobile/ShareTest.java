package de.valvotix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Intent;

import de.valvotix.mobile.stubs.FolderProvider;

import java.io.File;
import java.io.InputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareTest extends Phone {
    @Test public void pickedFilesAreHashedListedAndServedWithRanges() throws Exception {
        HubService live = share();
        assertFalse(shadowOf(live).isForegroundStopped()); assertTrue(shadowOf(live).getLastForegroundNotification() != null);
        Intent data = new Intent(); data.setClipData(ClipData.newRawUri("", file("a.txt", "Hallo")));
        data.getClipData().addItem(new ClipData.Item(file("b.txt", "Welt!!")));
        pick(21, data);
        until(() -> status().contains("2 Einträge bereitgestellt"));
        String screen = screen();
        assertTrue(screen, screen.contains("Von mir bereitgestellt") && screen.contains("a.txt · 5 B") && screen.contains("b.txt · 6 B"));
        paired();
        JSONArray items = ask("/catalog", null).getJSONArray("items");
        assertEquals(2, items.length());
        JSONObject first = items.getJSONObject(0);
        assertEquals(Link.hash("Hallo".getBytes()), first.getString("sha256"));
        HttpsURLConnection connection = ours().open("/file/" + first.getString("id"), other.id, null);
        connection.setRequestProperty("Range", "bytes=1-");
        assertEquals(206, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) { assertEquals("allo", new String(in.readAllBytes())); }
    }

    @Test public void pickedFolderBecomesOneItemAndABadNameIsRefused() throws Exception {
        share(); file("Fotos/Urlaub/x.jpg", "1"); file("Fotos/y.txt", "22"); new File(picker, "Fotos/leer").mkdirs();
        tap("Ganzen Ordner auswählen"); pick(22, new Intent().setData(FolderProvider.tree("Fotos")));
        until(() -> status().equals("Bereitgestellt."));
        JSONObject folder = HubService.live.room.shares.catalog().getJSONArray("items").getJSONObject(0);
        assertEquals("[\"Urlaub\",\"leer\"]", folder.getJSONArray("directories").toString());
        assertEquals("Urlaub/x.jpg", folder.getJSONArray("files").getJSONObject(0).getString("path"));
        assertTrue(screen().contains("▣  Fotos · 3 B"));
        new File(picker, "Ordner.").mkdirs();
        tap("Ganzen Ordner auswählen"); pick(22, new Intent().setData(FolderProvider.tree("Ordner.")));
        assertEquals("Noch nicht möglich", shadowOf(dialog()).getTitle().toString());
        assertEquals("Unzulässiger Name: Ordner.", shadowOf(dialog()).getMessage().toString());
    }

    @Test public void clearingTheShareEmptiesListAndCatalog() throws Exception {
        share(); pick(21, new Intent().setData(file("a.txt", "Hallo")));
        until(() -> screen().contains("a.txt · 5 B"));
        tap("Freigabe leeren");
        assertTrue(screen().contains("Nur ausgewählte Dateien werden freigegeben."));
        assertEquals(0, HubService.live.room.shares.catalog().getJSONArray("items").length());
    }

    @Test public void downloadsOpenTheirViewOrNameThePath() {
        tap("Downloads öffnen");
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(app).getNextStartedActivity().getAction());
        shadowOf(app).checkActivities(true);
        tap("Downloads öffnen");
        assertEquals("Dateimanager → Downloads → ValvoTixMobile", ShadowToast.getTextOfLatestToast());
    }
}

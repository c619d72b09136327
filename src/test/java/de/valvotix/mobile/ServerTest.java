package de.valvotix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The other phone's Server and Room, asked the way this phone's HubService and Downloads ask. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest extends Phone {
    static final String ME = "0123456789abcdef0123456789abcdef";

    Link served() throws Exception { return other.link("127.0.0.1", "", ""); }
    static Link peer(String id, String key) throws Exception { return new Link("127.0.0.1", 1, id, "ab".repeat(32), key, "", ""); }

    String refused(Link link, String path, String requester, JSONObject body) {
        try { Link.json(link, path, requester, null, body); fail(path); return null; } catch (Exception e) { return e.getMessage(); }
    }

    int code(String path, String range, String tag) throws Exception {
        HttpsURLConnection connection = served().open(path, ME, null);
        if (range != null) connection.setRequestProperty("Range", range);
        if (tag != null) connection.setRequestProperty("If-Match", tag);
        try { return connection.getResponseCode(); } finally { connection.disconnect(); }
    }

    @Test public void requestsNeedTheKeyAnApprovedPeerAndAMatchingJoin() throws Exception {
        announce(); Link served = served(), wrongKey = new Link("127.0.0.1", served.port, served.id, served.pin, Link.random(32), "", "");
        assertEquals("Verbindung beendet. Bitte neuen QR-Code scannen.", refused(wrongKey, "/catalog", ME, null));
        assertEquals("Am anderen Handy die Verbindung bestätigen.", refused(served, "/catalog", ME, null));
        JSONObject me = new JSONObject().put("link", new Link("127.0.0.1", 4711, ME, "ab".repeat(32), Link.random(32), "", "").uri());
        assertEquals("Am anderen Handy die Verbindung bestätigen.", refused(served, "/join", "fedcba9876543210fedcba9876543210", me));
        JSONObject elsewhere = new JSONObject().put("link", new Link("10.0.0.9", 4711, ME, "ab".repeat(32), Link.random(32), "", "").uri());
        assertEquals("Am anderen Handy die Verbindung bestätigen.", refused(served, "/join", ME, elsewhere));
        assertEquals("pending", Link.json(served, "/join", ME, null, me).getString("state")); other.approve(true);
        assertEquals(1, Link.json(served, "/catalog", ME, null, null).getInt("version"));
        assertEquals("Das andere Handy meldet Fehler 404.", refused(served, "/nichts", ME, null));
    }

    @Test public void filesAnswerRangesAndRefuseStaleTagsAndUnknownIds() throws Exception {
        announce(); other.shares.add(file("zehn.txt", "0123456789"), false);
        other.join(peer(ME, served().key), "Ich"); other.approve(true);
        String id = other.shares.catalog().getJSONArray("items").getJSONObject(0).getString("id"), tag = "\"" + id + "\"";
        assertEquals(404, code("/file/xyz", null, null));
        assertEquals(404, code("/file/" + "0".repeat(64), null, null));
        assertEquals(412, code("/file/" + id, null, "\"" + "0".repeat(64) + "\""));
        assertEquals(416, code("/file/" + id, "bytes=10-", tag));
        assertEquals(416, code("/file/" + id, "bytes=-5", tag));
        assertEquals(200, code("/file/" + id, null, tag));
        HttpsURLConnection connection = served().open("/file/" + id, ME, null);
        connection.setRequestProperty("Range", "bytes=2-4");
        assertEquals(206, connection.getResponseCode());
        assertEquals("bytes 2-4/10", connection.getHeaderField("Content-Range"));
        try (InputStream in = connection.getInputStream()) { assertEquals("234", new String(in.readAllBytes())); }
    }

    @Test public void roomKeepsOnePeerAndRemembersRefusals() throws Exception {
        announce(); String key = served().key;
        Link first = peer(ME, key), second = peer("fedcba9876543210fedcba9876543210", key);
        assertEquals("pending", other.join(first, "Erstes Handy"));
        assertEquals("busy", other.join(second, "Zweites Handy"));
        other.pendingAt -= 95_000;
        assertEquals("pending", other.join(second, "Zweites Handy"));
        other.approve(false);
        assertEquals("denied", other.join(second, "Zweites Handy"));
        assertEquals("pending", other.join(first, "Erstes Handy")); other.approve(true);
        assertEquals("accepted", other.join(first, "Erstes Handy"));
        assertEquals("busy", other.join(peer("00000000000000000000000000000000", key), "Drittes Handy"));
        assertEquals("denied", other.join(peer(ME, Link.random(32)), "Erstes Handy"));
        assertTrue(other.authorized("Bearer " + key, ME));
        other.close();
        assertEquals("ended", other.join(first, "Erstes Handy"));
        assertFalse(other.authorized("Bearer " + key, ME));
        java.security.KeyStore store = java.security.KeyStore.getInstance("AndroidKeyStore"); store.load(null);
        assertEquals(null, store.getCertificate(other.alias));
    }
}

/*
 * Tests Link. It checks which addresses count as local, that a link survives building and parsing,
 * that broken, foreign or unsafe codes are refused with the user text HubService.message gives,
 * and that a client pinned to one certificate refuses a server with another.
 */
package de.valvotix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.net.ssl.SSLException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LinkTest extends Phone {
    /**
     * Fixed values with the lengths a valid code carries: 32, 64 and 43 characters.
     */
    static final String ID = "0123456789abcdef0123456789abcdef", PIN = ID + ID, KEY = "A".repeat(43);
    static final String CODE = "directdropmobile://connect?v=1&host=10.0.0.2&port=4711&id=" + ID + "&fp=" + PIN + "&key=" + KEY;

    static void refused(String code, String message) {
        // A code passes only if parsing throws and the exception maps to the expected text.
        try { Link.parse(code); fail(code); } catch (Exception e) { assertEquals(code, message, HubService.message(e)); }
    }

    @Test public void onlyPrivateAddressesInCanonicalFormAreLocal() {
        // Only canonical private IPv4 addresses count. 172.16–172.31 are in, 172.15 and 172.32 are
        // out, and a leading zero, an octet of 256, three octets or a host name are all refused.
        for (String local : new String[]{"10.0.0.1", "127.0.0.1", "192.168.178.20", "172.16.0.1", "172.31.255.255"}) assertTrue(local, Link.local(local));
        for (String other : new String[]{"172.15.0.1", "172.32.0.1", "8.8.8.8", "192.0.2.2", "010.0.0.1", "10.0.0.256", "10.0.0", "localhost"}) assertFalse(other, Link.local(other));
    }

    @Test public void linkRoundTripKeepsWifiDataWithReservedCharacters() throws Exception {
        // Spaces, &, =, # and é in the SSID and password must survive the round trip.
        Link link = Link.parse(new Link("10.0.0.2", 4711, ID, PIN, KEY, "Café & WLAN=1", "pass word&=#1").uri());
        assertEquals("10.0.0.2|4711|" + ID + "|" + PIN + "|" + KEY + "|Café & WLAN=1|pass word&=#1",
                String.join("|", link.host, "" + link.port, link.id, link.pin, link.key, link.ssid, link.password));
        assertEquals("", Link.parse(CODE).ssid);
    }

    @Test public void foreignMalformedAndIncompleteCodesAreRefused() {
        refused("https://connect?v=1", "Bitte einen Direct-Drop-Mobile-QR-Code verwenden.");
        // Cases in order: a trailing fragment, a repeated v, a key without value, version 2, a
        // non-numeric port, port 70000 above 65535, a public host, a missing key, the short
        // password "kurz", and a code over length.
        refused(CODE + "#x", "Bitte einen Direct-Drop-Mobile-QR-Code verwenden.");
        refused(CODE + "&v=1", "Ungültiger Code.");
        refused(CODE + "&flag", "Ungültiger Code.");
        refused(CODE.replace("v=1", "v=2"), "Unbekannte Codeversion.");
        refused(CODE.replace("4711", "x"), "Ungültiger Code.");
        refused(CODE.replace("4711", "70000"), "Kein gültiger lokaler Direct-Drop-Mobile-Code.");
        refused(CODE.replace("10.0.0.2", "8.8.8.8"), "Kein gültiger lokaler Direct-Drop-Mobile-Code.");
        refused(CODE.replace("&key=" + KEY, ""), "Kein gültiger lokaler Direct-Drop-Mobile-Code.");
        refused(CODE + "&ssid=WLAN&password=kurz", "Ungültige WLAN-Daten.");
        refused(CODE + "&x=" + "y".repeat(4096), "Code zu lang.");
    }

    @Test public void pinnedClientRefusesAnotherCertificate() throws Exception {
        announce(); Room stranger = new Room(app);
        try {
            // The forged link copies the real port, id and key but pins the stranger room's
            // certificate, so the handshake must fail.
            Link real = other.link("127.0.0.1", "", ""), forged = new Link("127.0.0.1", real.port, real.id, stranger.pin, real.key, "", "");
            Link.json(forged, "/catalog", ID, null, null); fail();
        } catch (SSLException e) {
            assertEquals("Sichere Verbindung fehlgeschlagen. QR-Code neu scannen.", HubService.message(e));
        } finally { stranger.close(); }
    }
}

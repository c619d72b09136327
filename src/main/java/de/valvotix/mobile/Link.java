/*
 * Link holds one peer's connection data from a QR code: the constructor checks it, uri() writes it
 * as a directdropmobile link and parse() reads such a link back through the same constructor
 * checks. open() builds an HTTPS connection that trusts the server only if the SHA-256 of its leaf
 * certificate equals pin, and it adds the key as a bearer token. The static json() sends an
 * optional JSON body over that connection, maps status codes to messages and reads the JSON reply.
 * All fields are final, so a Link never changes after it is built.
 */
package de.valvotix.mobile;

import android.net.Network;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

final class Link {
    final String host;
    final int port;
    final String id;
    final String pin;
    final String key;
    final String ssid;
    final String password;

    Link(String host, int port, String id, String pin, String key, String ssid, String password)
            throws IOException {
        // The id must be 32 lowercase hex characters and the pin 64, which is the length of hash()
        // output. The key must be 43 URL-safe Base64 characters, which is the length random(32)
        // produces.
        if (!local(host) || port < 1 || port > 65535 || !id.matches("[a-f0-9]{32}") ||
                !pin.matches("[a-f0-9]{64}") || !key.matches("[A-Za-z0-9_-]{43}")) {
            throw new IOException("Kein gültiger lokaler Direct-Drop-Mobile-Code.");
        }
        // An empty ssid means no WLAN data, so the password length check applies only when an ssid
        // is given.
        if (ssid.length() > 32 || password.length() > 63 ||
                (!ssid.isEmpty() && password.length() < 8)) {
            throw new IOException("Ungültige WLAN-Daten.");
        }
        this.host = host;
        this.port = port;
        this.id = id;
        this.pin = pin;
        this.key = key;
        this.ssid = ssid;
        this.password = password;
    }

    // Akzeptiert nur private IPv4-Adressen und Loopback in kanonischer Schreibweise.
    static boolean local(String input) {
        // The regex guarantees exactly four digit groups, so the split always yields four parts
        // and parseInt cannot fail.
        if (!input.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}")) return false;
        String[] parts = input.split("\\.");
        int[] value = new int[4];
        for (int index = 0; index < 4; index++) {
            int part = Integer.parseInt(parts[index]);
            value[index] = part;
            // The round trip through toString rejects leading zeros: "010" parses to 10 but prints
            // as "10", so the check fails. It also rejects "256".
            if (part > 255 || !parts[index].equals(Integer.toString(part))) return false;
        }
        // This accepts 10/8, 127/8, 192.168/16 and 172.16 through 172.31. All other addresses,
        // including public ones, are rejected.
        return value[0] == 10 || value[0] == 127 ||
                (value[0] == 192 && value[1] == 168) ||
                (value[0] == 172 && value[1] >= 16 && value[1] <= 31);
    }

    static String hash(byte[] data) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    static String hex(byte[] data) {
        StringBuilder output = new StringBuilder();
        for (byte value : data)
            output.append(String.format(Locale.ROOT, "%02x", value & 255));
        return output.toString();
    }

    static String random(int bytes) {
        byte[] value = new byte[bytes];
        new SecureRandom().nextBytes(value);
        // 32 bytes encode to 43 characters without padding, which matches the key pattern in the
        // constructor.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    static String encode(String input) {
        return Uri.encode(input);
    }

    /**
     * The constructor limits host, port, id, pin and key to characters that need no escaping, so
     * only ssid and password are encoded. The WLAN parameters are left out for an empty ssid, and
     * parse() reads them back as empty defaults.
     */
    String uri() {
        return "directdropmobile://connect?v=1&host=" + host + "&port=" + port +
                "&id=" + id + "&fp=" + pin + "&key=" + key +
                (ssid.isEmpty() ? "" :
                        "&ssid=" + encode(ssid) + "&password=" + encode(password));
    }

    static Link parse(String input) throws Exception {
        // The length is checked before URI parsing to bound the work done on scanned input.
        if (input.length() > 4096) throw new IOException("Code zu lang.");
        URI uri = new URI(input.trim());
        if (!"directdropmobile".equals(uri.getScheme()) || !"connect".equals(uri.getHost()) ||
                uri.getFragment() != null) {
            throw new IOException("Bitte einen Direct-Drop-Mobile-QR-Code verwenden.");
        }
        Map<String, String> values = new HashMap<>();
        // The raw query is split before decoding, so an encoded & or = inside the ssid or password
        // stays within its field.
        for (String field : uri.getRawQuery().split("&")) {
            String[] part = field.split("=", 2);
            // A field without "=" is rejected. put returning a previous value exposes a repeated
            // key, which is rejected too.
            if (part.length != 2 || values.put(part[0],
                    URLDecoder.decode(part[1], "UTF-8")) != null) {
                throw new IOException("Ungültiger Code.");
            }
        }
        if (!"1".equals(values.get("v"))) throw new IOException("Unbekannte Codeversion.");
        // Missing fields become "" or port 0, which the constructor then rejects. A non-numeric
        // port throws NumberFormatException from parseInt.
        return new Link(values.getOrDefault("host", ""),
                Integer.parseInt(values.getOrDefault("port", "0")),
                values.getOrDefault("id", ""), values.getOrDefault("fp", ""),
                values.getOrDefault("key", ""),
                values.getOrDefault("ssid", ""), values.getOrDefault("password", ""));
    }

    JSONObject json() throws Exception {
        return new JSONObject().put("link", uri());
    }

    HttpsURLConnection open(String path, String requester, Network network)
            throws Exception {
        URL url = new URL("https", host, port, path);
        // With no Network the connection bypasses any proxy. Otherwise it is bound to the given
        // network.
        HttpsURLConnection connection = (HttpsURLConnection) (network == null ?
                url.openConnection(Proxy.NO_PROXY) : network.openConnection(url));
        // Authentizität wird anhand des im QR-Code übermittelten
        // Zertifikatsfingerabdrucks geprüft, nicht über ein CA-Zertifikat.
        TrustManager[] trust = new TrustManager[] {new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String type)
                    throws CertificateException { throw new CertificateException(); }
            public void checkServerTrusted(X509Certificate[] chain, String type)
                    throws CertificateException {
                try {
                    // Trust rests only on the leaf certificate's SHA-256 matching pin. Any
                    // failure, including a hashing error, becomes a CertificateException.
                    if (chain.length == 0 || !hash(chain[0].getEncoded()).equals(pin))
                        throw new Exception();
                } catch (Exception error) {
                    throw new CertificateException("QR-Code passt nicht zum Zertifikat.");
                }
            }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }};
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust, new SecureRandom());
        connection.setSSLSocketFactory(context.getSocketFactory());
        // The host name must equal host exactly, and the pin is checked again against the
        // session's peer certificate.
        connection.setHostnameVerifier((name, session) -> {
            try {
                return name.equals(host) &&
                        hash(session.getPeerCertificates()[0].getEncoded()).equals(pin);
            } catch (Exception error) {
                return false;
            }
        });
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(20000);
        // A redirect is returned as its own status code, which json() reports as an error because
        // only 200 and 202 pass.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Authorization", "Bearer " + key);
        connection.setRequestProperty("X-Peer-ID", requester);
        return connection;
    }

    static JSONObject json(Link link, String path, String requester, Network network,
                           JSONObject body) throws Exception {
        HttpsURLConnection connection = link.open(path, requester, network);
        try {
            // Without a body the request keeps the default GET method.
            if (body != null) {
                byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                // A fixed length sends the body without chunking and without buffering the whole
                // request.
                connection.setFixedLengthStreamingMode(data.length);
                try (OutputStream out = connection.getOutputStream()) { out.write(data); }
            }
            int code = connection.getResponseCode();
            // HTTP-Statuscodes des anderen Handys in Meldungen übersetzen.
            if (code == 403)
                throw new IOException("Am anderen Handy die Verbindung bestätigen.");
            if (code == 401)
                throw new IOException("Verbindung beendet. Bitte neuen QR-Code scannen.");
            // A 202 response is accepted like 200, and its body must also be JSON.
            if (code != 200 && code != 202)
                throw new IOException("Das andere Handy meldet Fehler " + code + '.');
            try (InputStream in = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) != -1;) {
                    // The limit of 16 MiB (16777216 bytes) is checked before each write, so the
                    // buffer never grows past it.
                    if (output.size() + read > 16 * 1024 * 1024)
                        throw new IOException("Antwort zu groß.");
                    output.write(buffer, 0, read);
                }
                // The reply must be one JSON object; an empty body makes the JSONObject
                // constructor throw.
                return new JSONObject(output.toString("UTF-8"));
            }
        } finally { connection.disconnect(); }
    }
}

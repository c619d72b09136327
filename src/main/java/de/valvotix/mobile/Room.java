/*
 * Runs one sharing session that pairs this device with a single peer over TLS. The constructor
 * creates a fresh EC key pair and self-signed certificate in the Android keystore. It derives the
 * certificate pin from that certificate, builds an SSLContext that presents only this certificate,
 * and then starts the Server. Incoming Links go through join, approve or trust, which move a link
 * between pending, denied and approved under the room's monitor. Requests are then checked with
 * authorized. close ends the room for good, stops the server, clears shares and deletes the
 * keystore entry.
 */
package de.valvotix.mobile;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.math.BigInteger;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.security.auth.x500.X500Principal;

final class Room implements AutoCloseable {
    /**
     * A 32-character hex id; it also names the keystore alias, so each room has its own key entry.
     */
    final String id = UUID.randomUUID().toString().replace("-", "");
    final String key = Link.random(32), alias = "ddm-" + id, pin;
    final Shares shares;
    final SSLContext tls;
    /**
     * pending, peer, approved and ended are volatile because authorized reads them without taking
     * the lock; an empty approved means no peer has been accepted yet.
     */
    Server server; volatile Link pending, peer; volatile String pendingName = "", approved = "";
    /**
     * denied is only touched inside synchronized join and approve, so the room's monitor guards
     * it.
     */
    volatile long pendingAt; volatile boolean ended; final Set<String> denied = new HashSet<>();
    Runnable changed = () -> {}, onRemoteEnd = () -> {};

    Room(Context context) throws Exception {
        shares = new Shares(context);
        KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
        long now = System.currentTimeMillis();
        // The certificate is valid from one day before now (86400000 ms) until 366 days after
        // (31622400000 ms), so small clock differences between devices don't reject it.
        generator.initialize(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
            .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_NONE, KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
            .setCertificateSubject(new X500Principal("CN=Direct Drop Mobile"))
            .setCertificateSerialNumber(new BigInteger(100, new SecureRandom()))
            .setCertificateNotBefore(new Date(now - 86400000L)).setCertificateNotAfter(new Date(now + 31622400000L)).build());
        generator.generateKeyPair();
        KeyStore store = KeyStore.getInstance("AndroidKeyStore"); store.load(null);
        // The pin comes from the certificate's encoded bytes; join later compares it against the
        // pin a reconnecting peer presents.
        X509Certificate certificate = (X509Certificate) store.getCertificate(alias); pin = Link.hash(certificate.getEncoded());
        KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) store.getEntry(alias, null);
        // Serves only the room's keystore certificate, and only for EC server handshakes.
        X509ExtendedKeyManager keyManager = new X509ExtendedKeyManager() {
            public String[] getClientAliases(String type, Principal[] issuers) { return null; }
            public String chooseClientAlias(String[] types, Principal[] issuers, Socket socket) { return null; }
            // Only EC key types get the alias, since the keystore key is EC and cannot serve RSA
            // suites.
            public String[] getServerAliases(String type, Principal[] issuers) { return type.startsWith("EC") ? new String[]{alias} : null; }
            public String chooseServerAlias(String type, Principal[] issuers, Socket socket) { return type.startsWith("EC") ? alias : null; }
            public X509Certificate[] getCertificateChain(String aliasName) { return aliasName.equals(alias) ? new X509Certificate[]{certificate} : null; }
            public PrivateKey getPrivateKey(String aliasName) { return aliasName.equals(alias) ? entry.getPrivateKey() : null; }
            // Engine-based handshakes reuse the socket logic, which ignores the socket anyway.
            public String chooseEngineServerAlias(String type, Principal[] issuers, SSLEngine engine) { return chooseServerAlias(type, issuers, null); }
            public String chooseEngineClientAlias(String[] types, Principal[] issuers, SSLEngine engine) { return null; }
        };
        tls = SSLContext.getInstance("TLS"); tls.init(new KeyManager[]{keyManager}, null, new SecureRandom());
        // Runs last so every final field, including tls and pin, is assigned before the room is
        // handed to Server.
        server = new Server(this, context); server.start();
    }

    Link link(String address, String ssid, String password) throws Exception {
        return new Link(address, server.port(), id, pin, key, ssid, password);
    }

    /**
     * Returns a status word, checked in this order: ended, denied, a returning approved peer, busy
     * or pending. An approved id may reconnect only if both pin and key match the stored peer. A
     * new caller is refused while another peer is approved. A new caller is also refused while a
     * different pending request is younger than 90 s. Example: pending at t, a second id at t+30 s
     * gets "busy", but at t+95 s it replaces the stale request.
     */
    synchronized String join(Link link, String name) {
        if (ended) return "ended";
        if (denied.contains(link.id)) return "denied";
        if (link.id.equals(approved)) {
            if (peer == null || !constant(peer.pin, link.pin) || !constant(peer.key, link.key)) return "denied";
            peer = link; return "accepted";
        }
        if (!approved.isEmpty()) return "busy";
        if (pending != null && System.currentTimeMillis() - pendingAt < 90_000 && !pending.id.equals(link.id)) return "busy";
        // The display name is cut to 60 characters; the same id joining again just refreshes the
        // timestamp.
        pending = link; pendingName = name.length() > 60 ? name.substring(0, 60) : name; pendingAt = System.currentTimeMillis();
        changed.run(); return "pending";
    }

    synchronized void approve(boolean accepted) {
        if (pending == null) return;
        // A refusal is remembered for the room's lifetime, so that id gets "denied" on every later
        // join.
        if (accepted) { peer = pending; approved = peer.id; } else denied.add(pending.id);
        pending = null; changed.run();
    }

    /**
     * Sets the peer directly, skipping the pending, denied and busy checks in join.
     */
    synchronized void trust(Link link) { peer = link; approved = link.id; }

    boolean authorized(String authorization, String peerId) {
        // The isEmpty check keeps an empty peerId from matching a room with no approved peer.
        return !ended && approved.equals(peerId) && !approved.isEmpty() && constant("Bearer " + key, authorization);
    }

    static boolean constant(String a, String b) {
        // A null b yields false; the UTF-8 bytes are compared with MessageDigest.isEqual, whose
        // running time doesn't depend on where the bytes first differ.
        return b != null && MessageDigest.isEqual(a.getBytes(StandardCharsets.UTF_8), b.getBytes(StandardCharsets.UTF_8));
    }

    @Override public void close() {
        // The ended flag makes close idempotent and makes join and authorized refuse everything
        // afterwards.
        if (ended) return; ended = true; server.close(); shares.clear(); peer = null; pending = null; approved = "";
        // Keystore deletion failures are ignored so close still completes.
        try { KeyStore store = KeyStore.getInstance("AndroidKeyStore"); store.load(null); store.deleteEntry(alias); } catch (Exception ignored) {}
    }
}

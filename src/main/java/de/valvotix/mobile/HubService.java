/*
 * The foreground service that carries one session while the screen comes and goes. It makes the
 * Room off the main thread, shows the status line in its notification and does the session's long
 * work on background threads: hashing shared files, joining another phone, following its catalog
 * and downloading from it. MainActivity reads and drives the running instance through live.
 */
package de.valvotix.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HubService extends Service {
    /**
     * The running instance, or null. onCreate sets it first and end clears it first. say, the
     * follow loop and end compare against it, so an ended instance stops posting notifications,
     * polling and tearing down twice.
     */
    static volatile HubService live;
    /**
     * The last text given to say and the text of the notification. Background threads write it and
     * the activity reads it, hence volatile.
     */
    volatile String status = "Geschützte lokale Sitzung wird vorbereitet …";
    /**
     * Stays null until the background thread started in onCreate has built the Room.
     */
    volatile Room room;
    /**
     * busy: a download runs; connected: a peer is approved on either side; joining: this phone
     * waits for another phone to accept its join.
     */
    volatile boolean busy, connected, joining, following;
    /**
     * This phone's own local-only hotspot, empty without one.
     */
    volatile String ssid = "", password = "";
    /**
     * The peer's catalog items from the last successful /catalog read. refresh replaces the whole
     * array rather than changing it in place, so a reader gets either the old list or the new one.
     */
    volatile JSONArray remote = new JSONArray();
    /**
     * The Wi-Fi network joined for a link with an SSID; null sends requests the usual way.
     */
    volatile Network network;
    /**
     * Built in the same background step as room, so it is null until then; end checks for that.
     */
    Downloads downloads;
    /**
     * Set when the hotspot starts, cleared when it stops, and closed by end on the main thread.
     */
    WifiManager.LocalOnlyHotspotReservation hotspot;
    /**
     * The callback of the last Wi-Fi request made by joinWifi; end unregisters it.
     */
    ConnectivityManager.NetworkCallback wifi;
    /**
     * The phone this one asked to join, and the body that announced it, kept for retry.
     */
    volatile Link target; volatile JSONObject announce;
    /**
     * Hotspot callbacks are delivered on this handler, and end posts its teardown to it.
     */
    final Handler main = new Handler(Looper.getMainLooper());

    /**
     * The channel must exist before startForeground posts a notification on it. live is set before
     * any background work, so that work's say calls already update the notification.
     */
    @Override public void onCreate() {
        super.onCreate(); live = this;
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel("session", "Sitzung", NotificationManager.IMPORTANCE_LOW));
        startForeground(1, notification());
        // The Room constructor does key and TLS work, so it runs off the main thread.
        background(() -> { try {
            Room made = new Room(this);
            // connected is derived each time: it is true while the room has at least one approved
            // peer. A pending join also changes the status line.
            made.changed = () -> {
                connected = !made.approved.isEmpty();
                if (made.pending != null) say("„" + made.pendingName + "“ möchte sich verbinden.");
            };
            // The peer already ended, so end is called without sending /end back.
            made.onRemoteEnd = () -> end(false);
            downloads = new Downloads(this); downloads.progress = this::say;
            // room is assigned only after its callbacks and downloads are set. Because room is
            // volatile, any thread that sees it non-null also sees downloads.
            room = made; say("Bereit. Dateien bereitstellen oder Handy verbinden.");
        } catch (Exception e) { say("Sitzung konnte nicht starten: " + message(e)); } });
    }

    /**
     * After the process is killed, the system does not recreate the service; a new session starts
     * only through the app.
     */
    @Override public int onStartCommand(Intent intent, int flags, int id) { return START_NOT_STICKY; }
    /**
     * Not bindable; the activity reaches the instance through live.
     */
    @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * Rebuilt on every status change from the current status. Tapping it opens MainActivity with
     * an immutable PendingIntent.
     */
    Notification notification() {
        return new Notification.Builder(this, "session").setSmallIcon(getApplicationInfo().icon)
                .setContentTitle("Direct Drop Mobile").setContentText(status).setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                        PendingIntent.FLAG_IMMUTABLE)).build();
    }

    /**
     * After end has cleared live, late messages from background threads only change status and do
     * not post the removed notification again.
     */
    void say(String text) {
        status = text;
        if (live == this) getSystemService(NotificationManager.class).notify(1, notification());
    }

    /**
     * Each call starts its own thread, so separate tasks run with no ordering between them.
     */
    void background(Runnable work) { new Thread(work, "ValvoTix-Hub").start(); }

    /**
     * Local IPv4 addresses of up, non-loopback interfaces that Link.local accepts: the Wi-Fi and
     * this phone's own hotspot.
     */
    List<String> addresses() {
        List<String> found = new ArrayList<>();
        try {
            for (NetworkInterface face : Collections.list(NetworkInterface.getNetworkInterfaces()))
                if (face.isUp() && !face.isLoopback())
                    for (InetAddress address : Collections.list(face.getInetAddresses()))
                        if (address instanceof Inet4Address && Link.local(address.getHostAddress()))
                            found.add(address.getHostAddress());
        } catch (Exception ignored) { }
        return found;
    }

    /**
     * Names are checked at once, so a bad name reaches the caller; hashing runs in the background.
     */
    void add(List<Uri> uris, boolean folder) throws Exception {
        // Reading each name makes an unreadable or invalid document throw here, before the status
        // changes. A folder is checked through its tree's root document.
        for (Uri uri : uris) Documents.name(getContentResolver(), folder ? Documents.root(uri) : uri);
        say("Wird geprüft …");
        background(() -> { try {
            // Items are added one after another; the first failure stops the rest, and the earlier
            // items stay shared.
            for (Uri uri : uris) room.shares.add(uri, folder);
            // For example, three URIs give "3 Einträge bereitgestellt.".
            say(uris.size() == 1 ? "Bereitgestellt." : uris.size() + " Einträge bereitgestellt.");
        } catch (Exception e) { say(message(e)); } });
    }

    void approve(boolean accepted) {
        // connected is read after room.approve, so the status and the start of follow reflect the
        // flag as it stands after the decision.
        room.approve(accepted);
        if (connected) { say("Verbunden."); follow(); } else say("Anfrage abgelehnt.");
    }

    /**
     * Reads the peer's catalog while connected, so remote stays current.
     */
    void follow() {
        // The flag is set before the thread starts, so a second call in the meantime returns, and
        // only one polling loop runs per flag cycle.
        if (following) return; following = true;
        // Polls every 2 s while connected and this instance is still live. refresh catches its own
        // errors, so a failed read does not stop the loop. finally clears the flag so a later
        // follow can start again.
        background(() -> { try { while (connected && live == this) { refresh(); Thread.sleep(2000); } }
            catch (InterruptedException ignored) { } finally { following = false; } });
    }

    /**
     * Returns true when the catalog was read. The status changes only when the item list's JSON
     * text differs from the last one and no download is running, so download progress lines are
     * not overwritten. On failure remote keeps its old items.
     */
    boolean refresh() {
        try {
            JSONArray items = Link.json(room.peer, "/catalog", room.id, network, null).getJSONArray("items");
            if (!busy && !items.toString().equals(remote.toString()))
                say("Verbunden · " + items.length() + " Einträge vom anderen Handy.");
            remote = items; return true;
        } catch (Exception e) { if (!busy && connected) say(message(e)); return false; }
    }

    void connect(Link link) {
        // joining and target are set before the thread starts, so retry sees the attempt at once.
        joining = true; target = link; say("Verbinde …");
        background(() -> { try {
            // A link with an SSID first joins that Wi-Fi, and every request then goes over it.
            if (!link.ssid.isEmpty()) network = joinWifi(link);
            String own;
            // Connecting a UDP socket sends nothing; it only makes the system choose a route. The
            // chosen local address is the one the peer can reach this phone at. Binding to the
            // joined network makes that address lie on that Wi-Fi.
            try (DatagramSocket probe = new DatagramSocket()) {
                if (network != null) network.bindSocket(probe);
                probe.connect(InetAddress.getByName(link.host), link.port);
                own = probe.getLocalAddress().getHostAddress();
            }
            // The announcement carries this phone's own link, including its hotspot SSID and
            // password if one is open, and the device model as its name. It is kept for retry.
            announce = new JSONObject().put("link", room.link(own, ssid, password).uri()).put("name", Build.MODEL);
            // Polls until the other phone decides, end clears joining, or the room ends.
            while (joining && !room.ended) {
                String state = Link.json(link, "/join", room.id, network, announce).getString("state");
                if (state.equals("accepted")) {
                    room.trust(link); connected = true; joining = false; say("Verbunden."); follow(); return;
                }
                // Any final answer other than acceptance ends the attempt; for example "denied"
                // shows "Das andere Handy hat abgelehnt.".
                if (!state.equals("pending")) { say(state(state)); return; }
                // While still pending, the waiting text is shown and the join is asked again after
                // 1.5 s.
                say(state(state)); Thread.sleep(1500);
            }
        } catch (Exception e) { say(message(e)); } finally { joining = false; } });
    }

    /**
     * Any state not listed, including an unexpected one, is reported as the other phone having
     * ended the session.
     */
    static String state(String state) {
        switch (state) {
            case "pending": return "Warte auf Bestätigung am anderen Handy …";
            case "accepted": return "Verbunden.";
            case "denied": return "Das andere Handy hat abgelehnt.";
            case "busy": return "Das andere Handy ist schon verbunden.";
            default: return "Das andere Handy hat die Sitzung beendet.";
        }
    }

    /**
     * Blocks the calling thread for up to 60 s, so connect calls it from a background thread. The
     * request asks for that SSID without requiring internet access. The callback is kept in wifi
     * so end can release it. If the network is unavailable or the wait times out, the IOException
     * thrown has its own German text, which message passes through unchanged.
     */
    Network joinWifi(Link link) throws Exception {
        say("Verbinde mit WLAN „" + link.ssid + "“ …");
        CompletableFuture<Network> found = new CompletableFuture<>();
        wifi = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network available) { found.complete(available); }
            @Override public void onUnavailable() { found.completeExceptionally(new IOException("WLAN „" + link.ssid + "“ nicht erreichbar.")); }
        };
        getSystemService(ConnectivityManager.class).requestNetwork(new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(new WifiNetworkSpecifier.Builder().setSsid(link.ssid)
                        .setWpa2Passphrase(link.password).build()).build(), wifi);
        try { return found.get(60, TimeUnit.SECONDS); }
        catch (ExecutionException e) { throw (Exception) e.getCause(); }
        catch (java.util.concurrent.TimeoutException e) { throw new IOException("WLAN „" + link.ssid + "“ nicht erreichbar."); }
    }

    /**
     * Returns at once; ssid and password stay empty until onStarted runs on the main handler. From
     * API 30 the name and passphrase come from SoftApConfiguration, before that from
     * WifiConfiguration. onStopped empties them again, so later links no longer carry them.
     * onFailed shows the raw reason number.
     */
    void openHotspot() {
        say("Eigenes WLAN wird eröffnet …");
        try {
            getSystemService(WifiManager.class).startLocalOnlyHotspot(new WifiManager.LocalOnlyHotspotCallback() {
                @Override public void onStarted(WifiManager.LocalOnlyHotspotReservation reservation) {
                    hotspot = reservation;
                    if (Build.VERSION.SDK_INT >= 30) {
                        SoftApConfiguration config = reservation.getSoftApConfiguration();
                        password = config.getPassphrase(); ssid = config.getSsid();
                    } else {
                        password = reservation.getWifiConfiguration().preSharedKey; ssid = reservation.getWifiConfiguration().SSID;
                    }
                    say("Eigenes WLAN offen: " + ssid);
                }
                @Override public void onStopped() { ssid = ""; password = ""; hotspot = null; say("Eigenes WLAN geschlossen."); }
                @Override public void onFailed(int reason) { say("Eigenes WLAN nicht möglich (Fehler " + reason + ")."); }
            }, main);
        } catch (Exception e) { say("Eigenes WLAN nicht möglich: " + message(e)); }
    }

    void download(List<JSONObject> items, String treeUri) {
        // busy is set before the thread starts, so the screen shows the download at once. Clearing
        // pause lets a new run proceed after an earlier pause.
        busy = true; downloads.pause = false;
        background(() -> { try {
            // Items download one after another; an exception stops the remaining ones. If pause
            // was set by then, the exception is reported as a pause rather than as an error.
            for (JSONObject item : items) downloads.download(room.peer, room.id, network, item, treeUri);
        } catch (Exception e) { say(downloads.pause ? "Download pausiert. Mit Herunterladen fortsetzen." : message(e)); }
        finally { busy = false; } });
    }

    void pause() { downloads.stop(); }

    /**
     * Checks the connection again: the join while joining, the catalog while connected.
     */
    void retry() {
        // Joining is checked before connected, so an unfinished join is asked about first.
        background(() -> { try {
            // This asks /join once more with the saved announcement and only shows the answer;
            // completing the join stays with the loop in connect.
            if (joining && target != null) say(state(Link.json(target, "/join", room.id, network, announce).getString("state")));
            else if (connected) { if (refresh()) say("Verbindung steht · " + remote.length() + " Einträge vom anderen Handy."); }
            else say("Noch kein Handy verbunden. Code scannen oder Link einfügen.");
        } catch (Exception e) { say(message(e)); } });
    }

    /**
     * Ends the session: tells the peer when notify is set, closes the room, the hotspot and the
     * Wi-Fi request, and stops the service.
     */
    void end(boolean notify) {
        // Runs at most once per instance: the first call clears live.
        if (live != this) return;
        // Clearing these first ends the follow and join loops at their next check.
        live = null; connected = false; joining = false;
        // The room, peer and network are copied into locals because the background and main-thread
        // steps below run later, after fields may have changed.
        Room current = room; Link peer = current == null ? null : current.peer; Network used = network;
        if (downloads != null) downloads.stop();
        // Network I/O stays off the calling thread. /end is sent before the room closes, and a
        // failed send is ignored so the room is still closed.
        background(() -> {
            if (notify && peer != null) try { Link.json(peer, "/end", current.id, used, new JSONObject()); } catch (Exception ignored) { }
            if (current != null) current.close();
        });
        // The hotspot, the Wi-Fi callback and the foreground state are released on the main
        // thread. The notification is removed with the foreground state.
        main.post(() -> {
            if (hotspot != null) hotspot.close();
            if (wifi != null) getSystemService(ConnectivityManager.class).unregisterNetworkCallback(wifi);
            stopForeground(STOP_FOREGROUND_REMOVE); stopSelf();
        });
    }

    /**
     * The exception's own German message where the app made it, else a German line for its kind.
     */
    static String message(Exception error) {
        // Order matters. SocketTimeoutException is an InterruptedIOException and is checked first.
        // ConnectException and NoRouteToHostException are SocketExceptions and are checked before
        // SocketException.
        if (error instanceof SocketTimeoutException) return "Das andere Handy antwortet nicht.";
        if (error instanceof ConnectException || error instanceof java.net.NoRouteToHostException)
            return "Das andere Handy ist nicht erreichbar. Im selben WLAN?";
        if (error instanceof SSLException) return "Sichere Verbindung fehlgeschlagen. QR-Code neu scannen.";
        if (error instanceof SocketException) return "Verbindung unterbrochen.";
        if (error instanceof JSONException) return "Ungültige Daten vom anderen Handy.";
        if (error instanceof URISyntaxException || error instanceof NumberFormatException) return "Ungültiger Code.";
        if (error instanceof SecurityException) return "Zugriff verweigert.";
        // Only a plain IOException or an InterruptedIOException, which is not a timeout, passes
        // its own message through; for example joinWifi's "WLAN … nicht erreichbar.". Subclasses
        // such as FileNotFoundException fall to the generic line with their class name.
        if ((error.getClass() == IOException.class || error instanceof InterruptedIOException) && error.getMessage() != null)
            return error.getMessage();
        return "Unerwarteter Fehler (" + error.getClass().getSimpleName() + ").";
    }
}

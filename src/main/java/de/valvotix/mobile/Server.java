/*
 * Runs a small HTTP/1.1 server over TLS so that a peer on the local network can join a room, read
 * the share catalog, end the session and download shared files with byte ranges. A background
 * accept thread drops non-local addresses and sets a read timeout. It then hands each socket to a
 * fixed pool of four workers and records it in a shared set so close() can abort it. Each worker
 * parses one request, checks the bearer key, room state and peer id, dispatches on method and
 * path, and closes the connection after one response. Failures are stored as a stack trace in
 * lastError instead of being thrown.
 */
package de.valvotix.mobile;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLServerSocket;

import org.json.JSONObject;

final class Server implements AutoCloseable {
    final Room room;
    final Context context;
    SSLServerSocket listener;
    volatile boolean closed;
    /**
     * Four fixed threads and a queue of twelve allow at most sixteen connections in flight; one
     * more makes execute throw, and the accept loop closes that socket.
     */
    final ThreadPoolExecutor workers = new ThreadPoolExecutor(
        4, 4, 0, TimeUnit.SECONDS,
        new ArrayBlockingQueue<>(12));
    /**
     * Holds the sockets owned by a worker or waiting in its queue; serve removes them in its
     * finally block, and close() closes whatever is still here to unblock reads.
     */
    final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    /**
     * Only ever overwritten with the full stack trace of the latest failure in serve; it stays
     * empty until one happens.
     */
    volatile String lastError = "";
    // Test hook: abort a file transfer after this many bytes (negative disables it)
    volatile long faultAfter = -1;
    /**
     * Set to the start byte of the latest file request that passed range checks, just before the
     * file is opened.
     */
    volatile long lastOffset;
    /**
     * Counts file requests that passed id, metadata, If-Match and range checks, whether or not the
     * transfer then succeeds.
     */
    volatile int fileRequests;
    Server(Room room, Context context) {
        this.room = room;
        this.context = context.getApplicationContext();
    }

    /**
     * Only usable after start() has created the listener, since listener is null before that.
     */
    int port() {
        return listener.getLocalPort();
    }

    /**
     * Binds an ephemeral port (0) on all interfaces with a backlog of 16 using the room's TLS
     * context, then accepts on a named thread until closed is set.
     */
    void start() throws Exception {
        listener = (SSLServerSocket) room.tls.getServerSocketFactory()
            .createServerSocket(0, 16, InetAddress.getByName("0.0.0.0"));
        new Thread(() -> {
            while (!closed) {
                try {
                    Socket socket = listener.accept();
                    // Connections from addresses that Link.local rejects are closed before any
                    // byte is read.
                    if (!Link.local(socket.getInetAddress().getHostAddress())) {
                        socket.close();
                        continue;
                    }
                    // A 15 second read timeout keeps a stalled peer from holding one of the four
                    // workers indefinitely.
                    socket.setSoTimeout(15000);
                    sockets.add(socket);
                    try {
                        workers.execute(() -> serve(socket));
                    } catch (RejectedExecutionException error) {
                        // The socket is removed before closing so the set only tracks sockets a
                        // worker will clean up.
                        sockets.remove(socket);
                        socket.close();
                    }
                } catch (IOException error) {
                    // After close() the listener is closed on purpose and accept fails, so only
                    // failures while still open notify room.changed; the loop keeps accepting
                    // either way.
                    if (!closed) room.changed.run();
                }
            }
        }, "ValvoTix-Mobile-TLS").start();
    }

    /**
     * Reads byte by byte so nothing past the CRLF is consumed from the stream. It throws
     * EOFException if the stream ends first and IOException once more than 8192 bytes are
     * buffered. A lone '\n' without a preceding '\r' stays inside the line.
     */
    static String line(InputStream stream) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int previous = -1;
        while (true) {
            int value = stream.read();
            if (value == -1) throw new EOFException();
            if (output.size() > 8192) throw new IOException("Header zu lang");
            if (previous == '\r' && value == '\n') break;
            output.write(value);
            previous = value;
        }
        // Drop the trailing '\r'
        byte[] bytes = output.toByteArray();
        return new String(bytes, 0, bytes.length - 1, StandardCharsets.US_ASCII);
    }

    void serve(Socket socket) {
        // try-with-resources closes the socket after every request, which matches the Connection:
        // close header sent on every response.
        try (socket) {
            InputStream input = socket.getInputStream();
            OutputStream output = socket.getOutputStream();
            // A valid request line splits into exactly three parts, for example "GET /catalog
            // HTTP/1.1" gives method, path and version, and only HTTP/1.1 is accepted.
            String[] start = line(input).split(" ");
            if (start.length != 3 || !start[2].equals("HTTP/1.1")) {
                reply(output, 400, new JSONObject()); return;
            }
            Map<String, String> headers = new HashMap<>();
            int headerBytes = 0;
            while (true) {
                String value = line(input);
                if (value.isEmpty()) break;
                // Counts header text without the CRLF; the request is aborted past 16 KiB in total
                // or when a 41st header arrives.
                headerBytes += value.length();
                if (headerBytes > 16 * 1024 || headers.size() >= 40) {
                    throw new IOException("Header zu groß");
                }
                // Names are lowercased for lookup. A line with no colon, a line starting with one,
                // or a repeated name (put returning a previous value) aborts the request without a
                // response.
                int sep = value.indexOf(':');
                if (sep < 1 || headers.put(
                    value.substring(0, sep).toLowerCase(Locale.ROOT),
                    value.substring(sep + 1).trim()) != null) {
                    throw new IOException("Ungültiger Header");
                }
            }
            // Any transfer coding is refused, so a body length can only come from content-length.
            if (headers.containsKey("transfer-encoding")) {
                reply(output, 400, new JSONObject()); return;
            }
            String expected = "Bearer " + room.key;
            // A missing authorization header passes null to Room.constant; once room.ended is set,
            // every request gets 401 even with the right key.
            if (!Room.constant(expected, headers.get("authorization")) ||
                room.ended) {
                reply(output, 401, new JSONObject()); return;
            }
            String path = start[1];
            String peerId = headers.getOrDefault("x-peer-id", "");
            // Every route, /join included, needs exactly 32 lowercase hex characters here; a
            // missing header defaults to empty and fails.
            if (!peerId.matches("[a-f0-9]{32}")) {
                reply(output, 403, new JSONObject()); return;
            }
            // /join is the only route served before room.authorized accepts this peer.
            if (path.equals("/join") && start[0].equals("POST")) {
                int length = Integer.parseInt(
                    headers.getOrDefault("content-length", "0"));
                // The body must be 1 to 8192 bytes; the loop below repeats reads because one read
                // may return fewer bytes than asked.
                if (length < 1 || length > 8192) {
                    reply(output, 400, new JSONObject()); return;
                }
                byte[] bytes = new byte[length];
                int offset = 0;
                while (offset < length) {
                    int read = input.read(bytes, offset, length - offset);
                    if (read < 0) throw new EOFException();
                    offset += read;
                }
                JSONObject body = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                Link peer = Link.parse(body.getString("link"));
                // The announced link must match the sender's peer id and address
                if (!peer.id.equals(peerId) || !peer.host.equals(
                    socket.getInetAddress().getHostAddress())) {
                    reply(output, 403, new JSONObject()); return;
                }
                // The state string from Room.join is echoed back, with "busy" mapped to 409 and
                // any other value to 200.
                String state = room.join(peer, body.optString("name", "Anderes Handy"));
                reply(output, state.equals("busy") ? 409 : 200,
                    new JSONObject().put("state", state));
                return;
            }
            if (!room.authorized(headers.get("authorization"), peerId)) {
                reply(output, 403, new JSONObject()); return;
            }
            if (path.equals("/catalog") && start[0].equals("GET")) {
                reply(output, 200, room.shares.catalog());
            } else if (path.equals("/end") && start[0].equals("POST")) {
                reply(output, 200, new JSONObject());
                // The reply is written and flushed before onRemoteEnd starts on its own thread, so
                // the peer gets its answer before the session ends.
                new Thread(room.onRemoteEnd, "ValvoTix-End").start();
            } else if (path.startsWith("/file/") && start[0].equals("GET")) {
                String id = path.substring(6);
                // Ids must be 64 lowercase hex characters; anything else is a 404 without a
                // lookup.
                if (!id.matches("[a-f0-9]{64}")) {
                    reply(output, 404, new JSONObject()); return;
                }
                JSONObject metadata = room.shares.metadata(id);
                Uri source = room.shares.source(id);
                // Both the metadata and the source URI must exist, otherwise the result is 404.
                if (metadata == null || source == null) {
                    reply(output, 404, new JSONObject()); return;
                }
                String ifMatch = headers.get("if-match");
                // If-Match is compared with the quoted id, which is the same value sent as ETag,
                // so a stale id gives 412.
                if (ifMatch != null && !ifMatch.equals("\"" + id + "\"")) {
                    reply(output, 412, new JSONObject()); return;
                }
                long size = metadata.getLong("size");
                // Without a range the whole file is sent: begin 0 and end size - 1, which is -1
                // for an empty file.
                long begin = 0, end = size - 1;
                String range = headers.get("range");
                if (range != null) {
                    // Only one "bytes=start-" or "bytes=start-end" range is accepted; suffix
                    // ranges such as "bytes=-500" and lists of ranges give 416.
                    if (!range.matches("bytes=[0-9]+-[0-9]*")) {
                        reply(output, 416, new JSONObject()); return;
                    }
                    String[] parts = range.substring(6).split("-", -1);
                    begin = Long.parseLong(parts[0]);
                    // Example with size 1000: "bytes=900-2000" gives begin 900 and end min(999,
                    // 2000) = 999, while "bytes=1000-" gives 416 because begin >= size.
                    if (!parts[1].isEmpty()) end = Math.min(end, Long.parseLong(parts[1]));
                    if (begin >= size || end < begin) {
                        reply(output, 416, new JSONObject()); return;
                    }
                }
                lastOffset = begin;
                synchronized (this) { ++fileRequests; }
                try (InputStream file = context.getContentResolver()
                    .openInputStream(source)) {
                    if (file == null) {
                        reply(output, 409, new JSONObject()); return;
                    }
                    // skip() may return 0 without reaching the end, so fall back to read()
                    long skipped = 0;
                    while (skipped < begin) {
                        long step = file.skip(begin - skipped);
                        if (step == 0) {
                            if (file.read() == -1) throw new EOFException();
                            step = 1;
                        }
                        skipped += step;
                    }
                    // The range is inclusive, so 900..999 is 100 bytes; an empty file sends 0
                    // bytes because end is -1.
                    long length = size == 0 ? 0 : end - begin + 1;
                    // Ranged requests get 206 with Content-Range, others 200; both include the
                    // quoted id as ETag.
                    head(output, range == null ? 200 : 206, length,
                        "application/octet-stream",
                        "ETag: \"" + id + "\"\r\nAccept-Ranges: bytes\r\n" +
                        (range == null ? "" : "Content-Range: bytes " +
                            begin + "-" + end + "/" + size + "\r\n"));
                    byte[] bytes = new byte[65536];
                    long sent = 0;
                    while (length > 0) {
                        int read = file.read(
                            bytes, 0, (int) Math.min(bytes.length, length));
                        // If the source ends before length bytes are sent, the connection closes
                        // early and the peer receives fewer bytes than Content-Length.
                        if (read < 0) throw new EOFException();
                        output.write(bytes, 0, read);
                        length -= read;
                        sent += read;
                        // The check runs after each written chunk, so the abort happens at the
                        // first chunk boundary at or past faultAfter; resetting it to -1 makes it
                        // fire only once.
                        if (faultAfter >= 0 && sent >= faultAfter) {
                            faultAfter = -1;
                            throw new IOException(
                                "Instrumentierter Testabbruch");
                        }
                    }
                    output.flush();
                }
            } else {
                reply(output, 404, new JSONObject());
            }
        } catch (Exception error) {
            StringWriter trace = new StringWriter();
            error.printStackTrace(new PrintWriter(trace));
            lastError = trace.toString();
        } finally {
            sockets.remove(socket);
        }
    }

    /**
     * The reason phrase is always "Result". extra must be empty or complete CRLF-terminated header
     * lines, because the final CRLF closes the header block.
     */
    static void head(OutputStream output, int status, long size, String type,
        String extra) throws IOException {
        output.write((
            "HTTP/1.1 " + status + " Result\r\nContent-Length: " + size +
            "\r\nContent-Type: " + type +
            "\r\nConnection: close\r\nCache-Control: no-store\r\n" +
            "X-Content-Type-Options: nosniff\r\n" + extra + "\r\n").getBytes(StandardCharsets.US_ASCII));
    }

    static void reply(
        OutputStream output, int status, JSONObject data) throws IOException {
        // Content-Length uses the UTF-8 byte count, which can be larger than the character count.
        byte[] bytes = data.toString().getBytes(StandardCharsets.UTF_8);
        head(output, status, bytes.length, "application/json; charset=utf-8", "");
        output.write(bytes);
        output.flush();
    }

    @Override public void close() {
        // closed is set first so the accept thread treats the failure caused by closing the
        // listener as shutdown. Closing each socket unblocks workers stuck in reads, and
        // shutdownNow interrupts workers and drops queued tasks, whose sockets were already closed
        // here.
        closed = true;
        try { listener.close(); } catch (Exception ignored) {}
        for (Socket socket : sockets) {
            try { socket.close(); } catch (Exception ignored) {}
        }
        workers.shutdownNow();
    }
}

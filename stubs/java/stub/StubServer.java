package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * STAND-IN for the app's outside servers (the download source, the remote playlists and the live
 * stream with its status page). It is not part of the app: a small HTTP server for tests and local
 * runs. It serves the files under stubs/www (system property stub.www) at
 * http://localhost:&lt;port&gt;/&lt;path&gt;, and an endless 8 kHz WAV tone at /stream. The port comes from
 * the system property stub.port (default 8089).
 */
public final class StubServer {
    public static final int DEFAULT_PORT = 8089;

    /** The underlying server; other stand-in handlers register their contexts on it. */
    public final HttpServer server;
    /** Clients now reading /stream, and the most at once. */
    public final AtomicInteger currentListeners = new AtomicInteger();
    public final AtomicInteger peakListeners = new AtomicInteger();

    private final File root;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stub-server");
        t.setDaemon(true);
        return t;
    });

    private StubServer(int port) throws IOException {
        root = new File(System.getProperty("stub.www", "stubs/www")).getAbsoluteFile();
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(executor);
        server.createContext("/", new FileHandler());
        server.createContext("/stream", new StreamHandler());
        server.createContext("/7.html", new StreamStatus(this));
        server.start();
    }

    /** Starts a server on the port (0 picks a free one). */
    public static StubServer start(int port) {
        try {
            return new StubServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("stub server cannot listen on port " + port, e);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** http://localhost:port + path. */
    public String url(String path) {
        return "http://localhost:" + getPort() + path;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        StubServer s = start(Integer.getInteger("stub.port", DEFAULT_PORT));
        System.out.println("stub server at " + s.url("/") + " serving " + s.root);
        Thread.currentThread().join();
    }

    private static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".wav")) return "audio/wav";
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".m3u")) return "audio/x-mpegurl";
        if (n.endsWith(".html") || n.endsWith(".htm")) return "text/html; charset=UTF-8";
        return "application/octet-stream";
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(code, head ? -1 : body.length);
        if (!head) {
            ex.getResponseBody().write(body);
        }
        ex.close();
    }

    /** Static files under root; anything else is 404. */
    private final class FileHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange ex) throws IOException {
            String path = ex.getRequestURI().getPath();
            File f = new File(root, path).getCanonicalFile();
            if (!f.getPath().startsWith(root.getPath()) || !f.isFile()) {
                send(ex, 404, "text/html; charset=UTF-8",
                        "<html><body>404 Not Found</body></html>".getBytes("UTF-8"));
                return;
            }
            send(ex, 200, contentType(f.getName()), Files.readAllBytes(f.toPath()));
        }
    }

    /** The live stream: a WAV header claiming a very long body, then a tone in real time. */
    private final class StreamHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange ex) throws IOException {
            ex.getResponseHeaders().set("Content-Type", "audio/wav");
            ex.getResponseHeaders().set("icy-name", "Stub stream");
            if ("HEAD".equals(ex.getRequestMethod())) {
                ex.sendResponseHeaders(200, -1);
                ex.close();
                return;
            }
            ex.sendResponseHeaders(200, 0);
            int listeners = currentListeners.incrementAndGet();
            peakListeners.accumulateAndGet(listeners, Math::max);
            int rate = 8000;
            byte[] chunk = new byte[rate / 10];
            for (int i = 0; i < chunk.length; i++) {
                // 400 Hz square-ish tone, 8-bit unsigned
                chunk[i] = (byte) (((i / 10) % 2 == 0) ? 0xA0 : 0x60);
            }
            try (OutputStream out = ex.getResponseBody()) {
                out.write(wavHeader(rate, 0x7FFFF000));
                while (!Thread.currentThread().isInterrupted()) {
                    out.write(chunk);
                    out.flush();
                    Thread.sleep(100);
                }
            } catch (IOException | InterruptedException ignored) {
                // the client went away or the server stops
            } finally {
                currentListeners.decrementAndGet();
                ex.close();
            }
        }
    }

    private static byte[] wavHeader(int rate, int dataLength) {
        byte[] h = new byte[44];
        put(h, 0, "RIFF");
        le(h, 4, dataLength + 36);
        put(h, 8, "WAVEfmt ");
        le(h, 16, 16);
        h[20] = 1;   // PCM
        h[22] = 1;   // mono
        le(h, 24, rate);
        le(h, 28, rate);  // byte rate
        h[32] = 1;   // block align
        h[34] = 8;   // bits per sample
        put(h, 36, "data");
        le(h, 40, dataLength);
        return h;
    }

    private static void put(byte[] b, int at, String s) {
        for (int i = 0; i < s.length(); i++) {
            b[at + i] = (byte) s.charAt(i);
        }
    }

    private static void le(byte[] b, int at, int v) {
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >> 8);
        b[at + 2] = (byte) (v >> 16);
        b[at + 3] = (byte) (v >> 24);
    }
}

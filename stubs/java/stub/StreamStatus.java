package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;

/**
 * STAND-IN for a live stream's status server (SHOUTcast v1 "/7.html"); not part of the app. Serves
 * {@code <html><body>CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE</body></html>}
 * for the StubServer's /stream: current and peak listeners are its open /stream connections,
 * unique listeners count client addresses (all local, so 1 while anyone listens); status, maximum,
 * bitrate and song title are fixed.
 */
public final class StreamStatus implements HttpHandler {
    private final StubServer server;

    /** 1 = the stream is up. */
    private final int streamStatus = 1;
    private final int maxListeners = 32;
    /** kbit/s: the /stream tone is 8 kHz, 8 bit, mono. */
    private final int bitrate = 64;
    private final String songTitle = "Stub tone, 400 Hz";

    public StreamStatus(StubServer server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        int current = server.currentListeners.get();
        String body = "<html><body>" + current + "," + streamStatus + "," + server.peakListeners.get() + ","
                + maxListeners + "," + (current > 0 ? 1 : 0) + "," + bitrate + "," + songTitle
                + "</body></html>";
        byte[] bytes = body.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}

package com.cyrevik.ayat_alkursi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * Asks a live stream's server for its status page (SHOUTcast v1 "/7.html" beside the stream:
 * {@code <body>CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE</body>})
 * and hands it on as a {@link StreamInfo}. execute(streamUrl).
 */
public class ShoutcastInfoTask extends AsyncLoader<String> {

    static final int ERROR_BAD_ADDRESS = -1;
    private static final int ERROR_NETWORK = -2;
    static final int ERROR_NO_STATUS = -3;
    private static final int TIMEOUT_MS = 10000;

    /**
     * Stream status callbacks, on the main thread.
     * Codes: -1 bad address (malformed, unknown host, refused), -2 timeout or broken link, -3 no status page; -1, -3 mark it bad.
     */
    public interface DownloadListener {
        /** @param info the status, or null after {@link #onError} */
        void onStreamInfo(StreamInfo info);

        /** @param url the stream address given to execute */
        void onError(String url, int errorCode);
    }

    private final DownloadListener listener;
    private String url;

    public ShoutcastInfoTask(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object load(String streamUrl) {
        url = streamUrl;
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(streamUrl);
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) status.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // SHOUTcast v1 serves the stream itself, not the page, to clients that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return ERROR_NO_STATUS;
            }
            return parse(read(connection.getInputStream()));
        } catch (MalformedURLException | UnknownHostException | ConnectException | ClassCastException e) {
            return ERROR_BAD_ADDRESS;
        } catch (IOException e) {
            return ERROR_NETWORK;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void deliver(Object result) {
        if (listener == null) {
            return;
        }
        if (result instanceof StreamInfo) {
            listener.onStreamInfo((StreamInfo) result);
        } else {
            listener.onError(url, result instanceof Integer ? (Integer) result : ERROR_NETWORK);
            listener.onStreamInfo(null);
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** The StreamInfo in the page's body, or ERROR_NO_STATUS. */
    private static Object parse(String page) {
        String lower = page.toLowerCase();
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        if (start < 0 || end < start) {
            return ERROR_NO_STATUS;
        }
        String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7) {
            return ERROR_NO_STATUS;
        }
        try {
            return new StreamInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (NumberFormatException e) {
            return ERROR_NO_STATUS;
        }
    }
}

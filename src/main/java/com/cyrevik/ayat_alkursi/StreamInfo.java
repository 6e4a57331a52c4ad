package com.cyrevik.ayat_alkursi;

/** A live stream's status, as its server's status page reports it. */
public class StreamInfo {
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    /** 0 = offline. */
    public final int streamStatus;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    /** kbit/s. */
    public final int bitrate;
    private final String songTitle;

    StreamInfo(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /** The one shared "no info" value (screens compare it with ==); shows no station block. */
    public static StreamInfo empty() {
        return EMPTY;
    }

    /** The current song; never null, "" when unknown. */
    public String getSongTitle() {
        return songTitle;
    }
}

/*
 * Value object for one parsed status line, made of six counters and a song title, with a single
 * shared instance standing for no data.
 */
package com.ixtato.woscanguro;

/**
 * A live stream's status, as its server's status page (/7.html) reports it.
 */
class TrackResult {

    private static final TrackResult EMPTY = new TrackResult(0, 0, 0, 0, 0, 0, "");

    /**
     * The fields follow the order of the status line's comma-separated values.
     */
    public int currentListeners;
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private final String songTitle;

    TrackResult(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // Null becomes "", so getSongTitle never returns null.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /** The shared "nothing known" result; the screens compare with it by identity. */
    static TrackResult empty() {
        return EMPTY;
    }

    /** The current song, "" when none. */
    public String getSongTitle() {
        return songTitle;
    }
}

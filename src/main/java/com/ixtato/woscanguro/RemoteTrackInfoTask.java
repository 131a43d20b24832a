/*
 * Runs MediaMetadataRetriever on a background thread against the URL given to execute, then passes
 * the TrackInfo to the callback in onPostExecute. A failure and a source with no tags both arrive
 * as null.
 */
package com.ixtato.woscanguro;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a remote file's tags (artist, album, year). Executes with the file's URL; onInfo gets the
 * tags on the main thread, null when none could be read.
 */
class RemoteTrackInfoTask extends TrackInfoTask<String, TrackInfo> {

    private final TrackInfoCallback callback;

    RemoteTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The headers overload opens the string as a network URL; the empty map adds no
            // request headers.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // This runs after readTags has built the return value, so the retriever is freed on
            // every path.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onInfo(info);
    }

    // null when the source has none of the three tags
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (info.artist == null && info.album == null && info.year == null) {
            return null;
        }
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        // Errors from release are swallowed so they cannot replace the result already being
        // returned.
        try {
            retriever.release();
        } catch (Exception e) {
            // release throws IOException from API 29 on
        }
    }
}

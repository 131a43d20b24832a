/*
 * Reads the artist, album and year tags of a bundled asset in the background and hands the result
 * to a callback on the main thread. MediaMetadataRetriever does the reading, while
 * RemoteTrackInfoTask's static helpers pull out the tags and release the retriever.
 */
package com.ixtato.woscanguro;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset file's tags (artist, album, year). Executes with the asset's file descriptor,
 * which it closes; onInfo gets the tags on the main thread, null when none could be read.
 */
class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoCallback callback;

    AssetTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor fd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length are needed because an asset descriptor from openFd points into the
            // package file, where the asset starts part way in.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return RemoteTrackInfoTask.readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            RemoteTrackInfoTask.release(retriever);
            try {
                fd.close();
            } catch (IOException e) {
                // nothing left to do with it
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onInfo(info);
    }
}

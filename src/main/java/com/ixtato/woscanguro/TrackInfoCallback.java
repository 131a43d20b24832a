/*
 * Receiver that RemoteTrackInfoTask calls from onPostExecute.
 */
package com.ixtato.woscanguro;

/**
 * Receives the tags of a file on the main thread; info is null when none could be read.
 */
interface TrackInfoCallback {

    void onInfo(TrackInfo info);
}

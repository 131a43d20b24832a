package com.ixtato.woscanguro;

import android.os.AsyncTask;

/**
 * Base type of the track-info tasks, so one field of the screens can hold any of them and cancel it.
 *
 * @param <P> what the task executes with (a URL or an asset's file descriptor)
 * @param <R> what it hands to its callback on the main thread
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}

/*
 * Takes download requests on the single IntentService worker thread, so requests run one after
 * another in arrival order. onHandleIntent streams the HTTP body into the target path and reports
 * each stage as a local broadcast, seen only inside this process. Cancellation is shared between
 * threads through cancelledUris: the main thread sets a mark, and the worker checks it before
 * starting and after every buffer read.
 */
package com.ixtato.woscanguro;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH with an HTTP GET, one request at a time. Broadcasts DOWNLOADING,
 * PROGRESS, then DOWNLOADED, or CANCELLED / ERROR; each carries FROM_URI and AUDIO_CACHE_FILENAME.
 * CANCEL (matched by FROM_URI) is acted on in onStartCommand, like the playlist managers do.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.ixtato.woscanguro.FileDownloader.action.CANCEL";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.ixtato.woscanguro.extra.AUDIO_CACHE_FILENAME";

    /**
     * URIs to stop, written by onStartCommand on the main thread and read by the worker thread. A
     * mark stays until its CANCEL intent is dequeued, so it also stops a download queued earlier.
     */
    private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The mark is set here, before the intent is queued, so a download already running on the
        // worker sees it on its next read instead of waiting behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelledUris.add(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        }
        // Handing the CANCEL on to the queue is what later clears the mark in onHandleIntent;
        // without it the URI would stay cancelled for every later request.
        return super.onStartCommand(intent, flags, startId);
    }

    private Intent createBroadcast(String name, Intent request) {
        // The action is the prefix plus the stage name, e.g. PROGRESS gives
        // com.ixtato.woscanguro.FileDownloader.broadcast.PROGRESS; receivers filter on these full
        // names.
        final Intent intent = new Intent("com.ixtato.woscanguro.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendProgress(Intent request, long bytes, long total) {
        final Intent intent = createBroadcast("PROGRESS", request);
        // total is -1 when the server sent no Content-Length, since HttpURLConnection reports an
        // unknown length that way.
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        intent.putExtra("com.ixtato.woscanguro.extra.PROGRESS_BYTES", bytes);
        intent.putExtra("com.ixtato.woscanguro.extra.TOTAL_BYTES", total);
        send(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Every download queued before this CANCEL is done
            cancelledUris.remove(fromUri);
            return;
        }
        // A download queued before its CANCEL but not yet started is dropped here, with a
        // CANCELLED broadcast and no request made.
        if (cancelledUris.contains(fromUri)) {
            send(createBroadcast("CANCELLED", intent));
            return;
        }
        final String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        final Intent downloading = createBroadcast("DOWNLOADING", intent);
        downloading.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        send(downloading);

        HttpURLConnection connection = null;
        // Set once the file is opened, so only a file this download wrote is deleted
        File partialFile = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            final String accept = intent.getStringExtra("com.ixtato.woscanguro.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            final int code = connection.getResponseCode();
            // Integer division keeps only the status class: 204 / 100 is 2 and passes, 404 / 100
            // is 4 and becomes an IOException handled like any other failure.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            final String contentType = connection.getContentType();
            final ArrayList<String> refused = intent.getStringArrayListExtra("com.ixtato.woscanguro.extra.UNACCEPTABLE_MIME_TYPES");
            // The check runs only when the server named a type and the request listed refused
            // types; the type is lower-cased, so the list must hold lower-case entries.
            if (contentType != null && refused != null) {
                // "text/html; charset=utf-8" -> "text/html"
                final String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (refused.contains(mimeType)) {
                    throw new IOException("Unacceptable content type: " + mimeType);
                }
            }
            final long total = connection.getContentLength();
            long bytes = 0;
            // Starting at 0 makes the first chunk send a progress broadcast at once.
            long lastProgressTime = 0;
            boolean cancelled = false;
            final InputStream in = connection.getInputStream();
            partialFile = new File(toPath);
            // The file at toPath is created or overwritten here, before any byte arrives; any
            // later failure or cancel deletes it.
            final OutputStream out = new FileOutputStream(partialFile);
            try {
                final byte[] buffer = new byte[8192];
                // The cancel check comes before the write, so the chunk just read is dropped.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    if (cancelledUris.contains(fromUri)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    bytes += n;
                    // At most two progress broadcasts a second
                    final long now = SystemClock.elapsedRealtime();
                    if (now - lastProgressTime >= 500) {
                        lastProgressTime = now;
                        sendProgress(intent, bytes, total);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelled) {
                partialFile.delete();
                send(createBroadcast("CANCELLED", intent));
                return;
            }
            // The throttle may have skipped the last chunks, so a final progress with the full
            // byte count is always sent before DOWNLOADED.
            sendProgress(intent, bytes, total);

            final PendingIntent autoplayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
            final Intent downloaded = createBroadcast("DOWNLOADED", intent);
            downloaded.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
            downloaded.putExtra(AudioCacheService.EXTRA_AUTOPLAY, intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
            downloaded.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplayIntent);
            send(downloaded);
        } catch (IOException e) {
            // partialFile is still null when the failure came before the body was opened, e.g. a
            // bad status or a refused type, so no existing file is touched then.
            if (partialFile != null) {
                partialFile.delete();
            }
            final Intent error = createBroadcast("ERROR", intent);
            // Some IOExceptions carry no message; toString then gives at least the exception class
            // name.
            error.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage() != null ? e.getMessage() : e.toString());
            send(error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}

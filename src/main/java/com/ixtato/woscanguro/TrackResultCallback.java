/*
 * Fetches a stream's status line off the main thread, using the stream URL's host and port. Every
 * failure makes doInBackground return null and leaves a code in errorCode. onPostExecute turns
 * that null into onError followed by onResult with the empty result.
 */
package com.ixtato.woscanguro;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status page (Shoutcast v1 /7.html on the stream's host and port):
 * {@code <html><body>CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONG TITLE</body></html>}.
 * Executes with the stream URL. On success onResult gets the parsed result; on failure onError
 * gets the stream URL and a code, then onResult gets {@link TrackResult#empty()} so the wait ends.
 * A cancelled task reports nothing.
 */
class TrackResultCallback extends TrackInfoTask<String, TrackResult> {

    /** The page is there but is not a status page. */
    static final int ERROR_NOT_STATUS_PAGE = -1;
    /** The server could not be reached or read. */
    static final int ERROR_IO = -2;
    /** The server answered the status page with an HTTP error. */
    static final int ERROR_HTTP = -3;

    interface Listener {
        void onResult(TrackResult result);

        void onError(String url, int errorCode);
    }

    private final Listener listener;
    /**
     * Both fields are written in doInBackground and read in onPostExecute; AsyncTask makes the
     * background writes visible on the main thread.
     */
    private String url;
    /**
     * This is meaningful only when doInBackground returned null.
     */
    private int errorCode;

    TrackResultCallback(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackResult doInBackground(String... params) {
        url = params[0];
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(url);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            // Shoutcast servers send the stream itself unless the client looks like a browser
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // A server that stays silent for 15 seconds ends in ERROR_IO instead of holding the
            // task.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Any status other than 200, including other 2xx codes, counts as ERROR_HTTP.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_HTTP;
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                return parse(readPage(in));
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // This also covers a malformed stream URL, since MalformedURLException is an
            // IOException.
            errorCode = ERROR_IO;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackResult result) {
        if (result == null) {
            listener.onError(url, errorCode);
            result = TrackResult.empty();
        }
        listener.onResult(result);
    }

    // reads at most 8 KB: a status page is one short line, a stream would never end
    private static String readPage(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int count;
        // The size is checked before each read, so at most 8192 + 1023 = 9215 bytes are kept.
        while (out.size() < 8192 && (count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toString("UTF-8");
    }

    // null (with errorCode set) when the page is not a status page
    private TrackResult parse(String page) {
        // The lowercased copy is used only to find the tags; the body is cut from the original, so
        // the title keeps its case.
        String lower = page.toLowerCase();
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        // A missing </body> gives -1, which is below start.
        if (start < 0 || end < start) {
            errorCode = ERROR_NOT_STATUS_PAGE;
            return null;
        }
        // the song title is everything after the sixth comma, commas included
        String[] parts = page.substring(start + "<body>".length(), end).split(",", 7);
        // For example, 3,1,10,100,5,128,Band - Song, Live gives six numbers and "Band - Song,
        // Live"; fewer than six commas fails here.
        if (parts.length < 7) {
            errorCode = ERROR_NOT_STATUS_PAGE;
            return null;
        }
        // Each field is trimmed, so spaces around commas are allowed; a blank or non-numeric field
        // rejects the whole page.
        try {
            return new TrackResult(
                    Integer.parseInt(parts[0].trim()),
                    Integer.parseInt(parts[1].trim()),
                    Integer.parseInt(parts[2].trim()),
                    Integer.parseInt(parts[3].trim()),
                    Integer.parseInt(parts[4].trim()),
                    Integer.parseInt(parts[5].trim()),
                    parts[6].trim());
        } catch (NumberFormatException e) {
            errorCode = ERROR_NOT_STATUS_PAGE;
            return null;
        }
    }
}

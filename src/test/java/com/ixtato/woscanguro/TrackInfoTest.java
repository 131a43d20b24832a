/*
 * Robolectric tests of the activity's "Track info" context-menu action and of the
 * TrackResultCallback status-page task. Tests open the activity against the media host set up by
 * Host, pick the menu item through requestInfo and read the info dialog's text views. requestInfo
 * also checks that the wait dialog (id 3) gives way to the info dialog (id 2) and that
 * pendingTrackInfoItem is cleared. Where a specific status page is needed, serve() starts a local
 * JDK HttpServer whose /7.html answers come from the shared pages queue and are counted in
 * statusRequests. fetch() runs the task directly and records its listener calls in order.
 */
package com.ixtato.woscanguro;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * expectedLive joins lines with this separator, so the expected text matches the platform the
     * tests run on.
     */
    private static final String N = System.getProperty("line.separator");

    private HttpServer server;
    /**
     * The counter and the page queue are used from HttpServer handler threads as well as the test
     * thread, hence an atomic counter and a synchronized list.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();
    private final List<String> pages = java.util.Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() {
        Host.install();
        Host.mediaHost();
    }

    @After
    public void tearDown() {
        // Only tests that call serve() create a server, so this is null in the others.
        if (server != null)
            server.stop(0);
    }

    @Test
    public void liveStreamInfoShowsWhatTheStatusPageReports() throws Exception {
        Audio572441 activity = open();
        // The status page may change while the dialog is being fetched, so it is read before and
        // after, and the dialog may match either reading.
        String before = statusPage("http://localhost:8765/7.html");
        View dialog = requestInfo(activity, 3);
        String after = statusPage("http://localhost:8765/7.html");
        String shown = text(dialog, R.id.title_text) + "|" + text(dialog, R.id.shoutcast_text);
        assertTrue(shown, shown.equals(expectedLive(before)) || shown.equals(expectedLive(after)));
        assertEquals("A live stream from the media host.", text(dialog, R.id.description_text));
        // A live stream's dialog hides the artist row, while a file's dialog hides the Shoutcast
        // row.
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void fileInfoShowsTheAssetsTagsThenTheRemoteFilesTags() {
        Audio572441 activity = open();
        // Position 0 is an asset entry and position 2 a remote file, and the same dialog layout
        // shows the tags of both.
        View dialog = requestInfo(activity, 0);
        assertEquals("Morning Tone", text(dialog, R.id.title_text));
        assertEquals("Asset Artist One", text(dialog, R.id.artist_text));
        assertEquals("Asset Album One", text(dialog, R.id.album_text));
        assertEquals("2021", text(dialog, R.id.year_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());

        dialog = requestInfo(activity, 2);
        assertEquals("Remote Tone", text(dialog, R.id.title_text));
        assertEquals("Host Stub Band", text(dialog, R.id.artist_text));
        assertEquals("Remote Album", text(dialog, R.id.album_text));
        assertEquals("2019", text(dialog, R.id.year_text));
        assertEquals("A tone downloaded from the media host.", text(dialog, R.id.description_text));
    }

    @Test
    public void streamWithoutStatusPageEndsTheWaitAndIsNotAskedAgain() throws Exception {
        // The served page has no comma-separated body, so the app cannot read it as a status page.
        // The URL is this server's /stream.
        String url = serve("<html><head><title>Radio</title></head><body><p>Welcome</p></body></html>") + "/stream";
        Audio572441 activity = open();
        ((AudioListAdapter) activity.recyclerView.getAdapter()).getItem(3).uri = url;
        View dialog = requestInfo(activity, 3);
        assertEquals("Live Stream", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        // The recorded failure is the stream URL given to the entry, not the status page URL. The
        // single counted request shows that the app asked this server's /7.html.
        assertEquals(url, activity.lastFailedStatusUrl);
        assertEquals(1, statusRequests.get());

        // A second request for the same entry must not reach the server again: the count stays 1
        // and the dialog still shows the plain title.
        dialog = requestInfo(activity, 3);
        assertEquals("Live Stream", text(dialog, R.id.title_text));
        assertEquals(1, statusRequests.get());
    }

    @Test
    public void statusPageParsingKeepsCommasInTheTitleAndRejectsShortOrFailedPages() throws Exception {
        // The task always asks this server's /7.html whatever path it is given (the handler serves
        // nothing else). So the fetches take the queued pages in order: /a the first, /b the
        // second, and /c meets the empty queue and gets a 404.
        String base = serve("<html><body>5,1,9,32,4,128,Song, with, commas</body></html>",
                "<html><body>5,1,9,32,128,Song</body></html>");
        // The first page has seven fields, and the commas inside the song title stay in the last
        // one.
        TrackResult result = (TrackResult) fetch(base + "/a").get(0);
        assertEquals(5, result.currentListeners);
        assertEquals(1, result.status);
        assertEquals(9, result.peakListeners);
        assertEquals(32, result.maxListeners);
        assertEquals(4, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Song, with, commas", result.getSongTitle());

        // The second page has only six fields, so it is rejected as not a status page. onError
        // passes back the requested URL, and the result is the shared empty instance.
        List<Object> shortPage = fetch(base + "/b");
        assertEquals(base + "/b", shortPage.get(0));
        assertEquals(TrackResultCallback.ERROR_NOT_STATUS_PAGE, shortPage.get(1));
        assertSame(TrackResult.empty(), shortPage.get(2));

        // A 404 is reported as an HTTP error, not as a page that failed to parse.
        List<Object> missing = fetch(base + "/c");
        assertEquals(TrackResultCallback.ERROR_HTTP, missing.get(1));
        assertSame(TrackResult.empty(), missing.get(2));
    }

    private static Audio572441 open() {
        Audio572441 activity = Robolectric.buildActivity(Audio572441.class).setup().get();
        // Host.pump runs pending work, so the list is filled before tests look up its rows.
        Host.pump();
        return activity;
    }

    /** Selects the row's "Track info" item; the wait dialog shows, then the info dialog replaces it. */
    private static View requestInfo(final Audio572441 activity, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // Scrolling and pumping first lays out the row, so findViewHolderForAdapterPosition gives
        // a holder instead of null.
        activity.recyclerView.scrollToPosition(position);
        Host.pump();
        activity.recyclerView.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        MenuItem info = null;
        // The item is found by group id 6, and the last match wins. The title assertion then
        // catches a wrong pick, and info staying null would fail there too.
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == 6)
                info = menu.getItem(i);
        assertEquals("Track info", info.getTitle().toString());
        activity.onContextItemSelected(info);
        // The wait dialog must already be showing right after selection, before any background
        // work finishes.
        final Dialog wait = shadowOf(activity).getDialogById(3);
        assertTrue(wait instanceof ProgressDialog && wait.isShowing());
        Host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The dialog must also be the latest one shown, so an info dialog left from an
                // earlier call in the same test does not end the wait early.
                Dialog shown = shadowOf(activity).getDialogById(2);
                return shown != null && shown == ShadowDialog.getLatestDialog() && shown.isShowing();
            }
        });
        // Once the info dialog is up, the wait dialog must be gone and no item may remain pending.
        assertNull(shadowOf(activity).getDialogById(3));
        assertNull(activity.pendingTrackInfoItem);
        return shadowOf(activity).getDialogById(2).findViewById(R.id.scrollview);
    }

    private static String text(View dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Every field a test reads is also checked to be visible.
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }

    private static String expectedLive(String page) {
        // The limit of 7 keeps the title's commas in f[6]. For example, the body
        // "5,1,9,32,4,128,A, B" gives f[0]=5 current, f[2]=9 peak, f[3]=32 maximum, f[4]=4 unique,
        // f[5]=128 kbps and f[6]="A, B". f[1] is not used, because the expected text always says
        // the stream is online.
        String[] f = page.substring(page.indexOf("<body>") + 6, page.indexOf("</body>")).split(",", 7);
        return "Live Stream" + N + N + f[6] + "|The stream is online." + N
                + "Listeners: " + f[0] + " now, " + f[4] + " unique" + N + "Peak listeners: " + f[2] + N
                + "Maximum listeners: " + f[3] + N + "Bitrate: " + f[5] + " kbps";
    }

    private static String statusPage(String url) throws Exception {
        InputStream in = new URL(url).openStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The bytes are collected first and decoded as UTF-8 only once, so multi-byte characters
        // are not split between reads.
        for (int c; (c = in.read()) != -1; )
            out.write(c);
        in.close();
        return out.toString("UTF-8");
    }

    /** Answers /7.html with the next page (404 when none is left); returns the server's base URL. */
    private String serve(String... answers) throws Exception {
        for (String page : answers)
            pages.add(page);
        // Port 0 lets the system pick a free port, and the actual port is read back for the base
        // URL.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                statusRequests.incrementAndGet();
                // Each request consumes one queued page. An empty queue, or an empty page, gives a
                // 404 with no body (length -1).
                byte[] body = pages.isEmpty() ? new byte[0] : pages.remove(0).getBytes("UTF-8");
                exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        return "http://localhost:" + server.getAddress().getPort();
    }

    /** Runs the status task; the list gets its calls in order: [result] or [url, code, result]. */
    private static List<Object> fetch(String url) {
        final List<Object> calls = new ArrayList<>();
        new TrackResultCallback(new TrackResultCallback.Listener() {
            @Override
            public void onResult(TrackResult result) {
                calls.add(result);
            }

            @Override
            public void onError(String url, int errorCode) {
                calls.add(url);
                calls.add(errorCode);
            }
        }).execute(url);
        Host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A success is a single TrackResult. An error records the URL and code first, and
                // the wait lasts until the result that follows makes three, so a lone URL string
                // never ends it.
                return calls.size() == 1 && calls.get(0) instanceof TrackResult || calls.size() == 3;
            }
        });
        return calls;
    }
}

/*
 * Exercises the playlist manager service by sending intents through startService and checking the
 * broadcasts it sends, the status it records and the JSON file it leaves in the app's files
 * directory. setUp records the listed broadcast actions into a shared list, and await picks a
 * matching intent out of that list and removes it, so a later wait for the same action needs a new
 * broadcast. The load and expand helpers build intents whose extras all share the EXTRA prefix.
 * saved writes a two-track playlist to disk first, so load and save results can be checked by
 * comparing id-plus-URI strings from tracks.
 */
package com.ixtato.woscanguro;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The one file name that load, expand and save all use; the stale and error checks read or
     * inspect this same file in the files directory.
     */
    private static final String FILE = "Audio572442_playlist.json";
    /**
     * Prefix for every extra key; names such as FILENAME or STATUS are appended to it both when
     * sending intents and when reading broadcasts.
     */
    private static final String EXTRA = "com.ixtato.woscanguro.PlaylistManager.extra.";

    private Application app;
    /**
     * Broadcasts recorded since setUp, shared with await, which removes each intent it returns.
     */
    private List<Intent> received;

    @Before
    public void setUp() {
        Host.install();
        Host.mediaHost();
        app = RuntimeEnvironment.getApplication();
        // Only these five actions are recorded, so await can only wait for one of them.
        received = Host.broadcasts(Audio572442_PlaylistManager.BROADCAST_PLAYLIST_LOADED,
                Audio572442_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, Audio572442_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED,
                Audio572442_PlaylistManager.BROADCAST_PLAYLIST_SAVED, Audio572442_PlaylistManager.BROADCAST_ERROR);
    }

    @Test
    public void loadWithADayLimitLoadsFreshAndRefusesStaleAndMissingFiles() throws Exception {
        // A fresh file is written first so that the first load finds a timestamp well within the
        // one-day limit that load sets.
        Playlist saved = saved();
        app.startService(load(FILE));
        await(Audio572442_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        assertEquals(PlaylistStatus.FRESH, Audio572442_PlaylistManager.readStatus(app));
        // Compared through tracks, so only the id and the URIs in order must match, not titles or
        // descriptions.
        assertEquals(tracks(saved), tracks(Audio572442_PlaylistManager.getCurrentPlaylist()));

        File file = new File(app.getFilesDir(), FILE);
        JSONObject json = new JSONObject(new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8"));
        // Backdates the file by one day (86400000 ms) plus one minute (60000 ms), so its age
        // exceeds the MAX_AGE_MILLISECS of 86400000 by a minute and the next load must report
        // STALE.
        json.put("timestamp", System.currentTimeMillis() - 86400000L - 60000L);
        FileOutputStream out = new FileOutputStream(file);
        out.write(json.toString().getBytes("UTF-8"));
        out.close();
        app.startService(load(FILE));
        Intent stale = await(Audio572442_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
        assertEquals(FILE, stale.getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.STALE, Audio572442_PlaylistManager.readStatus(app));

        // Drops any broadcasts still held from the stale load, so the next NOT_LOADED wait can
        // only be met by the load of the missing file.
        received.clear();
        app.startService(load("missing.json"));
        Intent missing = await(Audio572442_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio572442_PlaylistManager.readStatus(app));
    }

    @Test
    public void expandTurnsTheFeedIntoItsEpisodesAndSavesThem() throws Exception {
        // Starts from a playlist that carries only the id and folder path, so every track asserted
        // afterwards must come from the expansion.
        Audio572442_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(Audio572442.class.getName(), "Audio572442/playlist").build());
        app.startService(expand(app));
        Intent expanded = await(Audio572442_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        // The expand intent sets SAVE_AFTER_EXPANDING, so a SAVED broadcast is expected after the
        // EXPANDED one.
        Intent savedBroadcast = await(Audio572442_PlaylistManager.BROADCAST_PLAYLIST_SAVED);

        Playlist playlist = Audio572442_PlaylistManager.getCurrentPlaylist();
        assertEquals(Audio572442.class.getName(), expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("Episode One", playlist.getItem(0).title);
        assertEquals("http://localhost:8765/audio/episode1.wav", playlist.getUri(0));
        assertEquals("Episode Two", playlist.getItem(1).title);
        // The assertion expects folder to be the part before the slash in the expander's path
        // argument.
        assertEquals("Audio572442", playlist.folder);
        assertEquals(FILE, savedBroadcast.getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, Audio572442_PlaylistManager.readStatus(app));
        // Reads the written file back without the service, so the check covers what was saved and
        // not only the playlist held in memory.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, FILE);
        assertEquals(tracks(playlist), tracks(loader.createPlaylist(app)));
    }

    @Test
    public void expandReportsAnErrorWhenTheFeedAnswers404() throws Exception {
        // Port 0 lets the system pick a free port; the handler answers every path with 404 and a
        // length of -1, meaning no body.
        HttpServer proxy = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        proxy.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        proxy.start();
        final Proxy through = new Proxy(Proxy.Type.HTTP, proxy.getAddress());
        ProxySelector system = ProxySelector.getDefault();
        // Sends every URI through the local 404 server so the feed request fails there;
        // connectFailed ignores failures.
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(through);
            }

            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        // The finally block restores the earlier selector and stops the server even when an
        // assertion fails, so later tests are not routed through it.
        try {
            Audio572442_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(Audio572442.class.getName(), "Audio572442/playlist").build());
            app.startService(expand(app));
            Intent error = await(Audio572442_PlaylistManager.BROADCAST_ERROR);
            assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
            assertEquals(Audio572442.class.getName(), error.getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio572442_PlaylistManager.readStatus(app));
            // A failed expand must not leave a playlist file behind.
            assertTrue(!new File(app.getFilesDir(), FILE).exists());
        } finally {
            ProxySelector.setDefault(system);
            proxy.stop(0);
        }
    }

    @Test
    public void saveWritesTheCurrentPlaylistAndFailsWithoutAFileName() throws Exception {
        Playlist playlist = saved();
        // Deletes the file that saved just wrote, so the later load can only succeed if the SAVE
        // action writes it again.
        new File(app.getFilesDir(), FILE).delete();
        Audio572442_PlaylistManager.setCurrentPlaylist(playlist);
        // This intent has no FILENAME; a copy with the name is sent first, and the bare intent is
        // sent later to produce ERROR_SAVING.
        Intent save = new Intent(Audio572442_PlaylistManager.ACTION_SAVE, null, app, Audio572442_PlaylistManager.class);
        app.startService(new Intent(save).putExtra(EXTRA + "FILENAME", FILE));
        await(Audio572442_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        assertEquals(PlaylistStatus.SAVED, Audio572442_PlaylistManager.readStatus(app));
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, FILE);
        assertEquals(tracks(playlist), tracks(loader.createPlaylist(app)));

        app.startService(save);
        assertEquals("ERROR_SAVING", await(Audio572442_PlaylistManager.BROADCAST_ERROR).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio572442_PlaylistManager.readStatus(app));
    }

    /**
     * Builds a two-track playlist with the Audio572442 class name as its id and writes it to FILE
     * through PlaylistLoader.save. The four arrays give, in matching order, each track's URI,
     * title, description and type.
     */
    private Playlist saved() throws IOException {
        Playlist playlist = new Playlist.PlaylistExpander(Audio572442.class.getName(), "Audio572442/playlist")
                .addTracks(new String[] {"http://localhost:8765/audio/episode1.wav", "http://localhost:8765/audio/episode2.wav"},
                        new String[] {"Episode One", "Episode Two"}, new String[] {"first", "second"}, new String[] {"file", "file"})
                .build();
        new Playlist.PlaylistLoader(playlist).save(app, FILE);
        return playlist;
    }

    /**
     * Example: id "x" with URIs a and b gives "x a b", so two playlists compare equal when their
     * ids match and their URIs match in order.
     */
    private static String tracks(Playlist playlist) {
        StringBuilder text = new StringBuilder(playlist.id);
        for (int i = 0; i < playlist.size(); i++) {
            text.append(' ').append(playlist.getUri(i));
        }
        return text.toString();
    }

    private Intent load(String fileName) {
        Intent intent = new Intent(Audio572442_PlaylistManager.ACTION_LOAD, null, app, Audio572442_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", fileName);
        // A max age of 86400000 ms is one day; the stale check in the first test backdates just
        // past it.
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
        return intent;
    }

    /**
     * Static and taking a Context so that other tests can build the same expand intent; the four
     * resource arrays supply the track files, titles, descriptions and types.
     */
    static Intent expand(Context app) {
        Intent intent = new Intent(Audio572442_PlaylistManager.ACTION_EXPAND, null, app, Audio572442_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio572442_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio572442_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio572442_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio572442_track_types);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    /**
     * Rescans the whole list on every poll, so when several intents match, the last one is kept;
     * that intent is removed before returning, leaving the others for later waits.
     */
    private Intent await(final String action) {
        final Intent[] found = new Intent[1];
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (Intent intent : received)
                    if (action.equals(intent.getAction()))
                        found[0] = intent;
                return found[0] != null;
            }
        });
        received.remove(found[0]);
        return found[0];
    }
}

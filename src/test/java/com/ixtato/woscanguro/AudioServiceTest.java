/*
 * Drives AudioService the way other components do, through startService intents that Host
 * delivers, and checks it through its getters and through the track-changed and error local
 * broadcasts collected in received. Playlists are built in memory from asset or HTTP tracks, and
 * the media host started in setUp serves the HTTP ones. Host reads each track's WAV bytes to give
 * it a duration, so a URL that is not a WAV becomes a playback error.
 */
package com.ixtato.woscanguro;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String REMOTE = "http://localhost:8765/audio/remote.wav";

    private Application app;
    private List<Intent> received;

    @Before
    public void setUp() {
        Host.install();
        Host.mediaHost();
        app = RuntimeEnvironment.getApplication();
        // Registering null under this name before and after each test keeps a cache map set by one
        // test from reaching the next.
        AudioCacheService.registerCache("audio_cache.dat", null);
        // The receiver is subscribed after Host.install resets the LocalBroadcastManager, so it
        // sits on the same instance the service gets later.
        received = Host.broadcasts(AudioService.BROADCAST_TRACK_CHANGED, AudioService.BROADCAST_ERROR);
    }

    @After
    public void tearDown() {
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    @Test
    public void deferredPlayLoadsThePlaylistThroughTheManagerThenPlaysTheTrack() throws Exception {
        Playlist saved = playlist("Audio572441/playlist", new String[] {"track1.wav", "track2.wav"});
        // The service is given no playlist directly: the pending intent asks
        // Audio572441_PlaylistManager to load the saved JSON, and the play intent carries the
        // playlist id and index 1.
        new Playlist.PlaylistLoader(saved).save(app, "Audio572441_playlist.json");
        Intent play = playIntent(1);
        play.putExtra(AudioService.EXTRA_PLAYLIST_ID, saved.id);
        play.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 1,
                Audio572441_PlaylistManager.createLoadIntent(app, "Audio572441_playlist.json"), 0));
        app.startService(play);
        final AudioService service = started();

        Host.waitFor(playing(service));
        assertEquals(saved.id, service.getPlaylist().id);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("track2.wav", service.getCurrentItem().uri);
        // The 2500 ms is the duration Host derived from track2.wav's own WAV header.
        assertEquals(2500, service.getDuration());
    }

    @Test
    public void deferredPlayOfAFeedPlaysTheEpisodeOfTheExpandedPlaylist() {
        // The play intent names this playlist by the same class name that was given to the
        // expander.
        Audio572442_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(Audio572442.class.getName(), "Audio572442/playlist").build());
        Intent play = playIntent(1);
        play.putExtra(AudioService.EXTRA_PLAYLIST_ID, Audio572442.class.getName());
        play.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 1, PlaylistManagerTest.expand(app), 0));
        app.startService(play);
        final AudioService service = started();

        Host.waitFor(playing(service));
        assertEquals("http://localhost:8765/audio/episode2.wav", service.getCurrentItem().uri);
    }

    @Test
    public void aTrackThatIsNotAudioIsRetriedThenReportedAndStops() {
        Playlist playlist = playlist("Audio572441/playlist", new String[] {"http://localhost:8765/page.html"});
        final AudioService service = startWith(playlist, 0);

        Host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each check moves the main looper forward 100 ms, so the error that Host
                // schedules 1 ms into a non-WAV track can fire, and so can the service's retries.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return errors().size() > 0;
            }
        });
        assertEquals(1, errors().size());
        assertEquals("Unable to play Track 0", errors().get(0).getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
        // The three track changes are the first attempt plus the two retries counted in
        // retryCount; after them one error is sent and the service stops. The message uses the
        // title Track 0 from the playlist helper.
        assertEquals(3, count(AudioService.BROADCAST_TRACK_CHANGED));
        assertEquals(2, service.retryCount);
        assertEquals(AudioService.State.Stopped, service.getState());
    }

    @Test
    public void completionWithShuffleOnPlaysEveryTrackOnceThenStops() {
        // Two entries share a URI, so the test tells the plays apart by index, not by URI.
        Playlist playlist = playlist("Audio572441/playlist", new String[] {"track1.wav", "track2.wav", "track1.wav"});
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(1);
        playlist.shuffle();
        final AudioService service = startWith(playlist, 1);
        final List<Integer> played = new ArrayList<>();

        for (int step = 0; step < 100 && !service.isStopped(); step++) {
            // At most one index is recorded per 100 ms step, and only after the broadcast count
            // has grown past the list.
            if (count(AudioService.BROADCAST_TRACK_CHANGED) > played.size())
                played.add(service.getPlaylist().getCurrentIndex());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Host.pump();
        }
        assertEquals(Arrays.asList(1), played.subList(0, 1));
        assertEquals(3, count(AudioService.BROADCAST_TRACK_CHANGED));
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), new HashSet<>(played));
        assertTrue(service.isStopped());
    }

    private Playlist playlist(String name, String[] uris) {
        String[] titles = new String[uris.length];
        String[] types = new String[uris.length];
        for (int i = 0; i < uris.length; i++) {
            titles[i] = "Track " + i;
            // HTTP URIs are typed file and every other URI asset. The titles run Track 0, Track 1
            // and so on, and the same array fills both title arguments.
            types[i] = uris[i].startsWith("http") ? "file" : "asset";
        }
        return new Playlist.PlaylistExpander("com.ixtato.woscanguro.Audio572441", name)
                .addTracks(uris, titles, titles, types).build();
    }

    private Intent playIntent(int index) {
        Intent play = new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class);
        play.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
        return play;
    }

    private AudioService started() {
        Host.pump();
        return Host.service(AudioService.class);
    }

    private AudioService startWith(Playlist playlist, int index) {
        // The START intent brings the service up first, so the playlist can be set on the live
        // instance before the play intent arrives.
        app.startService(new Intent("com.ixtato.woscanguro.audio.action.START", null, app, AudioService.class));
        AudioService service = started();
        service.setPlaylist(playlist);
        app.startService(playIntent(index));
        Host.pump();
        return service;
    }

    private static Callable<Boolean> playing(final AudioService service) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Playing alone is not enough here; a current track must also be active.
                return service.isPlaying() && service.hasActiveTrack();
            }
        };
    }

    private List<Intent> errors() {
        List<Intent> errors = new ArrayList<>();
        for (Intent intent : received)
            if (AudioService.BROADCAST_ERROR.equals(intent.getAction()))
                errors.add(intent);
        return errors;
    }

    private int count(String action) {
        int count = 0;
        for (Intent intent : received)
            if (action.equals(intent.getAction()))
                count++;
        return count;
    }
}

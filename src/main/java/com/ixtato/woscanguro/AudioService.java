/*
 * Plays one playlist at a time through a single MediaPlayer that is rebuilt for every track.
 * Commands arrive as action intents in onStartCommand or as calls through the binder, and every
 * change goes out as a local broadcast. A play for a playlist the service does not hold is
 * deferred: the load PendingIntent is sent, and notifyPlaylistLoaded later resumes the play on the
 * main thread. Each track is prepared asynchronously from an asset, a cached file or its URI.
 * Completion advances through the playlist, and a failure retries the same track before reporting
 * an error.
 */
package com.ixtato.woscanguro;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. The screens bind it for direct calls and
 * send it the action intents; it reports back through local broadcasts.
 */
public class AudioService
        extends Service
{
    /**
     * Preparing lasts from playTrack until onPrepared. Paused may be entered from Preparing, and
     * then onPrepared does not start playback.
     */
    public enum State { Preparing, Playing, Paused, Stopped }

    public static final String ACTION_PLAY = "com.ixtato.woscanguro.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.ixtato.woscanguro.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.ixtato.woscanguro.audio.action.STOP";
    public static final String ACTION_PREVIOUS = "com.ixtato.woscanguro.audio.action.PREVIOUS";
    public static final String ACTION_NEXT = "com.ixtato.woscanguro.audio.action.NEXT";

    public static final String EXTRA_TRACK_INDEX = "com.ixtato.woscanguro.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = "com.ixtato.woscanguro.extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = "com.ixtato.woscanguro.extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.ixtato.woscanguro.extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = "com.ixtato.woscanguro.extra.STATE";
    public static final String EXTRA_SEEK_POSITION = "com.ixtato.woscanguro.extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.ixtato.woscanguro.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = "com.ixtato.woscanguro.extra.ERROR_MESSAGE";

    public static final String BROADCAST_STATE_CHANGED = "com.ixtato.woscanguro.broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.ixtato.woscanguro.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.ixtato.woscanguro.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.ixtato.woscanguro.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.ixtato.woscanguro.broadcast.ERROR";

    // The cache file the screens use.
    private static final String CACHE_FILE_NAME = "audio_cache.dat";

    // A failing track is tried this many more times before ERROR is sent.
    private static final int MAX_RETRIES = 2;

    // The running service, for the static hooks the playlist managers call.
    private static AudioService instance;

    /**
     * Retries of the current failing track. The screens reset it to 0 whenever a playlist
     * changes hands.
     */
    public int retryCount = 0;

    private LocalBroadcastManager broadcastManager;
    private Handler handler;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next release; the position, duration and seek methods
     * depend on it.
     */
    private boolean prepared;
    /**
     * True when the track's URI is handed to the player directly, rather than an asset or a cached
     * file.
     */
    private boolean streaming;
    private State state = State.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Kept across intents and changed only when an intent carries PLAYER_TYPE; it goes out with
     * every state broadcast.
     */
    private int playerType = 0;

    // A deferred play waits for the playlist with this id (see notifyPlaylistLoaded).
    private boolean autoPlay;
    private String pendingPlaylistId;
    /**
     * -1 means the playlist's first track, once the playlist arrives.
     */
    private int pendingTrackIndex = -1;

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        handler = new Handler();

        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new binder around this service.
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent == null || intent.getAction() == null) {
            // Intents without an action are ignored.
            return START_NOT_STICKY;
        }

        String action = intent.getAction();

        if (intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            // Read before the action runs, so the state broadcasts caused by that action carry the
            // new type.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
        }

        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        }
        else if (ACTION_PAUSE.equals(action)) {
            pause();
        }
        else if (ACTION_STOP.equals(action)) {
            // Clearing autoPlay stops a playlist that finishes loading later from starting
            // playback.
            autoPlay = false;

            stop();
        }
        else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                // A new track starts with a fresh retry budget.
                retryCount = 0;

                playTrack(playlist.getCurrentIndex());
            }
        }
        else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                retryCount = 0;

                playTrack(playlist.getCurrentIndex());
            }
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        if (instance == this) {
            instance = null;
        }

        // Posted retries are dropped first, so none runs after the player is released.
        handler.removeCallbacksAndMessages(null);

        releasePlayer();

        super.onDestroy();
    }

    /**
     * Without a TRACK_INDEX the playlist's current track is played. A PLAYLIST_ID the service
     * does not hold defers the play until the manager has loaded that playlist.
     */
    private void handlePlay(Intent intent)
    {
        // Any earlier deferred play is dropped.
        autoPlay = false;
        pendingPlaylistId = null;

        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);

        // Example: the service holds playlist "A" and the intent names "B". With a load intent the
        // play waits for "B"; without one, nothing happens.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);

            if (loadIntent != null) {
                autoPlay = true;
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;

                try {
                    loadIntent.send();
                }
                catch (PendingIntent.CanceledException e) {
                    // The load could not be requested, so the deferral is cleared.
                    autoPlay = false;
                    pendingPlaylistId = null;
                }
            }

            return;
        }

        if (playlist == null) {
            return;
        }

        // Example: no TRACK_INDEX (-1) and no current track (-1) gives index 0.
        if (index < 0) {
            index = playlist.getCurrentIndex();
        }

        if (index < 0) {
            index = 0;
        }

        AudioItem item = playlist.getItem(index);

        if (item == null) {
            return;
        }

        // The track already loaded goes on rather than starting again.
        if (player != null && state != State.Stopped && AudioItem.areSame(item, currentItem)) {
            // Only the index moves; a playing or preparing track is left as it is, and only a
            // paused one resumes.
            playlist.setCurrentIndex(index);

            if (state == State.Paused) {
                resume();
            }

            return;
        }

        playTrack(index);
    }

    /**
     * Called by the playlist managers on their worker thread once a playlist is loaded.
     */
    public static void notifyPlaylistLoaded(final Playlist loaded)
    {
        // The managers call from a worker thread, and posting to the main looper keeps all player
        // state on the main thread. instance is read when the post runs, since the service may be
        // gone by then.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run()
            {
                if (instance != null) {
                    instance.playPending(loaded);
                }
            }
        });
    }

    /**
     * Called by the playlist managers with the expanded playlist. A deferred play goes on as for a
     * loaded one.
     */
    public static void notifyPlaylistExpanded(final Playlist expanded)
    {
        notifyPlaylistLoaded(expanded);
    }

    private void playPending(Playlist loaded)
    {
        // Only the latest deferred play counts: a playlist whose id differs from pendingPlaylistId
        // is ignored.
        if (!autoPlay || loaded == null || pendingPlaylistId == null
                || !pendingPlaylistId.equals(loaded.id)) {
            return;
        }

        int index = pendingTrackIndex >= 0 ? pendingTrackIndex : 0;

        // An index the playlist does not hold keeps the deferral waiting, so a later expanded
        // playlist that has that index can still start it.
        if (!loaded.isValidIndex(index)) {
            return;
        }

        autoPlay = false;
        pendingPlaylistId = null;

        setPlaylist(loaded);
        retryCount = 0;

        playTrack(index);
    }

    /**
     * Loads the track at the playlist position and starts it once prepared. Retries keep
     * retryCount; every other caller resets it first.
     */
    private void playTrack(int index)
    {
        if (playlist == null) {
            return;
        }

        AudioItem item = playlist.getItem(index);

        if (item == null) {
            return;
        }

        // The index is recorded before loading, so onTrackFailed retries this track.
        playlist.setCurrentIndex(index);

        // The old player is released before the new one is made. Its listeners compare mp with
        // player, so any late callback from it is ignored.
        releasePlayer();

        currentItem = item;
        streaming = false;

        player = new MediaPlayer();

        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp)
            {
                if (mp != player) {
                    return;
                }

                prepared = true;

                // A pause while preparing keeps the track paused.
                if (state == State.Preparing) {
                    mp.start();

                    setState(State.Playing);
                }
            }
        });

        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                if (mp != player) {
                    return;
                }

                onTrackCompleted();
            }
        });

        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra)
            {
                if (mp == player) {
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener and advance the playlist.
                    onTrackFailed(getString(R.string.error_unable_to_play, getNowPlayingText()));
                }

                return true;
            }
        });

        // Preparing is set before the track and text broadcasts, so their receivers already see
        // the new state.
        setState(State.Preparing);

        broadcast(new Intent(BROADCAST_TRACK_CHANGED));

        Intent textIntent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcast(textIntent);

        try {
            if (item.isAsset()) {
                // Example: folder "music" and uri "intro.mp3" open "music/intro.mp3" from the
                // assets.
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.uri);

                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());

                // The player holds its own reference after setDataSource, so the descriptor is
                // closed here.
                afd.close();
            }
            else {
                // Only the map registered under audio_cache.dat is checked. With no map
                // registered, or the URI not pinned, the track streams from its URI.
                AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE_NAME);

                if (cache != null && cache.isCached(item.uri)) {
                    player.setDataSource(cache.getFilePath(item.uri));
                }
                else {
                    streaming = true;

                    player.setDataSource(item.uri);
                }
            }

            // Returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e) {
            // Failures while setting the source or starting preparation take the same retry path
            // as player errors.
            onTrackFailed(getString(R.string.error_unable_to_play, getNowPlayingText()));
        }
    }

    /**
     * The playlist decides by its repeat and shuffle modes; false means stop at the end.
     */
    private void onTrackCompleted()
    {
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            retryCount = 0;

            playTrack(playlist.getCurrentIndex());
        }
        else {
            stop();
        }
    }

    /**
     * The same track is tried again up to MAX_RETRIES times, then playback stops with ERROR.
     */
    private void onTrackFailed(final String message)
    {
        releasePlayer();

        // Example: the first failure sets retryCount to 1 and the second to 2. The third finds 2
        // not below MAX_RETRIES, so three attempts are made before ERROR.
        if (retryCount < MAX_RETRIES && playlist != null && playlist.getCurrentIndex() >= 0) {
            retryCount++;

            // Posted, so a retry never runs inside the failing player's callback.
            final int index = playlist.getCurrentIndex();

            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    // Skipped when stopped or another track started meanwhile.
                    if (player == null && state != State.Stopped && playlist != null) {
                        playTrack(index);
                    }
                }
            });

            return;
        }

        setState(State.Stopped);

        Intent errorIntent = new Intent(BROADCAST_ERROR);
        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(errorIntent);
    }

    private void pause()
    {
        if (state == State.Playing) {
            if (player != null && prepared) {
                player.pause();
            }

            setState(State.Paused);
        }
        else if (state == State.Preparing && player != null) {
            // A track still preparing is marked Paused, so onPrepared leaves it unstarted until
            // resume.
            setState(State.Paused);
        }
    }

    private void resume()
    {
        if (player == null) {
            return;
        }

        if (prepared) {
            player.start();

            setState(State.Playing);
        }
        else {
            // Still preparing: onPrepared starts it.
            setState(State.Preparing);
        }
    }

    private void stop()
    {
        releasePlayer();

        // Avoids a second STOPPED broadcast when playback is already stopped.
        if (state != State.Stopped) {
            setState(State.Stopped);
        }

        // A service that is still bound keeps running until its clients unbind.
        stopSelf();
    }

    private void releasePlayer()
    {
        if (player != null) {
            MediaPlayer old = player;

            // The field is cleared before release, so listener checks against player treat the
            // released instance as stale.
            player = null;

            old.release();
        }

        prepared = false;
        streaming = false;
    }

    private void setState(State newState)
    {
        state = newState;

        if (playlist != null) {
            // Mirrored onto the playlist, so whoever holds the playlist can read the player state.
            playlist.playerState = newState;
        }

        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    /**
     * Every broadcast is local and carries category DEFAULT, as the screens' filters expect.
     */
    private void broadcast(Intent intent)
    {
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastManager.sendBroadcast(intent);
    }

    public State getState()
    {
        return state;
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /**
     * Only the list changes; a track already loaded keeps playing.
     */
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
    }

    /**
     * false drops a deferred play that still waits for its playlist.
     */
    public void setAutoPlay(boolean autoPlay)
    {
        this.autoPlay = autoPlay;
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public boolean isPlaying()
    {
        return state == State.Playing;
    }

    public boolean isStreaming()
    {
        return streaming;
    }

    public boolean isPaused()
    {
        return state == State.Paused;
    }

    public boolean isStopped()
    {
        return state == State.Stopped;
    }

    /**
     * The current item's title, "" without one.
     */
    public String getNowPlayingText()
    {
        if (currentItem == null || currentItem.title == null) {
            return "";
        }

        return currentItem.title;
    }

    /**
     * True once the track is prepared, until it stops.
     */
    public boolean hasActiveTrack()
    {
        // False while preparing; stays true while paused.
        return player != null && prepared;
    }

    /**
     * Milliseconds, -1 without a prepared track.
     */
    public int getCurrentPosition()
    {
        if (!hasActiveTrack()) {
            return -1;
        }

        return player.getCurrentPosition();
    }

    /**
     * Milliseconds, -1 when unknown.
     */
    public int getDuration()
    {
        if (!hasActiveTrack()) {
            return -1;
        }

        // MediaPlayer may itself return -1, for example for a live stream.
        return player.getDuration();
    }

    public void seekTo(int position)
    {
        if (!hasActiveTrack()) {
            return;
        }

        // The seek completes asynchronously; the broadcast carries the requested position at once.
        player.seekTo(position);

        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        broadcast(intent);
    }

    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        if (playlist != null) {
            // Stored on the playlist, so a new playlist brings its own mode; without a playlist
            // the call does nothing.
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        // Defaults to OFF, and to SEQUENTIAL below, when no playlist or mode is set.
        if (playlist == null || playlist.repeatMode == null) {
            return Playlist.RepeatMode.OFF;
        }

        return playlist.repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        if (playlist == null || playlist.shuffleMode == null) {
            return Playlist.ShuffleMode.SEQUENTIAL;
        }

        return playlist.shuffleMode;
    }

    /**
     * The action getters let callers build command intents for onStartCommand from the service
     * instance.
     */
    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getPreviousAction()
    {
        return ACTION_PREVIOUS;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }
}

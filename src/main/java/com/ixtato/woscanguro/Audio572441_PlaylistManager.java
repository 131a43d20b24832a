/*
 * Runs playlist loading, expanding and saving as queued background work, one intent at a time on
 * the service's worker thread. Each request moves a status through setStatus, which writes it to a
 * field and to private shared preferences, so readStatus and the is... helpers can report it from
 * any context. Results go out as local broadcasts. A loaded or expanded playlist becomes the
 * static current playlist that later EXPAND and SAVE requests act on. CANCEL requests are caught
 * in onStartCommand on the main thread, which sets volatile flags that the worker checks after
 * loading or expanding.
 */
package com.ixtato.woscanguro;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService, onHandleIntent calls run one after another on a single worker thread, while
 * onStartCommand and onDestroy run on the main thread.
 */
public class Audio572441_PlaylistManager extends IntentService {
    public Audio572441_PlaylistManager() {
        // The name passed to the superclass names the worker thread. The UNKNOWN status set here
        // is only in memory and leaves shared preferences untouched.
        super("Audio572441_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Because MAX_AGE_MILLISECS is put as 0, loadPlaylist skips its age check, so a file loaded
     * through this intent is never reported STALE. Only an intent without that extra gets the
     * one-day default.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.ixtato.woscanguro.Audio572441.PlaylistManager.action.LOAD", null, context, Audio572441_PlaylistManager.class);
        intent.putExtra("com.ixtato.woscanguro.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.ixtato.woscanguro.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist or null. On null, the status field holds the reason: STALE, NOT_FOUND
     * or ERROR_LOADING, or still LOADING when the loader ends cancelled or failed without
     * throwing. A new loader replaces the field on each call, so onStartCommand can cancel this
     * load.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader == null) {
            return playlist;
        }
        try {
            // The time is taken before load, so the age is measured from when the load began.
            long now = System.currentTimeMillis();
            loader.load(this, fileName);
            if (!loader.isCancelled() && !loader.isFailed()) {
                long age = now - loader.timestamp;
                // A non-positive maximum disables the check. Otherwise a timestamp in the future
                // or older than the limit is stale. With a limit of 86,400,000 and a timestamp
                // 90,000,000 ms before now, age is 90,000,000, so the playlist is rejected.
                if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told here, before onHandleIntent checks for cancellation, so it
                // can receive a playlist for which CANCELLED_LOADING is then broadcast.
                AudioService.notifyPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return playlist;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return playlist;
        }
        return playlist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so both report true during an
     * expand that may end in a save.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    // The status is kept in shared preferences so that other components can read it.
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.ixtato.woscanguro.Audio572441.PlaylistManager", MODE_PRIVATE);
        // Null preferences or a missing key leave UNKNOWN. The value read is whatever the last
        // setStatus committed, which persists across service instances. A stored string that names
        // no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return playlistStatus;
    }

    /**
     * Action and broadcast names start with this prefix, followed by action. or broadcast. and a
     * name. Extras use a different prefix without Audio572441.
     */
    public static String getActionPrefix() {
        return "com.ixtato.woscanguro.Audio572441.PlaylistManager.";
    }

    /**
     * Writes the static playlist shared by every instance. EXPAND and SAVE act on whatever is here
     * when their intent is handled.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name gives ERROR_SAVING and an error broadcast
     * before any I/O. On success the status is SAVED and PLAYLIST_SAVED carries the file name. An
     * IOException clears valid, so the shared check below reports ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean valid;
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            valid = true;
        } else {
            valid = false;
        }
        if (!valid) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The save wrapper replaces the loader field, so a CANCEL arriving now marks this loader
        // cancelled. onDestroy leaves it alone while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.ixtato.woscanguro.Audio572441.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.ixtato.woscanguro.PlaylistManager.extra.FILENAME", fileName);
            broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            valid = false;
            e.printStackTrace();
        }
        if (!valid) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
        return;
    }

    /**
     * Keeps the in-memory field, read by broadcastError and the not-loaded broadcast, in step with
     * the stored copy read by readStatus. commit writes synchronously, so readers see the new
     * value once this returns.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences("com.ixtato.woscanguro.Audio572441.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            android.content.SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the status field, so callers set the failing status first. A
     * null file name or id is left out of the intent.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.ixtato.woscanguro.Audio572441.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ixtato.woscanguro.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)
            intent.putExtra("com.ixtato.woscanguro.PlaylistManager.extra.FILENAME", fileName);
        if (playlistId != null)
            intent.putExtra("com.ixtato.woscanguro.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the playlist last set by a successful LOAD or EXPAND or by setCurrentPlaylist. It is
     * null until one of those happens in this process.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class uses this manager, and onHandleIntent runs only after
        // onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader still running or pending is marked cancelled unless a save is under way. A
        // running or pending expander is cancelled. Both happen before the superclass shuts the
        // worker down.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        // LOADING is stored first, so readers see it during the load. A missing or empty file name
        // fails at once with ERROR_LOADING.
        if ("com.ixtato.woscanguro.Audio572441.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.ixtato.woscanguro.PlaylistManager.extra.FILENAME");
            // defaults to one day
            long maxAgeMillis = intent.getLongExtra("com.ixtato.woscanguro.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
            // Cancellation wins over any result. A CANCEL flag, a cancelled loader, or an expander
            // left cancelled by an earlier EXPAND all give CANCELLED_LOADING, even when a playlist
            // was loaded.
            if (cancelRequested || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
            } else
            if (playlist != null) {
                if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.ixtato.woscanguro.Audio572441.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory("android.intent.category.DEFAULT");
                    // Only a successful load replaces the current playlist. The broadcast carries
                    // the file name and the playlist id.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra("com.ixtato.woscanguro.PlaylistManager.extra.FILENAME", fileName);
                    loadedIntent.putExtra("com.ixtato.woscanguro.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                }
            } else {
                // STATUS tells why nothing was loaded: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
                // when the loader failed without throwing.
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction("com.ixtato.woscanguro.Audio572441.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                notLoadedIntent.putExtra("com.ixtato.woscanguro.PlaylistManager.extra.STATUS", status.name());
                notLoadedIntent.putExtra("com.ixtato.woscanguro.PlaylistManager.extra.FILENAME", fileName);
                broadcastManager.sendBroadcast(notLoadedIntent);
            }
            return;
        }
        // With no current playlist this fails with ERROR_EXPANDING and an error broadcast without
        // file name or id.
        if ("com.ixtato.woscanguro.Audio572441.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlist.id;
            // Each id defaults to 0 when its extra is absent and goes straight to getStringArray,
            // which throws Resources.NotFoundException for an id that names no resource.
            int filesResId = intent.getIntExtra("com.ixtato.woscanguro.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.ixtato.woscanguro.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.ixtato.woscanguro.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.ixtato.woscanguro.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String fileName = intent.getStringExtra("com.ixtato.woscanguro.PlaylistManager.extra.FILENAME");
            boolean saveAfterExpanding = false;
            // Only an empty name blocks the flag. A missing name gives null, so a requested save
            // then reaches savePlaylist and ends in ERROR_SAVING.
            if (!"".equals(fileName))
                saveAfterExpanding = intent.getBooleanExtra("com.ixtato.woscanguro.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            Playlist expanded = null;
            if (cancelRequested) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else
            if (playlist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // The expander starts from the current playlist's id and name and is given its
                    // description, author, artwork and category before the four arrays are added
                    // as tracks.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (expander != null) {
                        String files[] = resources.getStringArray(filesResId);
                        String titles[] = resources.getStringArray(titlesResId);
                        String descriptions[] = resources.getStringArray(descriptionsResId);
                        String trackTypes[] = resources.getStringArray(trackTypesResId);
                        Playlist.PlaylistExpander playlistExpander = expander;
                        playlistExpander.description = playlist.description;
                        playlistExpander.author = playlist.author;
                        playlistExpander.artwork = playlist.artwork;
                        playlistExpander.category = playlist.category;
                        expanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A cancel from onStartCommand during expansion takes precedence over a built result.
            // A null result without cancel is ERROR_EXPANDING.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else
            if (expanded == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            } else {
                // AudioService is notified, then the expanded playlist replaces the current one
                // and PLAYLIST_EXPANDED is broadcast. Only then does the optional save run, so
                // SAVED or ERROR_SAVING follows EXPANDED.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.notifyPlaylistExpanded(expanded);
                if (expanded != null) {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction("com.ixtato.woscanguro.Audio572441.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory("android.intent.category.DEFAULT");
                    currentPlaylist = expanded;
                    expandedIntent.putExtra("com.ixtato.woscanguro.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                    broadcastManager.sendBroadcast(expandedIntent);
                }
                if (saveAfterExpanding)
                    savePlaylist(expanded, fileName);
            }
            return;
        }
        if ("com.ixtato.woscanguro.Audio572441.PlaylistManager.action.SAVE".equals(action)) {
            // Saves the static current playlist. With none set yet, savePlaylist reports
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("com.ixtato.woscanguro.PlaylistManager.extra.FILENAME"));
            return;
        }
        // onStartCommand already acted on CANCEL before queuing it, so nothing is left to do here.
        if ("com.ixtato.woscanguro.Audio572441.PlaylistManager.action.CANCEL".equals(action)) {
            return;
        } else {
            return;
        }
    }

    // Cancellation is handled here so that it reaches work already running in onHandleIntent.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so these volatile writes reach
        // work already running on the worker. stopSelf leads to onDestroy. cancelRequested is not
        // cleared anywhere, so later LOAD or EXPAND intents handled by this instance also report
        // cancellation.
        if (intent != null && "com.ixtato.woscanguro.Audio572441.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelRequested = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Static, so it outlives service instances and is shared with callers of getCurrentPlaylist
     * and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Set on the main thread by onStartCommand and read by the worker in onHandleIntent.
     */
    private volatile boolean cancelRequested;
    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced by each EXPAND and kept afterwards, so its cancelled state is still seen by the
     * cancellation check of a later LOAD.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * In-memory copy of the stored status, read by broadcastError, the not-loaded broadcast and
     * onDestroy.
     */
    private volatile PlaylistStatus status;
}

/*
 * Runs playlist loading, expansion and saving as an IntentService, so each request runs on the
 * service's worker thread in arrival order and reports its outcome as a local broadcast.
 * onHandleIntent dispatches on the intent action. Cancel requests are acted on in onStartCommand
 * as they arrive, which sets flags that the running job checks. Every step records its status
 * through updateStatus, both in a field and in shared preferences, so the static isLoading,
 * isExpanding and isSaving checks can read it from any context. The resulting playlist is held in
 * a static field that expansion reads as its source and that save writes out.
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

public class Audio572442_PlaylistManager extends IntentService {
	// Current playlist
    private static Playlist currentPlaylist;
	/**
	 * Returns the same literal as ACTION_PREFIX, so action and broadcast names can be built by
	 * callers that prefer a method.
	 */
	public static String getActionPrefix ()
		{ return "com.ixtato.woscanguro.Audio572442.PlaylistManager."; }
	public static final String ACTION_PREFIX =
		"com.ixtato.woscanguro.Audio572442.PlaylistManager.";
	public static final String ACTION_LOAD=
		ACTION_PREFIX+"action.LOAD";
	public static final String ACTION_EXPAND=
		ACTION_PREFIX+"action.EXPAND";
	public static final String ACTION_SAVE=
		ACTION_PREFIX+"action.SAVE";
	public static final String ACTION_CANCEL=
		ACTION_PREFIX+"action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED =
		ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
		ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =
		ACTION_PREFIX+"broadcast.ERROR";
	/**
	 * Extra keys use a prefix without the Audio572442 segment, so they differ from the action and
	 * broadcast names.
	 */
	public static final String EXTRA_FILENAME = "com.ixtato.woscanguro.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixtato.woscanguro.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.ixtato.woscanguro.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.ixtato.woscanguro.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixtato.woscanguro.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixtato.woscanguro.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixtato.woscanguro.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.ixtato.woscanguro.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.ixtato.woscanguro.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * The status is stored by enum name under PREFS_STATUS in this preference file, which is how
	 * readStatus sees progress from outside the service instance.
	 */
	public static final String PREFS_NAME = "com.ixtato.woscanguro.Audio572442.PlaylistManager";
	public static final String PREFS_STATUS = "STATUS";
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by onStartCommand on a cancel request; the load path checks it after loading and
	 * the expand path checks it before building.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	public Audio572442_PlaylistManager ()
	{
		super("Audio572442_PlaylistManager");
	}
	
	/**
	 * Creates an intent for loading a playlist file.
	 * @param context Context
	 * @param filename Filename of the playlist file to be loaded
	 * @return An intent for loading the playlist file
	 */
	static Intent createLoadIntent (Context context, String filename)
	{
		// Explicit intent aimed at this service class, with the action that onHandleIntent
		// dispatches on.
		Intent intent = new Intent (ACTION_LOAD, null, context, Audio572442_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 accepts a playlist of any age; without this extra onHandleIntent would
		// default to 86400000 ms, one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * @return The current playlist
	 */
	static Playlist getCurrentPlaylist ()
		{ return currentPlaylist; }
	
	/**
	 * @param playlist The current playlist
	 */
	static void setCurrentPlaylist (Playlist playlist)
		{ currentPlaylist = playlist; }
	
	/**
	 * Checks whether the service is currently loading a playlist
	 * @param context Context
	 * @return true if a playlist is currently being loaded
	 */
	static boolean isLoading (ContextWrapper context)
	{
		PlaylistStatus status = readStatus (context);
		// Also true while EXPANDING, so an expansion counts as loading here.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Checks whether the service is currently expanding a playlist
	 * @param context Context
	 * @return true if a playlist is currently being expanded
	 */
	static boolean isExpanding (ContextWrapper context)
	{
		PlaylistStatus status = readStatus (context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Checks whether the service is currently saving a playlist
	 * @param context Context
	 * @return true if a playlist is currently being saved
	 */
	static boolean isSaving (ContextWrapper context)
	{
		PlaylistStatus status = readStatus (context);
		// Also true while EXPANDING, because an expand request may end by saving.
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Loads the playlist from a file.
	 * @param filename Filename of the file to be loaded
	 * @param max_age_millisecs The loaded playlist must not be older than this number
	 * of milliseconds, or 0 to load a playlist of any age.
	 * @return The loaded playlist or null on error.
	 */
    private Playlist loadPlaylist (String filename, long max_age_millisecs)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader ();
		if (loader != null)
			try {
	        	    // Age is measured from the time of the request. With max age 86400000 and a
	        	    // stored timestamp 90000000 ms before now, age exceeds the limit and the
	        	    // result is STALE with a null playlist; a timestamp later than now gives a
	        	    // negative age and is stale too.
	        	    final long now = System.currentTimeMillis();
			    loader.load (this, filename);
			    // A cancelled or failed load sets no new status, so it stays LOADING and null is
			    // returned.
			    if (!loader.isCancelled() && !loader.isFailed()) {
				final long age = now - loader.timestamp;
				if ((max_age_millisecs > 0) && ((age < 0) || (age > max_age_millisecs))) {
					updateStatus (PlaylistStatus.STALE);
				} else {
					playlist = loader.createPlaylist (this);
					updateStatus (PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent replaces currentPlaylist and
					// broadcasts.
					AudioService.notifyPlaylistLoaded (playlist);
				}
			    }
			} catch (FileNotFoundException e)
				{ updateStatus (PlaylistStatus.NOT_FOUND); }
			  catch (IOException e) {
				e.printStackTrace ();
				updateStatus (PlaylistStatus.ERROR_LOADING);
			}
		return playlist;
	}
	
	/**
	 * Reads the status from persistent storage.
	 * @param context Context
	 * @return The status
	 */
	static PlaylistStatus readStatus (ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences (PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains (PREFS_STATUS))
				status = PlaylistStatus.valueOf (prefs.getString (PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Writes the playlist through a loader built from it. A null playlist, or a null or empty
	 * filename, skips straight to ERROR_SAVING and an error broadcast, as does an IOException;
	 * success records SAVED and broadcasts the filename.
	 */
	private void savePlaylist (Playlist playlist, String filename)
	{
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			updateStatus (PlaylistStatus.SAVING);
			// Stored in the shared field, but since status is now SAVING, onDestroy will not mark
			// it cancelled.
			loader = new Playlist.PlaylistLoader (playlist);
			if (loader == null)
				return;
			try {
				loader.save (this, filename);
				updateStatus (PlaylistStatus.SAVED);
				Intent intent = new Intent ();
				intent.setAction (BROADCAST_PLAYLIST_SAVED);
				intent.addCategory (Intent.CATEGORY_DEFAULT);
				intent.putExtra (EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast (intent);
				return;
			} catch (IOException e) {
				e.printStackTrace ();
			}
		}
		updateStatus (PlaylistStatus.ERROR_SAVING);
		broadcastError (filename, null);
	}
	
	/**
	 * Saves the status to persistent storage.
	 * @param status Status to be stored
	 */
	private void updateStatus (PlaylistStatus status)
	{
		// Set before persisting so broadcastError and the not-loaded broadcast carry the status
		// just recorded.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences (PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit ();
			if (edit != null) {
				edit.putString (PREFS_STATUS, status.name());
				// commit writes synchronously, so readStatus sees the new value as soon as this
				// returns.
				edit.commit ();
			}
		}
	}
	
	/**
	 * Broadcasts an error.
	 * @param filename The filename may be null here.
	 * @param playlist_id Playlist ID. The playlist_id may be null here.
	 */
	private void broadcastError (String filename, String playlist_id)
	{
		Intent intent = new Intent ();
		intent.setAction (BROADCAST_ERROR);
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		// The recorded status carries the reason, such as CANCELLED_LOADING or ERROR_SAVING.
		intent.putExtra (EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra (EXTRA_FILENAME, filename);
		if (playlist_id != null)
			intent.putExtra (EXTRA_PLAYLIST_ID, playlist_id);
		broadcastManager.sendBroadcast (intent);
	}
	
	@Override
	public void onCreate ()
	{
		super.onCreate ();
		// Needed before any intent is handled, since every outcome is sent through it within the
		// app's process.
		broadcastManager = LocalBroadcastManager.getInstance (this);
	}
	
	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish; a running or pending load is flagged cancelled
		// through its state field.
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
			if (loader.isRunning() || loader.isPending())
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending () || expander.isRunning()))
			expander.cancel ();
		
		// Finally call parent's method
		super.onDestroy ();
	}
	
	@Override
	protected void onHandleIntent (Intent intent)
	{
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals (action)) {
				// Perform load request
				updateStatus (PlaylistStatus.LOADING);
				String filename = intent.getStringExtra (EXTRA_FILENAME);
				// One day applies only when the extra is absent; createLoadIntent always sends 0.
				long max_age_millisecs = intent.getLongExtra (EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist (filename, max_age_millisecs);
					// Cancellation wins even if a playlist was loaded, and currentPlaylist is then
					// left unchanged.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						updateStatus (PlaylistStatus.CANCELLED_LOADING);
						broadcastError (filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcast_intent = new Intent ();
								broadcast_intent.setAction (BROADCAST_PLAYLIST_LOADED);
								broadcast_intent.addCategory (Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								// Add filename and playlist ID
								broadcast_intent.putExtra (EXTRA_FILENAME, filename);
								broadcast_intent.putExtra (EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast (broadcast_intent);
							}
						} else {
							Intent broadcast_intent = new Intent ();
							broadcast_intent.setAction (BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast_intent.addCategory (Intent.CATEGORY_DEFAULT);
							// Add status and filename
							broadcast_intent.putExtra (EXTRA_STATUS, status.name());
							broadcast_intent.putExtra (EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast (broadcast_intent);
						}
					}
				} else {
					updateStatus (PlaylistStatus.ERROR_LOADING);
					broadcastError (filename, null);
				}
			} else if (ACTION_EXPAND.equals (action)) {
				// Perform expand request
				updateStatus (PlaylistStatus.EXPANDING);
				Playlist source_playlist = currentPlaylist;
				if (source_playlist != null) {
					final String source_playlist_id = source_playlist.id;
					// Callers must supply all four array resource IDs; a missing extra gives 0,
					// which is not a valid resource ID for getStringArray.
					int files_res_id = intent.getIntExtra (EXTRA_FILES_RES_ID, 0);
					int titles_res_id = intent.getIntExtra (EXTRA_TITLES_RES_ID, 0);
					int descriptions_res_id = intent.getIntExtra (EXTRA_DESCRIPTIONS_RES_ID, 0);
					int track_types_res_id = intent.getIntExtra (EXTRA_TRACK_TYPES_RES_ID, 0);
					Playlist playlist = null;
					String filename = intent.getStringExtra (EXTRA_FILENAME);
					// Saving needs both a non-empty filename and the flag. A null filename passes
					// the first test, since "".equals(null) is false, and savePlaylist then
					// reports ERROR_SAVING.
					boolean save = !"".equals (filename);
					save = save && intent.getBooleanExtra (EXTRA_SAVE_AFTER_EXPANDING, false);
					// Checked before any resources are read, so a cancel that arrived earlier
					// skips expansion entirely.
					if (cancelled) {
						updateStatus (PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError (null, source_playlist.id);
						return;
					} else if (source_playlist != null) {
						// Get the Android resources
						Resources resources = getResources ();
						if (resources != null) {
							// The new playlist keeps the source's ID and name; the metadata copied
							// below comes from the source too.
							expander = new Playlist.PlaylistExpander (source_playlist.id, source_playlist.name);
							if (expander != null) {
								// Get all the playlist data from the resources
								String[] files = resources.getStringArray (files_res_id);
								String[] titles = resources.getStringArray (titles_res_id);
								String[] descriptions = resources.getStringArray (descriptions_res_id);
								String[] track_types = resources.getStringArray (track_types_res_id);
								// Do the expanding...
								expander.description = source_playlist.description;
								expander.artwork = source_playlist.artwork;
								expander.author = source_playlist.author;
								expander.category = source_playlist.category;
								// The four arrays are passed together, presumably matched by
								// index, and build produces the expanded playlist.
								playlist = expander.addTracks (files, titles, descriptions, track_types)
									.build();
							}
						}
					}
					// A cancel during addTracks or build is caught here, after the work, and the
					// result is discarded.
					if ((expander != null) && expander.isCancelled()) {
						updateStatus (PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError (null, source_playlist_id);
					} else {
						if (playlist != null) {
							updateStatus (PlaylistStatus.EXPANDED);
							// Called before currentPlaylist is replaced.
							AudioService.notifyPlaylistExpanded (playlist);
							Intent broadcast_intent = null;
							if (playlist != null) {
								broadcast_intent = new Intent ();
								broadcast_intent.setAction (BROADCAST_PLAYLIST_EXPANDED);
								broadcast_intent.addCategory (Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcast_intent.putExtra (EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast (broadcast_intent);
							}
							// The save follows the expanded broadcast, so listeners see EXPANDED
							// before SAVING and then SAVED or ERROR_SAVING.
							if (save)
								savePlaylist (playlist, filename);
						} else {
							updateStatus (PlaylistStatus.ERROR_EXPANDING);
							broadcastError (null, source_playlist_id);
						}
					}
				} else {
					updateStatus (PlaylistStatus.ERROR_EXPANDING);
					// With no source playlist, the error carries neither a filename nor a playlist
					// ID.
					broadcastError (null, null);
				}
			} else if (ACTION_SAVE.equals (action)) {
				// Save request
				updateStatus (PlaylistStatus.SAVING);
				String filename = intent.getStringExtra (EXTRA_FILENAME);
				savePlaylist (currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals (action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int start_id)
	{
		// Cancellation request
		if ((intent != null) && Audio572442_PlaylistManager.ACTION_CANCEL.equals (intent.getAction())) {
			// Runs on the main thread while onHandleIntent may be busy on the worker, so these
			// flags reach the job in progress.
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (expander!= null)
				expander.cancel ();
			// Asks the service to stop, which leads to onDestroy and its own cancellation of the
			// loader and expander.
			stopSelf ();
		}
		// The cancel intent is still handed to the superclass and so reaches onHandleIntent, whose
		// cancel branch does nothing.
		return super.onStartCommand (intent, flags, start_id);
	}
}

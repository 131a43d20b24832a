/*
 * Activity that lists the tracks of one playlist in a RecyclerView above a bar of music controls,
 * and drives playback by sending intents to a bound AudioService while it mirrors that service's
 * state from local broadcasts. onStart binds AudioService and AudioCacheService and registers
 * three local broadcast receivers; onStop unbinds and unregisters them, so the service fields can
 * be null whenever a handler runs. The playlist is either built straight from resource arrays or,
 * when it is expandable, loaded, expanded and saved by Audio572442_PlaylistManager, which reports
 * back through PlaylistManagerReceiver. Each time the cache service connects, a CacheSyncTask
 * brings every item's cache entry in line with the files on disk and with the track being played.
 * Shuffle and repeat modes live in shared preferences and are copied onto both the local and the
 * service playlist, and track info is fetched in the background behind progress dialog 3 and then
 * shown in dialog 2.
 */
package com.ixtato.woscanguro;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and the row click and context
 * menu listener for AudioListAdapter; refreshList passes this for both adapter listener roles.
 */
public class Audio572442 extends AndromoActivity
                                    implements View.OnClickListener,
                                        AudioListAdapter.ItemContextMenuListener,
                                            AudioListAdapter.ItemClickListener
{
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Background pass that runs each time the cache service connects. It checks every playlist
     * item's cache entry against the file on disk and against the audio service's current track,
     * and returns whether any entry was written, so that onPostExecute redraws the list only when
     * needed. The activity field must be set before execute, because doInBackground dereferences
     * it without a check.
     */
    final class CacheSyncTask extends AsyncTask<Integer, Integer, Boolean>
    {
        /**
         * Set by cacheServiceConnection right after construction. Through it the background thread
         * reads the playlist and both services and writes cache entry state.
         */
        Audio572442 activity;

        @Override
        protected final Boolean doInBackground(Integer ... params)
        {
            // Set to true whenever an entry's pinned flag or state is written; it becomes the task
            // result handed to onPostExecute.
            boolean changed = false;

            // Both the playlist and the cache service are needed. When the audio service is not
            // bound either, the else branch below only checks whether files exist, because the
            // playing track cannot be known.
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // The policy is read once per run, so every item in this pass is judged against
                // the same setting.
                final boolean downloadAllowed = ConnectionUtil.isMobileEnabled();

// sync any items that exist in the current playlist
                if (activity.audioService != null)
                {
                    // Only when this list is the one the service plays does the service's current
                    // item belong to it. Otherwise AudioItem.empty() is used for the comparison,
                    // and every use of isCurrentTrack below is also gated by samePlaylistPlaying.
                    final boolean samePlaylistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    final AudioItem currentAudioItem = (samePlaylistPlaying) ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // n is read once before the loop. Cancellation is checked per item, so the
                    // cancel(true) in onStop ends the pass at the next item, with changed keeping
                    // what was written so far.
                    for (int i = 0, n = activity.playlist.size(); i < n; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);
                        // A null slot has no uri, so it gets neither cache reconciliation nor the
                        // playing state update.
                        if (audioItem == null)
                        {
                            continue;
                        }

                        String fromUri = audioItem.uri;
                        final boolean isCurrentTrack = audioItem.isSameItem(currentAudioItem);

                        // Only items the cache already knows are reconciled here. The playing,
                        // streaming or paused stamp further down runs for the current track
                        // whether or not it had an entry.
                        if (activity.audioCacheService.hasItem(fromUri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                            // A pinned entry has to have a file. If filePath is empty or the file
                            // at getFilePath(fromUri) is gone, the entry is unpinned. For example,
                            // a pinned entry with filePath "" leaves fileExists false and is
                            // unpinned.
                            if (cacheItem.pinned)
                            {
// this track is pinned, change its state based on the existence of the file
                                boolean fileExists = false;
                                if (activity.audioCacheService != null && !TextUtils.isEmpty(cacheItem.filePath))
                                {
                                    // The path tested is the one getFilePath returns for the uri;
                                    // cacheItem.filePath is only checked for emptiness above.
                                    File cacheFile = new File(activity.audioCacheService.getFilePath(fromUri));
                                    fileExists = cacheFile.exists();
                                }

                                if (!fileExists)
                                {
// the file was removed, so unpin it
                                    activity.audioCacheService.setItemFlag(fromUri, false);
                                    changed = true;
                                }

                            }
                            else if (cacheItem.state == CacheItem.ItemState.DOWNLOADED)
                            {
// make sure the file exists, change to unpinned if it does not exist
                                boolean fileExists = false;
                                if (activity.audioCacheService != null && !TextUtils.isEmpty(cacheItem.filePath))
                                {
                                    File cacheFile = new File(activity.audioCacheService.getFilePath(fromUri));
                                    fileExists = cacheFile.exists();
                                }

                                // An unpinned DOWNLOADED entry is pinned again when its file
                                // exists and reset to NONE when it does not. Either outcome counts
                                // as a change.
                                if (fileExists)
                                {
// the file exists, but since it was previously downloaded we need to mark it as pinned
                                    activity.audioCacheService.setItemFlag(fromUri, true);
                                }
                                else
                                {
// the file does not exist, and we are not pinned
                                    activity.audioCacheService.setItemState(fromUri, CacheItem.ItemState.NONE);
                                }
                                changed = true;
                            }

                            // oldState comes from the cacheItem fetched above, and the queue and
                            // playback checks below branch on it.
                            CacheItem.ItemState oldState = cacheItem.state;

                            // A QUEUED entry starts downloading only while downloadAllowed holds,
                            // and only for cacheable items that are not live streams. Queuing does
                            // not set changed, so the list is not redrawn for it.
                            if (downloadAllowed && oldState == CacheItem.ItemState.QUEUED)
                            {
// downloads are allowed, so start the queued download
                                if (audioItem.isCacheable() && !audioItem.trackType.isLiveStream())
                                {
                                    activity.audioCacheService.queueDownload(audioItem.uri);
                                }
                            }
                            else if (oldState == CacheItem.ItemState.PLAYING ||
                                     oldState == CacheItem.ItemState.STREAMING)
                            {
// before setting this item to playing/streaming, check the
// current playlist, we might just be displaying an outdated playlist
                                if (samePlaylistPlaying && isCurrentTrack)
                                {
// audio service already playing/streaming this item
                                }
                                else
                                {
                                    // A PLAYING or STREAMING entry that is not the current track
                                    // of the service's list is stale, for example left over from a
                                    // list that has since changed, and is reset to STOPPED.
                                    activity.audioCacheService.setItemState(fromUri, CacheItem.ItemState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current track of this list takes the service's live state: STREAMING
                        // when playing a stream, PLAYING when playing a file, PAUSED when paused.
                        // Any other service state leaves the entry as the reconciliation above set
                        // it.
                        if (samePlaylistPlaying && isCurrentTrack)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.audioCacheService.setItemState(fromUri, CacheItem.ItemState.STREAMING);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemState(fromUri, CacheItem.ItemState.PLAYING);
                                }
                                changed = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setItemState(fromUri, CacheItem.ItemState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
// just update the cache state of items if the cache file has become available/unavailable
                    for (int i = 0, n = activity.playlist.size(); i < n; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null)
                        {
                            continue;
                        }

                        String fromUri = audioItem.uri;

                        // Without the audio service only the pinned and DOWNLOADED file checks
                        // run; queued downloads and playback states are left alone.
                        if (activity.audioCacheService.hasItem(fromUri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                            if (cacheItem.pinned)
                            {
// this track is pinned, change its state based on the existence of the file
                                boolean fileExists = false;
                                if (activity.audioCacheService != null && !TextUtils.isEmpty(cacheItem.filePath))
                                {
                                    File cacheFile = new File(activity.audioCacheService.getFilePath(fromUri));
                                    fileExists = cacheFile.exists();
                                }

                                // A pinned item whose file is still present needs no change, so
                                // the loop moves on at once.
                                if (fileExists)
                                {
                                    continue;
                                }
                                else
                                {
// the file was removed, so unpin it
                                    activity.audioCacheService.setItemFlag(fromUri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.ItemState.DOWNLOADED)
                            {
// make sure the file exists, change to unpinned if it does not exist
                                boolean fileExists = false;
                                if (activity.audioCacheService != null && !TextUtils.isEmpty(cacheItem.filePath))
                                {
                                    File cacheFile = new File(activity.audioCacheService.getFilePath(fromUri));
                                    fileExists = cacheFile.exists();
                                }

                                if (fileExists)
                                {
// the file exists, but since it was previously downloaded we need to mark it as pinned
                                    activity.audioCacheService.setItemFlag(fromUri, true);
                                }
                                else
                                {
// the file does not exist, and we are not pinned
                                    activity.audioCacheService.setItemState(fromUri, CacheItem.ItemState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Boolean changed)
        {
            // The list is redrawn on the main thread only when the pass was not cancelled, changed
            // something and the RecyclerView exists. notifyDataSetChanged rebinds every row, so
            // each row shows its new cache state.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Registered in onStart for five AudioService broadcasts. Every broadcast is dropped unless
     * this activity's playlist is the service's playlist, so playback of another list never moves
     * these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying())
            {
                return;
            }

            if ("com.ixtato.woscanguro.broadcast.STATE_CHANGED".equals(action))
            {
                // The PLAYER_TYPE extra is read, but its value does not affect what follows.
                String stateName = intent.getStringExtra("com.ixtato.woscanguro.extra.STATE");
                intent.getIntExtra("com.ixtato.woscanguro.extra.PLAYER_TYPE", 0);
                // The STATE extra must be present and name a State constant; valueOf
                // throws on null or on an unknown name.
                switch (AudioService.State.valueOf(stateName))
                {
                    // On stop the seek bar and time go back to the start and the play button
                    // shows. The title is cleared only if it is not already the no-track text, so
                    // that label stays once set.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing shows the now-playing text and the pause button before audio
                    // starts, with progress reset to zero.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // updateTrackControls reloads duration and position and starts the progress
                    // runnable, so the seek bar follows playback from here on.
                    case Playing:
                        updateTrackControls();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    // Pausing starts the blinking time. Each other state calls stopTimeBlink,
                    // which ends the blink and leaves the time visible.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null)
                        {
                            timeBlinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Every row is rebound after a state change so that per-row play state follows the
                // service. recyclerView is dereferenced here without a check.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ixtato.woscanguro.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position uses the same units as the seek bar's maximum, which
                // updateTrackControls sets from getDuration, and it is formatted with
                // TimeFormatter for the time label. The broadcast is ignored while no seek bar has
                // been found.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.ixtato.woscanguro.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.ixtato.woscanguro.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.ixtato.woscanguro.extra.NOW_PLAYING_TEXT");

                // An empty or missing text becomes the no-track label. While the service is
                // stopped and a real title is shown, the text is set to an empty string. Any other
                // text replaces the title as is.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.State.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
// keep existing song title when stopped
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.ixtato.woscanguro.broadcast.TRACK_CHANGED".equals(action))
            {

            }
            else if ("com.ixtato.woscanguro.broadcast.ERROR".equals(action))
            {
                // An error message takes the title's place; a broadcast without the message extra
                // changes nothing.
                String errorText = intent.getStringExtra("com.ixtato.woscanguro.extra.ERROR_MESSAGE");
                if (errorText != null)
                {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.ixtato.woscanguro.SetRingtoneService.RINGTONE_SET".equals(action))
            {

            }
            else if ("com.ixtato.woscanguro.SetRingtoneService.ERROR".equals(action))
            {

            }
        }
    }

    /**
     * Handles the results of Audio572442_PlaylistManager requests. A loaded list is adopted and
     * saved, a list that could not be loaded is expanded from resources, an expanded list is
     * adopted and the refresh progress is hidden, and an expansion error also hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Whether the audio service should be handed the new playlist.
            boolean update = true;

            String action = intent.getAction();
            if ("com.ixtato.woscanguro.Audio572442.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
// only update the service when it is bound and idle or playing the same playlist
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                {
                    // && binds tighter than ||, so this reads: service unbound, or service holding
                    // a different list. A bound service with no list at all is still updated.
                    update = false;
                }

                // The modes are read from preferences before the playlist is replaced and are
                // written over the loaded list's own modes, so the user's current choice wins over
                // what was saved in the file.
                final Playlist.RepeatMode prevRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode prevShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio572442_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = prevRepeatMode;
                    playlist.shuffleMode = prevShuffleMode;

                    // applyLoadedPlaylist hands the list to the service while keeping the
                    // service's current track index. refreshList then rebinds the rows, and the
                    // indicators are redrawn from preferences.
                    applyLoadedPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only the load path saves here; the expand request asks the manager to save
                    // after expanding.
                    savePlaylist();
                    if (update)
                    {
                        // update can only stay true when audioService is non-null, so this
                        // dereference is covered by the check above.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateTrackControls();

                    // Neither applyLoadedPlaylist nor updateTrackControls restarts the blinker,
                    // so a paused track's time blink is started here.
                    if (audioService != null && isCurrentPlaylistPlaying())
                    {
                        if (audioService.getState() == AudioService.State.Paused)
                        {
                            if (timeBlinker != null)
                            {
                                timeBlinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.ixtato.woscanguro.Audio572442.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Nothing could be loaded from the saved file, so the list is rebuilt from the
                // resource arrays, and expandPlaylist shows the refresh progress until
                // PLAYLIST_EXPANDED arrives.
                expandPlaylist();
            }
            else if ("com.ixtato.woscanguro.Audio572442.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
// only update the service when it is bound and idle or playing the same playlist
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                {
                    update = false;
                }

                final Playlist.RepeatMode prevRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode prevShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio572442_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = prevRepeatMode;
                    playlist.shuffleMode = prevShuffleMode;

                    applyLoadedPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (update)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The progress is hidden even when the manager had no current playlist to hand
                // over.
                hideRefreshAction();
            }
            else if ("com.ixtato.woscanguro.Audio572442.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else if ("com.ixtato.woscanguro.Audio572442.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra must name a PlaylistStatus constant; valueOf throws on any
                // other non-null name. Only an expansion error changes the UI, by ending the
                // refresh progress.
                String extra = intent.getStringExtra("com.ixtato.woscanguro.PlaylistManager.extra.STATUS");
                if (extra != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(extra);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    private static boolean firstStart = true;

    /**
     * Shared by every instance of the activity; shouldShowAds asks it whether ads are enabled.
     */
    private static AndromoActivity.AdController adController = new AndromoActivity.AdController();

/**
 * Translucent background color for the audio controls.
 *
 * Set in applyColor().
 */
    private int controlsBackgroundColor;

    /**
     * Returns the "listening to" text for the given item, built from its title,
     * artist, album, year and url.
     */
    private String describeItem(AudioItem item) {
        // Builds "title (artist, album, year)", leaving out empty parts and the parentheses when
        // all three are empty. For example, title "Song", no artist, album "B", year "2001" gives
        // "Song (B, 2001)". A web link also gets its uri appended after a space. An item without a
        // title is described by its uri alone.
        String description = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                final boolean artist  = item.artist != null && item.artist.length() > 0;
                final boolean album   = item.album != null && item.album.length() > 0;
                final boolean year    = item.year != null && item.year.length() > 0;

                description = item.title;
                if (artist || album || year) {
                    description += " (";
                    if (artist) {
                        description += item.artist;
                        if (album) {
                            description += ", " + item.album;
                        }
                        if (year) {
                            description += ", " + item.year;
                        }
                    } else {
                        if (album) {
                            description += item.album;
                            if (year) {
                                description += ", " + item.year;
                            }
                        } else if (year) {
                            description += item.year;
                        }
                    }
                    description += ")";
                }

                // Web links get their uri appended so the shared text carries an address the
                // reader can open.
                if (item.isWebLink()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                description = item.uri;
            }
        }

        // The description, even an empty one, is always wrapped in the listening_to format string.
        return getString(R.string.listening_to, description);
    }

/**
 * Saved status text, used to determine if the shown song title should be cleared.
 *
 */
    private String statusText;

/**
 * Audio service.
 */
    private AudioService audioService;

/**
 * Audio service change request receiver.
 *
 */
    private AudioServiceReceiver audioServiceReceiver;

/**
 * True while the audio cache service is bound, from the bind request on.
 */
    private boolean cacheServiceBound;

/**
 * Audio cache service.
 */
    private AudioCacheService audioCacheService;

/**
 * Set ringtone request status receiver.
 *
 */
    private SetRingtoneReceiver setRingtoneReceiver;

/**
 * Playlist manager status receiver.
 *
 */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Obtained in onCreate. All three receivers are registered with it, so they only see
     * broadcasts sent through the local broadcast manager in this process.
     */
    private LocalBroadcastManager localBroadcastManager;

/**
 * Task that synchronizes the cache state.
 *
 */
    private CacheSyncTask cacheSyncTask;

/**
 * Track info dialog content view and the values shown in it.
 *
 */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text. It is saved in onSaveInstanceState, restored by
     * updateTrackInfoViews with a posted scrollTo, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info dialog 3 is fetching. It is set before showDialog(3), cleared when the fetch
     * ends or is cancelled, and saved in the bundle so a recreated activity restarts the fetch and
     * loads its playlist at once.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Fetch in progress; the progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Read by isNotLastFailedUrl; volatile, so a write from any thread is seen.
     */
    volatile String lastFailedStatusUrl;

/**
 * True if the playlist can be expanded by the playlist manager.
 *
 */
    private boolean playlistExpandable;

/**
 * True if playback of the first track is pending.
 *
 */
    private boolean autoPlayPending;

/**
 * True if onRetainCustomNonConfigurationInstance was called.
 *
 * Reset in onPause().
 */
    private boolean retainingInstance;

    /**
     * Found in onCreate. Several handlers call getAdapter on it without a null check.
     */
    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

/**
 * Current refresh menu item, if visible.
 */
    private MenuItem refreshMenuItem;

/**
 * True if the refresh progress should be shown once the refresh menu item exists.
 *
 */
    private boolean progressWhenReady;

/**
 * True if a refresh action is allowed.
 */
    private boolean needsRefresh;

    /**
     * True while dialog 2 shows track info. OK and cancel clear it, and onPrepareDialog only
     * refills the dialog's views while it is true.
     */
    boolean showingTrackInfo;

/**
 * Current playlist to play.
 */
    private Playlist playlist;

/**
 * Cleared when the cache service disconnects.
 */
    private AudioCacheCallbacks playlistLoader;

/**
 * The current seek bar view.
 *
 * Set by updateTrackControls().
 */
    private SeekBar seekBar;

/**
 * The current track time view.
 *
 * Set by setCurrentTimeText().
 */
    private TextView currentTimeView;

/**
 * The total track time view.
 *
 * Set by setTotalTimeText().
 */
    private TextView totalTimeView;

/**
 * The current track title view.
 *
 * Set by setTrackTitle().
 */
    private TextView trackTitleView;

/**
 * The current play button view.
 *
 * Set by updatePlayPauseButtons().
 */
    private ImageButton playButton;

/**
 * The current pause button view.
 *
 * Set by updatePlayPauseButtons().
 */
    private ImageButton pauseButton;

/**
 * The app theme id; -1 until set in onCreate().
 */
    int themeId = -1;

/**
 * Permission request type waiting for a result; -1 if none.
 *
 */
    private int pendingPermissionType = -1;

/**
 * Playlist index waiting for a permission result; -1 if none.
 *
 */
    private int pendingPermissionIndex = -1;

    /**
     * Overwritten from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

/**
 * Toast.
 */
    private Toast toast = null;

/**
 * Primary accent text color.
 *
 * Set by applyThemeColors().
 */
    private int primaryColor = -536870913;

/**
 * Secondary accent text color.
 *
 * Set by applyThemeColors().
 */
    private int secondaryColor = -536870913;

/**
 * Service state; true if we are bound to the service.
 *
 */
    private boolean serviceBound = false;

/**
 * Service state; true if we are binding to the service.
 *
 */
    private boolean serviceBindPending = false;

/**
 * Sound type permissions; never enabled in this activity.
 */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    private boolean shareAllowed = false;
    private boolean shareActionVisible = false;

    /**
     * Visibility toggle that the blink runnable flips on each run.
     */
    private boolean blinkVisible = false;
    /**
     * Created during activity construction, so runnables posted to it run on that thread's looper,
     * which is the UI thread for an activity.
     */
    private final Handler handler = new Handler();

/**
 * Display rotation at creation.
 *
 * Set in onCreate().
 */
    private int displayRotation = -1;

/**
 * Track index passed as intent extra to start playback while starting.
 *
 * Set in onCreate().
 */
    private int autoPlayTrack = -1;

/**
 * Audio service connection.
 *
 */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The service instance is taken from the LocalBinder's reference. The later steps
            // check audioService for null before they use it.
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();

            // serviceBindPending is not cleared here; onStop clears it together with serviceBound
            // when it unbinds.
            serviceBound = true;

            updateTrackControls();

            if (audioService != null &&
                    isCurrentPlaylistPlaying() &&
                    audioService.getState() == AudioService.State.Paused)
            {
                if (timeBlinker != null)
                {
                    timeBlinker.start();
                }
            }

            // If the service already holds a non-empty list that is the same as ours, the activity
            // adopts the service's instance, so both work on one object and the adapter shows it.
            // If the service holds no list or an empty one, ours is pushed to it. A different
            // non-empty list is left playing untouched.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;

                        audioService.retryCount = 0;
                        // Auto play is turned off so the service does not start on its own; this
                        // activity decides what plays, just below.
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }

                // A track index from the launching intent takes precedence over a pending auto
                // play of track 0. Both flags are cleared, so neither fires again on a later
                // reconnect.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else
                {
                    if (autoPlayPending)
                    {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            // The indicators are redrawn from preferences because the service may have just been
            // given a list with other modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // audioService is kept as it is; with serviceBound false, the next playTrack binds
            // again.
            serviceBound = false;
        }
    };

/**
 * Audio cache connection.
 *
 */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The cast relies on the cache service returning a LocalBinder. The file names passed
            // on the next two lines are fixed for this activity.
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();

            cacheServiceBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Audio572442_cache.dat");

            // A fresh task is created on each connect because an AsyncTask instance can be
            // executed only once. onStop cancels it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio572442.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            // The loader is dropped along with the connection.
            playlistLoader = null;
        }
    };

/**
 * Toggles the current time view while playback is paused.
 */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        // blinkVisible is flipped only while the time view exists, so each run toggles visibility
        // once.
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

/**
 * Progress runnable; updates the progress monitor.
 *
 */
    private Runnable progressRunnable = new Runnable() {
        // Updates the seek bar and time once and then reposts itself after 1000 ms, but only while
        // the service is playing, so the chain ends on its own after pause or stop. A position of
        // -1 means none: the bar is set to -1, which ProgressBar clamps to its minimum, and the
        // time reads "0:00".
        @Override
        public final void run()
        {
            if (audioService == null)
            {
                return;
            }

            if (seekBar != null)
            {
                int position = audioService.getCurrentPosition();

                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

/**
 * Fills the track info fields from the given item and stream metadata.
 */
    private void setTrackInfo(AudioItem item, TrackResult result)
    {
        String shoutcastText;
        // A result is used only when it is non-null and not the same object as
        // TrackResult.empty(). Otherwise the dialog shows the item's title and no status block.
        if (result != null && result != TrackResult.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            // The stream's current song goes under the item title after two line separators. For
            // example, item "Radio" and song "X" give "Radio", a blank line, then "X". An empty
            // song title leaves just "Radio".
            trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + result.getSongTitle()
                    : item.title;
            // Five lines: online when status is non-zero and offline when it is 0, then the
            // current and unique listeners, the peak, the maximum and the bitrate, each filled
            // into its string resource.
            shoutcastText = new StringBuilder()
                    .append(getString(result.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)))
                    .toString();
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Live sources carry no artist, album or year here, so those sections of the dialog are
        // hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

/**
 * Replaces the progress dialog with the track info dialog for the given item.
 */
    private void showTrackInfoDialog(final AudioItem audioItem, final TrackResult trackResult)
    {
        // The task and pending item are cleared at once. The dialog work is posted to the handler,
        // so it runs on the thread that created the activity whichever thread delivers the result.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public final void run()
                {
                    // The progress dialog is removed rather than dismissed, so the next
                    // showDialog(3) creates it anew. showingTrackInfo is set before showDialog(2)
                    // so that onPrepareDialog fills the views.
                    removeDialog(3);
                    setTrackInfo(audioItem, trackResult);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNotLastFailedUrl(audioItem.uri);
                }
            });
        }
    }

/**
 * Asks the playlist manager to load the saved playlist.
 *
 * @param maxAgeMillis  The maximum age of the saved playlist.
 */
    private void startPlaylistLoad(long maxAgeMillis)
    {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled by
        // PlaylistManagerReceiver. Callers pass 0 when the list is needed at once and 86,400,000
        // ms, which is 24 hours, otherwise.
        Intent intent = new Intent("com.ixtato.woscanguro.Audio572442.PlaylistManager.action.LOAD", null, this,
                Audio572442_PlaylistManager.class);
        intent.putExtra("com.ixtato.woscanguro.PlaylistManager.extra.FILENAME", "Audio572442_playlist.json");
        intent.putExtra("com.ixtato.woscanguro.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

/**
 * Updates the shuffle indicator for the given shuffle mode.
 *
 * @param shuffleMode
 */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        final ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null)
        {
            // SHUFFLE keeps the current drawable and tints it primaryColor. SEQUENTIAL and any
            // other mode set the shuffle icon and tint it secondaryColor.
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                {
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

/**
 * Sets the shuffle mode.
 *
 *
 * @param shuffleMode
 */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        // The local list is shuffled first. The service's list gets the new mode too, but it is
        // shuffled again only if it is a different object; after onServiceConnected adopts the
        // service's instance the two are one object, and shuffling twice would reorder it twice.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
// only shuffle if the audio service has a different list
                if (playlist == null || !servicePlaylist.isSameInstance(playlist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);
        // Saved under PLAYLIST_MODE, the key getShuffleMode reads, so this choice survives
        // restarts and overrides the modes of loaded playlists.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

/**
 * Updates the repeat indicator for the given repeat mode.
 *
 * @param repeatMode
 */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        final ImageView button = (ImageView) findViewById(R.id.indicator_repeat);

        if (button != null)
        {
            // OFF shows the repeat icon in secondaryColor, ONE_TRACK the repeat-one icon in
            // primaryColor, and ALL_TRACKS the repeat icon in primaryColor.
            switch (repeatMode)
            {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    final int accentColor = ThemeUtils.getThemeColor(this, R.attr.colorPrimary);
                    // The later setColorFilter call replaces this filter, so ALL_TRACKS ends up
                    // tinted primaryColor.
                    button.setColorFilter(accentColor);
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

/**
 * Sets the repeat mode.
 *
 * @param repeatMode
 * @param toastMessage
 */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        // The mode is applied to the service, the local list, the indicator and then REPEAT_MODE
        // in preferences, which getRepeatMode reads back.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Shows a dialog and wires up the cancel button.
     */
    private void showConfirmDialog(
            String message,
            final DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons and tells them apart by the which argument. The cancel
        // listener covers dismissal with back or a touch outside, so every way out of the dialog
        // reaches one of the two.
        new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
    }

/**
 * Updates the play/pause button visibility based on the given playing state.
 *
 * @param playing
 */
    private void updatePlayPauseButtons(boolean playing)
    {
        // The pause button shows only when the service is playing this activity's own list, and
        // exactly one of the two buttons is visible afterwards. Each button view is looked up once
        // and then cached.
        playing = playing && isCurrentPlaylistPlaying();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

/**
 * Returns true if the given url differs from the last failed status url.
 *
 * @param url   The url to check.
 * @return  True if the given url is non-null and differs from the last failed status url.
 */
    private boolean isNotLastFailedUrl(final String url)
    {
        // For example, with lastFailedStatusUrl "u", the call returns false for "u" and for null,
        // and true for any other url.
        if (url == null || url.equals(lastFailedStatusUrl))
        {
            return false;
        }

        return true;
    }

/**
 * Clears the running task and the pending item once a fetch has ended.
 */
    private void resetTrackInfoState()
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

/**
 * Makes the new text start at the top.
 */
    private void prepareTrackInfoDialog()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Listener for the TrackResultCallback that onPrepareDialog starts for live streams. It holds
     * the activity strongly until the fetch finishes.
     */
    static final class LiveTrackInfoCallback implements TrackResultCallback.Listener {

        LiveTrackInfoCallback(Audio572442 audio, AudioItem audioItem) {
            owner = audio;
            item = audioItem;
        }

        @Override
        public final void onResult(TrackResult result) {
            // showTrackInfoDialog clears the task state and posts the dialog switch to the
            // handler.
            owner.showTrackInfoDialog(item, result);
        }

        @Override
        public final void onError(String url, int errorCode) {
            // Only ERROR_NOT_STATUS_PAGE and ERROR_HTTP keep the stream's URL in lastFailedStatusUrl;
            // every other code is ignored.
            switch (errorCode) {
            case TrackResultCallback.ERROR_NOT_STATUS_PAGE:
            case TrackResultCallback.ERROR_HTTP:
                owner.lastFailedStatusUrl = url;
                break;
            }
        }

        final Audio572442 owner;
        final AudioItem item;
    }

    /**
     * Result listener for the asset and remote tag readers started by onPrepareDialog for non-live
     * items. A null TrackInfo still shows the dialog, with only title and description filled in.
     */
    static final class FileTrackInfoCallback implements TrackInfoCallback {

        FileTrackInfoCallback(Audio572442 audio, AudioItem audioItem) {
            owner = audio;
            item = audioItem;
        }

        @Override
        public final void onInfo(TrackInfo info) {
            owner.removeDialog(3);
            owner.resetTrackInfoState();
            owner.trackInfoTitle = item.title;
            if (info != null) {
                owner.trackInfoArtist = info.artist;
                owner.trackInfoAlbum = info.album;
                owner.trackInfoYear = info.year;
            } else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            // showingTrackInfo must be true before showDialog(2), since onPrepareDialog refills
            // the views only then; this keeps a newly created dialog filled as well.
            owner.updateTrackInfoViews();
            owner.showingTrackInfo = true;
            owner.prepareTrackInfoDialog();
            owner.showDialog(2);
        }

        final Audio572442 owner;
        final AudioItem item;
    }

    /**
     * Posted when an asset cannot be opened. It closes the progress dialog and shows the info
     * dialog with just the item's title and description.
     */
    static final class TrackInfoErrorRunnable
        implements Runnable {

        TrackInfoErrorRunnable(Audio572442 audio, AudioItem audioItem) {
            owner = audio;
            item = audioItem;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            owner.resetTrackInfoState();
            owner.prepareTrackInfoDialog();
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.updateTrackInfoViews();
            owner.showingTrackInfo = true;
            owner.showDialog(2);
        }

        final Audio572442 owner;
        final AudioItem item;
    }

    /**
     * Posted when dialog 3 is prepared with no pending item, for example after a cancel; it closes
     * the progress dialog and tells the user no info is available.
     */
    static final class ClearTrackInfoRunnable
        implements Runnable {

        ClearTrackInfoRunnable(Audio572442 audio) {
            owner = audio;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final Audio572442 owner;
    }

/**
 * Requests the storage permission if needed, then sets the item as a sound.
 *
 * @param type
 * @param index
 */
    private void requestRingtonePermission(final int type, final int index)
    {
        // The type doubles as the permission request code (1 ringtone, 2 notification, 3 alarm,
        // the same numbers as the context menu groups), so onRequestPermissionsResult can tell
        // which sound was asked for. The index is kept until the result arrives.
        pendingPermissionType = type;
        pendingPermissionIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // When the user declined before, a confirm dialog explains the request first. OK asks
            // for the permission with the pending type as the request code; cancel or dismissal
            // clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Audio572442.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;

                            default:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }

                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else
        {
            // With the permission already granted the sound is set at once and the pending request
            // is cleared. Unknown types only clear it.
            switch (type)
            {
                case (1):
                    setItemAsSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case (2):
                    setItemAsSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case (3):
                    setItemAsSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the current track
     * index in sync with the service's playlist.
     *
     */
    private void applyLoadedPlaylist(Playlist basePlaylist)
    {
        // Hands basePlaylist to the service while keeping the service's current track. If the
        // service's list does not match and is not the same as basePlaylist, the method returns
        // without pushing anything, so another playing list is left alone.
        if (audioService == null || basePlaylist == null)
        {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            Playlist.prepare();

            if (!servicePlaylist.matches(playlist))
            {
                if (!servicePlaylist.isSameAs(basePlaylist))
                {
                    return;
                }

                // If the service's index is -1 or no longer points at the item being played, the
                // item is looked up in basePlaylist by identity and then by uri. For example, when
                // the current item sits at index 4 of the new list, 4 becomes its current index;
                // when no match is found, the index is left unset.
                int index = servicePlaylist.getCurrentIndex();

// check if the current item has changed
                if (index == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                {
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        index = basePlaylist.indexOf(currentItem);
                        if (index == -1)
                        {
                            index = basePlaylist.indexOfUri(currentItem.uri);
                        }
                    }
                    else
                    {
                        index = -1;
                    }
                }
                if (basePlaylist.isValidIndex(index))
                {
                    basePlaylist.setCurrentIndex(index);
                }
            }

            // The service's player state is copied onto the list so the rows and saveListPosition
            // see it.
            basePlaylist.playerState = audioService.getState();
        }

        audioService.setPlaylist(basePlaylist);
        audioService.retryCount = 0;
    }

/**
 * Shows a toast message.
 */
    private void showToast(String message)
    {
        // One Toast instance is created lazily and reused, with its text replaced on each call.
        // Null or empty messages are ignored.
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

/**
 * Asks the user to grant the write settings permission.
 *
 * @param type
 * @param index
 */
    private void requestWriteSettingsPermission(final int type, final int index)
    {
        // OK opens the system write settings screen for this package with request code 50, which
        // onActivityResult continues from. Cancel or dismissal clears the pending request.
        pendingPermissionType = type;
        pendingPermissionIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Intent intent = null;
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + "com.ixtato.woscanguro"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                        break;

                    default:
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                        break;
                }
            }

        },
        new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        });
    }

/**
 * Sets the total track time text.
 *
 * @param text  The total time text such as "1:33" measured in minutes.
 */
    private void setTotalTimeText(String text)
    {
        // The view is looked up once and cached; a missing view makes the call do nothing.
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

/**
 * Applies the primary and secondary colors to the music controls.
 *
 * @param overrideColor  The primary color, or -1 to take it from the toolbar theme.
 */
private void applyThemeColors(int overrideColor)
{
    // With -1 the primary color is the toolbar theme's foreground. When no toolbar theme is set,
    // primaryColor keeps its current value. The secondary color is the theme's disabled variant of
    // the primary, or the primary itself without a toolbar theme.
    if (overrideColor == -1)
    {
        int toolbarThemeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
        {
            final Resources.Theme toolbarTheme = ThemeUtils.obtainTheme(this, toolbarThemeId);
            primaryColor = ThemeUtils.getForegroundColor(toolbarTheme);
        }
    }
    else
    {
        primaryColor = overrideColor;
    }

    secondaryColor = primaryColor;

    int toolbarThemeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
    if (toolbarThemeId != 0)
    {
        final Resources.Theme toolbarTheme = ThemeUtils.obtainTheme(this, toolbarThemeId);
        secondaryColor = ThemeUtils.getDisabledColor(toolbarTheme, primaryColor);
    }

// set colors of play, pause buttons in media controller
    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null)
    {
        imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null)
    {
        imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

// set the colors of the title, time current
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null)
    {
        textView.setTextColor(primaryColor);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null)
    {
        textView.setTextColor(primaryColor);
    }

    // set colors of prev, next buttons in media controller
    imageView = (ImageView) findViewById(R.id.prev);
    if (imageView != null)
    {
        imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.next);
    if (imageView != null)
    {
        imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    // set the colors of the shuffle, repeat indicators
    final ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null)
    {
        shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null)
    {
        repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }

// set colors of total time text
    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null)
    {
        textView.setTextColor(primaryColor);
    }
}

    /**
     * Asks the SetRingtoneService to set the item at the given index as a
     * sound of the given RingtoneManager type, or shows a toast explaining
     * why it cannot.
     */
    private void setItemAsSound(int index, int ringtoneType)
    {
        // Checks run in this order: external storage mounted, playlist present, valid index, not a
        // live stream, and a ringtone only on a device with telephony. Each failure shows a toast
        // and returns. The request then goes to SetRingtoneService with the item, the playlist
        // folder and the type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
// we have external storage available for writing
        }
        else
        {
            Toast.makeText(  this,
                                getString(R.string.unable_to_set_no_external_storage,
                                            soundTypeName(ringtoneType)),
                             Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG)
            .show();
            return;
        }

        AudioItem audioItem = playlist.isValidIndex(index) ?
                                playlist.getItem(index) : null;
        if (audioItem == null)
        {
            Toast.makeText( this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
            return;
        }

    // disallow setting live streams as sounds
        if (audioItem.trackType.isLiveStream())
        {
            Toast.makeText(  this,
                                getString(R.string.unable_to_set_live_stream,
                                            soundTypeName(ringtoneType)),
                             Toast.LENGTH_LONG).show();
            return;
        }

// disallow setting a ringtone on a device without telephony
        if (!isCellularDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(  this,
                                R.string.unable_to_set_ringtone_on_wifi,
                             Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.ixtato.woscanguro.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.ixtato.woscanguro.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.ixtato.woscanguro.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

        startService(intent);
    }

    /**
     * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
     * other value. The callers in this class only pass the three types handled here.
     */
    private String soundTypeName(int ringtoneType)
    {
        int resourceId;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resourceId);
    }

/**
 * Sets the current track time text.
 *
 * @param text  The current time text such as "1:33" measured in minutes.
 */
    private void setCurrentTimeText(String text)
    {
        // The time view is looked up once and cached; the blink runnable and stopTimeBlink use the
        // same field.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

/**
 * Starts playback of the given track in the audio service.
 *
 * @param trackIndex
 */
    private void playTrack(int trackIndex)
    {
        // The local index is set even when playback cannot start. The item comes from the adapter
        // at the same index, so adapter rows must follow playlist order. Without an item or a
        // bound service nothing is sent.
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (audioItem == null)
        {
            return;
        }

        if (audioService == null)
        {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
        audioService.setAutoPlay(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        // The service learns the track from the TRACK_INDEX extra and takes the list from the
        // setPlaylist call just before.
        intent.putExtra("com.ixtato.woscanguro.extra.TRACK_INDEX", trackIndex);
        startService(intent);

        // Cleared so the next setTrackTitle finds the title view again.
        trackTitleView = null;

        if (!serviceBound)
        {
// if we are not bound to the service and then bind to it, the intent
// sent after binding may be 'missed', so we also bind each time we send
// an intent
            serviceBindPending = true;
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            updateTrackControls();
        }
    }

/**
 * Sets the track title.
 *
 * @param trackTitle    The title to set.
 *
 */
    private void setTrackTitle(String trackTitle)
    {
        // statusText is what the no-track comparisons in the receivers and in updateTrackControls
        // read, so it must be set even when the view is missing.
        statusText = trackTitle;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String eventName()
    {
        final String lowerBaseName = "Audio".toLowerCase();
        return lowerBaseName + "_event";
    }

/**
 *
 *
 * @return  The current play list repeat mode. Default is OFF.
 */
    private Playlist.RepeatMode getRepeatMode()
    {
        // The stored name defaults to OFF, so whenever preferences are available the result comes
        // from them, and the playlist and service are consulted only without preferences. valueOf
        // throws if the stored name is not a RepeatMode constant.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

/**
 *
 *
 * @return  The current play list mode. Default is SEQUENTIAL.
 */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // Same scheme as getRepeatMode, with the key PLAYLIST_MODE and the default SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

/**
 * Asks the playlist manager to expand the playlist and shows the refresh progress.
 */
    private void expandPlaylist()
    {
        // The builder's playlist is placed in the manager's static holder before the EXPAND intent
        // is sent, and the intent names the four resource arrays to build from. The manager
        // answers with PLAYLIST_EXPANDED and, because of SAVE_AFTER_EXPANDING, writes the file;
        // the refresh progress shows until then.
        Intent intent = new Intent("com.ixtato.woscanguro.Audio572442.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio572442_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio572442/playlist_1012246_612866_572442";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio572442_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.ixtato.woscanguro.PlaylistManager.extra.FILES_RES_ID", R.array.Audio572442_track_files);
        intent.putExtra("com.ixtato.woscanguro.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio572442_track_titles);
        intent.putExtra("com.ixtato.woscanguro.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio572442_track_descriptions);
        intent.putExtra("com.ixtato.woscanguro.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio572442_track_types);
        intent.putExtra("com.ixtato.woscanguro.PlaylistManager.extra.FILENAME", "Audio572442_playlist.json");
        intent.putExtra("com.ixtato.woscanguro.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

/**
 * Updates the list of displayed elements.
 *
 *
 */
    private void refreshList()
    {
        // The adapter is created on the first call and only re-pointed at the current playlist
        // afterwards. The scroll position comes from the listIndex that saveListPosition stores, 0
        // by default.
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this,
                                        playlist, R.layout.audio_list_row_audio572442));
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null)
        {
            // Auto-play here fires only while the service is stopped, or is paused on another
            // list. autoPlayTrack is consumed either way.
            if (autoPlayTrack >= 0)
            {
                boolean currentListIsPlaying = playlist.isSameAs(audioService.getPlaylist());

                // Auto play only starts when it would not interrupt anything. For example, with
                // the service paused on this same list, nothing is started and the user's paused
                // track stays.
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !currentListIsPlaying))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // Nothing pending returns early; autoPlayPending is already false then.
                if (!autoPlayPending)
                {
                    return;
                }
                boolean currentListIsPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !currentListIsPlaying))
                {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

/**
 * Returns the preferences holding the shuffle and repeat modes.
 *
 * @return
 */
    private SharedPreferences getPrefs()
    {
        // A named preference file shared across the app for the modes, separate from the
        // activity's own getPreferences file that holds the list position.
        SharedPreferences sharedPref = getSharedPreferences("com.ixtato.woscanguro.AudioActivity", Context.MODE_PRIVATE);

        return sharedPref;
    }

/**
 * Saves the list position, player state and current track.
 *
 */
    private void saveListPosition()
    {
        if (layoutManager == null)
        {
            return;
        }

        // The first fully visible row is saved; -1, meaning no row is fully visible, is stored as
        // 0. The playlist's player state and current index are saved alongside.
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == -1)
        {
            position = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", position);
                if (playlist != null)
                {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

/**
 * true if the local playlist is the same as the active playlist service.
 *
 */
    private boolean isCurrentPlaylistPlaying()
    {
        // Compares lists with isSameAs and says nothing about state, so it is also true when the
        // service is stopped on this list. It is false while either the service or the list is
        // missing.
        if (audioService != null && playlist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            return playlist.isSameAs(servicePlaylist);
        }

        return false;
    }

/**
 * True if we are allowed to set the ringtone; true for Android versions
 * prior to M; false for Android versions M and up until we are granted the
 * WRITE_SETTINGS permission.
 *
 */
@SuppressLint("InlinedApi")
    private boolean canWriteSettings()
    {
        boolean canSet = true;

        // Before Android M the permission is granted at install, so only M and later ask
        // Settings.System.canWrite.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canSet = Settings.System.canWrite(this);
        }

        return canSet;
    }

/**
 * Returns true if the device is a cellular phone.
 *
 */
    private boolean isCellularDevice()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as cellular. Only PHONE_TYPE_NONE marks a device
        // without telephony.
        return telephonyManager == null || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

/**
 * Shows and indicates progress of the refresh action.
 *
 */
    private void showRefreshAction()
    {
        // The refresh item's icon is replaced by a spinning ProgressBar. Before the menu exists,
        // progressWhenReady is set instead and onCreateOptionsMenu applies it.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            progressWhenReady = false;
        }
        else
        {
            progressWhenReady = true;
        }
    }

/**
 * Hides the refresh action.
 */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressWhenReady = false;
    }

    /**
     * The seek bar is looked up again on each call. When the service plays this list the controls
     * are enabled and filled from the service; otherwise every control is reset to the idle,
     * no-track look and the rows are rebound.
     */
    private void updateTrackControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.hasActiveTrack()) {
                    // The seek bar's maximum is the track duration, so progress and the position
                    // broadcasts share its units.
                    seekBar.setMax(audioService.getDuration());

                    // The now-playing text is applied only when no title is shown yet or the
                    // no-track label is, so an error message stays until replaced.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    String currentTime = "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(currentTime);

                    int duration = audioService.getDuration();
                    String totalTime = "0:00";
                    if (duration != -1) {
                        totalTime = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(totalTime);

                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progress chain, which stops by itself when
                        // playback stops.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is set again on each call. Only changes made by the user seek, and
                // only on this list, while the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) { }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();

                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            }
        }
    }

/**
 * Asks the playlist manager to save the current playlist.
 */
    private void savePlaylist()
    {
// note that we may be stopped and not visible at this time
        Intent intent = new Intent("com.ixtato.woscanguro.Audio572442.PlaylistManager.action.SAVE", null, this, Audio572442_PlaylistManager.class);
        // The playlist is placed in the manager's static holder here, before the SAVE intent is
        // handled, since startService delivers it later. As the existing note says, this runs from
        // onStop too.
        intent.putExtra("com.ixtato.woscanguro.PlaylistManager.extra.FILENAME", "Audio572442_playlist.json");
        Audio572442_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

/**
 * Stops the time blink and shows the current time view.
 *
 */
    private void stopTimeBlink()
    {
        // The time view is made visible after stopping, so a blink that ended on its hidden phase
        // does not leave the time hidden.
        if (timeBlinker != null && currentTimeView != null)
        {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

/**
 * Sets the music controls background color (unless -1) and the control colors.
 */
    @Override
    protected final void applyColor(int backgroundColor, int accentColor)
    {
        // -1 leaves the controls background as it is; the accent color passes to applyThemeColors,
        // where -1 means the toolbar theme's color.
        if (backgroundColor != -1)
        {
            controlsBackgroundColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null)
            {
                controlsLayout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(accentColor);
    }

/**
 * Fills the context menu for the given playlist row.
 */
    @Override
    public final void buildContextMenu(ContextMenu menu, int position)
    {
        // Each entry's item id is the row position and its group id the action: 6 track info, 1
        // ringtone, 2 notification sound, 3 alarm sound, 4 share. onContextItemSelected reads both
        // back. The ringtone entry also needs a device with telephony.
        if (playlist != null && playlist.isValidIndex(position))
        {
// Get the audio item associated with the selected row
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                // group 6: track info
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && isCellularDevice())
            {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final String[] getActivityClasses()
    {
        // Read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getSectionName()
    {
        return "Audio";
    }

/**
 * Plays the selected playlist row.
 */
    @Override
    public final void onItemClicked(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        eventName();
        getString(R.string.Audio572442_activity_title);
    }

    @Override
    protected final String getTitleText()
    {
        return getString(R.string.Audio572442_activity_title);
    }

    @Override
    protected final boolean shouldShowAds()
    {
        // Decided by the shared adController with the placement name "none".
        return adController.isEnabled(this, "none");
    }

    @Override
    protected final void applyContentView()
    {
        // onCreate then inflates the music controls into the ViewStub of this layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void showAds() {
        super.showAds();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The content ad fills the contentAdLayout view of the main layout.
        AdHelper.loadContentAd(this, adLayout);
    }

/**
 * Continues a pending sound request once the write settings permission is granted.
 *
 * @param requestCode
 * @param resultCode
 * @param data
 */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Code 50 comes back from the write settings screen. If writing is now allowed the stored
        // request moves on to the storage permission step; otherwise it is dropped.
        switch (requestCode)
        {
            case 50:
                if (canWriteSettings())
                {
                    if (pendingPermissionType != -1 && pendingPermissionIndex != -1)
                    {
                        requestRingtonePermission(pendingPermissionType, pendingPermissionIndex);
                    }
                }
                else
                {
                    pendingPermissionType = -1;
                    pendingPermissionIndex = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

/**
 * Respond to a user click from any button.
 *
 *
 * @param v The view that was clicked on.
 */
    @Override
    public void onClick(View v)
    {
        // Play, pause and stop need a bound service and return silently without one. Prev and next
        // move the service when it plays this list; otherwise they only move the local cursor and
        // rebind the rows. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back
        // to OFF.
        if (v == null)
        {
            return;
        }

        int id = v.getId();
        if (id == R.id.play)
        {
            if (audioService == null)
            {
                return;
            }

            // Pushing the list before play makes the service switch to this list even if it was
            // playing another one.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            // Without a playlist the play request names track 0.
            int trackIndex = 0;
            if (playlist != null)
            {
                trackIndex = playlist.getCurrentIndex();
            }
            intent.putExtra("com.ixtato.woscanguro.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.ixtato.woscanguro.extra.PLAYER_TYPE", 0);
            startService(intent);

            eventName();
            getString(R.string.Audio572442_activity_title);
        }
        else if (id == R.id.pause)
        {
            if (audioService == null)
            {
                return;
            }

            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
        }
        else if (id == R.id.stop)
        {
            if (audioService == null)
            {
                return;
            }

            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }
        else if (id == R.id.prev)
        {
            if (isCurrentPlaylistPlaying())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
                }
            }
        }
        else if (id == R.id.next)
        {
            if (isCurrentPlaylistPlaying())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

/**
 * Handles the playlist row context menu; the group id selects the action.
 */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the row position, as buildContextMenu set it, and the group id
        // selects the action. Groups 11 to 19 follow the same scheme. NO_POSITION passes the item
        // to the superclass.
        int position = item.getItemId();
        if (position == RecyclerView.NO_POSITION)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            // Setting the pending item and showing dialog 3 starts the fetch in onPrepareDialog.
            case 6: // track info
            {
// Get the audio item associated with the selected row
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        audioItem.trackType.isLiveStream();
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }

            // A sound request first needs the write settings permission on Android M and later,
            // then the storage permission. The request is reported as handled whether it finished
            // now or waits on a permission result.
            case 1: // ringtone
            {
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(1, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, position);
                    }
                    return true;
                }
                break;
            }

            case 2: // notification sound
            {
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(2, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, position);
                    }
                    return true;
                }
                break;
            }

            case 3: // alarm sound
            {
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(3, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, position);
                    }
                    return true;
                }
                break;
            }

            case 4: // share
                // Shares the row's description as plain text through the system chooser. Missing
                // playlist or item shows a toast instead.
                if (shareAllowed)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            String messageText = describeItem(audioItem);
                            if (messageText.length() == 0)
                            {
                                String sourceName = AppInfo.getAppName(this, this.themeId);
                                messageText = getString(R.string.listening_to, sourceName);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, messageText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;

            case 14: // play
            case 15:
                playTrack(position);
                eventName();
                getString(R.string.Audio572442_activity_title);
                break;

            // Downloads the item and has the cache service start playback when it is done. The
            // PLAY intent names the track index, playlist id, manager prefix and title, and
            // carries a PendingIntent that reloads the saved playlist. Live streams and items that
            // cannot be cached are skipped.
            case 11: // download and play
            {
                if (playlist == null)
                {
                    break;
                }
                AudioItem item1 = playlist.getItem(position);
                if (item1 == null || !item1.isCacheable() || item1.trackType.isLiveStream())
                {
                    break;
                }

                // Separate codes from RequestCodeGenerator.next() keep the two PendingIntents from
                // matching an existing one with the same code.
                int requestCode = RequestCodeGenerator.next();
                String trackTitle = item1.title;

                Intent intent1 = new Intent("com.ixtato.woscanguro.audio.action.PLAY", null, this, AudioService.class);
                intent1.putExtra("com.ixtato.woscanguro.extra.TRACK_INDEX", position);
                intent1.putExtra("com.ixtato.woscanguro.extra.PLAYER_TYPE", 0);

                if (playlist != null)
                {
                    intent1.putExtra("com.ixtato.woscanguro.extra.PLAYLIST_ID", playlist.id);
                }
                intent1.putExtra("com.ixtato.woscanguro.extra.PLAYLIST_MANAGER_PREFIX", Audio572442_PlaylistManager.getActionPrefix());
                if (trackTitle != null && !trackTitle.isEmpty())
                {
                    intent1.putExtra("com.ixtato.woscanguro.extra.TITLE", trackTitle);
                }

                Intent playlistIntent = Audio572442_PlaylistManager.createLoadIntent(this, "Audio572442_playlist.json");
                PendingIntent playlistLoadIntent = PendingIntent.getService(this, RequestCodeGenerator.next(), playlistIntent, 0);
                intent1.putExtra("com.ixtato.woscanguro.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);

                // The service wrapper uses its own request code from RequestCodeGenerator, as
                // noted above.
                PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, intent1, 0);
                if (autoPlayIntent == null)
                {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                    .show();
                    return true;
                }

                // A bound cache service is called directly; otherwise the same download goes out
                // as a DOWNLOAD intent with auto play on.
                if (audioCacheService != null)
                {
                    String fromUri = item1.uri;
                    audioCacheService.startDownload(fromUri, false, true, autoPlayIntent);
                }
                else
                {
                    Intent cacheIntent = new Intent("com.ixtato.woscanguro.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.ixtato.woscanguro.extra.FROM_URI", item1.uri);
                    cacheIntent.putExtra("com.ixtato.woscanguro.extra.AUTOPLAY", true);
                    cacheIntent.putExtra("com.ixtato.woscanguro.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    startService(cacheIntent);
                }

                eventName();
                getString(R.string.Audio572442_activity_title);
                break;
            }

            // Queues the download without playing. Without a bound cache service a DOWNLOAD intent
            // is sent with AUTOPLAY false.
            case 12: // add to downloads
            {
                if (playlist == null)
                {
                    break;
                }
                AudioItem item1 = playlist.getItem(position);
                if (item1 == null || !item1.isCacheable() || item1.trackType.isLiveStream())
                {
                    break;
                }
                String fromUri = item1.uri;

                if (audioCacheService != null)
                {
                    audioCacheService.queueDownload(fromUri);
                }
                else
                {
                    Intent intent1 = new Intent("com.ixtato.woscanguro.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent1.putExtra("com.ixtato.woscanguro.extra.FROM_URI", fromUri);
                    intent1.putExtra("com.ixtato.woscanguro.extra.AUTOPLAY", false);
                    startService(intent1);
                }
                break;
            }

            // Cancelling needs the bound cache service; without it nothing happens.
            case 13: // cancel download
            {
                if (playlist == null || audioCacheService == null)
                {
                    break;
                }
                AudioItem item1 = playlist.getItem(position);
                if (item1 == null)
                {
                    break;
                }
                String fromUri = item1.uri;

                audioCacheService.cancelDownload(fromUri);
                break;
            }

            case 16: // pause
            {
                // Pause and stop act only on the row that is the current track of this list while
                // the service plays it, so a menu on another row cannot stop unrelated playback.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);

                    Intent intent1 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent1);
                }
                break;
            }

            case 17: // stop
            {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);

                    Intent intent1 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent1);
                }
                break;
            }

            // The current track is seeked to 0 in the service. For any row the stored progress is
            // reset when the cache service is bound, and the rows are redrawn if anything changed.
            case 18: // rewind to start
                if (audioService == null || playlist == null)
                {
                    break;
                }

                boolean changed = false;

                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);

                    audioService.seekTo(0);
                    if (audioCacheService != null)
                    {
                        String fromUri = playlist.getUri(position);
                        audioCacheService.setItemProgress(fromUri, 0);
                    }
                    changed = true;
                }
                else if (audioCacheService != null)
                {
                    String fromUri = playlist.getUri(position);
                    audioCacheService.setItemProgress(fromUri, 0);
                    changed = true;
                }

                if (changed)
                {
                    RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                    if (recyclerAdapter != null)
                    {
                        recyclerAdapter.notifyDataSetChanged();
                    }
                }
                break;

            case 19: // delete download
            {
                if (playlist == null)
                {
                    break;
                }
                AudioItem item1 = playlist.getItem(position);
                if (item1 == null)
                {
                    break;
                }
                String fromUri = item1.uri;

                // A bound cache service deletes the file directly; otherwise a DELETE intent
                // carries the uri.
                if (audioCacheService != null)
                {
                    audioCacheService.deleteCachedFile(fromUri);
                }
                else
                {
                    Intent intent1 = new Intent("com.ixtato.woscanguro.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent1.putExtra("com.ixtato.woscanguro.extra.FROM_URI", fromUri);
                    startService(intent1);
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // Every listed group counts as handled, including those that broke out early without
        // acting.
        return true;
    }

    /**
     * Sets up the music controls, the playlist view and the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Set-up order matters: ConnectionUtil is initialised before any CacheSyncTask reads it,
        // the controls stub is inflated before the buttons are looked up, and the saved state is
        // restored before the playlist load decides its maximum age.
        super.onCreate(savedInstanceState);

        ConnectionUtil.init(getApplicationContext());

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        this.setActivityTitle(R.string.Audio572442_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout, which applyColor
            // looks up as R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(this);
        }

        // The RecyclerView is assumed present; later code calls it without null checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // improves performance if the content size is never changed
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1)
        {
            themeId = AppInfo.getThemeId(this);
        }

        boolean trackInfoShowing = false;
        boolean trackInfoPending = false;
        // These keys match the ones onSaveInstanceState writes.
        if (savedInstanceState != null) {
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoShowing;
            lastFailedStatusUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = (pendingTrackInfoItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // Restoring the title through setTrackTitle also sets statusText, which the
                // no-track checks compare against.
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // If the manager is already busy, for example after the activity was recreated mid-load,
        // no second request is sent and the answer arrives through PlaylistManagerReceiver.
        if (!Audio572442_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio572442_track_types, R.array.Audio572442_track_files);
            if (playlistExpandable)
            {
                needsRefresh = true;
// a track info dialog being restored needs the playlist right away
                long maxAgeMillis = (trackInfoShowing || trackInfoPending) ? 0L : 86400000L;
                // For example, restoring an open or pending info dialog passes 0; otherwise
                // 86,400,000 ms, which is 24 hours.
                startPlaylistLoad(maxAgeMillis);
            }
            else
            {
                // A list that cannot be expanded is built straight from the four resource arrays
                // with the stored modes and shown at once.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.name = "Audio572442/playlist_1012246_612866_572442";
                Playlist.PlaylistExpander trackExpander = playlistExpander.fromResources(  this,
                                                R.array.Audio572442_track_files,
                                                R.array.Audio572442_track_titles,
                                                R.array.Audio572442_track_descriptions,
                                                R.array.Audio572442_track_types);

                trackExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();

                playlist = trackExpander.build();

                refreshList();
            }
        }
        else {
            // A fresh start recomputes whether the list is expandable; a recreation keeps the
            // flags restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio572442_track_types, R.array.Audio572442_track_files);
                needsRefresh = playlistExpandable;
            }

            if (Audio572442_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }


        // The volume keys control the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Run after the controls are inflated, so every control gets its tint.
        applyThemeColors(-1);
    }

/**
 * Creates the track info dialog (2) and the track info progress dialog (3).
 *
 * @param id
 *
 * @return
 */
    @Override
    protected Dialog onCreateDialog(int id) {

        // Dialog 2 inflates a new info view each time it is created, and OK or cancel clear
        // showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel stops the
        // running fetch.
        switch (id) {
            case (2): {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            }

            case (3): {
                ProgressDialog progressDialog = new ProgressDialog(this);
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Once the fetch has finished the task is null and cancelling only closes
                        // the dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

/**
 * Inflates the options menu.
 *
 */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item stays only when shareActionVisible. The refresh item stays only when
        // needsRefresh, and it is kept in refreshMenuItem so that showRefreshAction and
        // hideRefreshAction can swap its view.
        if (shareActionVisible) {
            final MenuItem menuItem = menu.findItem(R.id.share);

            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        } else {
            menu.removeItem(R.id.share);
        }

        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh started before the menu existed shows its progress now.
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onOptionsMenuInflated(inflater, menu);
    }

/**
 * Cancels any running track info task.
 *
 */
    @Override
    protected void onDestroy() {

        // Cancelling the fetch keeps its callbacks from using a destroyed activity's dialogs.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

/**
 * Handles options menu selections.
 *
 */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The shuffle items leave handled false, so the superclass also sees them. The repeat
        // items need a playlist. Share uses the service's now-playing text when a track is active,
        // then the local current item, and falls back to the app's name.
        boolean handled = false;

        switch (item.getItemId()) {

            case (R.id.goto_current_track): {
                Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG)
                .show();
                handled = true;
                break;
            }

            case (R.id.refresh): {
                saveListPosition();
                expandPlaylist();
                eventName();
                getString(R.string.Audio572442_activity_title);
                handled = true;
                break;
            }

            // The shuffle radio items set the mode without a toast.
            case (R.id.shuffle_mode_off):
            {
                handled = false;
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }

            case (R.id.shuffle_mode_on):
            {
                handled = false;
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }

            case (R.id.repeat_mode_off):
            {
                handled = false;
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }

            case (R.id.repeat_mode_single):
            {
                handled = false;
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }

            case (R.id.repeat_mode_all):
            {
                handled = false;
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }

            case (R.id.stop):
            {
                if (audioService != null)
                {
                    Intent intent1 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent1);
                }
                handled = true;
                break;
            }

            case (R.id.share): {
                String messageText = "";

                // Text equal to the no-track label is not shared; a web link's uri is still added.
                if (audioService != null && audioService.hasActiveTrack())
                {
                    String trackDescription = audioService.getNowPlayingText();
                    if (trackDescription != null && trackDescription.length() > 0 &&
                        !trackDescription.equals(getString(R.string.no_track)))
                    {
                        messageText = getString(R.string.listening_to, trackDescription);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isWebLink())
                    {
                        if (messageText.length() > 0)
                        {
                            messageText += " ";
                        }
                        messageText += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem audioItem = playlist.getCurrentItem();

                    messageText = describeItem(audioItem);
                }

                if (messageText.length() == 0) {
                    String sourceName = AppInfo.getAppName(this, this.themeId);
                    messageText = getString(R.string.listening_to, sourceName);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, messageText);

                startActivity(shareIntent);
                handled = true;
                break;
            }

            default:
                break;
        }

        return handled ? handled : super.onOptionsItemSelected(item);
    }

/**
 * Saves the list position.
 *
 */
    @Override
    protected void onPause()
    {
        // Saving the list position here keeps it even if the process is killed while in the
        // background.
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

/**
 * Fills the track info dialog (2), or starts fetching the track info
 * for the progress dialog (3).
 *
 */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        // Dialog 2 is refilled from the fields while it shows track info. Dialog 3 starts a fetch
        // for pendingTrackInfoItem, using the asset reader, the remote reader or, for live
        // streams, the status page fetch.
        super.onPrepareDialog(id, dialog);

        if (2 == id) {
            if (showingTrackInfo) {
                updateTrackInfoViews();
            }
        } else if (3 == id) {
            // Dialog 3 starts the fetch for pendingTrackInfoItem. A live source whose url equals
            // lastFailedStatusUrl skips the network and shows an empty result at once.
            if (pendingTrackInfoItem != null) {
                final AudioItem audioItem = pendingTrackInfoItem;
                if (audioItem.trackType.isLiveStream()) {
                    if (isNotLastFailedUrl(audioItem.uri)) {
                        pendingTrackInfoItem = audioItem;
                        final LiveTrackInfoCallback trackInfoCallback = new LiveTrackInfoCallback(this, audioItem);
                        TrackResultCallback trackInfoTask = new TrackResultCallback(trackInfoCallback);
                        this.trackInfoTask = trackInfoTask;
                        trackInfoTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfoDialog(audioItem, TrackResult.empty());
                    }
                } else {
                    pendingTrackInfoItem = audioItem;
                    final FileTrackInfoCallback trackInfoCallback = new FileTrackInfoCallback(this, audioItem);

// local items are read from the bundled assets
                    if (audioItem.isAsset()) {
                        AssetTrackInfoTask trackInfoTask = new AssetTrackInfoTask(trackInfoCallback);
                        this.trackInfoTask = trackInfoTask;

                        try {
                            String fromUri = audioItem.uri;

                            // Asset paths are prefixed with the playlist folder. For example,
                            // folder "music" and uri "a.mp3" open "music/a.mp3". playlist is
                            // dereferenced here without a check.
                            String audioFolder = playlist.folder;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                fromUri = audioFolder + "/" + fromUri;
                            }

                            AssetFileDescriptor fd = getAssets().openFd(fromUri);
                            trackInfoTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                Runnable r = new TrackInfoErrorRunnable(Audio572442.this, audioItem);
                                handler.post(r);
                            }
                        }
                    } else {
                        RemoteTrackInfoTask trackInfoTask = new RemoteTrackInfoTask(trackInfoCallback);
                        this.trackInfoTask = trackInfoTask;
                        trackInfoTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                if (handler != null) {
                    Runnable r = new ClearTrackInfoRunnable(Audio572442.this);
                    handler.post(r);
                }
            }
        }
    }

/**
 * Fills the track info dialog's views from the track info fields.
 *
 */
    private void updateTrackInfoViews() {

        // Each section (artist, album, year, stream status, description) shows its heading,
        // divider line and text only when its text is non-empty and is hidden otherwise. A missing
        // title shows track_has_no_title.
        if (trackInfoView != null) {

            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                String trackInfoTitleText = trackInfoTitle;
                if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                    trackInfoTitleText = getString(R.string.track_has_no_title);
                }
                titleText.setText(trackInfoTitleText);
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so that it runs after the new text is laid out. It
                        // is restored only when a description is shown.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        }
    }

/**
 * Sets the checked state of menu items.
 *
 */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu item that matches each mode read from preferences.
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleModeMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = shuffleModeMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModeMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem menuItem = repeatModeMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Sets the pending item as a sound once the storage permission is granted.
     *
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults)
    {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode)
        {
            // The request code is the sound type given in requestRingtonePermission, and a grant
            // sets the stored row as that sound. Denials and cancelled requests, whose result
            // arrays are empty, do nothing.
            case 1:
            {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setItemAsSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setItemAsSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setItemAsSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(
                        requestCode,
                        permissions,
                        grantResults);
                break;
        }
        // The pending request is cleared after every result, granted or not.
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

/**
 * Re-expands or reloads an expandable playlist depending on the playlist manager status.
 *
 */
    @Override
    protected void onRestart()
    {
        // Only expandable lists are refreshed. EXPANDED status expands again from resources, SAVED
        // reloads the file if it is under 24 hours old, and any other status changes nothing.
        super.onRestart();
        if (playlistExpandable)
        {
            AdHelper.restart();
            PlaylistStatus status = Audio572442_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

/**
 * Marks that the instance is being retained across a configuration change.
 *
 */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks the instance as retained across the configuration change; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

/**
 * Saves the track info dialog state and the playlist flags.
 *
 */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The info dialog scroll is read from the live view only while the dialog shows; otherwise
        // the last stored value is not written.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        // Keeping the failed url lets a recreated activity skip that status page as well.
        savedInstanceState.putString("LastBad7Html", lastFailedStatusUrl);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle",           trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum",           trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist",          trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear",            trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast",       trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription",     trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady",  progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needsRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

/**
 * Binds the audio service and registers the broadcast receivers.
 *
 */
    @Override
    protected void onStart()
    {
        // A bind is requested only when none is bound or pending. onServiceConnected then fills
        // audioService.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindPending)
        {
            serviceBindPending = true;
            Intent intent = new Intent("com.ixtato.woscanguro.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixtato.woscanguro.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound)
        {
            // The flag takes bindService's return value, so it is true from the accepted request
            // on, before the connection arrives.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when absent, which onStop ensures by setting them to null
        // after unregistering, so a start never registers a receiver twice.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.ixtato.woscanguro.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixtato.woscanguro.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixtato.woscanguro.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixtato.woscanguro.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixtato.woscanguro.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.ixtato.woscanguro.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixtato.woscanguro.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.ixtato.woscanguro.Audio572442.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixtato.woscanguro.Audio572442.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixtato.woscanguro.Audio572442.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixtato.woscanguro.Audio572442.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixtato.woscanguro.Audio572442.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Brings the controls up to date from a service that may already be bound; if it is not
        // bound yet, onServiceConnected does it.
        updateTrackControls();
    }

/**
 * Saves the playlist, cancels the cache sync, unbinds the service and
 * unregisters the receivers.
 *
 */
    @Override
    protected void onStop()
    {
        // An expandable list is saved unless the manager is already saving. The sync task is
        // cancelled, both services are unbound, the receivers are unregistered and the refresh
        // progress is hidden.
        super.onStop();

        if (playlistExpandable && !Audio572442_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still pending is unbound too; serviceBindPending is cleared together with it.
        if (serviceBound || serviceBindPending) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindPending = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These cached views are dropped so the next lookup finds them again; the time and button
        // views stay cached.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

}

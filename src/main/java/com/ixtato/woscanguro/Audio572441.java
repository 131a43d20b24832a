/*
 * Shows a playlist of audio tracks and controls playback through a bound AudioService, while a
 * bound AudioCacheService tracks downloaded copies of those tracks. onCreate either builds the
 * playlist from resource arrays or asks Audio572441_PlaylistManager to load or expand it, and the
 * manager's broadcasts then install the result. onStart binds both services and registers three
 * local broadcast receivers, and onStop undoes all of it, so the two methods must stay paired.
 * Player broadcasts drive the seek bar, time labels and play/pause buttons. Shuffle and repeat
 * choices persist in SharedPreferences, and a per-row context menu sets sounds, shares, downloads
 * or opens a track info dialog.
 */
package com.ixtato.woscanguro;

import android.Manifest;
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
 * Serves as the click listener for the control strip buttons and as the adapter's item click and
 * context menu listener. refreshList passes this activity into AudioListAdapter for those roles,
 * so renaming or removing these interfaces breaks the list's callbacks.
 */
public class Audio572441
        extends AndromoActivity
        implements android.view.View.OnClickListener, AudioListAdapter.ItemContextMenuListener,
        AudioListAdapter.ItemClickListener
{
    private static boolean sFirstRun = true;

    /**
     * Static, so one controller is shared by every instance of this activity and survives
     * recreation. shouldShowAds is the only method here that queries it.
     */
    private static AndromoActivity.AdController adController = new AndromoActivity.AdController();

    /**
     * The ids passed to showDialog, onCreateDialog and onPrepareDialog. The wait dialog (3) is
     * shown while metadata is fetched and is removed before the info dialog (2) is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_WAIT = 3;

    /**
     * Used both as runtime permission request codes and as the value kept in
     * pendingPermissionType. onRequestPermissionsResult and setRingtoneWithPermission map each one
     * back to a RINGTONE_TYPE_ constant, so the two sets must not be mixed up.
     */
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_SET_ALARM_SOUND = 3;

    /**
     * Kept apart from the codes 1 to 3 so onActivityResult can tell the write-settings screen's
     * result from anything else returning to this activity.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * The values sent to SetRingtoneService in the RINGTONE_TYPE extra and accepted by
     * getRingtoneTypeName; any other value makes getRingtoneTypeName throw.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    /**
     * The preferences file that holds REPEAT_MODE and PLAYLIST_MODE. It is separate from
     * getPreferences(MODE_PRIVATE), which saveListIndex and refreshList use for the scroll
     * position and player state.
     */
    private static final String PREFS_NAME = "com.ixtato.woscanguro.AudioActivity";

    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo, and the share paths pass it to
     * AppInfo.getAppName for the fallback share text.
     */
    int themeId = -1;

    @Override
    protected final void applyContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final String getSectionName()
    {
        return "Audio";
    }

    @Override
    protected final String getTitleText()
    {
        return getString(R.string.Audio572441_activity_title);
    }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final boolean shouldShowAds()
    {
        return adController.isEnabled(this, "none");
    }

    /**
     * After the base class shows its ads, a content ad is also loaded into contentAdLayout.
     * onCreate loads the same content ad directly as well.
     */
    @Override
    public final void showAds()
    {
        super.showAds();

        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Sets the background color of the music controls and the icon colors.
     *
     * @param backgroundColor The background color, or -1 to keep the current one
     * @param iconColor The icon color, or -1 to take it from the toolbar theme
     */
    @Override
    protected final void applyColor(int backgroundColor, int iconColor)
    {
        // -1 keeps the current background. The color is stored in controlsBackgroundColor before
        // the layout lookup, and the null check covers layouts that have no music_controls view.
        if (backgroundColor != -1) {
            this.controlsBackgroundColor = backgroundColor;

            LinearLayout linearLayout = ((LinearLayout)this.findViewById(R.id.music_controls));

            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.controlsBackgroundColor);
            }
        }

        // Icons are recolored on every call, even when only the background changed, because
        // applyThemeColors resolves both colors again from scratch.
        applyThemeColors(iconColor);
    }

    /**
     * Resolves the active icon color, either the one passed in or the toolbar theme's foreground
     * color when -1 is passed, then derives the inactive color as the theme's disabled variant of
     * it. Each control view that exists is then tinted. Shuffle and repeat indicators get the
     * inactive color here; updateShuffleIcon and updateRepeatIcon later tint them active when
     * their mode is on.
     */
    private void applyThemeColors(int color)
    {
        // With -1 and no toolbar_theme attribute, activeIconColor keeps whatever value it already
        // had, and color stays -1 locally but is not used again.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                color = ThemeUtils.getForegroundColor(ThemeUtils.obtainTheme(this, toolbarTheme));
                activeIconColor = color;
            }
        }
        else {
            activeIconColor = color;
        }

        // Defaults to the active color, so without a toolbar theme the inactive indicators look
        // the same as active ones.
        inactiveIconColor = activeIconColor;

        int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            inactiveIconColor = ThemeUtils.getDisabledColor(ThemeUtils.obtainTheme(this, toolbarTheme), activeIconColor);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);

        if (playView != null) {
            playView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)findViewById(R.id.pause);

        if (pauseView != null) {
            pauseView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);

        if (titleView != null) {
            titleView.setTextColor(activeIconColor);
        }

        TextView currentView = (TextView)findViewById(R.id.time_current);

        if (currentView != null) {
            currentView.setTextColor(activeIconColor);
        }

        ImageView prevView = (ImageView)findViewById(R.id.prev);

        if (prevView != null) {
            prevView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView)findViewById(R.id.next);

        if (nextView != null) {
            nextView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);

        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatView != null) {
            repeatView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView)findViewById(R.id.time_total);

        if (totalView != null) {
            totalView.setTextColor(activeIconColor);
        }
    }

    /**
     * The last background color passed to applyColor; it is only written and used there.
     */
    private int controlsBackgroundColor;

    /**
     * Both start equal; applyThemeColors(-1) in onCreate overwrites them before any icon is tinted
     * by the mode updates.
     */
    private int activeIconColor = 0xdfffffff;

    private int inactiveIconColor = 0xdfffffff;

    /**
     * Text last written to the title view. The Stopped and NOW_PLAYING_TEXT_CHANGED handlers
     * compare it against the no_track string to decide whether to blank the title, and it is saved
     * under StatusText so a recreated activity shows the same text.
     */
    private String statusText;

    /**
     * Contents of the track info dialog, filled by fillTrackInfo or by the info callbacks and read
     * by updateTrackInfoViews. All of them are saved and restored across recreation, together with
     * the scroll position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. The context menu sets it before showing the wait
     * dialog, onPrepareDialog reads it to start the fetch, and it is saved as GettingTrackInfo so
     * a recreated activity starts the fetch again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch, kept so the wait dialog's cancel listener and onDestroy can cancel it.
     * showTrackInfo and resetTrackInfoState clear it when a fetch ends.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The stream URL for which the last status fetch reported ERROR_NOT_STATUS_PAGE or ERROR_HTTP.
     * onPrepareDialog skips fetching that URL again and shows only the item's own data. It is
     * saved under the LastBad7Html key.
     */
    volatile String lastFailedStatusUrl;
    /**
     * True while the info dialog is meant to be open. Its OK button and cancel clear it,
     * onPrepareDialog refills the views only while it is set, and onCreate uses it to decide how
     * old a saved playlist may be.
     */
    boolean showingTrackInfo;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * The list this screen shows. After onServiceConnected adopts the service's copy it can be the
     * very object the service plays, so changes to one show in the other; setShuffleMode checks
     * isSameInstance for that reason.
     */
    private Playlist playlist;

    /**
     * Set when the player connection arrives and cleared in onDestroy. Most callers null-check it
     * because clicks and broadcasts can come before binding completes.
     */
    private AudioService audioService;

    /**
     * serviceBinding marks a bindService call that has not been answered yet, so onStart and
     * playTrack do not bind a second time. onStop resets both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Each flag gates its context menu entry in buildContextMenu, and onContextItemSelected checks
     * it again before acting; shareActionEnabled decides whether the share action stays in the
     * options menu.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareActionEnabled = false;

    private int displayRotation = -1;
    /**
     * A track index from the AutoPlayTrack extra, or -1 for none. onServiceConnected or
     * refreshList consumes it, whichever first has both a playlist and the service, and sets it
     * back to -1 so it plays once.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the AudioService binder after onStart or playTrack binds. On connection it
     * reconciles this activity's playlist with the service's, starts any requested autoplay and
     * refreshes every control.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder)
        {
            // The service is read from the binder's serviceReference with get(); the null checks
            // that follow allow for that returning null.
            audioService = (AudioService)((LocalBinder)iBinder).serviceReference.get();

            serviceBound = true;

            // Runs before the playlists are reconciled, so the controls show the service's current
            // track and position as soon as the binding exists.
            updateSeekBar();

            // If the player was already paused when the activity bound again, the time label
            // resumes blinking.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                if (audioService.getState() == AudioService.State.Paused) {
                    startTimeBlink();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty service playlist is treated the same as none, so the service is given
                // this activity's list.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Take over the service's copy of this playlist, so the list shows its current track.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Clears the service's retry count and turns auto play off before any
                        // track is started from this connection.
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // The service has no playlist yet, so give it this one.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }

                // An AutoPlayTrack request wins over a pending refresh. Both paths clear
                // refreshPending so that a later refreshList does not start a second track.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;

                    refreshPending = false;
                }
                else if (refreshPending) {
                    playTrack(0);

                    refreshPending = false;
                }
            }

            // The icons come from getShuffleMode and getRepeatMode, which read preferences first,
            // not from the playlist just adopted.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is reset; audioService keeps its reference until onDestroy. This
            // callback does not run for unbindService, so onStop resets the flags itself.
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    /**
     * The running cache sync; onStop cancels it, and each new cache connection starts another.
     */
    private CacheSyncTask cacheSyncTask;
    private boolean cacheBound;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private AudioCacheCallbacks cachePendingRef;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Bound in onStart. audioCacheService must be assigned before the sync task is created,
     * because the task reads it through owner on its background thread.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            audioCacheService = (AudioCacheService)((LocalBinder)iBinder).serviceReference.get();

            cacheBound = true;

            // The service is configured with these cache file names before the sync task starts
            // reading items from it.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Audio572441_cache.dat");

            cacheSyncTask = new CacheSyncTask();
            // owner must be set before execute(), since doInBackground reads every piece of state
            // through it.
            cacheSyncTask.owner = Audio572441.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            cacheBound = false;

            cachePendingRef = null;
        }
    };

    /**
     * Brings cache entries in line with disk and with the player on a background thread. It reads
     * the activity's playlist and both services through owner and returns a Boolean telling
     * onPostExecute whether the list needs a redraw.
     */
    final class CacheSyncTask
        extends AsyncTask
    {
        Audio572441 owner;

        /**
         * Brings the cache state of every playlist item in line with the files on disk
         * and with the state of the player.
         *
         * @param objects
         * @return whether the list needs to be redrawn
         */
        @Override
        protected final Object doInBackground(Object[] objects)
        {
            // Any change sets this, so the list redraws once at the end rather than once per item.
            boolean notifyListDataSetChanged = false;

            // With no playlist or no bound cache service the task does nothing and returns false.
            if (owner.playlist != null && owner.audioCacheService != null) {
                // Read once per run; queued downloads are only queued again when this reports
                // true.
                boolean mobileEnabled = ConnectionUtil.isMobileEnabled();
                AudioItem trackItem;

                if (owner.audioService != null) {
                    // Player states are applied only when the service holds this same list.
                    boolean isCurrentList = owner.playlist.isSameAs(owner.audioService.getPlaylist());

                    if (isCurrentList) {
                        trackItem = owner.audioService.getCurrentItem();
                    }
                    else {
                        // With another list in the service, isCurrent is computed against
                        // AudioItem.empty(), and since isCurrentList is false the player block
                        // below never runs for any item.
                        trackItem = AudioItem.empty();
                    }

                    int playlistSize = owner.playlist.size();

                    for (int i = 0; i < playlistSize; i++) {
                        // Checked for every item, so cancel(true) from onStop ends the loop
                        // between items.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = owner.playlist.getItem(i);

                        if (item != null) {
                            // Cache entries are keyed by the item's uri, which is also the file
                            // name passed to isCachedFilePresent.
                            String key = item.uri;
                            boolean isCurrent = item.isSameItem(trackItem);

                            if (owner.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(key);

                                // A pinned item whose file is missing is unpinned.
                                if (cacheItem.pinned) {
                                    boolean fileExists = owner.isCachedFilePresent(key);

                                    if (!fileExists) {
                                        owner.audioCacheService.setItemFlag(key, false);
                                        notifyListDataSetChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.ItemState.DOWNLOADED) {
                                    boolean fileExists = owner.isCachedFilePresent(key);

                                    if (fileExists) {
                                        owner.audioCacheService.setItemFlag(key, true);
                                    }
                                    else {
                                        owner.audioCacheService.setItemState(key, CacheItem.ItemState.NONE);
                                    }

                                    notifyListDataSetChanged = true;
                                }

                                // state is read from cacheItem, the object fetched before the
                                // setItem calls above.
                                CacheItem.ItemState state = cacheItem.state;

                                // Queued downloads are queued again when downloading is possible.
                                if (mobileEnabled && state == CacheItem.ItemState.QUEUED) {
                                    if (item.isCacheable()) {
                                        // Live streams are never queued, even when the item
                                        // reports itself cacheable.
                                        if (!item.trackType.isLiveStream()) {
                                            owner.audioCacheService.queueDownload(item.uri);
                                        }
                                    }
                                }
                                else if (state == CacheItem.ItemState.PLAYING || state == CacheItem.ItemState.STREAMING) {
                                    if (!isCurrentList || !isCurrent) {
                                        owner.audioCacheService.setItemState(key, CacheItem.ItemState.STOPPED);
                                        notifyListDataSetChanged = true;
                                    }
                                }
                            }

                            // The current track takes the state of the player.
                            if (isCurrentList && isCurrent) {
                                // STREAMING or PLAYING is chosen by whether the service streams
                                // the track; a stopped player leaves the current entry as it was.
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemState(key, CacheItem.ItemState.STREAMING);
                                    }
                                    else {
                                        owner.audioCacheService.setItemState(key, CacheItem.ItemState.PLAYING);
                                    }

                                    notifyListDataSetChanged = true;
                                }
                                else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemState(key, CacheItem.ItemState.PAUSED);

                                    notifyListDataSetChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Player is not active; only check the files of pinned and downloaded items.
                    int playlistSize = owner.playlist.size();

                    for (int i = 0; i < playlistSize; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = owner.playlist.getItem(i);

                        if (item != null) {
                            String key = item.uri;

                            if (owner.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(key);

                                if (cacheItem.pinned) {
                                    boolean fileExists = owner.isCachedFilePresent(key);

                                    if (!fileExists) {
                                        owner.audioCacheService.setItemFlag(key, false);

                                        notifyListDataSetChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.ItemState.DOWNLOADED) {
                                    boolean fileExists = owner.isCachedFilePresent(key);

                                    if (fileExists) {
                                        owner.audioCacheService.setItemFlag(key, true);
                                    }
                                    else {
                                        owner.audioCacheService.setItemState(key, CacheItem.ItemState.NONE);
                                    }

                                    notifyListDataSetChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed because the raw AsyncTask signature returns Object; onPostExecute unboxes it
            // again.
            return new Boolean(notifyListDataSetChanged);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object o)
        {
            boolean notifyListDataSetChanged = ((Boolean)o).booleanValue();

            // The redraw runs here on the UI thread, because the adapter must not be notified from
            // doInBackground.
            if (!isCancelled() && notifyListDataSetChanged) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Makes the current time view blink while the player is paused.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(
            new Runnable() {
                @Override
                public void run()
                {
                    // Each run shows the view if blinkVisible was true and hides it otherwise,
                    // then flips the flag, so consecutive runs alternate.
                    if (timeCurrentView != null) {
                        timeCurrentView.setVisibility(
                                (blinkVisible ? View.VISIBLE : View.INVISIBLE));

                        blinkVisible = !blinkVisible;
                    }
                }
            });

    private boolean blinkVisible = false;

    private void startTimeBlink()
    {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * Leaves the time visible, so stopping between ticks never leaves it hidden. Nothing happens
     * until timeCurrentView has been found by setTimeCurrent.
     */
    private void stopTimeBlink()
    {
        if (blinkHelper != null && timeCurrentView != null) {
            blinkHelper.stop();

            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports false.
     * buildContextMenu and setRingtone use it to refuse the ringtone type.
     */
    private boolean hasTelephony()
    {
        boolean hasTelephony = true;

        TelephonyManager telephony = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);

        if (telephony != null) {
            if (telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }

        return hasTelephony;
    }

    /**
     * Stores the request in pendingPermissionType and pendingPermissionTrack first, because a
     * permission result arrives later in onRequestPermissionsResult, which reads the track from
     * there. When storage permission is already held it sets the sound at once and clears both.
     * ringtoneType here is a REQUEST_CODE_SET_ value, not a RINGTONE_TYPE_ value.
     */
    private void setRingtoneWithPermission(int ringtoneType, int position)
    {
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = position;

        if (ContextCompat.checkSelfPermission(this, permission)
                != PackageManager.PERMISSION_GRANTED) {
            // If the user denied the request before, explain why the permission is needed first.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending type doubles as the request code, so
                                        // onRequestPermissionsResult knows which sound to set.
                                        ActivityCompat
                                                .requestPermissions(
                                                        Audio572441.this,
                                                        new String[]{
                                                                Manifest.permission
                                                                        .WRITE_EXTERNAL_STORAGE},
                                                        pendingPermissionType);
                                        break;

                                    // Cancel, or any button other than OK, forgets the request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });

                return;
            }

            // onRequestPermissionsResult() sets the sound once the permission is granted.
            ActivityCompat.requestPermissions(this, new String[] {permission}, ringtoneType);

            return;
        }

        // Maps request codes 1, 2 and 3 to sound types 1, 2 and 4; any other code sets nothing.
        switch (ringtoneType) {
            case REQUEST_CODE_SET_RINGTONE:
                setRingtone(position, RINGTONE_TYPE_RINGTONE);
                break;

            case REQUEST_CODE_SET_NOTIFICATION_SOUND:
                setRingtone(position, RINGTONE_TYPE_NOTIFICATION);
                break;

            case REQUEST_CODE_SET_ALARM_SOUND:
                setRingtone(position, RINGTONE_TYPE_ALARM);
                break;

            default:
                break;
        }

        // Cleared after a direct set so a later permission result cannot act on a stale track.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Shared by the write-settings and storage permission flows; -1 in either means no request is
     * pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Resumes the sound flow after the user returns from the system write-settings screen. With
     * the grant, it continues to the storage permission step; without it, the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    // Both values must be set, since they are -1 when the request was already
                    // cancelled or completed.
                    if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                        setRingtoneWithPermission(pendingPermissionType, pendingPermissionTrack);
                    }
                }
                else {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;

            default:
                break;
        }

        // Every request code reaches super after the local handling.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Used when WRITE_SETTINGS is not granted. OK opens the system screen for this package with
     * REQUEST_CODE_WRITE_SETTINGS, and onActivityResult continues from the stored pending values.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int position)
    {
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = position;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(
                                                Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                // The package URI makes the settings screen open on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.ixtato.woscanguro"));

                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Handles the storage permission result for the three sound request codes, using the track
     * stored by setRingtoneWithPermission. An empty grantResults counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RINGTONE_TYPE_RINGTONE);
                }
                break;

            case REQUEST_CODE_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RINGTONE_TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_CODE_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RINGTONE_TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared for every request code, including those passed to super.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Applies the mode to the activity's list and to the service's list, shuffling each at most
     * once, then updates the icon, saves the mode as PLAYLIST_MODE and toasts when a message is
     * given. Choosing SEQUENTIAL only changes the mode field; the current order is kept.
     */
    private void setShuffleMode(Playlist.ShuffleMode type, String toastMessage)
    {
        if (playlist != null) {
            playlist.shuffleMode = type;
            if (type == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = type;

            if (type == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffleServicePlaylist;

                if (playlist != null) {
                    // When both fields hold the same object it was already shuffled above, so it
                    // is shuffled only once.
                    shuffleServicePlaylist = !servicePlaylist.isSameInstance(playlist);
                }
                else {
                    shuffleServicePlaylist = true;
                }

                if (shuffleServicePlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(type);

        // Save the new shuffle mode to preferences.
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // Stored by enum name; getShuffleMode parses it back with valueOf, so renaming a
                // constant makes saved values throw.
                editor.putString("PLAYLIST_MODE", type.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon; both of the last two end up tinted with activeIconColor by the
     * filter after the switch.
     */
    private void updateRepeatIcon(Playlist.RepeatMode type)
    {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);

        int color = 0;

        if (repeatButton != null) {
            switch (type) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    color = inactiveIconColor;

                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));

                    color = activeIconColor;
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    repeatButton.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));

                    color = activeIconColor;
                    break;

                // Any other mode shows the plain icon in the inactive color and returns before the
                // shared filter below.
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);

                    return;
            }

            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike setShuffleMode, the service receives the mode through its own setRepeatMode call
     * rather than through a field on its playlist, and the activity's list is updated separately.
     */
    private void setRepeatMode(Playlist.RepeatMode type, String toastMessage)
    {
        if (audioService != null) {
            audioService.setRepeatMode(type);
        }

        if (playlist != null) {
            playlist.repeatMode = type;
        }

        updateRepeatIcon(type);

        // Save the new repeat mode to preferences.
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", type.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Both modes come from getShuffleMode and getRepeatMode, which read preferences first.
     */
    private void updateModeIndicators()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Takes a RINGTONE_TYPE_ value. Only 1, 2 and 4 are mapped, so passing
     * REQUEST_CODE_SET_ALARM_SOUND (3) would throw.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int resId = 0;

        switch (ringtoneType) {
            case RINGTONE_TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RINGTONE_TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RINGTONE_TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    /**
     * Checks external storage, the playlist, the index and the track type, toasting the reason for
     * each failure, and otherwise starts SetRingtoneService with the item, the playlist folder and
     * the type. Live streams are refused for every sound type; devices without telephony are
     * refused only for the ringtone type.
     */
    private void setRingtone(int position, int ringtoneType)
    {
        String extStoreState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(extStoreState)) {
            if (playlist != null) {
                AudioItem item = null;

                // An out-of-range position leaves item null and ends in the could-not-get-item
                // toast.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        String typeName = getRingtoneTypeName(ringtoneType);

                        Toast
                                .makeText(this, getString(
                                        R.string.unable_to_set_live_stream,
                                        typeName),
                                        Toast.LENGTH_LONG).show();

                        return;
                    }
                    else if (!hasTelephony() && ringtoneType == RINGTONE_TYPE_RINGTONE) {
                        Toast.makeText(
                                this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();

                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);

                    // SetRingtoneService reads these three extras. The receiver registered in
                    // onStart listens for that service's RINGTONE_SET and ERROR actions.
                    intent.putExtra("com.ixtato.woscanguro.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ixtato.woscanguro.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixtato.woscanguro.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String typeName = getRingtoneTypeName(ringtoneType);

            Toast.makeText(
                    this, getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * "Audio" lowercased plus "_event" gives "audio_event".
     */
    private static String getAnalyticsEvent()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions and unregistered in onStop; it
     * only inspects the action.
     */
    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.ixtato.woscanguro.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixtato.woscanguro.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Turns the player's local broadcasts into UI updates. Every broadcast is ignored unless the
     * service holds this activity's list, so another list's playback never changes these controls.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.ixtato.woscanguro.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ixtato.woscanguro.extra.STATE");

                intent.getIntExtra("com.ixtato.woscanguro.extra.PLAYER_TYPE", 0);

                // valueOf throws for a missing or unknown STATE, so the service has to send a
                // State name with each STATE_CHANGED.
                switch (AudioService.State.valueOf(state)) {
                    // Preparing shows the pause button at once and resets the position to 0:00
                    // before the first POSITION_CHANGED arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        stopTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeCurrent("0:00");
                        break;

                    // The title is blanked only when it shows something other than no_track, so a
                    // no_track message survives a stop while a track title or error text is
                    // cleared.
                    case Stopped:
                        resetSeekBar();

                        updatePlayPauseButtons(false);

                        stopTimeBlink();

                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }

                        break;

                    // updateSeekBar also sets the bar's maximum and starts the once-per-second
                    // progressUpdater while playing.
                    case Playing:
                        updateSeekBar();

                        updatePlayPauseButtons(true);

                        stopTimeBlink();

                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        startTimeBlink();

                        break;

                    default:
                        break;
                }

                // Runs for every state, including the ones the switch ignores.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ixtato.woscanguro.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only once seekBar has been looked up; its maximum was set
                // by updateSeekBar from the duration.
                if (seekBar != null) {
                    int position =
                            intent.getIntExtra("com.ixtato.woscanguro.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    setTimeCurrent(TimeFormatter.format(position));
                }
            }
            else if ("com.ixtato.woscanguro.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String playingText = intent.getStringExtra("com.ixtato.woscanguro.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track. Non-empty text is blanked while the player is
                // stopped unless no_track is showing, matching the Stopped case above; for
                // example, a stopped player with "Song A" showing gets an empty title.
                if (playingText == null || playingText.length() == 0) {
                    playingText = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    if (audioService.getState() == AudioService.State.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                playingText = "";
                            }
                        }
                    }
                }

                setTrackTitle(playingText);
            }
            else if ("com.ixtato.woscanguro.broadcast.TRACK_CHANGED".equals(action)) {}
            else if ("com.ixtato.woscanguro.broadcast.ERROR".equals(action)) {
                // A null message leaves the title unchanged.
                String error = intent.getStringExtra("com.ixtato.woscanguro.extra.ERROR_MESSAGE");

                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the text is still saved with
     * the instance state. The view is found lazily and cached; playTrack and onStop null the cache
     * to force a fresh lookup.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The view is found lazily and cached; stopTimeBlink and the blink timer depend on this lookup
     * having happened.
     */
    private void setTimeCurrent(String currentTrackTimeText)
    {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(currentTrackTimeText);
        }
    }

    private void setTimeTotal(String totalTimeText)
    {
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }

        if (timeTotalView != null) {
            timeTotalView.setText(totalTimeText);
        }
    }

    /**
     * Also clears the time label, so bar and label agree at zero.
     */
    private void resetSeekBar()
    {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setTimeCurrent("0:00");
    }

    /**
     * Views found lazily and cached. onStop nulls seekBar and trackTitleView, and updateSeekBar
     * looks seekBar up again on every call.
     */
    private SeekBar seekBar;

    private TextView timeCurrentView;

    private TextView timeTotalView;

    private TextView trackTitleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * One Toast reused by showToast, so each message replaces the previous text.
     */
    private Toast toast = null;

    /**
     * Polls the service while it plays, reposting itself on the seek bar every second; the loop
     * ends by itself once the player is not playing or the service reference is gone. A position
     * of -1 is passed to the bar and the label shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run()
        {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getCurrentPosition();

                if (position != -1) {
                    seekBar.setProgress(position);

                    setTimeCurrent(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);

                    setTimeCurrent("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Created during construction on the UI thread, so runnables posted by showTrackInfo and
     * onPrepareDialog run there.
     */
    private final Handler handler = new Handler();

    /**
     * Row taps from the adapter. Negative positions, such as RecyclerView.NO_POSITION, are
     * ignored.
     */
    @Override
    public final void onItemClicked(int position)
    {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEvent();
        getString(R.string.Audio572441_activity_title);
    }

    /**
     * Moves the playlist's current index, hands the playlist to the service and starts it with the
     * TRACK_INDEX extra. The item is read from the adapter only to confirm the position exists.
     * Nothing is played while audioService is null; if the binding was dropped by onStop, it binds
     * again with the play intent.
     */
    private void playTrack(int position)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = (AudioItem)adapter.getItem(position);
        }

        if (item == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            playIntent.putExtra("com.ixtato.woscanguro.extra.TRACK_INDEX", position);

            startService(playIntent);

            // Forces setTrackTitle to look the title view up again.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;

                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when showPause is asked and the
     * service holds this list, so broadcasts about another list always leave play visible.
     */
    private void updatePlayPauseButtons(boolean showPause)
    {
        boolean isPlaying = showPause && isCurrentPlaylistPlaying();

        // Show/hide the play button.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks only that the service holds a playlist matching this one through isSameAs; the player
     * may be paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return (audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * False for a null or empty cache key, or when the cache service is not bound.
     */
    private boolean isCachedFilePresent(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Central refresh of the control strip. When the service does not hold this list it disables
     * the bar, zeroes both times, shows no_track and redraws the list. Otherwise it sets maximum
     * and position from the service, replaces a missing or no_track title, starts progress polling
     * while playing, and installs a listener that seeks only for user drags.
     */
    private void updateSeekBar()
    {
        // Looked up on every call rather than taken from the cached field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar == null) {
            return;
        }

        if (audioService == null || !isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setTimeCurrent("0:00");
            setTimeTotal("0:00");

            setTrackTitle(getString(R.string.no_track));

            stopTimeBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            return;
        }

        seekBar.setEnabled(true);

        if (audioService.hasActiveTrack()) {
            seekBar.setMax(audioService.getDuration());

            // An error or status text already shown is kept; only a missing or no_track title is
            // replaced with the now playing text.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int position = audioService.getCurrentPosition();

            if (position != -1) {
                seekBar.setProgress(position);

                setTimeCurrent(TimeFormatter.format(position));
            }
            else {
                seekBar.setProgress(0);

                setTimeCurrent("0:00");
            }

            int total = audioService.getDuration();

            if (total != -1) {
                setTimeTotal(TimeFormatter.format(total));
            }
            else {
                setTimeTotal("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        else {
            seekBar.setProgress(0);
        }

        // A new listener is set on every refresh and replaces the previous one.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // setProgress calls from polling and broadcasts arrive with fromUser false, so
                // they never feed back into seekTo.
                if (!fromUser || audioService == null) {
                    return;
                }

                if (isCurrentPlaylistPlaying()) {
                    audioService.seekTo(progress);
                }

                setTimeCurrent(TimeFormatter.format(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the control strip buttons. Play restarts the service at the playlist's current
     * index; prev and next go through the service while it holds this list and otherwise only move
     * the local index and redraw. Shuffle toggles between two modes and repeat cycles through
     * three.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null) {
            return;
        }

        int viewID = view.getId();

        if (viewID == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                Intent playIntent =
                        new Intent(
                                audioService.getPlayAction(), null, this,
                                audioService.getClass());

                // Falls back to track 0 when there is no playlist.
                int position = 0;

                if (playlist != null) {
                    position = playlist.getCurrentIndex();
                }

                playIntent.putExtra("com.ixtato.woscanguro.extra.TRACK_INDEX", position);
                playIntent.putExtra("com.ixtato.woscanguro.extra.PLAYER_TYPE", 0);

                startService(playIntent);

                getAnalyticsEvent();
                getString(R.string.Audio572441_activity_title);
            }
        }
        else if (viewID == R.id.pause) {
            if (audioService != null) {
                Intent service =
                        new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(service);
            }
        }
        else if (viewID == R.id.stop) {
            if (audioService != null) {
                Intent service =
                        new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(service);
            }
        }
        else if (viewID == R.id.prev) {
            if (isCurrentPlaylistPlaying()) {
                Intent service =
                        new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(service);

                return;
            }

            // Without the service on this list, prev only moves the current index in the list;
            // nothing is played.
            if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewID == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent service =
                        new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(service);

                return;
            }

            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewID == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewID == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            // Each tap advances one step: OFF gives ONE_TRACK, ONE_TRACK gives ALL_TRACKS, and
            // ALL_TRACKS gives OFF again.
            switch (repeatMode) {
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
     * Group ids encode the action and item ids carry the row position; onContextItemSelected
     * decodes both. Group 6 opens track info and groups 1 to 4 set ringtone, notification sound,
     * alarm sound or share, each only when its flag is on.
     */
    @Override
    public final void buildContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);

                if (item != null) {
                    menu.setHeaderTitle(item.title);

                    // Track info is offered only for a non-null item.
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // Ringtone also requires telephony, the same check setRingtone repeats.
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationSoundEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmSoundEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Dispatches on the group id chosen when the menu was built, using the item id as the playlist
     * position. Groups 11 to 19 cover cache and player actions: download and play, queue a
     * download, cancel it, play, pause, stop, restart from zero and delete the cached file.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();

        // An item id of -1 goes to super; row positions start at 0.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // Track info: the item is stored and the wait dialog shown, and onPrepareDialog then
        // starts the fetch. true is returned even when nothing was found.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(itemId);

                if (selectedItem != null) {
                    selectedItem.trackType.isLiveStream();

                    pendingTrackInfoItem = selectedItem;

                    showDialog(DIALOG_TRACK_INFO_WAIT);
                }
            }

            return true;
        }

        // For the sound groups WRITE_SETTINGS is checked first and the storage permission second;
        // each step stores the pending type and track for when its result comes back.
        switch (groupId) {
            case 1:
                // A disabled entry breaks out of the switch and still returns true at the end.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_CODE_SET_RINGTONE, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, itemId);
                    }

                    return true;
                }

                break;

            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_CODE_SET_NOTIFICATION_SOUND, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION_SOUND, itemId);
                    }

                    return true;
                }
                break;

            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_CODE_SET_ALARM_SOUND, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM_SOUND, itemId);
                    }

                    return true;
                }
                break;

            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);

                        if (selectedItem != null) {
                            String title = buildTrackLabel(selectedItem);

                            if (title.length() == 0) {
                                title = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, themeId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);

                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                        }
                        else {
                            Toast
                                    .makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);

                        return true;
                    }
                }
                break;

            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    // Downloads the track and plays it once the download is done.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                        // A fresh request code per call keeps an earlier download's PendingIntent,
                        // whose extras would otherwise be returned, from replacing this one. The
                        // play intent goes to the cache service, and a separate PendingIntent for
                        // loading the saved playlist travels inside it.
                        int requestCode = RequestCodeGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.ixtato.woscanguro.audio.action.PLAY",
                                null, this, AudioService.class);

                        playIntent.putExtra("com.ixtato.woscanguro.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.ixtato.woscanguro.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.ixtato.woscanguro.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.ixtato.woscanguro.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio572441_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ixtato.woscanguro.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio572441_PlaylistManager.createLoadIntent(this,
                                "Audio572441_playlist.json");

                        playIntent.putExtra("com.ixtato.woscanguro.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));

                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (autoPlayIntent != null) {
                            // With the cache service bound the download starts directly; otherwise
                            // a DOWNLOAD intent starts the service with the same uri, the autoplay
                            // flag and the play PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                            }
                            else {
                                Intent intent = new Intent(
                                        "com.ixtato.woscanguro.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.ixtato.woscanguro.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ixtato.woscanguro.extra.AUTOPLAY", true);
                                intent.putExtra("com.ixtato.woscanguro.extra.AUTOPLAY_INTENT", autoPlayIntent);

                                startService(intent);
                            }

                            getAnalyticsEvent();
                            getString(R.string.Audio572441_activity_title);

                            return true;
                        }

                        // A null PendingIntent means playback cannot be scheduled, so no download
                        // is started and only the toast is shown.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                .show();

                        return true;
                    }
                }
                break;

            // Queues without autoplay; when the cache service is not bound, a DOWNLOAD intent with
            // AUTOPLAY false starts it.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);

                            return true;
                        }

                        Intent intent = new Intent(
                                "com.ixtato.woscanguro.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);

                        intent.putExtra("com.ixtato.woscanguro.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.ixtato.woscanguro.extra.AUTOPLAY", false);

                        startService(intent);

                        return true;
                    }
                }
                break;

            // Cancelling needs the bound service; without it the entry breaks out and returns true
            // without acting.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);

                        return true;
                    }
                }
                break;

            // Both groups start the track through playTrack, which does nothing while audioService
            // is null.
            case 14:
            case 15:
                playTrack(itemId);

                getAnalyticsEvent();
                getString(R.string.Audio572441_activity_title);

                return true;

            // Pause and stop act only when the row is the current track of the list the service
            // holds; otherwise they break out doing nothing.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);

                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));

                    return true;
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);

                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

                    return true;
                }
                break;

            // Resets saved progress to 0. For the current track of the service's list it also
            // seeks to the start; for any other row only the cache progress is cleared, which
            // needs the cache service. The list then redraws if an adapter exists.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean needUpdate = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);                // Reset to beginning.

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }

                        needUpdate = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(itemId), 0);

                        needUpdate = true;
                    }

                    if (needUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();

                            return true;
                        }
                    }
                }
                break;

            // Deletes the cached copy through the bound service, or with a DELETE intent when it
            // is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);

                            return true;
                        }

                        Intent intent = new Intent(
                                "com.ixtato.woscanguro.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);

                        intent.putExtra("com.ixtato.woscanguro.extra.FROM_URI", audioItem.uri);

                        startService(intent);

                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group, and every disabled or failed entry that breaks out of the switch,
        // ends here with the event reported as consumed.
        return true;
    }

    /**
     * Sets up views and listeners, restores the track info and status state, reads the
     * AutoPlayTrack extra and starts getting the playlist: directly from resources when it is not
     * expandable, otherwise through the playlist manager service. Service binding waits for
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Done before anything here calls ConnectionUtil.isMobileEnabled, as CacheSyncTask does.
        ConnectionUtil.init(getApplicationContext());

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio572441_activity_title);

        // With NO_ID the inflated root keeps the id from its own layout instead of taking one from
        // the stub.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler must exist in audio_main; unlike the control views it is not null-checked.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppInfo.getThemeId(this);
        }

        boolean gettingTrackInfo;

        // Restores what onSaveInstanceState wrote under the same keys.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastFailedStatusUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            // A saved pending item counts as getting track info, which makes the load below pass a
            // maximum age of 0.
            if (pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // The title text is restored before any broadcast or updateSeekBar arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();

        if (intent != null) {
            // -1 when absent; a valid index is played once, when the service connects or the list
            // is refreshed.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        // While the manager is already loading, the PLAYLIST_LOADED broadcast delivers the list,
        // so nothing is started here.
        if (!Audio572441_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio572441_track_types,
                    R.array.Audio572441_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // A playlist saved within the last day is reused, unless track info is being shown.
                requestPlaylistLoad(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            }
            else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                // expandPlaylist builds with the same name and sets the same modes and owner
                // class.
                builder.name = "Audio572441/playlist_1012246_612866_572441";

                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                        R.array.Audio572441_track_files,
                        R.array.Audio572441_track_titles,
                        R.array.Audio572441_track_descriptions,
                        R.array.Audio572441_track_types);

                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();

                // refreshList attaches the adapter; with no service bound yet, autoplay waits for
                // onServiceConnected.
                playlist = resourceBuilder.build();

                refreshList();
            }
        }
        else {
            // After recreation the saved flags are kept; only a fresh start recomputes them.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio572441_track_types, R.array.Audio572441_track_files);
            }

            // Shows the spinner if an expansion is still running; when the menu is not built yet,
            // onCreateOptionsMenu shows it later.
            if (Audio572441_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys then adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 derives the icon colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Checks the submenu entry matching the saved shuffle and repeat modes each time the menu
     * opens. Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the Off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                int shuffleModeId;

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleModeId = R.id.shuffle_mode_off;
                }
                else {
                    shuffleModeId = R.id.shuffle_mode_on;
                }

                MenuItem subMenuItem = subMenu.findItem(shuffleModeId);

                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int repeatModeId;

                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;

                    default:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem subMenuItem = subMenu.findItem(repeatModeId);

                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * handled decides whether super also sees the item. The shuffle entries leave it false, so
     * super is still called for them, and the repeat entries do nothing without a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent playIntent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(playIntent);
                }

                handled = true;
                break;

            case R.id.refresh:
                // Saves the scroll position and player state before the expansion replaces the
                // list.
                saveListIndex();

                expandPlaylist();

                getAnalyticsEvent();
                getString(R.string.Audio572441_activity_title);

                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist == null) {
                    break;
                }

                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist == null) {
                    break;
                }

                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;

            case R.id.repeat_mode_single:
                if (playlist == null) {
                    break;
                }

                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;

            // Only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;

            // Prefers the service's now playing text plus the item's uri for web links, then a
            // label for the playlist's current item, then listening_to with the app name. For
            // example, now playing text "Song" on a web link item gives listening_to("Song"), a
            // space and the uri.
            case R.id.share:
                {
                    String title = "";

                    if (audioService != null && audioService.hasActiveTrack()) {
                        String playingText = audioService.getNowPlayingText();

                        if (playingText != null && playingText.length() > 0
                                && !playingText.equals(getString(R.string.no_track))) {
                            title = getString(R.string.listening_to, playingText);
                        }

                        AudioItem audioItem = audioService.getCurrentItem();

                        if (audioItem != null && audioItem.isWebLink()) {
                            if (title.length() > 0) {
                                title += " ";
                            }

                            title += audioItem.uri;
                        }
                    }
                    else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        title = buildTrackLabel(playlist.getCurrentItem());
                    }

                    if (title.length() == 0) {
                        title = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                    }

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);

                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, title);

                    startActivity(shareIntent);

                    handled = true;
                }
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * SHUFFLE keeps whatever drawable is set and only tints it active; SEQUENTIAL resets the
     * drawable and tints it inactive; any other mode resets it and returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode type)
    {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        int color = 0;

        if (shuffleButton != null) {
            switch (type) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

                    color = inactiveIconColor;

                    break;

                case SHUFFLE:
                    color = activeIconColor;
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);

                    return;
            }

            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Artist, album and year are added in brackets, in that order. For example, title "Intro" with
     * artist "A", album "B" and year "1999" gives "Intro (A, B, 1999)". A web link appends its URI, an item
     * with no title uses the URI alone, and the result is always wrapped in the listening_to
     * string.
     */
    private String buildTrackLabel(AudioItem item)
    {
        String label = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";

                    if (hasArtist) {
                        details += artist;

                        if (hasAlbum) {
                            details += ", " + album;
                        }

                        if (hasYear) {
                            details += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        details += album;

                        if (hasYear) {
                            details += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        details += year;
                    }

                    title = details + ")";
                }

                // title is non-empty at this point, so for a web link the uri always follows a
                // single space.
                if (item.isWebLink()) {
                    label = (title.length() > 0 ? title + " " : title) + item.uri;
                }
                else {
                    label = title;
                }
            }
            else {
                // With no title and no uri the label stays empty and is still passed to
                // listening_to.
                String uri = item.uri;

                if (uri != null && uri.length() > 0) {
                    label = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, label);
    }

    /**
     * Shows a dialog whose two buttons share one click listener.
     *
     * @param message        The message to display
     * @param clickListener  The click listener
     * @param cancelListener The cancel listener
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Both buttons share clickListener, which tells them apart by its which argument;
        // cancelling the dialog goes to cancelListener.
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);

        AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Ignores null or empty text. The toast is created once and its text replaced on each call.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * player state name and current index when there is a playlist. refreshList scrolls back to
     * listIndex; for example, with rows 3 to 9 fully visible, 3 is saved.
     */
    private void saveListIndex()
    {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

            firstVisible = (firstVisible == RecyclerView.NO_POSITION ? 0 : firstVisible);

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Cleared in onCreate and after autoplay; when true, the next connection or refresh starts
     * track 0.
     */
    private boolean refreshPending;

    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Preferences take priority, defaulting to OFF when the key is absent, so the fallbacks to the
     * playlist and the service only run if getSharedPreferences returns null. A stored name that
     * is not a RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode type = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

            type = Playlist.RepeatMode.valueOf(name);
        }

        if (type == null) {
            if (playlist != null) {
                type = playlist.repeatMode;
            }
            else if (audioService != null) {
                type = audioService.getRepeatMode();
            }
            else {
                type = Playlist.RepeatMode.OFF;
            }
        }

        return type;
    }

    /**
     * Works like getRepeatMode: with no saved PLAYLIST_MODE the result is SEQUENTIAL, and the
     * playlist and service are consulted only if the preferences are null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode type = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

            type = Playlist.ShuffleMode.valueOf(name);
        }

        if (type == null) {
            if (playlist != null) {
                type = playlist.shuffleMode;
            }
            else if (audioService != null) {
                type = audioService.getShuffleMode();
            }
            else {
                type = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return type;
    }

    /**
     * Cancels a running info fetch so its callback does not act on a destroyed activity, and drops
     * the service reference; unbinding already happened in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);

            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * The scroll position and player state are saved on every pause, so refreshList can restore
     * them after the activity returns.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        saveListIndex();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. TrackInfoScrollY is written only while the info dialog
     * is showing and its scroll view exists; otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        // Saved only while a fetch is pending; onCreate treats its presence as a fetch in
        // progress.
        if (pendingTrackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        state.putString("LastBad7Html", lastFailedStatusUrl);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null) {
                trackInfoScrollY = view.getScrollY();

                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Tears down what onStart set up: saves an expandable playlist unless the manager is already
     * saving, cancels the cache sync, unbinds both services, unregisters the three receivers,
     * drops cached views and hides the spinner.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio572441_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbindService does not trigger onServiceDisconnected, so both flags are reset here.
        // Without that, onStart would never bind again. A bind still pending is unbound too.
        if  (serviceBound || serviceBinding) {
            unbindService(playerConnection);

            serviceBound = false;
            serviceBinding = false;
        }

        // cacheBound holds bindService's return value from onStart, so it can be true before the
        // connection arrives; unbinding is still correct then.
        if (cacheBound) {
            unbindService(cacheConnection);

            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);

            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);

            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);

            playlistManagerReceiver = null;
        }

        // Nulled so the next lookups find the views again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * Binds the player with a START intent and the cache service, registers receivers for player,
     * ringtone and playlist manager broadcasts, then refreshes the controls. Each step is guarded
     * by its flag or field, so a repeated onStart does not bind or register twice.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent =
                    new Intent(
                            "com.ixtato.woscanguro.audio.action.START",
                            null, this, AudioService.class);

            intent.putExtra("com.ixtato.woscanguro.extra.PLAYER_TYPE", 0);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // The player's binding is tracked by serviceBinding until the connection arrives,
            // while this stores bindService's result, so a failed bind leaves cacheBound false and
            // the next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixtato.woscanguro.broadcast.STATE_CHANGED");
            filter.addAction("com.ixtato.woscanguro.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixtato.woscanguro.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixtato.woscanguro.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixtato.woscanguro.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixtato.woscanguro.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixtato.woscanguro.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ixtato.woscanguro.Audio572441.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.ixtato.woscanguro.Audio572441.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

            filter.addAction("com.ixtato.woscanguro.Audio572441.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixtato.woscanguro.Audio572441.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixtato.woscanguro.Audio572441.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // With the service not yet bound this shows the idle no_track state until
        // onServiceConnected calls it again.
        updateSeekBar();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Shows a spinner in the refresh action. If the menu is not built yet it records the request
     * in startProgressWhenReady so onCreateOptionsMenu shows it.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));

            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears any pending spinner request as well, so a later menu build does not show it.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        startProgressWhenReady = false;
    }

    /**
     * Root of the info dialog's content, inflated in onCreateDialog and read by
     * updateTrackInfoViews and onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Builds the info dialog and the wait dialog once per id; the managed dialog API keeps them
     * until removeDialog, and onPrepareDialog runs before each showing.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                // OK and cancel both clear showingTrackInfo, so onPrepareDialog and
                // onSaveInstanceState treat the dialog as closed.
                builder.setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });

                dialog = builder.create();

                break;

            case DIALOG_TRACK_INFO_WAIT:
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the wait dialog stops the fetch and drops the pending item;
                        // removeDialog is only called when a task exists.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            removeDialog(DIALOG_TRACK_INFO_WAIT);
                        }
                    }
                });

                dialog = progressDialog;

                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Dialog 2 is filled from the track info fields. Dialog 3 starts the fetch for the pending
     * item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Views are refilled only while showingTrackInfo is set.
            if (showingTrackInfo) {
                updateTrackInfoViews();
            }
        }
        else if (id == DIALOG_TRACK_INFO_WAIT) {
            // A live stream's status page is fetched unless that URL failed last time, in which
            // case the dialog shows only the item's own data. Other items are read through an
            // asset file descriptor when they are assets and fetched remotely otherwise.
            final AudioItem trackItem = pendingTrackInfoItem;

            if (trackItem != null) {
                if (trackItem.trackType.isLiveStream()) {
                    // Stream metadata is fetched only for URLs that have not failed before.
                    if (isNotLastFailedUrl(trackItem.uri)) {
                        pendingTrackInfoItem = trackItem;

                        LiveTrackInfoCallback callback = new LiveTrackInfoCallback(this, trackItem);

                        TrackResultCallback task = new TrackResultCallback(callback);

                        trackInfoTask = task;

                        task.execute(new String[]{trackItem.uri});

                        return;
                    }

                    // TrackResult.empty() makes fillTrackInfo use only the item's title and
                    // description.
                    showTrackInfo(trackItem, TrackResult.empty());

                    return;
                }

                pendingTrackInfoItem = trackItem;

                FileTrackInfoCallback callback = new FileTrackInfoCallback(this, trackItem);

                if (trackItem.isAsset()) {
                    AssetTrackInfoTask task = new AssetTrackInfoTask(callback);

                    trackInfoTask = task;

                    try {
                        String imageFilePath = trackItem.uri;
                        // Assets are opened relative to the playlist folder when it has one; for
                        // example, folder "music" and uri "a.mp3" open "music/a.mp3".
                        String sourcePath = playlist.folder;

                        if (sourcePath != null && !"".equals(sourcePath)) {
                            imageFilePath = sourcePath + "/" + imageFilePath;
                        }

                        task.execute(new AssetFileDescriptor[] {getAssets().openFd(imageFilePath)});

                        return;
                    }
                    catch (IOException e) {
                        // openFd throws IOException for a missing asset or one stored compressed.
                        // The dialog then shows only the item's title and description.
                        e.printStackTrace();

                        trackInfoTask = null;
                        pendingTrackInfoItem = null;

                        if (handler != null) {
                            handler.post(new TrackInfoErrorRunnable(this, trackItem));
                        }

                        return;
                    }
                }

                RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);

                trackInfoTask = task;

                task.execute(new String[]{trackItem.uri});

                return;
            }

            // With no pending item the wait dialog is removed and an error toast shown.
            if (handler != null) {
                handler.post(new ClearTrackInfoRunnable(this));
            }
        }
    }

    /**
     * Fills the dialog from the track info fields. The title falls back to track_has_no_title, and
     * artist, album, year, stream status and description each show their heading, rule and text
     * only when non-empty. Nothing happens before the dialog view is inflated.
     */
    private void updateTrackInfoViews()
    {
        TextView titleView;
        View headerView;
        View horizontalRuleView;
        TextView dataView;

        if (trackInfoView != null) {
            titleView = (TextView)trackInfoView.findViewById(R.id.title_text);

            if (titleView != null) {
                titleView.setText(
                        trackInfoTitle == null || trackInfoTitle.length() == 0
                                ? getString(R.string.track_has_no_title) : trackInfoTitle);
            }

            headerView = trackInfoView.findViewById(R.id.artist_heading);
            horizontalRuleView = trackInfoView.findViewById(R.id.artist_line);
            dataView = (TextView)trackInfoView.findViewById(R.id.artist_text);

            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }

                if (horizontalRuleView != null) {
                    horizontalRuleView.setVisibility(View.VISIBLE);
                }

                if (dataView != null) {
                    dataView.setText(trackInfoArtist);
                    dataView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }

                if (horizontalRuleView != null) {
                    horizontalRuleView.setVisibility(View.GONE);
                }

                if (dataView != null) {
                    dataView.setVisibility(View.GONE);
                }
            }

            headerView = trackInfoView.findViewById(R.id.album_heading);
            horizontalRuleView = trackInfoView.findViewById(R.id.album_line);
            dataView = (TextView)trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }

                if (horizontalRuleView != null) {
                    horizontalRuleView.setVisibility(View.VISIBLE);
                }

                if (dataView != null) {
                    dataView.setText(trackInfoAlbum);
                    dataView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }

                if (horizontalRuleView != null) {
                    horizontalRuleView.setVisibility(View.GONE);
                }

                if (dataView != null) {
                    dataView.setVisibility(View.GONE);
                }
            }

            headerView = trackInfoView.findViewById(R.id.year_heading);
            horizontalRuleView = trackInfoView.findViewById(R.id.year_line);
            dataView = (TextView)trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }

                if (horizontalRuleView != null) {
                    horizontalRuleView.setVisibility(View.VISIBLE);
                }

                if (dataView != null) {
                    dataView.setText(trackInfoYear);
                    dataView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }

                if (horizontalRuleView != null) {
                    horizontalRuleView.setVisibility(View.GONE);
                }

                if (dataView != null) {
                    dataView.setVisibility(View.GONE);
                }
            }

            headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
            horizontalRuleView = trackInfoView.findViewById(R.id.shoutcast_line);
            dataView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }

                if (horizontalRuleView != null) {
                    horizontalRuleView.setVisibility(View.VISIBLE);
                }

                if (dataView != null) {
                    dataView.setText(trackInfoShoutcast);
                    dataView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }

                if (horizontalRuleView != null) {
                    horizontalRuleView.setVisibility(View.GONE);
                }

                if (dataView != null) {
                    dataView.setVisibility(View.GONE);
                }
            }

            headerView = trackInfoView.findViewById(R.id.description_heading);
            horizontalRuleView = trackInfoView.findViewById(R.id.description_line);
            dataView = (TextView)trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }

                if (horizontalRuleView != null) {
                    horizontalRuleView.setVisibility(View.GONE);
                }

                if (dataView != null) {
                    dataView.setVisibility(View.GONE);
                }
            }
            else {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }

                if (horizontalRuleView != null) {
                    horizontalRuleView.setVisibility(View.VISIBLE);
                }

                if (dataView != null) {
                    dataView.setText(trackInfoDescription);
                    dataView.setVisibility(View.VISIBLE);

                    // Restore the scroll position the dialog had before.
                    final ScrollView scrollView =
                            (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                    if (scrollView != null) {
                        // Posted so the scroll runs after the new text is laid out; an immediate
                        // scroll would be limited by the old content height.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Sets the dialog fields for a live stream. A non-empty result adds the song title under the
     * item title and builds a status block of online state, listeners, peak, maximum and bitrate;
     * an empty result leaves just the title. Artist, album and year are always cleared.
     */
    private void fillTrackInfo(AudioItem item, TrackResult result)
    {
        String shoutcastText;

        // Compared by reference with the empty() value. A status of 0 selects the offline text and
        // any other value the online text.
        if (result != null && result != TrackResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");

            // Two line separators leave one blank line; for example, item "Radio X" and song
            // "Tune" give "Radio X", a blank line, then "Tune".
            trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + result.getSongTitle()
                    : item.title;

            shoutcastText =
                    getString(result.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)
                            + lineSeparator
                            + getString(R.string.metadata_current_listeners,
                                    Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))
                            + lineSeparator
                            + getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))
                            + lineSeparator
                            + getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))
                            + lineSeparator
                            + getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
        }
        else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Replaces the wait dialog with the track info dialog on the UI thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackResult result)
    {
        // Cleared at once on the calling thread, so a cancel of the wait dialog after this point
        // finds no task to cancel.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    // The wait dialog is removed before the fields are filled and the info dialog
                    // shown, and the scroll resets so the new text starts at the top.
                    removeDialog(DIALOG_TRACK_INFO_WAIT);

                    fillTrackInfo(item, result);

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNotLastFailedUrl(item.uri);
                }
            });
        }
    }

    /**
     * A null URL counts as failed, so it is never fetched.
     */
    private boolean isNotLastFailedUrl(String url)
    {
        return url != null && !url.equals(lastFailedStatusUrl);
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
     * The new text starts at the top.
     */
    private void prepareTrackInfoDialog()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Only ERROR_NOT_STATUS_PAGE and ERROR_HTTP keep the stream's URL in lastFailedStatusUrl; every
     * other code is ignored.
     */
    static final class LiveTrackInfoCallback implements TrackResultCallback.Listener {
        final Audio572441 owner;

        LiveTrackInfoCallback(Audio572441 audio, AudioItem audioItem) {
            owner = audio;
            item = audioItem;
        }

        @Override
        public final void onResult(TrackResult result) {
            // Every result, including an empty one, goes through showTrackInfo, which posts to the
            // UI thread.
            owner.showTrackInfo(item, result);
        }

        @Override
        public final void onError(String url, int errorCode) {
            switch (errorCode) {
                case TrackResultCallback.ERROR_NOT_STATUS_PAGE:
                case TrackResultCallback.ERROR_HTTP:
                    owner.lastFailedStatusUrl = url;
                    break;
            }
        }

        final AudioItem item;
    }

    /**
     * Listener for file and asset metadata fetches. Unlike showTrackInfo it changes fields and
     * dialogs directly without posting to the handler, so onInfo has to be called on the UI
     * thread.
     */
    static final class FileTrackInfoCallback implements TrackInfoCallback {
        final Audio572441 owner;

        FileTrackInfoCallback(Audio572441 audio, AudioItem audioItem) {
            owner = audio;
            item = audioItem;
        }

        @Override
        public final void onInfo(TrackInfo info) {
            owner.removeDialog(DIALOG_TRACK_INFO_WAIT);
            owner.resetTrackInfoState();
            owner.trackInfoTitle = item.title;
            // A null info clears artist, album and year instead of keeping values from the
            // previous track.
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
            // Fills any existing dialog view now; onPrepareDialog fills it again during
            // showDialog, because showingTrackInfo is set just before.
            owner.updateTrackInfoViews();
            owner.showingTrackInfo = true;
            owner.prepareTrackInfoDialog();
            owner.showDialog(DIALOG_TRACK_INFO);
        }

        final AudioItem item;
    }

    /**
     * Posted when an asset cannot be opened; shows the info dialog with only the item's title and
     * description.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        final Audio572441 owner;

        TrackInfoErrorRunnable(Audio572441 audio, AudioItem audioItem) {
            owner = audio;
            item = audioItem;
        }

        @Override
        public final void run() {
            owner.removeDialog(DIALOG_TRACK_INFO_WAIT);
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
            owner.showDialog(DIALOG_TRACK_INFO);
        }

        final AudioItem item;
    }

    /**
     * Posted when the wait dialog has nothing to fetch; closes it and shows
     * unable_to_get_track_info.
     */
    static final class ClearTrackInfoRunnable implements Runnable {
        final Audio572441 owner;

        ClearTrackInfoRunnable(Audio572441 audio) {
            owner = audio;
        }

        @Override
        public final void run() {
            owner.removeDialog(DIALOG_TRACK_INFO_WAIT);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reacts to the playlist manager's broadcasts. LOADED and EXPANDED both install the manager's
     * current playlist with the saved modes, hand it to the player when the player held the old
     * list or none, and redraw; LOADED also saves the list and refreshes the controls, while
     * EXPANDED hides the spinner. NOT_LOADED falls back to expanding, and ERROR_EXPANDING hides
     * the spinner.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.ixtato.woscanguro.Audio572441.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before playlist is replaced, so it compares against the old list; a
                // service with no playlist also counts.
                boolean currentListIsPlaying = audioService != null
                                && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio572441_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Modes from preferences replace whatever the loaded list carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyLoadedPlaylist(playlist);

                    refreshList();

                    updateModeIndicators();

                    // Saved right after loading, so the saved file carries the modes applied
                    // above.
                    savePlaylist();

                    if (currentListIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.State.Paused) {
                            startTimeBlink();
                        }
                    }
                }
            }
            else if ("com.ixtato.woscanguro.Audio572441.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When loading reports nothing loaded, the list is rebuilt by expanding.
                expandPlaylist();
            }
            else if ("com.ixtato.woscanguro.Audio572441.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean currentListIsPlaying = audioService != null
                                && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio572441_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyLoadedPlaylist(playlist);

                    refreshList();

                    updateModeIndicators();

                    if (currentListIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                hideRefreshProgress();
            }
            else if ("com.ixtato.woscanguro.Audio572441.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.ixtato.woscanguro.Audio572441.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText =
                        intent.getStringExtra("com.ixtato.woscanguro.PlaylistManager.extra.STATUS");

                if (statusText != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the player, keeping the track the player is on.
     */
    private void applyLoadedPlaylist(Playlist loadedPlaylist)
    {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                // When the service's list differs from the activity's, the new list takes over
                // only if it is the same list by isSameAs. The service's current index is carried
                // over, or recomputed from the service's current item by object match and then by
                // uri. For example, if item 4 is not the service's current item and that item's
                // uri sits at index 7 of the loaded list, index 7 becomes current.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        // A service holding an unrelated list keeps it; nothing is handed over.
                        return;
                    }

                    int trackIndex = servicePlaylist.getCurrentIndex();

                    if (trackIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem serviceTrack = audioService.getCurrentItem();

                        if (serviceTrack != null) {
                            trackIndex = loadedPlaylist.indexOf(serviceTrack);

                            if (trackIndex == -1) {
                                trackIndex = loadedPlaylist.indexOfUri(serviceTrack.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }

                    if (loadedPlaylist.isValidIndex(trackIndex)) {
                        loadedPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The loaded list takes the player's state whether or not an index was carried
                // over.
                loadedPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(loadedPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Hands the playlist to the manager through its static current playlist, then starts a SAVE of
     * the playlist file; setCurrentPlaylist comes first so the save sees this list.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.ixtato.woscanguro.Audio572441.PlaylistManager.action.SAVE", null, this,
                Audio572441_PlaylistManager.class);
        intent.putExtra("com.ixtato.woscanguro.PlaylistManager.extra.FILENAME", "Audio572441_playlist.json");
        Audio572441_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * For expandable playlists, checks the manager's stored status when the activity comes back:
     * EXPANDED starts a new expansion, SAVED reloads the file with the same age limit as onCreate,
     * and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.restart();

            PlaylistStatus status = Audio572441_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Attaches or updates the adapter, scrolls to the saved row, then handles autoplay. An
     * AutoPlayTrack index plays only if the player is stopped, or paused on another list, and is
     * consumed either way.
     */
    private void refreshList()
    {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new AudioListAdapter(
                            this, this, this, playlist,
                            R.layout.audio_list_row_audio572441));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }

        if (playlist != null
                && audioService != null) {
            boolean isCurrentList;

            if (autoPlayTrack >= 0) {
                isCurrentList = playlist.isSameAs(audioService.getPlaylist());

                // For example, with the player paused on this same list the requested track is not
                // started, yet the index is still cleared.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else {
                // Without a pending refresh the method returns here, leaving refreshPending as it
                // is.
                if (!refreshPending) {
                    return;
                }

                isCurrentList = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList)) {
                    playTrack(0);
                }
            }

            refreshPending = false;
        }
    }

    /**
     * Asks the manager to load the saved playlist file, accepting it only if no older than
     * maxAgeMilliSecs; onCreate passes 0 while track info state is being restored. The outcome
     * arrives through PlaylistManagerReceiver.
     */
    private void requestPlaylistLoad(long maxAgeMilliSecs)
    {
        Intent loadIntent = new Intent("com.ixtato.woscanguro.Audio572441.PlaylistManager.action.LOAD", null, this,
                Audio572441_PlaylistManager.class);
        loadIntent.putExtra("com.ixtato.woscanguro.PlaylistManager.extra.FILENAME", "Audio572441_playlist.json");
        loadIntent.putExtra("com.ixtato.woscanguro.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);

        startService(loadIntent);
    }

    /**
     * Builds a playlist with this screen's name and current modes, makes it the manager's current
     * list and starts an EXPAND from the track resource arrays, saving afterwards. The spinner
     * stays until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.ixtato.woscanguro.Audio572441.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio572441_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.name = "Audio572441/playlist_1012246_612866_572441";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Playlist expandingPlaylist = builder.build();

        Audio572441_PlaylistManager.setCurrentPlaylist(expandingPlaylist);

        intent.putExtra("com.ixtato.woscanguro.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio572441_track_files);

        intent.putExtra("com.ixtato.woscanguro.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio572441_track_titles);

        intent.putExtra("com.ixtato.woscanguro.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio572441_track_descriptions);

        intent.putExtra("com.ixtato.woscanguro.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio572441_track_types);

        intent.putExtra("com.ixtato.woscanguro.PlaylistManager.extra.FILENAME",
                "Audio572441_playlist.json");

        intent.putExtra("com.ixtato.woscanguro.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshProgress();
    }

    private boolean retainingInstance;
    /**
     * Set only when needRefreshAction is true, and null before the menu exists;
     * showRefreshProgress checks it to decide whether to record the request instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed; saved with the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * True for expandable lists; decides whether the refresh action stays in the menu.
     */
    private boolean needRefreshAction;
    /**
     * Whether the list comes through the manager; decides whether onStop saves it and whether
     * onRestart reloads it.
     */
    private boolean playlistExpandable;

    /**
     * Removes share unless shareActionEnabled and refresh unless needRefreshAction, and shows a
     * spinner that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onOptionsMenuInflated(inflater, menu);
    }
}

/*
 * Exercises AudioCacheService through the per-row context menus of the Audio572441 screen and
 * through direct cache calls. It checks cache items, the files in the app's storage, the player's
 * data source and the downloaded and error local broadcasts. setUp starts the media host that
 * serves REMOTE, marks Wi-Fi as the active network and installs Host. start() then builds the
 * screen and captures the cache service that the screen started. Most steps pump or wait through
 * Host, because downloads finish on background threads.
 */
package com.ixtato.woscanguro;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    private static final String REMOTE = "http://localhost:8765/audio/remote.wav";

    private Audio572441 activity;
    private AudioCacheService cache;
    private List<Intent> broadcasts;

    @Before
    public void setUp() {
        Host.mediaHost();
        // Wi-Fi is set before any service starts, so a test that wants a different network type
        // calls network() again before start().
        network(ConnectivityManager.TYPE_WIFI);
        Host.install();
        broadcasts = Host.broadcasts(AudioCacheService.ACTION_DOWNLOADED, AudioCacheService.ACTION_ERROR);
    }

    private static void network(int type) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private int notifications() {
        // Counts the notifications still posted. The tests expect zero after a repeated request
        // and after failed downloads.
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    private void start() {
        activity = Robolectric.buildActivity(Audio572441.class).setup().get();
        // Pumping delivers the services the screen started, so the cache service exists by the
        // time it is fetched.
        Host.pump();
        cache = Host.service(AudioCacheService.class);
        // Broadcasts sent during start-up are dropped, so the tests' indices count from the first
        // action after start.
        broadcasts.clear();
    }

    private MenuItem menuItem(int row, int group) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // The row is scrolled to, then the list is measured and laid out at its current bounds so
        // that a view holder for that row exists. Without this, findViewHolderForAdapterPosition
        // can return null for a row that is off screen.
        list.scrollToPosition(row);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        // The menu is built from the row's own item view, and the first item in the wanted group
        // is returned.
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group)
                return menu.getItem(i);
        throw new AssertionError("row " + row + " has no group " + group);
    }

    private void select(int row, int group) {
        // onContextItemSelected must report the item as handled, and the pump that follows
        // delivers any intents the selection sent.
        assertTrue(activity.onContextItemSelected(menuItem(row, group)));
        Host.pump();
    }

    private AudioService player() {
        return Host.service(AudioService.class);
    }

    private void awaitPlaying() {
        Host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return player().isPlaying();
            }
        });
    }

    private String dataSource() {
        // Reads AudioService's private player field and the data source string held by its
        // MediaPlayer shadow. That string is a file path when playing from the cache and the URL
        // when streaming.
        return ReflectionHelpers.getField(shadowOf((android.media.MediaPlayer) ReflectionHelpers.getField(player(), "player")).getDataSource(), "dataSource");
    }

    private Callable<Boolean> cached(final String key) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cache.isCached(key);
            }
        };
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFile() {
        start();
        select(2, 11);
        Host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cache.isCached(REMOTE) && player().isPlaying();
            }
        });
        String path = cache.getFilePath(REMOTE);
        // The cached file must sit directly in the audio_cache folder of the app's files
        // directory, must hold bytes, and must be what the player opened in place of the URL.
        assertEquals(new File(activity.getFilesDir(), "audio_cache").getAbsolutePath(), new File(path).getParent());
        assertTrue(new File(path).length() > 0);
        assertEquals(CacheItem.ItemState.DOWNLOADED, cache.getItem(REMOTE).state);
        assertEquals(path, dataSource());
        assertFalse(player().isStreaming());
        assertEquals(2, player().getPlaylist().getCurrentIndex());
    }

    @Test
    public void downloadThenDeleteFromTheRowMenu() {
        start();
        select(2, 12);
        Host.waitFor(cached(REMOTE));
        final File file = new File(cache.getFilePath(REMOTE));
        assertTrue(file.exists());
        assertFalse(player().isPlaying());
        // The last broadcast names the downloaded URI, and the selection left the player idle.
        assertEquals(REMOTE, broadcasts.get(broadcasts.size() - 1).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        // A second request is answered from the cache and leaves no download notification.
        select(2, 12);
        assertEquals(0, notifications());

        select(2, 19);
        Host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !file.exists() && !cache.isCached(REMOTE);
            }
        });
        // After the deletion the item is still present but back in READY, so the next play of row
        // 2 streams the URL.
        assertEquals(CacheItem.ItemState.READY, cache.getItem(REMOTE).state);

        select(2, 14);
        awaitPlaying();
        assertTrue(player().isStreaming());
        assertEquals(REMOTE, dataSource());
    }

    @Test
    public void cancelDownloadStopsTheQueuedDownload() {
        start();
        // Both selections go through onContextItemSelected without select(), so no pump runs and
        // the item can be seen QUEUED.
        assertTrue(activity.onContextItemSelected(menuItem(2, 12)));
        assertEquals(CacheItem.ItemState.QUEUED, cache.getItem(REMOTE).state);
        assertTrue(activity.onContextItemSelected(menuItem(2, 13)));
        // As on a device, the cancel reaches the downloader while its download is still queued.
        Host.pump();
        assertEquals(CacheItem.ItemState.CANCELLED, cache.getItem(REMOTE).state);
        assertFalse(cache.isCached(REMOTE));
        assertFalse(new File(cache.getFilePath(REMOTE)).exists());
    }

    @Test
    public void playbackGroupsActOnTheCurrentRow() {
        start();
        select(0, 14);
        awaitPlaying();
        // Advancing 800 ms of main-looper time moves the shadow player's position forward by the
        // same amount.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertTrue(player().getCurrentPosition() >= 800);
        select(0, 18);
        assertTrue(player().getCurrentPosition() < 100);
        assertTrue(player().isPlaying());
        select(0, 16);
        assertTrue(player().isPaused());
        select(0, 17);
        assertTrue(player().isStopped());

        // Row 3 was not downloaded in this test, so playing it must stream, and it becomes the
        // current index.
        select(3, 15);
        awaitPlaying();
        assertTrue(player().isStreaming());
        assertEquals(3, player().getPlaylist().getCurrentIndex());
    }

    @Test
    public void cacheFileIsSavedAndLoadedAgain() throws Exception {
        start();
        select(2, 12);
        Host.waitFor(cached(REMOTE));
        final String path = cache.getFilePath(REMOTE);
        Intent save = new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, activity, AudioCacheService.class);
        activity.startService(save);
        Host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.getFileStreamPath("audio_cache.dat").exists();
            }
        });

        CacheItem before = cache.getItem(REMOTE);
        // Clearing the static registry drops the map held in memory, so the load has to rebuild it
        // from audio_cache.dat.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        activity.startService(new Intent(AudioCacheService.ACTION_LOAD_CACHE, null, activity, AudioCacheService.class));
        Host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waiting for a different CacheItem instance shows that the item was read back
                // from the file rather than left over.
                return AudioCacheService.getCache("audio_cache.dat") != null && cache.getItem(REMOTE) != before;
            }
        });
        assertTrue(cache.isCached(REMOTE));
        assertEquals(path, cache.getFilePath(REMOTE));
        assertEquals(CacheItem.ItemState.DOWNLOADED, cache.getItem(REMOTE).state);
    }

    @Test
    public void preloadedCacheFileIsMergedAndDeleted() throws Exception {
        String episode = "http://localhost:8765/audio/episode1.wav";
        AudioCacheMap old = new AudioCacheMap(null);
        old.setCached(episode, true);
        old.setFilePath(episode, "/somewhere/episode1.wav");
        // An older map is written under Audio572441_cache.dat before the screen starts, with a
        // path outside the cache folder.
        old.save(RuntimeEnvironment.getApplication(), "Audio572441_cache.dat");

        start();
        Host.waitFor(cached(episode));
        // The merged item keeps its original path, the old name is unregistered, and its file is
        // deleted afterwards.
        assertEquals("/somewhere/episode1.wav", cache.getFilePath(episode));
        assertNull(AudioCacheService.getCache("Audio572441_cache.dat"));
        assertTrue(AudioCacheService.getCache("audio_cache.dat").isCached(episode));
        Host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !activity.getFileStreamPath("Audio572441_cache.dat").exists();
            }
        });

        Intent save = new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, activity, AudioCacheService.class);
        // Even with EXTRA_ONLY_IF_CHANGED set, the file read back from disk must still hold the
        // merged entry.
        save.putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true);
        activity.startService(save);
        Host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.getFileStreamPath("audio_cache.dat").exists();
            }
        });
        assertTrue(AudioCacheMap.load(activity, "audio_cache.dat").isCached(episode));
    }

    @Test
    public void downloadsThatAreNotAudioEndInError() {
        start();
        final String page = "http://localhost:8765/page.html";
        final String missing = "http://localhost:8765/audio/missing.wav";
        // queueDownload accepts both URLs. The media host serves the page as text/html and has no
        // missing.wav, so both downloads end in ERROR instead of being cached.
        assertTrue(cache.queueDownload(page));
        assertTrue(cache.queueDownload(missing));
        Host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cache.getItem(page).state == CacheItem.ItemState.ERROR && cache.getItem(missing).state == CacheItem.ItemState.ERROR;
            }
        });
        assertFalse(cache.isCached(page));
        assertFalse(new File(cache.getFilePath(page)).exists());
        assertFalse(new File(cache.getFilePath(missing)).exists());
        // The error messages arrive in queue order: one names the content type and the other names
        // the HTTP status.
        assertTrue(broadcasts.get(0).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertTrue(broadcasts.get(1).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("404"));

        // A download that fails after the current cache file has changed still ends.
        assertTrue(cache.queueDownload(missing));
        cache.setCurrentFile("other.dat");
        Host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !cache.isDownloading(missing);
            }
        });
        // The failures leave no download notification behind.
        assertEquals(0, notifications());
    }

    @Test
    public void syncWithoutWifiPinsADownloadedFileThatIsOnDisk() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "remote.wav");
        // An empty file is enough, because the map only needs a path that exists on disk.
        new FileOutputStream(file).close();
        AudioCacheMap map = new AudioCacheMap(null);
        map.setState(REMOTE, CacheItem.ItemState.DOWNLOADED);
        map.setFilePath(REMOTE, file.getPath());
        // The map gets its state and path but no cached flag, and it is registered while only a
        // mobile network is active.
        AudioCacheService.registerCache("audio_cache.dat", map);

        start();
        Host.waitFor(cached(REMOTE));
        assertEquals(file.getPath(), cache.getFilePath(REMOTE));
    }

    @Test
    public void aFileDownloadedBeforeTheScreenSetsTheCacheFileStaysCached() {
        Context app = RuntimeEnvironment.getApplication();
        // The download is requested straight from the application before the screen exists, so the
        // screen has not yet set any cache file name.
        app.startService(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, REMOTE));
        Host.pump();
        cache = Host.service(AudioCacheService.class);
        Host.waitFor(cached(REMOTE));

        // start() fetches the same service instance again, because Host keeps one controller per
        // service class.
        start();
        assertTrue(cache.isCached(REMOTE));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedByTheUpdater() throws Exception {
        start();
        assertTrue(cache.queueDownload(REMOTE));
        // Switching to other.dat right after queueing leaves the finished download belonging to a
        // file that is no longer current.
        cache.setCurrentFile("other.dat");
        Host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !broadcasts.isEmpty() && AudioCacheService.ACTION_DOWNLOADED.equals(broadcasts.get(broadcasts.size() - 1).getAction());
            }
        });
        // The download is recorded in audio_cache.dat on disk with a non-empty file, while the
        // current map has no entry for REMOTE.
        AudioCacheMap saved = AudioCacheMap.load(activity, "audio_cache.dat");
        assertTrue(saved.isCached(REMOTE));
        assertEquals(CacheItem.ItemState.DOWNLOADED, saved.getState(REMOTE));
        assertTrue(new File(saved.getFilePath(REMOTE)).length() > 0);
        assertFalse(cache.hasItem(REMOTE));
    }
}

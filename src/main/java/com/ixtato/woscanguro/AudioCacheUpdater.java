/*
 * Runs in the foreground like AudioCacheSaver, with one worker thread, so requests are handled one
 * at a time. Updating the registered map when there is one keeps the in-memory copy and the file
 * in step after the save, and lets that map's status listener hear of the change. Every outcome is
 * reported by local broadcast, and stopForeground then drops the notification.
 */
package com.ixtato.woscanguro;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download in a cache file that is not the current one.
 * The map registered under AUDIO_CACHE_FILENAME is used if there is one, else the file is read
 * (a missing file starts an empty map); KEY is marked cached and DOWNLOADED at PATH and the map is
 * saved. Broadcasts SAVED {KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT} or ERROR {KEY}.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * Differs from AudioCacheSaver.NOTIFICATION_ID, so the two services keep separate
     * notifications.
     */
    static final int NOTIFICATION_ID = 7302;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.goForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action does nothing but still reaches stopForeground.
        if ("com.ixtato.woscanguro.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            final String fileName = intent.getStringExtra("com.ixtato.woscanguro.extra.AUDIO_CACHE_FILENAME");
            final String key = intent.getStringExtra("com.ixtato.woscanguro.extra.KEY");
            final String path = intent.getStringExtra("com.ixtato.woscanguro.extra.PATH");
            final Intent resultIntent = new Intent();
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before the try, so ERROR broadcasts carry the key too.
            resultIntent.putExtra("com.ixtato.woscanguro.extra.KEY", key);
            try {
                AudioCacheMap map = AudioCacheService.getCache(fileName);
                if (map == null) {
                    try {
                        map = AudioCacheMap.load(this, fileName);
                    } catch (FileNotFoundException e) {
                        // A file that does not exist yet starts as an empty map; the save below
                        // then creates it.
                        map = new AudioCacheMap(null);
                    }
                }
                // The state is set last, so a listener told of DOWNLOADED already finds the path
                // in place. setCached reports the change with the item's previous state.
                map.setCached(key, true);
                map.setFilePath(key, path);
                map.setState(key, CacheItem.ItemState.DOWNLOADED);
                map.save(this, fileName);

                // The autoplay extras are passed through unchanged for the receiver.
                final PendingIntent autoplayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
                resultIntent.setAction("com.ixtato.woscanguro.AudioCacheUpdater.broadcast.SAVED");
                resultIntent.putExtra("com.ixtato.woscanguro.extra.PATH", path);
                resultIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
                resultIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplayIntent);
            } catch (IOException e) {
                e.printStackTrace();
                resultIntent.setAction("com.ixtato.woscanguro.AudioCacheUpdater.broadcast.ERROR");
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
        }
        stopForeground(true);
    }
}

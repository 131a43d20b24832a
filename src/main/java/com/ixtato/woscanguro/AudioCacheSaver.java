/*
 * Saves the map registered with AudioCacheService under a file name, running as a foreground
 * IntentService. Each start request first posts a low-importance ongoing notification, then queues
 * the request for the worker thread. The worker saves the map, broadcasts the result and drops the
 * notification. goForeground is shared with AudioCacheUpdater, and each service passes its own
 * notification id.
 */
package com.ixtato.woscanguro;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes AudioCacheService.getCache(FILENAME) to the file FILENAME. Started with
 * startForegroundService, so it goes foreground for as long as it works. Broadcasts SAVED,
 * CANCELLED (no map registered under the name) or ERROR, each with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    // Own notification ids, apart from AudioCacheService's R.id.audio_download_notification
    static final int NOTIFICATION_ID = 7301;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Also used by AudioCacheUpdater: posts a small notification and makes the service foreground. */
    static void goForeground(Service service, int id) {
        // The channel name string also serves as the notification title.
        final String title = service.getString(R.string.audio_manager_notification_channel);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            // From Android O a notification needs an existing channel; it is created only when
            // missing, so repeated starts reuse it.
            if (manager.getNotificationChannel(AudioCacheService.CHANNEL_ID) == null) {
                manager.createNotificationChannel(new NotificationChannel(AudioCacheService.CHANNEL_ID, title, NotificationManager.IMPORTANCE_LOW));
            }
        }
        service.startForeground(id, new NotificationCompat.Builder(service, AudioCacheService.CHANNEL_ID)
                .setContentTitle(title)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Here rather than in onHandleIntent, so a queued request goes foreground at once
        goForeground(this, NOTIFICATION_ID);
        // The superclass queues the intent for onHandleIntent on the worker thread and returns its
        // own start mode.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        final AudioCacheMap map = AudioCacheService.getCache(fileName);
        String result = "SAVED";
        if (map == null) {
            result = "CANCELLED";
        } else {
            try {
                // Iteration over the concurrent map is weakly consistent, so changes made on other
                // threads during the save may or may not be written.
                map.save(this, fileName);
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        final Intent resultIntent = new Intent("com.ixtato.woscanguro.AudioCacheSaver.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
        // Passing true also removes the notification once this request is done.
        stopForeground(true);
    }
}

/*
 * An IntentService that handles one request at a time on its worker thread. It reads the item,
 * folder and sound type from the intent, opens the audio from assets or over HTTP, and writes it
 * into the shared audio collection. It then points the system default for that type at the new
 * entry. setSound returns the new URI or null, and onHandleIntent turns that, or any exception,
 * into one local broadcast.
 */
package com.ixtato.woscanguro;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a playlist item (an asset or a remote file) into the public sounds folder for the
 * requested type, adds it to the media store and makes it the default ringtone, notification
 * or alarm sound. Broadcasts RINGTONE_SET when done, ERROR on any failure.
 */
public class SetRingtoneService extends IntentService {

    public static final String EXTRA_AUDIO_ITEM = "com.ixtato.woscanguro.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.ixtato.woscanguro.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.ixtato.woscanguro.SetRingtoneService.RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = "com.ixtato.woscanguro.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.ixtato.woscanguro.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        try {
            Uri uri = setSound(item, folder, type);
            // A null URI, from a missing item or a failed insert, reports ERROR just as an
            // exception does.
            sendResult(uri != null ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        } catch (Exception e) {
            sendResult(BROADCAST_ERROR);
        }
    }

    // Copies the item's audio, inserts it into the media store and sets it as the default
    private Uri setSound(AudioItem item, String folder, int type) throws IOException {
        if (item == null || item.uri == null) {
            return null;
        }

        // The name serves as both the file name and the MIME hint: an item uri of bells/chime.mp3
        // gives chime.mp3, as does a URL ending in /chime.mp3.
        String name = Uri.parse(item.uri).getLastPathSegment();

        InputStream in;
        // Asset items are opened as the folder extra joined to the item's uri; every other item is
        // fetched as a URL.
        if (item.isAsset()) {
            in = getAssets().open(folder + "/" + item.uri);
        } else {
            HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
            in = connection.getInputStream();
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The type is guessed from the extension, so an unknown extension stores a null MIME type.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        // At most one of the three flags is true; a type that is none of them sets all three false
        // and lands in the ringtones folder.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

        Uri uri;
        try {
            // The order of steps differs by version. Here the row is inserted first and the audio
            // is written through its URI. Below, the file is written first and the row is inserted
            // pointing at its path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 the media store makes the file in the public folder; an app
                // may neither write there directly nor set _data.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, getSoundsDirectory(type));
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    copy(in, getContentResolver().openOutputStream(uri));
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(getSoundsDirectory(type));
                dir.mkdirs();
                File file = new File(dir, name);
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
        } finally {
            // The input is closed on every path once it is open; copy closes the output.
            in.close();
        }

        if (uri != null) {
            // The system default changes only after the entry exists, so a failed insert leaves
            // the current sound in place.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        }
        return uri;
    }

    // The public folder for the sound type; ringtones unless notification or alarm
    private static String getSoundsDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * Copies in 8 KB chunks until end of input and always closes out, even when a read or write
     * fails; in is left to the caller.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }

    private void sendResult(String action) {
        Intent result = new Intent(action);
        // An IntentFilter matches only if it lists every category on the intent, so receivers must
        // include CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The broadcast reaches only receivers registered through LocalBroadcastManager in this
        // process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}

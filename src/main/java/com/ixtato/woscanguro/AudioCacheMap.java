/*
 * Holds per-track cache records keyed by URI and reads or writes them as a single JSON file.
 * Lookups never create entries; they fall back to an empty item, NONE or "". Setters create the
 * entry on first use, and setState and setCached report only real changes to statusListener. merge
 * combines two maps and prefers pinned entries. createFilePath gives each URI a fixed file name
 * under the audio_cache folder.
 */
package com.ixtato.woscanguro;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Track URI (the key) -> CacheItem. Saved as a JSON object in the app's files dir:
 * {"<uri>": {"pinned": true, "state": "DOWNLOADED", "filePath": "/.../audio_cache/<uuid>.wav"}, ...}
 * The helper services change it on their worker threads, hence the concurrent map.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteResult(String fileName, String filePath, boolean success);
    }

    /**
     * One shared instance: anything written through its setters is seen by every holder of EMPTY.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public DeleteListener deleteListener;
    public StatusListener statusListener;

    /**
     * ConcurrentHashMap takes no null keys or values. find guards against a null key, but the
     * setters pass the key straight through, so a null key makes them throw NullPointerException.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private CacheItem find(String key) {
        return (key != null) ? items.get(key) : null;
    }

    // Setters create the item on first use
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void notifyStatus(String key, CacheItem.ItemState state) {
        // The field is read once into a local, so a listener cleared on another thread between the
        // check and the call cannot cause a NullPointerException.
        final StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    public boolean hasItem(String key) {
        return find(key) != null;
    }

    public CacheItem getItem(String key) {
        CacheItem item = find(key);
        return (item != null) ? item : CacheItem.empty();
    }

    public CacheItem.ItemState getState(String key) {
        CacheItem item = find(key);
        return (item != null) ? item.state : CacheItem.ItemState.NONE;
    }

    public void setState(String key, CacheItem.ItemState state) {
        CacheItem item = obtain(key);
        // Only a real change is reported: setting DOWNLOADED twice notifies once.
        if (item.state != state) {
            item.state = state;
            notifyStatus(key, state);
        }
    }

    public boolean isCached(String key) {
        CacheItem item = find(key);
        // "Cached" means pinned here; the state is not consulted, so a pinned item counts whatever
        // its state.
        return item != null && item.pinned;
    }

    public void setCached(String key, boolean cached) {
        CacheItem item = obtain(key);
        if (item.pinned != cached) {
            item.pinned = cached;
            // Reported as a status change so the listener knows the map needs saving
            notifyStatus(key, item.state);
        }
    }

    public String getFilePath(String key) {
        CacheItem item = find(key);
        return (item != null) ? item.filePath : "";
    }

    public void setFilePath(String key, String path) {
        // setFilePath and setProgress change the item without notifying the listener.
        obtain(key).filePath = path;
    }

    public void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public String getCacheFolder() {
        // Relies on the static ConnectionUtil.appContext, which has to be set before any path is
        // built.
        return new File(ConnectionUtil.appContext.getFilesDir(), "audio_cache").getAbsolutePath();
    }

    // A name-based UUID of the key keeps names unique; the extension of the URI's file is kept.
    public String createFilePath(String key) {
        String name = UUID.nameUUIDFromBytes(key.getBytes(Charset.forName("UTF-8"))).toString();
        String segment = Uri.parse(key).getLastPathSegment();
        if (segment != null && segment.lastIndexOf('.') >= 0) {
            name += segment.substring(segment.lastIndexOf('.'));
        }
        return new File(getCacheFolder(), name).getAbsolutePath();
    }

    // Adds the other map's items; for a key in both, a cached item wins over an uncached one.
    public void merge(AudioCacheMap other) {
        // The other map's CacheItem objects go in as they are, so afterwards both maps share them,
        // and no listener is notified. Example: if mine is unpinned and the other's is pinned, the
        // other's item replaces mine.
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem mine = items.get(entry.getKey());
            if (mine == null || (!mine.pinned && entry.getValue().pinned)) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    // Writes the map to the private file fileName (Context.openFileOutput).
    void save(Context context, String fileName) throws IOException {
        final String text;
        try {
            JSONObject root = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                // Progress is not written, so after load it holds CacheItem's default value.
                root.put(entry.getKey(), new JSONObject()
                        .put("pinned", item.pinned)
                        .put("state", item.state.name())
                        .put("filePath", item.filePath));
            }
            text = root.toString();
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // MODE_PRIVATE replaces any earlier content of the file.
        OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    // Reads a map written by save. A missing file throws FileNotFoundException.
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        InputStream in = context.openFileInput(fileName);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // The whole file is read into memory before parsing.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            JSONObject root = new JSONObject(bytes.toString("UTF-8"));
            // The loaded map has neither a delete listener nor a status listener; the caller sets
            // them where needed.
            AudioCacheMap map = new AudioCacheMap(null);
            Iterator<String> keys = root.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // A missing field throws JSONException, and an unknown state name makes valueOf
                // throw IllegalArgumentException. Both become IOException, so one bad entry fails
                // the whole load.
                JSONObject json = root.getJSONObject(key);
                CacheItem item = new CacheItem();
                item.pinned = json.getBoolean("pinned");
                item.state = CacheItem.ItemState.valueOf(json.getString("state"));
                item.filePath = json.getString("filePath");
                map.items.put(key, item);
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        } finally {
            in.close();
        }
    }
}

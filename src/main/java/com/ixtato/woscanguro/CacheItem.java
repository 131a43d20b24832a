/*
 * Holds one cache entry as public mutable fields; a new item starts as NONE with an empty path,
 * progress 0 and not pinned.
 */
package com.ixtato.woscanguro;

/**
 * One entry of an AudioCacheMap: the cached flag (pinned), the display state and the local file.
 */
public class CacheItem {
    public enum ItemState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public boolean pinned;
    public ItemState state = ItemState.NONE;
    public String filePath = "";
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}

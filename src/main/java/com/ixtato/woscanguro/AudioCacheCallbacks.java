/*
 * Operations a bound client calls on the cache service, all keyed by track key: preload a cache
 * file or pick the current one, queue, start, cancel or delete downloads, and read or set an
 * item's state, flag, progress and file path.
 */
package com.ixtato.woscanguro;

import android.app.PendingIntent;

/** What AudioCacheService offers its bound clients. */
public interface AudioCacheCallbacks {
    void preloadFile(String fileName);

    void setCurrentFile(String fileName);

    boolean queueDownload(String fileKey);

    boolean startDownload(String fileKey, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String fileKey);

    boolean deleteCachedFile(String fileKey);

    CacheItem getItem(String fileKey);

    boolean hasItem(String fileKey);

    boolean isCached(String fileKey);

    String getFilePath(String fileKey);

    void setItemState(String fileKey, CacheItem.ItemState state);

    void setItemFlag(String fileKey, boolean flag);

    void setItemProgress(String fileKey, int progress);
}

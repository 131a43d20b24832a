/*
 * Callback naming a file and the CacheItem state it has moved to.
 */
package com.ixtato.woscanguro;

/** Told by an AudioCacheMap when an item changes. */
public interface StatusListener {
    void onStatusChanged(String fileName, CacheItem.ItemState newState);
}

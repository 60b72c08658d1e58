/*
 * Declares the listener that an AudioCacheMap calls with a key and that key's new download status.
 */
package com.music.nakamura.song;

/**
 * Callbacks of the audio cache.
 */
public interface AudioCacheCallback {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.DownloadStatus status);
    }
}

/*
 * A mutable per-key record. The defaults are an empty path, not cached, READY and zero progress.
 */
package com.music.nakamura.song;

/**
 * What an AudioCacheMap keeps for one key: the file's path, whether the file is cached, and the
 * state and progress of its download.
 */
public class CacheItem {
    public enum DownloadStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public boolean cached;
    public DownloadStatus status = DownloadStatus.READY;
    public int progress;

    /**
     * Returns a new item on each call, so a caller can change it without affecting anyone else.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}

/*
 * Holds per-key download state in a ConcurrentHashMap, so worker-thread services and the main
 * thread can update it. Setters create entries on demand through entry. Lookups return empty
 * defaults for unknown keys without adding them. write and read store the map in one fixed field
 * order, and merge folds another map into this one, deleting files it replaces.
 */
package com.music.nakamura.song;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries of one cache file, by key (the URI a file is downloaded from). Status changes
 * go to statusListener; files that a merge replaces are deleted and told to deleteListener.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean success);
    }

    /**
     * One shared instance with no listeners.
     */
    static final AudioCacheMap empty = new AudioCacheMap(null);

    /**
     * Set directly by its owner. While null, status changes are not reported.
     */
    AudioCacheCallback.StatusListener statusListener;
    DeleteListener deleteListener;
    /**
     * A concurrent map, so entries can be added and read from several threads.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private CacheItem entry(String key) {
        // Stores a default CacheItem for an unseen key, so every setter works on any key.
        return items.computeIfAbsent(key, k -> new CacheItem());
    }

    /**
     * Takes the other map's entries. Where this map held another file for the same key, that older
     * file is deleted.
     */
    void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            // The other map's CacheItem objects are taken over, not copied, so later changes
            // through either map affect the same item.
            CacheItem older = items.put(entry.getKey(), entry.getValue());
            String newPath = entry.getValue().path;
            // A file is deleted only when both paths are non-empty and differ. Example: old and
            // new "/m/a.mp3" keep the file, and a new "" path keeps it as well.
            if (older != null && older.path.length() > 0 && newPath.length() > 0 && !older.path.equals(newPath)) {
                // The result of delete is only reported. The entry is replaced either way.
                boolean deleted = new File(older.path).delete();
                if (deleteListener != null) {
                    deleteListener.onDeleteResult(entry.getKey(), older.path, deleted);
                }
            }
        }
    }

    void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    void setStatus(String key, CacheItem.DownloadStatus status) {
        CacheItem item = entry(key);
        // Only real changes are reported: setting the same status twice calls the listener once.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    boolean isCached(String key) {
        CacheItem item = items.get(key);
        // An unknown key counts as not cached, and no entry is created for it.
        return item != null && item.cached;
    }

    String getFilePath(String key) {
        CacheItem item = items.get(key);
        // An unknown key gives an empty path rather than null.
        return item != null ? item.path : "";
    }

    String getFolder() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    /**
     * The file in the music folder named as the URI's last path segment.
     */
    String createFilePath(String key) {
        // Example: a key ending in /music/a.mp3 gives a.mp3 in the music folder. Two keys with the
        // same last segment get the same file.
        return new File(getFolder(), Uri.parse(key).getLastPathSegment()).getAbsolutePath();
    }

    void setFilePath(String key, String path) {
        entry(key).path = path;
    }

    boolean hasEntry(String key) {
        return items.containsKey(key);
    }

    void setCached(String key, boolean cached) {
        entry(key).cached = cached;
    }

    CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key gets a fresh default item, so changes to it never reach the map.
        return item != null ? item : CacheItem.empty();
    }

    void write(DataOutputStream stream) throws IOException {
        // The entries are copied first, so the count written matches the entries written even if
        // the map changes meanwhile.
        Map<String, CacheItem> snapshot = new HashMap<>(items);
        stream.writeInt(snapshot.size());
        for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
            CacheItem item = entry.getValue();
            stream.writeUTF(entry.getKey());
            stream.writeUTF(item.path);
            stream.writeBoolean(item.cached);
            // The status is stored by enum name and read back with valueOf, so renaming a constant
            // makes older files unreadable.
            stream.writeUTF(item.status.name());
            stream.writeInt(item.progress);
        }
    }

    void read(DataInputStream stream) throws IOException {
        // Entries are added to what the map already holds, and same keys are replaced. A count of
        // zero or less reads nothing.
        for (int count = stream.readInt(); count > 0; count--) {
            CacheItem item = new CacheItem();
            String key = stream.readUTF();
            item.path = stream.readUTF();
            item.cached = stream.readBoolean();
            // An unknown name throws IllegalArgumentException, not IOException.
            item.status = CacheItem.DownloadStatus.valueOf(stream.readUTF());
            item.progress = stream.readInt();
            items.put(key, item);
        }
    }
}

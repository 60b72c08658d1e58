/*
 * An immutable record of one playable entry, also used to name a whole playlist. Its four strings
 * are stored in the order Playlist writes them.
 */
package com.music.nakamura.song;

/**
 * One track of a playlist, or a playlist itself when file names a playlist file.
 */
public class AudioItem {
    /**
     * The activity uses this value as the key for cache lookups and downloads.
     */
    public final String file;
    public final String title;
    public final String description;
    public final String trackType;

    public AudioItem(String file, String title, String description, String trackType) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /**
     * The track list shows the title.
     */
    @Override
    public String toString() {
        return title;
    }
}

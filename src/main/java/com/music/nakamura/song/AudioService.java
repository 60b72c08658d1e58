/*
 * A static holder. A loaded playlist and an expanded one replace the same field, so the last call
 * wins.
 */
package com.music.nakamura.song;

/**
 * Keeps the playlist that playback works from. The playlist manager hands it every playlist it
 * loads or expands.
 */
public final class AudioService {
    /**
     * volatile, so a playlist set on one thread is seen by readers on another.
     */
    static volatile Playlist playlist;

    private AudioService() {
    }

    public static void playlistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    public static void playlistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}

/*
 * Holds the playlist that was current when a PlaylistRequest succeeded.
 */
package com.music.nakamura.song;

/**
 * The playlist a PlaylistRequest ended with.
 */
public class PlaylistResult {
    public final Playlist playlist;

    public PlaylistResult(Playlist playlist) {
        this.playlist = playlist;
    }
}

/*
 * Implemented by whoever starts a TrackInfo.Request, to receive its tags.
 */
package com.music.nakamura.song;

/**
 * Receives the tags of a track on the main thread; null when the file holds none.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo ti);
}

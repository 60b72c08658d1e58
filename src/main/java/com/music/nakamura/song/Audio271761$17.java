package com.music.nakamura.song;

/**
 * Handles a track info reply. It closes dialog 3, fills the track fields and opens dialog 2.
 */
final class Audio271761$17 implements TrackInfoCallback {
    final Audio271761 activity;
    final AudioItem item;

    Audio271761$17(Audio271761 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        this.activity.removeDialog(3);
        this.activity.cancelTrackInfoRequest();
        this.activity.trackTitle = this.item.title;
        if (ti != null) {
            this.activity.trackArtist = ti.artist;
            this.activity.trackAlbum = ti.album;
            this.activity.trackGenre = ti.genre;
        }
        else {
            // A null reply leaves empty strings rather than nulls, so later text handling never
            // sees null.
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackGenre = "";
        }

        this.activity.trackComment = "";
        this.activity.trackDescription = this.item.description;
        this.activity.updateTrackInfo();
        // The loaded flag is set after updateTrackInfo and before refreshControls, so the refresh
        // sees the info as loaded.
        this.activity.trackInfoLoaded = true;
        this.activity.refreshControls();
        this.activity.showDialog(2);
    }
}

package com.music.nakamura.song;

/**
 * Fallback used when no track info is available. It fills only the title and description.
 */
final class Audio271761$18 implements Runnable {
    final Audio271761 activity;
    final AudioItem item;

    Audio271761$18(Audio271761 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.cancelTrackInfoRequest();
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackGenre = "";
        this.activity.trackComment = "";
        this.activity.trackDescription = this.item.description;
        this.activity.updateTrackInfo();
        this.activity.trackInfoLoaded = true;
        this.activity.refreshControls();
        this.activity.showDialog(2);
    }
}

package com.music.nakamura.song;

/**
 * Passes playlist results on to the activity. Only error codes -3 and -1 store the message; every
 * other code is ignored.
 */
final class Audio271761$16 implements PlaylistRequest.ResultListener {
    final Audio271761 activity;
    final AudioItem item;

    Audio271761$16(Audio271761 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(PlaylistResult result) {
        this.activity.onPlaylistResult(this.item, result);
    }

    @Override
    public final void onError(String message, int code) {
        switch (code) {
            case -3:
            case -1:
                this.activity.errorMessage = message;
                break;
        }
    }
}

/*
 * Shows the playlist's tracks and, on a tap, that track's details. onCreate starts and binds the
 * cache service and starts a PlaylistRequest whose listener fills the list adapter. A tap goes
 * through showTrackInfo, which either runs a TrackInfo.Request on a cached file or fills the title
 * and description at once and asks the service to download the file. Both paths write the shared
 * track fields, join them in updateTrackInfo, set trackInfoLoaded and refresh the controls before
 * the alert dialog copies the joined text. Only one tag read is kept at a time, because a new
 * cached tap and onDestroy both cancel the previous one.
 */
package com.music.nakamura.song;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The launcher activity: the playlist's tracks, a status line and the info of the track last
 * tapped. A tap on a cached track reads its tags (dialog 3 while reading, then dialog 2); a tap on
 * another shows its title and description and starts its download.
 */
public class Audio271761 extends Activity {
    /**
     * Passed as the file of the AudioItem that stands for the whole playlist in onCreate.
     */
    static final String PLAYLIST_FILE = "playlist";
    /**
     * The bound service is switched to this cache file as soon as the connection reports it.
     */
    static final String CACHE_FILE = "audio_cache";

    /**
     * Shown by refreshControls as the status line. Null means no status text.
     */
    String errorMessage;
    /**
     * The six track fields start empty. TrackInfoListener or TrackInfoFallback rewrites them
     * together, and updateTrackInfo joins the non-empty ones.
     */
    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackGenre = "";
    String trackComment = "";
    String trackDescription = "";
    /**
     * Decides whether trackInfoView is visible. Each tap clears it, so the old track's info stays
     * hidden until the new info is filled in.
     */
    boolean trackInfoLoaded;
    /**
     * Null until onServiceConnected and again after a disconnect, so every use checks for null.
     */
    AudioCacheService cacheService;
    /**
     * The tag read in flight, if any. cancelTrackInfoRequest cancels it and clears the reference.
     */
    private TrackInfo.Request trackInfoRequest;
    private TextView statusView;
    private TextView trackInfoView;
    private ArrayAdapter<AudioItem> tracks;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast is unchecked and holds only because the service runs in this process and
            // returns a LocalBinder.
            cacheService = ((LocalBinder<AudioCacheService>) binder).getService();
            cacheService.setCurrentFile(CACHE_FILE, false);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio271761);
        statusView = findViewById(R.id.status);
        trackInfoView = findViewById(R.id.track_info);
        // Each row shows AudioItem.toString, which is the title.
        tracks = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView trackList = findViewById(R.id.tracks);
        trackList.setAdapter(tracks);
        trackList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showTrackInfo(tracks.getItem(position));
            }
        });

        // The service is started as well as bound, so it keeps running after this activity
        // unbinds.
        startService(new Intent("com.music.sample.song.AudioCache.action.START", null, this, AudioCacheService.class));
        // BIND_AUTO_CREATE creates the service if needed. Until onServiceConnected runs,
        // cacheService is null, and a tap takes the fallback path and requests no download.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // The playlist itself is passed as an AudioItem whose file is the playlist file name and
        // whose description and type are empty.
        AudioItem playlist = new AudioItem(PLAYLIST_FILE, getString(R.string.playlist_name), "", "");
        // PlaylistResultListener routes results and errors back to this activity. refreshControls
        // is handed to the request as a further callback.
        new PlaylistRequest(this, playlist, new PlaylistResultListener(this, playlist), this::refreshControls).start();
        // Runs once now, so the info view starts hidden and the status line empty before any
        // result arrives.
        refreshControls();
    }

    @Override
    protected void onDestroy() {
        // Cancels any pending tag read before the service binding is dropped.
        cancelTrackInfoRequest();
        unbindService(cacheConnection);
        super.onDestroy();
    }

    void onPlaylistResult(AudioItem item, PlaylistResult result) {
        // The list is cleared first, so a result with no playlist leaves the list empty instead of
        // showing older tracks.
        tracks.clear();
        if (result.playlist != null) {
            tracks.addAll(result.playlist.items);
        }
    }

    void showTrackInfo(AudioItem item) {
        // Hides the previous track's info while the new one loads.
        trackInfoLoaded = false;
        refreshControls();
        // The file is read from disk only when the service is bound and reports it cached. Every
        // other case takes the else branch.
        if (cacheService != null && cacheService.isCached(item.file)) {
            // The earlier request is cancelled before the new one replaces it.
            cancelTrackInfoRequest();
            showDialog(3);
            // On success the listener fills the fields. On failure TrackInfoError closes the wait
            // dialog.
            trackInfoRequest = new TrackInfo.Request(new TrackInfoListener(this, item), new TrackInfoError(this));
            // Reads from the path the cache service recorded for this file.
            trackInfoRequest.execute(cacheService.getFilePath(item.file));
        }
        else {
            // Shows the title and description at once, without waiting for the download.
            new TrackInfoFallback(this, item).run();
            if (cacheService != null) {
                // The download is asked for only when the service is bound. Otherwise nothing is
                // fetched.
                cacheService.downloadFile(item.file);
            }
        }
    }

    void cancelTrackInfoRequest() {
        if (trackInfoRequest != null) {
            trackInfoRequest.cancel(false);
            // Cleared so a later call does nothing and a new request can take its place.
            trackInfoRequest = null;
        }
    }

    void updateTrackInfo() {
        StringBuilder text = new StringBuilder();
        // Example: title "Song", an empty artist and description "Live" give "Song\nLive". Null
        // and empty fields are skipped, and no leading newline is added.
        for (String field : new String[] {trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackDescription}) {
            if (field != null && field.length() > 0) {
                text.append(text.length() > 0 ? "\n" : "").append(field);
            }
        }
        // The alert dialog copies this text, so it must be set before showDialog(2).
        trackInfoView.setText(text);
    }

    void refreshControls() {
        trackInfoView.setVisibility(trackInfoLoaded ? View.VISIBLE : View.GONE);
        // An empty string, not null, clears the status when there is no error.
        statusView.setText(errorMessage != null ? errorMessage : "");
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 3 is the indeterminate wait shown while tags are read.
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.loading_track_info));
            progress.setIndeterminate(true);
            return progress;
        }
        if (id == 2) {
            // The dialog is created only on its first show and then reused, so onPrepareDialog
            // must set the current message again each time.
            return new AlertDialog.Builder(this)
                    .setMessage(trackInfoView.getText())
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        // Other ids fall back to the default Activity behaviour, which creates no dialog.
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        if (id == 2) {
            ((AlertDialog) dialog).setMessage(trackInfoView.getText());
        }
    }

    /**
     * Passes playlist results on to the activity. Only error codes -3 and -1 store the message;
     * every other code is ignored.
     */
    static final class PlaylistResultListener implements PlaylistRequest.ResultListener {
        final Audio271761 activity;
        final AudioItem item;

        PlaylistResultListener(Audio271761 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onResult(PlaylistResult result) {
            // Passes back the item this listener was built with, which is the playlist item from
            // onCreate.
            this.activity.onPlaylistResult(this.item, result);
        }

        @Override
        public final void onError(String message, int code) {
            // Any other code leaves errorMessage as it was, so an earlier message stays shown.
            switch (code) {
                case -3:
                case -1:
                    this.activity.errorMessage = message;
                    break;
            }
        }
    }

    /**
     * Handles a track info reply. It closes dialog 3, fills the track fields and opens dialog 2.
     */
    static final class TrackInfoListener implements TrackInfoCallback {
        final Audio271761 activity;
        final AudioItem item;

        TrackInfoListener(Audio271761 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo ti) {
            // removeDialog drops the managed dialog, so the next read builds a fresh one.
            this.activity.removeDialog(3);
            // The request has finished. Clearing the reference makes a later cancel a no-op.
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

            // The comment field is always cleared. No tag value is put into it.
            this.activity.trackComment = "";
            this.activity.trackDescription = this.item.description;
            this.activity.updateTrackInfo();
            // The loaded flag is set after updateTrackInfo and before refreshControls, so the
            // refresh sees the info as loaded.
            this.activity.trackInfoLoaded = true;
            this.activity.refreshControls();
            // The alert shows the text that updateTrackInfo placed in trackInfoView just above.
            this.activity.showDialog(2);
        }
    }

    /**
     * Fallback used when no track info is available. It fills only the title and description.
     */
    static final class TrackInfoFallback implements Runnable {
        final Audio271761 activity;
        final AudioItem item;

        TrackInfoFallback(Audio271761 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            // This path starts no request of its own. It closes a wait dialog and cancels a tag
            // read left over from an earlier tap.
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

    /**
     * Closes dialog 3 and shows a long toast saying track info could not be loaded.
     */
    static final class TrackInfoError implements Runnable {
        final Audio271761 activity;

        TrackInfoError(Audio271761 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // The fields and trackInfoLoaded are not touched, so after a failed read the info view
            // stays hidden.
            this.activity.removeDialog(3);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}

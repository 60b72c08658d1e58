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

/**
 * The launcher activity: the playlist's tracks, a status line and the info of the track last
 * tapped. A tap on a cached track reads its tags (dialog 3 while reading, then dialog 2); a tap on
 * another shows its title and description and starts its download.
 */
public class Audio271761 extends Activity {
    static final String PLAYLIST_FILE = "playlist";
    static final String CACHE_FILE = "audio_cache";

    String errorMessage;
    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackGenre = "";
    String trackComment = "";
    String trackDescription = "";
    boolean trackInfoLoaded;
    AudioCacheService cacheService;
    private TrackInfo.Request trackInfoRequest;
    private TextView statusView;
    private TextView trackInfoView;
    private ArrayAdapter<AudioItem> tracks;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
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
        statusView = (TextView) findViewById(R.id.status);
        trackInfoView = (TextView) findViewById(R.id.track_info);
        tracks = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView trackList = (ListView) findViewById(R.id.tracks);
        trackList.setAdapter(tracks);
        trackList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showTrackInfo(tracks.getItem(position));
            }
        });

        startService(new Intent("com.music.sample.song.AudioCache.action.START", null, this, AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        AudioItem playlist = new AudioItem(PLAYLIST_FILE, getString(R.string.playlist_name), "", "");
        new PlaylistRequest(this, playlist, new Audio271761$16(this, playlist), this::refreshControls).start();
        refreshControls();
    }

    @Override
    protected void onDestroy() {
        cancelTrackInfoRequest();
        unbindService(cacheConnection);
        super.onDestroy();
    }

    void onPlaylistResult(AudioItem item, PlaylistResult result) {
        tracks.clear();
        if (result.playlist != null) {
            tracks.addAll(result.playlist.items);
        }
    }

    void showTrackInfo(AudioItem item) {
        trackInfoLoaded = false;
        refreshControls();
        if (cacheService != null && cacheService.isCached(item.file)) {
            cancelTrackInfoRequest();
            showDialog(3);
            trackInfoRequest = new TrackInfo.Request(new Audio271761$17(this, item), new Audio271761$19(this));
            trackInfoRequest.execute(cacheService.getFilePath(item.file));
        }
        else {
            new Audio271761$18(this, item).run();
            if (cacheService != null) {
                cacheService.downloadFile(item.file);
            }
        }
    }

    void cancelTrackInfoRequest() {
        if (trackInfoRequest != null) {
            trackInfoRequest.cancel(false);
            trackInfoRequest = null;
        }
    }

    void updateTrackInfo() {
        StringBuilder text = new StringBuilder();
        for (String field : new String[] {trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackDescription}) {
            if (field != null && field.length() > 0) {
                text.append(text.length() > 0 ? "\n" : "").append(field);
            }
        }
        trackInfoView.setText(text);
    }

    void refreshControls() {
        trackInfoView.setVisibility(trackInfoLoaded ? View.VISIBLE : View.GONE);
        statusView.setText(errorMessage != null ? errorMessage : "");
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.loading_track_info));
            progress.setIndeterminate(true);
            return progress;
        }
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setMessage(trackInfoView.getText())
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        if (id == 2) {
            ((AlertDialog) dialog).setMessage(trackInfoView.getText());
        }
    }
}

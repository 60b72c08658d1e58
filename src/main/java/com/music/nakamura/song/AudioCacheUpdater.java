/*
 * Applies one finished download to a cache file's map. The map used is the registered one if there
 * is one, otherwise a copy read from disk, or an empty map when the file does not exist yet. The
 * entry for KEY gets PATH, cached set to true and status DOWNLOADED, and then the whole map is
 * written back. The service stays in the foreground like the saver and handles intents one at a
 * time, so two updates sent to it never interleave.
 */
package com.music.nakamura.song;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY downloaded to PATH) in the cache file AUDIO_CACHE_FILENAME,
 * which is not the current one: its registered map, or else the map read from the file, is
 * updated and written back. The SAVED or ERROR reply carries the start intent's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.music.sample.song.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.music.sample.song.extra.KEY");
        String result = "SAVED";
        try {
            // A registered map is changed in place, so its holder sees the update as well.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                // This fresh map has no listeners, so the status change below reports to nobody.
                map = new AudioCacheMap(null);
                try (DataInputStream stream = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
                    map.read(stream);
                }
                catch (FileNotFoundException e) {
                    // the file's first entry
                }
            }
            map.setFilePath(key, intent.getStringExtra("com.music.sample.song.extra.PATH"));
            map.setCached(key, true);
            // Status is set last. On a registered map with a status listener, this is the step
            // that notifies.
            map.setStatus(key, CacheItem.DownloadStatus.DOWNLOADED);
            // Any IOException from reading or writing, other than a missing file, ends here as
            // ERROR.
            try (DataOutputStream stream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)))) {
                map.write(stream);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent reply = new Intent("com.music.sample.song.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // The reply repeats KEY, PATH and the file name, so a receiver can match it to its
        // request.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}

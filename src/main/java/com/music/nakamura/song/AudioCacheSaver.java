/*
 * Saves one registered cache map on a worker thread and reports the outcome by local broadcast.
 * The map is looked up by file name through AudioCacheService.getCacheMap, so it must be
 * registered before the save intent is handled. The service stays in the foreground for its whole
 * life through the shared startForeground helper, which AudioCacheUpdater also uses.
 */
package com.music.nakamura.song;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the app's private file of that name, then
 * broadcasts SAVED, or ERROR when there is no such map or the write fails.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The saver and the updater are started with startForegroundService, so each goes to the
     * foreground on the cache service's channel as soon as it is created.
     */
    static void startForeground(Service service) {
        // A minimal notification on the audio_cache channel with only the download icon.
        Notification note = new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
        // The id comes from the class name's hash, so each service class gets its own fixed id.
        service.startForeground(service.getClass().getName().hashCode(), note);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs once per service instance, before any onHandleIntent, so the service goes
        // to the foreground once, not once per intent.
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.music.sample.song.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // The result starts as ERROR, so a missing map and a failed write report the same result.
        String result = "ERROR";
        if (map != null) {
            // MODE_PRIVATE replaces the whole file, so the file holds just this map afterwards.
            try (DataOutputStream stream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)))) {
                map.write(stream);
                result = "SAVED";
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent("com.music.sample.song.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME is passed on. The loader and the updater copy every extra instead.
        reply.putExtra("com.music.sample.song.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}

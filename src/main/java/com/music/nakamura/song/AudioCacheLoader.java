/*
 * Runs on the IntentService worker thread, one intent at a time. A saved cache map is rebuilt from
 * disk and registered with AudioCacheService before the reply goes out.
 */
package com.music.nakamura.song;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private cache file FILENAME into a new map, registers it under that name and
 * broadcasts LOADED; FILE_NOT_FOUND or ERROR when it cannot. The replies carry the start intent's
 * extras, MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.music.sample.song.extra.FILENAME");
        String result = "LOADED";
        // try-with-resources closes the stream on every path.
        try (DataInputStream stream = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
            // The loaded map gets no delete listener.
            AudioCacheMap map = new AudioCacheMap(null);
            map.read(stream);
            // The map is registered before the LOADED broadcast, so a receiver can already find
            // it.
            AudioCacheService.registerCacheMap(filename, map);
        }
        catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent reply = new Intent("com.music.sample.song.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // All extras of the start intent are copied, so a receiver can tell which file the reply
        // is about.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}

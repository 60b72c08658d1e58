/*
 * Keeps a map from download URIs to cached audio files for one current cache file, and hands slow
 * work to other services: AudioCacheSaver writes the map, AudioCacheLoader reads it,
 * FileDownloader fetches files and AudioCacheUpdater receives downloads that finish for a cache
 * file other than the current one. Requests arrive as start commands or as direct calls through
 * the local binder. Each helper answers with local broadcasts, which the four inner receivers turn
 * into state changes and re-broadcast under AudioCache actions. A static registry of maps keyed by
 * cache file name is filled before each save starts and holds maps across a change of current
 * file. While downloads run, the service stays in the foreground; when the download count drops to
 * zero, a changed map is saved and the notification is removed.
 */
package com.music.nakamura.song;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheCallback {
    /**
     * Name of the cache file the current map belongs to, or empty while none is set.
     * setCurrentFile changes it, and startDownload tags each download with it so a result can be
     * matched against the map that is current when the result arrives.
     */
    String currentFile = "";
    /**
     * Set in onCreate. Every broadcast this service sends or receives goes through this in-process
     * manager, so nothing leaves the app.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * One registry shared by every instance, holding maps keyed by cache file name. It is created
     * as a ConcurrentHashMap on the first registration, so before that getCacheMap returns null
     * for every name.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;
    /**
     * Wall-clock millis of the last change to the current map, from a status change or a load.
     * hasUnsavedChanges compares it with lastSavedTime.
     */
    private long lastActivityTime = 0L;
    private long lastSavedTime = 0L;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save that is running, or empty. startSaving drops a second request for the same
     * name while it is set, and every saver result for that name clears it.
     */
    private String savingFileName;
    /**
     * Name of a load to start once the running save ends. The saver receiver starts it, and
     * startLoading clears it when that name is loaded directly.
     */
    private String queuedFileName = "";
    /**
     * Name of the load that is running, or empty. startLoading ignores a repeat request for it,
     * and a LOADED, CANCELLED or error result for the name clears it.
     */
    private String loadingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Download URIs that were started or reported as downloading and have not finished yet. The
     * set is created on the first add and set back to null whenever it becomes empty, so every
     * reader checks for null first.
     */
    private Set<String> pendingDownloads;

    private NotificationManager notificationManager;

    private NotificationCompat.Builder notificationBuilder;
    /**
     * Downloads started by startDownload that have not finished. The finishing handlers lower it
     * and clamp it at zero; when it reaches zero, they save the map and leave the foreground.
     */
    private int activeDownloads = 0;
    /**
     * A second receiver of status changes. When it is set, statusChangeListener calls it after
     * sending the broadcast.
     */
    private AudioCacheCallback.StatusListener externalListener;


    /**
     * Adds or replaces the entry for a name, or removes it when map is null. Null or empty names
     * are ignored. Example: registerCacheMap("a", m) followed by registerCacheMap("a", null)
     * leaves no entry for "a".
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
            if (map != null) cacheMaps.put(filename, map);
            else cacheMaps.remove(filename);
        }
    }


    /**
     * Returns null for a null or empty name, for a name that was never registered, and before the
     * registry exists.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap map = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            map = cacheMaps.get(filename);
        }
        return map;
    }


    /**
     * Reads the flag that markNotFound writes to the private preferences file "AudioCacheService",
     * under "notfound_" plus the name (e.g. "notfound_list1"). It is false when never set.
     * filename must not be null, because its length is read first.
     */
    static boolean wasNotFound(final Context context, final String filename) {
        boolean wasNotFound = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                wasNotFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return wasNotFound;
    }


    /**
     * Records that a cache file was merged away or could not be found, so wasNotFound reports true
     * for it from then on. apply() commits in memory at once and writes to disk in the background.
     * Null or empty names are ignored.
     */
    private static void markNotFound(final Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }


    /**
     * Saves the current map under currentFile, but only if something changed since the last
     * confirmed save. Called when the last download finishes and from onDestroy.
     */
    private void saveCurrent() {
        if (hasUnsavedChanges()) {
            startSaving(currentFile, cacheMap);
        }
    }


    /**
     * Registers the map under the name before starting AudioCacheSaver, so the map can be reached
     * through getCacheMap by that name. It then records the name so a repeat request for the same
     * file is dropped until a saver result clears it. A request for a different file is not
     * blocked and replaces savingFileName. Because it uses startForegroundService, on Android O
     * and later the saver must call startForeground soon after it starts.
     */
    private void startSaving(final String filename, final AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (map != null) {
                if (!filename.equals(savingFileName)) {
                    Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                    registerCacheMap(filename, map);
                    saveIntent.putExtra("com.music.sample.song.extra.FILENAME", filename);
                    savingFileName = filename;
                    ContextCompat.startForegroundService(this, saveIntent);
                }
            }
        }
    }


    /**
     * True when the map changed after the last finished save. Example: a status change at 1000 ms
     * after a save recorded at 900 ms gives true until the next SAVED result arrives.
     */
    private boolean hasUnsavedChanges() {
        return lastActivityTime > lastSavedTime;
    }


    /**
     * Built once and reused, so progress updates change the same ongoing, silent notification that
     * startDownload shows. The channel id "audio_cache" matches the channel created in onCreate;
     * before Android O, NotificationCompat ignores the id.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }


    /**
     * Creates the set on first use. Adding a URI that is already present has no effect.
     */
    private void addPendingDownload(final String filename) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(filename);
    }


    /**
     * Creates the low-importance notification channel, makes sure the service has a map of its own
     * and listens for the helper services' results. Each receiver is registered at most once per
     * instance, guarded by its null check, and onDestroy unregisters it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkUtil.init(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelID = "audio_cache";
            NotificationChannel channel = new NotificationChannel(channelID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has already built a map. If the map is missing or is the shared
        // AudioCacheMap.empty instance, it is replaced by a new one owned by this service.
        if (cacheMap == null || cacheMap == AudioCacheMap.empty) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        // statusChangeListener is declared after cacheMap, so it was still null when the field
        // initializer built the map; it is attached here instead.
        cacheMap.statusListener = statusChangeListener;

        // FileDownloader reports each stage of a download under these five actions.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.music.sample.song.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.music.sample.song.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.music.sample.song.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.music.sample.song.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.music.sample.song.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.music.sample.song.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.music.sample.song.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.music.sample.song.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            // Starts with no save running; startSaving compares requested names against this
            // value.
            savingFileName = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.music.sample.song.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.music.sample.song.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.music.sample.song.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.music.sample.song.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFileName = "";
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.music.sample.song.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.music.sample.song.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.music.sample.song.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }


    /**
     * Dispatches on the intent's action; unknown actions do nothing. START and SET_ITEM only make
     * sure the service has been created. SAVE_CACHE and LOAD_CACHE fall back to currentFile when
     * no name is given. START_NOT_STICKY means the system does not recreate the service after
     * killing it unless new start intents are pending, so the intent is never null here; its
     * action must not be null either.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.music.sample.song.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.music.sample.song.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.music.sample.song.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    (currentFile != null && currentFile.length() > 0)) {
                filename = currentFile;
            }
            // With ONLY_IF_CHANGED, the save is skipped when nothing changed since the last save.
            // Without it, the map is saved even if unchanged, though still subject to the
            // duplicate check in startSaving.
            boolean onlyIfChanged = intent.getBooleanExtra("com.music.sample.song.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                // saveCache writes the current map under the chosen name, even when that name
                // differs from currentFile.
                saveCache(filename);
            }
        } else if (action.equals("com.music.sample.song.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.music.sample.song.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    (currentFile != null && currentFile.length() > 0)) {
                filename = currentFile;
            }
            // If neither the extra nor currentFile gives a name, a null or empty name reaches
            // startLoading, which ignores it.
            startLoading(filename);
        } else if (action.equals("com.music.sample.song.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.music.sample.song.AudioCache.action.DOWNLOAD")) {
            String fromURI = intent.getStringExtra("com.music.sample.song.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.music.sample.song.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.music.sample.song.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.music.sample.song.extra.AUTOPLAY_INTENT");
            // The result is discarded. When the network is unavailable and the file is not already
            // cached, nothing starts and no broadcast is sent.
            startDownload(fromURI, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.music.sample.song.AudioCache.action.DELETE")) {
            String fromURI = intent.getStringExtra("com.music.sample.song.extra.FROM_URI");
            // FROM_URI is the key into the current map; the file path is looked up from that key.
            deleteCachedFile(fromURI);
        }

        return START_NOT_STICKY;
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }


    /**
     * Stops listening before the final save, so neither the result of that save nor that of any
     * running helper is handled by this instance. Clearing savingFileName first means the final
     * save cannot be dropped as a duplicate of a save that is still running.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // startSaving registers the map under currentFile before the listeners below are detached.
        // The save runs only if the map changed since the last save.
        saveCurrent();

        // Detaching the listeners stops a map that stays in the static registry from calling back
        // into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }


    /**
     * Sends a generic error with an empty FILE extra and no message. It is used when a load or
     * save fails, or when a download error carries no text.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.music.sample.song.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.sample.song.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * The formatted error text travels in ERROR_MESSAGE and the key in FILE.
     */
    final void broadcastErrorFor(final String key, final String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.music.sample.song.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.sample.song.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.music.sample.song.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Reports a load or save that its helper cancelled, for the file that was in progress.
     */
    final void broadcastCancelled(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.music.sample.song.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.sample.song.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Sent when a cache file has become the current map, or has been merged into it.
     */
    final void broadcastLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.music.sample.song.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.sample.song.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * FROM_URI carries the map key and TO_PATH the path of the deleted file.
     */
    final void broadcastDeleted(String fromURI, String path) {
        Intent intent = new Intent();
        intent.setAction("com.music.sample.song.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.sample.song.extra.FROM_URI", fromURI);
        intent.putExtra("com.music.sample.song.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Sent for a finished download, both from FileDownloader results and from AudioCacheUpdater
     * results.
     */
    final void broadcastDownloaded(String fromURI, String path) {
        Intent intent = new Intent();
        intent.setAction("com.music.sample.song.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.sample.song.extra.FROM_URI", fromURI);
        intent.putExtra("com.music.sample.song.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Turns the map's delete results into DELETED or ERROR broadcasts. The error text is the
     * unable_to_delete_file string filled in with the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(final String key, final String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                String errorMessage = getString(R.string.unable_to_delete_file, path);
                broadcastErrorFor(key, errorMessage);
            }
        }
    };

    // Must be initialized after deleteListener, which it uses.
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);


    /**
     * Makes the registered map for the name current. If none is registered, it registers a fresh
     * empty map and starts a load from disk to fill it. If one is registered, it attaches this
     * service's listeners to it; when wasMerged is true, it first merges the previous current map
     * into it. In both cases currentFile changes to the name.
     */
    final void setCurrentFile(final String filename, boolean wasMerged) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusChangeListener;
            registerCacheMap(filename, cacheMap);
            // startLoading does nothing for the name that is already loading. When the LOADED
            // handler calls here, it clears loadingFileName only afterwards, so the same file is
            // not loaded again while its name is still recorded.
            startLoading(filename);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = statusChangeListener;
            if (wasMerged) {
                // The identity check keeps a map from being merged into itself.
                if (cacheMap != null && map != cacheMap) {
                    map.merge(cacheMap);
                }
            }
            cacheMap = map;
        }
        currentFile = filename;
    }


    /**
     * Handles results from AudioCacheUpdater, which the DOWNLOADED handler starts when a download
     * finishes for a cache file that is not current. Only keys this service still has pending
     * change the download counter.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.music.sample.song.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.music.sample.song.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.music.sample.song.extra.PATH");
                    // The autoplay request travels with the result. A PendingIntent that has
                    // already been cancelled is ignored.
                    boolean autoplay = intent.getBooleanExtra("com.music.sample.song.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.music.sample.song.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // isPending has already shown that the set is non-null before remove is
                    // called.
                    if (isPending(key)) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads != null && pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        // The counter is clamped at zero because the DOWNLOADING handler can mark
                        // a key pending without counting it. When the last download finishes, the
                        // changed map is saved and the notification is removed along with the
                        // foreground state.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    } else {
                        // A key that is not pending here is still announced, but the counter is
                        // left alone.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.music.sample.song.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.music.sample.song.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                }
            } else if ("com.music.sample.song.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.music.sample.song.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                }
            }
        }
    }


    /**
     * Handles results from AudioCacheLoader. A normal load for currentFile makes that map current.
     * A load flagged MERGE_AND_DELETE is folded into the current map and its file is removed. A
     * result for any other name only clears loadingFileName when it matches.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.music.sample.song.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.music.sample.song.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // MERGE_AND_DELETE marks a load of another cache file whose entries the
                    // current map should absorb.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.music.sample.song.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean success = false;
                        // A request to merge the current file into itself is refused: success
                        // stays false and nothing is broadcast.
                        if (!filename.equals(currentFile)) {
                            AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {
                                map.deleteListener = deleteListener;
                                map.statusListener = statusChangeListener;
                                // Merges the current map's entries into the loaded map. That map
                                // then becomes current and is registered under currentFile, so the
                                // registry entry for currentFile points at the combined map.
                                if (map != cacheMap && cacheMap != null) {
                                    map.merge(cacheMap);
                                }
                                cacheMap = map;
                                registerCacheMap(currentFile, cacheMap);

                                // Deletes the merged file in the background from app-private
                                // storage and ignores the result. The name is then flagged
                                // not-found and removed from the registry, so wasNotFound reports
                                // it and getCacheMap no longer returns it.
                                File saveFile = getFileStreamPath(filename);
                                String savePath = saveFile.getAbsolutePath();
                                if (saveFile.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onComplete(boolean deleted) {
                                            // result is ignored
                                        }
                                    });
                                    deleteTask.execute(savePath);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                success = true;
                            }
                        }
                        if (success) {
                            // Marking activity makes hasUnsavedChanges true, so the next
                            // saveCurrent writes the combined map.
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFile)) {
                        // With wasMerged true, entries in the map that was current before the load
                        // are merged into the registered map instead of being dropped.
                        setCurrentFile(filename, true);
                        if (filename.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFileName = "";
                    } else if (filename.equals(loadingFileName)) {
                        loadingFileName = "";
                    }
                }
            } else if ("com.music.sample.song.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.music.sample.song.extra.FILENAME");
                // Only the load in progress is reported; results for other names are dropped.
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.music.sample.song.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.music.sample.song.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.music.sample.song.extra.MERGE_AND_DELETE", false);
                // For a merge source, a missing file is only flagged and no error reaches
                // listeners. For a normal load, an error is reported only if it is the load in
                // progress.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.music.sample.song.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.music.sample.song.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.music.sample.song.extra.MERGE_AND_DELETE", false);
                // Errors while loading a merge source are ignored.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }


    /**
     * Starts AudioCacheLoader with a plain startService, unlike the saver, and records the name. A
     * request for the name that is already loading is ignored, as are null or empty names. If the
     * name was the queued load, the queue is cleared because the load is now running.
     */
    final void startLoading(final String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.music.sample.song.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(loadIntent);
            if (filename.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }


    /**
     * Handles results from AudioCacheSaver for the file in savingFileName; results for other names
     * are ignored. Every outcome frees savingFileName and then starts any queued load, so a queued
     * load waits until the running save ends.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.music.sample.song.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.music.sample.song.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // mark as saved
                    lastSavedTime = System.currentTimeMillis();

                    Intent wrappedIntent = new Intent();
                    wrappedIntent.setAction("com.music.sample.song.AudioCache.broadcast.SAVED");
                    wrappedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    wrappedIntent.putExtra("com.music.sample.song.extra.FILENAME", filename);
                    // Listeners see the save under this service's own SAVED action.
                    broadcastManager.sendBroadcast(wrappedIntent);

                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoading(queuedFileName);
                        // startLoading clears the queue when it starts that name. Clearing it here
                        // as well covers the case where the load was skipped because the name was
                        // already loading.
                        queuedFileName = "";
                    }
                }
            } else if ("com.music.sample.song.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.music.sample.song.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.music.sample.song.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.music.sample.song.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }


    /**
     * Saves the current map under any name; the file written need not be currentFile.
     */
    final void saveCache(final String filename) {
        startSaving(filename, cacheMap);
    }


    /**
     * This setter and updateStatus do nothing while the service has no map, as after onDestroy.
     */
    public final void updateProgress(final String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }


    public final void updateStatus(final String key, CacheItem.DownloadStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }


    /**
     * Null-safe: a missing set or a null key counts as not pending.
     */
    final boolean isPending(final String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }


    /**
     * Starts a plain download with no overwrite and no autoplay. It returns true when the download
     * started, was already pending or is already cached on disk.
     */
    public final boolean downloadFile(String fromURI) {
        return startDownload(fromURI, false, false, null);
    }


    /**
     * A key already pending returns true without touching the counter or the notification.
     * A download that starts raises activeDownloads here, and the DOWNLOADED, CANCELLED and ERROR
     * handlers lower it for pending keys.
     */
    public final boolean startDownload(String fromURI, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromURI)) {
            return true;
        }
        // Returns false for a null or empty URI or when there is no map.
        if (cacheMap != null && fromURI != null && fromURI.length() > 0) {
            // A cached entry whose file still exists is set to READY and reported as
            // ALREADY_IN_CACHE. If the file is gone, control falls through and the file is
            // downloaded again.
            if (!overwrite && cacheMap.isCached(fromURI)) {
                String path = cacheMap.getFilePath(fromURI);
                File f = new File(path);
                if (f.exists()) {
                    cacheMap.setStatus(fromURI, CacheItem.DownloadStatus.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.music.sample.song.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.music.sample.song.extra.FROM_URI", fromURI);
                    intent.putExtra("com.music.sample.song.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(intent);
                    return true;
                }
            }

            // Without a network nothing changes and false is returned.
            if (NetworkUtil.isAvailable()) {
                cacheMap.setStatus(fromURI, CacheItem.DownloadStatus.QUEUED);
                File folder = new File(cacheMap.getFolder());
                folder.mkdirs();
                // Each start creates a new path, stores it in the map and reads it back for
                // TO_PATH.
                String path = cacheMap.createFilePath(fromURI);
                cacheMap.setFilePath(fromURI, path);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.music.sample.song.extra.FROM_URI", fromURI);

                downloadIntent.putExtra("com.music.sample.song.extra.TO_PATH", cacheMap.getFilePath(fromURI));

                downloadIntent.putExtra("com.music.sample.song.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.music.sample.song.extra.AUTOPLAY", autoplay);
                // Tags the download with the current cache file, so the receiver can tell whether
                // a result belongs to the map that is current when the result arrives.
                downloadIntent.putExtra("com.music.sample.song.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloadIntent.putExtra("com.music.sample.song.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    downloadIntent.putExtra("com.music.sample.song.extra.AUTOPLAY_INTENT", autoplayIntent);
                // The downloader always receives OVERWRITE false; the overwrite argument only
                // decides whether the cache check above runs.
                downloadIntent.putExtra("com.music.sample.song.extra.OVERWRITE", false);
                ArrayList<String> blocked = new ArrayList<>();
                blocked.add("text/html");
                // Tells the downloader to treat text/html responses as unacceptable.
                downloadIntent.putStringArrayListExtra("com.music.sample.song.extra.UNACCEPTABLE_MIME_TYPES", blocked);
                Notification note = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The counter rises and the ongoing notification is shown before the downloader
                // starts. The URI is then marked pending, so a repeat call returns early.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, note);
                startService(downloadIntent);
                addPendingDownload(fromURI);
                return true;
            }
        }
        return false;
    }


    /**
     * Handles FileDownloader broadcasts. isCurrent is true when the download was tagged with the
     * cache file that is current now; otherwise a result is applied to the current map only if
     * that map already has the key. Example: a download started while "a" was current finishes
     * after the switch to "b". isCurrent is then false, and if b's map has no entry for the URI,
     * only the AudioCacheUpdater hand-off runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isCurrent = false;
            String audio_cache_filename = intent.getStringExtra("com.music.sample.song.extra.AUDIO_CACHE_FILENAME");
            if (audio_cache_filename != null && audio_cache_filename.equals(currentFile)) {
                isCurrent = true;
            }
            if ("com.music.sample.song.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromURI = intent.getStringExtra("com.music.sample.song.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    // Marks the key pending without raising activeDownloads, which is why the
                    // finishing handlers clamp the counter at zero.
                    if (isCurrent || cacheMap.hasEntry(fromURI)) {
                        String path = intent.getStringExtra("com.music.sample.song.extra.TO_PATH");
                        cacheMap.setStatus(fromURI, CacheItem.DownloadStatus.DOWNLOADING);
                        addPendingDownload(fromURI);
                        broadcastDownloading(fromURI, path);
                    }
                }
            }
            // This is a plain if rather than else-if; since an intent has only one action, at most
            // one branch runs.
            if ("com.music.sample.song.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromURI = intent.getStringExtra("com.music.sample.song.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    boolean done = false;
                    if (isCurrent || cacheMap.hasEntry(fromURI)) {
                        String path = intent.getStringExtra("com.music.sample.song.extra.TO_PATH");
                        cacheMap.setCached(fromURI, true);
                        cacheMap.setStatus(fromURI, CacheItem.DownloadStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.music.sample.song.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.music.sample.song.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // done decides whether the counter falls. For a download of the current
                        // file it always falls; otherwise only if this service still had the key
                        // pending.
                        done = true;
                        if (!isCurrent && !isPending(fromURI)) {
                            done = false;
                        }
                        // The pending entry is removed even when done is false.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromURI, path);
                        if (done) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download tagged with a cache file that is not current is forwarded to
                    // AudioCacheUpdater with all original extras plus KEY and PATH. The updater's
                    // answer comes back through AudioCacheUpdaterReceiver. Nothing is forwarded
                    // without a cache file name and a path.
                    if (!isCurrent) {
                        String path = intent.getStringExtra("com.music.sample.song.extra.TO_PATH");
                        if (audio_cache_filename != null && audio_cache_filename.length() > 0
                                && path != null && path.length() > 0) {
                            Intent updaterIntent = new Intent("com.music.sample.song.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.music.sample.song.extra.AUDIO_CACHE_FILENAME", audio_cache_filename);
                            updaterIntent.putExtra("com.music.sample.song.extra.KEY", fromURI);
                            updaterIntent.putExtra("com.music.sample.song.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.music.sample.song.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromURI = intent.getStringExtra("com.music.sample.song.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (isCurrent || cacheMap.hasEntry(fromURI)) {
                        // Both byte counts default to 0 when absent.
                        long progress = intent.getLongExtra("com.music.sample.song.extra.PROGRESS_BYTES", 0L);
                        long limit = intent.getLongExtra("com.music.sample.song.extra.TOTAL_BYTES", 0L);
                        String fileName = "";
                        String toPath = intent.getStringExtra("com.music.sample.song.extra.TO_PATH");
                        // The notification shows only the last path segment:
                        // "/data/files/song.mp3" becomes "song.mp3". A path with no slash of
                        // either kind is shown whole.
                        if (toPath != null) {
                            fileName = toPath;
                            int lastSlash = fileName.lastIndexOf('/');
                            if (lastSlash < 0) lastSlash = fileName.lastIndexOf('\\');
                            if (lastSlash >= 0) {
                                fileName = fileName.substring(lastSlash + 1);
                            }
                        }
                        // Reuses the builder and the notification id from startDownload, so this
                        // replaces the foreground notification rather than adding a second one.
                        Notification note = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) limit, (int) progress, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, note);
                    }
                }
            } else if ("com.music.sample.song.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromURI = intent.getStringExtra("com.music.sample.song.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (isCurrent || cacheMap.hasEntry(fromURI)) {
                        // The status changes for any matching key, but the counter changes only
                        // for downloads that are current or pending.
                        cacheMap.setStatus(fromURI, CacheItem.DownloadStatus.CANCELLED);
                        boolean done = false;
                        if (isCurrent || isPending(fromURI)) {
                            done = true;
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromURI);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                        }
                        if (done) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.music.sample.song.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromURI = intent.getStringExtra("com.music.sample.song.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (isCurrent || cacheMap.hasEntry(fromURI)) {
                        cacheMap.setStatus(fromURI, CacheItem.DownloadStatus.ERROR);
                        String error = intent.getStringExtra("com.music.sample.song.extra.ERROR_MESSAGE");
                        // The downloader's message is passed on with the URI in FILE; without a
                        // message, a generic error is sent.
                        if (error != null && error.length() > 0) {
                            Intent wrappedIntent = new Intent();
                            wrappedIntent.setAction("com.music.sample.song.AudioCache.broadcast.ERROR");
                            wrappedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            wrappedIntent.putExtra("com.music.sample.song.extra.ERROR_MESSAGE", error);
                            wrappedIntent.putExtra("com.music.sample.song.extra.FILE", fromURI);
                            broadcastManager.sendBroadcast(wrappedIntent);
                        } else {
                            broadcastError();
                        }
                        boolean done = false;
                        if (isCurrent || isPending(fromURI)) {
                            done = true;
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromURI);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                        }
                        if (done) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Announces a download that FileDownloader has begun, with its URI and target path.
     */
    final void broadcastDownloading(String fromURI, String path) {
        Intent intent = new Intent();
        intent.setAction("com.music.sample.song.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.sample.song.extra.FROM_URI", fromURI);
        intent.putExtra("com.music.sample.song.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Handles only cached keys, and only while NetworkUtil reports a network; otherwise it returns
     * false. If the file exists, it is deleted in the background and the map is updated only in
     * the callback. If the file is already gone, the entry is reset at once. True is returned in
     * both cases, and also when the stored path is empty, in which case nothing changes.
     */
    public final boolean deleteCachedFile(final String filename) {
        if (cacheMap != null && filename != null && filename.length() > 0
                && NetworkUtil.isAvailable() && cacheMap.isCached(filename)) {
            final String path = cacheMap.getFilePath(filename);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onComplete(boolean result) {
                            if (result) {
                                // Runs after the asynchronous delete, against whatever map is
                                // current at that moment, if the service still has one.
                                if (cacheMap != null) {
                                    cacheMap.setCached(filename, false);
                                    cacheMap.setStatus(filename, CacheItem.DownloadStatus.READY);
                                }
                                broadcastDeleted(filename, path);
                            } else {
                                String errorMessage = getString(R.string.unable_to_delete_file, path);
                                broadcastErrorFor(filename, errorMessage);
                            }
                        }
                    });
                    deleteTask.execute(path);
                    return true;
                }
                // The file is already gone, so the entry is reset to not cached and READY straight
                // away.
                cacheMap.setCached(filename, false);
                cacheMap.setStatus(filename, CacheItem.DownloadStatus.READY);
            }
            return true;
        }
        return false;
    }


    /**
     * Each accessor below falls back to an empty value when the service has no map:
     * CacheItem.empty(), false or an empty path.
     */
    public final CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }


    public final boolean hasEntry(String key) {
        if (cacheMap != null) {
            return cacheMap.hasEntry(key);
        }
        return false;
    }


    public final boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }


    public final String getFilePath(String key) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(key);
        }
        return "";
    }


    public final void setCacheFlag(String key, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setCached(key, flag);
        }
    }


    /**
     * Every status change on the current map counts as activity, which keeps hasUnsavedChanges
     * true until the next save. The status is sent as the enum constant's name, e.g.
     * "DOWNLOADING", with the key in FILE.
     */
    private AudioCacheCallback.StatusListener statusChangeListener = new AudioCacheCallback.StatusListener() {
        @Override
        public final void onStatusChanged(final String key, final CacheItem.DownloadStatus status) {
            lastActivityTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.music.sample.song.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.music.sample.song.extra.STATUS", status.name());
            intent.putExtra("com.music.sample.song.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);

            if (externalListener != null) {
                externalListener.onStatusChanged(key, status);
            }
        }
    };


    /**
     * Each bind gets a new LocalBinder that wraps this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }


    /**
     * Returning true makes Android call onRebind when clients bind again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
}

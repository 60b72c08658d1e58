/*
 * Tests AudioCacheService and its helper services against a local HTTP server. setUp serves
 * 20000-byte bodies on a free loopback port and records each broadcast's last word and intent. It
 * also reads the download notification text on each PROGRESS broadcast and makes "cache" the
 * current cache file. Each test starts work through the service or an intent, settles it with
 * host.run and then checks events, map entries and files.
 */
package com.music.nakamura.song;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Cache actions and extras use the com.music.sample namespace, unlike the playlist ones.
     */
    private static final String ACTION = "com.music.sample.song.AudioCache.action.";
    private static final String EXTRA = "com.music.sample.song.extra.";
    private AndroidHost host;
    private HttpServer server;
    private String base;
    private final List<String> accepts = new ArrayList<>();
    /**
     * A test may set this to run between the two halves of a body, so a download can be stopped
     * while the transfer is under way.
     */
    private volatile Runnable midBody;
    private final List<String> events = new ArrayList<>();
    private final List<Intent> replies = new ArrayList<>();
    private String progressText;

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost();
        // Port 0 picks a free port, and backlog 0 lets the server choose its default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
            String path = exchange.getRequestURI().getPath();
            // Paths ending in .html are served as text/html so the refusal of non-audio content
            // can be checked; everything else is audio/mpeg.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            byte[] body = new byte[20000];
            // Only paths ending in missing.mp3 get a 404, still with a full body; all others get
            // 200.
            exchange.sendResponseHeaders(path.endsWith("missing.mp3") ? 404 : 200, body.length);
            OutputStream out = exchange.getResponseBody();
            // The flush makes the first 10000 bytes reach the client before midBody runs.
            out.write(body, 0, 10000);
            out.flush();
            if (midBody != null) {
                midBody.run();
            }
            out.write(body, 10000, 10000);
            out.close();
        });
        server.start();
        base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/music/";

        IntentFilter filter = new IntentFilter();
        for (String event : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "ERROR", "STATUS_CHANGE"}) {
            filter.addAction("com.music.sample.song.AudioCache.broadcast." + event);
        }
        filter.addAction("com.music.sample.song.FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String event = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                if (event.equals("PROGRESS")) {
                    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Keeps the notification's text as of the latest progress broadcast, so after
                    // a download it holds the last value shown.
                    progressText = "" + NotificationCompat.getExtras(shadowOf(manager).getNotification(R.id.audio_download_notification))
                            .getCharSequence(NotificationCompat.EXTRA_TEXT);
                }
                else if (!event.equals("STATUS_CHANGE")) {
                    events.add(event);
                    replies.add(intent);
                }
            }
        }, filter);
        // Loads "cache" as the current file, then clears what that produced so each test sees only
        // its own events.
        host.cacheService.setCurrentFile("cache", false);
        host.run();
        events.clear();
        replies.clear();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void send(String action, String extra, String value) throws Exception {
        host.app.startService(new Intent(ACTION + action, null, host.app, AudioCacheService.class).putExtra(EXTRA + extra, value));
        host.run();
    }

    private File cachedFile(String key, String name) throws Exception {
        File file = new File(host.app.getFilesDir(), name);
        // Creates an empty file so it exists on disk, then marks the key as cached at that path.
        new FileOutputStream(file).close();
        host.cacheService.cacheMap.setFilePath(key, file.getPath());
        host.cacheService.setCacheFlag(key, true);
        return file;
    }

    @Test
    public void downloadFetchesTheFileIntoTheCacheAndSavesTheMap() throws Exception {
        String uri = base + "song.mp3";
        // downloadFile returns true when the download is under way or the file is already cached.
        assertTrue(host.cacheService.downloadFile(uri));
        host.run();

        // The map is saved after the download completes, which gives the SAVED event.
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED", "SAVED"), events);
        assertEquals(Arrays.asList("audio/*"), accepts);
        // The notification shows the URL's last path segment.
        assertEquals("song.mp3", progressText);
        assertTrue(host.cacheService.isCached(uri));
        assertEquals(CacheItem.DownloadStatus.DOWNLOADED, host.cacheService.getItem(uri).status);
        // 20000 bytes is the full body, so nothing was cut off.
        assertEquals(20000, new File(host.cacheService.getFilePath(uri)).length());
        assertTrue(shadowOf(host.cacheService).isForegroundStopped());
    }

    @Test
    public void downloadRefusesHtmlReportsFailuresAndSkipsCachedFiles() throws Exception {
        for (String name : new String[] {"page.html", "missing.mp3"}) {
            String uri = base + name;
            host.cacheService.downloadFile(uri);
            host.run();
            // Uses the last ERROR, which belongs to this URI, since events keeps growing across
            // the loop.
            Intent error = replies.get(events.lastIndexOf("ERROR"));
            assertEquals(uri, error.getStringExtra(EXTRA + "FILE"));
            assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE"), error.getStringExtra(EXTRA + "ERROR_MESSAGE").length() > 0);
            assertEquals(CacheItem.DownloadStatus.ERROR, host.cacheService.getItem(uri).status);
            assertFalse(host.cacheService.isCached(uri));
        }

        cachedFile(base + "kept.mp3", "kept.mp3");
        events.clear();
        // A cached key still returns true, but only ALREADY_IN_CACHE is broadcast and no request
        // is made.
        assertTrue(host.cacheService.downloadFile(base + "kept.mp3"));
        host.run();
        assertEquals(Arrays.asList("ALREADY_IN_CACHE"), events);
        assertTrue(shadowOf(host.cacheService).isForegroundStopped());

        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, downloadFile returns false and still leaves the foreground state
        // stopped.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(host.cacheService.downloadFile(base + "offline.mp3"));
        assertTrue(shadowOf(host.cacheService).isForegroundStopped());
    }

    @Test
    public void stoppingTheDownloaderCancelsItAndRemovesThePartialFile() throws Exception {
        String uri = base + "stopped.mp3";
        host.cacheService.downloadFile(uri);
        // The start intent is taken from the queue and handled by hand, so midBody can destroy
        // this downloader in mid-transfer.
        Intent start = shadowOf(host.app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, start).create().get();
        midBody = downloader::onDestroy;
        downloader.onHandleIntent(start);
        host.run();

        assertEquals(CacheItem.DownloadStatus.CANCELLED, host.cacheService.getItem(uri).status);
        // Cancelling removes the partial file and leaves the key uncached.
        assertFalse(new File(host.cacheService.getFilePath(uri)).exists());
        assertFalse(host.cacheService.isCached(uri));
    }

    @Test
    public void deleteRemovesACachedFileOrSaysItCannot() throws Exception {
        File file = cachedFile("http://localhost/a.mp3", "a.mp3");
        send("DELETE", "FROM_URI", "http://localhost/a.mp3");
        assertEquals(Arrays.asList("DELETED"), events);
        assertFalse(file.exists());
        assertFalse(host.cacheService.isCached("http://localhost/a.mp3"));

        File folder = cachedFile("http://localhost/b.mp3", "b");
        folder.delete();
        // Replacing the file with a non-empty directory at the same path makes the delete fail.
        new File(folder, "inside").mkdirs();
        send("DELETE", "FROM_URI", "http://localhost/b.mp3");
        // Index 1 follows the first step's DELETED.
        assertEquals("ERROR", events.get(1));
        assertEquals("Unable to delete " + folder.getPath(), replies.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(host.cacheService.isCached("http://localhost/b.mp3"));
    }

    @Test
    public void savedCacheLoadsBackWithTheSameEntries() throws Exception {
        cachedFile("http://localhost/a.mp3", "a.mp3");
        // Non-default progress and status values check that both survive the save and load round
        // trip.
        host.cacheService.updateProgress("http://localhost/a.mp3", 70);
        host.cacheService.updateStatus("http://localhost/a.mp3", CacheItem.DownloadStatus.DOWNLOADED);
        send("SAVE_CACHE", "FILENAME", "cache");
        assertEquals(Arrays.asList("SAVED"), events);

        // Running setUp again gives a fresh host with static maps reset, which loads "cache" back
        // from the saved file.
        setUp();
        assertTrue(host.cacheService.hasEntry("http://localhost/a.mp3"));
        CacheItem item = host.cacheService.getItem("http://localhost/a.mp3");
        assertEquals(new File(host.app.getFilesDir(), "a.mp3").getPath() + " true DOWNLOADED 70",
                item.path + " " + item.cached + " " + item.status + " " + item.progress);

        // Loading a file that does not exist gives ERROR.
        send("LOAD_CACHE", "FILENAME", "missing");
        assertEquals(Arrays.asList("ERROR"), events);
    }

    @Test
    public void mergeAndDeleteFoldsAnotherCacheFileIntoTheCurrentOne() throws Exception {
        AudioCacheMap old = new AudioCacheMap(null);
        File replaced = new File(host.app.getFilesDir(), "same-old.mp3");
        new FileOutputStream(replaced).close();
        old.setFilePath("http://localhost/same.mp3", replaced.getPath());
        // This path has no file on disk; the entry is only checked for its cached flag after the
        // merge.
        old.setFilePath("http://localhost/old.mp3", "/music/old.mp3");
        old.setCached("http://localhost/old.mp3", true);
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("old", 0))) {
            old.write(out);
        }
        // The current map caches the same key at a different file. The merge keeps the current
        // path and deletes the old map's file, which gives DELETED.
        cachedFile("http://localhost/same.mp3", "same-new.mp3");

        host.app.startService(new Intent(host.app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "old").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        host.run();

        assertEquals(Arrays.asList("DELETED", "LOADED"), events);
        assertFalse(replaced.exists());
        assertTrue(host.cacheService.getFilePath("http://localhost/same.mp3").endsWith("same-new.mp3"));
        assertTrue(host.cacheService.isCached("http://localhost/old.mp3"));
        assertTrue(AudioCacheService.getCacheMap("cache") == host.cacheService.cacheMap);
        assertFalse(host.app.getFileStreamPath("old").exists());
        // After the merge the old cache file is deleted, recorded as not found and removed from
        // the registry.
        assertTrue(AudioCacheService.wasNotFound(host.app, "old"));
        assertNull(AudioCacheService.getCacheMap("old"));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
        // The download starts while "other" is current, and "cache" is made current before the
        // intent is delivered; the result must still land in "other".
        host.cacheService.setCurrentFile("other", false);
        host.run();
        String uri = base + "elsewhere.mp3";
        host.cacheService.downloadFile(uri);
        Intent start = shadowOf(host.app).getNextStartedService();
        host.cacheService.setCurrentFile("cache", false);
        events.clear();
        host.deliver(start);
        host.run();

        assertTrue(events.contains("DOWNLOADED"));
        // Clearing the registry entry makes the loader read "other" back from its file.
        AudioCacheService.registerCacheMap("other", null);
        host.app.startService(new Intent(host.app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "other"));
        host.run();
        assertTrue(AudioCacheService.getCacheMap("other").isCached(uri));
        assertTrue(new File(AudioCacheService.getCacheMap("other").getFilePath(uri)).exists());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundCallsReachTheCurrentMap() {
        // The binder from onBind hands back the service, as the activity would receive it.
        AudioCacheService service = ((LocalBinder<AudioCacheService>) host.cacheService.onBind(null)).getService();
        service.updateStatus("k", CacheItem.DownloadStatus.QUEUED);
        shadowOf(Looper.getMainLooper()).idle();
        service.updateProgress("k", 40);
        service.setCacheFlag("k", true);

        assertTrue(service.hasEntry("k"));
        assertFalse(service.hasEntry("other"));
        assertTrue(service.isCached("k"));
        assertEquals(40, service.getItem("k").progress);
        assertEquals(CacheItem.DownloadStatus.QUEUED, service.getItem("k").status);
        // An unknown key gives an empty path.
        assertEquals("", service.getFilePath("other"));
    }
}

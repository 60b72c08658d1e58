/*
 * Tests the playlist manager service by calling onHandleIntent directly and collecting its local
 * broadcast replies. A receiver registered in setUp records every reply, and handle turns them
 * into short strings such as "ERROR ERROR_SAVING". playlist and describe set and print every
 * field, so saved and loaded playlists can be compared as text. The current playlist is static in
 * the manager, so each test sets it before acting.
 */
package com.music.nakamura.song;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio271761_PlaylistManagerTest {
    /**
     * The manager's action prefix with its trailing dot; the status preferences file name is the
     * same string without the dot.
     */
    private static final String PREFIX = "com.music.nakamura.song.Audio271761.PlaylistManager.";
    private static final String EXTRA = "com.music.nakamura.song.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> replies = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Built only for its side effects: static state is reset and AsyncTasks go to its
        // executor.
        new AndroidHost();
        IntentFilter filter = new IntentFilter();
        // Unlike PlaylistRequest's filter this one includes PLAYLIST_SAVED, so replies from saves
        // are recorded too.
        for (String reply : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + reply);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent);
            }
        }, filter);
    }

    /**
     * Hands the intent to a new service as its worker thread would and returns the replies, each
     * as its action's last word, with the status where the reply carries one.
     */
    private List<String> handle(Audio271761_PlaylistManager service, Intent intent) {
        // Clearing first means only this intent's replies are returned.
        replies.clear();
        service.onHandleIntent(intent);
        // Replies are posted to the main looper, so it must idle before they appear in replies.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> got = new ArrayList<>();
        for (Intent reply : replies) {
            String status = reply.getStringExtra(EXTRA + "STATUS");
            // For example, a reply ending in "broadcast.ERROR" with STATUS "ERROR_SAVING" becomes
            // "ERROR ERROR_SAVING"; one without STATUS gives just the last word.
            got.add(reply.getAction().substring(reply.getAction().lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
        }
        return got;
    }

    private List<String> handle(Intent intent) {
        // A new service for each call, so nothing carries over between intents; the cancel test
        // passes its own instance to keep state.
        return handle(Robolectric.buildService(Audio271761_PlaylistManager.class).create().get(), intent);
    }

    private Intent action(String name) {
        return new Intent(PREFIX + "action." + name, null, app, Audio271761_PlaylistManager.class);
    }

    private Intent expandIntent(String fileName) {
        return action("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(EXTRA + "FILENAME", fileName)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * Every field is set away from its default, so a field lost in saving or loading shows up in
     * describe.
     */
    private static Playlist playlist() {
        Playlist playlist = new Playlist("list", "Songs");
        playlist.description = "Favourites";
        playlist.language = "ja";
        playlist.category = "pop";
        playlist.version = 3;
        playlist.items.add(new AudioItem("http://localhost/a.mp3", "A", "first", "audio/mpeg"));
        playlist.items.add(new AudioItem("http://localhost/b.mp3", "B", "second", "audio/mpeg"));
        return playlist;
    }

    private static String describe(Playlist playlist) {
        StringBuilder text = new StringBuilder(String.join("|", playlist.id, playlist.name, playlist.description,
                playlist.language, playlist.category, String.valueOf(playlist.version)));
        for (AudioItem item : playlist.items) {
            text.append("|").append(String.join(",", item.file, item.title, item.description, item.trackType));
        }
        return text.toString();
    }

    @Test
    public void saveWritesTheCurrentPlaylistAndRefusesAMissingName() {
        Audio271761_PlaylistManager.setCurrentPlaylist(playlist());
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), handle(action("SAVE").putExtra(EXTRA + "FILENAME", "list")));
        assertEquals(PlaylistStatus.SAVED, Audio271761_PlaylistManager.getStatus(app));

        // Without a FILENAME extra the save fails with ERROR_SAVING.
        assertEquals(Arrays.asList("ERROR ERROR_SAVING"), handle(action("SAVE")));
    }

    @Test
    public void loadGivesTheSavedPlaylistOrSaysWhyNot() throws Exception {
        Playlist saved = playlist();
        Audio271761_PlaylistManager.setCurrentPlaylist(saved);
        handle(action("SAVE").putExtra(EXTRA + "FILENAME", "list"));
        // Cleared so the following load must come from the file.
        Audio271761_PlaylistManager.setCurrentPlaylist(null);

        assertEquals(Arrays.asList("PLAYLIST_LOADED"), handle(Audio271761_PlaylistManager.createLoadIntent(app, "list")));
        assertEquals("list", replies.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals("list", replies.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, Audio271761_PlaylistManager.getStatus(app));
        assertEquals(describe(saved), describe(Audio271761_PlaylistManager.getCurrentPlaylist()));
        // A load also installs the very same object as AudioService.playlist.
        assertSame(Audio271761_PlaylistManager.getCurrentPlaylist(), AudioService.playlist);

        // A file that does not exist gives NOT_FOUND.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), handle(Audio271761_PlaylistManager.createLoadIntent(app, "none")));
        // Sleeping 5 ms makes the saved file older than the 1 ms MAX_AGE_MILLISECS below, so it is
        // STALE.
        Thread.sleep(5);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"),
                handle(action("LOAD").putExtra(EXTRA + "FILENAME", "list").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L)));
        // Three bytes that do not form a playlist make the load fail with ERROR_LOADING.
        try (FileOutputStream out = app.openFileOutput("broken", 0)) {
            out.write(new byte[] {1, 2, 3});
        }
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), handle(Audio271761_PlaylistManager.createLoadIntent(app, "broken")));
    }

    @Test
    public void expandBuildsTheTracksFromTheArraysAndSavesThem() {
        Playlist current = new Playlist("songs", "Songs");
        current.description = "All songs";
        Audio271761_PlaylistManager.setCurrentPlaylist(current);

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(expandIntent("songs")));
        Playlist expanded = Audio271761_PlaylistManager.getCurrentPlaylist();
        // Only id, name and description were set, so language and category are empty and version
        // is 0; the items come from the four arrays, index by index.
        assertEquals("songs|Songs|All songs|||0"
                + "|http://localhost:8080/music/first.mp3,First Song,The first track,audio/mpeg"
                + "|http://localhost:8080/music/second.mp3,Second Song,The second track,audio/mpeg"
                + "|http://localhost:8080/music/third.mp3,Third Song,The third track,audio/mpeg", describe(expanded));
        assertSame(expanded, AudioService.playlist);
        // The expansion also saved the file, so a load now finds it.
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), handle(Audio271761_PlaylistManager.createLoadIntent(app, "songs")));

        Audio271761_PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist, expansion fails.
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), handle(expandIntent("songs")));
    }

    @Test
    public void cancelEndsTheLoadOrExpansionThatFollows() {
        Audio271761_PlaylistManager.setCurrentPlaylist(playlist());
        handle(action("SAVE").putExtra(EXTRA + "FILENAME", "list"));
        Audio271761_PlaylistManager service = Robolectric.buildService(Audio271761_PlaylistManager.class).create().get();
        // Cancel goes through onStartCommand of the instance that then handles both intents; the
        // load and the expansion that follow both report a cancel.
        service.onStartCommand(action("CANCEL"), 0, 1);

        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), handle(service, Audio271761_PlaylistManager.createLoadIntent(app, "list")));
        assertEquals("ERROR CANCELLED_EXPANDING", handle(service, expandIntent("list")).get(0));
        // A cancelled expansion reply still carries the playlist id.
        assertEquals("list", replies.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
    }

    @Test
    public void cancelledPlaylistFileAndExpanderStopAndGiveNothing() throws Exception {
        Audio271761_PlaylistManager.setCurrentPlaylist(playlist());
        handle(action("SAVE").putExtra(EXTRA + "FILENAME", "list"));
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        // Set before load, the CANCELLED state is kept, and a playlist built from that file has no
        // items.
        file.state = Playlist.PlaylistFile.State.CANCELLED;
        file.load(app, "list");
        assertEquals(Playlist.PlaylistFile.State.CANCELLED, file.state);
        assertEquals(0, new Playlist(file, app).items.size());

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list", "Songs");
        expander.cancel();
        // An expander cancelled before expand gives a null playlist.
        assertNull(expander.expand(new String[] {"f"}, new String[] {"t"}, new String[] {"d"}, new String[] {"k"}).getPlaylist());
        assertEquals(Playlist.PlaylistExpander.State.CANCELLED, expander.state);
    }

    @Test
    public void statusCallsAnswerFromTheStoredStatus() {
        // Each row reads: stored status, then isExpanding, isLoadingOrExpanding and
        // isSavingOrExpanding; EXPANDING counts for all three.
        String[] expected = {"LOADING false true false", "EXPANDING true true true", "SAVING false false true", "SAVED false false false"};
        for (String row : expected) {
            String status = row.split(" ")[0];
            // Writes the status straight into the manager's preferences; commit is synchronous, so
            // the reads that follow see it.
            app.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), 0).edit().putString("STATUS", status).commit();
            assertEquals(row, Audio271761_PlaylistManager.getStatus(app) + " " + Audio271761_PlaylistManager.isExpanding(app)
                    + " " + Audio271761_PlaylistManager.isLoadingOrExpanding(app) + " " + Audio271761_PlaylistManager.isSavingOrExpanding(app));
        }
    }
}

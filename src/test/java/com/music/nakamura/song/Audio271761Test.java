/*
 * Drives the main activity through AndroidHost. launch builds the activity and settles every
 * service, and helpers read the shown titles, tap a row, read a text view and mark a URL as cached
 * in the shared cache service. The tests cover a first and a later launch, error broadcasts
 * reaching the status line, tags for a cached track, the download for an uncached one and a tag
 * read that fails.
 */
package com.music.nakamura.song;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio271761Test {
    /**
     * The first track's URL, used as its cache key.
     */
    private static final String FIRST = "http://localhost:8080/music/first.mp3";
    private AndroidHost host;

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost();
    }

    private Audio271761 launch() throws Exception {
        Audio271761 activity = Robolectric.buildActivity(Audio271761.class).setup().get();
        host.run();
        return activity;
    }

    private static List<String> shownTracks(Audio271761 activity) {
        ListView list = activity.findViewById(R.id.tracks);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            titles.add(list.getItemAtPosition(i).toString());
        }
        return titles;
    }

    private static void tap(Audio271761 activity, int position) {
        ListView list = activity.findViewById(R.id.tracks);
        // Builds the row view with getView to pass as the clicked view; the position also serves
        // as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static String text(Audio271761 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String cache(String key) throws Exception {
        // The file name is the key's hashCode in hex. No file is created, because the map only
        // needs a path and the metadata shadow is keyed by that path.
        String path = new File(host.app.getFilesDir(), Integer.toHexString(key.hashCode())).getPath();
        // Setting the path and the flag makes isCached true without running a download.
        host.cacheService.cacheMap.setFilePath(key, path);
        host.cacheService.setCacheFlag(key, true);
        return path;
    }

    @Test
    public void openingTheAppListsThePlaylistFromTheArraysThenFromItsFile() throws Exception {
        Audio271761 first = launch();
        List<String> titles = Arrays.asList("First Song", "Second Song", "Third Song");
        assertEquals(titles, shownTracks(first));
        // A first launch finds no file, so the playlist is expanded from the arrays and saved,
        // leaving SAVED.
        assertEquals(PlaylistStatus.SAVED, Audio271761_PlaylistManager.getStatus(first));
        assertTrue(first.getFileStreamPath(Audio271761.PLAYLIST_FILE).exists());
        // The activity's cache service uses the very map registered under CACHE_FILE.
        assertTrue(AudioCacheService.getCacheMap(Audio271761.CACHE_FILE) == first.cacheService.cacheMap);
        AspectRatioImageView artwork = first.findViewById(R.id.artwork);
        assertNotNull(artwork.getDrawable());

        // A new host keeps the saved file, so this launch loads it and reports FRESH.
        host = new AndroidHost();
        Audio271761 next = launch();
        assertEquals(titles, shownTracks(next));
        assertEquals(PlaylistStatus.FRESH, Audio271761_PlaylistManager.getStatus(next));
    }

    @Test
    public void aFailedPlaylistRequestShowsItsMessageButNotACancel() {
        // Each case pairs a STATUS with the status text expected: a cancel shows nothing and an
        // error shows its status name.
        String[][] cases = {{"CANCELLED_LOADING", ""}, {"ERROR_LOADING", "ERROR_LOADING"}, {"ERROR_EXPANDING", "ERROR_EXPANDING"}};
        for (String[] c : cases) {
            Audio271761 activity = Robolectric.buildActivity(Audio271761.class).setup().get();
            // Broadcasts the error directly without running the manager; the request the activity
            // started at setup receives it.
            LocalBroadcastManager.getInstance(activity).sendBroadcast(
                    new Intent(Audio271761_PlaylistManager.getActionPrefix() + "broadcast.ERROR")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.music.nakamura.song.PlaylistManager.extra.STATUS", c[0]));
            // Local broadcasts are delivered from the main looper, so it must idle before the text
            // changes.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(c[1], text(activity, R.id.status));
        }
    }

    @Test
    public void aCachedTrackShowsItsTagsAfterTheProgressDialog() throws Exception {
        Audio271761 activity = launch();
        String path = cache(FIRST);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Genre");

        tap(activity, 0);
        // Dialog 3 is shown while the tags are read, and the asserts below show it gone
        // afterwards, with dialog 2 holding the info.
        assertEquals(3, (int) shadowOf(activity).getLastShownDialogId());
        host.run();

        assertEquals(2, (int) shadowOf(activity).getLastShownDialogId());
        assertNull(shadowOf(activity).getDialogById(3));
        // Title, the three tags and the description are joined by newlines.
        String info = "First Song\nArtist\nAlbum\nGenre\nThe first track";
        assertEquals(info, text(activity, R.id.track_info));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.track_info).getVisibility());
        assertEquals(info, shadowOf((AlertDialog) shadowOf(activity).getDialogById(2)).getMessage().toString());

        // No metadata is added for this path, so all tags come back null, the request yields null
        // and only title and description are shown.
        cache("http://localhost:8080/music/second.mp3");
        tap(activity, 1);
        host.run();
        assertEquals("", activity.trackArtist + activity.trackAlbum + activity.trackGenre);
        assertEquals("Second Song\nThe second track", text(activity, R.id.track_info));
    }

    @Test
    public void aTrackNotCachedShowsTitleAndDescriptionAndStartsItsDownload() throws Exception {
        Audio271761 activity = launch();
        // An uncached track opens the info dialog at once with no progress dialog, and queues a
        // FileDownloader start.
        tap(activity, 2);

        assertEquals(2, (int) shadowOf(activity).getLastShownDialogId());
        assertEquals("Third Song\nThe third track", text(activity, R.id.track_info));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.track_info).getVisibility());
        Intent download = shadowOf(host.app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        // The downloader's extra key uses the com.music.sample namespace, not the song one.
        assertEquals("http://localhost:8080/music/third.mp3", download.getStringExtra("com.music.sample.song.extra.FROM_URI"));
    }

    @Test
    public void anUnreadableTrackClosesTheProgressDialogAndSaysSo() throws Exception {
        Audio271761 activity = launch();
        // Makes setDataSource throw for this path, which sends the read to onFailure and shows the
        // toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(cache(FIRST)), new IllegalArgumentException());

        tap(activity, 0);
        host.run();

        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}

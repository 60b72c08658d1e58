/*
 * Holds a track's artist, album and genre tags and reads them in the background. Request is an
 * AsyncTask that takes the path given to execute and extracts the three tags on a worker thread.
 * On the main thread it then calls either the callback or onFailure. The failed flag carries the
 * outcome from the worker thread to onPostExecute.
 */
package com.music.nakamura.song;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * The tags of a cached track, read with MediaMetadataRetriever.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String genre;

    /**
     * A null tag becomes an empty string, so a file with only an artist gives "" for album and
     * genre.
     */
    TrackInfo(String artist, String album, String genre) {
        this.artist = artist == null ? "" : artist;
        this.album = album == null ? "" : album;
        this.genre = genre == null ? "" : genre;
    }

    /**
     * Reads the tags of the file at path off the main thread. The callback gets them, or null when
     * the file holds none; a read that throws runs onFailure instead. A cancelled request reports
     * nothing.
     */
    static class Request extends AsyncTask<String, Void, TrackInfo> {
        private final TrackInfoCallback callback;
        private final Runnable onFailure;
        /**
         * Written on the worker thread in doInBackground and read on the main thread in
         * onPostExecute; volatile makes the write visible there.
         */
        private volatile boolean failed;

        Request(TrackInfoCallback callback, Runnable onFailure) {
            this.callback = callback;
            this.onFailure = onFailure;
        }

        @Override
        protected TrackInfo doInBackground(String... paths) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // Only the first path is read, and any further arguments are ignored.
                retriever.setDataSource(paths[0]);
                String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                // A file with none of the three tags yields null rather than an info of three
                // empty strings, and the callback receives that null.
                if (artist == null && album == null && genre == null) {
                    return null;
                }
                return new TrackInfo(artist, album, genre);
            }
            catch (RuntimeException e) {
                // Catches failures such as the IllegalArgumentException that setDataSource throws
                // for an unreadable path, which sends the result to onFailure.
                failed = true;
                return null;
            }
            finally {
                // Release runs whether or not the read succeeded, and its own exception is
                // swallowed so it cannot replace the result.
                try {
                    retriever.release();
                }
                catch (Exception e) {
                    // nothing was held
                }
            }
        }

        @Override
        protected void onPostExecute(TrackInfo info) {
            if (failed) {
                onFailure.run();
            }
            else {
                callback.onTrackInfo(info);
            }
        }
    }
}

/*
 * Models a playlist and two ways to produce one: PlaylistFile reads it from a private file, and
 * PlaylistExpander builds it from parallel arrays. Each helper has a volatile state that another
 * thread can set to CANCELLED. The helpers check it between tracks and never move out of
 * CANCELLED, so a cancelled build keeps a partial playlist while its state stays CANCELLED. The
 * second constructor copies a PlaylistFile's playlist into a new Playlist.
 */
package com.music.nakamura.song;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks. PlaylistFile reads and writes it as one of the app's private files, and
 * PlaylistExpander builds its tracks from string arrays.
 */
public class Playlist {
    public final String id;
    public final String name;
    public String description = "";
    public String language = "";
    public String category = "";
    public int version;
    /**
     * The list reference is final, but tracks are added to it after construction by the copy
     * constructor and by both builders.
     */
    public final List<AudioItem> items = new ArrayList<>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Needs a PlaylistFile that already holds a playlist. The track list is copied, but the
     * AudioItem objects are shared.
     */
    public Playlist(PlaylistFile file, Context context) {
        this(file.playlist.id, file.playlist.name);
        this.description = file.playlist.description;
        this.language = file.playlist.language;
        this.category = file.playlist.category;
        this.version = file.playlist.version;
        this.items.addAll(file.playlist.items);
    }

    /**
     * A playlist as stored: the write time, the playlist's fields, then its tracks. The same
     * format is written by write and read by load.
     */
    public static class PlaylistFile {
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * volatile, so a cancel set from another thread is seen by the reading thread.
         */
        public volatile State state = State.PENDING;
        /**
         * load sets it from the file, and write sets it to the current time.
         */
        public long timestamp;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the app's private file. A missing file throws FileNotFoundException; a read fault
         * sets FAILED and throws. A cancel stops the read between tracks.
         */
        public void load(Context context, String fileName) throws IOException {
            // The file is opened before the state changes, so a missing file throws
            // FileNotFoundException with the state still PENDING.
            InputStream input = context.openFileInput(fileName);
            // A cancel set before loading is kept rather than overwritten with RUNNING.
            if (!isCancelled()) {
                this.state = State.RUNNING;
            }
            try (DataInputStream stream = new DataInputStream(new BufferedInputStream(input))) {
                this.timestamp = stream.readLong();
                // The id is read before the name, matching the order write uses.
                Playlist read = new Playlist(stream.readUTF(), stream.readUTF());
                read.description = stream.readUTF();
                read.language = stream.readUTF();
                read.category = stream.readUTF();
                read.version = stream.readInt();
                // A cancel stops adding tracks. The rest of the file is left unread, and the
                // playlist keeps the tracks read so far.
                for (int count = stream.readInt(); count > 0 && !isCancelled(); count--) {
                    read.items.add(new AudioItem(stream.readUTF(), stream.readUTF(), stream.readUTF(), stream.readUTF()));
                }
                // Stored even when cancelled, so a cancelled load still holds a partial playlist.
                this.playlist = read;
                if (!isCancelled()) {
                    this.state = State.DONE;
                }
            }
            catch (IOException e) {
                // Overwrites any state, CANCELLED included, before the exception is rethrown.
                this.state = State.FAILED;
                throw e;
            }
        }

        public void write(DataOutputStream stream) throws IOException {
            // Every write stamps the current time, so the stored timestamp is the save time.
            this.timestamp = System.currentTimeMillis();
            stream.writeLong(this.timestamp);
            stream.writeUTF(this.playlist.id);
            stream.writeUTF(this.playlist.name);
            stream.writeUTF(this.playlist.description);
            stream.writeUTF(this.playlist.language);
            stream.writeUTF(this.playlist.category);
            stream.writeInt(this.playlist.version);
            // The count comes before the tracks, and load uses it to know how many four-string
            // groups follow.
            stream.writeInt(this.playlist.items.size());
            for (AudioItem item : this.playlist.items) {
                // Each track is four UTF strings, in the order load passes them to AudioItem:
                // file, title, description, type.
                stream.writeUTF(item.file);
                stream.writeUTF(item.title);
                stream.writeUTF(item.description);
                stream.writeUTF(item.trackType);
            }
        }

        public boolean isCancelled() {
            return this.state == State.CANCELLED;
        }
    }

    /**
     * Builds a playlist with the given id, name and fields whose tracks come from four parallel
     * arrays, in array order.
     */
    public static class PlaylistExpander {
        public enum State { PENDING, RUNNING, DONE, CANCELLED }

        public final String id;
        public final String name;
        public String description = "";
        public String language = "";
        public String category = "";
        public int version;
        public volatile State state = State.PENDING;
        private Playlist playlist;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Returns this so getPlaylist can be chained.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (!isCancelled()) {
                this.state = State.RUNNING;
            }
            Playlist expanded = new Playlist(this.id, this.name);
            expanded.description = this.description;
            expanded.language = this.language;
            expanded.category = this.category;
            expanded.version = this.version;
            // titles, descriptions and trackTypes must each be at least as long as files. A
            // shorter one throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                expanded.items.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            // Kept even when cancelled, although getPlaylist then returns null.
            this.playlist = expanded;
            if (!isCancelled()) {
                this.state = State.DONE;
            }
            return this;
        }

        /**
         * Null before expand and once cancelled.
         */
        public Playlist getPlaylist() {
            return isCancelled() ? null : this.playlist;
        }

        public void cancel() {
            // No method moves the state out of CANCELLED once it is set.
            this.state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return this.state == State.CANCELLED;
        }
    }
}

/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * and handles CANCEL on the main thread in onStartCommand. Every step writes a PlaylistStatus into
 * private shared preferences, so other components can poll progress through the static getStatus
 * helpers. Results and errors go out as local broadcasts. A loaded or expanded playlist is kept in
 * a static field, which EXPAND and SAVE read, so those actions need an earlier successful LOAD or
 * setCurrentPlaylist. Volatile fields carry cancellation between the main thread and the worker
 * thread.
 */
package com.music.nakamura.song;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio271761_PlaylistManager extends IntentService {
    /**
     * Assigned in onCreate; every broadcast path relies on it being set before any intent is
     * handled.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last persisted status; sendError and the not-loaded broadcast report
     * its name.
     */
    private volatile PlaylistStatus status;
    /**
     * Static, so it outlives this service instance within the process and is shared by every
     * instance.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only by onStartCommand on CANCEL and read by the worker between steps.
     */
    private volatile boolean cancelled;
    /**
     * Held in fields so that onStartCommand and onDestroy can mark or cancel the job the worker is
     * running.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * The name labels the worker thread; the status starts as UNKNOWN until the first action sets
     * it.
     */
    public Audio271761_PlaylistManager() {
        super("Audio271761_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.music.nakamura.song.Audio271761.PlaylistManager.action.LOAD", null, context, Audio271761_PlaylistManager.class);
        intent.putExtra("com.music.nakamura.song.PlaylistManager.extra.FILENAME", fileName);
        // A max age of 0 turns off the staleness check in loadPlaylist; without this extra,
        // onHandleIntent would default to one day.
        intent.putExtra("com.music.nakamura.song.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null without changing the status when the file load is cancelled or ends FAILED,
     * leaving the caller's LOADING status in place.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        this.playlistFile = new Playlist.PlaylistFile();
        try {
            // The clock is read before loading, so age is load-start time minus the file's
            // timestamp.
            long age = System.currentTimeMillis();
            this.playlistFile.load(this, fileName);
            if (!this.playlistFile.isCancelled()
                    && this.playlistFile.state != Playlist.PlaylistFile.State.FAILED) {
                age -= this.playlistFile.timestamp;
                // Example: with maxAge one day and a timestamp two days old, age exceeds maxAge,
                // giving STALE and null. A timestamp in the future makes age negative and is also
                // treated as stale.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = new Playlist(this.playlistFile, this);
                this.setStatus(PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent broadcasts the result.
                AudioService.playlistLoaded(playlist);
            }

            return playlist;
        }
        catch (FileNotFoundException e) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
            return playlist;
        }
        catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            return playlist;
        }
    }

    /**
     * commit writes synchronously, so a getStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = this.getSharedPreferences("com.music.nakamura.song.Audio271761.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio271761_PlaylistManager.currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist or a null or empty file name skips the write and falls through to
        // ERROR_SAVING.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.playlistFile = new Playlist.PlaylistFile(playlist);
            try {
                this.playlistFile.state = Playlist.PlaylistFile.State.RUNNING;
                DataOutputStream stream = null;
                try {
                    stream = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(fileName, Context.MODE_PRIVATE)));
                    this.playlistFile.write(stream);
                    // DONE is set only after write returns normally.
                    this.playlistFile.state = Playlist.PlaylistFile.State.DONE;
                }
                catch (IOException e) {
                    this.playlistFile.state = Playlist.PlaylistFile.State.FAILED;
                    // Rethrown so the outer catch sends the flow to the ERROR_SAVING path.
                    throw e;
                }
                finally {
                    // Flush sits in a try with close in finally, so the stream is closed even if
                    // flushing throws; either exception also reaches the outer catch.
                    if (stream != null) {
                        try {
                            stream.flush();
                        }
                        finally {
                            stream.close();
                        }
                    }
                }

                this.setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.music.nakamura.song.Audio271761.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.music.nakamura.song.PlaylistManager.extra.FILENAME", fileName);
                this.broadcastManager.sendBroadcast(intent);
                // Returning here keeps the success path from reaching the error status below.
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached on invalid arguments or any IOException from opening, writing, flushing or
        // closing.
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.sendError(fileName, null);
    }

    /**
     * The current status name lets receivers tell the kinds of error apart; the file name and
     * playlist id are added only when non-null.
     */
    private void sendError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.music.nakamura.song.Audio271761.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.nakamura.song.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.music.nakamura.song.PlaylistManager.extra.FILENAME", fileName);
        }

        if (playlistId != null) {
            intent.putExtra("com.music.nakamura.song.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reads the same preferences file that setStatus writes, and returns UNKNOWN when nothing has
     * been stored. A stored name that matches no constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = wrapper.getSharedPreferences("com.music.nakamura.song.Audio271761.PlaylistManager", Context.MODE_PRIVATE);
        if ((preferences != null) && (preferences.contains("STATUS"))) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix() {
        return "com.music.nakamura.song.Audio271761.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return Audio271761_PlaylistManager.currentPlaylist;
    }

    /**
     * Like the helpers below, this checks the persisted status rather than the instance field, so
     * it works without a reference to the service.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return Audio271761_PlaylistManager.getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = Audio271761_PlaylistManager.getStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = Audio271761_PlaylistManager.getStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The framework runs onCreate before any onStartCommand or onHandleIntent.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a pending or running load is marked
        // cancelled.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.playlistFile != null) {
                if ((this.playlistFile.state == Playlist.PlaylistFile.State.PENDING)
                        || (this.playlistFile.state == Playlist.PlaylistFile.State.RUNNING)) {
                    this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
                }
            }
        }

        if ((this.expander != null) && ((this.expander.state == Playlist.PlaylistExpander.State.PENDING)
                || (this.expander.state == Playlist.PlaylistExpander.State.RUNNING))) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each action returns once handled, so one intent runs exactly one branch.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.music.nakamura.song.Audio271761.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.music.nakamura.song.PlaylistManager.extra.FILENAME");
                // The default of one day applies only when the extra is absent; createLoadIntent
                // always sends 0.
                long maxAge = intent.getLongExtra("com.music.nakamura.song.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if ((fileName != null) && !("".equals(fileName))) {
                    Playlist playlist = this.loadPlaylist(fileName, maxAge);
                    // Any of the three cancellation signals turns the result into a
                    // CANCELLED_LOADING error instead of a loaded or not-loaded broadcast.
                    if (!this.cancelled && ((this.playlistFile == null) || !this.playlistFile.isCancelled())
                            && ((this.expander == null) || !this.expander.isCancelled())) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.music.nakamura.song.Audio271761.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist changes only on a successful load.
                            Audio271761_PlaylistManager.currentPlaylist = playlist;
                            loadedIntent.putExtra("com.music.nakamura.song.PlaylistManager.extra.FILENAME", fileName);
                            loadedIntent.putExtra("com.music.nakamura.song.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(loadedIntent);
                        }
                        else {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction("com.music.nakamura.song.Audio271761.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is STALE, NOT_FOUND or ERROR_LOADING, or it is still
                            // LOADING when the file ended FAILED.
                            notLoadedIntent.putExtra("com.music.nakamura.song.PlaylistManager.extra.STATUS", this.status.name());
                            notLoadedIntent.putExtra("com.music.nakamura.song.PlaylistManager.extra.FILENAME", fileName);
                            this.broadcastManager.sendBroadcast(notLoadedIntent);
                        }

                        return;
                    }

                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.sendError(fileName, null);
                    return;
                }

                // Reached when the file name extra is null or empty.
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.sendError(fileName, null);
                return;
            }

            if ("com.music.nakamura.song.Audio271761.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist current = Audio271761_PlaylistManager.currentPlaylist;
                if (current != null) {
                    String playlistId = current.id;
                    Playlist expanded = null;
                    // Missing extras default to 0. The extras must name real string arrays,
                    // because getStringArray throws Resources.NotFoundException for an unknown id
                    // and nothing here catches it.
                    int filesResId = intent.getIntExtra("com.music.nakamura.song.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.music.nakamura.song.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.music.nakamura.song.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.music.nakamura.song.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.music.nakamura.song.PlaylistManager.extra.FILENAME");
                    // A null file name passes the empty-string check, and savePlaylist then
                    // reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.music.nakamura.song.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.sendError(null, current.id);
                        return;
                    }

                    Resources resources = this.getResources();
                    if (resources != null) {
                        // Stored in the field before expand runs, so a CANCEL or onDestroy
                        // arriving mid-expansion can cancel it.
                        this.expander = new Playlist.PlaylistExpander(current.id, current.name);
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        this.expander.description = current.description;
                        this.expander.language = current.language;
                        this.expander.category = current.category;
                        this.expander.version = current.version;
                        expanded = this.expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                    }

                    // Checked even when expand returned a playlist, so a cancelled expansion is
                    // never published.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.sendError(null, playlistId);
                        return;
                    }

                    if (expanded != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist, which then replaces the static
                        // playlist.
                        AudioService.playlistExpanded(expanded);
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.music.nakamura.song.Audio271761.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio271761_PlaylistManager.currentPlaylist = expanded;
                        expandedIntent.putExtra("com.music.nakamura.song.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        this.broadcastManager.sendBroadcast(expandedIntent);

                        // Saving runs only when requested; savePlaylist sets SAVING itself and
                        // sends its own success or error broadcast.
                        if (!saveAfterExpanding) {
                            return;
                        }

                        this.savePlaylist(expanded, fileName);
                        return;
                    }

                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.sendError(null, playlistId);
                    return;
                }

                // Reached when no playlist has been loaded or set.
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.sendError(null, null);
                return;
            }

            if ("com.music.nakamura.song.Audio271761.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // A null static playlist makes savePlaylist report ERROR_SAVING.
                this.savePlaylist(Audio271761_PlaylistManager.currentPlaylist, intent.getStringExtra("com.music.nakamura.song.PlaylistManager.extra.FILENAME"));
                return;
            }

            if ("com.music.nakamura.song.Audio271761.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as CANCEL is delivered, not after queued work, so it can
        // interrupt the job in progress through the volatile fields. The intent is still passed to
        // super and later reaches the no-op CANCEL branch.
        if ((intent != null) && ("com.music.nakamura.song.Audio271761.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.playlistFile != null) {
                this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
            }

            if (this.expander != null) {
                this.expander.cancel();
            }

            this.stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}

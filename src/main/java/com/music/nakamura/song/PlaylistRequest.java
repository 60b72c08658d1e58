/*
 * Runs one playlist request over local broadcasts. start registers this receiver for the manager's
 * replies and then starts a load of item.file. onReceive answers a not-loaded reply by starting an
 * expansion and staying registered, so the reply that follows also comes here. Any other reply
 * unregisters the receiver, goes to the listener and then runs done. On success the result is read
 * from the manager's static current playlist, and each instance is meant for a single start.
 */
package com.music.nakamura.song;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Asks Audio271761_PlaylistManager for the playlist that an AudioItem names: its file is the
 * playlist file and its title the playlist's name. A saved playlist is loaded; one that is not
 * loaded is made current, expanded from the track arrays and saved. The outcome goes to the
 * listener, then the done runnable runs.
 */
public class PlaylistRequest extends BroadcastReceiver {

    /**
     * LocalBroadcastManager delivers to onReceive on the main thread, so both callbacks run there.
     */
    public interface ResultListener {
        void onResult(PlaylistResult result);

        /**
         * code is -2 for a cancelled request, -3 for a failed expansion and -1 for the rest.
         */
        void onError(String message, int code);
    }

    /**
     * Extra keys must match the manager's names exactly; the manager tests build them from the
     * same string.
     */
    private static final String EXTRA = "com.music.nakamura.song.PlaylistManager.extra.";
    private final Context context;
    private final AudioItem item;
    private final ResultListener listener;
    private final Runnable done;
    /**
     * Computed once at construction and used both to build the filter and to strip incoming
     * actions back to their last word.
     */
    private final String broadcastPrefix = Audio271761_PlaylistManager.getActionPrefix() + "broadcast.";

    public PlaylistRequest(Context context, AudioItem item, ResultListener listener, Runnable done) {
        this.context = context;
        this.item = item;
        this.listener = listener;
        this.done = done;
    }

    public void start() {
        // PLAYLIST_SAVED is not in the filter, so after an expansion that also saves, the EXPANDED
        // reply is the one that ends the request.
        IntentFilter filter = new IntentFilter(broadcastPrefix + "PLAYLIST_LOADED");
        filter.addAction(broadcastPrefix + "PLAYLIST_NOT_LOADED");
        filter.addAction(broadcastPrefix + "PLAYLIST_EXPANDED");
        filter.addAction(broadcastPrefix + "ERROR");
        // Replies carry CATEGORY_DEFAULT, and a filter must hold every category of an intent for
        // it to match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
        context.startService(Audio271761_PlaylistManager.createLoadIntent(context, item.file));
    }

    @Override
    public void onReceive(Context receiverContext, Intent intent) {
        // Strips the prefix, so an action of broadcastPrefix + "ERROR" leaves "ERROR".
        String action = intent.getAction().substring(broadcastPrefix.length());
        if ("PLAYLIST_NOT_LOADED".equals(action)) {
            // Must be set before EXPAND, because the manager expands the current playlist; with
            // none current it answers ERROR_EXPANDING.
            Audio271761_PlaylistManager.setCurrentPlaylist(new Playlist(item.file, item.title));
            Intent expand = new Intent(Audio271761_PlaylistManager.getActionPrefix() + "action.EXPAND", null, context, Audio271761_PlaylistManager.class);
            expand.putExtra(EXTRA + "FILES_RES_ID", R.array.track_files);
            expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles);
            expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions);
            expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types);
            expand.putExtra(EXTRA + "FILENAME", item.file);
            expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
            context.startService(expand);
            // Returns still registered so that the EXPANDED or ERROR reply reaches this request.
            return;
        }
        // Unregistering before the callbacks means each request reports exactly once, even if more
        // replies are broadcast later.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        if ("ERROR".equals(action)) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // For example, "CANCELLED_LOADING" gives -2, "ERROR_EXPANDING" gives -3 and
            // "ERROR_LOADING" gives -1.
            int code = status.startsWith("CANCELLED_") ? -2 : "ERROR_EXPANDING".equals(status) ? -3 : -1;
            listener.onError(status, code);
        }
        else {
            // LOADED and EXPANDED both end here; either way the manager has by then made the
            // playlist current.
            listener.onResult(new PlaylistResult(Audio271761_PlaylistManager.getCurrentPlaylist()));
        }
        // Runs after either outcome, and always after the listener.
        done.run();
    }
}

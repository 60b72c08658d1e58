/*
 * Runs one HTTP download per intent on the IntentService worker thread and reports each step by
 * local broadcast. The response code and content type are checked before anything is written. The
 * body is then copied into the target file in chunks of up to 8 KB, with a progress report after
 * each chunk. onDestroy sets the stopped flag, which the copy loop checks before each read, so
 * stopping the service ends the transfer at a chunk boundary. The connection is disconnected in
 * the finally block whatever the outcome.
 */
package com.music.nakamura.song;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, asking for ACCEPT_HEADER and refusing the
 * UNACCEPTABLE_MIME_TYPES. It broadcasts DOWNLOADING, PROGRESS and DOWNLOADED, or ERROR with
 * ERROR_MESSAGE; stopping the service cancels the download, removes the partial file and
 * broadcasts CANCELLED. Every broadcast carries the start intent's extras.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.music.sample.song.extra.";
    /**
     * Written by onDestroy and read by the worker loop, so it is volatile.
     */
    private volatile boolean stopped;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        // Set before super.onDestroy, so the loop sees the stop as early as possible.
        stopped = true;
        super.onDestroy();
    }

    /**
     * Every event carries the start intent's extras, so receivers can match replies to the
     * request.
     */
    private Intent reply(Intent start, String event) {
        Intent reply = new Intent("com.music.sample.song.FileDownloader.broadcast." + event);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(start);
        return reply;
    }

    private void send(Intent reply) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        HttpURLConnection connection = null;
        // Marks whether the target file may have been opened. The catch block depends on it.
        boolean writing = false;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            // Without ACCEPT_HEADER, no Accept header is set.
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any status other than 200 OK, such as 206 or 404, ends in ERROR, with the code and
            // message as the error text.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable content type " + type);
            }
            // An unknown length of -1 becomes 0, so a TOTAL_BYTES of 0 means the size is not
            // known.
            long total = Math.max(connection.getContentLengthLong(), 0L);
            // Sent only after both checks pass, so a refused response never reports DOWNLOADING.
            send(reply(intent, "DOWNLOADING"));
            long done = 0;
            writing = true;
            try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // stopped is checked before each read, so a stop ends the copy at the next chunk.
                // A read that is already blocking is not interrupted.
                for (int read; !stopped && (read = input.read(buffer)) != -1; ) {
                    output.write(buffer, 0, read);
                    done += read;
                    // One PROGRESS broadcast per chunk. Example: with full 8192-byte reads, a
                    // 20000-byte body reports 8192, 16384 and 20000.
                    send(reply(intent, "PROGRESS")
                            .putExtra(EXTRA + "PROGRESS_BYTES", done)
                            .putExtra(EXTRA + "TOTAL_BYTES", total));
                }
            }
            // A stop during the copy leaves a partial file, which is removed before CANCELLED is
            // sent.
            if (stopped) {
                file.delete();
                send(reply(intent, "CANCELLED"));
            }
            else {
                send(reply(intent, "DOWNLOADED"));
            }
        }
        catch (IOException e) {
            // A failure before writing began leaves any existing file at TO_PATH untouched.
            if (writing) {
                file.delete();
            }
            // ERROR_MESSAGE carries the exception's message, which can be null.
            send(reply(intent, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}

/*
 * Each intent is one HTTP GET of FROM_URI, run on the IntentService worker thread, so downloads
 * happen one at a time in arrival order. The service broadcasts DOWNLOADING, then checks the
 * status code and the MIME type. It streams the body into TO_PATH plus .part, broadcasting
 * PROGRESS after each chunk, and renames that file into place before broadcasting DOWNLOADED. Any
 * rejection or IOException ends with one ERROR broadcast that carries a message.
 */
package com.Mp3.AlGazaliSamudraCintaDHFull;

import static android.content.Intent.CATEGORY_DEFAULT;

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

/**
 * Downloads FROM_URI over HTTP to TO_PATH, through a temporary file so that no partial file is
 * left at TO_PATH. Each broadcast carries the start intent's extras back.
 */
public class FileDownloader extends IntentService {

    private static final String INTENT_PREFIX = "com.Mp3.AlGazaliSamudraCintaDHFull.";

    private static final String EXTRA_PREFIX = INTENT_PREFIX + "extra.";
    private static final String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";
    private static final String EXTRA_TO_PATH = EXTRA_PREFIX + "TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = EXTRA_PREFIX + "ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = EXTRA_PREFIX + "PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = EXTRA_PREFIX + "TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    private static final String BROADCAST_PREFIX = INTENT_PREFIX + "FileDownloader.broadcast.";
    private static final String BROADCAST_DOWNLOADING = BROADCAST_PREFIX + "DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED = BROADCAST_PREFIX + "DOWNLOADED";
    private static final String BROADCAST_PROGRESS = BROADCAST_PREFIX + "PROGRESS";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    @Override protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        File file = new File(intent.getStringExtra(EXTRA_TO_PATH));
        // Example: for TO_PATH /x/a.mp3, the bytes go to /x/a.mp3.part until the rename.
        File partFile = new File(file.getPath() + ".part");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Sent before connecting, so receivers learn of the attempt even when the connection then
        // fails.
        broadcast(intent, BROADCAST_DOWNLOADING);
        HttpURLConnection connection = null;
        try {
            // A malformed URI throws MalformedURLException, which is an IOException, so it ends in
            // the catch below with an ERROR broadcast.
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // getResponseCode sends the request and reads the status line, so the checks below see
            // the server's answer before any body is read.
            int responseCode = connection.getResponseCode();
            String mimeType = connection.getContentType();
            // Parameters are dropped, so audio/mpeg; charset=x becomes audio/mpeg. A missing
            // Content-Type becomes the empty string, which the unacceptable list may contain to
            // reject such responses.
            mimeType = (mimeType != null ? mimeType.split(";")[0].trim() : "");
            // Integer division keeps only the first digit: 404 / 100 is 4, an error, while 200 and
            // 206 both give 2 and pass.
            if (responseCode / 100 != 2) {
                broadcastError(intent, "HTTP " + responseCode + " " + connection.getResponseMessage());
            }
            else if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                // Both rejections write no file and throw nothing, so the catch and its .part
                // cleanup do not run.
                broadcastError(intent, "Unacceptable MIME type " + mimeType);
            }
            else {
                // getContentLength returns -1 when the length is unknown, and receivers get that
                // value as TOTAL_BYTES.
                long totalBytes = connection.getContentLength();
                long progressBytes = 0;
                try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(partFile)) {
                    byte[] buffer = new byte[65536];
                    // read returns -1 at the end of the stream, which ends the loop. Each pass
                    // writes at most 64 KiB and sends the running total, for example 65536 and
                    // then 131072 for two full chunks.
                    for (int count; (count = input.read(buffer)) > 0; ) {
                        output.write(buffer, 0, count);
                        progressBytes += count;
                        Intent progress = broadcastIntent(intent, BROADCAST_PROGRESS);
                        progress.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                        progress.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
                // The streams are closed by this point, so every byte is on disk before the
                // rename. A failed rename becomes an IOException, handled below.
                if ( ! partFile.renameTo(file)) {
                    throw new IOException("Unable to rename " + partFile + " to " + file);
                }
                broadcast(intent, BROADCAST_DOWNLOADED);
            }
        }
        catch (IOException cause) {
            // Removes whatever part was written; the file at TO_PATH itself is not touched.
            partFile.delete();
            broadcastError(intent, cause.toString());
        }
        finally {
            if (connection != null) {
                // Runs on every path, including the two early rejections.
                connection.disconnect();
            }
        }
    }

    /**
     * Every broadcast carries all of the start intent's extras, so receivers can tell which
     * download it concerns from FROM_URI and TO_PATH.
     */
    private Intent broadcastIntent(Intent startIntent, String action) {
        Intent intent = new Intent(action);
        intent.addCategory(CATEGORY_DEFAULT);
        intent.putExtras(startIntent);
        return intent;
    }

    private void broadcast(Intent startIntent, String action) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent(startIntent, action));
    }

    private void broadcastError(Intent startIntent, String errorMessage) {
        Intent intent = broadcastIntent(startIntent, BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}

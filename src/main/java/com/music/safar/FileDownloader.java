/*
 * Downloads in the background: each start intent fetches one URI into a ".part" file beside the
 * target and renames it into place only when the body is complete. Intents are handled one at a
 * time on the worker thread, while a CANCEL is acted on at once on the main thread in
 * onStartCommand. The two threads share current, connection and cancelled under this object's
 * lock. Every download ends in DOWNLOADED, CANCELLED or ERROR, and DOWNLOADING is sent first once
 * the response is accepted.
 */
package com.music.safar;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads one file at a time, off the main thread, and tells of each step by broadcast. A
 * CANCEL is handled as it arrives, so it does not wait behind the download that it stops.
 */
public class FileDownloader extends IntentService {
    private static final String CANCEL = "com.music.safar.FileDownloader.action.CANCEL";

    /**
     * The online URI of the transfer in progress and its connection, null between transfers
     */
    private String current;
    private HttpURLConnection connection;
    /**
     * Volatile because the main thread sets it while the worker's copy loop reads it.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (CANCEL.equals(intent.getAction())) {
            String onlineUri = intent.getStringExtra("com.music.safar.extra.FROM_URI");
            synchronized (this) {
                // A CANCEL for another URI, or one that arrives between transfers, does nothing
                // and is not kept for a later download.
                if (onlineUri != null && onlineUri.equals(current)) {
                    cancelled = true;
                    // Disconnecting can make a read that is blocked on the network fail, so the
                    // worker stops without waiting for more data.
                    connection.disconnect();
                }
            }
        }
        // The CANCEL is queued too, and skipped there, so the service stops once the queue is empty
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (CANCEL.equals(intent.getAction())) return;

        String fromUri = intent.getStringExtra("com.music.safar.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.music.safar.extra.TO_PATH");
        ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.music.safar.extra.UNACCEPTABLE_MIME_TYPES");
        File target = new File(toPath);
        File temp = new File(AudioCacheMap.tempPath(toPath));
        try {
            // An existing target is replaced only when OVERWRITE is true; otherwise the download
            // ends in ERROR without a request.
            if (target.exists() && !intent.getBooleanExtra("com.music.safar.extra.OVERWRITE", false)) {
                throw new IOException("File exists: " + toPath);
            }
            HttpURLConnection c = (HttpURLConnection) new URL(fromUri).openConnection();
            // Published before the first network call, so a cancel during connect or the wait for
            // the response can disconnect it.
            synchronized (this) {
                current = fromUri;
                connection = c;
                cancelled = false;
            }
            c.setRequestProperty("Accept", intent.getStringExtra("com.music.safar.extra.ACCEPT_HEADER"));
            int code = c.getResponseCode();
            // Any status of 400 or above, such as 404, ends in ERROR.
            if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
                throw new IOException("HTTP " + code + " for " + fromUri);
            }
            String type = c.getContentType();
            // Only the media type is compared: "text/html; charset=utf-8" becomes "text/html".
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                throw new IOException("Unacceptable content type " + type + " for " + fromUri);
            }

            Intent downloading = broadcast("DOWNLOADING", fromUri);
            downloading.putExtra("com.music.safar.extra.TO_PATH", toPath);
            sendBroadcast(downloading);

            InputStream in = c.getInputStream();
            try (OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int n;
                // The flag is checked before each read of up to 8192 bytes; a disconnect may
                // instead make the read throw, which the catch handles with cancelled set.
                while (!cancelled && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            if (cancelled) throw new IOException("Cancelled");
            // The target appears only once the whole body is written, so a partial file never sits
            // at toPath.
            if (!temp.renameTo(target)) {
                throw new IOException("Could not move " + temp + " to " + toPath);
            }

            Intent downloaded = broadcast("DOWNLOADED", fromUri);
            downloaded.putExtra("com.music.safar.extra.TO_PATH", toPath);
            downloaded.putExtra("com.music.safar.extra.AUTOPLAY", intent.getBooleanExtra("com.music.safar.extra.AUTOPLAY", false));
            sendBroadcast(downloaded);
        } catch (IOException | RuntimeException e) {
            temp.delete();
            // Any failure after a cancel is reported as CANCELLED, whatever the exception was, and
            // the partial file is removed either way.
            if (cancelled) {
                sendBroadcast(broadcast("CANCELLED", fromUri));
            } else {
                Intent error = broadcast("ERROR", fromUri);
                // A message-less exception yields the text "null" rather than a null extra.
                error.putExtra("com.music.safar.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
                sendBroadcast(error);
            }
        } finally {
            synchronized (this) {
                // Runs for every outcome, so the next queued intent starts clean and a late CANCEL
                // for this URI finds no current transfer.
                if (connection != null) connection.disconnect();
                current = null;
                connection = null;
                cancelled = false;
            }
        }
    }

    private static Intent broadcast(String name, String fromUri) {
        Intent i = new Intent("com.music.safar.FileDownloader.broadcast." + name);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.music.safar.extra.FROM_URI", fromUri);
        return i;
    }
}

/*
 * Mirrors download progress from the downloader service into the owning AudioCacheService's cache
 * map and re-broadcasts it under the cache's own actions. Every branch requires a non-empty source
 * URI that the cache map already tracks, and any other broadcast is ignored. DOWNLOADING and
 * DOWNLOADED are re-announced with the target path. CANCELLED only records the status, and ERROR
 * records it and announces an error.
 */
package com.music.safar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("com.music.safar.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            String onlineUri = intent.getStringExtra("com.music.safar.extra.FROM_URI");

            if (onlineUri != null && onlineUri.length() > 0) {
                if (this.service.cache.isTracked(onlineUri)) {
                    String path = intent.getStringExtra("com.music.safar.extra.TO_PATH");
                    this.service.cache.setStatus(onlineUri, CacheStatus.DOWNLOADING);
                    this.service.broadcastDownloading(onlineUri, path);
                }
            }
        }

        // This test starts a fresh chain, so a DOWNLOADING action also reaches the else below.
        // There it matches neither CANCELLED nor ERROR, and nothing more happens.
        if ("com.music.safar.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            String onlineUri = intent.getStringExtra("com.music.safar.extra.FROM_URI");

            if (onlineUri != null && onlineUri.length() > 0) {
                if (this.service.cache.isTracked(onlineUri)) {
                    String path = intent.getStringExtra("com.music.safar.extra.TO_PATH");
                    // The item is marked retained before its status is set to DOWNLOADED, and both
                    // happen before the broadcast, so listeners see the final state.
                    this.service.cache.setRetained(onlineUri, true);
                    this.service.cache.setStatus(onlineUri, CacheStatus.DOWNLOADED);

                    // The autoplay flag is passed through from the downloader's broadcast and
                    // defaults to false when it is absent.
                    boolean autoplay = intent.getBooleanExtra("com.music.safar.extra.AUTOPLAY", false);

                    this.service.broadcastDownloaded(onlineUri, path, autoplay);
                }
            }
        } else {
            if ("com.music.safar.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String onlineUri = intent.getStringExtra("com.music.safar.extra.FROM_URI");

                if (onlineUri != null && onlineUri.length() > 0) {
                    if (this.service.cache.isTracked(onlineUri)) {
                        this.service.cache.setStatus(onlineUri, CacheStatus.CANCELLED);
                    }
                }
            } else if ("com.music.safar.FileDownloader.broadcast.ERROR".equals(action)) {
                String onlineUri = intent.getStringExtra("com.music.safar.extra.FROM_URI");

                if (onlineUri != null && onlineUri.length() > 0) {
                    if (this.service.cache.isTracked(onlineUri)) {
                        this.service.cache.setStatus(onlineUri, CacheStatus.ERROR);
                        String errorMessage = intent.getStringExtra("com.music.safar.extra.ERROR_MESSAGE");

                        // With a non-empty message, broadcastErrorFile puts that message in the
                        // FILE extra; otherwise the error broadcast carries an empty FILE.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            this.service.broadcastErrorFile(errorMessage);
                        } else {
                            this.service.broadcastError();
                        }
                    }
                }
            }
        }
    }
}

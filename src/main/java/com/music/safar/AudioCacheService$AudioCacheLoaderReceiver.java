/*
 * Applies results from the cache-loader service to the owning AudioCacheService. Each broadcast is
 * acted on only when its filename equals the service's loadingFile, so results for any other file
 * are dropped. A LOADED result swaps in the received cache map and announces it, while CANCELLED
 * and ERROR only announce and clear the loading state.
 */
package com.music.safar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("com.music.safar.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String filename = intent.getStringExtra("com.music.safar.extra.FILENAME");

            // A result for "b.dat" that arrives while loadingFile is "a.dat" is ignored, and
            // loading and loadingFile stay as they are.
            if (filename != null && filename.equals(this.service.loadingFile)) {
                this.service.loadedFile = filename;
                this.service.cache = intent.getParcelableExtra("com.music.safar.extra.AUDIO_CACHE");
                // A deferred request for the same file is now satisfied, so it is dropped.
                if (filename.equals(this.service.pendingLoad)) {
                    this.service.pendingLoad = "";
                }
                this.service.cache.setListener(new LoadedCacheObserver(this));
                this.service.broadcastLoaded(filename);
                // The loading state is cleared only after the LOADED broadcast has been sent.
                this.service.loading = false;
                this.service.loadingFile = "";
            }
        } else if ("com.music.safar.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            String filename = intent.getStringExtra("com.music.safar.extra.FILENAME");

            if (filename != null && filename.equals(this.service.loadingFile)) {
                this.service.broadcastCancelled(filename);
                this.service.loading = false;
                this.service.loadingFile = "";
            }
        } else if ("com.music.safar.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            String filename = intent.getStringExtra("com.music.safar.extra.FILENAME");

            if (filename != null && filename.equals(this.service.loadingFile)) {
                this.service.broadcastError();
                this.service.loading = false;
                this.service.loadingFile = "";
            }
        }
    }
}

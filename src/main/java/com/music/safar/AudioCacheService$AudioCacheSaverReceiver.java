/*
 * Finishes a cache save for the owning AudioCacheService and then runs any deferred load. Each
 * outcome (SAVED, CANCELLED or ERROR) is acted on only when its filename equals savingFile. The
 * outcome is announced, the saving state is cleared, and a non-empty pendingLoad is handed to
 * startLoad. A load queued by requestLoad behind the save therefore starts whatever the save's
 * outcome is.
 */
package com.music.safar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("com.music.safar.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String filename = intent.getStringExtra("com.music.safar.extra.FILENAME");

            if (filename != null && filename.equals(this.service.savingFile)) {
                this.service.broadcastSaved(filename);
                this.service.saving = false;
                this.service.savingFile = "";
                // pendingLoad is passed to startLoad before it is reset, and startLoad itself also
                // resets it when it starts a load for the same name.
                if (this.service.pendingLoad != null && this.service.pendingLoad.length() > 0) {
                    this.service.startLoad(this.service.pendingLoad);
                    this.service.pendingLoad = "";
                }
            }
        } else if ("com.music.safar.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            String filename = intent.getStringExtra("com.music.safar.extra.FILENAME");

            if (filename != null && filename.equals(this.service.savingFile)) {
                // A cancelled save is reported with the same cancelled broadcast the loader
                // receiver uses, carrying the save's filename.
                this.service.broadcastCancelled(filename);
                this.service.saving = false;
                this.service.savingFile = "";
                if (this.service.pendingLoad != null && this.service.pendingLoad.length() > 0) {
                    this.service.startLoad(this.service.pendingLoad);
                    this.service.pendingLoad = "";
                }
            }
        } else if ("com.music.safar.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            String filename = intent.getStringExtra("com.music.safar.extra.FILENAME");

            if (filename != null && filename.equals(this.service.savingFile)) {
                // This error broadcast carries an empty file name, not the save's filename.
                this.service.broadcastError();
                this.service.saving = false;
                this.service.savingFile = "";
                if (this.service.pendingLoad != null && this.service.pendingLoad.length() > 0) {
                    this.service.startLoad(this.service.pendingLoad);
                    this.service.pendingLoad = "";
                }
            }
        }
    }
}

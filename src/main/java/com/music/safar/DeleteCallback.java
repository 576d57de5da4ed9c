/*
 * Carries a track's URI and path from a FileDeleteTask back to AudioCacheService on the main
 * thread. A successful delete clears the retained flag, sets the track to READY and broadcasts the
 * deletion; a failure broadcasts an error message that names the path.
 */
package com.music.safar;

/**
 * Updates the item of a deleted file and tells of the outcome
 */
public class DeleteCallback {
    private final AudioCacheService service;
    private final String onlineUri;
    private final String path;

    public DeleteCallback(AudioCacheService service, String onlineUri, String path) {
        this.service = service;
        this.onlineUri = onlineUri;
        this.path = path;
    }

    void onDeleted(boolean deleted) {
        if (deleted) {
            // The flag is cleared before the status change, so an observer that hears READY
            // already sees the track as not cached.
            service.setRetained(onlineUri, false);
            service.setStatus(onlineUri, CacheStatus.READY);
            service.broadcastDeleted(onlineUri, path);
        } else {
            service.broadcastErrorMessage(onlineUri, "Could not delete " + path);
        }
    }
}

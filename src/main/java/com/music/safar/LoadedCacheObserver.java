/*
 * Forwards status changes the way ServiceObserver does, for the service that the loader receiver
 * holds.
 */
package com.music.safar;

/**
 * Attached to a map that the loader receiver has put in place of the service's own
 */
public class LoadedCacheObserver extends ServiceObserver {
    public LoadedCacheObserver(AudioCacheService$AudioCacheLoaderReceiver receiver) {
        super(receiver.service);
    }
}

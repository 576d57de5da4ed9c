/*
 * Callback that AudioCacheMap calls after each status set, with the URI and the new status.
 */
package com.music.safar;

/**
 * Hears the status changes of a {@link CacheStore}
 */
public interface CacheObserver {
    void onStatusChanged(String onlineUri, CacheStatus status);
}

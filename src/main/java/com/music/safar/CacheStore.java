/*
 * Contract for per-track cache state keyed by online URI. In AudioCacheMap, the getters answer the
 * empty item's values for unknown URIs, every setter makes its URI tracked, and only status
 * changes reach the observer given to setListener.
 */
package com.music.safar;

/**
 * The cache map of tracks, keyed by their online URI
 */
public interface CacheStore {
    CacheItem getItem(String onlineUri);

    String getCacheDirectory();

    void setListener(CacheObserver l);

    void setProgress(String onlineUri, int progress);

    void setProgressStatus(String onlineUri, int progress, CacheStatus status);

    void setStatus(String onlineUri, CacheStatus status);

    void setFilePath(String onlineUri, String filepath);

    boolean isCached(String onlineUri);

    CacheStatus getStatus(String onlineUri);

    String getFilePath(String onlineUri);

    String getTempPath(String onlineUri);

    boolean isTracked(String onlineUri);

    String generatePath(String onlineUri);

    void setRetained(String onlineUri, boolean retained);
}

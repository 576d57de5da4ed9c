/*
 * Immutable record of one track: its file path, status, download progress and whether its file is
 * retained. AudioCacheMap builds a new item for every change, so an item once handed out never
 * changes.
 */
package com.music.safar;

/**
 * One track's entry in the cache map. Entries are not changed: the map replaces them.
 */
public final class CacheItem {
    private static final CacheItem EMPTY = new CacheItem("", CacheStatus.NONE, 0, false);

    public final String filePath;
    public final CacheStatus status;
    public final int progress;
    public final boolean retained;

    CacheItem(String filePath, CacheStatus status, int progress, boolean retained) {
        this.filePath = filePath;
        this.status = status;
        this.progress = progress;
        this.retained = retained;
    }

    /**
     * The entry of a track that is not tracked
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}

/*
 * The states of a track; the map saves them by name, so the names are part of the saved file
 * format.
 */
package com.music.safar;

/**
 * The state of one track in the cache map
 */
public enum CacheStatus {
    NONE,
    READY,
    QUEUED,
    DOWNLOADING,
    DOWNLOADED,
    CANCELLED,
    ERROR
}

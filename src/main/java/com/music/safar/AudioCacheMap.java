/*
 * Keeps each track's CacheItem in a HashMap keyed by online URI. Every setter reads the current
 * item, or the shared empty one, builds a replacement with one field changed and puts it back, so
 * an unknown URI becomes tracked on its first set. Only the status setters tell the listener. The
 * map crosses to services and files as a Parcel, so writeToParcel and CREATOR must keep the same
 * field order, which AudioCacheSaver and AudioCacheLoader rely on.
 */
package com.music.safar;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache map: the items of the tracks by online URI. A setter on a URI that is not tracked
 * starts tracking it; a getter on one answers the empty item's value. The listener does not
 * travel in a parcel.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

    /**
     * Android points java.io.tmpdir at the app's cache folder
     */
    private String cacheDirectory = new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();

    private CacheObserver listener;

    public AudioCacheMap() {
    }

    /**
     * Where a track is written until it is complete at {@code filePath}
     */
    static String tempPath(String filePath) {
        return filePath + ".part";
    }

    @Override
    public CacheItem getItem(String onlineUri) {
        CacheItem item = items.get(onlineUri);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirectory() {
        return cacheDirectory;
    }

    @Override
    public void setListener(CacheObserver l) {
        listener = l;
    }

    @Override
    public void setProgress(String onlineUri, int progress) {
        // Changes the progress only and, unlike the status setters, does not notify the listener.
        CacheItem item = getItem(onlineUri);
        items.put(onlineUri, new CacheItem(item.filePath, item.status, progress, item.retained));
    }

    @Override
    public void setProgressStatus(String onlineUri, int progress, CacheStatus status) {
        CacheItem item = getItem(onlineUri);
        items.put(onlineUri, new CacheItem(item.filePath, status, progress, item.retained));
        // The listener hears the new status even when it equals the old one.
        if (listener != null) listener.onStatusChanged(onlineUri, status);
    }

    @Override
    public void setStatus(String onlineUri, CacheStatus status) {
        // Keeps the current progress; for an untracked URI that is 0, and the URI becomes tracked
        // with this status.
        setProgressStatus(onlineUri, getItem(onlineUri).progress, status);
    }

    @Override
    public void setFilePath(String onlineUri, String filepath) {
        CacheItem item = getItem(onlineUri);
        items.put(onlineUri, new CacheItem(filepath, item.status, item.progress, item.retained));
    }

    @Override
    public void setRetained(String onlineUri, boolean retained) {
        CacheItem item = getItem(onlineUri);
        items.put(onlineUri, new CacheItem(item.filePath, item.status, item.progress, retained));
    }

    @Override
    public boolean isCached(String onlineUri) {
        // A track counts as cached only by its retained flag, not by its status or by whether its
        // file exists.
        return getItem(onlineUri).retained;
    }

    @Override
    public CacheStatus getStatus(String onlineUri) {
        return getItem(onlineUri).status;
    }

    @Override
    public String getFilePath(String onlineUri) {
        return getItem(onlineUri).filePath;
    }

    @Override
    public String getTempPath(String onlineUri) {
        String path = getFilePath(onlineUri);
        // An untracked URI has the empty path and gets the empty string rather than ".part";
        // "/cache/a" gives "/cache/a.part".
        return path.length() > 0 ? tempPath(path) : "";
    }

    @Override
    public boolean isTracked(String onlineUri) {
        return items.containsKey(onlineUri);
    }

    @Override
    public String generatePath(String onlineUri) {
        File file;
        // Draws random UUID names in the cache directory until one names no existing file, and
        // creates nothing itself.
        do {
            file = new File(cacheDirectory, UUID.randomUUID().toString());
        } while (file.exists());
        return file.getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Layout: directory, count, then for each entry the key, path, status name, progress and
        // retained as 1 or 0; CREATOR reads them in this order.
        out.writeString(cacheDirectory);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.filePath);
            // The status travels by name, so a saved name that matches no constant fails in
            // valueOf, which the loader turns into ERROR.
            out.writeString(item.status.name());
            out.writeInt(item.progress);
            out.writeInt(item.retained ? 1 : 0);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            map.cacheDirectory = in.readString();
            for (int count = in.readInt(); count > 0; count--) {
                // Java evaluates the arguments left to right, so the reads follow the written
                // order. The listener is not restored and stays null until set.
                map.items.put(in.readString(), new CacheItem(in.readString(),
                        CacheStatus.valueOf(in.readString()), in.readInt(), in.readInt() != 0));
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}

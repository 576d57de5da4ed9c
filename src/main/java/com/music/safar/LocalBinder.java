/*
 * Binder returned for binding within the process; getService hands back the instance it was built
 * with.
 */
package com.music.safar;

import android.os.Binder;

/**
 * Gives a client bound in the same process the service itself
 */
public class LocalBinder extends Binder {
    private final AudioCacheService service;

    public LocalBinder(AudioCacheService service) {
        this.service = service;
    }

    public AudioCacheService getService() {
        return service;
    }
}

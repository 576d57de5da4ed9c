/*
 * Relays each map status change as a service broadcast, then to the service's listener field. That
 * field is read at every call, so a listener set or cleared later takes effect at once.
 */
package com.music.safar;

/**
 * Attached by {@link AudioCacheService} to its map: sends each status change out as a broadcast
 * and passes it to the observer that a bound client set, if any.
 */
public class ServiceObserver implements CacheObserver {
    final AudioCacheService service;

    public ServiceObserver(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStatusChanged(String onlineUri, CacheStatus status) {
        service.broadcastStatusChange(onlineUri, status);
        if (service.listener != null) {
            service.listener.onStatusChanged(onlineUri, status);
        }
    }
}

/*
 * Tests AudioCacheService through AndroidHost. Starting it registers exactly its three receivers
 * and stopping removes them, and binding yields the service itself. Its map operations read back
 * what was set, and every status change is both heard by the listener and broadcast as
 * STATUS_CHANGE, in the same order.
 */
package com.music.safar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Collects the receivers by class, so the check depends on neither order nor instances.
     */
    private static Set<Class<?>> receivers() {
        Set<Class<?>> classes = new HashSet<>();
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            classes.add(w.getBroadcastReceiver().getClass());
        }
        return classes;
    }

    @Test
    public void startRegistersReceiversAndBindingGivesTheService() throws Exception {
        AndroidHost host = new AndroidHost();
        AudioCacheService service = host.service();

        assertEquals(Set.of(AudioCacheService$FileDownloaderReceiver.class,
                AudioCacheService$AudioCacheSaverReceiver.class,
                AudioCacheService$AudioCacheLoaderReceiver.class), receivers());
        assertSame(service, ((LocalBinder) service.onBind(new Intent())).getService());

        host.stop();
        assertEquals(Set.of(), receivers());
    }

    @Test
    public void itemsAreSetAndReadBackAndStatusChangesAreHeard() throws Exception {
        AndroidHost host = new AndroidHost();
        AudioCacheService service = host.service();
        List<String> heard = new ArrayList<>();
        service.setListener((uri, status) -> heard.add(uri + " " + status));

        // Each of these URIs becomes tracked on its first set; setFilePath, setProgress and
        // setRetained notify no one, so only two changes are heard.
        service.setStatus("a", CacheStatus.QUEUED);
        service.setFilePath("a", "/cache/a");
        service.setProgressStatus("b", 40, CacheStatus.DOWNLOADING);
        service.setProgress("a", 7);
        service.setRetained("b", true);
        host.step();

        assertEquals(List.of("a QUEUED", "b DOWNLOADING"), heard);
        CacheItem a = service.getItem("a");
        assertEquals("/cache/a", a.filePath);
        assertEquals(7, a.progress);
        assertEquals(CacheStatus.QUEUED, a.status);
        assertFalse(service.isCached("a"));
        // The temporary path is the file path plus ".part".
        assertEquals("/cache/a.part", service.getTempPath("a"));
        assertEquals(40, service.getItem("b").progress);
        assertTrue(service.isTracked("b") && service.isCached("b"));
        assertFalse(service.isTracked("c"));
        // An untracked URI answers the empty item's path, the empty string.
        assertEquals("", service.getFilePath("c"));
        assertTrue(service.generatePath("a").startsWith(service.getCacheDirectory()));

        List<String> sent = new ArrayList<>();
        for (Intent i : host.broadcasts()) {
            if ("com.music.safar.AudioCache.broadcast.STATUS_CHANGE".equals(i.getAction())) {
                sent.add(i.getStringExtra("com.music.safar.extra.FILE") + " "
                        + CacheStatus.valueOf(i.getStringExtra("com.music.safar.extra.STATUS")));
            }
        }
        // The broadcasts match the listener calls one for one, with the same URIs and statuses in
        // the same order.
        assertEquals(heard, sent);
    }
}

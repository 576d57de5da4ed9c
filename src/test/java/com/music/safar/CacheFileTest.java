/*
 * Tests saving and loading the cache map through SAVE_CACHE and LOAD_CACHE start intents, across
 * service instances. The expectations are that a command without a filename uses
 * com.music.safar_cache.dat; that a load replaces the whole map, cache directory included, while
 * status changes still reach a listener; that requestLoad saves the loaded map before loading the
 * other file; that destroy writes the loaded map back; and that a failed save or load sends ERROR
 * and leaves the map as it was.
 */
package com.music.safar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheFileTest {
    private AndroidHost host;

    /**
     * A null filename leaves the extra out, so the service uses its default file.
     */
    private void command(String action, String filename) throws Exception {
        Intent intent = new Intent("com.music.safar.AudioCache.action." + action);
        if (filename != null) intent.putExtra("com.music.safar.extra.FILENAME", filename);
        host.start(intent);
    }

    private List<String> sent() {
        List<String> names = new ArrayList<>();
        for (Intent i : host.broadcasts()) {
            String action = i.getAction();
            // Keeps only the service's own replies, such as SAVED or LOADED, as the action's last
            // segment plus the filename extra, and leaves status changes out.
            if (action.startsWith("com.music.safar.AudioCache.broadcast.") && !action.endsWith("STATUS_CHANGE")) {
                names.add(action.substring(action.lastIndexOf('.') + 1) + " " + i.getStringExtra("com.music.safar.extra.FILENAME"));
            }
        }
        return names;
    }

    @Test
    public void aSavedMapIsLoadedInANewService() throws Exception {
        host = new AndroidHost();
        host.service().setFilePath("a", "/cache/a");
        host.service().setStatus("a", CacheStatus.DOWNLOADED);
        host.service().setRetained("a", true);
        host.service().setProgressStatus("b", 30, CacheStatus.QUEUED);
        String directory = host.service().getCacheDirectory();
        command("SAVE_CACHE", null);
        // Stopping settles first, so the save has reached the file before it is checked.
        host.stop();
        assertTrue(RuntimeEnvironment.getApplication().getFileStreamPath("com.music.safar_cache.dat").exists());

        // A new host builds a new service, so the values read below can only come from the file.
        host = new AndroidHost();
        command("LOAD_CACHE", null);
        AudioCacheService service = host.service();

        // The broadcast list belongs to the application, so it still holds the first service's
        // SAVED.
        assertEquals(List.of("SAVED com.music.safar_cache.dat", "LOADED com.music.safar_cache.dat"), sent());
        assertEquals("/cache/a", service.getFilePath("a"));
        assertEquals(CacheStatus.DOWNLOADED, service.getStatus("a"));
        assertTrue(service.isCached("a"));
        assertEquals(30, service.getItem("b").progress);
        assertEquals(CacheStatus.QUEUED, service.getStatus("b"));
        assertFalse(service.isCached("b"));
        assertEquals(directory, service.getCacheDirectory());
        List<CacheStatus> heard = new ArrayList<>();
        // A listener set after the load still hears changes, which shows the loaded map reports to
        // the service.
        service.setListener((uri, status) -> heard.add(status));
        service.setStatus("b", CacheStatus.CANCELLED);
        assertEquals(List.of(CacheStatus.CANCELLED), heard);
    }

    @Test
    public void requestLoadSavesTheLoadedMapThenLoadsTheOther() throws Exception {
        host = new AndroidHost();
        AudioCacheService service = host.service();
        service.setStatus("a", CacheStatus.READY);
        command("SAVE_CACHE", "one.dat");
        service.setStatus("b", CacheStatus.READY);
        command("SAVE_CACHE", "two.dat");
        command("LOAD_CACHE", "one.dat");
        service.setStatus("a", CacheStatus.ERROR);

        // Saving one.dat first keeps the ERROR set on "a" in that file, while two.dat still holds
        // "a" and "b" as READY, as they were saved.
        service.requestLoad("two.dat");
        host.settle();

        assertEquals(List.of("SAVED one.dat", "SAVED two.dat", "LOADED one.dat", "SAVED one.dat", "LOADED two.dat"), sent());
        assertTrue(service.isTracked("b"));
        assertEquals(CacheStatus.READY, service.getStatus("a"));
        command("LOAD_CACHE", "one.dat");
        assertEquals(CacheStatus.ERROR, service.getStatus("a"));
        assertFalse(service.isTracked("b"));
    }

    @Test
    public void aFailedSaveOrLoadSendsErrorAndLeavesTheMap() throws Exception {
        host = new AndroidHost();
        host.service().setStatus("a", CacheStatus.READY);

        command("SAVE_CACHE", "no/such.dat");
        command("LOAD_CACHE", "missing.dat");

        // Both replies are ERROR without a filename extra, and the map keeps what was set.
        assertEquals(List.of("ERROR null", "ERROR null"), sent());
        assertEquals(CacheStatus.READY, host.service().getStatus("a"));
    }

    @Test
    public void destroyWritesTheLoadedFileBack() throws Exception {
        host = new AndroidHost();
        command("SAVE_CACHE", "one.dat");
        command("LOAD_CACHE", "one.dat");
        host.service().setStatus("a", CacheStatus.READY);
        // Stopping destroys the service, which is expected to write back one.dat, the file it last
        // loaded.
        host.stop();

        host = new AndroidHost();
        command("LOAD_CACHE", "one.dat");
        assertEquals(CacheStatus.READY, host.service().getStatus("a"));
    }
}

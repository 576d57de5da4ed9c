/*
 * Runs downloads end to end against a local HTTP server on a random port, through the service's
 * DOWNLOAD action. The tests check that tracks arrive with the served bytes and pass through
 * QUEUED, DOWNLOADING and DOWNLOADED; that a cached track is answered without a request; that HTML
 * and HTTP errors end in ERROR; that nothing is queued offline; that cancel stops a running
 * transfer and removes its files; and that delete removes each file and returns the track to
 * READY.
 */
package com.music.safar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private static final byte[] A = "first track".getBytes();
    private static final byte[] B = "second track, longer".getBytes();

    /**
     * Counts every request, so a test can prove that a track was answered from the cache and not
     * from the network.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Held until tearDown counts it down, which keeps the /hold response going.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private AndroidHost host;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool lets the held transfer be served alongside other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            // /a.mp3 serves A and every other path serves B.
            byte[] body = path.equals("/a.mp3") ? A : B;
            // Only /page is typed as HTML, with a parameter after the media type, and the test
            // expects it to be rejected.
            exchange.getResponseHeaders().set("Content-Type", path.equals("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // /missing answers 404; for /hold a length of 0 makes HttpServer send the body chunked
            // with no fixed size, so it can go on indefinitely.
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, path.equals("/hold") ? 0 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
                // A held transfer goes on, a little at a time, until the test releases it
                while (path.equals("/hold") && !release.await(20, TimeUnit.MILLISECONDS)) {
                    out.write(body);
                    out.flush();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        host = new AndroidHost();
        service = host.service();
    }

    @After
    public void tearDown() throws Exception {
        // Releasing first lets a /hold response that is still running end before the host and the
        // server stop.
        release.countDown();
        host.stop();
        server.stop(0);
    }

    private List<String> sent(String action) {
        List<String> uris = new ArrayList<>();
        for (Intent i : host.broadcasts()) {
            // Counts only the service's AudioCache replies, not the downloader's own broadcasts.
            if (i.getAction().equals("com.music.safar.AudioCache.broadcast." + action)) {
                uris.add(i.getStringExtra("com.music.safar.extra.FROM_URI"));
            }
        }
        return uris;
    }

    private void download(String uri) throws Exception {
        host.start(new Intent("com.music.safar.AudioCache.action.DOWNLOAD")
                .putExtra("com.music.safar.extra.FROM_URI", uri));
    }

    @Test
    public void downloadsTracksAndAnswersACachedOneFromCache() throws Exception {
        List<CacheStatus> changes = new ArrayList<>();
        service.setListener((uri, status) -> changes.add(status));
        download(base + "/a.mp3");
        download(base + "/b.mp3");

        assertArrayEquals(A, Files.readAllBytes(new File(service.getFilePath(base + "/a.mp3")).toPath()));
        assertArrayEquals(B, Files.readAllBytes(new File(service.getFilePath(base + "/b.mp3")).toPath()));
        assertEquals(CacheStatus.DOWNLOADED, service.getStatus(base + "/b.mp3"));
        assertTrue(service.isCached(base + "/a.mp3"));
        assertEquals(List.of(base + "/a.mp3", base + "/b.mp3"), sent("DOWNLOADING"));
        assertEquals(List.of(base + "/a.mp3", base + "/b.mp3"), sent("DOWNLOADED"));
        // The second track's sequence begins only after the first one's has ended.
        assertEquals(List.of(CacheStatus.QUEUED, CacheStatus.DOWNLOADING, CacheStatus.DOWNLOADED,
                CacheStatus.QUEUED, CacheStatus.DOWNLOADING, CacheStatus.DOWNLOADED), changes);

        download(base + "/a.mp3");
        // Still two requests: the third download of a cached track is answered with
        // ALREADY_IN_CACHE and sets the track to READY without contacting the server.
        assertEquals(2, requests.get());
        assertEquals(List.of(base + "/a.mp3"), sent("ALREADY_IN_CACHE"));
        assertEquals(CacheStatus.READY, service.getStatus(base + "/a.mp3"));
    }

    @Test
    public void htmlAndHttpErrorsEndInError() throws Exception {
        download(base + "/page");
        download(base + "/missing");

        assertEquals(CacheStatus.ERROR, service.getStatus(base + "/page"));
        assertEquals(CacheStatus.ERROR, service.getStatus(base + "/missing"));
        assertFalse(service.isCached(base + "/page"));
        // Exactly one ERROR broadcast per failed track.
        long errors = host.broadcasts().stream()
                .filter(i -> i.getAction().equals("com.music.safar.AudioCache.broadcast.ERROR")).count();
        assertEquals(2, errors);
        assertEquals(List.of(), sent("DOWNLOADED"));
    }

    @Test
    public void nothingIsQueuedWithoutConnectivity() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, download answers false and the URI is not even tracked.
        shadowOf(cm).setActiveNetworkInfo(null);

        assertFalse(service.download(base + "/a.mp3", false, false));
        assertFalse(service.isTracked(base + "/a.mp3"));
    }

    @Test(timeout = 20000)
    public void cancelStopsATransferInProgress() throws Exception {
        String uri = base + "/hold";
        service.download(uri, false, false);
        long deadline = System.currentTimeMillis() + 10000;
        // Steps the main thread while the worker connects, until the DOWNLOADING reply has set the
        // status or ten seconds have passed.
        while (service.getStatus(uri) != CacheStatus.DOWNLOADING && System.currentTimeMillis() < deadline) {
            host.step();
            Thread.sleep(10);
        }

        // The held response never ends by itself, so only the cancel can finish this download; the
        // test's timeout fails it otherwise.
        service.cancelDownload(uri);
        host.settle();

        assertEquals(CacheStatus.CANCELLED, service.getStatus(uri));
        assertEquals(List.of(), sent("DOWNLOADED"));
        // Neither the target file nor its ".part" file may remain.
        assertFalse(new File(service.getFilePath(uri)).exists());
        assertFalse(new File(service.getTempPath(uri)).exists());
    }

    @Test
    public void deleteRemovesEachTrackFile() throws Exception {
        download(base + "/a.mp3");
        download(base + "/b.mp3");
        String path = service.getFilePath(base + "/a.mp3");

        // An empty URI deletes nothing and sends no DELETED.
        host.start(new Intent("com.music.safar.AudioCache.action.DELETE").putExtra("com.music.safar.extra.FROM_URI", ""));
        assertEquals(List.of(), sent("DELETED"));
        for (String uri : List.of(base + "/a.mp3", base + "/b.mp3")) {
            host.start(new Intent("com.music.safar.AudioCache.action.DELETE").putExtra("com.music.safar.extra.FROM_URI", uri));
            assertFalse(new File(service.getFilePath(uri)).exists());
            assertFalse(service.isCached(uri));
            assertEquals(CacheStatus.READY, service.getStatus(uri));
        }

        assertEquals(List.of(base + "/a.mp3", base + "/b.mp3"), sent("DELETED"));
        // The first DELETED carries the former file path of track "a" in its TO_PATH extra.
        assertEquals(path, host.broadcasts().stream()
                .filter(i -> i.getAction().equals("com.music.safar.AudioCache.broadcast.DELETED"))
                .findFirst().get().getStringExtra("com.music.safar.extra.TO_PATH"));
    }
}

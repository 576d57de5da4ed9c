/*
 * Drives the app's services by hand under Robolectric. Every start intent, whether from a test or
 * from the app, goes through deliver, which creates one controller per service class on first use
 * and then calls startCommand with a rising start id. settle repeats main-thread work, the other
 * loopers and the AsyncTask serial executor until a whole round sends no new broadcast, so a test
 * can assert as soon as start returns.
 */
package com.music.safar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Plays Android's part for the app under Robolectric: one instance per service class, each start
 * intent delivered to it, broadcasts delivered and background work waited for.
 */
final class AndroidHost {
    private final ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * Rises with every delivery, as start ids do on a device.
     */
    private int startId;

    /**
     * Creates AudioCacheService and gives it the START intent
     */
    AndroidHost() throws Exception {
        start(new Intent("com.music.safar.AudioCache.action.START"));
    }

    AudioCacheService service() {
        return (AudioCacheService) services.get(AudioCacheService.class.getName()).get();
    }

    /**
     * Delivers a start intent, to AudioCacheService when it names no class, and lets all that
     * follows from it happen
     */
    void start(Intent intent) throws Exception {
        if (intent.getComponent() == null) {
            intent.setClass(RuntimeEnvironment.getApplication(), AudioCacheService.class);
        }
        deliver(intent);
        settle();
    }

    /**
     * Every broadcast that the app has sent so far
     */
    List<Intent> broadcasts() {
        return application.getBroadcastIntents();
    }

    /**
     * Runs the main thread's queued work, broadcasts included, and hands on the intents that the
     * app starts, until none is left. Background work is not waited for.
     */
    void step() throws Exception {
        boolean started;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            started = false;
            Intent intent;
            // Intents that a service started while the looper ran are delivered here; since
            // delivering can queue more main-thread work, the outer loop repeats until none is
            // started.
            while ((intent = application.getNextStartedService()) != null) {
                deliver(intent);
                started = true;
            }
        } while (started);
    }

    /**
     * Steps until the background threads are idle and have nothing more to say
     */
    void settle() throws Exception {
        int sent;
        do {
            // The broadcast count measures progress: a round that adds none is taken to mean that
            // nothing more is coming.
            sent = broadcasts().size();
            step();
            // Each non-main looper, such as an IntentService worker's, is idled so that its queued
            // intents are handled.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
            }
            // The serial executor runs its tasks in order, so once this empty task is done every
            // AsyncTask queued before it has finished its background part; the next step runs
            // their main-thread results. The bound turns a stuck task into a TimeoutException.
            FutureTask<Void> barrier = new FutureTask<>(() -> null);
            AsyncTask.SERIAL_EXECUTOR.execute(barrier);
            barrier.get(30, TimeUnit.SECONDS);
            step();
        } while (broadcasts().size() != sent);
    }

    /**
     * Destroys AudioCacheService, lets its last work finish, then destroys the other services
     */
    void stop() throws Exception {
        // AudioCacheService goes first and is settled, so work that its destruction starts, such
        // as writing back the loaded map, finishes in the other services before they are
        // destroyed.
        services.remove(AudioCacheService.class.getName()).destroy();
        settle();
        for (ServiceController<? extends Service> controller : services.values()) controller.destroy();
        services.clear();
    }

    @SuppressWarnings("unchecked")
    private void deliver(Intent intent) throws ClassNotFoundException {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        // One instance per class, as Android keeps at most one running instance of a service
        // class.
        if (controller == null) {
            controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            services.put(name, controller);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
    }
}

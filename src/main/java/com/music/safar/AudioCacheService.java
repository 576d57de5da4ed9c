package com.music.safar;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Service that owns the in-memory cache map and drives downloads, loads and saves through
 * broadcasts from separate services. At most one load and one save are tracked, each by file name.
 * A load requested while another file is loaded waits in pendingLoad until the current file has
 * been saved.
 */
public class AudioCacheService extends Service implements CacheStore {



    /**
     * Indicates whether there is a load happening at the moment
     */
    boolean loading;

    /**
     * Indicates whether there is a save happening at the moment
     */
    boolean saving;

    /**
     * The name of the file being loaded at the moment
     * Empty if there is no load happening
     */
    String loadingFile;

    /**
     * The name of the file being saved at the moment
     * Empty if there is no save happening
     */
    String savingFile;

    /**
     * The name of the file that has been loaded at the moment
     * Empty if there is no file loaded
     */
    String loadedFile = "";

    /**
     * The name of another load that needs to start after the current
     * operations are complete
     * Empty if there is no pending load
     */
    String pendingLoad = "";

    /**
     * Listener registered to receive cache events
     */
    CacheObserver listener;

    /**
     * The instance of the cache map
     */
    CacheStore cache = new AudioCacheMap();

    /**
     * Handles broadcasts coming from the {@link FileDownloader} service
     */
    private AudioCacheService$FileDownloaderReceiver downloaderReceiver;

    /**
     * Handles broadcasts from the {@link AudioCacheLoader} service
     */
    private AudioCacheService$AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Handles broadcasts from the {@link AudioCacheSaver} service
     */
    private AudioCacheService$AudioCacheSaverReceiver saverReceiver;

    private final Handler handler = new Handler();

    /**
     * Registers a receiver for broadcasts sent from within this application
     */
    private void registerAppReceiver (BroadcastReceiver receiver, IntentFilter filter)
    {
        // From API 33 a receiver registered at runtime must declare whether other apps may send to
        // it, and this flag keeps it private to the app. Older versions have no such flag, so the
        // two-argument form is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else
        {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Saves the current cache map
     *
     * @param filename
     *         The name of the file to save to
     */
    private void saveCache (String filename)
    {
        // A save is skipped when the name is empty or that same file is already being saved, so
        // repeated requests for one file start only one saver. A save to a different name can
        // still start, and savingFile then tracks only the latest one.
        if (filename != null && filename.length() > 0
                && cache != null && !filename.equals(savingFile))
        {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            // The cast relies on this field holding an AudioCacheMap, which is what onCreate and
            // the loader receiver assign. Any other CacheStore here throws ClassCastException.
            saveIntent.putExtra("com.music.safar.extra.AUDIO_CACHE",
                    (AudioCacheMap) cache);
            saveIntent.putExtra("com.music.safar.extra.FILENAME", filename);
            // The flags are set before the saver starts so that its SAVED, CANCELLED or ERROR
            // broadcast can be matched by name in the saver receiver.
            saving = true;
            savingFile = filename;
            startService(saveIntent);
        }
    }

    /**
     * Gets the {@link CacheItem} with the given {@code onlineUri} from the
     * cache map.
     * <p/>
     * {@inheritDoc}
     *
     * @return a {@link CacheItem} object, or an empty {@link CacheItem}
     * if there is no cache map
     * @see CacheStore#getItem(String)
     */
    @Override
    public final CacheItem getItem (String onlineUri)
    {
        // Every CacheStore call is guarded because onDestroy sets cache to null. After that, reads
        // return empty defaults and writes are dropped.
        return cache != null ? cache.getItem(onlineUri) : CacheItem.empty();
    }

    /**
     * Returns the current cache directory being used by the cache map.
     *
     * @return the current cache directory
     */
    @Override
    public final String getCacheDirectory ()
    {
        return cache != null ? cache.getCacheDirectory() : "";
    }

    /**
     * Registers an {@link CacheObserver} to receive cache events.
     */
    @Override
    public final void setListener (CacheObserver l)
    {
        listener = l;
    }

    /**
     * Sets progress of the item with the given {@code onlineUri} to
     * {@code progress}.
     * <p/>
     * {@inheritDoc}
     *
     * @see CacheStore#setProgress(String, int)
     */
    @Override
    public final void setProgress (String onlineUri, int progress)
    {
        if (cache != null) cache.setProgress(onlineUri, progress);
    }

    /**
     * Sets progress and status of the item with the given {@code onlineUri}
     * to {@code progress} and {@code status} respectively.
     * <p/>
     * {@inheritDoc}
     *
     * @see CacheStore#setProgressStatus(String, int, CacheStatus)
     */
    @Override
    public final void setProgressStatus (String onlineUri, final int progress, final CacheStatus status)
    {
        if (cache != null) cache.setProgressStatus(onlineUri, progress, status);
    }

    /**
     * Sets the status of the item with the given {@code onlineUri}
     * to {@code status}.
     * <p/>
     * {@inheritDoc}
     *
     * @see CacheStore#setStatus(String, CacheStatus)
     */
    @Override
    public final void setStatus (String onlineUri, final CacheStatus status)
    {
        if (cache != null) cache.setStatus(onlineUri, status);
    }

    /**
     * Sets the path of the item with the given {@code onlineUri} to
     * {@code filepath}.
     * <p/>
     * {@inheritDoc}
     *
     * @see CacheStore#setFilePath(String, String)
     */
    @Override
    public final void setFilePath (String onlineUri, String filepath)
    {
        if (cache != null) cache.setFilePath(onlineUri, filepath);
    }

    /**
     * Broadcast that the status of the item with the given {@code onlineUri} has changed to
     * {@code status}.
     */
    final void broadcastStatusChange (String onlineUri, CacheStatus status)
    {
        Intent i = new Intent();
        i.setAction("com.music.safar.AudioCache.broadcast.STATUS_CHANGE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum name, so receivers need CacheStatus.valueOf to read it
        // back.
        i.putExtra("com.music.safar.extra.STATUS", status.name());
        i.putExtra("com.music.safar.extra.FILE", onlineUri);
        sendBroadcast(i);
    }

    /**
     * Notifies the listener that a download is in progress
     */
    final void broadcastDownloading (String fromUri, String toPath)
    {
        Intent i = new Intent();
        i.setAction("com.music.safar.AudioCache.broadcast.DOWNLOADING");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.music.safar.extra.FROM_URI", fromUri);
        i.putExtra("com.music.safar.extra.TO_PATH", toPath);
        sendBroadcast(i);
    }

    /**
     * Notifies the listener that the download has finished
     */
    final void broadcastDownloaded (String fromUri, String toPath, boolean autoPlay)
    {
        Intent i = new Intent();
        i.setAction("com.music.safar.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.music.safar.extra.FROM_URI", fromUri);
        i.putExtra("com.music.safar.extra.TO_PATH", toPath);
        i.putExtra("com.music.safar.extra.AUTOPLAY", autoPlay);
        sendBroadcast(i);
    }

    /**
     * Notifies the listener that an error occurred, with an error message
     */
    final void broadcastErrorMessage (String onlineUri, String errorMessage)
    {
        Intent i = new Intent();
        i.setAction("com.music.safar.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.music.safar.extra.ERROR_MESSAGE", errorMessage);
        i.putExtra("com.music.safar.extra.FILE", onlineUri);
        sendBroadcast(i);
    }

    /**
     * Notifies the listener that an error occurred
     */
    final void broadcastError ()
    {
        Intent i = new Intent();
        i.setAction("com.music.safar.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty FILE extra marks an error not tied to any file.
        i.putExtra("com.music.safar.extra.FILE", "");
        sendBroadcast(i);
    }

    /**
     * Notifies the listener that an error occurred for the given file
     */
    final void broadcastErrorFile (String filename)
    {
        Intent i = new Intent();
        i.setAction("com.music.safar.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.music.safar.extra.FILE", filename);
        sendBroadcast(i);
    }

    /**
     * Notifies the listener that the file has been cancelled
     */
    final void broadcastCancelled (String filename)
    {
        Intent i = new Intent();
        i.setAction("com.music.safar.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.music.safar.extra.FILENAME", filename);
        sendBroadcast(i);
    }

    /**
     * Notifies the listener that the file has been deleted from cache
     */
    final void broadcastDeleted (String onlineUri, String path)
    {
        Intent i = new Intent();
        i.setAction("com.music.safar.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.music.safar.extra.FROM_URI", onlineUri);
        i.putExtra("com.music.safar.extra.TO_PATH", path);
        sendBroadcast(i);
    }

    /**
     * Notifies the listener that the file has been loaded
     */
    final void broadcastLoaded (String filename)
    {
        Intent i = new Intent();
        i.setAction("com.music.safar.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.music.safar.extra.FILENAME", filename);
        sendBroadcast(i);
    }

    /**
     * Notifies the listener that the file has been saved
     */
    final void broadcastSaved (String filename)
    {
        Intent i = new Intent();
        i.setAction("com.music.safar.AudioCache.broadcast.SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.music.safar.extra.FILENAME", filename);
        sendBroadcast(i);
    }

    // Service implementation

    @Override
    public IBinder onBind (Intent intent)
    {
        return new LocalBinder(this);
    }

    @Override
    public void onCreate ()
    {
        ConnectivityChecker.context = getApplicationContext();

        // The EMPTY map is replaced as well, so the observer below is attached to a map this
        // service owns.
        if (cache == null || cache == AudioCacheMap.EMPTY)
        {
            cache = new AudioCacheMap();
        }
        cache.setListener(new ServiceObserver(this));

        // Each receiver is registered only when its field is null, so a repeated onCreate does not
        // register it twice. onDestroy unregisters it and clears the field.
        if (downloaderReceiver == null)
        {
            // Broadcasts that the service needs
            // to monitor
            IntentFilter filter = new IntentFilter("com.music.safar.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.music.safar.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.music.safar.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.music.safar.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new AudioCacheService$FileDownloaderReceiver(this);
            if (downloaderReceiver != null)
                registerAppReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null)
        {
            // Broadcasts that the service needs
            // to monitor
            IntentFilter filter = new IntentFilter("com.music.safar.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.music.safar.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.music.safar.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheService$AudioCacheSaverReceiver(this);
            if (saverReceiver != null)
            {
                registerAppReceiver(saverReceiver, filter);
                // Save state is reset together with the registration, since a save started before
                // this receiver existed could never be matched here.
                saving = false;
                savingFile = "";
            }
        }

        if (loaderReceiver == null)
        {
            // Broadcasts that the service needs
            // to monitor
            IntentFilter filter = new IntentFilter("com.music.safar.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.music.safar.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.music.safar.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheService$AudioCacheLoaderReceiver(this);
            if (loaderReceiver != null)
            {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFile = "";
            }
        }
    }

    @Override
    public void onDestroy ()
    {
        // Receivers are unregistered before the final save. Its SAVED broadcast is therefore not
        // handled, and pendingLoad is not acted on.
        if (downloaderReceiver != null)
        {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }

        if (loaderReceiver != null)
        {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }

        // This writes the loaded map back to its own file. It runs after savingFile is cleared, so
        // the duplicate check in saveCache cannot block it. With no file loaded, loadedFile is
        // empty and nothing is saved.
        saveCache(loadedFile);

        if (cache != null)
        {
            // The observer is detached so the map stops reporting to this service once it is
            // destroyed.
            cache.setListener(null);
        }
        cache = null;
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId)
    {
        // Every start intent must carry an action. A null action throws at the equals calls below.
        String action = intent.getAction();

        if (action.equals("com.music.safar.AudioCache.action.START"))
        {
            // Nothing to do
        } else if (action.equals("com.music.safar.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.music.safar.extra.FILENAME");

            // SAVE_CACHE and LOAD_CACHE share this default name, so an unnamed save and an unnamed
            // load use the same file.
            if (filename == null || filename.length() == 0) filename = "com.music.safar_cache.dat";

            saveCache(filename);
        } else if (action.equals("com.music.safar.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.music.safar.extra.FILENAME");

            if (filename == null || filename.length() == 0) filename = "com.music.safar_cache.dat";

            // This calls startLoad directly rather than requestLoad, so the currently loaded map
            // is not saved first.
            startLoad(filename);
        } else if (action.equals("com.music.safar.AudioCache.action.SET_ITEM"))
        {

        } else if (action.equals("com.music.safar.AudioCache.action.DOWNLOAD"))
        {
            String fromUri = intent.getStringExtra("com.music.safar.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.music.safar.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.music.safar.extra.AUTOPLAY", false);

            download(fromUri, overwrite, autoPlay);
        } else if (action.equals("com.music.safar.AudioCache.action.DELETE"))
        {
            String onlineUri = intent.getStringExtra("com.music.safar.extra.FROM_URI");
            deleteCachedFile(onlineUri);
        }
        // If the process is killed, the service is not recreated until a new start command
        // arrives.
        return START_NOT_STICKY;
    }

    /**
     * Returns true so that onRebind is called for later clients
     */
    @Override
    public boolean onUnbind (Intent intent)
    {
        return true;
    }

    @Override
    public final boolean isCached (String onlineUri)
    {
        return cache != null ? cache.isCached(onlineUri) : false;
    }

    @Override
    public final CacheStatus getStatus (String onlineUri)
    {
        return cache != null ? cache.getStatus(onlineUri) : CacheStatus.NONE;
    }

    @Override
    public final String getFilePath (String onlineUri)
    {
        return cache != null ? cache.getFilePath(onlineUri) : "";
    }

    @Override
    public final String getTempPath (String onlineUri)
    {
        return cache != null ? cache.getTempPath(onlineUri) : "";
    }

    @Override
    public final boolean isTracked (String onlineUri)
    {
        return cache != null ? cache.isTracked(onlineUri) : false;
    }

    @Override
    public final String generatePath (String onlineUri)
    {
        return cache != null ? cache.generatePath(onlineUri) : "";
    }

    @Override
    public final void setRetained (String onlineUri, boolean retained)
    {
        if (cache != null) cache.setRetained(onlineUri, retained);
    }

    public final boolean download (String onlineUri, boolean overwrite, boolean autoPlay)
    {
        if (cache != null && onlineUri != null && onlineUri.length() > 0)
        {
            // With overwrite false, a tracked item whose file still exists is reported as
            // ALREADY_IN_CACHE and not downloaded. If the file is gone, control falls through and
            // the download happens again.
            if (!overwrite && cache.isCached(onlineUri))
            {
                String path = cache.getFilePath(onlineUri);

                if (new File(path).exists())
                {
                    cache.setStatus(onlineUri, CacheStatus.READY);

                    Intent i = new Intent();
                    i.setAction("com.music.safar.AudioCache.broadcast.ALREADY_IN_CACHE");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.music.safar.extra.FROM_URI", onlineUri);
                    i.putExtra("com.music.safar.extra.TO_PATH", path);
                    i.putExtra("com.music.safar.extra.AUTOPLAY", autoPlay);
                    sendBroadcast(i);

                    return true;
                }
            }

            // Without connectivity nothing is queued, the status stays as it was, and false is
            // returned.
            if (ConnectivityChecker.isAvailable())
            {
                cache.setStatus(onlineUri, CacheStatus.QUEUED);

                // Ensure the cache directory exists
                File f = new File(cache.getCacheDirectory());
                // The result is not checked. mkdirs also returns false when the directory already
                // exists.
                f.mkdirs();

                // Attempts to generate a new path and add the cache item
                final String path = cache.generatePath(onlineUri);
                // The item gets its path before the downloader starts. The downloader receiver
                // ignores broadcasts for URIs the map does not track.
                cache.setFilePath(onlineUri, path);

                // Download the file
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.music.safar.extra.FROM_URI", onlineUri);
                downloadIntent.putExtra("com.music.safar.extra.TO_PATH", cache.getFilePath(onlineUri));
                downloadIntent.putExtra("com.music.safar.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.music.safar.extra.AUTOPLAY", autoPlay);
                // The caller's overwrite flag only decides whether the cache check above is
                // skipped. The downloader is always sent false.
                downloadIntent.putExtra("com.music.safar.extra.OVERWRITE", false);

                // Reject html
                ArrayList<String> unacceptable = new ArrayList<String>();
                // text/html is passed as an unacceptable type, so an HTML page returned in place
                // of audio is not accepted as the track.
                unacceptable.add("text/html");
                downloadIntent.putStringArrayListExtra("com.music.safar.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                startService(downloadIntent);

                return true;
            }
        }
        return false;
    }

    public final void cancelDownload (String onlineUri)
    {
        if (cache != null &&
                onlineUri != null && onlineUri.length() > 0)
        {
            CacheStatus status = cache.getStatus(onlineUri);

            // A cancel is sent only while the item is DOWNLOADING. A QUEUED item gets no cancel
            // request from here.
            if (status == CacheStatus.DOWNLOADING)
            {
                Intent intent = new Intent("com.music.safar.FileDownloader.action.CANCEL",
                        null,
                        getApplicationContext(),
                        FileDownloader.class);
                intent.putExtra("com.music.safar.extra.FROM_URI", onlineUri);
                startService(intent);
            }
        }
    }

    public final boolean deleteCachedFile (String onlineUri)
    {
        // Returns false with no change for an empty URI, after onDestroy, or when there is no
        // connectivity.
        if (cache == null || onlineUri == null || onlineUri.length() == 0
                || !ConnectivityChecker.isAvailable())
            return false;

        if (cache.isCached(onlineUri))
        {
            final String path = cache.getFilePath(onlineUri);
            if (path != null && path.length() > 0)
            {
                final File f = new File(path);
                if (f.exists())
                {
                    // The file is deleted on a background task. DeleteCallback receives the URI
                    // and path for the follow-up work.
                    FileDeleteTask task = new FileDeleteTask(new DeleteCallback(this, onlineUri, path));
                    task.execute(path);
                }
                else
                {
                    // When the file is already gone, no task runs and the entry is updated
                    // directly.
                    cache.setRetained(onlineUri, false);
                    cache.setStatus(onlineUri, CacheStatus.READY);
                }
            }
            // Returns true for any cached item, even when its path was empty and nothing was done.
            return true;
        }

        return false;
    }

    /**
     * Starts loading the cache map from the given file
     */
    final void startLoad (String filename)
    {
        // This uses the same duplicate rule as saveCache: a second request for the file already
        // loading is ignored.
        if (filename != null && filename.length() > 0
                && cache != null && !filename.equals(loadingFile))
        {
            Intent loadCacheIntent = new Intent(this, AudioCacheLoader.class);
            loadCacheIntent.putExtra("com.music.safar.extra.FILENAME", filename);
            loading = true;
            loadingFile = filename;
            startService(loadCacheIntent);

            // pendingLoad is cleared only when this load is the one that was queued.
            if (filename.equals(pendingLoad)) pendingLoad = "";
        }
    }

    /**
     * If a different file is loaded, the current map is saved first and the new name waits in
     * pendingLoad. The saver receiver starts that load once the save ends with SAVED, CANCELLED or
     * ERROR. Requesting the file that is already loaded clears any pending load.
     */
    public final void requestLoad (String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            if (loadedFile == null || loadedFile.length() == 0)
            {
                startLoad(filename);
            } else
            {
                if (!filename.equals(loadedFile))
                {
                    pendingLoad = filename;
                    // If this save is skipped because the same file is already being saved, the
                    // pending load still starts when that earlier save ends.
                    saveCache(loadedFile);
                } else
                {
                    pendingLoad = "";
                }
            }
        }
    }

}

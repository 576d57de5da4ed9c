/*
 * Restores a cache map in a background service: the whole named private file is read into a byte
 * array, unmarshalled into a Parcel and rebuilt by AudioCacheMap.CREATOR, the reverse of what
 * AudioCacheSaver writes. The reply always carries the file name. It is LOADED with the map, or
 * ERROR when the file is missing, shorter than its length or not a valid map.
 */
package com.music.safar;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads a cache map from the app's private file of the given name, as {@link AudioCacheSaver}
 * wrote it, off the main thread, and answers LOADED with the map or ERROR by broadcast
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.music.safar.extra.FILENAME");
        Intent i = new Intent();
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.music.safar.extra.FILENAME", filename);
        Parcel parcel = Parcel.obtain();
        try (DataInputStream in = new DataInputStream(openFileInput(filename))) {
            // The array is sized from the file's length, so readFully takes the file exactly.
            byte[] data = new byte[(int) getFileStreamPath(filename).length()];
            in.readFully(data);
            parcel.unmarshall(data, 0, data.length);
            // Unmarshalling leaves the position at the end, so it is rewound before the creator
            // reads from the start.
            parcel.setDataPosition(0);
            i.putExtra("com.music.safar.extra.AUDIO_CACHE", AudioCacheMap.CREATOR.createFromParcel(parcel));
            i.setAction("com.music.safar.AudioCacheLoader.broadcast.LOADED");
        } catch (IOException | RuntimeException e) {
            i.setAction("com.music.safar.AudioCacheLoader.broadcast.ERROR");
        } finally {
            parcel.recycle();
        }
        sendBroadcast(i);
    }
}

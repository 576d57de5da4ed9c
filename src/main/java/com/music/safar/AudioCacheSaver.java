/*
 * Persists a cache map sent in a start intent: the map is written into a pooled Parcel, and its
 * marshalled bytes replace the content of the named private file. A SAVED or ERROR broadcast
 * carrying the file name follows, and AudioCacheLoader reads the file back.
 */
package com.music.safar;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes a cache map, in its parcel form, to the app's private file of the given name, off the
 * main thread, and answers SAVED or ERROR by broadcast
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.music.safar.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("com.music.safar.extra.AUDIO_CACHE");
        String result = "SAVED";
        Parcel parcel = Parcel.obtain();
        try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
            map.writeToParcel(parcel, 0);
            out.write(parcel.marshall());
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        } finally {
            parcel.recycle();
        }
        Intent i = new Intent("com.music.safar.AudioCacheSaver.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.music.safar.extra.FILENAME", filename);
        sendBroadcast(i);
    }
}

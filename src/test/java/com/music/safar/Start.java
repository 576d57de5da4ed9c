/*
 * Feeds the host a series of start intents parsed from the "intents" system property, then stops
 * it. After each step it prints only the broadcasts added since the last print, tracked by the
 * shared printed index.
 */
package com.music.safar;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts AudioCacheService with the start intents given in the system property "intents", such as
 * "DOWNLOAD http://127.0.0.1:8000/a.mp3; SAVE_CACHE mine.dat", and prints each broadcast that the
 * app sends, with its extras.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Count of broadcasts already printed, so print shows each broadcast only once.
     */
    private int printed;

    @Test
    public void run() throws Exception {
        AndroidHost host = new AndroidHost();
        print(host);
        for (String command : System.getProperty("intents", "").split(";")) {
            // The split limit of 2 keeps the rest as one value, so "SAVE_CACHE a b" gives the
            // value "a b".
            String[] words = command.trim().split("\\s+", 2);
            // An empty property or a trailing semicolon yields an empty word, which is skipped.
            if (words[0].isEmpty()) continue;
            Intent intent = new Intent("com.music.safar.AudioCache.action." + words[0]);
            if (words.length > 1) {
                // DOWNLOAD and DELETE carry a URI extra; every other action carries a file name.
                String extra = words[0].equals("DOWNLOAD") || words[0].equals("DELETE") ? "FROM_URI" : "FILENAME";
                intent.putExtra("com.music.safar.extra." + extra, words[1]);
            }
            System.out.println("> " + command.trim());
            host.start(intent);
            print(host);
        }
        host.stop();
        // Prints anything broadcast during stop.
        print(host);
    }

    private void print(AndroidHost host) {
        for (Intent intent : host.broadcasts().subList(printed, host.broadcasts().size())) {
            StringBuilder line = new StringBuilder(intent.getAction());
            Bundle extras = intent.getExtras();
            if (extras != null) {
                for (String key : extras.keySet()) line.append(' ').append(key).append('=').append(extras.get(key));
            }
            System.out.println(line);
        }
        printed = host.broadcasts().size();
    }
}

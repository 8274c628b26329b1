/*
 * Copies every .mp3 file from the music.dir folder (stubs/music by default) into the app's Music
 * folder, launches the player and prints each song on the Songs tab with its artist and duration.
 * It is a JUnit test only so Robolectric can host the app, and it asserts nothing.
 */
package com.pelnotra.mp3player;

import android.widget.ListView;

import com.pelnotra.mp3player.activities.Mp3PlayerActivity;
import com.pelnotra.mp3player.models.Song;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The start command (see README): plays the host's part, starts the app from its launcher screen
 * and prints what the Songs tab lists. Run with -Dtest=Start -Dmusic.dir=FOLDER.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Host.setUp();
        // Only names ending in lowercase ".mp3" are taken; listFiles gives null when the folder is
        // missing, and the message then shows null if the default folder was used, since it reads
        // the property again without the default.
        File[] files = new File(System.getProperty("music.dir", "stubs/music")).listFiles((d, name) -> name.endsWith(".mp3"));
        if (files == null) throw new IllegalArgumentException("no folder: " + System.getProperty("music.dir"));
        File music = Host.folder("Music");
        for (File file : files) Host.copySong(file, music);
        Host.grantStorage();

        Mp3PlayerActivity main = Host.launch();
        ListView list = main.findViewById(R.id.list_songs);
        System.out.println("Songs tab, " + list.getCount() + " songs:");
        for (Song song : Host.songs(list)) {
            System.out.println("  " + song.getSongName() + " - " + song.getArtist() + " (" + song.getSongDuration() + ")");
        }
    }
}

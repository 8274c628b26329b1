/*
 * Plain holder for an artist name and its track count, with getters and setters and no checks.
 */
package com.pelnotra.mp3player.models;

/** One artist of the media store with its number of tracks. */
public class Artist {

    private String name;
    private int numberOfSongs;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getNumberOfSongs() {
        return numberOfSongs;
    }

    public void setNumberOfSongs(int numberOfSongs) {
        this.numberOfSongs = numberOfSongs;
    }
}
